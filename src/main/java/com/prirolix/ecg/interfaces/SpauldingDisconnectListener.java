/*
 * Callback that receives an int count of seconds on disconnect.
 */
package com.prirolix.ecg.interfaces;

public interface SpauldingDisconnectListener {
	void onDisconnect(int secondsReceived);
}
