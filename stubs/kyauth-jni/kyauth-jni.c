/*
 * Stand-in for the native library kyauth-jni, which did not come with the app: only the natives
 * that the Java code calls. It knows no cipher or key of the real library; it gives fixed
 * identification strings that the stand-in server (stubs/server) accepts.
 */
#include <jni.h>

#define APP_VERSION "1.0.8"
#define DATA_BACK "kyauth-databack"
#define FIRM_KEY "kyauth-firmkey"

JNIEXPORT jstring JNICALL Java_kr_welvilin_kyauth_AuthLib_getAppVersion(JNIEnv *env, jobject self) {
    return (*env)->NewStringUTF(env, APP_VERSION);
}

JNIEXPORT jstring JNICALL Java_kr_welvilin_kyauth_AuthLib_getDataBack(JNIEnv *env, jobject self) {
    return (*env)->NewStringUTF(env, DATA_BACK);
}

JNIEXPORT jstring JNICALL Java_kr_welvilin_kyauth_AuthLib_getFirmKey(JNIEnv *env, jobject self) {
    return (*env)->NewStringUTF(env, FIRM_KEY);
}

/*
 * AuthorityCommon (the module link). No cipher of the real library is known: packets are plain.
 * A packet is a 32-byte header ([1] command, [2] mode, [3] the enabled flag, [4..7] a value,
 * [12..15] the payload length big-endian) and the payload zero-padded to a multiple of 16; the
 * stand-in module (stubs/device) frames its replies the same way. Keys handed in are kept, not used.
 */
#include <stdlib.h>
#include <string.h>

static unsigned char last_header[32];
static unsigned char read_data[32];
static int read_data_set = 0;
static unsigned char public_keys[2][16];
static unsigned char songrange_key[16];
static int public_key_enabled = 0, songrange_enabled = 0;

static jbyteArray new_bytes(JNIEnv *env, const unsigned char *data, int len) {
    jbyteArray out = (*env)->NewByteArray(env, len);
    (*env)->SetByteArrayRegion(env, out, 0, len, (const jbyte *) data);
    return out;
}

JNIEXPORT jbyteArray JNICALL Java_kr_welvilin_kyauth_auth_AuthorityCommon_Native_1Cmd_1Packet(JNIEnv *env, jclass cls,
        jobject common, jbyte cmd, jbyteArray payload, jint len, jbyte mode, jboolean enabled) {
    if (len < 0) len = 0;
    int padded = (len + 15) / 16 * 16;
    unsigned char *packet = calloc(32 + padded, 1);
    packet[1] = (unsigned char) cmd;
    packet[2] = (unsigned char) mode;
    packet[3] = enabled ? 1 : 0;
    packet[12] = (unsigned char) (len >> 24);
    packet[13] = (unsigned char) (len >> 16);
    packet[14] = (unsigned char) (len >> 8);
    packet[15] = (unsigned char) len;
    if (payload != NULL && len > 0) {
        int have = (*env)->GetArrayLength(env, payload);
        (*env)->GetByteArrayRegion(env, payload, 0, len < have ? len : have, (jbyte *) packet + 32);
    }
    jbyteArray out = new_bytes(env, packet, 32 + padded);
    free(packet);
    return out;
}

/* The received header: kept for the payload call that follows, returned as it came. */
JNIEXPORT jbyteArray JNICALL Java_kr_welvilin_kyauth_auth_AuthorityCommon_Native_1Cmd_1Decryption(JNIEnv *env, jclass cls,
        jbyteArray data) {
    int len = (*env)->GetArrayLength(env, data);
    unsigned char *copy = malloc(len);
    (*env)->GetByteArrayRegion(env, data, 0, len, (jbyte *) copy);
    memcpy(last_header, copy, len < 32 ? len : 32);
    memcpy(read_data, last_header, 32);
    read_data_set = 1;
    jbyteArray out = new_bytes(env, copy, len);
    free(copy);
    return out;
}

/* The frame as the Java code reads it: the header of the same frame, then 1024 payload bytes. */
JNIEXPORT jbyteArray JNICALL Java_kr_welvilin_kyauth_auth_AuthorityCommon_Native_1Decryption_1data(JNIEnv *env, jclass cls,
        jbyteArray enc) {
    unsigned char frame[32 + 1024];
    memset(frame, 0, sizeof frame);
    memcpy(frame, last_header, 32);
    int len = (*env)->GetArrayLength(env, enc);
    (*env)->GetByteArrayRegion(env, enc, 0, len < 1024 ? len : 1024, (jbyte *) frame + 32);
    return new_bytes(env, frame, sizeof frame);
}

JNIEXPORT jbyteArray JNICALL Java_kr_welvilin_kyauth_auth_AuthorityCommon_Native_1get_1read_1data(JNIEnv *env, jclass cls) {
    return read_data_set ? new_bytes(env, read_data, 32) : NULL;
}

JNIEXPORT void JNICALL Java_kr_welvilin_kyauth_auth_AuthorityCommon_Native_1setRead_1data_1null(JNIEnv *env, jclass cls) {
    read_data_set = 0;
}

JNIEXPORT jint JNICALL Java_kr_welvilin_kyauth_auth_AuthorityCommon_Native_1create_1public_1random_1key(JNIEnv *env, jclass cls,
        jbyteArray key) {
    if (key == NULL) return -1;
    unsigned char k[16];
    for (int i = 0; i < 16; i++) k[i] = (unsigned char) rand();
    (*env)->SetByteArrayRegion(env, key, 0, 16, (const jbyte *) k);
    return 1;
}

JNIEXPORT jint JNICALL Java_kr_welvilin_kyauth_auth_AuthorityCommon_Native_1public_1random_1key_1set(JNIEnv *env, jclass cls,
        jint which, jbyteArray key) {
    if (key == NULL || which < 0 || which > 1) return -1;
    (*env)->GetByteArrayRegion(env, key, 0, 16, (jbyte *) public_keys[which]);
    return 1;
}

JNIEXPORT jint JNICALL Java_kr_welvilin_kyauth_auth_AuthorityCommon_Native_1public_1random_1key_1enable(JNIEnv *env, jclass cls,
        jint flag) {
    public_key_enabled = flag;
    return 1;
}

JNIEXPORT jint JNICALL Java_kr_welvilin_kyauth_auth_AuthorityCommon_Native_1songrange_1key_1enable(JNIEnv *env, jclass cls,
        jint flag) {
    songrange_enabled = flag;
    return 1;
}

JNIEXPORT jint JNICALL Java_kr_welvilin_kyauth_auth_AuthorityCommon_Native_1set_1songrange_1key(JNIEnv *env, jclass cls,
        jbyteArray key) {
    if (key == NULL) return -1;
    (*env)->GetByteArrayRegion(env, key, 0, 16, (jbyte *) songrange_key);
    return 1;
}

/* AuthLib: the key that wraps the key-store header sent to the module (the module knows it). */
JNIEXPORT jbyteArray JNICALL Java_kr_welvilin_kyauth_AuthLib_getByteArrayKeyNew(JNIEnv *env, jobject self) {
    return new_bytes(env, (const unsigned char *) "KY-MODULE-LINK-K", 16);
}
