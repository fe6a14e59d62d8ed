// SpauldingJNIBridge: the session (logged-on account, sites, current site, logout, inactivity timeout)
// and the site database it runs on.
#include "SpauldingCore.h"

#include <chrono>
#include <condition_variable>
#include <thread>

namespace spaulding
{
static json siteDatabase;
static bool siteDatabaseOffline = false;
static json siteList = json::array();
static std::string loggedOnUsername;
static std::string currentSiteFriendlyName;
static Callback onLoggedOutCallback;

json& SiteDatabase() { return siteDatabase; }

std::string GetLoggedOnUsername()
{
    std::lock_guard<std::recursive_mutex> lock(g_mutex);
    return loggedOnUsername;
}

/// SpauldingAndroidFileRepository.SetShouldRequireLogin: stops (or allows again) the remembered login.
static void SetShouldRequireLogin(bool require)
{
    JNIEnv* env = GetEnv();
    jclass cls = FindCachedClass(JNI_PKG "SpauldingAndroidFileRepository");
    env->CallStaticVoidMethod(cls, env->GetStaticMethodID(cls, "SetShouldRequireLogin", "(Z)V"), require);
}

// ---- inactivity timeout: a core thread logs out when no user action came for the site's timeout ----
static const int defaultInactivityTimeoutSeconds = 15 * 60;
// Never destroyed: the timer thread may still wait on them when the process exits.
static std::mutex& timerMutex = *new std::mutex;
static std::condition_variable& timerCondition = *new std::condition_variable;
static bool timerThreadStarted = false;
static bool timerRunning = false;
static int timeoutSeconds = 0;
static std::chrono::steady_clock::time_point deadline;

static void LogOut();

static void InactivityTimerThread()
{
    std::unique_lock<std::mutex> lock(timerMutex);
    for (;;) {
        if (!timerRunning) {
            timerCondition.wait(lock);
        } else if (timerCondition.wait_until(lock, deadline) == std::cv_status::timeout && timerRunning &&
                   std::chrono::steady_clock::now() >= deadline) {
            timerRunning = false;
            lock.unlock();
            Log(ELogLevel::DEBUG, "Session", "Inactivity timeout");
            LogOut();
            lock.lock();
        }
    }
}

static void StartInactivityTimer()
{
    int seconds = defaultInactivityTimeoutSeconds;
    if (siteDatabase.is_object()) {
        seconds = siteDatabase.value("inactivityTimeoutSeconds", defaultInactivityTimeoutSeconds);
    }
    std::lock_guard<std::mutex> lock(timerMutex);
    timeoutSeconds = seconds;
    timerRunning = seconds > 0;
    deadline = std::chrono::steady_clock::now() + std::chrono::seconds(seconds);
    if (!timerThreadStarted) {
        std::thread(InactivityTimerThread).detach();
        timerThreadStarted = true;
    }
    timerCondition.notify_all();
}

static void StopInactivityTimer()
{
    std::lock_guard<std::mutex> lock(timerMutex);
    timerRunning = false;
    timerCondition.notify_all();
}

static void ClearSession()
{
    StopInactivityTimer();
    siteDatabase = json();
    siteDatabaseOffline = false;
    siteList = json::array();
    loggedOnUsername.clear();
    currentSiteFriendlyName.clear();
}

void ResetSession()
{
    std::lock_guard<std::recursive_mutex> lock(g_mutex);
    ClearSession();
    onLoggedOutCallback.Clear();
}

void OnSiteListAccepted(const std::string& username, const json& sites)
{
    {
        std::lock_guard<std::recursive_mutex> lock(g_mutex);
        ClearSession();
        loggedOnUsername = username;
        siteList = sites;
    }
    SetShouldRequireLogin(false);
    Log(ELogLevel::DEBUG, "Session", "Logged on as " + username + " with " + std::to_string(sites.size()) + " site(s)");
}

void OnSiteDatabaseLoaded(const std::string& username, const json& database, bool offline)
{
    {
        std::lock_guard<std::recursive_mutex> lock(g_mutex);
        if (offline) {
            ClearSession();
        }
        loggedOnUsername = username;
        siteDatabase = database;
        ResetDemographics();
        siteDatabaseOffline = offline;
        currentSiteFriendlyName = database.value("friendlyName", "");
        StartInactivityTimer();
    }
    if (offline) {
        SetShouldRequireLogin(false);
    }
    Log(ELogLevel::DEBUG, "Session", "Site database " + database.value("name", "") + (offline ? " (offline)" : ""));
}

static void LogOut()
{
    {
        std::lock_guard<std::recursive_mutex> lock(g_mutex);
        Log(ELogLevel::DEBUG, "Session", "Logging out " + loggedOnUsername);
        ClearSession();
    }
    SetShouldRequireLogin(true);
    onLoggedOutCallback.Call("onLoggedOut", "()V");
}
}

