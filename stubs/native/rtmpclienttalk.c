/*
 * Plain stand-in for librtmpclienttalk, the native RTMP transport of RGRtmpClientInOut and
 * RGRtmpServerInOut: a loop back, see loopback.h.
 */
#include "loopback.h"

#define RTMP_NATIVES(CLASS) \
JNIEXPORT void JNICALL Java_com_melvodor_reengo_talk_##CLASS##_nativeInit(JNIEnv *env, jclass cls) { \
} \
JNIEXPORT void JNICALL Java_com_melvodor_reengo_talk_##CLASS##_rtmpStart(JNIEnv *env, jobject self, jstring address, jint port) { \
	loopback_clear(); \
	loopback_report_up(env); \
} \
JNIEXPORT void JNICALL Java_com_melvodor_reengo_talk_##CLASS##_rtmpStop(JNIEnv *env, jobject self) { \
	loopback_clear(); \
} \
JNIEXPORT void JNICALL Java_com_melvodor_reengo_talk_##CLASS##_sendSound(JNIEnv *env, jobject self, jshortArray buffer, jint size) { \
	loopback_send(env, buffer, size); \
} \
JNIEXPORT jshortArray JNICALL Java_com_melvodor_reengo_talk_##CLASS##_receiveSound(JNIEnv *env, jobject self, jint size) { \
	return loopback_receive(env, size); \
}

RTMP_NATIVES(RGRtmpClientInOut)
RTMP_NATIVES(RGRtmpServerInOut)
