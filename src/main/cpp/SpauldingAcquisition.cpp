// SpauldingJNIBridge: the ECG acquisition: streaming, recording (10 seconds, rhythm), the recording timer, the
// recording file and loading it for the full disclosure viewer, GPS position.
#include "SpauldingCore.h"

#include <algorithm>
#include <ctime>
#include <fstream>
#include <thread>

namespace spaulding
{
const char* const kLeadNames[12] = {"I", "II", "III", "aVR", "aVL", "aVF", "V1", "V2", "V3", "V4", "V5", "V6"};

// ESpauldingRecordingMode (SpauldingSingleton.java)
enum { REC_10_SECOND, REC_RHYTHM, REC_USER_CHOICE };
static const int TEN_SECONDS = 10;

static Acquisition acquisition;
static bool recording = false;
static int recordedFrames = 0;
static int64_t streamedFrames = 0;
/// The recording file: frames of 12 int16 microvolt samples (kLeadNames order), in the machine's byte order.
static std::ofstream recordingFile;
static std::string recordingPath;
static Callback timerTickCallback;

Acquisition& CurrentAcquisition() { return acquisition; }

int RecordedSeconds()
{
    std::lock_guard<std::recursive_mutex> lock(g_mutex);
    return recordedFrames / acquisition.sampleRate;
}

int64_t StreamedFrames()
{
    std::lock_guard<std::recursive_mutex> lock(g_mutex);
    return streamedFrames;
}

static void EndRecording()
{
    recording = false;
    recordingFile.close();
}

void OnDeviceFrames(const int16_t (*frames)[8], int count)
{
    std::lock_guard<std::recursive_mutex> lock(g_mutex);
    streamedFrames += count;
    for (int f = 0; f < count && recording; f++) {
        // Measured: I, II, V1..V6; the limb leads III, aVR, aVL, aVF follow from I and II (Einthoven, Goldberger).
        int lead1 = frames[f][0], lead2 = frames[f][1];
        int16_t leads[12] = {static_cast<int16_t>(lead1), static_cast<int16_t>(lead2),
                             static_cast<int16_t>(lead2 - lead1), static_cast<int16_t>(-(lead1 + lead2) / 2),
                             static_cast<int16_t>(lead1 - lead2 / 2), static_cast<int16_t>(lead2 - lead1 / 2)};
        std::copy(frames[f] + 2, frames[f] + 8, leads + 6);
        recordingFile.write(reinterpret_cast<const char*>(leads), sizeof(leads));
        if (++recordedFrames % acquisition.sampleRate != 0) {
            continue;
        }
        int seconds = recordedFrames / acquisition.sampleRate;
        if (acquisition.recordingMode == REC_10_SECOND && seconds >= TEN_SECONDS) {
            EndRecording();
            SendDeviceCommand(DEVICE_STOP_STREAMING);
            timerTickCallback.Call("onRecordingTimerTick", "(IIF)V", seconds / 60, seconds % 60, -1.0);
        } else {
            // A rhythm recording may stop once it has 10 seconds: progress is towards that.
            double progress = std::min(1.0, seconds / static_cast<double>(TEN_SECONDS));
            timerTickCallback.Call("onRecordingTimerTick", "(IIF)V", seconds / 60, seconds % 60, progress);
        }
    }
}

int OnDeviceDisconnected()
{
    std::lock_guard<std::recursive_mutex> lock(g_mutex);
    if (recording) {
        EndRecording();
    }
    return RecordedSeconds();
}

/// Reads the recording file into the acquisition's leads, a second at a time, calling onProgress(fraction) on the
/// way and onComplete() at the end.
static void LoadRecording(Callback* callback)
{
    {
        std::lock_guard<std::recursive_mutex> lock(g_mutex);
        acquisition.leads.assign(12, {});
        std::ifstream in(recordingPath, std::ios::binary | std::ios::ate);
        int64_t total = in ? static_cast<int64_t>(in.tellg()) / (12 * sizeof(int16_t)) : 0;
        in.seekg(0);
        std::vector<int16_t> chunk(12 * acquisition.sampleRate);
        for (int64_t done = 0; done < total;) {
            int64_t frames = std::min<int64_t>(acquisition.sampleRate, total - done);
            in.read(reinterpret_cast<char*>(chunk.data()), frames * 12 * sizeof(int16_t));
            for (int64_t f = 0; f < frames; f++) {
                for (int lead = 0; lead < 12; lead++) {
                    acquisition.leads[lead].push_back(chunk[f * 12 + lead]);
                }
            }
            done += frames;
            callback->Call("onProgress", "(F)V", done / static_cast<double>(total));
        }
    }
    callback->Call("onComplete", "()V");
    callback->Clear();
    delete callback;
    g_vm->DetachCurrentThread();
}

void ResetAcquisition()
{
    std::lock_guard<std::recursive_mutex> lock(g_mutex);
    EndRecording();
    acquisition = Acquisition();
    recordedFrames = 0;
    streamedFrames = 0;
    timerTickCallback.Clear();
    ResetDemographics();
    ResetDevice();
    ResetRenderers();
}
}

