// SpauldingJNIBridge: getting a report. The site's accept/reject prompt; the acquisition package (a zip, "iqacq.zip",
// holding acquisition.json and the samples, ecg.raw), its checksum and the URL the server keeps it at; the queue of
// packages on disk that still wait for their report; the upload result (SpauldingUploadResult: the server's answers
// at each upload stage, formats in README.md) and the local PNG report drawn from the recording.
#include "SpauldingCore.h"

#include <openssl/evp.h>
#include <png.h>
#include <zlib.h>

#include <algorithm>
#include <cmath>
#include <ctime>
#include <filesystem>
#include <memory>
#include <thread>

namespace spaulding
{
// SpauldingUploadResult.EUploadResultStatus and EUploadStage
enum { UPLOAD_RESULT_SUCCESS, UPLOAD_RESULT_ERROR, UPLOAD_RESULT_ERROR_ECG };
enum { UPLOAD_STAGE_INITIAL, UPLOAD_STAGE_STATUS, UPLOAD_STAGE_REPORT, UPLOAD_STAGE_PNG };
// SpauldingSingleton.ESpauldingWorkflowAction
enum { WORKFLOW_STOP, WORKFLOW_SAVE_AND_CONTINUE };

// ---- accept/reject prompt: the site database's "acceptReject" object ----
static int acceptRejectChoice = -1; // -1: not asked, 0: rejected, 1: accepted

static std::string AcceptRejectText(const char* key)
{
    std::lock_guard<std::recursive_mutex> lock(g_mutex);
    const json& database = SiteDatabase();
    if (!database.is_object() || !database.contains("acceptReject") || !database["acceptReject"].is_object()) {
        return "";
    }
    return database["acceptReject"].value(key, "");
}

// ---- the acquisition package ----
static Callback finalizeCallback;
static int64_t packageChecksum = 0;
static std::string ecgRecordingURL;

/// MD5 of the data.
static std::string MD5(const std::string& data)
{
    unsigned char digest[EVP_MAX_MD_SIZE];
    unsigned int length = 0;
    EVP_Digest(data.data(), data.size(), digest, &length, EVP_md5(), nullptr);
    return std::string(reinterpret_cast<char*>(digest), length);
}

/// The package checksum: the first 8 bytes of its MD5, big-endian, as a Java long.
static int64_t Checksum(const std::string& data)
{
    std::string digest = MD5(data);
    uint64_t value = 0;
    for (int i = 0; i < 8; i++) {
        value = (value << 8) | static_cast<unsigned char>(digest[i]);
    }
    return static_cast<int64_t>(value);
}

/// The checksum's 16 hex digits: the recording's name on the server.
static std::string ChecksumHex(int64_t checksum)
{
    char hex[17];
    std::snprintf(hex, sizeof(hex), "%016llx", static_cast<unsigned long long>(checksum));
    return hex;
}

static void PutLE(std::string& out, uint32_t value, int bytes)
{
    for (int i = 0; i < bytes; i++) {
        out += static_cast<char>((value >> (8 * i)) & 0xff);
    }
}

std::string Zip(const std::vector<std::pair<std::string, std::string>>& entries, const std::tm& when)
{
    uint32_t dosTime = (when.tm_hour << 11) | (when.tm_min << 5) | (when.tm_sec / 2);
    uint32_t dosDate = ((when.tm_year - 80) << 9) | ((when.tm_mon + 1) << 5) | when.tm_mday;
    std::string zip, directory;
    for (const auto& entry : entries) {
        const std::string& data = entry.second;
        uLong crc = crc32(0L, reinterpret_cast<const Bytef*>(data.data()), static_cast<uInt>(data.size()));
        // Raw deflate (no zlib header), as zip method 8 wants.
        z_stream stream = {};
        deflateInit2(&stream, Z_DEFAULT_COMPRESSION, Z_DEFLATED, -MAX_WBITS, 8, Z_DEFAULT_STRATEGY);
        std::string deflated(deflateBound(&stream, data.size()), '\0');
        stream.next_in = reinterpret_cast<Bytef*>(const_cast<char*>(data.data()));
        stream.avail_in = static_cast<uInt>(data.size());
        stream.next_out = reinterpret_cast<Bytef*>(&deflated[0]);
        stream.avail_out = static_cast<uInt>(deflated.size());
        deflate(&stream, Z_FINISH);
        deflated.resize(stream.total_out);
        deflateEnd(&stream);

        uint32_t offset = static_cast<uint32_t>(zip.size());
        std::string common;
        PutLE(common, 20, 2); // version needed
        PutLE(common, 0, 2);  // flags
        PutLE(common, 8, 2);  // deflated
        PutLE(common, dosTime, 2);
        PutLE(common, dosDate, 2);
        PutLE(common, static_cast<uint32_t>(crc), 4);
        PutLE(common, static_cast<uint32_t>(deflated.size()), 4);
        PutLE(common, static_cast<uint32_t>(data.size()), 4);
        PutLE(common, static_cast<uint32_t>(entry.first.size()), 2);
        PutLE(common, 0, 2); // extra length

        PutLE(zip, 0x04034b50, 4);
        zip += common + entry.first + deflated;

        PutLE(directory, 0x02014b50, 4);
        PutLE(directory, 20, 2); // version made by
        directory += common;
        PutLE(directory, 0, 2); // comment length
        PutLE(directory, 0, 2); // disk
        PutLE(directory, 0, 2); // internal attributes
        PutLE(directory, 0, 4); // external attributes
        PutLE(directory, offset, 4);
        directory += entry.first;
    }
    uint32_t directoryOffset = static_cast<uint32_t>(zip.size());
    zip += directory;
    PutLE(zip, 0x06054b50, 4);
    PutLE(zip, 0, 2);
    PutLE(zip, 0, 2);
    PutLE(zip, static_cast<uint32_t>(entries.size()), 2);
    PutLE(zip, static_cast<uint32_t>(entries.size()), 2);
    PutLE(zip, static_cast<uint32_t>(directory.size()), 4);
    PutLE(zip, directoryOffset, 4);
    PutLE(zip, 0, 2);
    return zip;
}

static std::string FormatTime(int64_t seconds, const char* format, bool utc)
{
    std::time_t time = static_cast<std::time_t>(seconds);
    std::tm parts = {};
    if (utc) {
        gmtime_r(&time, &parts);
    } else {
        localtime_r(&time, &parts);
    }
    char text[64];
    std::strftime(text, sizeof(text), format, &parts);
    return text;
}

// ---- the queue: packages waiting for their report, in FilesDir()/queue as <name>.zip and <name>.json ----
static std::vector<std::string> listedQueue; // the names GetQueuedUploads listed; SpauldingQueuedUpload.nativePtr indexes it

static std::string QueueDir()
{
    return FilesDir() + "/queue";
}

static std::string QueueName(const Acquisition& acquisition)
{
    return "acq-" + std::to_string(acquisition.startTime);
}

static void RemoveFromQueue(const std::string& name)
{
    RemoveFile(QueueDir() + "/" + name + ".zip");
    RemoveFile(QueueDir() + "/" + name + ".json");
}

/// Builds the current acquisition's package, queues it on disk and returns it.
static std::string BuildPackage()
{
    std::lock_guard<std::recursive_mutex> lock(g_mutex);
    Acquisition& acquisition = CurrentAcquisition();
    const json& database = SiteDatabase();
    size_t frames = acquisition.leads.empty() ? 0 : acquisition.leads[0].size();

    std::string samples;
    samples.reserve(frames * 12 * 2);
    for (size_t f = 0; f < frames; f++) {
        for (int lead = 0; lead < 12; lead++) {
            PutLE(samples, static_cast<uint16_t>(acquisition.leads[lead][f]), 2);
        }
    }

    json description = {
        {"format", 1},
        {"user", GetLoggedOnUsername()},
        {"site", database.is_object() ? database.value("name", "") : ""},
        {"acquisitionTime", FormatTime(acquisition.startTime, "%Y-%m-%dT%H:%M:%SZ", true)},
        {"timeZone", FormatTime(acquisition.startTime, "%z", false)},
        {"recordingMode", acquisition.recordingMode},
        {"sampleRate", acquisition.sampleRate},
        {"units", "uV"},
        {"leads", std::vector<std::string>(kLeadNames, kLeadNames + 12)},
        {"frames", frames},
        {"samples", "ecg.raw"},
        {"device", {{"make", GetDeviceMake()}, {"model", GetDeviceModel()}}},
        {"application", GetApplicationVersion()},
        {"demographics", CommittedDemographics()},
        {"gps", acquisition.gpsProvider.empty() ? json(nullptr)
                                                : json{{"provider", acquisition.gpsProvider},
                                                       {"latitude", acquisition.latitude},
                                                       {"longitude", acquisition.longitude}}},
    };
    if (database.is_object() && database.contains("acceptReject") && acceptRejectChoice >= 0) {
        description["accepted"] = acceptRejectChoice == 1;
    }

    std::time_t start = static_cast<std::time_t>(acquisition.startTime);
    std::tm local = {};
    localtime_r(&start, &local);
    std::string package = Zip({{"acquisition.json", description.dump(2)}, {"ecg.raw", samples}}, local);

    packageChecksum = Checksum(package);
    std::string uploadURL = database.is_object() ? database.value("uploadURL", "") : "";
    ecgRecordingURL = uploadURL + "/" + ChecksumHex(packageChecksum);

    std::string name = QueueName(acquisition);
    std::filesystem::create_directories(QueueDir());
    json entry = {
        {"username", GetLoggedOnUsername()},
        {"acqTime", FormatTime(acquisition.startTime, "%Y-%m-%d %H:%M:%S", false)},
        {"acqTimeZoneId", FormatTime(acquisition.startTime, "%Z", false)},
        {"uploadURL", uploadURL},
        {"ecgRecordingURL", ecgRecordingURL},
        {"checksum", packageChecksum},
    };
    WriteFile(QueueDir() + "/" + name + ".zip", package);
    WriteFile(QueueDir() + "/" + name + ".json", entry.dump(2));
    // Until its report is received, the package stays queued; deleting the acquisition's data removes it.
    for (const char* extension : {".zip", ".json"}) {
        std::string path = QueueDir() + "/" + name + extension;
        if (std::find(acquisition.files.begin(), acquisition.files.end(), path) == acquisition.files.end()) {
            acquisition.files.push_back(path);
        }
    }
    Log(ELogLevel::DEBUG, "Upload", "Package " + name + ", " + std::to_string(package.size()) + " bytes, checksum " +
                                        std::to_string(packageChecksum));
    return package;
}

static void FinalizeThread()
{
    std::string package = BuildPackage();
    JNIEnv* env = GetEnv();
    jbyteArray bytes = ToByteArray(env, package);
    finalizeCallback.Call("onFinalized", "([B)V", bytes);
    env->DeleteLocalRef(bytes);
    g_vm->DetachCurrentThread();
}

// ---- the local report: a PNG drawn from the recording ----
static const int PX_PER_MM = 4;
static const int MM_PER_SECOND = 25;
static const int MM_PER_MILLIVOLT = 10;
static const int ROW_MM = 25;
static const int MARGIN_MM = 5;
static const int PULSE_SLOT_MM = 10; // room for a calibration pulse: 2.5 mm, 5 mm pulse (0.2 s), 2.5 mm
static const double REPORT_SECONDS = 10;

struct Image
{
    int width, height;
    std::vector<unsigned char> rgb;

