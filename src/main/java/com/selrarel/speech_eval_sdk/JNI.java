/*
 * Declares the offline engine's native functions. Their bodies come from the native library, so
 * calling any of them before SpeechEval has loaded it throws UnsatisfiedLinkError.
 */
package com.selrarel.speech_eval_sdk;

import android.content.Context;

/**
 * The offline engine's entry points in libspeech-eval-sdk, which SpeechEval loads. Each call
 * answers JSON with "error_code" and "message".
 */
class JNI {

    /**
     * Package-private and static, so only code in speech_eval_sdk calls these, and the session
     * calls pass their SpeechEval instance along.
     */
    static native String initModel(SpeechEval speechEval, Context context, String configPath, String debugPath, String language, int numThreads);

    static native String initSession(SpeechEval speechEval, String language, int numThreads);

    /**
     * Takes every session setting in one call; the parameter order and types must match the native
     * function exactly.
     */
    static native String resetSession(SpeechEval speechEval, Context context, String srcPath, String langType, int numThreads,
                                      int sampleRate, int channel, String format, String refText, String userTag, String paramsJson,
                                      boolean realtime, int ifUseParts, int topic, int gameLevel, int gameWordCount, int poolScoreLevel,
                                      String playerLevel, int sentenceScoreType);

    static native String setData(SpeechEval speechEval, String langType, int sampleRate, byte[] data);

    static native String getResult(SpeechEval speechEval, String langType, int waitParam);

    static native void releaseModelAll();

    static native String soeGetVersion();
}
