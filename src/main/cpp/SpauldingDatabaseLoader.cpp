// SpauldingJNIBridge: the database loader. Reads the server's site list and site database (formats in
// README.md, "Server data formats") into the session, and keeps the last site database on disk for
// logging in without a connection.
#include "SpauldingCore.h"

#include <openssl/evp.h>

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

/// What was typed on the login screen: SpauldingAndroidFileRepository.GetUsername() or GetPassword().
static std::string Entered(JNIEnv* env, const char* getter)
{
    jclass cls = FindCachedClass(JNI_PKG "SpauldingAndroidFileRepository");
    jstring value = static_cast<jstring>(
        env->CallStaticObjectMethod(cls, env->GetStaticMethodID(cls, getter, "()Ljava/lang/String;")));
    std::string result = ToString(env, value);
    env->DeleteLocalRef(value);
    return result;
}

/// The SHA-256 of the password, in hex: kept with the database instead of the password itself.
static std::string PasswordHash(const std::string& password)
{
    unsigned char digest[EVP_MAX_MD_SIZE];
    unsigned int length = 0;
    EVP_Digest(password.data(), password.size(), digest, &length, EVP_sha256(), nullptr);
    std::string hex;
    for (unsigned int i = 0; i < length; i++) {
        char part[3];
        std::snprintf(part, sizeof(part), "%02x", digest[i]);
        hex += part;
    }
    return hex;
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
        OnSiteListAccepted(Entered(env, "GetUsername"), siteList["sites"]);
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
        username = Entered(env, "GetUsername");
    }
    OnSiteDatabaseLoaded(username, database, false);
    std::string passwordHash = PasswordHash(Entered(env, "GetPassword"));
    WriteFile(OfflineDatabasePath(),
              json{{"username", username}, {"passwordHash", passwordHash}, {"database", database}}.dump());
    Notify(env, listener, "onDatabaseLoaded", SP_DB_LD_OK);
    return true;
}

jboolean JNI_FN(SpauldingDatabaseLoader, LoadOfflineDatabase)(JNIEnv* env, jobject, jlong, jobject listener)
{
    // Only the account that loaded the kept database may use it: its username and password.
    std::string text;
    if (!ReadFile(OfflineDatabasePath(), text)) {
        return false;
    }
    json kept = json::parse(text, nullptr, false);
    std::string username = Entered(env, "GetUsername");
    if (!kept.is_object() || kept.value("username", "") != username ||
        kept.value("passwordHash", "") != PasswordHash(Entered(env, "GetPassword")) || !kept["database"].is_object()) {
        return false;
    }
    OnSiteDatabaseLoaded(username, kept["database"], true);
    Notify(env, listener, "onDatabaseLoaded", SP_DB_LD_OK);
    return true;
}

}
