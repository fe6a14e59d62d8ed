package com.prirolix.ecg.jniwrappers;

/**
 * Data record for one queued ECG. status is a plain int documented against EQueuedUploadStatus. If
 * it holds the ordinal, QUEUE_WAITING is 0, QUEUE_ERROR 3 and QUEUE_COMPLETE 5, so reordering the
 * enum would change what stored values mean. nativePtr is a raw handle with no dispose, so after
 * DeleteAcquisitionData neither native method should be called on this object.
 */
public class SpauldingQueuedUpload {
	/**These are the possible values for the status member variable of a
	 * queued upload. These values are mapped to strings for the user and
	 * control the application logic
	 */
	public enum EQueuedUploadStatus{
		/** Waiting for a worker thread to free up*/
		QUEUE_WAITING,
		/** Currently uploading this one*/
		QUEUE_UPLOADING,
		/** Waiting for a report card*/
		QUEUE_WAITING_FOR_REPORT,
		/** There was an error in the upload process that was the server's fault*/
		QUEUE_ERROR,
		/** There was a basic error with this ECG.*/
		QUEUE_ERROR_ECG,
		/** Both upload and report card retrieval succeeded*/
		QUEUE_COMPLETE
	}
	/** Pointer to the native queued upload object.
	 * Note that it is _NOT_ safe to assume that this is still valid since it is
	 * not a SpauldingDisposable and is instead a raw long */
	public long nativePtr;
	/** Time that the ECG was acquired for this queued upload item in the local
	 * database format
	 * */
	public String acqTime;
	/** This is the timezone identifier for this queued ecg*/
	public String acqTimeZoneId;
	/** Username of user who acquired this queued ecg */
	public String username;
	/** URL that this ECG is supposed to be uploaded to*/
	public String uploadURL;
	/** The result must be loaded from here when the upload finishes*/
	public String ecgRecordingURL;
	/** Checksum of this queued ECG*/
	public long checksum;
	/** This is the percent upload that is currently complete so that the view
	 * can update it's display
	 */
	public int uploadPercent;
	/** @see EQueuedUploadStatus*/
	public int status;

	/** This method deletes the native queued upload and all files associated
	 * with it. This object should not be used after this function is called
	 */
	public native void DeleteAcquisitionData();

	/** Gets the acquisition package so it can be sent to the server
	 *
	 * @return A byte array which should be sent to the internet
	 */
	public native byte[] GetAcquisitionPackage();
}
