// SpauldingJNIBridge: the settings manager. Settings are grouped in categories, each either boolean or
// multiple choice; the chosen value indexes are kept as JSON in the files directory (settings.json).
#include "SpauldingCore.h"

namespace spaulding
{
enum ESettingType { SETTING_TYPE_BOOLEAN, SETTING_TYPE_MULTIPLE_CHOICE };

// String table ordinals (SpauldingLanguageUtils.ESpauldingStringNames).
enum
{
    STR_YES = 0, STR_NO = 1, STR_OFF = 11,
    STR_CATEGORY_FILTER = 13, STR_LOW_PASS_FILTER = 14, STR_CATEGORY_LIVE_VIEWER = 15,
    STR_CATEGORY_FULL_DISCLOSURE = 16, STR_CATEGORY_ECG_REPORT = 17, STR_CATEGORY_LOGIN = 18,
    STR_SPEED = 19, STR_GAIN = 20, STR_REPORT_LAYOUT = 25, STR_LAYOUT_12_BY_1 = 26,
    STR_REPORT_CAL_PULSES = 29, STR_CAL_PULSES_OFF = 30, STR_REPORT_RHYTHM_LEAD = 33,
    STR_RHYTHM_LEAD_NONE = 34, STR_FORCE_LOGIN = 35
};

struct SettingDefinition
{
    const char* key;
    int category;
    int nameString;
    ESettingType type;
    int defaultValue;
};

static const int categoryNames[] = {STR_CATEGORY_FILTER, STR_CATEGORY_LIVE_VIEWER, STR_CATEGORY_FULL_DISCLOSURE,
                                    STR_CATEGORY_ECG_REPORT, STR_CATEGORY_LOGIN};

// In ESettingID order.
static const SettingDefinition definitions[SETTING_COUNT] = {
    {"lowPassFilter", 0, STR_LOW_PASS_FILTER, SETTING_TYPE_MULTIPLE_CHOICE, 1},
    {"liveViewerSpeed", 1, STR_SPEED, SETTING_TYPE_MULTIPLE_CHOICE, 1},
    {"liveViewerGain", 1, STR_GAIN, SETTING_TYPE_MULTIPLE_CHOICE, 1},
    {"fullDisclosureSpeed", 2, STR_SPEED, SETTING_TYPE_MULTIPLE_CHOICE, 1},
    {"fullDisclosureGain", 2, STR_GAIN, SETTING_TYPE_MULTIPLE_CHOICE, 1},
    {"reportLayout", 3, STR_REPORT_LAYOUT, SETTING_TYPE_MULTIPLE_CHOICE, 2},
    {"reportCalPulses", 3, STR_REPORT_CAL_PULSES, SETTING_TYPE_MULTIPLE_CHOICE, 1},
    {"reportRhythmLead", 3, STR_REPORT_RHYTHM_LEAD, SETTING_TYPE_MULTIPLE_CHOICE, 2},
    {"forceLogin", 4, STR_FORCE_LOGIN, SETTING_TYPE_BOOLEAN, 0},
};

static int settingValues[SETTING_COUNT] = {};

static std::vector<std::string> ValueStrings(int id)
{
    switch (id) {
    case SETTING_LOW_PASS_FILTER:
        return {GetString(STR_OFF), "40 Hz", "100 Hz", "150 Hz"};
    case SETTING_LIVE_SPEED:
    case SETTING_FULL_DISCLOSURE_SPEED:
        return {"12.5 mm/s", "25 mm/s", "50 mm/s"};
    case SETTING_LIVE_GAIN:
    case SETTING_FULL_DISCLOSURE_GAIN:
        return {"5 mm/mV", "10 mm/mV", "20 mm/mV"};
    case SETTING_REPORT_LAYOUT:
        return {GetString(STR_LAYOUT_12_BY_1), GetString(STR_LAYOUT_12_BY_1 + 1), GetString(STR_LAYOUT_12_BY_1 + 2)};
    case SETTING_REPORT_CAL_PULSES:
        return {GetString(STR_CAL_PULSES_OFF), GetString(STR_CAL_PULSES_OFF + 1), GetString(STR_CAL_PULSES_OFF + 2)};
    case SETTING_REPORT_RHYTHM_LEAD:
        return {GetString(STR_RHYTHM_LEAD_NONE), "I", "II", "III", "aVR", "aVL", "aVF",
                "V1", "V2", "V3", "V4", "V5", "V6"};
    default:
        return {GetString(STR_NO), GetString(STR_YES)};
    }
}

/// A 12 x 1 report shows every lead full length, so there is no room for a rhythm lead.
static bool IsValueEnabled(int id, int index)
{
    return !(id == SETTING_REPORT_RHYTHM_LEAD && index != 0 && settingValues[SETTING_REPORT_LAYOUT] == 0);
}

static std::string SettingsFilePath()
{
    std::string dir = FilesDir();
    return dir.empty() ? "" : dir + "/settings.json";
}

json ReadSettingsFile()
{
    std::string text;
    std::string path = SettingsFilePath();
    if (path.empty() || !ReadFile(path, text)) {
        return json::object();
    }
    json settings = json::parse(text, nullptr, false);
    return settings.is_object() ? settings : json::object();
}

void WriteSettingsFile(const json& settings)
{
    std::string path = SettingsFilePath();
    if (!path.empty()) {
        WriteFile(path, settings.dump(2));
    }
}

static void SaveSettings()
{
    json settings = ReadSettingsFile();
    for (int id = 0; id < SETTING_COUNT; id++) {
        settings["settings"][definitions[id].key] = settingValues[id];
    }
    WriteSettingsFile(settings);
}

int GetSettingValue(ESettingID id)
{
    std::lock_guard<std::recursive_mutex> lock(g_mutex);
    return settingValues[id];
}

std::string GetSettingValueString(ESettingID id)
{
    std::lock_guard<std::recursive_mutex> lock(g_mutex);
    return ValueStrings(id)[settingValues[id]];
}

void ResetSettings()
{
    std::lock_guard<std::recursive_mutex> lock(g_mutex);
    for (int id = 0; id < SETTING_COUNT; id++) {
        settingValues[id] = definitions[id].defaultValue;
    }
}

void LoadSettings()
{
    std::lock_guard<std::recursive_mutex> lock(g_mutex);
    ResetSettings();
    json stored = ReadSettingsFile().value("settings", json::object());
    for (int id = 0; id < SETTING_COUNT; id++) {
        auto found = stored.find(definitions[id].key);
        if (found != stored.end() && found->is_number_integer() && *found >= 0 &&
            *found < static_cast<int>(ValueStrings(id).size())) {
            settingValues[id] = *found;
        }
    }
}
}