using namespace spaulding;

extern "C" {

jint JNI_FN(SpauldingSingleton, GetRecordingModeInt)(JNIEnv*, jclass)
{
    std::lock_guard<std::recursive_mutex> lock(g_mutex);
    const json& database = SiteDatabase();
    int mode = database.is_object() ? database.value("recordingMode", static_cast<int>(REC_10_SECOND)) : REC_10_SECOND;
    return mode >= REC_10_SECOND && mode <= REC_USER_CHOICE ? mode : REC_10_SECOND;
}

void JNI_FN(SpauldingSingleton, StartStreaming)(JNIEnv*, jclass)
{
    std::lock_guard<std::recursive_mutex> lock(g_mutex);
    streamedFrames = 0;
    recordedFrames = 0;
    SendDeviceCommand(DEVICE_START_STREAMING);
}

void JNI_FN(SpauldingSingleton, StartRecording)(JNIEnv*, jclass, jint mode)
{
    std::lock_guard<std::recursive_mutex> lock(g_mutex);
    recordingPath = FilesDir() + "/acquisition.raw";
    acquisition.leads.clear();
    acquisition.recordingMode = mode;
    acquisition.startTime = std::time(nullptr);
    if (std::find(acquisition.files.begin(), acquisition.files.end(), recordingPath) == acquisition.files.end()) {
        acquisition.files.push_back(recordingPath);
    }
    recordingFile.close();
    recordingFile.open(recordingPath, std::ios::binary | std::ios::trunc);
    recordedFrames = 0;
    recording = true;
    DropBreadcrumb(mode == REC_10_SECOND ? "Recording 10 seconds" : "Recording rhythm");
}

void JNI_FN(SpauldingSingleton, StopRecording)(JNIEnv*, jclass)
{
    std::lock_guard<std::recursive_mutex> lock(g_mutex);
    EndRecording();
    SendDeviceCommand(DEVICE_STOP_STREAMING);
}

void JNI_FN(SpauldingSingleton, SetOnRecordingTimerTick)(JNIEnv* env, jclass, jobject callback)
{
    std::lock_guard<std::recursive_mutex> lock(g_mutex);
    timerTickCallback.Set(env, callback);
}

void JNI_FN(SpauldingSingleton, LoadFullData)(JNIEnv* env, jclass, jobject callback)
{
    // On a thread of its own: the loading screen shows the progress, and its onComplete navigates on.
    Callback* loadCallback = new Callback();
    loadCallback->Set(env, callback);
    std::thread(LoadRecording, loadCallback).detach();
}

jboolean JNI_FN(SpauldingSingleton, CanWeAllowUpload)(JNIEnv*, jclass)
{
    // The server reports on recordings of at least 10 seconds.
    std::lock_guard<std::recursive_mutex> lock(g_mutex);
    return !acquisition.leads.empty() &&
           acquisition.leads[0].size() >= static_cast<size_t>(TEN_SECONDS * acquisition.sampleRate);
}

void JNI_FN(SpauldingSingleton, DeleteAcquisitionData)(JNIEnv*, jclass)
{
    std::lock_guard<std::recursive_mutex> lock(g_mutex);
    EndRecording();
    for (const std::string& file : acquisition.files) {
        RemoveFile(file);
    }
    acquisition.files.clear();
}

void JNI_FN(SpauldingSingleton, ResetAcquisitionData)(JNIEnv*, jclass)
{
    std::lock_guard<std::recursive_mutex> lock(g_mutex);
    EndRecording();
    acquisition = Acquisition();
    recordedFrames = 0;
    ResetDemographics();
}

void JNI_FN(SpauldingSingleton, SetGPSCoords)(JNIEnv* env, jclass, jdouble latitude, jdouble longitude, jstring provider)
{
    std::lock_guard<std::recursive_mutex> lock(g_mutex);
    acquisition.latitude = latitude;
    acquisition.longitude = longitude;
    acquisition.gpsProvider = ToString(env, provider);
}

}
