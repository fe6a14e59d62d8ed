/*
 * Single-method callback, taking no arguments, signalling demographics are finished.
 */
package com.prirolix.ecg.interfaces;

public interface SpauldingDemographicsFinishedListener {
	void onDemographicsFinished();
}
