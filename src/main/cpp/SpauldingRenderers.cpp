// SpauldingJNIBridge: the renderers of the live viewer and the full disclosure viewer (SpauldingLiveViewerRenderer,
// SpauldingFullDisclosureViewerRenderer).
// Stand-in: these machines have no OpenGL, so nothing is drawn. The renderers keep what the drawing would use (the
// view's size, the object scale, the scroll position), say when a frame would change, report the description (the
// speed and gain settings) and, for the full disclosure viewer, the scrollbar's thumb and position, worked out from
// the recording's length, the speed setting and the view's width.
#include "SpauldingCore.h"

#include <algorithm>
#include <cstdlib>

namespace spaulding
{
static const float BASE_DPI = 160.0f; // Android's density 1
static const float MM_PER_INCH = 25.4f;
static const float MILLIVOLTS_PER_LEAD = 3.0f; // the height of each of the 12 leads' bands

struct Renderer
{
    jweak owner = nullptr;
    Callback onDescriptionChanged;
    std::string description;
    float width = 0;
    float height = 0;
    float scale = 1;          // the display density / 1.25 (SpauldingOpenGLRenderer)
    float verticalOffset = 0; // pixels scrolled down the leads
    bool dirty = true;
    ESettingID speedSetting;
    ESettingID gainSetting;

    Renderer(ESettingID speed, ESettingID gain) : speedSetting(speed), gainSetting(gain) {}
    virtual ~Renderer() = default;

    float PixelsPerMM() const { return scale * 1.25f * BASE_DPI / MM_PER_INCH; }
    /// The number of a setting's chosen value ("25 mm/s" is 25).
    static float SettingNumber(ESettingID id) { return std::strtof(GetSettingValueString(id).c_str(), nullptr); }
    float PixelsPerSecond() const { return SettingNumber(speedSetting) * PixelsPerMM(); }

    void OffsetVertical(float pixels)
    {
        float leadsHeight = 12 * MILLIVOLTS_PER_LEAD * SettingNumber(gainSetting) * PixelsPerMM();
        verticalOffset = std::clamp(verticalOffset + pixels, 0.0f, std::max(0.0f, leadsHeight - height));
        dirty = true;
    }

    /// Reports the description when the speed or gain setting changed since it was last reported.
    virtual bool UpdateSettings()
    {
        std::string now = GetSettingValueString(speedSetting) + ", " + GetSettingValueString(gainSetting);
        if (now == description) {
            return false;
        }
        description = now;
        JNIEnv* env = GetEnv();
        jstring text = ToJString(env, description);
        onDescriptionChanged.Call("onDescriptionStringChanged", "(Ljava/lang/String;)V", text);
        env->DeleteLocalRef(text);
        OffsetVertical(0);
        return true;
    }

    void SetDescriptionCallback(JNIEnv* env, jobject callback)
    {
        onDescriptionChanged.Set(env, callback);
        description.clear();
        if (callback != nullptr) {
            UpdateSettings();
        }
    }

    virtual void Resize(float newWidth, float newHeight)
    {
        width = newWidth;
        height = newHeight;
        OffsetVertical(0);
    }

    virtual void SetScale(float newScale)
    {
        scale = newScale;
        OffsetVertical(0);
    }

    virtual void OffsetHorizontal(float) {}

    /// Whether the next frame differs from the last one drawn (a changed setting is reported on the way).
    virtual bool NeedsToBeRedrawn()
    {
        UpdateSettings();
        return dirty;
    }

    virtual bool DrawFrame()
    {
        bool changed = NeedsToBeRedrawn();
        dirty = false;
        return changed;
    }

    virtual void Clear(JNIEnv*) { onDescriptionChanged.Clear(); }
};

/// Shows the last seconds streamed: a new frame whenever frames arrived.
struct LiveViewerRenderer : Renderer
{
    int64_t drawnFrames = 0;

    LiveViewerRenderer() : Renderer(SETTING_LIVE_SPEED, SETTING_LIVE_GAIN) {}

    bool NeedsToBeRedrawn() override { return Renderer::NeedsToBeRedrawn() || StreamedFrames() != drawnFrames; }

    bool DrawFrame() override
    {
        bool changed = NeedsToBeRedrawn();
        drawnFrames = StreamedFrames();
        dirty = false;
        return changed;
    }
};

/// Shows the whole recording, scrolled sideways; the scrollbar's units are seconds of the recording.
struct FullDisclosureRenderer : Renderer
{
    float margin = 0;        // the scrollbar's padding in pixels: the ECG is drawn between the margins, like its track
    float offsetSeconds = 0; // the recording's time at the left of the view
    Callback onPosition;
    jobject onThumbSize = nullptr; // its method returns a float, which Callback can't call

