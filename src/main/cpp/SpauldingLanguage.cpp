// SpauldingJNIBridge: the language engine. One string per ESpauldingStringNames entry
// (SpauldingLanguageUtils.java), in its ordinal order; languages without a table use English.
#include "SpauldingCore.h"

namespace spaulding
{
static const std::vector<std::string> englishStrings = {
    "Yes", "No", "OK", "Save", "Search",
    "Spaulding iQ", "About", "Settings", "Log Out", "Help: 1-800-555-0199", "Help: see the Support page of your Spaulding account",
    "Off", "Offline",
    "Filter", "Low Pass Filter", "Live Viewer",
    "Full Disclosure", "ECG Report", "Login", "Speed", "Gain", "Number of Leads", "Grid", "Split View", "High Contrast",
    "Report Layout", "12 x 1", "6 x 2", "3 x 4", "Calibration Pulses", "Off", "At Start", "All Leads",
    "Rhythm Lead", "None",
    "Always Require Login", "You must be logged in to use this application.",
    "Login", "Username", "Password", "Login", "Create Account", "Forgot Password",
    "Invalid username or password.", "Your account has no active sites.",
    "This version of the app is no longer supported. Please update the app.",
    "No internet connection. Please connect to the internet and try again.",
    "Queued Uploads", "Upload", "Skip", "Waiting", "Uploading", "Upload error", "ECG error", "Complete",
    "Select Site", "Select",
    "Connect Device", "Turn on the ECG device and attach the leads.", "Connecting to the ECG device...",
    "Not saving", "10 Second", "Rhythm", "Recording ", "The ECG device's battery is low.",
    "The ECG device was disconnected. ",
    " seconds were recorded. Would you like to view or delete the recording?",
    "Recording complete. Would you like to view or delete the recording?", "View", "Delete",
    "Are you sure you want to delete this recording?", "Pacemaker detected", "Lead off",
    "Demographics", "Visit",
    "Full Disclosure", "Loading ECG...", "Get Report",
    "Upload", "Preparing ECG...", "Uploading ECG...", "Waiting for report...",
    "The ECG could not be uploaded. A local report will be shown and the ECG will be uploaded later.",
    "The server could not process this ECG.", "Cancel",
    "Report", "Organization", "Rhythm Lead", "Rhythm Leads",
    "Search Subjects", "Subjects", "Patients", "New Subject", "Confirm Subject",
    "Acquisition Time", "Status", "Username",
    "A firmware update is available for your ECG device.", "Update", "Continue", "Firmware Update",
    "Put the ECG device in update mode and press OK.", "Preparing the ECG device for the update...",
    "Updating firmware...", "The firmware update failed.", "The firmware was updated.", "Cancel",
    "A firmware update needs an internet connection.",
    "Are you sure you want to close? Unsaved data will be lost.",
    "A subject with these details already exists. Use the existing subject?", "Use Existing", "Cancel",
    "Acquiring ECG", "ECG acquisition complete",
    "Filter", "Reader", "Send to Reader", "Cancel",
};

static std::string currentLanguage = "en-US";

std::string GetString(int which)
{
    if (which < 0 || which >= static_cast<int>(englishStrings.size())) {
        return "";
    }
    return englishStrings[which];
}
}

using namespace spaulding;

extern "C" {

void JNI_FN(SpauldingLanguageUtils, InitLanguageEngine)(JNIEnv*, jclass)
{
    currentLanguage = "en-US";
}

void JNI_FN(SpauldingLanguageUtils, SetCurrentLanguage)(JNIEnv* env, jclass, jstring language)
{
    // Only the English table ships; any other language falls back to it.
    currentLanguage = ToString(env, language);
    Log(ELogLevel::DEBUG, "LanguageEngine", "Language " + currentLanguage);
}

jstring JNI_FN(SpauldingLanguageUtils, GetString)(JNIEnv* env, jclass, jint which)
{
    return ToJString(env, GetString(which));
}

}
