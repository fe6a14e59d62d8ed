// SpauldingJNIBridge: demographics. The fields (mappings), subjects, visits and readers come from the loaded site
// database; the core keeps the entry made in SpauldingDemographicsActivity and what was committed with the acquisition.
#include "SpauldingCore.h"

#include <algorithm>
#include <cctype>
#include <regex>

namespace spaulding
{
// SpauldingDemographicMapping.ESpauldingFieldType and ESpauldingDemographicType, in ordinal order.
enum EFieldType { FIELD_DATE, FIELD_CHAR, FIELD_NUMBER };
static const std::vector<std::string> fieldTypes = {"DATE", "CHAR", "NUMBER"};
static const std::vector<std::string> demographicTypes = {"SUBJECT", "ECG", "ORDER"};

static json enteredValues = json::object(); ///< mapping id (as a string) -> the value entered or confirmed
static int selectedSubject = -1;            ///< site database id of the subject picked, -1 for a new subject
static int selectedReader = -1;             ///< GetReaders key of the reader chosen (1..n), -1 when none
static json committed;                      ///< CommittedDemographics()

json& CommittedDemographics() { return committed; }

void ResetDemographics()
{
    std::lock_guard<std::recursive_mutex> lock(g_mutex);
    enteredValues = json::object();
    selectedSubject = -1;
    selectedReader = -1;
    committed = json();
}

static bool SiteFlag(const char* name)
{
    const json& database = SiteDatabase();
    return database.is_object() && database.value(name, false);
}

/// An array of the site database ("mappings", "subjects", "visits", "readers"), empty when there is none.
static json SiteArray(const char* name)
{
    const json& database = SiteDatabase();
    json result = database.is_object() ? database.value(name, json::array()) : json::array();
    return result.is_array() ? result : json::array();
}

/// The site's mappings (or visits), in ordinal order.
static json SortedByOrdinal(const char* name)
{
    json items = SiteArray(name);
    std::stable_sort(items.begin(), items.end(), [](const json& a, const json& b) {
        return a.value("ordinal", 0) < b.value("ordinal", 0);
    });
    return items;
}

static int IndexOf(const std::vector<std::string>& names, const std::string& name, int fallback)
{
    auto found = std::find(names.begin(), names.end(), name);
    return found == names.end() ? fallback : static_cast<int>(found - names.begin());
}

static int FieldType(const json& mapping) { return IndexOf(fieldTypes, mapping.value("fieldType", ""), FIELD_CHAR); }

static std::string Lower(std::string text)
{
    std::transform(text.begin(), text.end(), text.begin(), [](unsigned char c) { return std::tolower(c); });
    return text;
}

static std::string Trim(const std::string& text)
{
    size_t first = text.find_first_not_of(" \t");
    return first == std::string::npos ? "" : text.substr(first, text.find_last_not_of(" \t") - first + 1);
}

static std::string AsString(const json& value)
{
    return value.is_string() ? value.get<std::string>() : value.is_null() ? "" : value.dump();
}

static std::string Entered(int mappingID)
{
    return AsString(enteredValues.value(std::to_string(mappingID), json("")));
}

static std::string SubjectValue(const json& subject, int mappingID)
{
    return AsString(subject.value("values", json::object()).value(std::to_string(mappingID), json("")));
}

static bool IsNumber(const std::string& value)
{
    static const std::regex number("[-+]?([0-9]+(\\.[0-9]*)?|\\.[0-9]+)");
    return std::regex_match(value, number);
}

/// Whether the value is a real date written in the mapping's pattern: a SimpleDateFormat pattern (what the activity's
/// date picker writes) of y, M and d runs, the other characters standing for themselves.
static bool IsDate(const std::string& value, const std::string& pattern)
{
    std::string expression;
    std::string order;
    for (size_t i = 0; i < pattern.size();) {
        char c = pattern[i];
        size_t count = std::min(pattern.find_first_not_of(c, i), pattern.size()) - i;
        if (c == 'y' || c == 'M' || c == 'd') {
            expression += c == 'y' ? (count == 2 ? "([0-9]{2})" : "([0-9]{4})") : (count == 1 ? "([0-9]{1,2})" : "([0-9]{2})");
            order += c;
        } else {
            for (size_t n = 0; n < count; n++) {
                expression += std::isalnum(static_cast<unsigned char>(c)) ? std::string(1, c) : std::string("\\") + c;
            }
        }
        i += count;
    }
    std::smatch match;
    if (order.size() != 3 || !std::regex_match(value, match, std::regex(expression))) {
        return false;
    }
    int year = 0, month = 0, day = 0;
    for (size_t part = 0; part < order.size(); part++) {
        int number = std::stoi(match[part + 1].str());
        (order[part] == 'y' ? year : order[part] == 'M' ? month : day) = number;
    }
    static const int daysInMonth[] = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
    bool leap = (year % 4 == 0 && year % 100 != 0) || year % 400 == 0;
    return month >= 1 && month <= 12 && day >= 1 && day <= daysInMonth[month - 1] + (month == 2 && leap ? 1 : 0);
}

/// A field's value against its mapping: required, regex, choices, and for its field type a number in the range or a date.
static bool IsValid(const json& mapping, const std::string& value)
{
    if (Trim(value).empty()) {
        return !mapping.value("required", false);
    }
    std::string regex = mapping.value("regex", "");
    if (!regex.empty()) {
        try {
            if (!std::regex_match(value, std::regex(regex))) {
                return false;
            }
        } catch (const std::regex_error&) {
            Log(ELogLevel::ERROR, "Demographics", "Invalid regex of mapping " + mapping.value("label", "") + ": " + regex);
            return false;
        }
    }
    json choices = mapping.value("choices", json::array());
    if (!choices.empty() && std::find(choices.begin(), choices.end(), json(value)) == choices.end()) {
        return false;
    }
    int rangeMin = mapping.value("rangeMin", 0);
    int rangeMax = mapping.value("rangeMax", 0);
    switch (FieldType(mapping)) {
    case FIELD_NUMBER:
        return IsNumber(value) && (rangeMin >= rangeMax || (std::stod(value) >= rangeMin && std::stod(value) <= rangeMax));
    case FIELD_DATE:
        return IsDate(value, mapping.value("pattern", ""));
    default:
        return true;
    }
}

int SelectedReaderID()
{
    std::lock_guard<std::recursive_mutex> lock(g_mutex);
    json readers = SiteArray("readers");
    return selectedReader > 0 && selectedReader <= static_cast<int>(readers.size())
               ? readers[selectedReader - 1].value("id", -1) : -1;
}

static bool AllowReaderSelection()
{
    return SiteFlag("allowReaderSelection") && !SiteArray("readers").empty();
}
}

