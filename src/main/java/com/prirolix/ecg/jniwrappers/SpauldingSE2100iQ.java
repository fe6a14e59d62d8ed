package com.prirolix.ecg.jniwrappers;

import com.prirolix.ecg.interfaces.SpauldingDisposable;

/**
 * Wraps one native SE2100iQ object, which the constructor creates and dispose releases. The
 * callbacks set here are Passback objects for connect, disconnect, discovery, ready and sending
 * data.
 */
public class SpauldingSE2100iQ implements SpauldingDisposable {

	public static final int SE2100IQ_ECG_PACKET_SIZE = 110;
	/**
	 * SMALLEST has the same value as SE2100IQ_STATUS_BUFFER_SIZE (9), and LARGEST the same as
	 * SE2100IQ_ECG_PACKET_SIZE (110).
	 */
	public static final int SMALLEST = 9, LARGEST = 110;

	public static final int SE2100IQ_STATUS_BUFFER_SIZE = 9;
	
	/**Default Constructor for this class*/
	public SpauldingSE2100iQ(){
		Init();
	}
	
	
	/**Destroy the native object associated with this class*/
	public void dispose(){
		Uninit();
	}

	private native void Init();
	private native void Uninit();

	/**This function is used to get the current number of elapsed seconds 
	 * from the acquisition process.
	 * @return number of elapsed seconds from acquisition process
	 */
	public native int GetCurrentAcquisitionSeconds();

	/**This function is used to pass data received from the ECG to the
	 * native iQ class
	 * @param data The data off the wire received from the ECG
	 * @param length the size of the data received from the ECG
	 */
	public native void OnReceiveData(byte data[], int length);

	/**This function sets the function to be called when the iQ class connects
	 * to the ECG.
	 * @param onConnect the Passback object
	 */
	public native void SetOnConnectCallback(Object onConnect);
	
	/**This function sets the function to be called when the iQ class
	 * disconnects from the ECG.
	 * @param onDisconnect the Passback object
	 */
	public native void SetOnDisconnectCallback(Object onDisconnect);

	/**This function sets the function to be called when the iQ class
	 * has discovered the ECG's services.
	 * @param onDiscoverServices the Passback object
	 */
	public native void SetOnDiscoveredCallback(Object onDiscoverServices);
	
	/**This function sets the function to be called when the iQ class is
	 * ready.
	 * @param onSetReady the Passback object
	 */
	public native void SetOnReadyCallback(Object onSetReady);

	/**This function sets the function to be called when the iQ needs to send
	 * data to the ECG.
	 * @param onSendData the Passback object
	 */
	public native void SetOnSendDataCallback(Object onSendData);
	
}
