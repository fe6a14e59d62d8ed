package com.prirolix.ecg.jniwrappers;

/**
 * Static entry points to the native language engine. InitLanguageEngine loads the string table and
 * SetCurrentLanguage loads a translation; GetString reads from whatever those have loaded. The
 * enum note says the native side identifies strings by integer. If callers pass ordinal() to
 * GetString, then each constant's position is its key: YES_STRING is 0, NO_STRING 1, OKAY 2 and
 * SAVE 3. Inserting a constant between YES_STRING and NO_STRING would make NO_STRING 2 and OKAY 3,
 * so every later lookup would return its neighbour's text. Likewise, removing or reordering an
 * entry shifts every string after it. So add new constants only where the native table has a
 * matching entry at the same position, and keep the existing order exactly as it is. The trailing
 * comma after CANCEL is legal Java and adds nothing.
 */
public class SpauldingLanguageUtils {
	/**
	 * This enum is used to store all of the strings available for localization
	 * The native code identifies strings by integers. This enum is meant to
	 * provide some kind of organization and documentation to those integers.
	 */
	public enum ESpauldingStringNames{
		/** Used in confirm dialogs*/
		YES_STRING,
		/** Used in confirm dialogs*/
		NO_STRING,
		/** Used in various places around the UI 
		 * ie the Okay button in the login window */
		OKAY,
		/** Save, used mostly in the demographics window*/
		SAVE,
		/** Search used in the demographics window*/
		SEARCH,

		/** Application name */
		APPLICATION_BASE_NAME,
		/** About */
		ABOUT,
		/** Accessed from the settings window*/
		SETTINGS,
		/** Log out*/
		LOG_OUT,
		/** The help button in settings*/
		HELP_PHONE_NUMBER,
		/** Also used in settings*/
		HELP_URL,
		/** Used in relation to Filter Mode*/
		OFF,
		/** Offline mode*/
		OFFLINE,
		/** Settings string */
		SETTING_CATEGORY_FILTER_STRING,
		/** Settings string */
		SETTING_LOW_PASS_FILTER_STRING,
		/** Settings string */
		SETTING_CATEGORY_LIVE_VIEWER_STRING,

		/** Settings string */
		SETTING_CATEGORY_FULL_DISCLOSURE_STRING,
		/** Settings string */
		SETTING_CATEGORY_ECG_REPORT_STRING,
		/** Settings string */
		SETTING_CATEGORY_LOGIN_STRING,
		/** Settings string */
		SETTING_SPEED_STRING,
		/** Settings string */
		SETTING_GAIN_STRING,
		/** Settings string */
		SETTING_NUMBER_OF_LEADS_STRING,
		/** Settings string */
		SETTING_GRID_ENABLED_STRING,
		/** Settings string */
		SETTING_SPLIT_VIEW_STRING,
		/** Settings string */
		SETTING_HIGH_CONTRAST_STRING,

		/** Settings string */
		SETTING_REPORT_LAYOUT_STRING,
		/** Settings string */
		SETTING_REPORT_LAYOUT_12_BY_1,
		/** Settings string */
		SETTING_REPORT_LAYOUT_6_BY_2,
		/** Settings string */
		SETTING_REPORT_LAYOUT_3_BY_4,
		/** Settings string */
		SETTING_REPORT_CAL_PULSES_STRING,
		/** Settings string */
		SETTING_REPORT_CAL_PULSES_OFF,
		/** Settings string */
		SETTING_REPORT_CAL_PULSES_AT_START,
		/** Settings string */
		SETTING_REPORT_CAL_PULSES_ALL,
		/** Settings string */
		SETTING_REPORT_RHYTHM_LEAD_STRING,
		/** Settings string */
		SETTING_REPORT_RHYTHM_LEAD_NONE,

		/** Settings string */
		SETTING_FORCE_LOGIN_STRING,
		/** Cannot run without being logged in */
		NOT_LOGGED_IN_MESSAGE,

