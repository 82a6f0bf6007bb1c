/*
 * Stand-in for the game's native (cocos2d-x Lua) side: the callbacks that com.wd.jni.JniMgr
 * declares native. Each prints one line naming the callback and its arguments, and flushes it.
 */
#include <stdio.h>
#include <jni.h>
#include "com_wd_jni_JniMgr.h"

JNIEXPORT void JNICALL Java_com_wd_jni_JniMgr_OnConnect(JNIEnv *env, jclass cls)
{
    printf("OnConnect\n");
    fflush(stdout);
}

JNIEXPORT void JNICALL Java_com_wd_jni_JniMgr_OnReady(JNIEnv *env, jclass cls)
{
    printf("OnReady\n");
    fflush(stdout);
}

JNIEXPORT void JNICALL Java_com_wd_jni_JniMgr_OnDisconnect(JNIEnv *env, jclass cls)
{
    printf("OnDisconnect\n");
    fflush(stdout);
}

JNIEXPORT void JNICALL Java_com_wd_jni_JniMgr_OnNetworkFail(JNIEnv *env, jclass cls, jint code)
{
    printf("OnNetworkFail %d\n", (int) code);
    fflush(stdout);
}

JNIEXPORT void JNICALL Java_com_wd_jni_JniMgr_init(JNIEnv *env, jclass cls, jint port)
{
    printf("init %d\n", (int) port);
    fflush(stdout);
}

JNIEXPORT void JNICALL Java_com_wd_jni_JniMgr_OnCommand(JNIEnv *env, jclass cls, jint connId, jint type, jbyteArray data)
{
    jsize len = data == NULL ? 0 : (*env)->GetArrayLength(env, data);
    printf("OnCommand %d %d %d ", (int) connId, (int) type, (int) len);
    if (len > 0) {
        jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
        fwrite(bytes, 1, (size_t) len, stdout);
        (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    }
    printf("\n");
    fflush(stdout);
}

JNIEXPORT void JNICALL Java_com_wd_jni_JniMgr_OnAccessDenied(JNIEnv *env, jclass cls, jint stateCode)
{
    printf("OnAccessDenied %d\n", (int) stateCode);
    fflush(stdout);
}

JNIEXPORT void JNICALL Java_com_wd_jni_JniMgr_OnReconnect(JNIEnv *env, jclass cls)
{
    printf("OnReconnect\n");
    fflush(stdout);
}

JNIEXPORT void JNICALL Java_com_wd_jni_JniMgr_OnOutPlay(JNIEnv *env, jclass cls, jint connId)
{
    printf("OnOutPlay %d\n", (int) connId);
    fflush(stdout);
}

JNIEXPORT void JNICALL Java_com_wd_jni_JniMgr_OnTimeout(JNIEnv *env, jclass cls)
{
    printf("OnTimeout\n");
    fflush(stdout);
}