    Image(int w, int h) : width(w), height(h), rgb(static_cast<size_t>(w) * h * 3, 255) {}

    void Set(int x, int y, unsigned char r, unsigned char g, unsigned char b)
    {
        if (x < 0 || y < 0 || x >= width || y >= height) {
            return;
        }
        unsigned char* pixel = &rgb[(static_cast<size_t>(y) * width + x) * 3];
        pixel[0] = r;
        pixel[1] = g;
        pixel[2] = b;
    }

    /// A trace pixel column from y0 to y1, two pixels wide.
    void Trace(int x, int y0, int y1)
    {
        for (int y = std::min(y0, y1); y <= std::max(y0, y1); y++) {
            Set(x, y, 0, 0, 0);
            Set(x + 1, y, 0, 0, 0);
        }
    }

    void Grid()
    {
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                bool major = x % (5 * PX_PER_MM) == 0 || y % (5 * PX_PER_MM) == 0;
                bool minor = x % PX_PER_MM == 0 || y % PX_PER_MM == 0;
                if (major) {
                    Set(x, y, 240, 150, 150);
                } else if (minor) {
                    Set(x, y, 255, 215, 215);
                }
            }
        }
    }

    std::string EncodePNG() const
    {
        std::string out;
        png_structp png = png_create_write_struct(PNG_LIBPNG_VER_STRING, nullptr, nullptr, nullptr);
        png_infop info = png_create_info_struct(png);
        if (setjmp(png_jmpbuf(png))) {
            png_destroy_write_struct(&png, &info);
            return "";
        }
        png_set_write_fn(png, &out, [](png_structp p, png_bytep data, png_size_t length) {
            static_cast<std::string*>(png_get_io_ptr(p))->append(reinterpret_cast<char*>(data), length);
        }, nullptr);
        png_set_IHDR(png, info, width, height, 8, PNG_COLOR_TYPE_RGB, PNG_INTERLACE_NONE,
                     PNG_COMPRESSION_TYPE_DEFAULT, PNG_FILTER_TYPE_DEFAULT);
        png_write_info(png, info);
        for (int y = 0; y < height; y++) {
            png_write_row(png, const_cast<png_bytep>(&rgb[static_cast<size_t>(y) * width * 3]));
        }
        png_write_end(png, info);
        png_destroy_write_struct(&png, &info);
        return out;
    }
};

