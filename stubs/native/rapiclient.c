/*
 * Stand-in for the native library "rapiclient" of RapiClientService (the original, on the
 * Windows Mobile connection manager's RAPI, cannot be had). This machine has no such connection
 * manager, so no device ever connects: the service starts and stops, and the list of connected
 * devices is empty.
 */
#include <jni.h>

#define RAPI(name) Java_com_sun_jme_toolkit_devicedetection_rapiclient_RapiClientService_##name

JNIEXPORT void JNICALL RAPI(initialize)(JNIEnv *env, jobject self) {
}

JNIEXPORT void JNICALL RAPI(startNative)(JNIEnv *env, jobject self) {
}

JNIEXPORT void JNICALL RAPI(stopNative)(JNIEnv *env, jobject self) {
}

JNIEXPORT jobjectArray JNICALL RAPI(getConnectedDevicesNative)(JNIEnv *env, jobject self) {
    return (*env)->NewObjectArray(env, 0, (*env)->FindClass(env, "java/lang/Object"), NULL);
}