using namespace spaulding;

extern "C" {

void JNI_FN(SpauldingSingleton, SetOnLoggedOutCallback)(JNIEnv* env, jclass, jobject callback)
{
    std::lock_guard<std::recursive_mutex> lock(g_mutex);
    onLoggedOutCallback.Set(env, callback);
}

jstring JNI_FN(SpauldingSingleton, GetCurrentlyLoggedOnAccountName)(JNIEnv* env, jclass)
{
    return ToJString(env, GetLoggedOnUsername());
}

jstring JNI_FN(SpauldingSingleton, GetCurrentSiteFriendlyName)(JNIEnv* env, jclass)
{
    std::lock_guard<std::recursive_mutex> lock(g_mutex);
    return ToJString(env, currentSiteFriendlyName);
}

void JNI_FN(SpauldingSingleton, SetCurrentSiteFriendlyName)(JNIEnv* env, jclass, jstring name)
{
    std::lock_guard<std::recursive_mutex> lock(g_mutex);
    currentSiteFriendlyName = ToString(env, name);
}

jboolean JNI_FN(SpauldingSingleton, IsMultiSite)(JNIEnv*, jclass)
{
    std::lock_guard<std::recursive_mutex> lock(g_mutex);
    return siteList.size() > 1;
}

jobject JNI_FN(SpauldingSingleton, GetSiteNames)(JNIEnv* env, jclass)
{
    std::lock_guard<std::recursive_mutex> lock(g_mutex);
    jobject sites = NewHashMap(env);
    for (const json& site : siteList) {
        jobject entry = NewObject(env, JNI_PKG "SpauldingSiteListEntry");
        SetStringField(env, entry, "databaseURL", site.value("databaseURL", ""));
        SetBoolField(env, entry, "active", site.value("active", false));
        SetStringField(env, entry, "status", site.value("status", ""));
        SetStringField(env, entry, "minimumVersion", site.value("minimumVersion", ""));
        SetStringField(env, entry, "message", site.value("message", ""));
        std::string name = site.value("friendlyName", "");
        jstring key = ToJString(env, name.empty() ? site.value("name", "") : name);
        MapPut(env, sites, key, entry);
        env->DeleteLocalRef(key);
        env->DeleteLocalRef(entry);
    }
    return sites;
}

jboolean JNI_FN(SpauldingSingleton, GetShouldLogoutButtonBeVisible)(JNIEnv*, jclass)
{
    return !GetLoggedOnUsername().empty();
}

jboolean JNI_FN(SpauldingSingleton, IsLogonForced)(JNIEnv*, jclass)
{
    return GetSettingValue(SETTING_FORCE_LOGIN) != 0;
}

jboolean JNI_FN(SpauldingSingleton, CanWeChillInTheBackground)(JNIEnv*, jclass)
{
    // Nothing the core does needs the app to stop when it goes to the background.
    return true;
}

void JNI_FN(SpauldingSingleton, LogOut)(JNIEnv*, jclass)
{
    LogOut();
}

void JNI_FN(SpauldingSingleton, SetInactivityTimeoutToDefault)(JNIEnv*, jclass)
{
    std::lock_guard<std::recursive_mutex> lock(g_mutex);
    StartInactivityTimer();
}

void JNI_FN(SpauldingSingleton, OnAction)(JNIEnv*, jclass)
{
    std::lock_guard<std::mutex> lock(timerMutex);
    if (timerRunning) {
        deadline = std::chrono::steady_clock::now() + std::chrono::seconds(timeoutSeconds);
        timerCondition.notify_all();
    }
}

jstring JNI_FN(SpauldingSingleton, GetLogUploadURL)(JNIEnv* env, jclass)
{
    // No log upload from a site database loaded offline: there is no connection to send it on.
    std::lock_guard<std::recursive_mutex> lock(g_mutex);
    bool online = siteDatabase.is_object() && !siteDatabaseOffline;
    return ToJString(env, online ? siteDatabase.value("logUploadURL", "") : "");
}

}
