// SpauldingJNIBridge: JNI plumbing, files, the logger and the application state.
#include "SpauldingCore.h"

#include <cstdio>
#include <ctime>
#include <fstream>
#include <sstream>

namespace spaulding
{
JavaVM* g_vm = nullptr;
std::recursive_mutex g_mutex;

static std::map<std::string, jclass> cachedClasses;
static const char* classesToCache[] = {
    "java/lang/Integer", "java/lang/Boolean", "java/util/HashMap", "java/util/LinkedHashMap",
    JNI_PKG "SpauldingAndroidFileRepository", JNI_PKG "SpauldingSetting", JNI_PKG "SpauldingSetting$SpauldingSettingValuePair",
    JNI_PKG "SpauldingSettingCategory", JNI_PKG "SpauldingSiteListEntry", JNI_PKG "SpauldingDemographicMapping",
    JNI_PKG "SpauldingDemographicValue", JNI_PKG "SpauldingVisit", JNI_PKG "SpauldingQueuedUpload",
};

JNIEnv* GetEnv()
{
    JNIEnv* env = nullptr;
    if (g_vm->GetEnv(reinterpret_cast<void**>(&env), JNI_VERSION_1_6) == JNI_EDETACHED) {
        g_vm->AttachCurrentThreadAsDaemon(reinterpret_cast<void**>(&env), nullptr);
    }
    return env;
}

jclass FindCachedClass(const char* name)
{
    auto found = cachedClasses.find(name);
    if (found != cachedClasses.end()) {
        return found->second;
    }
    // Not cached: only works on a Java thread, whose class loader knows the app's classes.
    JNIEnv* env = GetEnv();
    jclass local = env->FindClass(name);
    if (local == nullptr) {
        env->ExceptionClear();
        return nullptr;
    }
    jclass global = static_cast<jclass>(env->NewGlobalRef(local));
    env->DeleteLocalRef(local);
    cachedClasses[name] = global;
    return global;
}

std::string ToString(JNIEnv* env, jstring str)
{
    if (str == nullptr) {
        return "";
    }
    const char* chars = env->GetStringUTFChars(str, nullptr);
    std::string result(chars);
    env->ReleaseStringUTFChars(str, chars);
    return result;
}

jstring ToJString(JNIEnv* env, const std::string& str)
{
    return env->NewStringUTF(str.c_str());
}

jobject NewHashMap(JNIEnv* env)
{
    // Ordered, so that lists built from a map keep the core's order.
    jclass cls = FindCachedClass("java/util/LinkedHashMap");
    return env->NewObject(cls, env->GetMethodID(cls, "<init>", "()V"));
}

void MapPut(JNIEnv* env, jobject map, jobject key, jobject value)
{
    jclass cls = FindCachedClass("java/util/LinkedHashMap");
    static jmethodID put = env->GetMethodID(cls, "put", "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;");
    jobject previous = env->CallObjectMethod(map, put, key, value);
    if (previous != nullptr) {
        env->DeleteLocalRef(previous);
    }
}

jobject BoxInt(JNIEnv* env, int value)
{
    jclass cls = FindCachedClass("java/lang/Integer");
    static jmethodID valueOf = env->GetStaticMethodID(cls, "valueOf", "(I)Ljava/lang/Integer;");
    return env->CallStaticObjectMethod(cls, valueOf, value);
}

jobject BoxBool(JNIEnv* env, bool value)
{
    jclass cls = FindCachedClass("java/lang/Boolean");
    static jmethodID valueOf = env->GetStaticMethodID(cls, "valueOf", "(Z)Ljava/lang/Boolean;");
    return env->CallStaticObjectMethod(cls, valueOf, value);
}

jbyteArray ToByteArray(JNIEnv* env, const std::string& bytes)
{
    jbyteArray array = env->NewByteArray(static_cast<jsize>(bytes.size()));
    env->SetByteArrayRegion(array, 0, static_cast<jsize>(bytes.size()), reinterpret_cast<const jbyte*>(bytes.data()));
    return array;
}

std::string FromByteArray(JNIEnv* env, jbyteArray array)
{
    if (array == nullptr) {
        return "";
    }
    std::string bytes(env->GetArrayLength(array), '\0');
    env->GetByteArrayRegion(array, 0, static_cast<jsize>(bytes.size()), reinterpret_cast<jbyte*>(&bytes[0]));
    return bytes;
}

std::map<int, std::string> ToIntStringMap(JNIEnv* env, jobjectArray keys, jobjectArray values)
{
    std::map<int, std::string> result;
    jclass integer = FindCachedClass("java/lang/Integer");
    jmethodID intValue = env->GetMethodID(integer, "intValue", "()I");
    jsize count = env->GetArrayLength(keys);
    for (jsize i = 0; i < count; i++) {
        jobject key = env->GetObjectArrayElement(keys, i);
        jstring value = static_cast<jstring>(env->GetObjectArrayElement(values, i));
        result[env->CallIntMethod(key, intValue)] = ToString(env, value);
        env->DeleteLocalRef(key);
        env->DeleteLocalRef(value);
    }
    return result;
}

void SetIntField(JNIEnv* env, jobject obj, const char* name, int value)
{
    env->SetIntField(obj, env->GetFieldID(env->GetObjectClass(obj), name, "I"), value);
}

void SetBoolField(JNIEnv* env, jobject obj, const char* name, bool value)
{
    env->SetBooleanField(obj, env->GetFieldID(env->GetObjectClass(obj), name, "Z"), value);
}

void SetLongField(JNIEnv* env, jobject obj, const char* name, jlong value)
{
    env->SetLongField(obj, env->GetFieldID(env->GetObjectClass(obj), name, "J"), value);
}

void SetStringField(JNIEnv* env, jobject obj, const char* name, const std::string& value)
{
    jstring str = ToJString(env, value);
    SetObjectField(env, obj, name, "Ljava/lang/String;", str);
    env->DeleteLocalRef(str);
}

void SetObjectField(JNIEnv* env, jobject obj, const char* name, const char* sig, jobject value)
{
    env->SetObjectField(obj, env->GetFieldID(env->GetObjectClass(obj), name, sig), value);
}

jobject NewObject(JNIEnv* env, const char* className)
{
    jclass cls = FindCachedClass(className);
    return env->NewObject(cls, env->GetMethodID(cls, "<init>", "()V"));
}

void Callback::Set(JNIEnv* env, jobject obj)
{
    Clear();
    if (obj != nullptr) {
        object = env->NewGlobalRef(obj);
    }
}

void Callback::Clear()
{
    if (object != nullptr) {
        GetEnv()->DeleteGlobalRef(object);
        object = nullptr;
    }
}

void Callback::Call(const char* method, const char* signature, ...)
{
    if (object == nullptr) {
        return;
    }
    JNIEnv* env = GetEnv();
    jclass cls = env->GetObjectClass(object);
    jmethodID id = env->GetMethodID(cls, method, signature);
    env->DeleteLocalRef(cls);
    if (id == nullptr) {
        env->ExceptionClear();
        Log(ELogLevel::ERROR, "Callback", std::string("No callback method ") + method + signature);
        return;
    }
    va_list args;
    va_start(args, signature);
    env->CallVoidMethodV(object, id, args);
    va_end(args);
    if (env->ExceptionCheck()) {
        env->ExceptionDescribe();
        env->ExceptionClear();
    }
}

// ---- files ----
std::string FilesDir()
{
    JNIEnv* env = GetEnv();
    jclass cls = FindCachedClass(JNI_PKG "SpauldingAndroidFileRepository");
    jmethodID getter = env->GetStaticMethodID(cls, "GetFilesDirectory", "()Ljava/lang/String;");
    jstring dir = static_cast<jstring>(env->CallStaticObjectMethod(cls, getter));
    std::string result = ToString(env, dir);
    env->DeleteLocalRef(dir);
    return result;
}

bool ReadFile(const std::string& path, std::string& out)
{
    std::ifstream in(path, std::ios::binary);
    if (!in) {
        return false;
    }
    std::ostringstream buffer;
    buffer << in.rdbuf();
    out = buffer.str();
    return true;
}

bool WriteFile(const std::string& path, const std::string& data)
{
    std::ofstream out(path, std::ios::binary | std::ios::trunc);
    out << data;
    return static_cast<bool>(out);
}

void RemoveFile(const std::string& path)
{
    std::remove(path.c_str());
}

// ---- logger ----
static std::mutex logMutex;
static Callback breadcrumbCallback;

static std::string LogFilePath()
{
    std::string dir = FilesDir();
    return dir.empty() ? "" : dir + "/spaulding.log";
}

void Log(ELogLevel level, const std::string& where, const std::string& what)
{
    static const char* levels[] = {"DEBUG", "WARNING", "ERROR"};
    char stamp[32];
    std::time_t now = std::time(nullptr);
    std::strftime(stamp, sizeof(stamp), "%Y-%m-%d %H:%M:%S", std::gmtime(&now));
    std::string path = LogFilePath();
    if (path.empty()) {
        return;
    }
    std::lock_guard<std::mutex> lock(logMutex);
    std::ofstream out(path, std::ios::app);
    out << stamp << " [" << levels[static_cast<int>(level)] << "] " << where << ": " << what << "\n";
}

void DropBreadcrumb(const std::string& breadcrumb)
{
    JNIEnv* env = GetEnv();
    jstring str = ToJString(env, breadcrumb);
    breadcrumbCallback.Call("onBreadcrumbDropped", "(Ljava/lang/String;)V", str);
    env->DeleteLocalRef(str);
}

// ---- application ----
static std::string applicationVersion;
static std::string deviceMake;
static std::string deviceModel;
static int applicationState = 0;

std::string GetApplicationVersion() { return applicationVersion; }
std::string GetDeviceMake() { return deviceMake; }
std::string GetDeviceModel() { return deviceModel; }
}

