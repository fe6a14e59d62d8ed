package com.prirolix.ecg.jniwrappers;

/**
 * Static native accessors for the SE2100iQ Bluetooth service UUID, protocol and device name
 * prefix; no instance is needed.
 */
public class SpauldingBluetoothUtils {
	/**This function gets the SE2100iQ BlueTooth Service UUID
	 * @return SE2100iQ BlueTooth Service UUID
	 */
	public static native String GetSE2100iQUUID();
	
	/**This function gets the SE2100iQ BlueTooth Protocol
	 * @return SE2100iQ BlueTooth Protocol
	 */
	public static native String GetSE2100iQProtocol();
	
	/**This function gets the SE2100iQ BlueTooth Device Prefix
	 * @return SE2100iQ Bluetooth Device Prefix
	 */
	public static native String GetSE2100iQPrefix();
	
}