/// A 1 mV calibration pulse (0.2 s wide) in the pulse slot starting at x, on the baseline y.
static void DrawPulse(Image& image, int x, int y)
{
    int top = y - MM_PER_MILLIVOLT * PX_PER_MM;
    int up = x + PULSE_SLOT_MM * PX_PER_MM / 4, down = up + PULSE_SLOT_MM * PX_PER_MM / 2;
    for (int px = x; px < x + PULSE_SLOT_MM * PX_PER_MM; px++) {
        bool high = px >= up && px <= down;
        image.Trace(px, px == up || px == down ? y : (high ? top : y), high ? top : y);
    }
}

/// One lead from `fromSecond` for `seconds`, drawn from x on the baseline y.
static void DrawLead(Image& image, const Acquisition& acquisition, int lead, double fromSecond, double seconds, int x,
                     int y)
{
    const std::vector<int16_t>& samples = acquisition.leads[lead];
    size_t first = static_cast<size_t>(fromSecond * acquisition.sampleRate);
    size_t last = std::min(samples.size(), static_cast<size_t>((fromSecond + seconds) * acquisition.sampleRate));
    double pxPerSample = static_cast<double>(MM_PER_SECOND * PX_PER_MM) / acquisition.sampleRate;
    double pxPerMicrovolt = MM_PER_MILLIVOLT * PX_PER_MM / 1000.0;
    int previous = y;
    for (size_t s = first; s < last; s++) {
        int py = y - static_cast<int>(std::lround(samples[s] * pxPerMicrovolt));
        image.Trace(x + static_cast<int>((s - first) * pxPerSample), s == first ? py : previous, py);
        previous = py;
    }
}