    FullDisclosureRenderer() : Renderer(SETTING_FULL_DISCLOSURE_SPEED, SETTING_FULL_DISCLOSURE_GAIN) {}

    static float RecordingSeconds()
    {
        const Acquisition& acquisition = CurrentAcquisition();
        return acquisition.leads.empty() ? 0 : acquisition.leads[0].size() / static_cast<float>(acquisition.sampleRate);
    }

    float VisibleSeconds() const { return std::max(0.0f, width - 2 * margin) / PixelsPerSecond(); }

    void ScrollTo(float seconds)
    {
        offsetSeconds = std::clamp(seconds, 0.0f, std::max(0.0f, RecordingSeconds() - VisibleSeconds()));
        dirty = true;
    }

    void ReportPosition() { onPosition.Call("onSetHorizontalScrollbarPosition", "(F)V", offsetSeconds); }

    void ReportThumbSize()
    {
        if (onThumbSize == nullptr) {
            return;
        }
        JNIEnv* env = GetEnv();
        jclass cls = env->GetObjectClass(onThumbSize);
        jmethodID method = env->GetMethodID(cls, "onSetHorizontalScrollbarThumbSize", "(FF)F");
        env->DeleteLocalRef(cls);
        if (method != nullptr) {
            env->CallFloatMethod(onThumbSize, method, VisibleSeconds(), RecordingSeconds());
        }
        if (env->ExceptionCheck()) {
            env->ExceptionDescribe();
            env->ExceptionClear();
        }
    }

    /// The visible seconds changed (size, scale, speed): a new thumb, and the position kept within the recording.
    void Relayout()
    {
        ReportThumbSize();
        ScrollTo(offsetSeconds);
        ReportPosition();
    }

    void SetThumbSizeCallback(JNIEnv* env, jobject callback)
    {
        if (onThumbSize != nullptr) {
            env->DeleteGlobalRef(onThumbSize);
        }
        onThumbSize = callback != nullptr ? env->NewGlobalRef(callback) : nullptr;
        ReportThumbSize();
    }

    bool UpdateSettings() override
    {
        if (!Renderer::UpdateSettings()) {
            return false;
        }
        Relayout();
        return true;
    }

    void Resize(float newWidth, float newHeight) override
    {
        Renderer::Resize(newWidth, newHeight);
        Relayout();
    }

    void SetScale(float newScale) override
    {
        Renderer::SetScale(newScale);
        Relayout();
    }

    void OffsetHorizontal(float pixels) override
    {
        ScrollTo(offsetSeconds + pixels / PixelsPerSecond());
        ReportPosition();
    }

    void Clear(JNIEnv* env) override
    {
        Renderer::Clear(env);
        onPosition.Clear();
        SetThumbSizeCallback(env, nullptr);
    }
};

// The Java classes have no pointer field: the newest object of each is the current one, older ones are ignored.
static LiveViewerRenderer* liveViewer = nullptr;
static FullDisclosureRenderer* fullDisclosure = nullptr;

template <class T> static T* Find(T* current, JNIEnv* env, jobject thiz)
{
    return current != nullptr && env->IsSameObject(current->owner, thiz) ? current : nullptr;
}

template <class T> static void Delete(T*& current, JNIEnv* env)
{
    if (current != nullptr) {
        current->Clear(env);
        env->DeleteWeakGlobalRef(current->owner);
        delete current;
        current = nullptr;
    }
}

void ResetRenderers()
{
    std::lock_guard<std::recursive_mutex> lock(g_mutex);
    Delete(liveViewer, GetEnv());
    Delete(fullDisclosure, GetEnv());
}
}

using namespace spaulding;

#define RENDERER_CALL(current, call, otherwise)                   \
    std::lock_guard<std::recursive_mutex> lock(g_mutex);          \
    auto* renderer = Find(current, env, thiz);                    \
    if (renderer == nullptr) {                                    \
        return otherwise;                                         \
    }                                                             \
    return call;

