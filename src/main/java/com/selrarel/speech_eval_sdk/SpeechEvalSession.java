/*
 * Holds one engine's evaluation state and drives the native JNI calls for it. initEngine loads a
 * language's model and session, and loads them only once for enUS and zhHans. startSession checks
 * the reference text, issues new task ids on SpeechEval and arms the session. feedAudio pushes
 * audio chunks while enforcing a length limit per mode, and fetchResult asks for the score and
 * disarms the session. engineStarted gates feeding and fetching, audioLength and timeoutNotified
 * track the current session, and reset releases all models and clears the ready flags and task
 * ids.
 */
package com.selrarel.speech_eval_sdk;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 评测会话类
 */
class SpeechEvalSession {
    /**
     * 重置引擎
     */
    void reset(SpeechEval speechEval) {
        // Once every model is released the ready flags must drop, or initEngine would report
        // success without loading anything.
        JNI.releaseModelAll(); // 释放所有模型
        engineEnUSReady = false;
        engineZhHansReady = false;

        // Task ids are cleared as well, so the next startSession rotates from empty values.
        speechEval.jaTaskId = "";
        speechEval.enTaskId = "";
        speechEval.pendingTaskId = "";
        speechEval.zhTaskId = "";
    }

    /**
     * 写入语音数据
     */
    String feedAudio(SpeechEval speechEval, byte[] voiceData, String langType, int sampleRate,
                     SpeechEval.Mode mode, boolean saveAudio, AudioListener audioListener) {
        // 先判定引擎状态，如果引擎已经启动后才调用
        if (!engineStarted) {
            // 已因超时停止时不再提示
            if (timeoutNotified) {
                // If the last session ended after a timeout, further chunks are dropped silently;
                // otherwise the listener is told that no session is running. In both cases nothing
                // reaches the engine.
                return "";
            } else {
                audioListener.onNotStarted();
            }
            return "";
        }

        // 条件限制，如果超过条件要进行提示
        audioLength += voiceData.length / 2 / 16;
        // Length grows before the limit is checked, at 2 bytes per 16-bit sample and 16 samples
        // per millisecond at 16 kHz, so a 3200-byte chunk adds 100. WORD and PHONEME allow 210000,
        // SENTENCE and CHAPTER allow 400000, and other modes never time out. The divisor does not
        // depend on sampleRate.
        boolean timeout = false;
        if (mode == SpeechEval.Mode.WORD) {
            timeout = (audioLength > 210000);
        } else if (mode == SpeechEval.Mode.SENTENCE) {
            timeout = (audioLength > 400000);
        } else if (mode == SpeechEval.Mode.CHAPTER) {
            timeout = (audioLength > 400000);
        } else if (mode == SpeechEval.Mode.PHONEME) {
            timeout = (audioLength > 210000);
        }
        // The chunk that crosses the limit is not passed to the engine. engineStarted stays true,
        // so each later chunk adds to the length and calls onTimeout again until fetchResult ends
        // the session.
        if (timeout) {
            this.timeoutNotified = true;
            audioListener.onTimeout();
            return "";
        }

        // audioDuration and lastPacketTime are updated only for chunks the engine accepts.
        speechEval.audioDuration = audioLength;
        // 写入音频数据
        String result = JNI.setData(speechEval, langType, sampleRate, voiceData);
        speechEval.lastPacketTime = System.currentTimeMillis();

        // 实时结果产生
        if (speechEval.params.isRealtime()) {
            // The native result is returned to the caller in every case, but it reaches
            // onRealtimeResult only when the params ask for realtime output.
            audioListener.onRealtimeResult(result);
        }
        // 写入音频文件
        if (saveAudio) {
            // The chunk's bytes go to the listener unchanged, after the engine has taken them.
            audioListener.onAudio(voiceData);
        }
        return result;
    }

