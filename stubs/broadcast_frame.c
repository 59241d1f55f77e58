/*
 * Stand-in for the T-DMB tuner device and its native library libbroadcast_frame, so that
 * com.lge.broadcast.tdmb.Dmb runs without the device. It simulates a tuner on DAB Band III:
 * each block (freq = channel x 10 + block letter, A = 1: 51-54 ... 121-124, 131-136) carries
 * one ensemble of three services named "<block>-<n>", any other freq carries nothing. Every
 * result is derived from the calls' input; events go back through Dmb.postEventFromNative.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>
#include <time.h>
#include <unistd.h>

/* Dmb's message codes */
#define SIGNAL 0
#define VIDEO 1
#define AUDIO 2
#define DATA 3
#define EVENT 4
/* onEvent codes */
#define EV_ENSEMBLE 1
#define EV_RECORD_STOPPED 2
#define EV_RECORD_CANCELLED 3

#define SLOTS 64
#define LOG(...) fprintf(stderr, __VA_ARGS__)

struct tuner {
	jobject ref; /* global ref to the Dmb's WeakReference; NULL for a free slot */
	int op_mode, live_flag, nation, select_op_mode, xscty, sub_channel_size, fec_scheme;
	int freq, level, ensemble, selected, channel, playing, data_size;
	int rec_fd, duration;
	long rec_start;
	int width, height, brightness, contrast, saturation, hue;
	int audio[2], color[7], bypass, play_mode, antenna;
};

static struct tuner slots[SLOTS];
static jclass dmb_class;
static jfieldID ctx_field, fd_field;
static jmethodID post_method;

static struct tuner *get(JNIEnv *env, jobject thiz)
{
	int s = (*env)->GetIntField(env, thiz, ctx_field);
	return s > 0 && s <= SLOTS && slots[s - 1].ref ? &slots[s - 1] : NULL;
}

#define TUNER(...) struct tuner *t = get(env, thiz); if (!t) return __VA_ARGS__

static void post(JNIEnv *env, struct tuner *t, int what, int arg1, int arg2, jobject obj)
{
	(*env)->CallStaticVoidMethod(env, dmb_class, post_method, t->ref, what, arg1, arg2, obj);
}

static int is_block(int freq)
{
	int channel = freq / 10, block = freq % 10;
	return channel >= 5 && channel <= 13 && block >= 1 && block <= (channel == 13 ? 6 : 4);
}

static int int_field(JNIEnv *env, jobject thiz, const char *name)
{
	return (*env)->GetIntField(env, thiz, (*env)->GetFieldID(env, dmb_class, name, "I"));
}

static long now_ms(void)
{
	struct timespec ts;
	clock_gettime(CLOCK_MONOTONIC, &ts);
	return ts.tv_sec * 1000L + ts.tv_nsec / 1000000;
}

static int close_record(struct tuner *t)
{
	if (t->rec_fd < 0)
		return 0;
	close(t->rec_fd);
	t->rec_fd = -1;
	t->duration = (int) (now_ms() - t->rec_start);
	return 1;
}

static void native_setup(JNIEnv *env, jobject thiz, jobject weak)
{
	LOG("native_setup\n");
	for (int i = 0; i < SLOTS; i++) {
		struct tuner *t = &slots[i];
		if (t->ref)
			continue;
		memset(t, 0, sizeof *t);
		t->ref = (*env)->NewGlobalRef(env, weak);
		t->data_size = t->rec_fd = -1;
		t->width = 320;
		t->height = 240;
		t->brightness = 128;
		(*env)->SetIntField(env, thiz, ctx_field, i + 1);
		return;
	}
}

static void native_release(JNIEnv *env, jobject thiz)
{
	LOG("native_release\n");
	TUNER();
	close_record(t);
	(*env)->DeleteGlobalRef(env, t->ref);
	t->ref = NULL;
	(*env)->SetIntField(env, thiz, ctx_field, 0);
}

static void native_init(JNIEnv *env, jobject thiz, jint op_mode, jint live_flag, jint nation)
{
	LOG("native_init(%d, %d, %d)\n", op_mode, live_flag, nation);
	TUNER();
	t->op_mode = op_mode;
	t->live_flag = live_flag;
	t->nation = nation;
}

static void native_find(JNIEnv *env, jobject thiz, jint freq)
{
	LOG("native_find(%d)\n", freq);
	TUNER();
	t->freq = freq;
	t->level = is_block(freq) ? 4 : 0;
	post(env, t, SIGNAL, t->level, 0, NULL);
}

static jint getSignal(JNIEnv *env, jobject thiz, jint i)
{
	LOG("getSignal(%d)\n", i);
	TUNER(0);
	return t->level;
}

static void native_getFic(JNIEnv *env, jobject thiz, jint freq)
{
	LOG("native_getFic(%d)\n", freq);
	TUNER();
	if (freq == 0)
		freq = t->freq;
	t->ensemble = is_block(freq) ? freq : 0;
	post(env, t, EVENT, EV_ENSEMBLE, 0, NULL);
}

