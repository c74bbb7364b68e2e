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
