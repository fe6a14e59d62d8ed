// SpauldingJNIBridge: the native core of the Spaulding ECG app, shared declarations.
// Each SpauldingXxx.cpp file holds one part of the core and the JNI entry points of
// the Java wrappers (com.prirolix.ecg.jniwrappers) that belong to it.
#pragma once

#include <jni.h>

#include <cstdarg>
#include <cstdint>
#include <ctime>
#include <map>
#include <mutex>
#include <string>
#include <vector>

#include <nlohmann/json.hpp>

#define JNI_FN(cls, name) JNIEXPORT JNICALL Java_com_prirolix_ecg_jniwrappers_##cls##_##name
#define JNI_PKG "com/prirolix/ecg/jniwrappers/"

namespace spaulding
{
using json = nlohmann::json;

// ---- JNI plumbing (SpauldingCore.cpp) ----
extern JavaVM* g_vm;
/// The JNIEnv of the calling thread, attaching it to the VM when the core started the thread.
JNIEnv* GetEnv();
/// Classes looked up once on a Java thread (JNI_OnLoad), so core threads can use them.
jclass FindCachedClass(const char* name);
std::string ToString(JNIEnv* env, jstring str);
jstring ToJString(JNIEnv* env, const std::string& str);
jobject NewHashMap(JNIEnv* env);
void MapPut(JNIEnv* env, jobject map, jobject key, jobject value);
jobject BoxInt(JNIEnv* env, int value);
jobject BoxBool(JNIEnv* env, bool value);
jbyteArray ToByteArray(JNIEnv* env, const std::string& bytes);
std::string FromByteArray(JNIEnv* env, jbyteArray array);
/// Reads Integer[] keys and String[] values into a map.
std::map<int, std::string> ToIntStringMap(JNIEnv* env, jobjectArray keys, jobjectArray values);
/// Sets a public field of a Java object ("I", "Z", "J", "F", "Ljava/lang/String;" and other object fields).
void SetIntField(JNIEnv* env, jobject obj, const char* name, int value);
void SetBoolField(JNIEnv* env, jobject obj, const char* name, bool value);
void SetLongField(JNIEnv* env, jobject obj, const char* name, jlong value);
void SetStringField(JNIEnv* env, jobject obj, const char* name, const std::string& value);
void SetObjectField(JNIEnv* env, jobject obj, const char* name, const char* sig, jobject value);
/// Creates an instance of a cached class with its no-argument constructor.
jobject NewObject(JNIEnv* env, const char* className);

/// A Java object the core calls back (onLoggedOut, onRecordingTimerTick, ...), held as a global reference.
class Callback
{
public:
    void Set(JNIEnv* env, jobject obj);
    void Clear();
    bool IsSet() const { return object != nullptr; }
    /// Calls a void method on the object from any thread; does nothing when no object is set.
    void Call(const char* method, const char* signature, ...);
private:
    jobject object = nullptr;
};

// ---- files (SpauldingCore.cpp) ----
/// The app's files directory, from SpauldingAndroidFileRepository.GetFilesDirectory().
std::string FilesDir();
bool ReadFile(const std::string& path, std::string& out);
bool WriteFile(const std::string& path, const std::string& data);
void RemoveFile(const std::string& path);
/// A zip archive of deflated entries (name, data), stamped with the given local time (SpauldingUpload.cpp).
std::string Zip(const std::vector<std::pair<std::string, std::string>>& entries, const std::tm& when);

// ---- logger (SpauldingCore.cpp) ----
enum class ELogLevel { DEBUG, WARNING, ERROR };
void Log(ELogLevel level, const std::string& where, const std::string& what);
void DropBreadcrumb(const std::string& breadcrumb);

// ---- language engine (SpauldingLanguage.cpp) ----
/// An ESpauldingStringNames ordinal, as in SpauldingLanguageUtils.java.
std::string GetString(int which);

// ---- application (SpauldingCore.cpp) ----
/// Guards the core's state: Java calls come from the UI thread, AsyncTasks and device threads.
extern std::recursive_mutex g_mutex;
std::string GetApplicationVersion();
std::string GetDeviceMake();
std::string GetDeviceModel();

// ---- settings manager (SpauldingSettings.cpp) ----
enum ESettingID
{
    SETTING_LOW_PASS_FILTER,
    SETTING_LIVE_SPEED,
    SETTING_LIVE_GAIN,
    SETTING_FULL_DISCLOSURE_SPEED,
    SETTING_FULL_DISCLOSURE_GAIN,
    SETTING_REPORT_LAYOUT,
    SETTING_REPORT_CAL_PULSES,
    SETTING_REPORT_RHYTHM_LEAD,
    SETTING_FORCE_LOGIN,
    SETTING_COUNT
};
/// The index of the chosen value of a setting (0/1 for a boolean one).
int GetSettingValue(ESettingID id);
/// The text of the chosen value ("25 mm/s", "10 mm/mV", "II" ...).
std::string GetSettingValueString(ESettingID id);
void LoadSettings();
void ResetSettings();
/// The core's settings file (settings.json in FilesDir()): chosen setting values and the server URL.
json ReadSettingsFile();
void WriteSettingsFile(const json& settings);

// ---- session, server and site database (SpauldingSession.cpp, SpauldingServer.cpp, SpauldingDatabaseLoader.cpp) ----
/// The loaded site database (the JSON document described in README.md), null when none is loaded.
json& SiteDatabase();
std::string GetServerURL();
std::string GetLoggedOnUsername();
void ResetSession();
/// The site list was accepted: the account is logged on with these sites (name -> site list entry).
void OnSiteListAccepted(const std::string& username, const json& sites);
/// A site database was loaded (offline: from the copy kept on disk); starts the inactivity timeout.
void OnSiteDatabaseLoaded(const std::string& username, const json& database, bool offline);

// ---- acquisition (SpauldingAcquisition.cpp, SpauldingSE2100iQ.cpp, SpauldingRenderers.cpp) ----
/// The 12 leads, in the order of Acquisition::leads.
extern const char* const kLeadNames[12];

/// The ECG recording. While recording, the samples go to a file (in `files`); LoadFullData (the full disclosure
/// loading screen) reads it into `leads`, so `leads` holds the whole recording whenever it is viewed, uploaded or
/// reported, until ResetAcquisitionData (DeleteAcquisitionData removes the files only).
struct Acquisition
{
    int sampleRate = 500;                    ///< samples per second, every lead
    std::vector<std::vector<int16_t>> leads; ///< 12 leads in kLeadNames order, in microvolts
    int recordingMode = 0;                   ///< ESpauldingRecordingMode it was recorded in
    int64_t startTime = 0;                   ///< when the recording started, seconds since 1970 (UTC)
    std::string gpsProvider;                 ///< where latitude/longitude came from; empty when no position was had
    double latitude = 0;
    double longitude = 0;
    std::vector<std::string> files;          ///< this acquisition's files on disk, removed by DeleteAcquisitionData
};
Acquisition& CurrentAcquisition();
/// Forgets the acquisition, the device and the renderers (a new Application).
void ResetAcquisition();

// Between the recorder's protocol (SpauldingSE2100iQ.cpp) and the acquisition (SpauldingAcquisition.cpp).
enum EDeviceCommand { DEVICE_STOP_STREAMING = 0, DEVICE_START_STREAMING = 1 };
/// Sends a command to the connected recorder.
void SendDeviceCommand(EDeviceCommand command);
/// Frames of the recorder's 8 channels (I, II, V1..V6), in microvolts.
void OnDeviceFrames(const int16_t (*frames)[8], int count);
/// The link to the recorder is gone: ends a recording; returns the seconds recorded.
int OnDeviceDisconnected();
/// Whole seconds of the current recording received so far.
int RecordedSeconds();
/// Frames received since StartStreaming (what the live viewer has to show).
int64_t StreamedFrames();
void ResetDevice();
void ResetRenderers();

// ---- demographics (SpauldingDemographics.cpp) ----
/// The demographics committed with the current acquisition (CommitDemographicInput), null when none:
/// {"subjectID": int (the site database subject id, -1 for a new subject),
///  "values": [{"mappingID": int, "label": string, "value": string}, ...] (every mapping, in mapping ordinal order),
///  "visit": {"id": int, "description": string, "ordinal": int} or null,
///  "reader": {"id": int, "name": string} or null}
json& CommittedDemographics();
/// The site database id of the reader chosen for the current acquisition (SelectReader), -1 when none.
int SelectedReaderID();
/// Forgets the entered and committed demographics and the chosen reader (a new acquisition, a new site database).
void ResetDemographics();
}
