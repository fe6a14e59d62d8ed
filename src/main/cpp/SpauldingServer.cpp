// SpauldingJNIBridge: the Spaulding server's URLs (SpauldingServerUtils), built from the server base URL setting.
#include "SpauldingCore.h"

namespace spaulding
{
static const char* defaultServerURL = "http://localhost:8480";
static std::string serverURL = defaultServerURL;

std::string GetServerURL()
{
    std::lock_guard<std::recursive_mutex> lock(g_mutex);
    return serverURL;
}

static std::string URLEncode(const std::string& field)
{
    static const char* hex = "0123456789ABCDEF";
    std::string encoded;
    for (unsigned char c : field) {
        if (isalnum(c) || c == '-' || c == '_' || c == '.' || c == '~') {
            encoded += static_cast<char>(c);
        } else {
            encoded += '%';
            encoded += hex[c >> 4];
            encoded += hex[c & 15];
        }
    }
    return encoded;
}
}

using namespace spaulding;

extern "C" {

void JNI_FN(SpauldingSingleton, WithProdServer)(JNIEnv*, jclass)
{
    // The server is the one the settings file names (SetCurrentServerURL), else the current one.
    std::string stored = ReadSettingsFile().value("serverURL", "");
    std::lock_guard<std::recursive_mutex> lock(g_mutex);
    if (!stored.empty()) {
        serverURL = stored;
    }
}

void JNI_FN(SpauldingServerUtils, SetCurrentServerURL)(JNIEnv* env, jclass, jstring url)
{
    std::lock_guard<std::recursive_mutex> lock(g_mutex);
    serverURL = ToString(env, url);
    while (!serverURL.empty() && serverURL.back() == '/') {
        serverURL.pop_back();
    }
    json settings = ReadSettingsFile();
    settings["serverURL"] = serverURL;
    WriteSettingsFile(settings);
}

jstring JNI_FN(SpauldingServerUtils, GetSiteListURL)(JNIEnv* env, jclass)
{
    return ToJString(env, GetServerURL() + "/sitelist");
}

jstring JNI_FN(SpauldingServerUtils, GetCreateAccountURL)(JNIEnv* env, jclass)
{
    return ToJString(env, GetServerURL() + "/account/create");
}

jstring JNI_FN(SpauldingServerUtils, GetResetPasswordURL)(JNIEnv* env, jclass)
{
    return ToJString(env, GetServerURL() + "/account/reset");
}

jstring JNI_FN(SpauldingServerUtils, GetCurrentUploadURL)(JNIEnv* env, jclass)
{
    std::lock_guard<std::recursive_mutex> lock(g_mutex);
    const json& database = SiteDatabase();
    return ToJString(env, database.is_object() ? database.value("uploadURL", "") : "");
}

jstring JNI_FN(SpauldingServerUtils, URLEncode)(JNIEnv* env, jclass, jstring field)
{
    return ToJString(env, URLEncode(ToString(env, field)));
}

}
