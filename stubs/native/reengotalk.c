/*
 * Plain stand-in for libreengotalk, the native UDP transport of RGUdpInOut: a loop back, see
 * loopback.h.
 */
#include "loopback.h"

JNIEXPORT void JNICALL Java_com_melvodor_reengo_talk_RGUdpInOut_nativeInit(JNIEnv *env, jclass cls) {
}

JNIEXPORT void JNICALL Java_com_melvodor_reengo_talk_RGUdpInOut_udpStart(JNIEnv *env, jobject self) {
	loopback_clear();
	loopback_report_up(env);
}

JNIEXPORT void JNICALL Java_com_melvodor_reengo_talk_RGUdpInOut_udpStop(JNIEnv *env, jobject self) {
	loopback_clear();
}

JNIEXPORT void JNICALL Java_com_melvodor_reengo_talk_RGUdpInOut_sendSound(JNIEnv *env, jobject self, jshortArray buffer, jint size) {
	loopback_send(env, buffer, size);
}

JNIEXPORT jshortArray JNICALL Java_com_melvodor_reengo_talk_RGUdpInOut_receiveSound(JNIEnv *env, jobject self, jint size) {
	return loopback_receive(env, size);
}
