// SpauldingJNIBridge: the SE2100iQ Bluetooth ECG recorder's protocol (SpauldingSE2100iQ, SpauldingBluetoothUtils).
//
// The recorder is a Bluetooth serial port (RFCOMM, the standard SPP service UUID), bonded to the phone under a name
// starting with "SE2100iQ". The app reads the link and passes what it reads to OnReceiveData; a length below zero
// there means the link is gone (the end of the stream). What the core sends goes out through the send-data callback.
//
// Recorder -> app, two kinds of packet, told apart by their first byte:
//   Status, SE2100IQ_STATUS_BUFFER_SIZE (9) bytes, sent when the link opens and once a second after:
//     0      0x5A
//     1      battery charge, percent (0..100); below 20 is low
//     2..3   lead-off bits, little endian, one per electrode, set when off: RA LA LL V1 V2 V3 V4 V5 V6 (bit 0 = RA)
//     4      1 while streaming ECG, else 0
//     5      firmware version
//     6..7   0
//     8      XOR of bytes 0..7
//   ECG, SE2100IQ_ECG_PACKET_SIZE (110) bytes, sent while streaming:
//     0      0xA5
//     1      sequence number, one more than the previous packet's, wrapping at 256
//     2..109 9 frames of 12 bytes, 500 frames a second. A frame holds the 8 measured channels I, II, V1..V6, each a
//            12-bit two's complement sample of 5 microvolts a unit, packed in pairs (a, b) of 3 bytes:
//            a & 0xFF, (a >> 8 & 0x0F) | (b & 0x0F) << 4, b >> 4 & 0xFF.
// App -> recorder, 2-byte commands: 0x43 ('C'), then 1 = start streaming, 0 = stop streaming.
//
// Connecting: the first status packet identifies the recorder (onDiscovered); the core answers start streaming; the
// first ECG packet shows the link works (onReady, then onConnect). The live viewer then streams and records the
// frames (SpauldingAcquisition.cpp), and a lost link calls onDisconnect(seconds recorded).
#include "SpauldingCore.h"

namespace spaulding
{
static const uint8_t STATUS_HEADER = 0x5A;
static const uint8_t ECG_HEADER = 0xA5;
static const uint8_t COMMAND_HEADER = 0x43;
static const size_t STATUS_SIZE = 9;
static const size_t ECG_SIZE = 110;
static const int FRAMES_PER_PACKET = 9;
static const int MICROVOLTS_PER_UNIT = 5;
static const int LOW_BATTERY_PERCENT = 20;

/// The native side of one SpauldingSE2100iQ Java object (the Java class has no pointer field: the newest is current).
struct SE2100iQ
{
    jweak owner = nullptr;
    Callback onConnect, onDisconnect, onDiscovered, onReady, onSendData;
    std::string received;
    bool discovered = false;
    bool ready = false;
    int battery = 100;
    int leadOffBits = 0;
    int lastSequence = -1;

    void OnStatus(const uint8_t* packet)
    {
        battery = packet[1];
        if ((packet[2] | packet[3] << 8) != leadOffBits) {
            leadOffBits = packet[2] | packet[3] << 8;
            Log(ELogLevel::DEBUG, "SE2100iQ", "Lead-off bits " + std::to_string(leadOffBits));
        }
        if (!discovered) {
            discovered = true;
            Log(ELogLevel::DEBUG, "SE2100iQ", "Found, firmware " + std::to_string(packet[5]) + ", battery " +
                                                  std::to_string(battery) + "%");
            onDiscovered.Call("onDiscovered", "()V");
            SendDeviceCommand(DEVICE_START_STREAMING);
        }
    }

    void OnECG(const uint8_t* packet)
    {
        if (!discovered) {
            return;
        }
        if (lastSequence >= 0 && packet[1] != ((lastSequence + 1) & 0xFF)) {
            Log(ELogLevel::WARNING, "SE2100iQ", "Lost packets before sequence " + std::to_string(packet[1]));
        }
        lastSequence = packet[1];
        int16_t frames[FRAMES_PER_PACKET][8];
        for (int f = 0; f < FRAMES_PER_PACKET; f++) {
            for (int pair = 0; pair < 4; pair++) {
                const uint8_t* bytes = packet + 2 + f * 12 + pair * 3;
                int a = bytes[0] | (bytes[1] & 0x0F) << 8;
                int b = bytes[1] >> 4 | bytes[2] << 4;
                frames[f][pair * 2] = static_cast<int16_t>(((a ^ 0x800) - 0x800) * MICROVOLTS_PER_UNIT);
                frames[f][pair * 2 + 1] = static_cast<int16_t>(((b ^ 0x800) - 0x800) * MICROVOLTS_PER_UNIT);
            }
        }
        if (!ready) {
            ready = true;
            onReady.Call("onReady", "()V");
            onConnect.Call("onConnect", "()V");
        }
        OnDeviceFrames(frames, FRAMES_PER_PACKET);
    }

