/*
 * Shared part of the plain stand-ins for the native audio transports (libreengotalk,
 * librtmpclienttalk): the real ones carry the sound to the peer (UDP with NAT traversal, an RTMP
 * relay) and would outgrow their callers. These keep the samples that are sent and give them back
 * when sound is asked for (a loop back), or silence when none are kept, paced at 8000 samples a
 * second as a line would be. Starting reports the path as up through
 * RGTalkStateManager.getInstance().startTalking().
 */
#include <jni.h>
#include <pthread.h>
#include <string.h>
#include <unistd.h>

#define LOOPBACK_SIZE 8000
#define SAMPLE_USEC 125

static jshort loopback_samples[LOOPBACK_SIZE];
static int loopback_count = 0;
static pthread_mutex_t loopback_lock = PTHREAD_MUTEX_INITIALIZER;

static void loopback_clear(void) {
	pthread_mutex_lock(&loopback_lock);
	loopback_count = 0;
	pthread_mutex_unlock(&loopback_lock);
}

static void loopback_report_up(JNIEnv *env) {
	jclass cls = (*env)->FindClass(env, "com/melvodor/reengo/talk/RGTalkStateManager");
	if (cls == NULL) {
		return;
	}
	jmethodID get_instance = (*env)->GetStaticMethodID(env, cls, "getInstance", "()Lcom/melvodor/reengo/talk/RGTalkStateManager;");
	jmethodID start_talking = (*env)->GetMethodID(env, cls, "startTalking", "()V");
	jobject manager = (*env)->CallStaticObjectMethod(env, cls, get_instance);
	(*env)->CallVoidMethod(env, manager, start_talking);
}

static void loopback_send(JNIEnv *env, jshortArray buffer, jint size) {
	if (size <= 0) {
		usleep(20000);
		return;
	}
	jsize length = (*env)->GetArrayLength(env, buffer);
	if (size > length) {
		size = length;
	}
	pthread_mutex_lock(&loopback_lock);
	int keep = size < LOOPBACK_SIZE ? size : LOOPBACK_SIZE;
	if (loopback_count + keep > LOOPBACK_SIZE) {
		int drop = loopback_count + keep - LOOPBACK_SIZE;
		memmove(loopback_samples, loopback_samples + drop, (loopback_count - drop) * sizeof(jshort));
		loopback_count -= drop;
	}
	(*env)->GetShortArrayRegion(env, buffer, size - keep, keep, loopback_samples + loopback_count);
	loopback_count += keep;
	pthread_mutex_unlock(&loopback_lock);
	usleep(size * SAMPLE_USEC);
}

static jshortArray loopback_receive(JNIEnv *env, jint size) {
	if (size <= 0) {
		usleep(20000);
		return (*env)->NewShortArray(env, 0);
	}
	jshortArray result = (*env)->NewShortArray(env, size);
	pthread_mutex_lock(&loopback_lock);
	int take = size < loopback_count ? size : loopback_count;
	(*env)->SetShortArrayRegion(env, result, 0, take, loopback_samples);
	memmove(loopback_samples, loopback_samples + take, (loopback_count - take) * sizeof(jshort));
	loopback_count -= take;
	pthread_mutex_unlock(&loopback_lock);
	usleep(size * SAMPLE_USEC);
	return result;
}
