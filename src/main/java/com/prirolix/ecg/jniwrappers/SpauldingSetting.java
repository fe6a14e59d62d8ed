package com.prirolix.ecg.jniwrappers;

/**
 * type holds an ESettingsTypes value as an int. settingValueStrings gives the UI text for the
 * values listed in settingValues.
 */
public class SpauldingSetting {

	/**The types a setting can have*/
	public enum ESettingsTypes{
		/**The setting is of the boolean type*/
		SETTING_TYPE_BOOLEAN,
		/**The setting is of the multiple choice type*/
		SETTING_TYPE_MULTIPLE_CHOICE,
	}
	/**
	 * This is a storage structure for one entry of the settingValues member
	 * of this object
	 */
	public class SpauldingSettingValuePair{
		/**
		 * SpauldingSettingValuePair is a non-static inner class, so creating one needs an
		 * enclosing SpauldingSetting instance.
		 */
		public int value;
		public boolean enabled;
	}
	/**One of the types enumerated in ESettingsTypes
	 */
	public int type;
	/**The pointer to the native object*/
	public long nativePtr;
	/**The string that shall be displayed next to the UI element*/
	public String settingString;
	/**Human readable strings for the values of this setting to be shown on
	 * the UI*/
	public String[] settingValueStrings;
	/**The possible values of this setting*/
	public SpauldingSettingValuePair[] settingValues;
	/**The value this setting is currently set to*/
	public int currentValue;

	/**
	 * This callback notifies the native class that the value of this setting
	 * has been changed.
	 * @param index the chosen value
	 * @return success
	 */
	public native boolean OnChanged(int index);
}
