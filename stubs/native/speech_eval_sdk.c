/*
 * Stand-in for libspeech-eval-sdk, the maker's licensed offline engine, which is not rebuilt.
 * It holds no licence: every licensed call refuses with -40002 (an invalid licence). It answers
 * the version, the device's ANDROID_ID, and releases nothing.
 */
#include <jni.h>

#define REFUSAL "{\"error_code\":-40002,\"message\":\"no licence: offline engine stand-in\"}"

static jstring refuse(JNIEnv *env) {
    return (*env)->NewStringUTF(env, REFUSAL);
}

JNIEXPORT jstring JNICALL Java_com_selrarel_speech_1eval_1sdk_JNI_initModel(
        JNIEnv *env, jclass cls, jobject eval, jobject context, jstring configPath, jstring debugPath,
        jstring language, jint numThreads) {
    return refuse(env);
}

JNIEXPORT jstring JNICALL Java_com_selrarel_speech_1eval_1sdk_JNI_initSession(
        JNIEnv *env, jclass cls, jobject eval, jstring language, jint numThreads) {
    return refuse(env);
}

JNIEXPORT jstring JNICALL Java_com_selrarel_speech_1eval_1sdk_JNI_resetSession(
        JNIEnv *env, jclass cls, jobject eval, jobject context, jstring srcPath, jstring langType,
        jint numThreads, jint sampleRate, jint channel, jstring format, jstring refText, jstring userTag,
        jstring paramsJson, jboolean realtime, jint ifUseParts, jint topic, jint gameLevel,
        jint gameWordCount, jint poolScoreLevel, jstring playerLevel, jint sentenceScoreType) {
    return refuse(env);
}

JNIEXPORT jstring JNICALL Java_com_selrarel_speech_1eval_1sdk_JNI_setData(
        JNIEnv *env, jclass cls, jobject eval, jstring langType, jint sampleRate, jbyteArray data) {
    return refuse(env);
}

JNIEXPORT jstring JNICALL Java_com_selrarel_speech_1eval_1sdk_JNI_getResult(
        JNIEnv *env, jclass cls, jobject eval, jstring langType, jint waitParam) {
    return refuse(env);
}

JNIEXPORT void JNICALL Java_com_selrarel_speech_1eval_1sdk_JNI_releaseModelAll(JNIEnv *env, jclass cls) {
}

JNIEXPORT jstring JNICALL Java_com_selrarel_speech_1eval_1sdk_JNI_soeGetVersion(JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, "{\"version\":\"0.0.0-stand-in\"}");
}

JNIEXPORT jstring JNICALL Java_com_selrarel_speech_1eval_1sdk_SpeechEvalAuth_doCheck(
        JNIEnv *env, jclass cls, jobject context, jstring appKey) {
    return refuse(env);
}

/* Settings.Secure.getString(context.getContentResolver(), "android_id"), or "" when unset. */
JNIEXPORT jstring JNICALL Java_com_selrarel_speech_1eval_1sdk_SpeechEvalAuth_getAndroidId(
        JNIEnv *env, jclass cls, jobject context) {
    jclass contextClass = (*env)->GetObjectClass(env, context);
    jmethodID getResolver = (*env)->GetMethodID(env, contextClass, "getContentResolver",
            "()Landroid/content/ContentResolver;");
    jobject resolver = (*env)->CallObjectMethod(env, context, getResolver);
    jclass secure = (*env)->FindClass(env, "android/provider/Settings$Secure");
    jmethodID getString = (*env)->GetStaticMethodID(env, secure, "getString",
            "(Landroid/content/ContentResolver;Ljava/lang/String;)Ljava/lang/String;");
    jstring key = (*env)->NewStringUTF(env, "android_id");
    jstring id = (jstring) (*env)->CallStaticObjectMethod(env, secure, getString, resolver, key);
    if ((*env)->ExceptionCheck(env) || id == NULL) {
        (*env)->ExceptionClear(env);
        return (*env)->NewStringUTF(env, "");
    }
    return id;
}
