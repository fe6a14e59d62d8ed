package com.prirolix.ecg.jniwrappers;

/**
 * Native interface for SpauldingUploadResult.
 */
public class SpauldingUploadResult
{
    /**
     * Android wrapper for EUploadResultStatus class.
     */
    public enum EUploadResultStatus
    {
        /**
         * Status ints from GetStatus, LoadFromJSON and LoadFromPNG are compared against these
         * ordinals. The order must match the native enum.
         */
        UPLOAD_RESULT_SUCCESS,
        UPLOAD_RESULT_ERROR,
        UPLOAD_RESULT_ERROR_ECG
    }

    /**
     * Android wrapper for EUploadStage class.
     */
    public enum EUploadStage
    {
        /**
         * The ordinal is passed to LoadFromJSON to choose how the response is parsed. Reordering
         * changes which parser native code uses.
         */
        UPLOAD_STAGE_INITIAL,   /// Default state AcquisitionPackage posting.
        UPLOAD_STAGE_STATUS,    /// Polling the processing status.
        UPLOAD_STAGE_REPORT,    /// Fetching the processed report.
        UPLOAD_STAGE_PNG
    }

    public SpauldingUploadResult()
    {
        // A checksum of 0 is passed here. SetExpectedChecksum can supply the real value later.
        Init(0);
    }

    public SpauldingUploadResult(long expectedMD5Checksum)
    {
        Init(expectedMD5Checksum);
    }

    /**
     * Only this releases the native UploadResult, because no finalizer calls Uninit. Each instance
     * holds native memory until dispose() runs.
     */
    public void dispose()
    {
        Uninit();
    }

    // Call from JNI to allocate spaulding::UploadResult
    private native void Init(long expectedMD5Checksum);

    // Call from JNI to release spaulding::UploadResult
    private native void Uninit();


    /**
     * @return The appropriate status code depending on upload stage and response.
     */
    public native int GetStatus();

    /**
     * @return The percentage (between zero and 100) of processing completed on the server.
     */
    public native int GetProcessingPercentage();

    /**
     * Load and set ready for viewing state from JSON string.
     *
     * @param jsonString  JSON string to be parsed.
     * @param uploadStage        How we should parse the information from JSONString - EUploadStage
     * @return The status code after setting information from json object and update status with
     * the interpretation.
     */
    public native int LoadFromJSON(String jsonString, int uploadStage);

    /**
     * Initialize PNG upload result state with png data.
     *
     * @param png bytes of the png data
     * @return The status code after getting png data and update status with
     * the interpretation.
     */
    public native int LoadFromPNG(byte[] png);

    /**
     * Load and set the ready for viewing state from the local acquisition.
     */
    public native void LoadFromLocalAcquisition();

    /**
     * @return The server path of the report (possibly empty)
     */
    public native String GetReportURL();

    /**
     * @return The subject ID
     */
    public native int GetSubjectID();

    /**
     * @return The URL of the PNG (possibly empty)
     */
    public native String GetPNGURL();

    /**
     * @return The PNG data (possibly empty)
     */
    public native byte[] GetPNG();

    /**
     * @return The number of milliseconds to wait before querying the server again to see if the report is ready.
     */
    public native int GetUploadStatusPollIntervalTick();

    /**
     * Takes the same kind of value as the expectedMD5Checksum constructor argument.
     */
    public native void SetExpectedChecksum(long md5Checksum);

    public native void SetECGRecordingURL(String URL);

    /**
     * Saves the report to the given file path.
     */
    public native void SaveToFile(String path);

    /**
     * @param jsonString the reader assignment response to parse
     * @return the resulting status
     */
    public native int ParseReaderAssignmentResponse(String jsonString);

    /**
     * @return the URL used to POST to the server for reader assignment
     */
    public native String GetReaderAssignmentURL();
}