using namespace spaulding;

static jobject NewMapping(JNIEnv* env, const json& mapping)
{
    jobject result = NewObject(env, JNI_PKG "SpauldingDemographicMapping");
    SetIntField(env, result, "ID", mapping.value("id", 0));
    SetStringField(env, result, "label", mapping.value("label", ""));
    SetIntField(env, result, "demographicTypeName", IndexOf(demographicTypes, mapping.value("demographicType", ""), 0));
    SetIntField(env, result, "fieldTypeName", FieldType(mapping));
    SetStringField(env, result, "regex", mapping.value("regex", ""));
    SetStringField(env, result, "pattern", mapping.value("pattern", ""));
    SetBoolField(env, result, "required", mapping.value("required", false));
    SetBoolField(env, result, "searchable", mapping.value("searchable", false));
    json choices = mapping.value("choices", json::array());
    jclass stringClass = env->FindClass("java/lang/String");
    jobjectArray array = env->NewObjectArray(static_cast<jsize>(choices.size()), stringClass, nullptr);
    for (size_t i = 0; i < choices.size(); i++) {
        jstring choice = ToJString(env, AsString(choices[i]));
        env->SetObjectArrayElement(array, static_cast<jsize>(i), choice);
        env->DeleteLocalRef(choice);
    }
    SetObjectField(env, result, "choices", "[Ljava/lang/String;", array);
    env->DeleteLocalRef(array);
    env->DeleteLocalRef(stringClass);
    return result;
}

/// Puts a SpauldingDemographicValue (mapping id, value) into a map under the mapping id.
static void PutValue(JNIEnv* env, jobject map, int mappingID, const std::string& value)
{
    jobject entry = NewObject(env, JNI_PKG "SpauldingDemographicValue");
    SetIntField(env, entry, "ID", mappingID);
    SetStringField(env, entry, "value", value);
    jobject key = BoxInt(env, mappingID);
    MapPut(env, map, key, entry);
    env->DeleteLocalRef(key);
    env->DeleteLocalRef(entry);
}