/// The recording through the Low Pass Filter setting (Off, 40 Hz, 100 Hz, 150 Hz): a second-order Butterworth
/// low-pass run forwards over each lead, starting settled on its first sample. The package keeps the raw samples.
static Acquisition LowPassFiltered(const Acquisition& acquisition)
{
    static const double cutoffs[] = {0, 40, 100, 150};
    Acquisition filtered = acquisition;
    double cutoff = cutoffs[std::clamp(GetSettingValue(SETTING_LOW_PASS_FILTER), 0, 3)];
    if (cutoff == 0) {
        return filtered;
    }
    // Bilinear transform of the analog prototype 1 / (s^2 + sqrt(2) s + 1).
    double k = std::tan(M_PI * cutoff / acquisition.sampleRate);
    double norm = 1 / (1 + std::sqrt(2.0) * k + k * k);
    double b0 = k * k * norm, a1 = 2 * (k * k - 1) * norm, a2 = (1 - std::sqrt(2.0) * k + k * k) * norm;
    for (std::vector<int16_t>& lead : filtered.leads) {
        double x1 = lead.empty() ? 0 : lead[0], x2 = x1, y1 = x1, y2 = x1;
        for (int16_t& sample : lead) {
            double x0 = sample, y0 = b0 * (x0 + 2 * x1 + x2) - a1 * y1 - a2 * y2;
            x2 = x1;
            x1 = x0;
            y2 = y1;
            y1 = y0;
            sample = static_cast<int16_t>(std::lround(std::clamp(y0, -32768.0, 32767.0)));
        }
    }
    return filtered;
}