		/** Login Screen */
		LOGIN_SCREEN_TITLE,
		/** Login Screen */
		LOGIN_SCREEN_USERNAME_PROMPT,
		/** Login Screen */
		LOGIN_SCREEN_PASSWORD_PROMPT,
		/** Login Screen */
		LOGIN_SCREEN_LOGIN_BUTTON,
		/** Login Screen */
		LOGIN_SCREEN_CREATE_ACCOUNT_BUTTON,
		/** Login Screen */
		LOGIN_SCREEN_FORGOT_PASSWORD_BUTTON,
		/** Login Screen */
		LOGIN_SCREEN_BAD_CREDENTIALS,
		/** Login Screen */
		LOGIN_SCREEN_NO_ACTIVE_SITES,
		/** Login Screen */
		LOGIN_SCREEN_INCOMPAT_VERSION,
		/** Login Screen */
		LOGIN_SCREEN_NO_INTERNET,

		/** Queued Upload Screen */
		QUEUED_UPLOAD_SCREEN_TITLE,
		/** Queued Upload Screen */
		QUEUED_UPLOAD_SCREEN_UPLOAD_BUTTON,
		/** Queued Upload Screen */
		QUEUED_UPLOAD_SCREEN_SKIP_BUTTON,
		/** Queued Upload Screen */
		QUEUED_UPLOAD_SCREEN_WAITING_MESSAGE,
		/** Queued Upload Screen */
		QUEUED_UPLOAD_SCREEN_UPLOADING_MESSAGE,
		/** Queued Upload Screen */
		QUEUED_UPLOAD_SCREEN_UPLOAD_ERROR_MESSAGE,
		/** Queued Upload Screen */
		QUEUED_UPLOAD_SCREEN_ECG_ERROR_MESSAGE,
		/** Queued Upload Screen */
		QUEUED_UPLOAD_SCREEN_UPLOAD_COMPLETE,

		/** Site Selection Screen*/
		SITE_SELECTION_SCREEN_TITLE,
		/** Site Selection Screen*/
		SITE_SELECTION_SCREEN_SELECT_BUTTON,

		/** Connection Screen*/
		CONNECTION_SCREEN_TITLE,
		/** Connection Screen*/
		CONNECTION_SCREEN_MESSAGE,
		/** Connection Screen*/
		CONNECTION_SCREEN_INIT_MESSAGE,

		/**Live Viewer Window*/
		LIVE_VIEWER_NOT_SAVING_MESSAGE,
		/**Live Viewer Window*/
		LIVE_VIEWER_TEN_SECOND_LABEL,
		/**Live Viewer Window*/
		LIVE_VIEWER_RHYTHM_LABEL,
		/**Live Viewer Window*/
		LIVE_VIEWER_RECORDING_MESSAGE,
		/**Live Viewer Window*/
		LIVE_VIEWER_LOW_BATTERY_MESSAGE,
		/**Live Viewer Window*/
		LIVE_VIEWER_DISCONNECTED_MESSAGE,
		/**Live Viewer Window*/
		LIVE_VIEWER_DISCONNECTED_WITH_DATA_MESSAGE,
		/**Live Viewer Window*/
		LIVE_VIEWER_VIEW_DELETE_MESSAGE,
		/**Live Viewer Window*/
		LIVE_VIEWER_VIEW_BUTTON_LABEL,
		/**Live Viewer Window*/
		LIVE_VIEWER_DELETE_BUTTON_LABEL,
		/**Live Viewer Window*/
		LIVE_VIEWER_DELETE_CONFIRM_MESSAGE,
		/**Live Viewer Window*/
		LIVE_VIEWER_PACE_DETECT_MESSAGE,
		/**Live Viewer Window*/
		LIVE_VIEWER_LEAD_OFF_MESSAGE,

		/**Demographics Window*/
		DEMOGRAPHICS_WINDOW_TITLE,
		/**
		 * VISIT belongs to the demographics group. Like every constant here, moving it would
		 * change the position of every entry that follows it.
		 */
		VISIT,

		/**Full Disclosure Viewer*/
		FULL_DISCLOSURE_VIEWER_TITLE,
		/**Full Disclosure Viewer*/
		FULL_DISCLOSURE_VIEWER_LOADING_MESSAGE,
		/**Full Disclosure Viewer*/
		FULL_DISCLOSURE_VIEWER_GET_REPORT,