static jobject MappingsMap(JNIEnv* env, bool searchableOnly)
{
    std::lock_guard<std::recursive_mutex> lock(g_mutex);
    jobject result = NewHashMap(env);
    for (const json& mapping : SortedByOrdinal("mappings")) {
        if (!searchableOnly || mapping.value("searchable", false)) {
            jobject key = BoxInt(env, mapping.value("id", 0));
            jobject value = NewMapping(env, mapping);
            MapPut(env, result, key, value);
            env->DeleteLocalRef(key);
            env->DeleteLocalRef(value);
        }
    }
    return result;
}

extern "C" {

jobject JNI_FN(SpauldingSingleton, GetDemographicMappings)(JNIEnv* env, jclass)
{
    return MappingsMap(env, false);
}

jobject JNI_FN(SpauldingSingleton, GetSearchableDemographicMappings)(JNIEnv* env, jclass)
{
    return MappingsMap(env, true);
}

jobject JNI_FN(SpauldingSingleton, GetSubjectsFromValues)(JNIEnv* env, jclass, jobjectArray keys, jobjectArray values)
{
    // The subjects whose fields hold every value entered (ignoring case; a choice must be equal), as rows of their
    // resultable fields under the subject id; the row under -1 holds the fields' labels.
    std::lock_guard<std::recursive_mutex> lock(g_mutex);
    std::map<int, std::string> query = ToIntStringMap(env, keys, values);
    json mappings = SortedByOrdinal("mappings");
    jobject result = NewHashMap(env);
    jobject header = NewHashMap(env);
    for (const json& mapping : mappings) {
        if (mapping.value("resultable", false)) {
            PutValue(env, header, mapping.value("id", 0), mapping.value("label", ""));
        }
    }
    jobject headerKey = BoxInt(env, -1);
    MapPut(env, result, headerKey, header);
    env->DeleteLocalRef(headerKey);
    env->DeleteLocalRef(header);

    for (const json& subject : SiteArray("subjects")) {
        bool matches = true;
        for (const json& mapping : mappings) {
            auto asked = query.find(mapping.value("id", 0));
            std::string wanted = asked == query.end() ? "" : Lower(Trim(asked->second));
            std::string held = Lower(SubjectValue(subject, mapping.value("id", 0)));
            if (!wanted.empty() && (mapping.value("choices", json::array()).empty() ? held.find(wanted) == std::string::npos
                                                                                      : held != wanted)) {
                matches = false;
                break;
            }
        }
        if (!matches) {
            continue;
        }
        jobject row = NewHashMap(env);
        for (const json& mapping : mappings) {
            if (mapping.value("resultable", false)) {
                PutValue(env, row, mapping.value("id", 0), SubjectValue(subject, mapping.value("id", 0)));
            }
        }
        jobject key = BoxInt(env, subject.value("id", 0));
        MapPut(env, result, key, row);
        env->DeleteLocalRef(key);
        env->DeleteLocalRef(row);
    }
    return result;
}

jstring JNI_FN(SpauldingSingleton, GetDemographicSelectionTitle)(JNIEnv* env, jclass)
{
    // Sites with visits run studies, whose people are subjects; the others see patients.
    std::lock_guard<std::recursive_mutex> lock(g_mutex);
    return ToJString(env, GetString(SiteArray("visits").empty() ? 91 /* DEMO_WINDOW_SEARCH_RESULT_TITLE_MEDICAL: "Patients" */
                                                                 : 90 /* DEMO_WINDOW_SEARCH_RESULT_TITLE_CLINICAL: "Subjects" */));
}

void JNI_FN(SpauldingSingleton, SelectSubject)(JNIEnv*, jclass, jint subjectID)
{
    std::lock_guard<std::recursive_mutex> lock(g_mutex);
    for (const json& subject : SiteArray("subjects")) {
        if (subject.value("id", -1) == subjectID) {
            selectedSubject = subjectID;
            enteredValues = json::object();
            json values = subject.value("values", json::object());
            for (const auto& item : values.items()) {
                enteredValues[item.key()] = AsString(item.value());
            }
        }
    }
}

jboolean JNI_FN(SpauldingSingleton, LoadDemographicInput)(JNIEnv*, jclass)
{
    // Starts the entry from what the acquisition holds: the committed demographics, else nothing.
    std::lock_guard<std::recursive_mutex> lock(g_mutex);
    enteredValues = json::object();
    selectedSubject = -1;
    if (committed.is_null()) {
        return false;
    }
    for (const json& value : committed["values"]) {
        enteredValues[std::to_string(value["mappingID"].get<int>())] = value["value"];
    }
    selectedSubject = committed["subjectID"];
    return true;
}

jobject JNI_FN(SpauldingSingleton, ValidateDemographicInput)(JNIEnv* env, jclass, jobjectArray keys, jobjectArray values)
{
    std::lock_guard<std::recursive_mutex> lock(g_mutex);
    std::map<int, std::string> input = ToIntStringMap(env, keys, values);
    json mappings = SiteArray("mappings");
    jobject result = NewHashMap(env);
    for (const auto& field : input) {
        auto mapping = std::find_if(mappings.begin(), mappings.end(),
                                    [&](const json& m) { return m.value("id", 0) == field.first; });
        jobject key = BoxInt(env, field.first);
        jobject valid = BoxBool(env, mapping == mappings.end() || IsValid(*mapping, field.second));
        MapPut(env, result, key, valid);
        env->DeleteLocalRef(key);
        env->DeleteLocalRef(valid);
    }
    return result;
}

void JNI_FN(SpauldingSingleton, UpdateDemographicInput)(JNIEnv* env, jclass, jobjectArray keys, jobjectArray values)
{
    std::lock_guard<std::recursive_mutex> lock(g_mutex);
    for (const auto& field : ToIntStringMap(env, keys, values)) {
        enteredValues[std::to_string(field.first)] = field.second;
    }
}

jobject JNI_FN(SpauldingSingleton, GetDemographicValues)(JNIEnv* env, jclass)
{
    std::lock_guard<std::recursive_mutex> lock(g_mutex);
    jobject result = NewHashMap(env);
    for (const json& mapping : SortedByOrdinal("mappings")) {
        PutValue(env, result, mapping.value("id", 0), Entered(mapping.value("id", 0)));
    }
    return result;
}

jint JNI_FN(SpauldingSingleton, CheckForExistingSubject)(JNIEnv*, jclass)
{
    // A subject whose identifying fields (first name, last name, date of birth) all equal the entry, ignoring case.
    std::lock_guard<std::recursive_mutex> lock(g_mutex);
    std::vector<int> identifying;
    for (const json& mapping : SiteArray("mappings")) {
        if (mapping.value("firstNameField", false) || mapping.value("lastNameField", false) || mapping.value("dobField", false)) {
            identifying.push_back(mapping.value("id", 0));
        }
    }
    for (const json& subject : SiteArray("subjects")) {
        bool same = !identifying.empty();
        for (int id : identifying) {
            same = same && Lower(Trim(SubjectValue(subject, id))) == Lower(Trim(Entered(id)));
        }
        if (same) {
            return subject.value("id", -1);
        }
    }
    return -1;
}

void JNI_FN(SpauldingSingleton, CommitDemographicInput)(JNIEnv*, jclass, jint visitOrdinal)
{
    // The activity passes the ordinal of the visit chosen (-1 when the site has no visits).
    std::lock_guard<std::recursive_mutex> lock(g_mutex);
    json values = json::array();
    for (const json& mapping : SortedByOrdinal("mappings")) {
        int id = mapping.value("id", 0);
        values.push_back({{"mappingID", id}, {"label", mapping.value("label", "")}, {"value", Entered(id)}});
    }
    json visit;
    for (const json& candidate : SiteArray("visits")) {
        if (candidate.value("ordinal", -1) == visitOrdinal) {
            visit = {{"id", candidate.value("id", 0)}, {"description", candidate.value("description", "")}, {"ordinal", visitOrdinal}};
        }
    }
    json reader;
    json readers = SiteArray("readers");
    if (selectedReader > 0 && selectedReader <= static_cast<int>(readers.size())) {
        reader = {{"id", readers[selectedReader - 1].value("id", 0)}, {"name", readers[selectedReader - 1].value("name", "")}};
    }
    committed = {{"subjectID", selectedSubject}, {"values", values}, {"visit", visit}, {"reader", reader}};
    Log(ELogLevel::DEBUG, "Demographics", "Committed subject " + std::to_string(selectedSubject));
    DropBreadcrumb("Demographics committed");
}

void JNI_FN(SpauldingSingleton, UncommitDemographicInput)(JNIEnv*, jclass)
{
    std::lock_guard<std::recursive_mutex> lock(g_mutex);
    committed = json();
}

void JNI_FN(SpauldingSingleton, DemographicsConfirmationCancelled)(JNIEnv*, jclass)
{
    // Back to the entry: what is saved next is a new subject (unless it matches an existing one).
    std::lock_guard<std::recursive_mutex> lock(g_mutex);
    selectedSubject = -1;
}

jobject JNI_FN(SpauldingSingleton, GetVisits)(JNIEnv* env, jclass)
{
    std::lock_guard<std::recursive_mutex> lock(g_mutex);
    jobject result = NewHashMap(env);
    for (const json& visit : SortedByOrdinal("visits")) {
        jobject entry = NewObject(env, JNI_PKG "SpauldingVisit");
        SetIntField(env, entry, "ID", visit.value("id", 0));
        SetStringField(env, entry, "description", visit.value("description", ""));
        SetIntField(env, entry, "ordinal", visit.value("ordinal", 0));
        SetBoolField(env, entry, "test", visit.value("test", false));
        SetBoolField(env, entry, "unscheduled", visit.value("unscheduled", false));
        SetBoolField(env, entry, "defaultSelection", visit.value("default", false));
        jobject key = BoxInt(env, visit.value("id", 0));
        MapPut(env, result, key, entry);
        env->DeleteLocalRef(key);
        env->DeleteLocalRef(entry);
    }
    return result;
}

jboolean JNI_FN(SpauldingSingleton, ValidateVisit)(JNIEnv*, jclass, jint visitOrdinal)
{
    std::lock_guard<std::recursive_mutex> lock(g_mutex);
    json visits = SiteArray("visits");
    return std::any_of(visits.begin(), visits.end(), [&](const json& v) { return v.value("ordinal", -1) == visitOrdinal; });
}

jobject JNI_FN(SpauldingSingleton, GetReaders)(JNIEnv* env, jclass)
{
    // Keyed by position: 0 is "no reader", then the site's readers; empty when the site allows no reader selection.
    std::lock_guard<std::recursive_mutex> lock(g_mutex);
    jobject result = NewHashMap(env);
    if (!AllowReaderSelection()) {
        return result;
    }
    std::vector<std::string> names = {GetString(34 /* "None" */)};
    for (const json& reader : SiteArray("readers")) {
        names.push_back(reader.value("name", ""));
    }
    for (size_t i = 0; i < names.size(); i++) {
        jobject key = BoxInt(env, static_cast<int>(i));
        jstring name = ToJString(env, names[i]);
        MapPut(env, result, key, name);
        env->DeleteLocalRef(key);
        env->DeleteLocalRef(name);
    }
    return result;
}

jint JNI_FN(SpauldingSingleton, GetSelectedReader)(JNIEnv*, jclass)
{
    std::lock_guard<std::recursive_mutex> lock(g_mutex);
    return selectedReader;
}

void JNI_FN(SpauldingSingleton, SelectReader)(JNIEnv*, jclass, jint index)
{
    std::lock_guard<std::recursive_mutex> lock(g_mutex);
    selectedReader = index > 0 && index <= static_cast<int>(SiteArray("readers").size()) ? index : -1;
}

jboolean JNI_FN(SpauldingSingleton, HasReaderBeenSelected)(JNIEnv*, jclass)
{
    std::lock_guard<std::recursive_mutex> lock(g_mutex);
    return selectedReader > 0;
}

jboolean JNI_FN(SpauldingSingleton, ShouldWeAllowReaderSelection)(JNIEnv*, jclass)
{
    std::lock_guard<std::recursive_mutex> lock(g_mutex);
    return AllowReaderSelection();
}

jboolean JNI_FN(SpauldingSingleton, AreDemographicsRequired)(JNIEnv*, jclass)
{
    std::lock_guard<std::recursive_mutex> lock(g_mutex);
    return SiteFlag("demographicsRequired");
}

}