using namespace spaulding;

extern "C" {

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM* vm, void*)
{
    g_vm = vm;
    for (const char* name : classesToCache) {
        FindCachedClass(name);
    }
    return JNI_VERSION_1_6;
}

// ---- SpauldingLogger ----
void JNI_FN(SpauldingLogger, LogDebug)(JNIEnv* env, jclass, jstring where, jlong hash, jstring what)
{
    Log(ELogLevel::DEBUG, ToString(env, where) + "@" + std::to_string(hash), ToString(env, what));
}

void JNI_FN(SpauldingLogger, LogWarning)(JNIEnv* env, jclass, jstring where, jlong hash, jstring what)
{
    Log(ELogLevel::WARNING, ToString(env, where) + "@" + std::to_string(hash), ToString(env, what));
}

void JNI_FN(SpauldingLogger, LogError)(JNIEnv* env, jclass, jstring where, jlong hash, jstring what)
{
    Log(ELogLevel::ERROR, ToString(env, where) + "@" + std::to_string(hash), ToString(env, what));
}

// ---- SpauldingSingleton: start ----
void JNI_FN(SpauldingSingleton, InitializeInitialization)(JNIEnv*, jclass)
{
    // A new Application: forget everything a previous one left in this process.
    std::lock_guard<std::recursive_mutex> lock(g_mutex);
    breadcrumbCallback.Clear();
    applicationState = 0;
    ResetSession();
    ResetAcquisition();
    ResetSettings();
}

