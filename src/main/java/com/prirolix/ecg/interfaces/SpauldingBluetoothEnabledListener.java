/*
 * Single-method callback, taking no arguments, for Bluetooth-enabled notice.
 */
package com.prirolix.ecg.interfaces;

public interface SpauldingBluetoothEnabledListener {
	void onBluetoothEnabled();
}
