// SpauldingJNIBridge: the database loader. Reads the server's site list and site database (formats in
// README.md, "Server data formats") into the session, and keeps the last site database on disk for
// logging in without a connection.
#include "SpauldingCore.h"

#include <sstream>

namespace spaulding
{
// SpauldingDatabaseLoader.ESpauldingDatabaseLoadStatus
enum ELoadStatus
{
    SP_DB_LD_OK,
    SP_DB_LD_INVALIDCREDENTIALS,
    SP_DB_LD_VERSION_INCOMPAT,
    SP_DB_LD_NO_ACTIVE_SITES,
    SP_DB_LD_INVALID_JSON,
    SP_DB_LD_OTHER_ERROR,
    SP_DB_LD_NOT_LOADED
};

/// The username typed on the login screen (SpauldingAndroidFileRepository.GetUsername()).
static std::string EnteredUsername(JNIEnv* env)
{
    jclass cls = FindCachedClass(JNI_PKG "SpauldingAndroidFileRepository");
    jstring name = static_cast<jstring>(
        env->CallStaticObjectMethod(cls, env->GetStaticMethodID(cls, "GetUsername", "()Ljava/lang/String;")));
    std::string result = ToString(env, name);
    env->DeleteLocalRef(name);
    return result;
}

/// Compares dotted versions numerically part by part ("1.10" > "1.9"); missing parts count as 0.
static int CompareVersions(const std::string& a, const std::string& b)
{
    std::istringstream left(a), right(b);
    std::string leftPart, rightPart;
    for (;;) {
        bool moreLeft = static_cast<bool>(std::getline(left, leftPart, '.'));
        bool moreRight = static_cast<bool>(std::getline(right, rightPart, '.'));
        if (!moreLeft && !moreRight) {
            return 0;
        }
        long leftNumber = moreLeft ? std::strtol(leftPart.c_str(), nullptr, 10) : 0;
        long rightNumber = moreRight ? std::strtol(rightPart.c_str(), nullptr, 10) : 0;
        if (leftNumber != rightNumber) {
            return leftNumber < rightNumber ? -1 : 1;
        }
    }
}

static int CheckSiteList(const json& siteList)
{
    if (!siteList.is_object()) {
        return SP_DB_LD_INVALID_JSON;
    }
    std::string status = siteList.value("status", "");
    if (status == "INVALIDCREDENTIALS") {
        return SP_DB_LD_INVALIDCREDENTIALS;
    }
    if (status != "OK" || !siteList.contains("sites") || !siteList["sites"].is_array()) {
        return SP_DB_LD_INVALID_JSON;
    }
    bool anyActive = false;
    for (const json& site : siteList["sites"]) {
        if (!site.value("active", false)) {
            continue;
        }
        anyActive = true;
        if (CompareVersions(GetApplicationVersion(), site.value("minimumVersion", "0")) < 0) {
            return SP_DB_LD_VERSION_INCOMPAT;
        }
    }
    return anyActive ? SP_DB_LD_OK : SP_DB_LD_NO_ACTIVE_SITES;
}

static std::string OfflineDatabasePath()
{
    return FilesDir() + "/sitedatabase.json";
}

static void Notify(JNIEnv* env, jobject listener, const char* method, int status)
{
    Callback callback;
    callback.Set(env, listener);
    callback.Call(method, "(I)V", status);
    callback.Clear();
}
}

using namespace spaulding;

extern "C" {

jlong JNI_FN(SpauldingDatabaseLoader, Init)(JNIEnv*, jobject)
{
    // The loader keeps no state of its own: what it loads goes into the session.
    return 1;
}

void JNI_FN(SpauldingDatabaseLoader, Uninit)(JNIEnv*, jobject)
{
}

jboolean JNI_FN(SpauldingDatabaseLoader, LoadSiteList)(JNIEnv* env, jobject, jlong, jstring text, jobject listener)
{
    json siteList = json::parse(ToString(env, text), nullptr, false);
    if (siteList.is_discarded()) {
        Log(ELogLevel::WARNING, "DatabaseLoader", "The site list is no JSON");
        return false;
    }
    int status;
    try {
        status = CheckSiteList(siteList);
    } catch (const json::exception&) {
        status = SP_DB_LD_INVALID_JSON;
    }
    Log(ELogLevel::DEBUG, "DatabaseLoader", "Site list status " + std::to_string(status));
    if (status == SP_DB_LD_OK) {
        OnSiteListAccepted(EnteredUsername(env), siteList["sites"]);
    }
    Notify(env, listener, "onSiteListLoaded", status);
    return true;
}

jboolean JNI_FN(SpauldingDatabaseLoader, LoadDatabase)(JNIEnv* env, jobject, jlong, jstring text, jobject listener)
{
    json database = json::parse(ToString(env, text), nullptr, false);
    if (database.is_discarded()) {
        Log(ELogLevel::WARNING, "DatabaseLoader", "The site database is no JSON");
        return false;
    }
    if (!database.is_object() || !database.contains("name")) {
        Notify(env, listener, "onDatabaseLoaded", SP_DB_LD_INVALID_JSON);
        return true;
    }
    std::string username = GetLoggedOnUsername();
    if (username.empty()) {
        username = EnteredUsername(env);
    }
    OnSiteDatabaseLoaded(username, database, false);
    WriteFile(OfflineDatabasePath(), json{{"username", username}, {"database", database}}.dump());
    Notify(env, listener, "onDatabaseLoaded", SP_DB_LD_OK);
    return true;
}

jboolean JNI_FN(SpauldingDatabaseLoader, LoadOfflineDatabase)(JNIEnv* env, jobject, jlong, jobject listener)
{
    // Only the account that loaded the kept database may use it.
    std::string text;
    if (!ReadFile(OfflineDatabasePath(), text)) {
        return false;
    }
    json kept = json::parse(text, nullptr, false);
    std::string username = EnteredUsername(env);
    if (!kept.is_object() || kept.value("username", "") != username || !kept["database"].is_object()) {
        return false;
    }
    OnSiteDatabaseLoaded(username, kept["database"], true);
    Notify(env, listener, "onDatabaseLoaded", SP_DB_LD_OK);
    return true;
}

}