#define RENDERER_NATIVES(Cls, current, Type)                                                               \
    void JNI_FN(Cls, Init)(JNIEnv * env, jobject thiz)                                                     \
    {                                                                                                      \
        std::lock_guard<std::recursive_mutex> lock(g_mutex);                                               \
        Delete(current, env);                                                                              \
        current = new Type();                                                                              \
        current->owner = env->NewWeakGlobalRef(thiz);                                                      \
    }                                                                                                      \
    void JNI_FN(Cls, Uninit)(JNIEnv * env, jobject thiz)                                                   \
    {                                                                                                      \
        std::lock_guard<std::recursive_mutex> lock(g_mutex);                                               \
        if (Find(current, env, thiz) != nullptr) {                                                         \
            Delete(current, env);                                                                          \
        }                                                                                                  \
    }                                                                                                      \
    void JNI_FN(Cls, Cleanup)(JNIEnv*, jobject) {} /* no OpenGL resources */                               \
    jboolean JNI_FN(Cls, DrawFrame)(JNIEnv * env, jobject thiz) { RENDERER_CALL(current, renderer->DrawFrame(), false) } \
    jboolean JNI_FN(Cls, NeedsToBeRedrawn)(JNIEnv * env, jobject thiz)                                     \
    {                                                                                                      \
        RENDERER_CALL(current, renderer->NeedsToBeRedrawn(), false)                                        \
    }                                                                                                      \
    void JNI_FN(Cls, InitializeOpenGL)(JNIEnv * env, jobject thiz, jfloat x, jfloat y)                     \
    {                                                                                                      \
        RENDERER_CALL(current, renderer->Resize(x, y), )                                                   \
    }                                                                                                      \
    void JNI_FN(Cls, ResizeOpenGL)(JNIEnv * env, jobject thiz, jfloat x, jfloat y)                         \
    {                                                                                                      \
        RENDERER_CALL(current, renderer->Resize(x, y), )                                                   \
    }                                                                                                      \
    void JNI_FN(Cls, OnOffsetHorizontalByPixels)(JNIEnv * env, jobject thiz, jfloat pixels)                \
    {                                                                                                      \
        RENDERER_CALL(current, renderer->OffsetHorizontal(pixels), )                                       \
    }                                                                                                      \
    void JNI_FN(Cls, OnOffsetVerticalByPixels)(JNIEnv * env, jobject thiz, jfloat pixels)                  \
    {                                                                                                      \
        RENDERER_CALL(current, renderer->OffsetVertical(pixels), )                                         \
    }                                                                                                      \
    void JNI_FN(Cls, SetOnDescriptionStringChanged)(JNIEnv * env, jobject thiz, jobject callback)          \
    {                                                                                                      \
        RENDERER_CALL(current, renderer->SetDescriptionCallback(env, callback), )                          \
    }                                                                                                      \
    void JNI_FN(Cls, SetObjectScale)(JNIEnv * env, jobject thiz, jfloat scale)                             \
    {                                                                                                      \
        RENDERER_CALL(current, renderer->SetScale(scale), )                                                \
    }

extern "C" {

RENDERER_NATIVES(SpauldingLiveViewerRenderer, liveViewer, LiveViewerRenderer)
RENDERER_NATIVES(SpauldingFullDisclosureViewerRenderer, fullDisclosure, FullDisclosureRenderer)

void JNI_FN(SpauldingFullDisclosureViewerRenderer, SetHorizontalScrollbarMargin)(JNIEnv* env, jobject thiz, jfloat pixels)
{
    std::lock_guard<std::recursive_mutex> lock(g_mutex);
    if (FullDisclosureRenderer* renderer = Find(fullDisclosure, env, thiz)) {
        renderer->margin = pixels;
        renderer->Relayout();
    }
}

void JNI_FN(SpauldingFullDisclosureViewerRenderer, SetHorizontalScrollbarPosition)(JNIEnv* env, jobject thiz,
                                                                                    jfloat seconds)
{
    std::lock_guard<std::recursive_mutex> lock(g_mutex);
    if (FullDisclosureRenderer* renderer = Find(fullDisclosure, env, thiz)) {
        renderer->ScrollTo(seconds);
        renderer->ReportPosition();
    }
}

void JNI_FN(SpauldingFullDisclosureViewerRenderer, SetOnSetHorizontalScrollbarPosition)(JNIEnv* env, jobject thiz,
                                                                                         jobject callback)
{
    std::lock_guard<std::recursive_mutex> lock(g_mutex);
    if (FullDisclosureRenderer* renderer = Find(fullDisclosure, env, thiz)) {
        renderer->onPosition.Set(env, callback);
        renderer->ReportPosition();
    }
}

void JNI_FN(SpauldingFullDisclosureViewerRenderer, SetOnSetHorizontalScrollbarThumbSize)(JNIEnv* env, jobject thiz,
                                                                                          jobject callback)
{
    std::lock_guard<std::recursive_mutex> lock(g_mutex);
    if (FullDisclosureRenderer* renderer = Find(fullDisclosure, env, thiz)) {
        renderer->SetThumbSizeCallback(env, callback);
    }
}

}
