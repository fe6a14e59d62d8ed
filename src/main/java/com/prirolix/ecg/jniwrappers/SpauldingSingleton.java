package com.prirolix.ecg.jniwrappers;

import java.util.Map;

/**
 * Native interface for the SpauldingECG singleton.
 * <p>
 * The signature of this class is tightly coupled with the associated C++
 * class, and proper function headings are critical to ensuring that native
 * calls work.
 */
public class SpauldingSingleton
{
    /**
     * Used to set the current state of the Application User Interface.
     * <p>
     * The C++ singleton keeps track of the state of the Application UI.
     *
     * @param state The state to set, as a SpauldingApplicationState ordinal
     */
    public static native void SetApplicationState(int state);

    /**
     * @return The current mode of data acquisition, expressed as an ESpauldingRecordingMode ordinal
     */
    private static native int GetRecordingModeInt();

    /**
     * Convenience method for {@link SpauldingSingleton#GetRecordingModeInt}
     *
     * @return The current mode of data acquisition
     */
    public static ESpauldingRecordingMode GetRecordingMode()
    {
        // The native int is used directly as an index into values(), so the C++ enum must keep
        // this enum's order. A value outside 0..2 throws ArrayIndexOutOfBoundsException.
        return ESpauldingRecordingMode.values()[ GetRecordingModeInt() ];
    }

    /**
     * Starts the initialization of the Singleton.
     */
    public static native void InitializeInitialization();

    /**
     * Initializes the settings manager.
     */
    public static native void InitSettingsManager();

    /**
     * Finishes the initialization of the Singleton.
     *
     * @param arguments the initialization arguments
     */
    public static native void FinalizeInitialization(String[] arguments);

    /**
     * Sets the current Site information that was selected by the user.
     *
     * @param siteName        the site name
     * @param siteDatabaseURL the site's database URL
     */
    public static native void SetCurrentSite(String siteName, String siteDatabaseURL);

    /**
     * Set the current Site's human-readable name.
     *
     * @param name the string to be set
     */
    public static native void SetCurrentSiteFriendlyName(String name);

    /**
     * Set App version
     *
     * @param versionString the version string
     */
    public static native void SetApplicationVersionString(String versionString);

    /**
     * @return the application name together with its version number
     */
    public static native String GetApplicationNameWithVersionNumber();

    /**
     * @return The human-readable name of the currently selected site
     */
    public static native String GetCurrentSiteFriendlyName();

    /**
     * @return whether or not the login form should present site selection components
     */
    public static native boolean IsMultiSite();

    /**
     * @return whether or not this instance of the app should force log in before use
     */
    public static native boolean IsLogonForced();

    /**
     * Notifies the C++ singleton of a user action.
     */
    public static native void OnAction();

    /**
     * Attempts to log out the current user.
     */
    public static native void LogOut();

    /**
     * Sets the callback invoked when the user has been logged out.
     *
     * @param onLoggedOut the logged out callback
     */
    public static native void SetOnLoggedOutCallback(Object onLoggedOut);

    /**
     * @return the name of the currently logged on user
     */
    public static native String GetCurrentlyLoggedOnAccountName();

    /**
     * @return true if the user may select a reader, false otherwise
     */
    public static native boolean ShouldWeAllowReaderSelection();

    /**
     * @return true if a reader has been selected, false otherwise
     */
    public static native boolean HasReaderBeenSelected();

    /**
     * @param visitID the visit ID
     * @return true if the visit is valid, false otherwise
     */
    public static native boolean ValidateVisit(int visitID);

    /**
     * Used to set the device make.
     *
     * @param make The device make.
     */
    public static native void SetDeviceMake(String make);

    /**
     * Used to set the device model.
     *
     * @param model The device model.
     */
    public static native void SetDeviceModel(String model);

    /**
     * @return the recording device make from the Singleton cache
     */
    public static native String GetDeviceMake();

    /**
     * @return the recording device model from the Singleton cache
     */
    public static native String GetDeviceModel();

    /**
     * Sets the current device GPS coordinates.
     *
     * @param latitude  The new latitude
     * @param longitude The new longitude
     * @param provider  Represents the Position provider
     */
    public static native void SetGPSCoords(double latitude, double longitude, String provider);

    /**
     * Attempts to load application demographics settings.
     *
     * @return True if load succeeded, False otherwise
     */
    public static native boolean LoadDemographicInput();