void JNI_FN(SpauldingSingleton, SetBreadcrumbCallback)(JNIEnv* env, jclass, jobject callback)
{
    breadcrumbCallback.Set(env, callback);
}

void JNI_FN(SpauldingSingleton, FinalizeInitialization)(JNIEnv* env, jclass, jobjectArray systemInfo)
{
    jsize count = env->GetArrayLength(systemInfo);
    for (jsize i = 0; i < count; i++) {
        jstring line = static_cast<jstring>(env->GetObjectArrayElement(systemInfo, i));
        Log(ELogLevel::DEBUG, "System", ToString(env, line));
        env->DeleteLocalRef(line);
    }
    DropBreadcrumb("Initialized");
}

void JNI_FN(SpauldingSingleton, SetApplicationVersionString)(JNIEnv* env, jclass, jstring version)
{
    applicationVersion = ToString(env, version);
}

void JNI_FN(SpauldingSingleton, SetDeviceMake)(JNIEnv* env, jclass, jstring make)
{
    deviceMake = ToString(env, make);
}

void JNI_FN(SpauldingSingleton, SetDeviceModel)(JNIEnv* env, jclass, jstring model)
{
    deviceModel = ToString(env, model);
}

void JNI_FN(SpauldingSingleton, SetApplicationState)(JNIEnv*, jclass, jint state)
{
    static const char* names[] = {"NONE", "INITIALIZED", "LOGGED_OUT", "LOGGED_IN", "LIVE_VIEWER",
                                  "RECORDING", "LOADING_ECG", "FULL_DISCLOSURE", "REPORT"};
    applicationState = state;
    if (state >= 0 && state < 9) {
        DropBreadcrumb(std::string("State ") + names[state]);
    }
}

jstring JNI_FN(SpauldingSingleton, GetApplicationNameWithVersionNumber)(JNIEnv* env, jclass)
{
    return ToJString(env, GetString(5 /* APPLICATION_BASE_NAME */) + " " + applicationVersion);
}

jstring JNI_FN(SpauldingSingleton, GetAboutDialogMessage)(JNIEnv* env, jclass)
{
    return ToJString(env, GetString(5 /* APPLICATION_BASE_NAME */) + "\nVersion " + applicationVersion +
                              "\n" + GetString(9 /* HELP_PHONE_NUMBER */) + "\n" + GetString(10 /* HELP_URL */));
}

jbyteArray JNI_FN(SpauldingSingleton, GetLogData)(JNIEnv* env, jclass)
{
    // The log file in a zip: the upload's part is "iqsitelogs.zip".
    std::string data;
    {
        std::lock_guard<std::mutex> lock(logMutex);
        ReadFile(LogFilePath(), data);
    }
    std::time_t now = std::time(nullptr);
    std::tm local = {};
    localtime_r(&now, &local);
    return ToByteArray(env, Zip({{"spaulding.log", data}}, local));
}

}