using namespace spaulding;

static jobject NewSetting(JNIEnv* env, int id)
{
    jobject setting = NewObject(env, JNI_PKG "SpauldingSetting");
    SetIntField(env, setting, "type", definitions[id].type);
    SetLongField(env, setting, "nativePtr", id);
    SetStringField(env, setting, "settingString", GetString(definitions[id].nameString));
    SetIntField(env, setting, "currentValue", settingValues[id]);

    std::vector<std::string> strings = ValueStrings(id);
    jsize count = static_cast<jsize>(strings.size());
    jclass stringClass = env->FindClass("java/lang/String");
    jobjectArray valueStrings = env->NewObjectArray(count, stringClass, nullptr);
    jclass pairClass = FindCachedClass(JNI_PKG "SpauldingSetting$SpauldingSettingValuePair");
    jmethodID pairInit = env->GetMethodID(pairClass, "<init>", "(L" JNI_PKG "SpauldingSetting;)V");
    jobjectArray values = env->NewObjectArray(count, pairClass, nullptr);
    for (jsize i = 0; i < count; i++) {
        jstring str = ToJString(env, strings[i]);
        env->SetObjectArrayElement(valueStrings, i, str);
        env->DeleteLocalRef(str);
        // SpauldingSettingValuePair is an inner class: its constructor takes the outer setting.
        jobject pair = env->NewObject(pairClass, pairInit, setting);
        SetIntField(env, pair, "value", i);
        SetBoolField(env, pair, "enabled", IsValueEnabled(id, i));
        env->SetObjectArrayElement(values, i, pair);
        env->DeleteLocalRef(pair);
    }
    SetObjectField(env, setting, "settingValueStrings", "[Ljava/lang/String;", valueStrings);
    SetObjectField(env, setting, "settingValues", "[L" JNI_PKG "SpauldingSetting$SpauldingSettingValuePair;", values);
    env->DeleteLocalRef(stringClass);
    env->DeleteLocalRef(valueStrings);
    env->DeleteLocalRef(values);
    return setting;
}

extern "C" {

void JNI_FN(SpauldingSingleton, InitSettingsManager)(JNIEnv*, jclass)
{
    LoadSettings();
}

jobject JNI_FN(SpauldingSingleton, GetSettingsMap)(JNIEnv* env, jclass)
{
    std::lock_guard<std::recursive_mutex> lock(g_mutex);
    jobject categories = NewHashMap(env);
    for (int category = 0; category < static_cast<int>(sizeof(categoryNames) / sizeof(categoryNames[0])); category++) {
        jobject settings = NewHashMap(env);
        for (int id = 0; id < SETTING_COUNT; id++) {
            if (definitions[id].category == category) {
                jobject key = BoxInt(env, id);
                jobject setting = NewSetting(env, id);
                MapPut(env, settings, key, setting);
                env->DeleteLocalRef(key);
                env->DeleteLocalRef(setting);
            }
        }
        jobject entry = NewObject(env, JNI_PKG "SpauldingSettingCategory");
        SetObjectField(env, entry, "settings", "Ljava/util/Map;", settings);
        SetStringField(env, entry, "name", GetString(categoryNames[category]));
        jobject key = BoxInt(env, category);
        MapPut(env, categories, key, entry);
        env->DeleteLocalRef(key);
        env->DeleteLocalRef(entry);
        env->DeleteLocalRef(settings);
    }
    return categories;
}

jboolean JNI_FN(SpauldingSetting, OnChanged)(JNIEnv* env, jobject setting, jint index)
{
    std::lock_guard<std::recursive_mutex> lock(g_mutex);
    jlong id = env->GetLongField(setting, env->GetFieldID(env->GetObjectClass(setting), "nativePtr", "J"));
    if (id < 0 || id >= SETTING_COUNT || index < 0 || index >= static_cast<jint>(ValueStrings(id).size()) ||
        !IsValueEnabled(id, index)) {
        return false;
    }
    settingValues[id] = index;
    if (!IsValueEnabled(SETTING_REPORT_RHYTHM_LEAD, settingValues[SETTING_REPORT_RHYTHM_LEAD])) {
        settingValues[SETTING_REPORT_RHYTHM_LEAD] = 0;
    }
    SetIntField(env, setting, "currentValue", index);
    SaveSettings();
    Log(ELogLevel::DEBUG, "Settings", std::string(definitions[id].key) + " = " + ValueStrings(id)[index]);
    return true;
}

}
