#include <jni.h>
#include <pthread.h>

/*
 * SquareDecode.Wave2Cmd: turns a square wave into bits. A sample above LEVEL_THRESHOLD is a 1,
 * one below -LEVEL_THRESHOLD a 0, the rest silence. Each run of one level gives
 * run length / samplePerBit bits (rounded). Once the line has been silent for more than two bit
 * times after at least one bit, the bits go to command.mCommand and their count to mCmdLength.
 * State lasts from call to call, one per SquareDecode object; first = 1 clears it.
 */

#define TRANS_SUCCESS			0
#define TRANS_ERROR_NOT_OVER	1

#define LEVEL_THRESHOLD			2048
#define MAX_BITS				10240
#define MAX_DECODERS			16

typedef struct {
	jweak owner;
	long lastUse;
	int level;			/* 1, -1, or 0 for silence */
	int runLength;		/* samples of the current level so far */
	int bitCount;
	jint bits[MAX_BITS];
} DecoderState;

static DecoderState sStates[MAX_DECODERS];
static long sUseCount = 0;
static pthread_mutex_t sLock = PTHREAD_MUTEX_INITIALIZER;

/* The owner's state, or the least recently used one taken over for it. */
static DecoderState *findState(JNIEnv *env, jobject owner)
{
	DecoderState *oldest = &sStates[0];
	int i;
	for (i = 0; i < MAX_DECODERS; i++) {
		if (sStates[i].owner != NULL && (*env)->IsSameObject(env, sStates[i].owner, owner)) {
			sStates[i].lastUse = ++sUseCount;
			return &sStates[i];
		}
		if (sStates[i].lastUse < oldest->lastUse) {
			oldest = &sStates[i];
		}
	}
	if (oldest->owner != NULL) {
		(*env)->DeleteWeakGlobalRef(env, oldest->owner);
	}
	oldest->owner = (*env)->NewWeakGlobalRef(env, owner);
	oldest->lastUse = ++sUseCount;
	oldest->level = 0;
	oldest->runLength = 0;
	oldest->bitCount = 0;
	return oldest;
}

static void endRun(DecoderState *s, int samplePerBit)
{
	int bits, bit = s->level > 0 ? 1 : 0;
	if (s->level == 0) {
		return;
	}
	bits = (2 * s->runLength + samplePerBit) / (2 * samplePerBit);
	while (bits-- > 0 && s->bitCount < MAX_BITS) {
		s->bits[s->bitCount++] = bit;
	}
}

JNIEXPORT jint JNICALL Java_com_landicorp_robert_comm_decode_SquareDecode_Wave2Cmd(JNIEnv *env,
		jobject thiz, jobject waveData, jint first, jobject command, jobject algorithm, jint samplePerBit)
{
	jclass waveClass = (*env)->GetObjectClass(env, waveData);
	jclass cmdClass = (*env)->GetObjectClass(env, command);
	jshortArray waveArray = (jshortArray)(*env)->GetObjectField(env, waveData,
			(*env)->GetFieldID(env, waveClass, "mWaveData", "[S"));
	jint length = (*env)->GetIntField(env, waveData, (*env)->GetFieldID(env, waveClass, "mDataLength", "I"));
	jintArray cmdArray = (jintArray)(*env)->GetObjectField(env, command,
			(*env)->GetFieldID(env, cmdClass, "mCommand", "[I"));
	jfieldID cmdLengthField = (*env)->GetFieldID(env, cmdClass, "mCmdLength", "I");
	jint result = TRANS_ERROR_NOT_OVER;
	DecoderState *s;
	jshort *wave;
	jint i;

	if (waveArray == NULL || cmdArray == NULL || samplePerBit <= 0) {
		return TRANS_ERROR_NOT_OVER;
	}
	if (length > (*env)->GetArrayLength(env, waveArray)) {
		length = (*env)->GetArrayLength(env, waveArray);
	}

	pthread_mutex_lock(&sLock);
	s = findState(env, thiz);
	if (first == 1) {
		s->level = 0;
		s->runLength = 0;
		s->bitCount = 0;
	}
	wave = (*env)->GetShortArrayElements(env, waveArray, NULL);
	for (i = 0; i < length; i++) {
		int level = wave[i] > LEVEL_THRESHOLD ? 1 : (wave[i] < -LEVEL_THRESHOLD ? -1 : 0);
		if (level != s->level) {
			endRun(s, samplePerBit);
			s->level = level;
			s->runLength = 0;
		}
		s->runLength++;
		/* One frame per call: a second one in the same chunk waits for the next call. */
		if (result != TRANS_SUCCESS && s->level == 0 && s->bitCount > 0 && s->runLength > 2 * samplePerBit) {
			jint count = s->bitCount;
			if (count > (*env)->GetArrayLength(env, cmdArray)) {
				count = (*env)->GetArrayLength(env, cmdArray);
			}
			(*env)->SetIntArrayRegion(env, cmdArray, 0, count, s->bits);
			(*env)->SetIntField(env, command, cmdLengthField, count);
			s->bitCount = 0;
			result = TRANS_SUCCESS;
		}
	}
	(*env)->ReleaseShortArrayElements(env, waveArray, wave, JNI_ABORT);
	pthread_mutex_unlock(&sLock);
	return result;
}