static jstring getName(JNIEnv *env, jobject thiz, jint j)
{
	LOG("getName(%d)\n", j);
	TUNER(NULL);
	if (!t->ensemble || j < 0 || j > 2)
		return NULL;
	char name[16];
	snprintf(name, sizeof name, "%d%c-%d", t->ensemble / 10, 'A' + t->ensemble % 10 - 1, j + 1);
	return (*env)->NewStringUTF(env, name);
}

static void native_select(JNIEnv *env, jobject thiz)
{
	TUNER();
	t->select_op_mode = int_field(env, thiz, "mOpMode");
	int freq = int_field(env, thiz, "mFreq");
	t->channel = int_field(env, thiz, "mChannelID");
	t->xscty = int_field(env, thiz, "mXSCTy");
	t->sub_channel_size = int_field(env, thiz, "mSubChannelSize");
	t->fec_scheme = int_field(env, thiz, "mfecScheme");
	LOG("native_select(%d, %d, %d, %d, %d, %d)\n", t->select_op_mode, freq, t->channel,
	    t->xscty, t->sub_channel_size, t->fec_scheme);
	t->selected = is_block(freq);
	if (!t->selected)
		return;
	t->freq = freq;
	post(env, t, VIDEO, 320, 240, NULL);
	post(env, t, AUDIO, 48000, 2, NULL);
}

static void set_playing(JNIEnv *env, jobject thiz, int playing, const char *name)
{
	LOG("%s\n", name);
	TUNER();
	t->playing = playing;
}

static void native_play(JNIEnv *env, jobject thiz) { set_playing(env, thiz, 1, "native_play"); }
static void native_resume(JNIEnv *env, jobject thiz) { set_playing(env, thiz, 1, "native_resume"); }
static void native_pause(JNIEnv *env, jobject thiz) { set_playing(env, thiz, 0, "native_pause"); }

static void post_data(JNIEnv *env, struct tuner *t, int type)
{
	jbyteArray data = (*env)->NewByteArray(env, t->data_size);
	jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
	for (int k = 0; k < t->data_size; k++)
		bytes[k] = (jbyte) ((t->channel + k) & 0xff);
	(*env)->ReleaseByteArrayElements(env, data, bytes, 0);
	post(env, t, DATA, type, t->data_size, data);
}

static void native_data(JNIEnv *env, jobject thiz, jint type, jint size)
{
	LOG("native_data(%d, %d)\n", type, size);
	TUNER();
	t->data_size = size < 0 ? 0 : size;
	post_data(env, t, type);
}

static void native_getDataGroup(JNIEnv *env, jobject thiz, jint type)
{
	LOG("native_getDataGroup(%d)\n", type);
	TUNER();
	if (t->data_size >= 0)
		post_data(env, t, type);
}

static int fd_of(JNIEnv *env, jobject fd)
{
	return fd ? (*env)->GetIntField(env, fd, fd_field) : -1;
}

static jint native_record_fd(JNIEnv *env, jobject thiz, jint arg, jstring name, jobject fd, jlong time)
{
	int file = fd_of(env, fd);
	LOG("native_record_fd(%d, %d, %lld)\n", arg, file, (long long) time);
	TUNER(-1);
	if (!t->selected || file < 0)
		return -1;
	close_record(t);
	t->rec_fd = dup(file);
	unsigned char packet[188];
	memset(packet, 0xff, sizeof packet);
	packet[0] = 0x47; /* sync byte; PID 0x1fff, a null packet */
	packet[1] = 0x1f;
	packet[3] = 0x10;
	if (t->rec_fd < 0 || write(t->rec_fd, packet, sizeof packet) != sizeof packet)
		return -1;
	t->rec_start = now_ms();
	return 0;
}

static void native_stopRecord(JNIEnv *env, jobject thiz)
{
	LOG("native_stopRecord\n");
	TUNER();
	if (close_record(t))
		post(env, t, EVENT, EV_RECORD_STOPPED, 0, NULL);
}

static void native_cancelRecord(JNIEnv *env, jobject thiz)
{
	LOG("native_cancelRecord\n");
	TUNER();
	if (t->rec_fd < 0)
		return;
	if (ftruncate(t->rec_fd, 0) != 0)
		LOG("ftruncate failed\n");
	close_record(t);
	post(env, t, EVENT, EV_RECORD_CANCELLED, 0, NULL);
}

static jint getDuration(JNIEnv *env, jobject thiz)
{
	LOG("getDuration\n");
	TUNER(0);
	return t->duration;
}

static void native_setVideoDimension(JNIEnv *env, jobject thiz, jint x, jint y, jint width, jint height,
				     jint rotate, jobject surface)
{
	LOG("native_setVideoDimension(%d, %d, %d, %d, %d)\n", x, y, width, height, rotate);
	TUNER();
	t->width = width;
	t->height = height;
}