    /**
     * @return true if the settings say this application should enforce demographic settings
     */
    public static native boolean AreDemographicsRequired();

    /**
     * Used to set a map of the UI demographics entered by the user.
     *
     * @param keys The IDs of demographics fields
     * @param values The value the user has entered
     */
    private static native void UpdateDemographicInput(Integer[] keys, String[] values);

    /**
     * Used to set a map of the user entered demographic values.
     *
     * @param map map of Demographic field IDs to values
     */
    public static void UpdateDemographicInput(Map<Integer, String> map)
    {
        // The two arrays are paired by index, so keys[i] goes with values[i]. This relies on
        // keySet() and values() of an unchanged JDK map iterating in the same order. A null map
        // throws NullPointerException, and an empty map sends two empty arrays.
        UpdateDemographicInput(map.keySet().toArray(new Integer[0]), map.values().toArray(new String[0]));
    }

    /**
     * Used to validate the given subject info.
     * Requires that {@link SpauldingSingleton#LoadDemographicInput()} be called first.
     */
    private static native Map<Integer, Boolean> ValidateDemographicInput(Integer[] keys, String[] values);

    /**
     * Validates the demographic input
     *
     * @param map the Demographic ID / value pairs to validate
     * @return The Demographic ID / validation state pairs
     */
    public static Map<Integer, Boolean> ValidateDemographicInput(Map<Integer, String> map)
    {
        // Keys and values are paired by index, as in UpdateDemographicInput. The map must not
        // change between the two toArray calls, or the pairs can shift.
        return ValidateDemographicInput(map.keySet().toArray(new Integer[0]), map.values().toArray(new String[0]));
    }

    /**
     * Used to commit entered demographic values to the C++ data model.
     */
    public static native void CommitDemographicInput(int visitID);

    /**
     * Clears the current demographic input from the C++ data model.
     */
    public static native void UncommitDemographicInput();

    /**
     * Notifies the C++ singleton that the demographic confirmation was cancelled.
     */
    public static native void DemographicsConfirmationCancelled();

    public static native Map<Integer, String> GetReaders();

    /**
     * @return the ID of the currently selected reader
     */
    public static native int GetSelectedReader();

    /**
     * @return the ID of an existing subject
     */
    public static native int CheckForExistingSubject();

    /**
     * Starts data acquisition according to the chosen recording mode.
     *
     * @param recordingMode recording mode to use
     */
    public static native void StartRecording(int recordingMode);

    /**
     * Stops data acquisition.
     */
    public static native void StopRecording();

    /**
     * Start receiving a streaming ECG Acquisition.
     */
    public static native void StartStreaming();

    /**
     * Notifies the system that data acquisition is now complete.
     */
    public static native void FinalizeAcquisition();

    /**
     * Loads the given full ECG data.
     *
     * @param data the ECG data to load
     */
    public static native void LoadFullData(Object data);

    /**
     * Check if the upload ECG button should be enabled
     *
     * @return true if we should enable the upload button, otherwise false
     */
    public static native boolean CanWeAllowUpload();

    /**
     * Sets test/development mode for talking to a mock device.
     */
    public static native void WithMockDevice();

    /**
     * @return True if currently working with a mock device, False otherwise.
     */
    public static native boolean GetIsMockDevice();

    /**
     * Sets test/development mode for talking to dev server.
     */
    public static native void WithDevServer();

    /**
     * Sets test/development mode for talking to beta server.
     */
    public static native void WithBetaServer();

    /**
     * Sets prod/production mode for talking to production server.
     */
    public static native void WithProdServer();

    /**
     * @return the visitMap
     */
    public static native Map<Integer, SpauldingVisit> GetVisits();

    /**
     * Deletes the locally stored acquisition data.
     */
    public static native void DeleteAcquisitionData();

    /**
     * Reset the Current Acquisition Package and Settle result.
     */
    public static native void ResetAcquisitionData();

    /**
     * @return the currently recorded AcquisitionPackage's checksum
     */
    public static native long GetCurrentAcquisitionPackageChecksum();

    /**
     * @return the site list entries by site name
     */
    public static native Map<String, SpauldingSiteListEntry> GetSiteNames();

    /**
     * @return if the acquisition posting task can be run in the background
     */
    public static native boolean CanWeChillInTheBackground();

