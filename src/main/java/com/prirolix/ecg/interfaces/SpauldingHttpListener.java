/*
 * Callback pair for an integer progress percentage and final bytes.
 */
package com.prirolix.ecg.interfaces;

public interface SpauldingHttpListener {
	void onComplete(byte[] data);
	
	void onProgress(int percent);
}
