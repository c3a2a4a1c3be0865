/*
 * The native side of com.tt365.Speex: JNI glue over the system's libspeex (Debian libspeex-dev),
 * narrowband at 8 kHz, 160-sample (20 ms) frames. One codec at a time, as AudioThread keeps one.
 * Built by the Maven build into target/native/libspeex.so for System.loadLibrary("speex").
 */
#include <jni.h>
#include <pthread.h>
#include <string.h>
#include <speex/speex.h>

/* The Java side cuts the stream into fixed 29-byte frames (SpeexEncodeBuffer.frameSize,
 * AudioSender, AudioReceiver), so each encoded frame (28 bytes at open(6)) is padded with zeros to
 * that size; the decoder stops reading at the end of the frame's bits. */
#define FRAME_BYTES 29

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static void *enc, *dec;
static SpeexBits ebits, dbits;
static int frame_size = 160;

JNIEXPORT jint JNICALL Java_com_tt365_Speex_open(JNIEnv *env, jobject obj, jint compression)
{
	int quality = compression;
	pthread_mutex_lock(&lock);
	if (!enc) {
		speex_bits_init(&ebits);
		speex_bits_init(&dbits);
		enc = speex_encoder_init(&speex_nb_mode);
		dec = speex_decoder_init(&speex_nb_mode);
		speex_encoder_ctl(enc, SPEEX_SET_QUALITY, &quality);
		speex_encoder_ctl(enc, SPEEX_GET_FRAME_SIZE, &frame_size);
	}
	pthread_mutex_unlock(&lock);
	return 0;
}

/* Encodes the whole frames in lin[offset, offset + size) into encoded; returns the bytes written. */
JNIEXPORT jint JNICALL Java_com_tt365_Speex_encode(JNIEnv *env, jobject obj, jshortArray lin, jint offset, jbyteArray encoded, jint size)
{
	jshort pcm[640];
	char out[FRAME_BYTES];
	jint cap = (*env)->GetArrayLength(env, encoded), done = 0, n;
	pthread_mutex_lock(&lock);
	for (n = 0; enc && n + frame_size <= size && done + FRAME_BYTES <= cap; n += frame_size) {
		(*env)->GetShortArrayRegion(env, lin, offset + n, frame_size, pcm);
		if ((*env)->ExceptionCheck(env))
			break;
		speex_bits_reset(&ebits);
		speex_encode_int(enc, pcm, &ebits);
		memset(out, 0, sizeof out);
		speex_bits_write(&ebits, out, FRAME_BYTES);
		(*env)->SetByteArrayRegion(env, encoded, done, FRAME_BYTES, (jbyte *) out);
		done += FRAME_BYTES;
	}
	pthread_mutex_unlock(&lock);
	return done;
}

/* Decodes the frame in the first size bytes of data into lin; returns the samples, 0 on a bad frame. */
JNIEXPORT jint JNICALL Java_com_tt365_Speex_decode(JNIEnv *env, jobject obj, jbyteArray data, jshortArray lin, jint size)
{
	jbyte in[1024];
	jshort pcm[640];
	jint got = 0;
	if (size > (jint) sizeof in)
		size = sizeof in;
	(*env)->GetByteArrayRegion(env, data, 0, size, in);
	if ((*env)->ExceptionCheck(env))
		return 0;
	pthread_mutex_lock(&lock);
	if (dec) {
		speex_bits_read_from(&dbits, (char *) in, size);
		if (speex_decode_int(dec, &dbits, pcm) == 0)
			got = frame_size;
	}
	pthread_mutex_unlock(&lock);
	if (got > (*env)->GetArrayLength(env, lin))
		got = (*env)->GetArrayLength(env, lin);
	(*env)->SetShortArrayRegion(env, lin, 0, got, pcm);
	return got;
}

JNIEXPORT void JNICALL Java_com_tt365_Speex_close(JNIEnv *env, jobject obj)
{
	pthread_mutex_lock(&lock);
	if (enc) {
		speex_encoder_destroy(enc);
		speex_decoder_destroy(dec);
		speex_bits_destroy(&ebits);
		speex_bits_destroy(&dbits);
		enc = dec = NULL;
	}
	pthread_mutex_unlock(&lock);
}
