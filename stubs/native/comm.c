/*
 * Stand-in for the native library "comm" of the serial-port proxy (the original cannot be had).
 * The proxy's stand-in (stubs/.../SosProxy.java) reaches the serial port through its device file,
 * so this library only has to load.
 */
#include <jni.h>

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    return JNI_VERSION_1_6;
}