/// The report in the report layout setting (12 x 1, 6 x 2, 3 x 4), with calibration pulses (off, at the start of
/// each row, before every lead) and a rhythm lead under the others (6 x 2 and 3 x 4), as PNG.
static std::string RenderReport(const Acquisition& acquisition)
{
    static const int rowsOfLayout[] = {12, 6, 3};
    int layout = std::clamp(GetSettingValue(SETTING_REPORT_LAYOUT), 0, 2);
    int pulses = GetSettingValue(SETTING_REPORT_CAL_PULSES); // 0 off, 1 at start, 2 all leads
    int rhythmLead = layout == 0 ? -1 : GetSettingValue(SETTING_REPORT_RHYTHM_LEAD) - 1; // setting 0 is "None"
    int rows = rowsOfLayout[layout];
    int columns = 12 / rows;
    double columnSeconds = REPORT_SECONDS / columns;
    int slotsPerRow = pulses == 2 ? columns : (pulses == 1 ? 1 : 0);
    int traceRows = rows + (rhythmLead >= 0 ? 1 : 0);

    int widthMM = 2 * MARGIN_MM + slotsPerRow * PULSE_SLOT_MM + static_cast<int>(REPORT_SECONDS * MM_PER_SECOND);
    int heightMM = 2 * MARGIN_MM + traceRows * ROW_MM;
    Image image(widthMM * PX_PER_MM, heightMM * PX_PER_MM);
    image.Grid();
    if (acquisition.leads.size() != 12) {
        return image.EncodePNG();
    }
    for (int row = 0; row < traceRows; row++) {
        int x = MARGIN_MM * PX_PER_MM;
        int y = (MARGIN_MM + row * ROW_MM + ROW_MM / 2) * PX_PER_MM;
        bool rhythm = row == rows;
        for (int column = 0; column < (rhythm ? 1 : columns); column++) {
            if (pulses == 2 || (pulses == 1 && column == 0)) {
                DrawPulse(image, x, y);
                x += PULSE_SLOT_MM * PX_PER_MM;
            }
            double seconds = rhythm ? REPORT_SECONDS : columnSeconds;
            DrawLead(image, acquisition, rhythm ? rhythmLead : column * rows + row, column * columnSeconds, seconds, x, y);
            x += static_cast<int>(seconds * MM_PER_SECOND * PX_PER_MM);
        }
    }
    return image.EncodePNG();
}

// ---- SpauldingUploadResult ----
struct UploadResult
{
    int status = UPLOAD_RESULT_ERROR; // no report yet
    int percentage = 0;
    int pollInterval = 1000;
    int64_t expectedChecksum = 0;
    std::string ecgRecordingURL;
    std::string reportURL;
    std::string pngURL;
    std::string readerAssignmentURL;
    int subjectID = 0;
    std::string png;

    int LoadFromJSON(const std::string& text, int stage)
    {
        json answer = json::parse(text, nullptr, false);
        status = UPLOAD_RESULT_ERROR;
        try {
            if (!answer.is_object()) {
                return status;
            }
            std::string state = answer.value("status", "");
            if (stage == UPLOAD_STAGE_INITIAL) {
                // Where to ask for the status and the report; an ECG error is told there as well.
                reportURL = answer.value("reportURL", ecgRecordingURL);
            }
            if (state == "ECG_ERROR") {
                return status = UPLOAD_RESULT_ERROR_ECG;
            }
            if (state != "OK" && state != "PROCESSING" && state != "DONE") {
                return status;
            }
            if (stage == UPLOAD_STAGE_INITIAL) {
                // The server says which package it got: it must be the one sent.
                if (expectedChecksum != 0 && answer.value("checksum", static_cast<int64_t>(0)) != expectedChecksum) {
                    Log(ELogLevel::WARNING, "Upload", "The server got another package than the one sent");
                    return status;
                }
                return status = reportURL.empty() ? UPLOAD_RESULT_ERROR : UPLOAD_RESULT_SUCCESS;
            }
            percentage = answer.value("percentage", 0);
            pollInterval = answer.value("pollInterval", pollInterval);
            if (stage == UPLOAD_STAGE_REPORT) {
                pngURL = answer.value("pngURL", "");
                readerAssignmentURL = answer.value("readerAssignmentURL", "");
                subjectID = answer.value("subjectID", 0);
                if (pngURL.empty()) {
                    return status;
                }
            }
            return status = UPLOAD_RESULT_SUCCESS;
        } catch (const json::exception& e) {
            Log(ELogLevel::WARNING, "Upload", std::string("Unreadable server answer: ") + e.what());
            return status = UPLOAD_RESULT_ERROR;
        }
    }

    int LoadFromPNG(const std::string& bytes)
    {
        png_image image = {};
        image.version = PNG_IMAGE_VERSION;
        bool readable = png_image_begin_read_from_memory(&image, bytes.data(), bytes.size()) != 0;
        png_image_free(&image);
        if (!readable) {
            return status = UPLOAD_RESULT_ERROR;
        }
        png = bytes;
        return status = UPLOAD_RESULT_SUCCESS;
    }
};

static std::vector<std::pair<jweak, std::unique_ptr<UploadResult>>> uploadResults;