    /**
     * @return the URL used to POST to the server (set by C++)
     */
    public static native String GetECGRecordingURL();

    /**
     * @return the path associated with the report
     */
    public static native String GetReportFilename();

    /**
     * Notifies the C++ model of a successful upload.
     *
     * @param subjectID the subject ID of the uploaded report
     */
    public static native void OnSuccessfulUpload(int subjectID);

    /**
     * Sets test mode for using a mock file system.
     */
    public static native void WithMockFileSystem();

    /**
     * Sets test mode for using a mock database.
     */
    public static native void WithMockDatabase();

    /**
     * Sets the callback invoked when finalization completes.
     *
     * @param onComplete on completion callback
     */
    public static native void SetOnFinalizeComplete(Object onComplete);

    /**
     * Get the log file data
     *
     * @return Byte array with log data
     */
    public static native byte[] GetLogData();

    /**
     * Sets the callback invoked on each recording timer tick.
     *
     * @param onTick on tick callback
     */
    public static native void SetOnRecordingTimerTick(Object onTick);

    /**
     * Get the URL to which we'll be uploading logs
     *
     * @return URL
     */
    public static native String GetLogUploadURL();

    /**
     * @return the message to show in the about dialog
     */
    public static native String GetAboutDialogMessage();

    /**
     * Set the current breadcrumb ID callback
     *
     * @param onGetBreadcrumbID the callback to get ID
     */
    public static native void SetBreadcrumbCallback(Object onGetBreadcrumbID);

    /**
     * @return the setting categories by ID
     **/
    public static native Map<Integer, SpauldingSettingCategory> GetSettingsMap();

    public static native void SetInactivityTimeoutToDefault();

    public static native boolean DoesAnyDeviceHaveALowBattery();

    public static native void ClearQueuedUploads();

    public static native void OnAcceptRejectDialogSelection(boolean isAccept);

    public static native int GetAcceptRejectDialogAction();

    public static native String GetAcceptRejectDialogText();

    public static native String GetAcceptRejectDialogAcceptButtonText();

    public static native String GetAcceptRejectDialogRejectButtonText();

    public static native boolean GetShouldLogoutButtonBeVisible();

    public static native Map<Integer, SpauldingDemographicMapping> GetSearchableDemographicMappings();

    private static native Map<Integer, Map<Integer, SpauldingDemographicValue>> GetSubjectsFromValues(Integer[] keys, String[] values);

    public static Map<Integer, Map<Integer,SpauldingDemographicValue>> GetSubjectsFromValues(Map<Integer, String> values)
    {
        // Same index pairing of keys and values as the other map-taking wrappers. An empty map
        // sends two empty arrays to native code.
        return GetSubjectsFromValues(values.keySet().toArray(new Integer[0]), values.values().toArray(new String[0]));
    }

    public static native void SelectSubject(int selectedSubjectFirstMatchID);

    public static native void SelectReader(int selectedReaderIndex);

    public static native String GetRejectedDialogText();

    public static native SpauldingQueuedUpload[] GetQueuedUploads();

    public static native Map<Integer, SpauldingDemographicMapping> GetDemographicMappings();

    public static native Map<Integer, SpauldingDemographicValue> GetDemographicValues();

    public static native String GetDemographicSelectionTitle();

    /**
     * Values cross to native code as ordinals through SetApplicationState. Reordering or inserting
     * constants changes the meaning of every later state unless the C++ enum changes the same way.
     */
    public static enum SpauldingApplicationState
    {
        APP_STATE_NONE,
        APP_STATE_INITIALIZED,
        APP_STATE_LOGGED_OUT,
        APP_STATE_LOGGED_IN,
        APP_STATE_LIVE_VIEWER,
        APP_STATE_RECORDING,
        APP_STATE_LOADING_ECG,
        APP_STATE_FULL_DISCLOSURE,
        APP_STATE_REPORT
    }

    /**
     * GetRecordingMode maps native ints back through this declaration order, and StartRecording
     * takes an int. Keep the order in step with the C++ enum.
     */
    public static enum ESpauldingRecordingMode
    {
        REC_10_SECOND,
        REC_RHYTHM,
        REC_USER_CHOICE
    }

    public static enum ESpauldingWorkflowAction
    {
        WORKFLOW_STOP,
        WORKFLOW_SAVE_AND_CONTINUE
    }
}
