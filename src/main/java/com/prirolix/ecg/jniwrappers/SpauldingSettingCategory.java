package com.prirolix.ecg.jniwrappers;

import java.util.Map;

/**
 * Groups settings under one display name, keyed by setting ID.
 */
public class SpauldingSettingCategory {
	/**Map from setting ID to the setting that contains that ID*/
	public Map<Integer, SpauldingSetting> settings;
	/**Contains the literal string necessary to display this setting
	 * category on the UI*/
	public String name;
}