		/**Upload Window Strings*/
		UPLOAD_SCREEN_TITLE,
		/**Upload Window Strings*/
		UPLOAD_SCREEN_PREPARING,
		/**Upload Window Strings*/
		UPLOAD_SCREEN_UPLOADING,
		/**Upload Window Strings*/
		UPLOAD_SCREEN_AWAITING_REPORT,
		/**Upload Window Strings*/
		UPLOAD_SCREEN_UPLOAD_ERROR,
		/**Upload Window Strings*/
		UPLOAD_SCREEN_ERROR_ECG,
		/**Upload Window Strings*/
		UPLOAD_SCREEN_CANCEL,

		/**Local report window*/
		REPORT_SCREEN_TITLE,
		/**Local report window*/
		LOCAL_REPORT_ORGANIZATION,
		/**Local report window*/
		LOCAL_REPORT_RHYTHM_LEAD,
		/**Local report window*/
		LOCAL_REPORT_RHYTHM_LEADS,

		/**Demographics Subject Search Window*/
		DEMO_WINDOW_SEARCH_TITLE,
		/**Demographics Subject Search Window*/
		DEMO_WINDOW_SEARCH_RESULT_TITLE_CLINICAL,
		/**Demographics Subject Search Window*/
		DEMO_WINDOW_SEARCH_RESULT_TITLE_MEDICAL,
		/**Demographics Subject Search Window*/
		DEMO_WINDOW_ENTRY_TITLE,
		/**Demographics Subject Search Window*/
		DEMO_WINDOW_CONFIRM_TITLE,

		/**for viewing queued uploads */
		ACQUISITION_TIME,
		/**
		 * STATUS and USERNAME continue the queued-upload group after ACQUISITION_TIME, and their
		 * positions count just as much as those of commented entries.
		 */
		STATUS,
		USERNAME,

		/**Prompt the user to update */
		FIRMWARE_UPDATE_MESSAGE,
		/**Prompt the user to update */
		FIRMWARE_UPDATE_UPDATE_BUTTON,
		/**Prompt the user to update */
		FIRMWARE_UPDATE_CONTINUE_BUTTON,
		/**Updating a firmware */
		FIRMWARE_UPDATE_TITLE,
		/**Updating a firmware */
		FIRMWARE_UPDATE_PROMPT,
		/**Prompt the user putting the ecg into update mode */
		FIRMWARE_UPDATE_INIT,
		/**Updating a firmware */
		FIRMWARE_UPDATE_PROGRESS,
		/**Updating a firmware */
		FIRMWARE_UPDATE_ERROR,
		/**Updating a firmware */
		FIRMWARE_UPDATE_SUCCESS,
		/**Prompt the user to update */
		FIRMWARE_UPDATE_CANCEL_BUTTON,
		/**Used when trying to update and there is no internet */
		FIRMWARE_UPDATE_NO_INTERNET,
		/**Liveviewer, fulldisclosure, and demo window */
		WINDOW_CLOSE_CONFIRM_MESSAGE,
		/**Liveviewer*/
		EXISTING_SUBJECT_DIALOG_MESSAGE,
		/**Liveviewer*/
		EXISTING_SUBJECT_DIALOG_CONFIRM,
		/**Liveviewer*/
		EXISTING_SUBJECT_DIALOG_CANCEL,
		/**Liveviewer*/
		BACKGROUND_MESSAGE_ACQUIRING,
		/**Liveviewer*/
		BACKGROUND_MESSAGE_COMPLETE,
		
		/**View Chooser*/
		FILTER,
		/**View Chooser*/
		READER,
		/**View Chooser*/
		SEND_TO_READER,
		/**View Chooser*/
		CANCEL,
	}

	/** Gets a localized string from the native string table
	 * @param which
	 * @return the string associated to this particular language
	 */
	public static native String GetString(int which);

	/** This function sets the current language used and loads the appropriate
	 * string translation into memory
	 * @param language
	 */
	public static native void SetCurrentLanguage(String language);

	/**This function gets the current language of the Language Engine
	 * @return current language
	 */
	public static native String GetCurrentLanguage();

	/** This function initializes the Language Engine and loads the string table
	 * into memory
	 */
	public static native void InitLanguageEngine();
}
