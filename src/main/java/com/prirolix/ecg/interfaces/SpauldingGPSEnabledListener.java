/*
 * Callback receiving one boolean flag about whether GPS was enabled.
 */
package com.prirolix.ecg.interfaces;

public interface SpauldingGPSEnabledListener {
	void onGPSEnabled(boolean wasEnabled);
}
