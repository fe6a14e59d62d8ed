/*
 * Implemented by native wrappers whose dispose calls their native Uninit.
 */
package com.prirolix.ecg.interfaces;

public interface SpauldingDisposable {
	void dispose();
}