static UploadResult& FindResult(JNIEnv* env, jobject thiz)
{
    for (auto& entry : uploadResults) {
        if (env->IsSameObject(entry.first, thiz)) {
            return *entry.second;
        }
    }
    // Not initialised (cannot happen through the constructors): give it one.
    uploadResults.emplace_back(env->NewWeakGlobalRef(thiz), std::make_unique<UploadResult>());
    return *uploadResults.back().second;
}
}

using namespace spaulding;

extern "C" {

// ---- SpauldingSingleton: accept/reject prompt ----
jstring JNI_FN(SpauldingSingleton, GetAcceptRejectDialogText)(JNIEnv* env, jclass)
{
    return ToJString(env, AcceptRejectText("text"));
}

jstring JNI_FN(SpauldingSingleton, GetAcceptRejectDialogAcceptButtonText)(JNIEnv* env, jclass)
{
    return ToJString(env, AcceptRejectText("acceptButton"));
}

jstring JNI_FN(SpauldingSingleton, GetAcceptRejectDialogRejectButtonText)(JNIEnv* env, jclass)
{
    return ToJString(env, AcceptRejectText("rejectButton"));
}

jstring JNI_FN(SpauldingSingleton, GetRejectedDialogText)(JNIEnv* env, jclass)
{
    return ToJString(env, AcceptRejectText("rejectedText"));
}

void JNI_FN(SpauldingSingleton, OnAcceptRejectDialogSelection)(JNIEnv*, jclass, jboolean accepted)
{
    std::lock_guard<std::recursive_mutex> lock(g_mutex);
    acceptRejectChoice = accepted ? 1 : 0;
    DropBreadcrumb(accepted ? "Accepted" : "Rejected");
}

jint JNI_FN(SpauldingSingleton, GetAcceptRejectDialogAction)(JNIEnv*, jclass)
{
    // Accepted: on to the upload; rejected: what the site says ("action", an ESpauldingWorkflowAction ordinal).
    std::lock_guard<std::recursive_mutex> lock(g_mutex);
    if (acceptRejectChoice == 1) {
        return WORKFLOW_SAVE_AND_CONTINUE;
    }
    const json& database = SiteDatabase();
    if (!database.is_object() || !database.contains("acceptReject") || !database["acceptReject"].is_object()) {
        return WORKFLOW_SAVE_AND_CONTINUE;
    }
    return database["acceptReject"].value("action", static_cast<int>(WORKFLOW_STOP));
}

// ---- SpauldingSingleton: the acquisition package ----
void JNI_FN(SpauldingSingleton, SetOnFinalizeComplete)(JNIEnv* env, jclass, jobject callback)
{
    std::lock_guard<std::recursive_mutex> lock(g_mutex);
    finalizeCallback.Set(env, callback);
}

void JNI_FN(SpauldingSingleton, FinalizeAcquisition)(JNIEnv*, jclass)
{
    // On a thread of its own: the upload screen says "Preparing ECG..." meanwhile; onFinalized(byte[]) follows.
    std::thread(FinalizeThread).detach();
}

jlong JNI_FN(SpauldingSingleton, GetCurrentAcquisitionPackageChecksum)(JNIEnv*, jclass)
{
    std::lock_guard<std::recursive_mutex> lock(g_mutex);
    return packageChecksum;
}

jstring JNI_FN(SpauldingSingleton, GetECGRecordingURL)(JNIEnv* env, jclass)
{
    std::lock_guard<std::recursive_mutex> lock(g_mutex);
    return ToJString(env, ecgRecordingURL);
}

jstring JNI_FN(SpauldingSingleton, GetReportFilename)(JNIEnv* env, jclass)
{
    std::lock_guard<std::recursive_mutex> lock(g_mutex);
    return ToJString(env, "ECG_" + FormatTime(CurrentAcquisition().startTime, "%Y%m%d_%H%M%S", false));
}

void JNI_FN(SpauldingSingleton, OnSuccessfulUpload)(JNIEnv*, jclass, jint subjectID)
{
    // The report is in: the package leaves the queue.
    std::lock_guard<std::recursive_mutex> lock(g_mutex);
    RemoveFromQueue(QueueName(CurrentAcquisition()));
    Log(ELogLevel::DEBUG, "Upload", "Report received for subject " + std::to_string(subjectID));
}

// ---- queued uploads ----
jobjectArray JNI_FN(SpauldingSingleton, GetQueuedUploads)(JNIEnv* env, jclass)
{
    std::lock_guard<std::recursive_mutex> lock(g_mutex);
    listedQueue.clear();
    std::error_code error;
    for (const auto& file : std::filesystem::directory_iterator(QueueDir(), error)) {
        if (file.path().extension() == ".json" &&
            std::filesystem::exists(std::filesystem::path(file.path()).replace_extension(".zip"))) {
            listedQueue.push_back(file.path().stem().string());
        }
    }
    std::sort(listedQueue.begin(), listedQueue.end());
    jclass cls = FindCachedClass(JNI_PKG "SpauldingQueuedUpload");
    jobjectArray uploads = env->NewObjectArray(static_cast<jsize>(listedQueue.size()), cls, nullptr);
    for (size_t i = 0; i < listedQueue.size(); i++) {
        std::string text;
        ReadFile(QueueDir() + "/" + listedQueue[i] + ".json", text);
        json entry = json::parse(text, nullptr, false);
        if (!entry.is_object()) {
            entry = json::object();
        }
        jobject upload = NewObject(env, JNI_PKG "SpauldingQueuedUpload");
        SetLongField(env, upload, "nativePtr", static_cast<jlong>(i));
        SetStringField(env, upload, "username", entry.value("username", ""));
        SetStringField(env, upload, "acqTime", entry.value("acqTime", ""));
        SetStringField(env, upload, "acqTimeZoneId", entry.value("acqTimeZoneId", ""));
        SetStringField(env, upload, "uploadURL", entry.value("uploadURL", ""));
        SetStringField(env, upload, "ecgRecordingURL", entry.value("ecgRecordingURL", ""));
        SetLongField(env, upload, "checksum", entry.value("checksum", static_cast<int64_t>(0)));
        env->SetObjectArrayElement(uploads, static_cast<jsize>(i), upload);
        env->DeleteLocalRef(upload);
    }
    return uploads;
}

void JNI_FN(SpauldingSingleton, ClearQueuedUploads)(JNIEnv*, jclass)
{
    // The screen's listing ends; a package stays in the queue until its report arrives (or the server can't
    // read it), so what was not sent is listed again at the next login.
    std::lock_guard<std::recursive_mutex> lock(g_mutex);
    listedQueue.clear();
}

static std::string ListedName(JNIEnv* env, jobject upload)
{
    jlong index = env->GetLongField(upload, env->GetFieldID(env->GetObjectClass(upload), "nativePtr", "J"));
    return index >= 0 && index < static_cast<jlong>(listedQueue.size()) ? listedQueue[index] : "";
}

jbyteArray JNI_FN(SpauldingQueuedUpload, GetAcquisitionPackage)(JNIEnv* env, jobject thiz)
{
    std::lock_guard<std::recursive_mutex> lock(g_mutex);
    std::string name = ListedName(env, thiz), package;
    if (!name.empty()) {
        ReadFile(QueueDir() + "/" + name + ".zip", package);
    }
    return ToByteArray(env, package);
}

void JNI_FN(SpauldingQueuedUpload, DeleteAcquisitionData)(JNIEnv* env, jobject thiz)
{
    std::lock_guard<std::recursive_mutex> lock(g_mutex);
    std::string name = ListedName(env, thiz);
    if (!name.empty()) {
        RemoveFromQueue(name);
    }
}

// ---- SpauldingUploadResult ----
void JNI_FN(SpauldingUploadResult, Init)(JNIEnv* env, jobject thiz, jlong expectedChecksum)
{
    std::lock_guard<std::recursive_mutex> lock(g_mutex);
    // Forget the results whose Java objects are gone.
    uploadResults.erase(std::remove_if(uploadResults.begin(), uploadResults.end(), [env](const auto& entry) {
        if (!env->IsSameObject(entry.first, nullptr)) {
            return false;
        }
        env->DeleteWeakGlobalRef(entry.first);
        return true;
    }), uploadResults.end());
    FindResult(env, thiz).expectedChecksum = expectedChecksum;
}

void JNI_FN(SpauldingUploadResult, Uninit)(JNIEnv* env, jobject thiz)
{
    std::lock_guard<std::recursive_mutex> lock(g_mutex);
    for (auto entry = uploadResults.begin(); entry != uploadResults.end(); ++entry) {
        if (env->IsSameObject(entry->first, thiz)) {
            env->DeleteWeakGlobalRef(entry->first);
            uploadResults.erase(entry);
            return;
        }
    }
}

jint JNI_FN(SpauldingUploadResult, GetStatus)(JNIEnv* env, jobject thiz)
{
    std::lock_guard<std::recursive_mutex> lock(g_mutex);
    return FindResult(env, thiz).status;
}

jint JNI_FN(SpauldingUploadResult, GetProcessingPercentage)(JNIEnv* env, jobject thiz)
{
    std::lock_guard<std::recursive_mutex> lock(g_mutex);
    return FindResult(env, thiz).percentage;
}

jint JNI_FN(SpauldingUploadResult, LoadFromJSON)(JNIEnv* env, jobject thiz, jstring text, jint stage)
{
    std::string answer = ToString(env, text);
    std::lock_guard<std::recursive_mutex> lock(g_mutex);
    return FindResult(env, thiz).LoadFromJSON(answer, stage);
}

jint JNI_FN(SpauldingUploadResult, LoadFromPNG)(JNIEnv* env, jobject thiz, jbyteArray png)
{
    std::string bytes = FromByteArray(env, png);
    std::lock_guard<std::recursive_mutex> lock(g_mutex);
    return FindResult(env, thiz).LoadFromPNG(bytes);
}

void JNI_FN(SpauldingUploadResult, LoadFromLocalAcquisition)(JNIEnv* env, jobject thiz)
{
    std::lock_guard<std::recursive_mutex> lock(g_mutex);
    UploadResult& result = FindResult(env, thiz);
    result.png = RenderReport(LowPassFiltered(CurrentAcquisition()));
    // A local report is no server report (nothing to send to a reader); an ECG error stays one.
    if (result.status != UPLOAD_RESULT_ERROR_ECG) {
        result.status = UPLOAD_RESULT_ERROR;
    }
}

jstring JNI_FN(SpauldingUploadResult, GetReportURL)(JNIEnv* env, jobject thiz)
{
    std::lock_guard<std::recursive_mutex> lock(g_mutex);
    return ToJString(env, FindResult(env, thiz).reportURL);
}

jint JNI_FN(SpauldingUploadResult, GetSubjectID)(JNIEnv* env, jobject thiz)
{
    std::lock_guard<std::recursive_mutex> lock(g_mutex);
    return FindResult(env, thiz).subjectID;
}

jstring JNI_FN(SpauldingUploadResult, GetPNGURL)(JNIEnv* env, jobject thiz)
{
    std::lock_guard<std::recursive_mutex> lock(g_mutex);
    return ToJString(env, FindResult(env, thiz).pngURL);
}

jbyteArray JNI_FN(SpauldingUploadResult, GetPNG)(JNIEnv* env, jobject thiz)
{
    std::lock_guard<std::recursive_mutex> lock(g_mutex);
    return ToByteArray(env, FindResult(env, thiz).png);
}

jint JNI_FN(SpauldingUploadResult, GetUploadStatusPollIntervalTick)(JNIEnv* env, jobject thiz)
{
    std::lock_guard<std::recursive_mutex> lock(g_mutex);
    return FindResult(env, thiz).pollInterval;
}

void JNI_FN(SpauldingUploadResult, SetExpectedChecksum)(JNIEnv* env, jobject thiz, jlong checksum)
{
    std::lock_guard<std::recursive_mutex> lock(g_mutex);
    FindResult(env, thiz).expectedChecksum = checksum;
}

void JNI_FN(SpauldingUploadResult, SetECGRecordingURL)(JNIEnv* env, jobject thiz, jstring url)
{
    std::string recordingURL = ToString(env, url);
    std::lock_guard<std::recursive_mutex> lock(g_mutex);
    FindResult(env, thiz).ecgRecordingURL = recordingURL;
}

jstring JNI_FN(SpauldingUploadResult, GetReaderAssignmentURL)(JNIEnv* env, jobject thiz)
{
    std::lock_guard<std::recursive_mutex> lock(g_mutex);
    return ToJString(env, FindResult(env, thiz).readerAssignmentURL + "?reader=" + std::to_string(SelectedReaderID()));
}

jint JNI_FN(SpauldingUploadResult, ParseReaderAssignmentResponse)(JNIEnv* env, jobject thiz, jstring text)
{
    json answer = json::parse(ToString(env, text), nullptr, false);
    bool assigned = answer.is_object() && answer.value("status", "") == "OK";
    Log(assigned ? ELogLevel::DEBUG : ELogLevel::WARNING, "Upload", assigned ? "Reader assigned" : "Reader not assigned");
    return assigned ? UPLOAD_RESULT_SUCCESS : UPLOAD_RESULT_ERROR;
}

}