    void Receive(const uint8_t* data, int length)
    {
        received.append(reinterpret_cast<const char*>(data), length);
        size_t at = 0;
        while (at < received.size()) {
            const uint8_t* packet = reinterpret_cast<const uint8_t*>(received.data()) + at;
            size_t left = received.size() - at;
            if (packet[0] == STATUS_HEADER) {
                if (left < STATUS_SIZE) {
                    break;
                }
                uint8_t check = 0;
                for (size_t i = 0; i < STATUS_SIZE - 1; i++) {
                    check ^= packet[i];
                }
                if (check != packet[STATUS_SIZE - 1]) {
                    at++; // not a packet start: look for the next header
                    continue;
                }
                OnStatus(packet);
                at += STATUS_SIZE;
            } else if (packet[0] == ECG_HEADER) {
                if (left < ECG_SIZE) {
                    break;
                }
                OnECG(packet);
                at += ECG_SIZE;
            } else {
                at++;
            }
        }
        received.erase(0, at);
    }
};

static SE2100iQ* current = nullptr;

static SE2100iQ* Find(JNIEnv* env, jobject thiz)
{
    return current != nullptr && env->IsSameObject(current->owner, thiz) ? current : nullptr;
}

static void Delete(JNIEnv* env)
{
    if (current != nullptr) {
        for (Callback* callback : {&current->onConnect, &current->onDisconnect, &current->onDiscovered,
                                   &current->onReady, &current->onSendData}) {
            callback->Clear();
        }
        env->DeleteWeakGlobalRef(current->owner);
        delete current;
        current = nullptr;
    }
}

void SendDeviceCommand(EDeviceCommand command)
{
    std::lock_guard<std::recursive_mutex> lock(g_mutex);
    if (current == nullptr) {
        return;
    }
    JNIEnv* env = GetEnv();
    jbyteArray bytes = ToByteArray(env, std::string{static_cast<char>(COMMAND_HEADER), static_cast<char>(command)});
    current->onSendData.Call("onSendData", "([B)V", bytes);
    env->DeleteLocalRef(bytes);
}

void ResetDevice()
{
    std::lock_guard<std::recursive_mutex> lock(g_mutex);
    Delete(GetEnv());
}
}

using namespace spaulding;

extern "C" {

// ---- SpauldingBluetoothUtils ----
jstring JNI_FN(SpauldingBluetoothUtils, GetSE2100iQUUID)(JNIEnv* env, jclass)
{
    return ToJString(env, "00001101-0000-1000-8000-00805F9B34FB");
}

jstring JNI_FN(SpauldingBluetoothUtils, GetSE2100iQProtocol)(JNIEnv* env, jclass)
{
    return ToJString(env, "RFCOMM");
}

jstring JNI_FN(SpauldingBluetoothUtils, GetSE2100iQPrefix)(JNIEnv* env, jclass)
{
    return ToJString(env, "SE2100iQ");
}

// ---- SpauldingSE2100iQ ----
void JNI_FN(SpauldingSE2100iQ, Init)(JNIEnv* env, jobject thiz)
{
    std::lock_guard<std::recursive_mutex> lock(g_mutex);
    Delete(env);
    current = new SE2100iQ();
    current->owner = env->NewWeakGlobalRef(thiz);
}

void JNI_FN(SpauldingSE2100iQ, Uninit)(JNIEnv* env, jobject thiz)
{
    std::lock_guard<std::recursive_mutex> lock(g_mutex);
    if (Find(env, thiz) != nullptr) {
        Delete(env);
    }
}

jint JNI_FN(SpauldingSE2100iQ, GetCurrentAcquisitionSeconds)(JNIEnv*, jobject)
{
    return RecordedSeconds();
}

void JNI_FN(SpauldingSE2100iQ, OnReceiveData)(JNIEnv* env, jobject thiz, jbyteArray data, jint length)
{
    std::lock_guard<std::recursive_mutex> lock(g_mutex);
    SE2100iQ* device = Find(env, thiz);
    if (device == nullptr) {
        return;
    }
    if (length < 0) {
        Log(ELogLevel::WARNING, "SE2100iQ", "Link lost");
        device->discovered = device->ready = false;
        device->received.clear();
        device->lastSequence = -1;
        device->onDisconnect.Call("onDisconnect", "(I)V", OnDeviceDisconnected());
        return;
    }
    std::string bytes = FromByteArray(env, data);
    device->Receive(reinterpret_cast<const uint8_t*>(bytes.data()), std::min<int>(length, bytes.size()));
}

#define SE2100IQ_CALLBACK_SETTER(name, member)                                                  \
    void JNI_FN(SpauldingSE2100iQ, name)(JNIEnv * env, jobject thiz, jobject callback)          \
    {                                                                                          \
        std::lock_guard<std::recursive_mutex> lock(g_mutex);                                   \
        if (SE2100iQ* device = Find(env, thiz)) {                                              \
            device->member.Set(env, callback);                                                 \
        }                                                                                      \
    }

SE2100IQ_CALLBACK_SETTER(SetOnConnectCallback, onConnect)
SE2100IQ_CALLBACK_SETTER(SetOnDisconnectCallback, onDisconnect)
SE2100IQ_CALLBACK_SETTER(SetOnDiscoveredCallback, onDiscovered)
SE2100IQ_CALLBACK_SETTER(SetOnReadyCallback, onReady)
SE2100IQ_CALLBACK_SETTER(SetOnSendDataCallback, onSendData)

// ---- SpauldingSingleton: the recorder ----
jboolean JNI_FN(SpauldingSingleton, DoesAnyDeviceHaveALowBattery)(JNIEnv*, jclass)
{
    std::lock_guard<std::recursive_mutex> lock(g_mutex);
    return current != nullptr && current->discovered && current->battery < LOW_BATTERY_PERCENT;
}

jboolean JNI_FN(SpauldingSingleton, GetIsMockDevice)(JNIEnv*, jclass)
{
    return false;
}

}