static void native_setVideoQuality(JNIEnv *env, jobject thiz, jint brightness, jint contrast,
				   jint saturation, jint hue)
{
	LOG("native_setVideoQuality(%d, %d, %d, %d)\n", brightness, contrast, saturation, hue);
	TUNER();
	t->brightness = brightness;
	t->contrast = contrast;
	t->saturation = saturation;
	t->hue = hue;
}

/* Writes one RGB888 frame of the window, every byte the brightness. */
static void native_captureScreen_fd(JNIEnv *env, jobject thiz, jobject fd)
{
	int file = fd_of(env, fd);
	LOG("native_captureScreen_fd(%d)\n", file);
	TUNER();
	if (file < 0)
		return;
	FILE *out = fdopen(dup(file), "w");
	int value = t->brightness < 0 ? 0 : t->brightness > 255 ? 255 : t->brightness;
	for (long k = 0; out && k < 3L * t->width * t->height; k++)
		fputc(value, out);
	if (out)
		fclose(out);
}

static void native_setAudio(JNIEnv *env, jobject thiz, jint volume, jint sample_freq)
{
	LOG("native_setAudio(%d, %d)\n", volume, sample_freq);
	TUNER();
	t->audio[0] = volume;
	t->audio[1] = sample_freq;
}

static void native_setColor(JNIEnv *env, jobject thiz, jint w, jint h, jint model, jint x, jint y,
			    jint scale, jint trans)
{
	LOG("native_setColor(%d, %d, %d, %d, %d, %d, %d)\n", w, h, model, x, y, scale, trans);
	TUNER();
	int values[7] = { w, h, model, x, y, scale, trans };
	memcpy(t->color, values, sizeof values);
}

static void native_setBypass(JNIEnv *env, jobject thiz, jint flag)
{
	LOG("native_setBypass(%d)\n", flag);
	TUNER();
	t->bypass = flag;
}

static void native_setPlayMode(JNIEnv *env, jobject thiz, jint mode)
{
	LOG("native_setPlayMode(%d)\n", mode);
	TUNER();
	t->play_mode = mode;
}

static void native_selectAntenna(JNIEnv *env, jobject thiz, jint antenna)
{
	LOG("native_selectAntenna(%d)\n", antenna);
	TUNER();
	t->antenna = antenna;
}

static void save(JNIEnv *env, jobject thiz)
{
	LOG("save\n");
}

static void native_exit(JNIEnv *env, jobject thiz)
{
	LOG("native_exit\n");
	TUNER();
	t->playing = 0;
	close_record(t);
}

#define NATIVE(name, sig) { #name, sig, (void *) name }

static const JNINativeMethod methods[] = {
	NATIVE(native_setup, "(Ljava/lang/Object;)V"),
	NATIVE(native_release, "()V"),
	NATIVE(native_init, "(III)V"),
	NATIVE(native_find, "(I)V"),
	NATIVE(getSignal, "(I)I"),
	NATIVE(native_getFic, "(I)V"),
	NATIVE(getName, "(I)Ljava/lang/String;"),
	NATIVE(native_select, "()V"),
	NATIVE(native_play, "()V"),
	NATIVE(native_pause, "()V"),
	NATIVE(native_resume, "()V"),
	NATIVE(native_data, "(II)V"),
	NATIVE(native_getDataGroup, "(I)V"),
	NATIVE(native_record_fd, "(ILjava/lang/String;Ljava/io/FileDescriptor;J)I"),
	NATIVE(native_stopRecord, "()V"),
	NATIVE(native_cancelRecord, "()V"),
	NATIVE(getDuration, "()I"),
	NATIVE(native_setVideoDimension, "(IIIIILandroid/view/Surface;)V"),
	NATIVE(native_setVideoQuality, "(IIII)V"),
	NATIVE(native_captureScreen_fd, "(Ljava/io/FileDescriptor;)V"),
	NATIVE(native_setAudio, "(II)V"),
	NATIVE(native_setColor, "(IIIIIII)V"),
	NATIVE(native_setBypass, "(I)V"),
	NATIVE(native_setPlayMode, "(I)V"),
	NATIVE(native_selectAntenna, "(I)V"),
	NATIVE(save, "()V"),
	NATIVE(native_exit, "()V"),
};

JNIEXPORT jint JNI_OnLoad(JavaVM *vm, void *reserved)
{
	JNIEnv *env;
	if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6) != JNI_OK)
		return JNI_ERR;
	jclass dmb = (*env)->FindClass(env, "com/lge/broadcast/tdmb/Dmb");
	if (!dmb || (*env)->RegisterNatives(env, dmb, methods, sizeof methods / sizeof methods[0]) != JNI_OK)
		return JNI_ERR;
	dmb_class = (*env)->NewGlobalRef(env, dmb);
	ctx_field = (*env)->GetFieldID(env, dmb, "mNativeContext", "I");
	post_method = (*env)->GetStaticMethodID(env, dmb, "postEventFromNative",
						"(Ljava/lang/Object;IIILjava/lang/Object;)V");
	fd_field = (*env)->GetFieldID(env, (*env)->FindClass(env, "java/io/FileDescriptor"), "fd", "I");
	return JNI_VERSION_1_6;
}
