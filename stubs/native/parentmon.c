/*
 * Stand-in for the native library "parentmon" of ParentProcessMonitor (the original cannot be
 * had). A thread watches the parent process of this JVM: when the parent ends, this process is
 * handed to another parent, and the thread calls ParentProcessMonitor.parentTerminated().
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <unistd.h>

typedef struct {
    JavaVM *vm;
    jobject monitor;
    pid_t parent;
    volatile int running;
    int started;
    pthread_t thread;
} Monitor;

static void throwIllegalState(JNIEnv *env, const char *message) {
    jclass c = (*env)->FindClass(env, "java/lang/IllegalStateException");
    if (c != NULL) {
        (*env)->ThrowNew(env, c, message);
    }
}

static jfieldID nativeDataField(JNIEnv *env, jobject self) {
    return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), "nativeData", "J");
}

static Monitor *monitorOf(JNIEnv *env, jobject self) {
    return (Monitor *) (intptr_t) (*env)->GetLongField(env, self, nativeDataField(env, self));
}

static void *watch(void *arg) {
    Monitor *m = (Monitor *) arg;
    JNIEnv *env;
    while (m->running && getppid() == m->parent) {
        usleep(200000);
    }
    if (m->running && (*m->vm)->AttachCurrentThread(m->vm, (void **) &env, NULL) == JNI_OK) {
        jclass c = (*env)->GetObjectClass(env, m->monitor);
        jmethodID method = (*env)->GetMethodID(env, c, "parentTerminated", "()V");
        if (method != NULL) {
            (*env)->CallVoidMethod(env, m->monitor, method);
        }
        (*env)->ExceptionClear(env);
        (*m->vm)->DetachCurrentThread(m->vm);
    }
    return NULL;
}

JNIEXPORT void JNICALL
Java_com_sun_jme_toolkit_util_parmon_ParentProcessMonitor_initialize(JNIEnv *env, jobject self) {
    Monitor *m = calloc(1, sizeof(Monitor));
    if (m == NULL) {
        throwIllegalState(env, "Out of memory");
        return;
    }
    (*env)->GetJavaVM(env, &m->vm);
    m->parent = getppid();
    (*env)->SetLongField(env, self, nativeDataField(env, self), (jlong) (intptr_t) m);
}

JNIEXPORT void JNICALL
Java_com_sun_jme_toolkit_util_parmon_ParentProcessMonitor_startNative(JNIEnv *env, jobject self) {
    Monitor *m = monitorOf(env, self);
    if (m->started) {
        return;
    }
    m->monitor = (*env)->NewGlobalRef(env, self);
    m->running = 1;
    if (pthread_create(&m->thread, NULL, watch, m) != 0) {
        (*env)->DeleteGlobalRef(env, m->monitor);
        throwIllegalState(env, "Cannot start the parent process watch");
        return;
    }
    m->started = 1;
}

JNIEXPORT void JNICALL
Java_com_sun_jme_toolkit_util_parmon_ParentProcessMonitor_stopNative(JNIEnv *env, jobject self) {
    Monitor *m = monitorOf(env, self);
    if (!m->started) {
        return;
    }
    m->running = 0;
    pthread_join(m->thread, NULL);
    (*env)->DeleteGlobalRef(env, m->monitor);
    m->started = 0;
}