    /**
     * 初始化解码引擎
     */
    String initEngine(Context context, SpeechEval speechEval, String modelCacheBaseStorage, String language,
                      int intNumThreads, String debugPath) {
        // Only enUS and zhHans are cached by the ready flags; any other language loads its model
        // and session again on every call.
        if (language.equals(SpeechEval.LangType.enUS.getValue()) && engineEnUSReady) {
            return buildJson(0, "success");
        }
        if (language.equals(SpeechEval.LangType.zhHans.getValue()) && engineZhHansReady) {
            return buildJson(0, "success");
        }

        // Expects <base>/model/soe/<language>/config. A missing file gives -90 and an empty or
        // unreadable one gives -91, both before any native call.
        String configPath = modelCacheBaseStorage + "/model/soe/" + language + "/config";
        File file = new File(configPath);
        if (!file.exists()) {
            return buildJson(-90, "config file not found.");
        }
        String firstLine = FileReadUtils.readFirstLine(configPath);
        if (null == firstLine) {
            return buildJson(-91, "config file read failed.");
        }
        File logPathDir = null;
        // The first line that starts with log-path names a folder relative to the config's
        // directory, so "log-path = logs" becomes <base>/model/soe/<language>/logs. That folder is
        // created before the model loads; without such a line no folder is made.
        BufferedReader reader = FileReadUtils.openReader(configPath);
        try {
            String line = null;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("log-path")) {
                    String path = line.split("=")[1].trim();
                    File configDir = file.getParentFile();
                    logPathDir = new File(configDir, path);
                    break;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (logPathDir != null) {
            // 先创建该日志文件夹
            logPathDir.mkdirs();
        }
        FileReadUtils.closeQuietly(reader);

        // The model must load before the session is created. Native errors come back as error_code
        // and message and are rewritten into this class's code, msg and type form, with type
        // naming the step that failed.
        String result = JNI.initModel(speechEval, context, configPath, debugPath, language, intNumThreads);
        int err = JsonUtils.readInt(result, "error_code");
        if (err != 0) {
            String msg = JsonUtils.readString(result, "message");
            return buildJsonWithType(err, msg, "model");
        }

        result = JNI.initSession(speechEval, language, intNumThreads);
        err = JsonUtils.readInt(result, "error_code");
        if (err != 0) {
            String msg = JsonUtils.readString(result, "message");
            return buildJsonWithType(err, msg, "session");
        }
        // The ready flag is set only after both steps succeed, so a failure leaves the language to
        // be loaded again on the next call.
        if (language.equals(SpeechEval.LangType.enUS.getValue())) {
            engineEnUSReady = true;
        }
        if (language.equals(SpeechEval.LangType.zhHans.getValue())) {
            engineZhHansReady = true;
        }
        return buildJson(0, "success");
    }

    /**
     * 初始化新的会话
     */
    String startSession(SpeechEval speechEval, Context context, String srcPath, String langType, SpeechEval.Mode mode, int looseness,
                        int scale, int sampleRate, String refText, String ratio,
                        boolean saveAudio, AuthCallback callback, boolean realtime, int maxPrefixSilence, int maxSuffixSilence, int connti, int maxPrefixSilenceMs, int maxSuffixSilenceMs,
                        String precision, int pauseInterval) {
        // Reference text is checked before any state changes, so rejected text leaves the previous
        // session untouched. ErrorCodes stores its codes as strings, and they are parsed to int
        // here.
        if (isBlank(refText)) {
            return buildJson(
                    Integer.parseInt(ErrorCodes.errOfflineRefTextContent.getCode()),
                    ErrorCodes.errOfflineRefTextContent.getMsg()
            );
        }
        if (refText.length() > maxLength(mode)) {
            return buildJson(
                    Integer.parseInt(ErrorCodes.errOfflineRefTextTooLong.getCode()),
                    ErrorCodes.errOfflineRefTextTooLong.getMsg()
            );
        }

        // 重置 音频累积长度
        audioLength = 0;
        // The session is armed before the native reset, so feedAudio accepts data as soon as this
        // method returns; it is disarmed again if the reset fails.
        timeoutNotified = false;
        engineStarted = true;

        // 刷新会话新的口令
        String jobIdOfJA = speechEval.jaTaskId;
        String jobIdOfEN = speechEval.enTaskId;
        String jobIdOfDE = speechEval.pendingTaskId;
        String jobIdOfZhHans = speechEval.zhTaskId;
        // For enUS the previous enTaskId moves to jaTaskId and a new UUID becomes enTaskId. Every
        // other language moves zhTaskId to pendingTaskId instead. The new id also becomes
        // offlineSessionId, and the old values were saved above for rollback.
        if (langType.equals(SpeechEval.LangType.enUS.getValue())) {
            speechEval.jaTaskId = speechEval.enTaskId;
            speechEval.enTaskId = UUID.randomUUID().toString();
            speechEval.offlineSessionId = speechEval.enTaskId;
        } else {
            speechEval.pendingTaskId = speechEval.zhTaskId;
            speechEval.zhTaskId = UUID.randomUUID().toString();
            speechEval.offlineSessionId = speechEval.zhTaskId;
        }

        // 记录开始时间
        speechEval.startTime = System.currentTimeMillis();
        String resultJson = JNI.resetSession(speechEval, context, srcPath, langType, looseness,
                scale, sampleRate, "pcm", refText, ratio, speechEval.params.getParamsJson().toString(), realtime, maxPrefixSilence, maxSuffixSilence, connti, maxPrefixSilenceMs, maxSuffixSilenceMs, precision, pauseInterval);
        int err = JsonUtils.readInt(resultJson, "error_code");

        // -20101 from the native reset counts as success. On any other error all four task ids get
        // their saved values back, but offlineSessionId keeps the new id.
        if (err != 0 && err != -20101) {
            // 启动失败时，恢复原有口令
            speechEval.jaTaskId = jobIdOfJA;
            speechEval.enTaskId = jobIdOfEN;
            speechEval.pendingTaskId = jobIdOfDE;
            speechEval.zhTaskId = jobIdOfZhHans;
            engineStarted = false;

            String msg = JsonUtils.readString(resultJson, "message");
            return buildJson(err, msg);
        }

        if (saveAudio) {
            // With either mixed oral type set, no file is created even when saveAudio is true.
            if (speechEval.getInitOralTypeMixedEn() || speechEval.getInitOralTypeMixedZn()){
                return buildJson(0, "success");
            }
            callback.onFileCreate();
        }

        return buildJson(0, "success");
    }

    /**
     * 获取算分结果，包含评测数据
     */
    void fetchResult(SpeechEval speechEval, boolean saveAudio, String langType, int sampleRate, ResultCallback resultCallback) {
        // Without a started session only onNotStarted fires, so a second fetch after a result is
        // refused.
        if (!engineStarted) {
            resultCallback.onNotStarted();
            return;
        }

        // 请求时，通知结果生成中
        resultCallback.onFetching();
        // Callbacks run in a fixed order: onFetching, then onBeforeResult when saving audio, then
        // the native getResult, then onResult.
        if (saveAudio) {
            resultCallback.onBeforeResult();
        }
        String result = JNI.getResult(speechEval, langType, sampleRate);

        speechEval.endTime = System.currentTimeMillis();

        // 通知结果
        resultCallback.onResult(result);
        speechEval.printRtf();
        speechEval.printLastPacketDelay();
        // Once disarmed, feedAudio rejects chunks until startSession runs again.
        engineStarted = false;
    }

    /**
     * Callbacks of feedAudio: onNotStarted and onTimeout take the place of the engine call, while
     * onAudio and onRealtimeResult follow it.
     */
    static interface AudioListener {
        void onNotStarted();

        void onTimeout();

        void onAudio(byte[] voiceData);

        void onRealtimeResult(String result);
    }

    static interface ResultCallback {
        void onNotStarted();

        void onFetching();

        void onBeforeResult();

        void onResult(String result);
    }

    static interface AuthCallback {
        void onFileCreate();
    }

    //----------------------------

    static String getVersion() {
        // Returns an empty string when the native version JSON is not valid JSON or has no version
        // field.
        return JsonUtils.readString(JNI.soeGetVersion(), "version");
    }

    static String getRawVersion() {
        return JNI.soeGetVersion();
    }

    /**
     * 判断字符串是否为空
     *
     * @return true 是
     */
    private boolean isBlank(String content) {
        return (content == null || content.trim().length() == 0);
    }

    private String buildJson(int code, String msg) {
        return buildJsonWithType(code, msg, "");
    }

    /**
     * Builds a {code, msg, type} object; type is empty except for initEngine's model and session
     * failures.
     */
    private String buildJsonWithType(int code, String msg, String type) {
        JSONObject json = new JSONObject();
        try {
            json.put("code", code);
            json.put("msg", msg);
            json.put("type", type);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    /**
     * 根据评测类型，显示不同最大支持字符数
     */
    private int maxLength(SpeechEval.Mode mode) {
        // Every known mode allows 10000 characters. An unknown mode gets 0, so startSession
        // rejects any non-blank text for it.
        if (mode == SpeechEval.Mode.WORD) {
            return 10000;
        }
        if (mode == SpeechEval.Mode.SENTENCE) {
            return 10000;
        }
        if (mode == SpeechEval.Mode.CHAPTER) {
            return 10000;
        }
        if (mode == SpeechEval.Mode.PHONEME) {
            return 10000;
        }
        return 0;
    }

    //--------------------------
    /**
     * 引擎是否准备好（可启动）
     */
    private boolean engineEnUSReady = false;
    /**
     * 引擎是否准备好（可启动）
     */
    private boolean engineZhHansReady = false;
    /**
     * 是否正在进行评测
     */
    private boolean engineStarted = false;

    /**
     * 音频流的长度
     */
    private int audioLength = 0;

    /**
     * Set when a chunk goes past the mode's limit and cleared by startSession; it changes
     * feedAudio's behaviour only after the session is no longer started.
     */
    private boolean timeoutNotified = false;
}
