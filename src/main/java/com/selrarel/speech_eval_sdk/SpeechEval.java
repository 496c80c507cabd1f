package com.selrarel.speech_eval_sdk;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.selrarel.speech_eval_sdk.auth.Auth;
import com.selrarel.speech_eval_sdk.auth.HmacSha1Signature;
import com.selrarel.speech_eval_sdk.auth.Rsp;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances come only from createInstance, since the constructor is private. The start, feed, stop
 * and cancel calls below share this instance's per-evaluation fields, while evaluating and stopped
 * are static and shared by all instances.
 */
public class SpeechEval {
    /**
     * Sent as the version header by buildHeaders, and added as sdkVersion to the native version
     * JSON that the constructor prints.
     */
    public static final String VERSION = "1.5.2.2";

    static {
        // Runs once, when the class is first used; if the native library cannot be found, the JVM
        // throws UnsatisfiedLinkError here, before any instance exists.
        System.loadLibrary("speech-eval-sdk");
    }

    /**
     * Static, so one value covers every instance: stop sets it true, and start with a Recorder or
     * an audio path sets it false.
     */
    static boolean stopped = false;

    // 评测进行中静态标志
    static boolean evaluating = false;

    /**
     * A new player is created for each playback while notPlaying is true. It is released and set
     * to null on completion or in stopPlayBack, so a non-null value means a player is still held.
     */
    private MediaPlayer mediaPlayer;
    /**
     * The online session id. It is a new UUID on init and on each startEvaluation, and
     * onTaskStarted replaces it with the server's task id; currentSessionId returns it only while
     * params are online.
     */
    private String sessionId;
    /**
     * Set by onTimeout, after which handleResult drops any offline result that arrives late;
     * startEvaluation clears it.
     */
    private boolean finished;
    /**
     * Bytes handed to the offline engine since the last finishSending. finishSending marks
     * noAudioSent when the count is zero and then resets it.
     */
    private int sentBytes;
    /**
     * The raw PCM copy of recorder audio, created by openPcmFile and deleted by saveWavFile once
     * its bytes are copied into the WAV.
     */
    private File pcmFile;
    /**
     * Set by handleParamError when validateParams finds a hard error. While it is true, feed drops
     * every buffer instead of sending it; startEvaluation clears it.
     */
    private boolean startFailed;
    /**
     * Lets handleResult report errAudioEmpty instead of errAudioVolumeTooLow when finishSending
     * found that no bytes had been sent.
     */
    private boolean noAudioSent;

    /**
     * Package-private timing values in milliseconds; this class only reads them, in printRtf and
     * printLastPacketDelay.
     */
    long startTime;
    long endTime;
    long audioDuration;
    long lastPacketTime;

    /**
     * When blank, getModelPath returns the app's external files folder. That same comparison
     * decides whether manifests and model archives are read from the app assets or from files in
     * the model path.
     */
    private String modelPath;

    /**
     * doInit and startFile return early without it. The emit methods and startFile's response
     * handler call it without a null test, so it must stay set while evaluations run.
     */
    Listener listener;
    HttpListener httpListener;
    /**
     * Told when a player starts, stops, or is asked to play while already playing.
     */
    PlayBackListener playBackListener;

    /**
     * The recorder built by the latest createRecorder call. stopRecorder and stopRecorderSafely
     * stop this field, not the recorder object passed to start.
     */
    private Recorder recorder;
    /**
     * Set by unpackModel to tell whether a matching .tar.gz was found in the model path and
     * extracted.
     */
    private boolean modelUnpacked;
    /**
     * createRecorder returns this while recording is true, so a second call during a recording
     * hands back the recorder already running.
     */
    private Recorder lastRecorder;
    /**
     * True when audio comes through a Recorder: start(Recorder) sets it, and startEvaluation sets
     * it to its needStart argument. It gates openPcmFile, writePcm and saveWavFile, and makes stop
     * and cancel act on the recorder instead of calling finishSending directly.
     */
    private boolean started;
    /**
     * Open only between openPcmFile and saveWavFile; writePcm appends each processed offline
     * buffer to it.
     */
    private FileOutputStream pcmOutputStream;
    /**
     * The WAV path recorded by saveWavFile for renameWavByResult; it is set only while renaming is
     * enabled.
     */
    private String pendingRenamePath;
    /**
     * When true, each final or realtime result renames the saved WAV after its refText and overall
     * score.
     */
    private boolean renameWavFileEnabled;
    private String appId;
    private String appSecret;
    private String initLangType;
    /**
     * Last path written by saveWavFile; getWavPath reads the copy stored through SpUtils instead
     * of this field.
     */
    private String lastWavPath;

    /**
     * Final, so the setters below change this one object. Its paramsJson holds mode, refText and
     * the optional keys that the Params getters read.
     */
    final Params params = new Params();
    /**
     * Passed to the offline engine and the online session calls; offline with a recorder, it leads
     * to the PCM and WAV files.
     */
    private boolean saveAudio = true;
    /**
     * False from the moment a player starts until it completes or stopPlayBack runs. A playback
     * call made in between only calls progressPlayBack.
     */
    private boolean notPlaying = true;
    /**
     * Set by openPcmFile once the PCM stream is open. writePcm and saveWavFile do nothing while it
     * is false, so a failed or skipped open turns saving off; startEvaluation clears it.
     */
    private boolean pcmReady = false;
    /**
     * Null or blank saves to output/<session id>.wav. Otherwise it names the WAV file itself:
     * saveWavFile gives it a .wav ending, and handleParamError refuses a path that is an existing
     * directory.
     */
    private String audioSavePath = null;
    /**
     * Set by cancel, or by stopRecorder(true) once the recorder has started. While it is true,
     * handleResult and the online result callbacks return early, and the offline and online
     * warning and error reporters stay silent. Cleared by startEvaluation, start(Recorder) and
     * startRecording.
     */
    private boolean cancelled = false;
    /**
     * Makes onAudioTooLong warn and stop only once per evaluation, although both the engine's
     * onTimeout callback and feedOffline's -11003 branch can reach it; startEvaluation clears it.
     */
    protected boolean audioTooLong = false;
    /**
     * Carries the offline path: model loading, session setup, per-buffer evaluation, result
     * fetching and teardown all go through it.
     */
    private final SpeechEvalRequest engine = new SpeechEvalRequest();
    /**
     * Built during field initialization, before the constructor body sets context and handler. The
     * listener from createWsListener reads those fields only later, when the session calls back.
     */
    private final EvalSession wsClient = new EvalSession(this, createWsListener());

    // auth文件存放地址
    private String authPath = "";

    /**
     * Chooses offlineSessionId over sessionId in reportOfflineError and logEvaluationError.
     * startOffline sets it false after a parameter error and true once the native session has been
     * requested.
     */
    private boolean offline = true;
    /**
     * True while a Recorder runs. start(Recorder) returns at once while it is set, and
     * createRecorder hands back lastRecorder. The error, result and stop paths clear it.
     */
    private boolean recording = false;
    /**
     * Set when the server warns with 23108 or 23102, which also stops the recorder; finishSending
     * then skips asking the online session to stop. Cleared at each start.
     */
    private boolean serverStopped = false;
    /**
     * Set once doInit has collected any initialization result; destroy does nothing until then.
     */
    private boolean initialized = false;

    /**
     * The task id added to offline realtime results: enTaskId for enUS and zhTaskId for every
     * other language. These fields are package-private and are not assigned in this class.
     */
    String enTaskId = "";
    String zhTaskId = "";
    String jaTaskId = "";
    String pendingTaskId = "";
    /**
     * The offline session id. currentSessionId uses it while params are offline, and
     * reportOfflineError and logEvaluationError use it while offline is true.
     */
    String offlineSessionId = "";

    /**
     * Turns on the console lines printed by printRtf and printLastPacketDelay.
     */
    boolean printTiming = false;
    /**
     * When true, feedOffline sleeps data.length / 32 ms after each buffer. That paces 16-bit mono
     * audio at 16000 samples per second (32 bytes per millisecond) to real time, so a 1920-byte
     * buffer waits 60 ms.
     */
    boolean throttleFeed = false;

    /**
     * Guards doInit's offline model setup. Each offline block runs only while it is true, sets it
     * false during prepareModel and authorizeWithRetry, and sets it back afterwards.
     */
    private Boolean initPending = true;
    /**
     * checkParamsJson refuses an offline evaluation in a language until doInit has run that
     * language's offline setup, whatever the setup returned.
     */
    private Boolean enUsInitDone = false;
    private Boolean zhInitDone = false;
    /**
     * True only when the mixed-mode offline authorization for that language returned code 00000.
     * Passed to wsClient.start and exposed by the getters below.
     */
    private Boolean initOralTypeMixedEn = false;
    private Boolean initOralTypeMixedZn = false;

    /**
     * Per-language choices read by doInit; None skips that language, and for Japanese only
     * OralOnLine has any effect there.
     */
    private InitSettingOnline initSettingEn = InitSettingOnline.None;
    private InitSettingOnline initSettingZn = InitSettingOnline.None;
    private InitSettingOnline initSettingJa = InitSettingOnline.None;

    /**
     * Drives the instance getI18n; None falls back to the device locale's language.
     */
    private I18n i18n = I18n.None;

    /**
     * The current offline auth code, passed to the engine when a session starts. fetchAuthToken
     * sets it to the literal "error" for the codes it warns about, and startOffline replaces it
     * after reauthorizing.
     */
    private String authCode = "";

    /**
     * Lets each evaluation log a single error. reportOfflineError and reportErrorWithCode still
     * call the listener every time, while reportOnlineError and reportOnlineErrorMessage also skip
     * the callback once it is set. Cleared by startEvaluation, doInit and startFile.
     */
    private boolean errorReported = false;
    /**
     * True from the recorder's onStart until the recorder stops or fails to start; stopRecorder
     * marks the evaluation cancelled only when it is set.
     */
    private boolean recordingStarted = false;

    private final Context context;
    /**
     * Bound to the main looper in the constructor, so timeoutTask runs on the main thread;
     * cancelTimeout clears everything queued on it.
     */
    private final Handler handler;
    /**
     * Posted by finishSending for offline evaluations, with a delay of responseTimeout seconds; it
     * runs onTimeout unless a result path cancels it first.
     */
    private final Runnable timeoutTask;

    /**
     * Per-language init mode for doInit. OralOnLine fetches an online token, OraloffLine checks,
     * unpacks and authorizes the offline model, OralTypeMixed does both, and None does nothing.
     * When English and Chinese are both OraloffLine or both OralTypeMixed, doInit first checks the
     * free disk space.
     */
    public enum InitSettingOnline {
        None, OraloffLine, OralOnLine, OralTypeMixed
    }

    public enum I18n {
        None, ZH, EN
    }

    /**
     * value is the language tag, used as the model folder and manifest name. toString returns it,
     * so concatenating a LangType into a path gives, for example, model/soe/en-US/config.
     */
    public enum LangType {
        enUS("en-US"), zhHans("zh-cmn-Hans-CN"), jaJP("ja-JP");
        private final String value;

        LangType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    /**
     * The same tags as LangType; doInit passes them to token fetching and model authorization.
     */
    public enum InitEvaluateLanguage {
        InitenUS("en-US"), InitzhHans("zh-cmn-Hans-CN"), InitjaJP("ja-JP");

        private final String value;

        InitEvaluateLanguage(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    /**
     * toString gives the lowercase name stored as paramsJson's mode. Params.getMode and
     * checkParamsJson map it back with valueOf on the uppercased text, so "sentence" gives
     * SENTENCE.
     */
    public enum Mode {
        WORD,
        WORD_KIDS,
        SENTENCE,
        SENTENCE_KIDS,
        CHAPTER,
        CHAPTER_KIDS,
        PHONEME,
        WORDCHECK,
        SENTENCECHECK,
        QA,
        TOPIC,
        RETELL,
        EXTCHOICE,
        CHOICE,
        ELECTIVE,
        COMPARISON,
        POEM,
        RECITE,
        FREEDOM,
        FREEDOMPRO,
        FREEDOMGEC;

        /**
         * Online, checkParamsJson returns no error right after the mode check for these twelve
         * modes and asks for no refText.
         */
        public boolean isAdvanced() {
            return this == QA || this == TOPIC || this == RETELL || this == EXTCHOICE || this == CHOICE
                    || this == ELECTIVE || this == COMPARISON || this == POEM || this == RECITE || this == FREEDOM
                    || this == FREEDOMPRO || this == FREEDOMGEC;
        }

        @Override
        public String toString() {
            return name().toLowerCase();
        }
    }

    /**
     * Prepared listener for playback(String): it starts the player, marks playback as running and
     * notifies the listener.
     */
    private void onPlaybackPrepared(MediaPlayer player) {
        mediaPlayer.start();
        notPlaying = false;
        if (playBackListener != null) {
            playBackListener.startPlayBack();
        }
    }

    /**
     * Completion listener for playback(String): it notifies first, then releases the player and
     * clears the field, so the next playback call builds a new one.
     */
    private void onPlaybackCompleted(MediaPlayer player) {
        if (playBackListener != null) {
            playBackListener.stopPlayBack();
        }
        mediaPlayer.release();
        mediaPlayer = null;
        notPlaying = true;
    }

    /**
     * startPlayBack fires when a player starts, and stopPlayBack when playback completes or is
     * stopped. progressPlayBack fires when playback is requested while a player is already
     * running.
     */
    public interface PlayBackListener {
        void startPlayBack();

        void stopPlayBack();

        void progressPlayBack();
    }

    /**
     * All evaluation events go through this one set of callbacks. onResult carries final results,
     * with isFinished true for online and file uploads and false offline. engineInitState reports
     * doInit's outcome, and onGetVolume receives calcVolume's 0 to 100 value for each buffer fed.
     */
    public interface Listener {
        void onResult(String result, boolean isFinished);

        void onRealtimeResult(String result);

        void onError(String sessionId, String code, String message);

        void onGetVolume(double volume);

        void engineInitState(String code, String message);

        void onStartRecording();

        void onWsStart(String sessionId);

        void onStopSending();

        void onSaveAudioFile(String wavPath);

        void onGetAudio(byte[] data);

        void onWarning(String sessionID, String code, String message);
    }

    public interface HttpListener {
        void onResult(String result);

        void onError(String code, String message);

        void onWarning(String code, String message);
    }

    /**
     * Receives ErrorCodes.success once a start succeeds, or the error that stopped it.
     */
    public interface StartListener {
        void onStart(ErrorCodes.ErrorCode error);
    }

    /**
     * update forwards the token or auth-code refresh outcome here.
     */
    public interface OnUpdateListener {
        void onError(String code, String message);
        void onResult(String authCode);
    }

    public interface SetupListener {
        void finish(String code, String message);
    }

    /**
     * Lombok generates getters and setters for the instance fields, so the boolean fields read as
     * isOnline, isRealtime and isAudioUrl. The static server, host and language fields are shared
     * by every Params, even though some are set through instance methods.
     */
    @lombok.Getter
    @lombok.Setter
    public static class Params implements Serializable {
        /**
         * Defaults for the numeric options. validateParams puts out-of-range values back to these
         * defaults with a warning: looseness 0 to 9, connectTimeout 5 to 60, responseTimeout 5 to
         * 120, scale 1 to 100.
         */
        private int looseness = 4;
        private int connectTimeout = 15;
        private int responseTimeout = 15;
        private int scale = 100;
        /**
         * The allowed range is 0.8 to 1.5; validateParams turns any other value into 1.
         */
        private float ratio = 1.0f;
        private LangType langType = LangType.enUS;
        private String userId = "";
        /**
         * Offline evaluation requires exactly 16000; validateParams fails with any other rate.
         */
        private int sampleRate = 16000;

        /**
         * The seconds-based limits must lie in 0 to 30 and the millisecond limits in 0 to 30000;
         * validateParams resets others to 0.
         */
        private int maxPrefixSilence = 0;
        private int maxSuffixSilence = 0;
        private int maxPrefixSilenceMs = 0;
        private int maxSuffixSilenceMs = 0;

        /**
         * Only 0 and 1 pass validateParams; connti and mini are otherwise reset to 0.
         */
        private int connti = 0;
        private String clientData = "";
        private String fileFormat = "wav";
        private String znModelVer = "";
        private String enModelVer = "";
        // 暂停间隔
        private int pauseInterval = 400;

        /**
         * Chooses between the wsClient path and the native engine path at every branch; the outer
         * class reads the field directly.
         */
        private boolean online = true;
        private boolean realtime = false;
        private boolean audioUrl = false;

        private int mini = 0;
        private String precision = "0";

        /**
         * Holds mode, refText and the optional keys. The constructor puts mode "word", and
         * setParamsJson replaces the whole object, default mode included.
         */
        private JSONObject paramsJson = new JSONObject();

        /**
         * Static, so every instance shares the last URL set through any of them.
         */
        private static String serverApi = "";
        private static String testServerApi = "";

        public void setServerAPI(String url) {
            serverApi = url;
        }

        public void setTestServerAPI(String url) {
            testServerApi = url;
        }

        public static String getServerAPI() {
            return serverApi;
        }

        public static String getTestServerAPI() {
            return testServerApi;
        }

        /**
         * Set by setEnableWS; static like the server fields.
         */
        public static boolean host;
        public static boolean productionEnvironment = true;
        public static boolean productionv1 = true;

        public void setEnableWS(boolean enable) {
            host = enable;
        }

        /**
         * Static and set by setI18n; while it is empty, getI18n answers the device locale's
         * language at each call.
         */
        private static String i18nLang = "";
        public static String getI18n(){
            if (i18nLang.isEmpty() || i18nLang.equals("")) return Locale.getDefault().getLanguage();
            return i18nLang;
        }
        public void setI18n(String lang){ i18nLang = lang;}

        /**
         * Answers the text "false" when the key is missing or unreadable. The boolean getters
         * require exactly "true", so they read such keys as false.
         */
        private String getParamString(String key) {
            try {
                return paramsJson.getString(key);
            } catch (JSONException e) {
                e.printStackTrace();
                return "false";
            }
        }

        // 获取参数字符串值，为空返回""
        private String getParamStringOrEmpty(String key) {
            try {
                return paramsJson.getString(key);
            } catch (JSONException e) {
                e.printStackTrace();
                return "";
            }
        }

        /**
         * A JSONException here is printed, and the value is not stored.
         */
        private void putParam(String key, String value) {
            try {
                paramsJson.put(key, value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Every new Params starts with mode "word", so getMode is non-null until paramsJson is
         * replaced.
         */
        public Params() {
            putParam("mode", Mode.WORD.toString());
        }

        /**
         * A missing mode reads as "" and so gives null; a value that names no Mode makes valueOf
         * throw IllegalArgumentException to the caller.
         */
        public Mode getMode() {
            String mode = getParamStringOrEmpty("mode");
            if (!mode.toLowerCase().isEmpty()) {
                return Mode.valueOf(mode.toUpperCase());
            }
            return null;
        }

        /**
         * For enUS, ideographs in U+4E00–U+9FA5 are removed and no-break spaces become plain
         * spaces, so "hi 你 there" becomes "hi  there" with two spaces. Other languages get the
         * text unchanged, and a missing refText gives "".
         */
        public String getRefText() {
            if (langType.getValue().equals(LangType.enUS.getValue())) {
                String normalTextSpace = filterChineseCharacters(getParamStringOrEmpty("refText"));
                normalTextSpace = normalTextSpace.replace('\u00A0', ' ');
                return normalTextSpace;
            }
            return getParamStringOrEmpty("refText");
        }

        /**
         * The presence test searches the serialized JSON, so the word passes it wherever it
         * appears in a key or value. When the key itself is absent, getParamString then answers
         * "false".
         */
        public String getComparison() {
            if (!paramsJson.toString().contains("comparison")) {
                return "";
            } else {
                return getParamString("comparison");
            }
        }

        /**
         * For enUS, a refText that itself contains "comparison" is taken as the cause of the text
         * match and answers "". Otherwise it returns the stored value, or "" when the value cannot
         * be read.
         */
        public String getComparison1() {
            if (!paramsJson.toString().contains("comparison")) {
                return "";
            } else {
                if (langType.getValue().equals(LangType.enUS.getValue())) {
                    if (getRefText().contains("comparison")){
                        return "";
                    }else {
                        try {
                            return paramsJson.getString("comparison");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    try {
                        return paramsJson.getString("comparison");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            return "";
        }

        /**
         * Defaults to 1 when the key is absent or unreadable; validateParams resets anything other
         * than 0 or 1 to 1.
         */
        public int getSymbol () {
            if (!paramsJson.toString().contains("symbol")) {
                return 1;
            } else {
                try {
                    return paramsJson.getInt("symbol");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return 1;
        }

        public void setSymbol(int symbol) throws JSONException {
            paramsJson.put("symbol", symbol);
        }

        /**
         * Same lookup as getComparison1: an empty array when the key is absent, when an enUS
         * refText contains the key name, or when the value is not an array.
         */
        public JSONArray getClauseSign() {
            if (!paramsJson.toString().contains("clause_sign")) {
                return new JSONArray();
            } else {
                if (langType.getValue().equals(LangType.enUS.getValue())) {
                    if (getRefText().contains("clause_sign")){
                        return new JSONArray();
                    }else {
                        try {
                            return paramsJson.getJSONArray("clause_sign");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    try {
                        return paramsJson.getJSONArray("clause_sign");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            return new JSONArray();
        }

        /**
         * Same lookup as getClauseSign, for the pronunciation key.
         */
        public JSONArray getPronunciation() {
            if (!paramsJson.toString().contains("pronunciation")) {
                return new JSONArray();
            } else {
                if (langType.getValue().equals(LangType.enUS.getValue())) {
                    if (getRefText().contains("pronunciation")){
                        return new JSONArray();
                    }else {
                        try {
                            return paramsJson.getJSONArray("pronunciation");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    try {
                        return paramsJson.getJSONArray("pronunciation");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            return new JSONArray();
        }

        /**
         * Defaults to "IPA88" when the key is absent or unreadable.
         */
        public String getDicttype() {
            if (!paramsJson.toString().contains("dict_type")) {
                return "IPA88";
            } else {

                try {
                    return paramsJson.getString("dict_type");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
            return "IPA88";
        }

        /**
         * Defaults to "CMU" when the key is absent or unreadable.
         */
        public String getDictInput() {
            if (!paramsJson.toString().contains("dict_input")) {
                return "CMU";
            } else {

                try {
                    return paramsJson.getString("dict_input");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
            return "CMU";
        }

        /**
         * True only when the value's text is exactly "true"; absent, empty or any other text gives
         * false. getRhythm, getRealtimeFull and getEnableFluencyDict follow the same rule.
         */
        public Boolean getPhonemes() {
            if (!paramsJson.toString().contains("phonemes")) {
                return false;
            } else {
                String phonemes = getParamString("phonemes");
                if (phonemes.isEmpty()) return false;
                return phonemes.equals("true");
            }
        }

        public Boolean getRhythm() {
            if (!paramsJson.toString().contains("rhythm")) {
                return false;
            } else {
                String rhythm = getParamString("rhythm");
                if (rhythm.isEmpty()) return false;
                return rhythm.equals("true");
            }
        }

        public Boolean getRealtimeFull() {
            if (!paramsJson.toString().contains("realtime_full")) {
                return false;
            } else {
                String realtimeFull = getParamString("realtime_full");
                if (realtimeFull.isEmpty()) return false;
                return realtimeFull.equals("true");
            }
        }

        /**
         * Defaults to 3, which is also the answer when an enUS refText contains "accent". Offline
         * enUS validation accepts only 1, 2 or 3 and stores 3 otherwise.
         */
        public int getAccent() {
            if (!paramsJson.toString().contains("accent")) {
                return 3;
            } else {
                if (langType.getValue().equals(LangType.enUS.getValue())) {
                    if (getRefText().contains("accent")){
                        return 3;
                    }else {
                        try {
                            return paramsJson.getInt("accent");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    try {
                        return paramsJson.getInt("accent");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            return 3;
        }

        public void setAccent(int accent) throws JSONException {
            paramsJson.put("accent", accent);
        }

        public Boolean getEnableFluencyDict() {
            if (!paramsJson.toString().contains("enable_fluency_dict")) {
                return false;
            } else {
                String enableFluencyDict = getParamString("enable_fluency_dict");
                if (enableFluencyDict.isEmpty()) return false;
                return enableFluencyDict.equals("true");
            }
        }

        /**
         * The float ratio as text, e.g. "1.0" for the default; used for offline sessions and the
         * upload form.
         */
        public String getRatioStr() {
            return String.valueOf(getRatio());
        }

        @NonNull
        @Override
        public String toString() {
            return "Params{" + "looseness=" + looseness + ", connectTimeout=" + connectTimeout + ", responseTimeout=" + responseTimeout + ", scale=" + scale + ", langType=" + langType + ", userId='" + userId + '\'' + ", sampleRate=" + sampleRate + ", online=" + online + ", realtime=" + realtime + ", paramsJson=" + paramsJson + '}';
        }
    }

    /**
     * Pairs the code from requestAuth with its outcome. err is read directly by the outer class,
     * and authCode is "" when the request failed.
     */
    static class OnlineAuthResult {
        private final String authCode;
        private final ErrorCodes.ErrorCode err;

        public String getAuthCode() {
            return authCode;
        }

        public OnlineAuthResult(String authCode, ErrorCodes.ErrorCode err) {
            this.authCode = authCode;
            this.err = err;
        }

        @Override
        public String toString() {
            return "OnlineAuthResult{" + "authCode='" + authCode + '\'' + ", err=" + err + '}';
        }
    }

    public void EvaluateLanguageinit() {
    }

    /**
     * Receives startEvaluation's result for a file start. On success it reads the whole file,
     * skips a 44-byte WAV header when the file is longer than that, feeds the rest in 1920-byte
     * chunks, and then calls stop. An empty file goes straight to stop; a missing or unreadable
     * one reports errOnlineWavFile or errOfflineWavFile depending on the mode.
     */
    private void onStartFileChecked(StartListener startListener, String file, ErrorCodes.ErrorCode error) {
        if (!error.equals(ErrorCodes.success)) {
            if (startListener == null) {
                return;
            }
            startListener.onStart(error);
            return;
        }
        ErrorCodes.ErrorCode errCode;
        if (params.online) {
            errCode = ErrorCodes.errOnlineWavFile;
        } else {
            errCode = ErrorCodes.errOfflineWavFile;
        }
        File f = new File(file);
        if (!f.exists()) {
            reportErrorByMode(errCode);
            if (startListener != null) {
                startListener.onStart(errCode);
            }
            return;
        }
        byte[] content = null;
        boolean success = false;
        try (FileInputStream fis = new FileInputStream(file)) {
            content = new byte[fis.available()];
            fis.read(content);
            success = true;
        } catch (java.io.IOException e) {
            e.printStackTrace();
        }
        if (!success) {
            reportErrorByMode(errCode);
            if (startListener != null) {
                startListener.onStart(errCode);
            }
            return;
        }
        // 1920 bytes is 60 ms of 16-bit mono audio at 16000 Hz.
        byte[] buffer = new byte[1920];
        int charRead;
        ByteArrayInputStream bais = new ByteArrayInputStream(content);

        byte[] message = null;
        if (content.length == 0) {
            stop();
            return;
        }
        if (f.length() > 44) {
            bais.skip(44);
        }
        // 最后一次读取到的实际数据长度
        int lastRead = 0;
        // Each pass feeds the chunk read on the previous pass before overwriting the buffer, so
        // the last chunk is held back and trimmed to its real length. With 4000 bytes after the
        // header, the reads are 1920, 1920 and 160: the loop feeds the first two, and the 160-byte
        // tail is fed below.
        while ((charRead = bais.read(buffer, 0, buffer.length)) > 0) {
            if (message == null) {
                message = new byte[1920];
            } else {
                feed(message);
            }
            System.arraycopy(buffer, 0, message, 0, charRead);
            lastRead = charRead;
        }

        // Only the bytes of the last read are copied, so stale data left in message from earlier
        // chunks is not sent.
        byte[] lastChunk = new byte[lastRead];
        System.arraycopy(message, 0, lastChunk, 0, lastRead);
        feed(lastChunk);
        // File starts leave started false, so stop runs finishSending directly.
        stop();
    }

    /**
     * No-op StartListener used by start(); errors still reach the Listener through the reporting
     * methods.
     */
    private static void ignoreStartResult(ErrorCodes.ErrorCode error) {
    }


    // 递归获取模型目录下全部文件数据
    private Map collectModelFiles(File file) {
        // Maps every file and folder under the given folder by its path from "model/soe" on:
        // folders to "-" and files to their byte length as text, e.g. "model/soe/en-US/a.bin" to
        // "1024". Callers compare the map with the manifest through Map.equals, which ignores
        // order. A missing or unreadable folder gives an empty map.
        File[] listFiles = file.listFiles();
        Map<String, String> modelFileMap = new LinkedHashMap<>();
        if (listFiles == null) {
            return modelFileMap;
        }
        for (File sonFile : listFiles) {
            String relativePath = sonFile.getPath().substring(sonFile.getPath().indexOf("/model/soe") + 1);
            if (sonFile.isFile()) {
                modelFileMap.put(relativePath, Long.toString(sonFile.length()));
            } else {
                modelFileMap.put(relativePath, "-");
                modelFileMap.putAll(collectModelFiles(sonFile));
            }
        }
        return modelFileMap;
    }

    /**
     * Rejects a missing paramsJson or mode, then hands the buffer to the native engine. The
     * callbacks report a start-order error, take the too-long path, copy processed audio to the
     * PCM file, and forward realtime results for SENTENCE and CHAPTER only. feedOffline decodes
     * the returned JSON text, which may be empty.
     */
    private String processOfflineAudio(byte[] bytes) {
        if (params.paramsJson == null) return ErrorCodes.newErrorString(ErrorCodes.errOfflineParam, "mode错误:" + params.getMode());
        if (params.getMode() == null) return ErrorCodes.newErrorString(ErrorCodes.errOfflineParam, "mode错误:" + params.getMode());
        return engine.evaluateBytes(this, bytes, params.langType, params.sampleRate, params.getMode(), saveAudio, new SpeechEvalSession.AudioListener() {

            @Override
            public void onNotStarted() {
                // errInvokeOrder is reported only while started is false, that is, when no
                // recorder drove this session.
                if (!started) {
                    ErrorCodes.ErrorCode err = ErrorCodes.errInvokeOrder;
                    reportOfflineError(ErrorCodes.newError(err.getCode(), err.getMsg() + ":setData前未调用start"));
                }
                cancelTimeout();
            }

            @Override
            public void onTimeout() {
                onAudioTooLong();
                cancelTimeout();
            }

            @Override
            public void onAudio(byte[] array) {
                writePcm(array);
            }

            @Override
            public void onRealtimeResult(String output) {
                try {
                    if (params.getMode() == Mode.SENTENCE || params.getMode() == Mode.CHAPTER) {
                        JSONObject obj = new JSONObject(output);
                        int code = obj.getInt("error_code");
                        // -11008 warns with errInternalSetDataMaxS and ends the evaluation, and
                        // -11009 only warns. Any other non-zero code is dropped here.
                        if (code == -11008) {
                            reportWarning(ErrorCodes.errInternalSetDataMaxS);
                            SpeechEval.this.stop();
                        } else if (code == -11009) {
                            reportWarning(ErrorCodes.errInternalSetDataMaxP);
                        } else if (code == 0) {
                            JSONObject result = obj.getJSONObject("result");
                            // The timestamp is in whole seconds: 12,345 ms becomes 12.
                            Long millis = System.currentTimeMillis();
                            // 转为秒
                            Long seconds = millis / 1000;
                            result.put("timestamp", seconds);
                            String taskId = params.langType.equals(LangType.enUS) ? enTaskId : zhTaskId;
                            result.put("taskId", taskId);
                            // 判断result和之前状态值是否相等 是 跳过这次结果回调 否 更新result
                            String rtRes = SpUtils.getString(context, SpUtils.REAL_TIME_RESULT);
                            if (rtRes.equals(output)) return;
                            SpUtils.save(context, SpUtils.REAL_TIME_RESULT, output);
                            emitRealtimeResult(result.toString(), true);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Returns the offline model's init result. With a stored code and offline true, it loads the
     * model at once. Otherwise it asks the server and then applies the offline grace rules: an
     * expiry that is unreadable or already passed goes to retryAuth, the first run records a start
     * time, within the granted days the model loads with an empty auth code, and after them
     * retryAuth decides.
     */
    private ErrorCodes.ErrorCode authorizeWithRetry(String appId, String appSecret, boolean offline, String langType) {
        String authCode = readAuthCode();
        ArrayList<ErrorCodes.ErrorCode> authList = new ArrayList<>();
        if (!authCode.isEmpty() && offline) {
            this.authCode = authCode;
            return initModel(appId, appSecret, authCode, langType);
        } else {
            ErrorCodes.ErrorCode error = fetchAuthToken(appId, appSecret, offline);
            authList.add(error);
        }

        // Both values come from the second line of the language's manifest.
        int offlineTryTime = readOfflineRetryDays();
        long offlineExpireTime = readOfflineExpireTime();
        if (offlineExpireTime != -1) {
            if (System.currentTimeMillis() > offlineExpireTime) {
                return retryAuth(appId, appSecret, authList, offline, langType);
            }
        } else {
            return retryAuth(appId, appSecret, authList, offline, langType);
        }
        long offlineStartTime = readOfflineStartTime();
        // Zero means no start time is stored. resetOfflineStartTime writes zero after a successful
        // retry, so the next grace period starts from the next pass through here.
        if (offlineStartTime == 0L) {
            saveOfflineStartTime();
            if (offlineTryTime == 0) {
                return retryAuth(appId, appSecret, authList, offline, langType);
            } else {
                return initModel(appId, appSecret, "", langType);
            }
        } else {
            // Elapsed days are fractional. With 7 days granted, a start 3.5 days ago gives 3.5 < 7
            // and the model loads; at 7.0 days or more, or with 0 days granted, retryAuth takes
            // over.
            if (!((System.currentTimeMillis() - offlineStartTime) / 1000L / 3600.0f / 24.0f >= offlineTryTime) && offlineTryTime != 0) {
                return initModel(appId, appSecret, "", langType);
            } else {
                return retryAuth(appId, appSecret, authList, offline, langType);
            }
        }
    }

    /**
     * Loads the offline model through engine.start with the model path, language tag, sample rate
     * and auth code. The answer is JSON text with code, type and msg fields, which
     * verifyAndInitModel decodes.
     */
    private String requestAuthToken(Context context, String modelPath, String lang, String authCode) {
        return engine.start(this, context, modelPath, lang, params.sampleRate, authCode);
    }

    /**
     * 获取当前音频的音量
     */
    private double calcVolume(byte[] data, int len) {
        // Takes the peak magnitude of little-endian 16-bit samples, shifts it right by 7 bits and
        // divides by 2.55, giving 0 to 100. Full scale 32767 gives 255 and 100.0; a peak of 16384
        // gives 128 and about 50.2. len must be even, since each step also reads data[i + 1].
        int volume = 0;
        // 16位小端采样，两个字节为一个点
        for (int i = 0; i < len; i += 2) {
            int v0 = data[i] & 0xFF;
            int v1 = data[i + 1] & 0xFF;
            int v = v0 + (v1 << 8);
            // Negative samples are mirrored: 0xFFFF (-1) becomes 0, and 0x8000 (-32768) becomes
            // 0x7FFF.
            if (v >= 0x8000) {
                v = 0xFFFF - v;
            }
            if (v > volume) {
                volume = v;
            }
        }
        volume = volume >> 7;
        return volume / 2.55;
    }

    /**
     * Gets a code through requestAuth, which answers a stored one first when needCache is true.
     * Network failures become ErrorCodes.timeout. Codes 12191–12195 and 12198 set authCode to
     * "error", warn, and are returned unchanged, while other failure codes are returned as
     * success. A received code is stored and then checked with SpeechEvalAuth.checkAuth.
     */
    private ErrorCodes.ErrorCode fetchAuthToken(String appId, String appSecret, boolean needCache) {
        OnlineAuthResult result = requestAuth(appId, appSecret, needCache, false, null);
        if (ErrorCodes.errNetwork.equals(result.err) || ErrorCodes.errNoInternetConnection.equals(result.err)) {
            return ErrorCodes.timeout;
        } else if (!ErrorCodes.success.equals(result.err)) {
            switch (result.err.getCode()){
                case "12191":
                case "12192":
                case "12193":
                case "12194":
                case "12195":
                case "12198":
                    authCode = "error";
                    reportWarning(result.err);
                    return result.err;
                default:
                    return ErrorCodes.success;
            }
        }
        authCode = result.authCode;
        ErrorCodes.ErrorCode err = SpeechEvalAuth.checkAuth(this, context, appId, appSecret, result.authCode, null);
        if (!ErrorCodes.success.equals(err)) {
            return err;
        }
        return ErrorCodes.success;
    }

    /**
     * Prints the gap from the last packet to the end, in ms, only when printTiming is set.
     */
    void printLastPacketDelay() {
        if (!printTiming) {
            return;
        }
        System.out.println("print-lastPktDelay:" + (endTime - lastPacketTime) + "ms.");
    }

    void printRtf() {
        if (!printTiming) {
            return;
        }
        // The real-time factor: 500 ms of processing for 2000 ms of audio prints 0.25. Because the
        // division is in float, an audioDuration of 0 prints Infinity or NaN instead of throwing.
        float rtf = 1.f * (endTime - startTime) / audioDuration;
        System.out.println("print-rtf:" + rtf);
    }

    /**
     * With cancel true, a recording that has started becomes a cancelled evaluation, so later
     * results and errors are silenced. If the recorder throws IllegalStateException, recording
     * stays true.
     */
    private void stopRecorder(boolean cancel) {
        cancelTimeout();
        if (recordingStarted && cancel) {
            cancelled = true;
        }
        if (recorder != null) {
            try {
                recorder.stop();
                recording = false;
            } catch (IllegalStateException e) {
                System.out.println("recorder.stop2 IllegalStateException：" + e.getMessage());
            }
        }
    }

    /**
     * Decodes an offline final result. Codes 0 and -20100 count as success. Low volume, too-short
     * or empty audio become warnings, and the result is still delivered. Other mapped codes, and
     * any code not in the switch, end in reportErrorWithCode under the soe_get_result operation.
     * Results are dropped after the timeout has fired or after a cancel.
     */
    private void handleResult(String result) {
        cancelTimeout();
        int resultCode = JsonUtils.readInt(result, "error_code");
        if (resultCode != 0 && resultCode != -20100) {
            // 步骤结果失败,判断当前步骤,返回对应错误
            String message = JsonUtils.readString(result, "message");
            ErrorCodes.ErrorCode err = null;
            switch (resultCode) {
                case -32768:
                    err = ErrorCodes.errInternalGetResultInvalidMode;
                    break;
                case -32767:
                case -11111:
                    err = ErrorCodes.errInternalGetResultOutJsonSize;
                    break;
                case -11007:
                    err = ErrorCodes.errAudioTooShort;
                    break;
                case -11000:
                    err = ErrorCodes.errAudioVolumeTooLow;
                    break;
                case -10005:
                    // -10005 is split by the engine's message text; a message matching neither
                    // phrase becomes a generic error with the raw code.
                    if (message.contains("Failed to set data to frontend")) {
                        err = ErrorCodes.errInternalGetResultErr1;
                    } else if (message.contains("Failed to calc prob")) {
                        err = ErrorCodes.errInternalGetResultErr2;
                    } else {
                        err = ErrorCodes.newError(resultCode, message);
                    }
                    break;
                case -11003:
                    err = ErrorCodes.errInternalTextTooLong;
                    break;
                case -11002:
                    err = ErrorCodes.errInternalGetResultParam;
                    break;
            }
            if (err == null) {
                reportErrorWithCode(ErrorCodes.newError(resultCode, message), "soe_get_result", resultCode, message);
                return;
            }
            // When no bytes were fed, a low-volume result is reported as errAudioEmpty, with that
            // error's own code.
            if (err.equals(ErrorCodes.errAudioVolumeTooLow) && noAudioSent) {
                reportOfflineWarning(ErrorCodes.errAudioEmpty.getCode(), ErrorCodes.errAudioEmpty);
            } else if (err.equals(ErrorCodes.errAudioVolumeTooLow) || err.equals(ErrorCodes.errAudioTooShort) || err.equals(ErrorCodes.errAudioEmpty)) {
                reportOfflineWarning(err.getCode(), err);
            } else {
                reportErrorWithCode(err, "soe_get_result", resultCode, message);
                return;
            }
        }
        // Wraps the engine output with the offline session id, params and appId into the JSON that
        // the Listener receives.
        result = engine.buildRequestJson(context, offlineSessionId, result, params, appId);

        if (finished) {
            return;
        }
        if (!cancelled) {
            emitResult(result, false);
        }
    }

    /**
     * Used by cancel when no recorder runs: no stop is sent, but later results and errors are
     * silenced.
     */
    private void cancelPending() {
        cancelled = true;
    }

    /**
     * requestAuth blocks the calling thread until the server answers; cacheOnly is false here, so
     * a stored code is not reused.
     */
    private void renewAuth(String appId, String appSecret, boolean onlyCheck, SpeechEvalAuth.RenewalListener listener) {
        requestAuth(appId, appSecret, false, onlyCheck, listener);
    }

    /**
     * Returns "" when the params may be used, or error JSON text with code and msg. Offline, a
     * missing language, a sample rate other than 16000, a blank or too-long refText, or an
     * unsupported mode is a hard error. Other out-of-range values are reset to defaults with only
     * a warning; e.g. looseness 12 warns with ":looseness" appended to the message and becomes 4.
     */
    private String validateParams() {
        int looseness = params.getLooseness();
        int responseTimeout = params.getResponseTimeout();
        int connTimeout = params.getConnectTimeout();
        int scale = params.getScale();
        int sampleRate = params.getSampleRate();
        int maxPrefixSilence = params.getMaxPrefixSilence();
        int maxSuffixSilence = params.getMaxSuffixSilence();

        float ratio = params.getRatio();

        LangType langType = params.getLangType();
        boolean online = params.online;

        if (!online) {
            if (langType == null) {
                String err = ErrorCodes.newErrorString(ErrorCodes.errOfflineParamAbsent, "langType");
                return err;
            }
            if (sampleRate != 16000) {
                String err = ErrorCodes.newErrorString(ErrorCodes.errOfflineParam, "sampleRate");
                return err;
            }

            // For enUS, getRefText has already removed the ideographs, so a refText made only of
            // them counts as blank here.
            String refText = params.getRefText();
            if (refText == null) {
                String err = ErrorCodes.newErrorString(ErrorCodes.errOfflineRefTextContent, null);
                return err;
            }
            if (isBlank(refText)) {
                String err = ErrorCodes.newErrorString(ErrorCodes.errOfflineRefTextContent, null);

                return err;
            }
            if (!checkRefTextLength(refText, params.getMode())) {
                String err = ErrorCodes.newErrorString(ErrorCodes.errOfflineRefTextTooLong, null);

                return err;
            }
        }

        if (maxPrefixSilence < 0 || maxPrefixSilence > 30) {
            if (params.online) {
                warnOnlineParam("maxPrefixSilence");
            } else {
                warnOfflineParam("maxPrefixSilence");
            }
            params.setMaxPrefixSilence(0);
        }
        if (maxSuffixSilence < 0 || maxSuffixSilence > 30) {
            if (params.online) {
                warnOnlineParam("maxSuffixSilence");
            } else {
                warnOfflineParam("maxSuffixSilence");
            }
            params.setMaxSuffixSilence(0);
        }
        if (looseness < 0 || looseness > 9) {
            if (params.online) {
                warnOnlineParam("looseness");
            } else {
                warnOfflineParam("looseness");
            }
            params.setLooseness(4);
        }
        if (responseTimeout < 5 || responseTimeout > 120) {
            if (params.online) {
                warnOnlineParam("responseTimeout");
            } else {
                warnOfflineParam("responseTimeout");
            }
            params.setResponseTimeout(15);
        }
        if (connTimeout < 5 || connTimeout > 60) {
            if (params.online) {
                warnOnlineParam("connectTimeout");
            } else {
                warnOfflineParam("connectTimeout");
            }
            params.setConnectTimeout(15);
        }
        if (scale < 1 || scale > 100) {
            if (params.online) {
                warnOnlineParam("scale");
            } else {
                warnOfflineParam("scale");
            }
            params.setScale(100);
        }
        if (ratio < 0.8 || ratio > 1.5) {
            if (params.online) {
                warnOnlineParam("ratio");
            } else {
                warnOfflineParam("ratio");
            }
            params.setRatio(1);
        }
        // These checks use the offline parameter code in either mode, although warnOfflineParam
        // still routes the warning to the online or offline path.
        if (params.getConnti() != 0 && params.getConnti() != 1) {
            warnOfflineParam("connti");
            params.setConnti(0);
        }

        if (params.getMini() != 0 && params.getMini() != 1) {
            warnOfflineParam("mini");
            params.setMini(0);
        }

        if (params.getMaxPrefixSilenceMs() < 0 || params.getMaxPrefixSilenceMs() > 30000) {
            warnOfflineParam("maxPrefixSilenceMs");
            params.setMaxPrefixSilenceMs(0);
        }

        if (params.getMaxSuffixSilenceMs() < 0 || params.getMaxSuffixSilenceMs() > 30000) {
            warnOfflineParam("maxSuffixSilenceMs");
            params.setMaxSuffixSilenceMs(0);
        }

        if (params.getSymbol() != 0 && params.getSymbol() != 1) {
            warnOfflineParam("symobl");
            try {
                params.setSymbol(1);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        Mode mode = params.getMode();

        // This offline mode check runs after the clamping above, so a bad mode can fail after
        // range warnings have already been sent.
        if (!online) {
            if (params.getLangType() == LangType.enUS) {
                if (!(mode == Mode.WORD || mode == Mode.SENTENCE || mode == Mode.CHAPTER || mode == Mode.PHONEME)) {
                    String err = ErrorCodes.newErrorString(ErrorCodes.errOfflineParam, "mode错误:" + mode);
                    return err;
                }
                if ((params.getAccent() != 1 && params.getAccent() != 2 && params.getAccent() != 3)) {
                    warnOfflineParam("accent");
                    try {
                        params.setAccent(3);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else if (params.getLangType() == LangType.zhHans) {
                if (!(mode == Mode.WORD || mode == Mode.SENTENCE || mode == Mode.CHAPTER || mode == Mode.PHONEME)) {
                    String err = ErrorCodes.newErrorString(ErrorCodes.errOfflineParam, "mode错误:" + mode);
                    return err;
                }
            }
        }
        return "";
    }

    /**
     * 检查参数
     *
     * @return null表示没有异常，否则表示异常
     */
    private ErrorCodes.ErrorCode checkParamsJson() {
        // params here is the raw JSON, while this.params is the Params object; the checks read
        // both.
        JSONObject params = this.params.getParamsJson();
        ErrorCodes.ErrorCode err = null;
        try {
            // A missing mode is reported with the absent-parameter code for the active mode, e.g.
            // "mode" followed by that error's message.
            if (!params.has("mode")) {
                ErrorCodes.ErrorCode e = this.params.online ? ErrorCodes.errOnlineParamAbsent : ErrorCodes.errOfflineParamAbsent;
                return ErrorCodes.newError(e, "mode" + e.getMsg());
            }
            // Offline evaluation in enUS or zhHans needs doInit's offline setup for that language
            // to have run first.
            if (!this.params.online) {
                if (this.params.langType.value.equals(LangType.enUS.value) && !enUsInitDone) {
                    return ErrorCodes.errInternalGetResultInvalidModeNull;
                }
                if (this.params.langType.value.equals(LangType.zhHans.value) && !zhInitDone) {
                    return ErrorCodes.errInternalGetResultInvalidModeNull;
                }
            }
            String paramsMode = params.getString("mode");
            Mode[] modes = Mode.values();
            boolean found = false;
            boolean invalid = false;
            Mode mode = null;
            try {
                mode = Mode.valueOf(paramsMode.toUpperCase());
                // 添加校验：离线模式下有些语种不能使用全部模式
                if (!this.params.online && this.params.langType == LangType.enUS) {
                    if (!(mode == Mode.WORD || mode == Mode.SENTENCE || mode == Mode.CHAPTER || mode == Mode.PHONEME)) {
                        invalid = true;
                    }
                }
                // The Chinese mode list applies online as well as offline, so any mode outside it
                // is refused for zhHans.
                if (this.params.langType == LangType.zhHans) {

                    if (!(mode == Mode.WORD || mode == Mode.SENTENCE || mode == Mode.CHAPTER || mode == Mode.PHONEME ||
                            mode == Mode.POEM || mode == Mode.ELECTIVE || mode == Mode.RECITE || mode == Mode.FREEDOM || mode == Mode.FREEDOMPRO || mode == Mode.FREEDOMGEC)) {
                        invalid = true;
                    }
                }
            } catch (IllegalArgumentException ignored) {
                invalid = true;
            }
            // valueOf has already matched a Mode by name, so found ends up true exactly when
            // invalid is false.
            if (!invalid) {
                for (Mode m : modes) {
                    if (m.equals(mode)) {
                        found = true;
                        break;
                    }
                }
            }
            if (!found) {
                ErrorCodes.ErrorCode e = !this.params.online ? ErrorCodes.errOfflineParam :
                        ErrorCodes.errOnlineParam;
                return ErrorCodes.newError(e, "mode" + e.getMsg());
            }
            // Online advanced modes need no refText, so they pass here.
            if (this.params.online && mode.isAdvanced()) {
                return null;
            }
            if (!params.has("refText")) {
                ErrorCodes.ErrorCode e = this.params.online ? ErrorCodes.errOnlineParamAbsent :
                        ErrorCodes.errOfflineParamAbsent;
                return ErrorCodes.newError(e, "refText" + e.getMsg());
            }
            // The text is trimmed before the checks, so a whitespace-only refText is refused as
            // empty.
            String r = params.getString("refText").trim();
            if (r.isEmpty()) {
                ErrorCodes.ErrorCode e = this.params.online ? ErrorCodes.errOnlineParam1 : ErrorCodes.errOfflineRefTextContent;
                return ErrorCodes.newError(e.getCode(), e.getMsg());
            }
            // A too-long refText does not return at once; the error is set and returned at the
            // end.
            if (!checkRefTextLength(r, mode)) {
                err = this.params.online ? ErrorCodes.errOnlineRefTextTooLong : ErrorCodes.errOfflineRefTextTooLong;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            if (!this.params.online) {
                err = ErrorCodes.newError(ErrorCodes.errOfflineParam, "paramsJson解析失败");
            }
            System.err.println(params);
        }
        return err;
    }

    /**
     * The listed modes accept up to 10000 characters. Any other mode gets a limit of 0 and so
     * fails with any refText at all; e.g. QA offline with "hi" fails, since length 2 > 0.
     */
    private boolean checkRefTextLength(String refText, SpeechEval.Mode mode) {
        int limit = 10000;
        switch (mode) {
            case WORD:
            case WORD_KIDS:
            case WORDCHECK:
            case SENTENCE:
            case SENTENCE_KIDS:
            case SENTENCECHECK:
            case CHAPTER:
            case CHAPTER_KIDS:
            case POEM:
            case RECITE:
            case FREEDOM:
            case FREEDOMPRO:
            case FREEDOMGEC:
            case PHONEME:
                break;
            default:
                limit = 0;
                break;
        }
        if (refText.length() > limit) {
            return false;
        }
        return true;
    }

    /**
     * Opens the offline native session with every evaluation setting and passes openPcmFile as a
     * callback for the engine. The answer is JSON text whose code field startOffline decodes.
     */
    private String buildRequestParams() {
        return engine.evaluateStream(this, context, authCode, params.langType, params.getMode(), params.looseness, params.scale, params.sampleRate, params.getRefText(), params.getRatioStr(), saveAudio, this::openPcmFile, params.realtime, params.getMaxPrefixSilence(), params.getMaxSuffixSilence(), params.getConnti(), params.getMaxPrefixSilenceMs(), params.getMaxSuffixSilenceMs(), params.getPrecision(), params.getPauseInterval());
    }

    /**
     * When authPath is blank, the auth code lives under the SpUtils key online-auth-v2-<appId>;
     * otherwise it lives in a file under authPath. readAuthCode, saveAuthCode and clearAuthCode
     * follow the same rule.
     */
    private void clearAuthFile() {
        if (isBlank(authPath)) {
            SpUtils.save(context, "online-auth-v2-" + appId, "");
        } else {
            FileUtil.deleteFile(authPath, appId);
        }
    }

    /**
     * Zero means no grace period has started, so authorizeWithRetry stores a new start time on its
     * next pass.
     */
    private void resetOfflineStartTime() {
        long offlineStartTime = 0L;
        SpUtils.save(context, "soe-offline-start-time", offlineStartTime);
    }

    /**
     * Warns errAudioTooLong and stops the evaluation once; later calls return at the guard.
     */
    private void onAudioTooLong() {
        if (this.audioTooLong) return;
        this.audioTooLong = true;
        reportWarning(ErrorCodes.errAudioTooLong);
        stop();
    }

    /**
     * Clears both the online token and its raw JSON for this appId. Because doInit tests the JSON
     * entry, a later init fetches a token again for online settings.
     */
    private void clearToken() {
        SpUtils.save(context, SpUtils.KEY_TOKEN + appId, "");
        SpUtils.save(context, SpUtils.KEY_TOKEN_JSON + appId, "");
    }

    /**
     * Makes sure a language's model folder matches its manifest, <lang>.txt read from the model
     * path or the app assets. A missing version.txt, a different version line, or a different file
     * listing leads to unpackModel, which deletes the folder first; a full match returns without
     * touching it. IOExceptions are printed and leave the folder as it is.
     */
    private void prepareModel(String currentLangType) {
        File file = new File(getModelPath() + "/model/soe/" + currentLangType + "/version.txt");
        if (!file.exists()) {
            System.out.println("目标模型不存在 准备解压");
            unpackModel(currentLangType);
            return;
        }
        try {
            BufferedReader bufferedReaderNew = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
            String oldVersion = bufferedReaderNew.readLine();
            bufferedReaderNew.close();
            BufferedReader bufferedReaderOld;
            // 外部路径不同 - 内部路径相同直接读取
            if (!getModelPath().equals(context.getExternalFilesDir(null).getPath())) {
                bufferedReaderOld = new BufferedReader(new InputStreamReader(new FileInputStream(getModelPath()+"/"+currentLangType +".txt")));
            }else {
                bufferedReaderOld = new BufferedReader(new InputStreamReader(context.getAssets().open(currentLangType + ".txt")));
            }
            String line = bufferedReaderOld.readLine();
            String equalVersion = line;
            if (equalVersion.equals(oldVersion)) {
                System.out.println();
                Log.i("comparison model", getModelPath() + "/" + currentLangType + ".txt" + "里模型版本号一致，准备比对文件");
                Map modelFileMap = new LinkedHashMap();
                line = bufferedReaderOld.readLine();
                while (line != null) {
                    // Manifest lines starting with "model" are path|size pairs; each needs a '|',
                    // or split1[1] throws ArrayIndexOutOfBoundsException.
                    if (!line.startsWith("model")) {
                        line = bufferedReaderOld.readLine();
                        continue;
                    }
                    String[] split1 = line.split("\\|");
                    String modelFilesKey = split1[0];
                    String modelFilesValue = split1[1];
                    modelFileMap.put(modelFilesKey , modelFilesValue);
                    line = bufferedReaderOld.readLine();
                }
                bufferedReaderOld.close();
                File modelFileCompare = new File(getModelPath(),"model/soe/" + currentLangType );
                Map compareResultMap = collectModelFiles(modelFileCompare);
                if (compareResultMap.equals(modelFileMap)) {
                    return;
                } else {
                    Log.i("comparison model", "比对文件地址输出");
                    Log.i("comparison model",modelFileMap.toString());
                    Log.i("comparison model", "目标文件地址输出");
                    Log.i("comparison model",compareResultMap.toString());
                    // Only keys found on disk are walked, so a file listed in the manifest but
                    // absent on disk causes the mismatch without a log line of its own.
                    Set<String> keySet = compareResultMap.keySet();
                    for (String key: keySet){
                        String targetFileSize = (String) compareResultMap.get(key);
                        String compareFileSize = (String) modelFileMap.get(key);
                        String msg = "";
                        if (targetFileSize.equals(compareFileSize)) {
                            continue;
                        } else{
                            msg = "比较不通过文件地址" +  key + " - 目标文件："+ targetFileSize + " - 比对文件：" + compareFileSize;
                        }
                        Log.i("comparison model",msg);
                    }
                    Log.i("comparison model","模型文件比对不一致 删除旧模型 解压新模型");
                }
            } else {
                bufferedReaderOld.close();
                System.out.println("版本不一致 删除旧模型 解压新模型");
            }
            // 目标模型版本不一致或模型文件不完整时重新解压
            unpackModel(currentLangType);
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Blocks the calling thread, polling every 100 ms, until one of the session's token callbacks
     * fires. Success stores the token under KEY_TOKEN + appId; an error is reported before it is
     * returned. doInit calls this on its worker thread.
     */
    private ErrorCodes.ErrorCode fetchOnlineToken(String appId, String appSecret, String langType) {

        final ErrorCodes.ErrorCode[] result = {null};
        wsClient.authenticate(context, this, appId, appSecret, langType, new EvalSession.TokenListener() {
            @Override
            public void onTokenReady(String token) {
                result[0] = ErrorCodes.success;
                SpUtils.save(context, SpUtils.KEY_TOKEN + appId, token);
            }
            @Override
            public void onError(String code, String msg) {
                result[0] = ErrorCodes.newError(code, msg);
                reportOnlineError(result[0]);
            }
        });

        while (true) {
            ErrorCodes.ErrorCode err = result[0];
            if (err != null) {
                return err;
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Extracts an uncompressed tar from the app assets into the model path.
     */
    private void decompressTarFromAssets(String extractModelFileName) {
        try {
            InputStream assetRes = context.getAssets().open(extractModelFileName);
            CompressUtil.decompressTar(assetRes, this.getModelPath());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opening and closing the archive first makes a missing or unreadable file throw before
     * extraction starts; the exception is printed and nothing is extracted.
     */
    private void decompressTarGzFile(String extractModelFileName) {
        try {
            InputStream assetRes = new FileInputStream(getModelPath() + "/" + extractModelFileName);
            assetRes.close();
            CompressUtil.extractTarGz(getModelPath() + "/" + extractModelFileName, getModelPath());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes the language's model folder, then extracts <lang>.tar.gz from the model path when a
     * custom path is set, or <lang>.tar from the app assets otherwise. When no archive matches,
     * the folder stays deleted and only a log line follows.
     */
    private void unpackModel(String currentLangType) {
        // 解压目录下已存在模型 删除后解压
        cleanModelDir(currentLangType);
        try {
            String[] assets;
            // 外部路径不同 - 内部路径相同直接解压assets内模型压缩文件
            if (!getModelPath().equals(context.getExternalFilesDir(null).getPath())) {
                File extractModelDirPath = new File(getModelPath());
                File[] files = extractModelDirPath.listFiles();
                for (File file : files) {
                    // modelUnpacked is set false for each file that does not match and true at the
                    // match, where the loop ends, so its final value says whether an archive was
                    // found.
                    if (!file.getName().equals(currentLangType + ".tar.gz")) {
                        modelUnpacked = false;
                        continue;
                    }
                    System.out.println("模型资源存在 开始解压");
                    decompressTarGzFile(currentLangType + ".tar.gz");
                    System.out.println("解压完成");
                    modelUnpacked = true;
                    break;
                }
                if (!modelUnpacked) {
                    System.out.println(getModelPath() + "/目录下的模型压缩包不存在");
                }
            } else {
                assets = context.getAssets().list("");

                for (String file : assets) {
                    if (file.equals(currentLangType + ".tar")) {
                        decompressTarFromAssets(currentLangType + ".tar");
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * isFinished is not used. The listener is called without a null test, so it must be set.
     */
    private void emitRealtimeResult(String result, boolean isFinished) {
        this.listener.onRealtimeResult(result);
    }

    // 根据文件夹地址dir删除文件夹以及下面的所有文件
    private void deleteRecursively(File dir) {
        // Children go first because File.delete fails on a non-empty folder. For a missing folder,
        // listFiles gives null and only the final delete runs, which returns false.
        File[] allContents = dir.listFiles();
        if (allContents != null) {
            for (File file : allContents) {
                deleteRecursively(file);
            }
        }
        dir.delete();
    }

    /**
     * For enUS offline results, logs the request mode and, when wordInfo exists, the refText of
     * each word typed "oov" or with a non-zero fakePron, joined with "| "; a word matching both
     * appears twice. Online results, which carry isFinished true, skip the logging. Every result
     * is then forwarded, and a JSONException only cuts the logging short.
     */
    private void emitResult(String result, boolean isFinished) {
        if (LangType.enUS == this.params.getLangType()) {
            if (isFinished) {

            } else {
                try {
                    JSONObject resultJson = new JSONObject(result);
                    JSONObject innerResult = resultJson.getJSONObject("params").getJSONObject("request").getJSONObject("params");
                    String getMode = innerResult.getString("mode");
                    this.logOfflineResult(getMode, "normal", "");
                    if (!resultJson.has("wordInfo")) {
                    } else {
                        JSONArray wordInfos = resultJson.getJSONArray("wordInfo");
                        List<String> fakeRef = new ArrayList();
                        for(int i=0;i<wordInfos.length();i++) {
                            JSONObject wordInfo = wordInfos.getJSONObject(i);
                            String type = wordInfo.getString("type");
                            int fakePron = wordInfo.getInt("fakePron");
                            if("oov".equals(type)){
                                fakeRef.add(wordInfo.getString("refText"));
                            }
                            if (fakePron != 0) {
                                fakeRef.add(wordInfo.getString("refText"));
                            }
                        }
                        if (!fakeRef.isEmpty()){
                            this.logOfflineResult(getMode,"oov",TextUtils.join("| ",fakeRef));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        this.listener.onResult(result, isFinished);
    }

    /**
     * Removes model/soe/<lang> under the model path before a new extraction.
     */
    private void cleanModelDir(String extractLangType) {
        File modelDirPath = new File(getModelPath(), "model/soe/" + extractLangType);
        deleteRecursively(modelDirPath);
    }

    private void notifyStart(StartListener listener, ErrorCodes.ErrorCode error) {
        if (listener == null) {
            return;
        }
        listener.onStart(error);
    }

    /**
     * Logs the warning with the current session, mode and language, then notifies the listener.
     * Unlike the offline and online variants, it does not check cancelled.
     */
    private void reportWarning(ErrorCodes.ErrorCode err) {
        SoeLog.logWarning(context, appId, currentSessionId(), modeName(), err, params.online, params.langType);
        if (listener == null) {
            return;
        }
        listener.onWarning(currentSessionId(), err.getCode(), err.getMsg());
    }

    private String readAuthCode() {
        String authCode;
        if (isBlank(authPath)) {
            authCode = SpUtils.getString(context, "online-auth-v2-" + appId);
        } else {
            authCode = FileUtil.readFileContent(authPath, appId);
        }
        return authCode;
    }

    /**
     * Silent after a cancel. msgCode goes to the listener, while the log receives err itself.
     */
    private void reportOfflineWarning(String msgCode, ErrorCodes.ErrorCode err) {
        if (isCancelled()) {
            return;
        }
        SoeLog.logWarning(context, appId, currentSessionId(), modeName(), err, params.online, params.langType);
        if (listener == null) {
            return;
        }
        listener.onWarning(currentSessionId(), msgCode, err.getMsg());
    }

    /**
     * Form fields for startFile's upload. Each value is sent as text, e.g. a sampleRate of 16000
     * as "16000", and paramsJson is serialized whole under params.
     */
    private Map buildReportParams() {
        Map paramsMap = new HashMap<>();
        paramsMap.put("langType", params.getLangType().getValue());
        paramsMap.put("format", params.getFileFormat());
        paramsMap.put("sampleRate", params.getSampleRate() + "");
        paramsMap.put("realtime", params.isRealtime() + "");
        paramsMap.put("connti", params.getConnti() + "");
        paramsMap.put("clientData", params.getClientData());
        paramsMap.put("mini", params.getMini() + "");
        paramsMap.put("precision", params.getPrecision() + "");
        paramsMap.put("connectTimeout", params.getConnectTimeout() + "");
        paramsMap.put("responseTimeout", params.getResponseTimeout() + "");
        paramsMap.put("looseness", params.getLooseness() + "");
        paramsMap.put("scale", params.getScale() + "");
        paramsMap.put("audioUrl", params.isAudioUrl() + "");
        paramsMap.put("ratio", params.getRatioStr());
        paramsMap.put("userId", params.getUserId());
        paramsMap.put("params", params.getParamsJson().toString());
        return paramsMap;
    }

    /**
     * Like reportOfflineWarning, but logged through the online logger.
     */
    private void reportOnlineWarning(String msgCode, ErrorCodes.ErrorCode err) {
        if (isCancelled()) {
            return;
        }
        SoeLog.logOnlineWarning(context, appId, currentSessionId(), modeName(), err, params.langType);
        if (listener == null) {
            return;
        }
        listener.onWarning(currentSessionId(), msgCode, err.getMsg());
    }

    /**
     * Reads the expiry from the third |-field of the manifest's second line and decrypts it to
     * seconds; a decrypted 120 gives 120000 ms. A null or empty decryption gives -1, which the
     * callers treat as expired. A missing line, fewer than three fields, or an IOException keep
     * the built-in default.
     */
    private long readOfflineExpireTime() {
        long offlineExpireTime = 1735660799000L;
        String line = "";
        try {
            BufferedReader bufferedReaderExpireTime;
            if (!getModelPath().equals(context.getExternalFilesDir(null).getPath())) {
                bufferedReaderExpireTime = new BufferedReader(new InputStreamReader(new FileInputStream(getModelPath() + "/" + params.langType + ".txt")));
            } else {
                bufferedReaderExpireTime = new BufferedReader(new InputStreamReader(context.getAssets().open(params.langType + ".txt")));
            }
            bufferedReaderExpireTime.readLine();
            line = bufferedReaderExpireTime.readLine();
            if (line != null) {
                String[] split = line.split("\\|");
                String encryptExpireTime = "";
                if (split.length >= 3) {
                    encryptExpireTime = split[2];
                    String expireTime = EncryptUtils.decrypt("<MODEL_EXPIRY_KEY>", encryptExpireTime);
                    boolean exitTime = expireTime != null && !expireTime.isEmpty() ? true : false;
                    offlineExpireTime = exitTime ? Long.parseLong(expireTime) * 1000 : -1;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return offlineExpireTime;
    }

    private void reportWarningMessage(String code, String message) {
        reportOnlineWarning(code, ErrorCodes.newError(code, message));
    }

    /**
     * Bytes free on the data partition, computed as available blocks times block size; e.g. 1000
     * blocks of 4096 bytes give 4,096,000.
     */
    private long getFreeDiskSpace() {
        StatFs statFs = new StatFs(Environment.getDataDirectory().getPath());
        long blockSize = statFs.getBlockSizeLong();
        return statFs.getAvailableBlocksLong() * blockSize;
    }

    /**
     * Headers for startFile's upload: the stored online token as a Bearer value, plus the sdk
     * name, VERSION, the OS release and the device's Android ID.
     */
    private Map buildHeaders(Context context) {
        String token = SpUtils.getString(context, SpUtils.KEY_TOKEN + appId);
        Map headers = new HashMap<>();
        headers.put("Authorization", "Bearer " + token);
        headers.put("sdk",  "android");
        headers.put("version", VERSION);
        headers.put("os", "Android " + Build.VERSION.RELEASE);
        headers.put("deviceId", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        return headers;
    }

    /**
     * The grace period in days is the second |-field of the manifest's second line, e.g. "x|3|…"
     * gives 3. A missing line or field, unparsable text, or a read failure keep 7, and a negative
     * value becomes 7. A value of 0 grants no grace.
     */
    private int readOfflineRetryDays() {
        int offlineTryTime = 7;
        String line = "";
        try {
            BufferedReader bufferedReader;
            if (!getModelPath().equals(context.getExternalFilesDir(null).getPath())) {
                bufferedReader = new BufferedReader(new InputStreamReader(new FileInputStream(getModelPath() + "/" + params.langType + ".txt")));
            } else {
                bufferedReader = new BufferedReader(new InputStreamReader(context.getAssets().open(params.langType + ".txt")));
            }
            bufferedReader.readLine();
            if ((line = bufferedReader.readLine()) == null) return offlineTryTime;
            String[] split = line.split("\\|");
            if (split.length < 2) return offlineTryTime;
            try {
                offlineTryTime = Integer.parseInt(split[1]);
            } catch (NumberFormatException ignored) {
            }
            if (offlineTryTime < 0) {
                offlineTryTime = 7;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return offlineTryTime;
    }

    // 授权无效时清除授权码并重新授权
    private ErrorCodes.ErrorCode initModel(String appId, String appSecret, String authCode, String langType) {
        // errInvalidAuth clears the stored code and reruns authorizeWithRetry without the cache,
        // which asks the server and can come back here.
        ErrorCodes.ErrorCode err = verifyAndInitModel(appId, appSecret, authCode, langType);
        if (err.equals(ErrorCodes.errInvalidAuth)) {
            clearAuthFile();
            return authorizeWithRetry(appId, appSecret, false, langType);
        }
        return err;
    }

    /**
     * The mode as Mode.toString gives it. Read from paramsJson as text, so the errors reported for
     * a missing or unknown mode can be logged too; a missing one gives "".
     */
    private String modeName() {
        return params.getParamsJson().optString("mode").toLowerCase();
    }

    /**
     * Needs a stored auth code; without one, the callback gets errInvalidAuth at once.
     */
    private void fetchServerTimestamp(TimestampCallback callback) {
        String authCode = readAuthCode();
        if (authCode != null && !authCode.trim().isEmpty()) {
            fetchTimestampWithAuth(callback, authCode);
            return;
        }
        ErrorCodes.ErrorCode error = ErrorCodes.errInvalidAuth;
        if (callback == null) {
            return;
        }
        callback.onError(error.getCode(), error.getMsg());
    }

    /**
     * checkAuth answers asynchronously into handleTimestampResponse.
     */
    private void fetchTimestampWithAuth(TimestampCallback callback, String authCode) {
        SpeechEvalAuth.checkAuth(this, context, appId, appSecret, authCode, s -> handleTimestampResponse(callback, s));
    }

    /**
     * Removes every callback and message on the main-looper handler; timeoutTask is the only
     * runnable this class posts there.
     */
    private void cancelTimeout() {
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * HMAC-SHA1 over "appId=<id>&timestamp=<seconds>". Base64.DEFAULT ends its output with a
     * newline, which trim removes.
     */
    private String signTimestamp(String appId, long timestamp, String appSecret) {
        String data = "appId=" + appId + "&timestamp=" + timestamp;
        byte[] bytesSign = HmacSha1Signature.calculateRFC2104HMAC(data, appSecret);
        return Base64.encodeToString(bytesSign, Base64.DEFAULT).trim();
    }

    /**
     * Renames the WAV saved for the last evaluation to
     * index-refText-score-yyyyMMdd-HHmmss-online.wav, or -offline.wav when isRealtime is false.
     * The index is the number of .wav files already in its folder, this one included, and offline
     * results carry the fields inside "result". Example: three WAVs, refText "hello" and overall
     * 85.5 give "3-hello-85.5-<time>-online.wav". A result without an overall score ends the
     * method without renaming.
     */
    private void renameWavByResult(String res, boolean isRealtime) {
        try {
            JSONObject obj = new JSONObject(res);
            if (!isRealtime) {
                obj = obj.getJSONObject("result");
            }
            String refText = "";
            if (obj.has("refText")) {
                refText = obj.getString("refText");
            }
            double score = obj.getDouble("overall");
            // A null path means saveWavFile has not recorded a file while renaming was enabled.
            if (pendingRenamePath == null) return;
            File path = new File(pendingRenamePath);
            if (!path.exists()) return;
            File parentDir = path.getParentFile();
            String[] filesList = parentDir.list(new FilenameFilter() {
                @Override
                public boolean accept(File parent, String name) {
                    return name.endsWith(".wav");
                }
            });
            int index = filesList.length;
            String today = new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date());
            StringBuilder base = new StringBuilder();
            base.append(index).append("-").append(refText).append("-").append(score).append("-").append(today).append("-");
            if (isRealtime == false) {
                base.append("offline");
            } else {
                base.append("online");
            }
            base.append(".wav");
            String newfilename = base.toString();
            File audioNewPath = new File(path.getParentFile(), newfilename);
            path.renameTo(audioNewPath);
        } catch (JSONException ignored) {
        }
    }

    /**
     * Milliseconds since the epoch when the grace period began, or 0 after resetOfflineStartTime.
     */
    private long readOfflineStartTime() {
        long offlineStartTime = SpUtils.getLong(context, "soe-offline-start-time");
        return offlineStartTime;
    }

    /**
     * The session id for logs and callbacks: sessionId online, which becomes the server's task id
     * once the task starts, and the native session id offline.
     */
    String currentSessionId() {
        return params.isOnline() ? sessionId : offlineSessionId;
    }

    private void saveAuthCode(String appId, String code) {
        if (isBlank(authPath)) {
            SpUtils.save(context, "online-auth-v2-" + appId, code);
        } else {
            FileUtil.createFileAndWrite(authPath, appId, code);
        }
    }

    /**
     * Callbacks for the online session. Errors stop the recorder and end the evaluation. Codes
     * 11019, 11018, 11002 and 11004 also request a new token in the background with a signed body,
     * 11007 clears the stored token, and 23112 is reported as errOnlineTimeout. Results are
     * ignored after a cancel, and warnings 23108 and 23102 end recording without sending a stop.
     */
    private EvalSession.ResultHandler createWsListener() {
        return new EvalSession.ResultHandler() {
            @Override
            public void onTaskStarted(String taskId) {
                // From here on, currentSessionId returns the server's task id instead of the local
                // UUID.
                sessionId = taskId;
                if (listener != null) {
                    listener.onWsStart(taskId);
                }
            }

            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(String code, String msg) {
                recording = false;
                stopRecorder(false);
                setEvaluating(false);
                cancelTimeout();
                // Whole seconds; the same value is signed by signTimestamp.
                long timestamp = System.currentTimeMillis() / 1000;

                JSONObject body = new JSONObject();
                try {
                    body.put("sdk", "android");
                    body.put("timestamp", timestamp);
                    String signature = signTimestamp(appId, timestamp, appSecret);
                    body.put("signature", signature);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The token request runs in the background; the error below is reported without
                // waiting for it.
                if ("11019".equals(code) || "11018".equals(code) || "11002".equals(code) || "11004".equals(code) ) {
                    HttpUtils.postJson(Constants.getTokenUrl() + "/" + appId, body.toString(), null, new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            try {
                                Thread.sleep(3000);
                            } catch (InterruptedException ex) {
                                ex.printStackTrace();
                            }
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            Rsp rsp = new Rsp();
                            String body = response.body().string();
                            // The raw reply is stored before parsing, so doInit finds a token JSON
                            // entry and skips fetching even when parsing fails.
                            SpUtils.save(context, SpUtils.KEY_TOKEN_JSON + appId, body);
                            try {
                                JSONObject jsonObject = new JSONObject(body);
                                String status = jsonObject.getString("status");
                                String message = jsonObject.getString("message");
                                rsp.setStatus(status);
                                rsp.setMessage(message);
                                Rsp.DataBean dataBean = new Rsp.DataBean();
                                if (jsonObject.has("data")) {
                                    // When data is a JSON null, the DataBean stays empty and its
                                    // token is still saved.
                                    if(!jsonObject.get("data").toString().equals("null")){
                                        JSONObject data = jsonObject.getJSONObject("data");
                                        dataBean.setAppId(data.getString("appId"));
                                        dataBean.setToken(data.getString("token"));
                                        dataBean.setExpireTime(data.getInt("expireTime"));
                                        dataBean.setCurrentTime(data.getInt("currentTime"));
                                    }
                                    rsp.setData(dataBean);
                                    SpUtils.save(context, SpUtils.KEY_TOKEN + appId, dataBean.getToken());
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            if (!"00000".equals(rsp.getStatus())) {
                                String status = rsp.getStatus();
                                if (status != null) {
                                    switch (status) {
                                        case "11011":
                                            rsp.setMessage(ErrorCodes.errTokenSignature.getMsg());
                                            break;
                                        case "11012":
                                            rsp.setMessage(ErrorCodes.errTokenAppIdDisabled.getMsg());
                                            break;
                                        case "11013":
                                            rsp.setMessage(ErrorCodes.errTokenAppIdError.getMsg());
                                            break;
                                        case "11014":
                                            rsp.setMessage(ErrorCodes.errTokenError.getMsg());
                                            break;
                                        case "11015":
                                            rsp.setMessage(ErrorCodes.errTokenInvalidTime.getMsg());
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                        }
                    });
                }
                if ("11007".equals(code)) {
                    // 无效的token
                    clearToken();
                }
                // 23112 is reported with errOnlineTimeout's own code and message; recording was
                // already cleared above.
                boolean isOnlineTimeOut = "23112".equals(code);
                if (isOnlineTimeOut) {
                    ErrorCodes.ErrorCode err = ErrorCodes.errOnlineTimeout;
                    reportOnlineErrorMessage(err.getCode(), err.getMsg());
                } else {
                    recording = false;
                    reportOnlineErrorMessage(code, msg);
                }
            }

            @Override
            public void onRealtimeResult(String res) {
                // Also clears recording, so start(Recorder) accepts a new call afterwards.
                if (cancelled) return;
                recording = false;
                SpeechEval.this.emitRealtimeResult(res, true);
                if (!renameWavFileEnabled) return;
                renameWavByResult(res,true);
            }

            @Override
            public void onResult(String res) {
                if (cancelled) return;
                recording = false;
                SpeechEval.this.emitResult(res, true);
                if (!renameWavFileEnabled) return;
                renameWavByResult(res,true);
            }

            @Override
            public void onWarning(String code, String message) {
                reportWarningMessage(code, message);
                // For 23108 and 23102 the recorder is stopped, and serverStopped makes
                // finishSending skip its stop request when onStop arrives.
                if (code.equals("23108") || code.equals("23102")) {
                    recording = false;
                    serverStopped = true;
                    stopRecorder(false);
                    setEvaluating(false);
                    cancelTimeout();
                }
            }
        };
    }

    /**
     * Milliseconds since the epoch; readOfflineStartTime reads it back for the elapsed-days check.
     */
    private void saveOfflineStartTime() {
        long offlineStartTime = System.currentTimeMillis();
        SpUtils.save(context, "soe-offline-start-time", offlineStartTime);
    }

    /**
     * Checks and then loads one language's offline model. version.txt must exist, its version must
     * equal the manifest's first line, and the folder listing must equal the manifest's path|size
     * entries; each failure reports its own errInitModel error. The native loader's answer is then
     * mapped by type and code. errInvalidMachine and errInvalidTime rerun authorizeWithRetry
     * without the cache, and every other error is reported and returned.
     */
    private ErrorCodes.ErrorCode verifyAndInitModel(String appId, String appSecret, String authCode, String langType) {
        File file = new File(getModelPath() + "/model/soe/" + langType + "/version.txt");
        if (!file.exists()) {
            ErrorCodes.ErrorCode err = ErrorCodes.errInitModel_ModelOrConfigFileDoseNotExist8;
            reportOfflineError(err);
            return err;
        }
        try {
            BufferedReader bufferedReaderNew = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
            String oldVersion = bufferedReaderNew.readLine();
            bufferedReaderNew.close();
            // The Chinese tag stores the version as znModelVer, and any other tag as enModelVer.
            if(langType == LangType.zhHans.value) {
                params.setZnModelVer(oldVersion);
            }else {
                params.setEnModelVer(oldVersion);
            }
            BufferedReader bufferedReaderOld;
            // 外部路径不同 - 内部路径相同直接读取
            if (!getModelPath().equals(context.getExternalFilesDir(null).getPath())) {
                bufferedReaderOld = new BufferedReader(new InputStreamReader(new FileInputStream(getModelPath()+"/"+langType +".txt")));
            }else {
                bufferedReaderOld = new BufferedReader(new InputStreamReader(context.getAssets().open(langType + ".txt")));
            }

            String line = bufferedReaderOld.readLine();
            String equalVersion = line;
            // 比较模型版本
            if (!equalVersion.equals(oldVersion)) {
                bufferedReaderOld.close();
                ErrorCodes.ErrorCode err = ErrorCodes.errInitModel_ModelOrConfigFileDoseNotExist6;
                reportOfflineError(err);
                return err;
            }
            // 版本号一致 比较文件
            Map modelFileMap = new LinkedHashMap();
            line = bufferedReaderOld.readLine();
            while (line != null) {
                if (!line.startsWith("model")) {
                    line = bufferedReaderOld.readLine();
                    continue;
                }
                String[] split1 = line.split("\\|");
                String modelFilesKey = split1[0];
                String modelFilesValue = split1[1];
                modelFileMap.put(modelFilesKey , modelFilesValue);
                line = bufferedReaderOld.readLine();
            }
            bufferedReaderOld.close();
            File modelFileCompare = new File(getModelPath(),"model/soe/" + langType );
            Map compareResultMap = collectModelFiles(modelFileCompare);
            if (!compareResultMap.equals(modelFileMap)) {
                Set<String> keySet = compareResultMap.keySet();
                for (String key: keySet){
                    String targetFileSize = (String) compareResultMap.get(key);
                    String compareFileSize = (String) modelFileMap.get(key);
                    String msg = "";
                    if (targetFileSize.equals(compareFileSize)) {
                        continue;
                    } else{
                        msg = "比较不通过文件地址" + key + " - 目标文件："+ targetFileSize + " - 比对文件：" + compareFileSize;
                    }
                    Log.i("comparison model",msg);
                }
                ErrorCodes.ErrorCode err = ErrorCodes.errInitModel_ModelOrConfigFileDoseNotExist5;
                reportOfflineError(err);
                return err;
            }
            Log.i("comparison model","模型比对通过，准备加载模型");
        } catch (IOException e) {
            e.printStackTrace();
            ErrorCodes.ErrorCode err = ErrorCodes.errInitModel_ModelOrConfigFileDoseNotExist7;
            reportOfflineError(ErrorCodes.newError(err,""+ this.params.langType));
            return err;
        }
        // 调起初始化 加载模型接口
        String offlineRequestParams = requestAuthToken(this.context, getModelPath(), langType, authCode);
        // Code 0 means the model loaded; -90, -91 and -11111 are mapped before the type field is
        // read.
        int errCode = JsonUtils.readInt(offlineRequestParams, "code");
        if (errCode == 0) return ErrorCodes.success;
        if (errCode == -90) {
            ErrorCodes.ErrorCode err = ErrorCodes.errInitModel_ModelOrConfigFileDoseNotExist4;
            reportOfflineError(err);
            return err;
        }
        if (errCode == -91) {
            ErrorCodes.ErrorCode err = ErrorCodes.errInitModel_ModelOrConfigFileDoseNotExist;
            reportOfflineError(ErrorCodes.newError(err, "initModelSession - " + this.params.langType));
            return err;
        }
        if (errCode == -11111) {
            ErrorCodes.ErrorCode err = ErrorCodes.errInitModelOutJsonSize;
            reportOfflineError(ErrorCodes.newError(err, "initModelSession - " + this.params.langType));
            return err;
        }
        // 根据类型&错误码 拼装出新错误回调
        String type = JsonUtils.readString(offlineRequestParams, "type");
        String msg = JsonUtils.readString(offlineRequestParams, "msg");
        String operation;
        ErrorCodes.ErrorCode err = null;
        // type names the native stage that failed: "model" is logged as soe_init_model and
        // "session" as soe_init_session, while any other type is reported without an operation.
        switch (type) {
            case "model":
                switch (errCode) {
                    case -40010:
                        err = ErrorCodes.errInvalidMachine;
                        break;
                    case -40006:
                    case -40002:
                    case -40001:
                        err = ErrorCodes.errInvalidAuth;
                        break;
                    case -40005:
                        err = ErrorCodes.errInvalidTime;
                        break;
                    case -32767:
                        err = ErrorCodes.errInitModelOutJsonSize;
                        break;
                    case -11002:
                        err = ErrorCodes.errInternalInitModelParamAbsent;
                        break;
                    case -11000:
                        err = ErrorCodes.errInvalidModel;
                        break;
                    case -10000:
                        err = ErrorCodes.newError(ErrorCodes.errInitModel_ModelOrConfigFileDoseNotExist9, msg);
                        break;
                    default:
                        break;
                }
                operation = "soe_init_model";
                break;
            case "session":
                operation = "soe_init_session";
                switch (errCode) {
                    case -32767:
                        err = ErrorCodes.errInitSessionOutJsonSize;
                        break;
                    case -11002:
                        err = ErrorCodes.errInternalInitSessionParamAbsent;
                        break;
                    case -11000:
                        err = ErrorCodes.errInternalInitSessionModelNotLoaded;
                        break;
                    case -10002:
                        err = ErrorCodes.errInternalInitSessionExceedMax;
                        break;
                    default:
                        break;
                }
                break;
            default:
                operation = null;
                break;
        }
        // 无法对照的错误码，拼装原错误码
        if (err == null) {
            err = ErrorCodes.newError(errCode, msg);
        }
        // 模型文件过期 或者 无效设备 更换authCode重新调用模型文件
        if (!err.equals(ErrorCodes.errInvalidMachine) && !err.equals(ErrorCodes.errInvalidTime)) {
            if (operation == null) {
                reportOfflineError(err);
            } else {
                reportErrorWithCode(err, operation, errCode, msg);
            }
            return err;
        }
        return authorizeWithRetry(appId, appSecret, false, langType);
    }

    /**
     * Returns true after reporting a start error. When saving is on and audioSavePath is an
     * existing directory, it refuses with errInvalidAudioPath, because saveWavFile writes to that
     * path as a file. Otherwise it runs validateParams and turns any error JSON into an error,
     * also setting startFailed. The error goes to the StartListener and through
     * reportOfflineError, whichever mode is active.
     */
    private boolean handleParamError(StartListener listener) {
        ErrorCodes.ErrorCode error;
        if (!saveAudio || audioSavePath == null || audioSavePath.trim().length() == 0 || !new File(audioSavePath).isDirectory()) {
            String jsonErr = validateParams();
            if (jsonErr.isEmpty()) {
                return false;
            }
            startFailed = true;
            String code = JsonUtils.readString(jsonErr, "code");
            String message = JsonUtils.readString(jsonErr, "msg");
            error = ErrorCodes.newError(code, message);
        } else {
            error = ErrorCodes.errInvalidAudioPath;
        }
        notifyStart(listener, error);
        reportOfflineError(error);
        return true;
    }

    /**
     * The common start for every entry point. Params are checked before the evaluating guard, so a
     * second call with bad params still reports; while an evaluation runs, the call returns
     * without telling the listener. It then resets the per-evaluation flags, makes a new UUID
     * session id, and starts online or offline.
     */
    private void startEvaluation(boolean needStart, StartListener listener) {
        this.errorReported = false;
        this.serverStopped = false;
        ErrorCodes.ErrorCode error = checkParamsJson();
        if (error != null) {
            if (listener != null) {
                listener.onStart(error);
            }
            reportErrorByMode(error);
            return;
        }
        if (evaluating) {
            SoeTestLog.log("ws-eval.start", "startCalled,return...");
            return;
        }
        setEvaluating(true);
        SoeTestLog.log("eval.start", "");
        // needStart is true only when called from a recorder's onStart, so file and feed starts
        // keep started false and skip PCM saving.
        started = needStart;
        sessionId = UUID.randomUUID().toString();
        pcmReady = false;
        audioTooLong = false;
        cancelled = false;
        finished = false;
        startFailed = false;
        if (params.online) {
            startOnline(listener);
        } else {
            startOffline(listener);
        }
    }

    /**
     * Starts the recorder. The evaluation itself begins only when the recorder calls onStart,
     * which runs startEvaluation(true) and stops the recorder again if the start fails. Each
     * buffer is fed and also passed to onGetAudio. On onStop, a connection that is not yet open is
     * paused, a failed offline start only clears state, and otherwise finishSending asks for the
     * result unless the online session is already closed.
     */
    private void startRecording(Recorder recorder, StartListener listener) {
        cancelled = false;
        recording = true;
        serverStopped = false;
        recorder.start(new Recorder.Listener() {
            // Stays false until handleStart sees success; onStop reads it for the offline case.
            private boolean startOk;

            private void handleStart(StartListener listener, ErrorCodes.ErrorCode error) {
                String errCode = error.getCode();
                if (listener != null) {
                    listener.onStart(error);
                }
                // "00000" is the success code, the same text that doInit compares with.
                startOk = errCode.equals("00000");
                if (!startOk) {
                    stopRecorderSafely();
                    recording = false;
                    recordingStarted = false;
                }
            }

            @Override
            public void getData(byte[] data, int len) {
                try {
                    SpeechEval.this.feed(data);
                } catch (OutOfMemoryError e) {
                    System.gc();
                    System.out.println("发生了getData OutOfMemoryError：" + e.getMessage());
                }
                Listener eventListener = SpeechEval.this.listener;
                if (eventListener != null) {
                    eventListener.onGetAudio(data);
                }
            }

            @Override
            public void onStart() {
                Listener eventListener = SpeechEval.this.listener;
                if (eventListener != null) {
                    eventListener.onStartRecording();
                }
                SpeechEval.this.recordingStarted = true;
                SpeechEval.this.startEvaluation(true, error -> handleStart(listener, error));
                SoeTestLog.log("ws-Recorder", "onStart");
            }

            @Override
            public void onStop() {
                // If the online connection is still not open when recording ends, the session is
                // set paused.
                if (wsClient.getReadyState() != null) {
                    if (wsClient.getReadyState() == SoeOkhttpWsClient.ReadyStates.NOT_YET_CONNECTED) {
                        wsClient.setPaused(true);
                    }
                }
                SoeTestLog.log("Recorder,onStop", "");
                // A failed offline start ends here without finishSending, clearing evaluating and
                // recordingStarted.
                if (!params.online && !startOk) {
                    setEvaluating(false);
                    recordingStarted = false;
                    return;
                }
                if (!(wsClient.getReadyState() == SoeOkhttpWsClient.ReadyStates.CLOSED && params.online)) {
                    finishSending();
                }
                recordingStarted = false;
                // recorder here is the start parameter, which shadows the field of the same name.
                if (recorder != null) {
                    recorder.release();
                }
            }
        });
    }

    private boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }

    /**
     * .txt files count as well, so clearAudioFiles deletes them from output too.
     */
    private static boolean isAudioFile(File file) {
        String name = file.getName();
        return name.endsWith(".wav") || name.endsWith(".pcm") || name.endsWith(".txt");
    }

    /**
     * Stops the recorder field without touching recording or cancelled; an IllegalStateException
     * is printed and ignored.
     */
    private void stopRecorderSafely() {
        if (recorder != null) {
            try {
                recorder.stop();
            } catch (IllegalStateException e) {
                System.out.println("recorder.stop1 IllegalStateException：" + e.getMessage());
            }
        }
    }

    private void notifyStopSending() {
        if (listener != null) {
            listener.onStopSending();
        }
    }

    /**
     * A timestamp ends the request. Codes -40010 and -40005 fetch a new auth code and ask again,
     * and -40006, -40001 and any other code give errInvalidAuth.
     */
    private void handleTimestampResponse(TimestampCallback callback, String resultJson) {
        try {
            JSONObject obj = new JSONObject(resultJson);
            if (obj.has("timestamp")) {
                if (callback != null) {
                    callback.onTimestamp(obj.getLong("timestamp"));
                }
                return;
            }
            int errCode = obj.getInt("error_code");
            switch (errCode) {
                case -40010:
                case -40005:
                    // requestAuth blocks this callback's thread until a new code arrives, and then
                    // the check runs again with that code.
                    OnlineAuthResult result = requestAuth(appId, appSecret, false, false, null);
                    fetchTimestampWithAuth(callback, result.authCode);
                    break;
                case -40006:
                case -40001:
                default:
                    ErrorCodes.ErrorCode error = ErrorCodes.errInvalidAuth;
                    if (callback != null) {
                        callback.onError(error.getCode(), error.getMsg());
                    }
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on init's worker thread and blocks on network and file work. It needs a listener and
     * rejects a blank appId or secret, and when English and Chinese are both offline or both mixed
     * it checks free space; then it handles English, Chinese and Japanese in that order. err keeps
     * the last step's result. Init reports success when any step succeeded and the last error
     * otherwise; with every setting None, nothing is reported and initialized stays false.
     */
    private void doInit(String initAppId, String initAppSecret, String initUserId) {
        if (listener == null) {
            return;
        }
        errorReported = false;
        appSecret = initAppSecret;
        appId = initAppId;
        params.setUserId(initUserId);
        this.sessionId = UUID.randomUUID().toString();
        boolean none = isBlank(initAppId) || isBlank(initAppSecret);
        List<ErrorCodes.ErrorCode> authList = new ArrayList<>();
        if (none) {
            ErrorCodes.ErrorCode errOnlineAppId = ErrorCodes.newError(ErrorCodes.errOnlineParamAbsent, "appId/appSecret不能为空");
            if (listener != null) {
                try {
                    listener.engineInitState(errOnlineAppId.getCode(), errOnlineAppId.getMsg());
                } catch (NullPointerException ignored) {
                }
            }
            return;
        }
        if ((initSettingEn.equals(InitSettingOnline.OraloffLine) && initSettingZn.equals(InitSettingOnline.OraloffLine))
                || (initSettingEn.equals(InitSettingOnline.OralTypeMixed) && initSettingZn.equals(InitSettingOnline.OralTypeMixed))) {
            // Requires 100,000,000 free bytes, about 95 MiB.
            if (getFreeDiskSpace() < 100000000L) {
                ErrorCodes.ErrorCode err = ErrorCodes.errNoEnoughSpace;
                if (listener == null) {
                    return;
                }
                if (listener != null){
                    try {
                        listener.engineInitState(err.getCode(), err.getMsg());
                    }catch (NullPointerException ignored) {
                    }
                }
                return;
            }
        }
        ErrorCodes.ErrorCode err = null;
        // 英文
        String tokenJsonEn = SpUtils.getString(context, SpUtils.KEY_TOKEN_JSON + appId);
        InitSettingOnline initSettingEn = this.initSettingEn;
        // 在线
        if (initSettingEn.equals(InitSettingOnline.OralOnLine)) {
            if (tokenJsonEn.isEmpty()){
                err = fetchOnlineToken(appId, appSecret, InitEvaluateLanguage.InitenUS.value);
            } else {
                err = ErrorCodes.success;
            }
            authList.add(err);
        }
        // 离线
        if (initSettingEn.equals(InitSettingOnline.OraloffLine) && initPending) {
            initPending = false;
            prepareModel(LangType.enUS.value);
            err = authorizeWithRetry(appId, appSecret, true, InitEvaluateLanguage.InitenUS.value);
            initPending = true;
            enUsInitDone = true;
            authList.add(err);
        }
        // 在线混离线
        if (initSettingEn.equals(InitSettingOnline.OralTypeMixed)) {
            if (tokenJsonEn.isEmpty()){
                err = fetchOnlineToken(appId, appSecret, InitEvaluateLanguage.InitenUS.value);
            } else {
                err = ErrorCodes.success;
            }
            authList.add(err);
            if (initPending) {
                initPending = false;
                prepareModel(LangType.enUS.value);
                err = authorizeWithRetry(appId, appSecret, true, InitEvaluateLanguage.InitenUS.value);
                // Only a 00000 result marks the mixed-mode language ready for wsClient.start.
                if (err.getCode().equals("00000")) {
                    initOralTypeMixedEn = true;
                }
                initPending = true;
                enUsInitDone = true;
                authList.add(err);
            }
        }

        // 中文
        String tokenJsonZn = SpUtils.getString(context, SpUtils.KEY_TOKEN_JSON + appId);
        InitSettingOnline initSettingZn = this.initSettingZn;
        if (initSettingZn.equals(InitSettingOnline.OralOnLine)) {
            if (tokenJsonZn.isEmpty()) {
                err = fetchOnlineToken(appId, appSecret, InitEvaluateLanguage.InitzhHans.value);
            } else {
                err = ErrorCodes.success;
            }
            authList.add(err);
        }

        if (initSettingZn.equals(InitSettingOnline.OraloffLine) && initPending) {
            initPending = false;
            prepareModel(LangType.zhHans.value);
            err = authorizeWithRetry(appId, appSecret, true, InitEvaluateLanguage.InitzhHans.value);
            initPending = true;
            zhInitDone = true;
            authList.add(err);
        }

        if (initSettingZn.equals(InitSettingOnline.OralTypeMixed)) {
            if (tokenJsonZn.isEmpty()){
                err = fetchOnlineToken(appId, appSecret, InitEvaluateLanguage.InitzhHans.value);
            } else {
                err = ErrorCodes.success;
            }
            authList.add(err);
            if (initPending) {
                initPending = false;
                prepareModel(LangType.zhHans.value);
                err = authorizeWithRetry(appId, appSecret, true, InitEvaluateLanguage.InitzhHans.value);
                if (err.getCode().equals("00000")) {
                    initOralTypeMixedZn = true;
                }
                initPending = true;
                zhInitDone = true;
                authList.add(err);
            }
        }

        // 日文
        String tokenJsonJa = SpUtils.getString(context, SpUtils.KEY_TOKEN_JSON + appId);
        InitSettingOnline initSettingJa = this.initSettingJa;
        if (initSettingJa.equals(InitSettingOnline.OralOnLine)) {
            if (tokenJsonJa.isEmpty()){
                err = fetchOnlineToken(appId, appSecret, InitEvaluateLanguage.InitjaJP.value);
            } else {
                err = ErrorCodes.success;
            }
            authList.add(err);
        }

        if (err != null) {
            // Tests the list's text form, so success is reported when any entry's text contains
            // the success code's text; e.g. [timeout, success] reports success.
            boolean contains = authList.toString().contains(ErrorCodes.success.toString());
            SpeechEval.this.initialized = true;
            if (contains) {
                if (listener == null) {
                    return;
                }
                try {
                    listener.engineInitState(ErrorCodes.success.getCode(), ErrorCodes.success.getMsg());
                } catch (NullPointerException ignored){
                }
            } else {
                if (listener == null) {
                    return;
                }
                try {
                    listener.engineInitState(err.getCode(), err.getMsg());
                } catch (NullPointerException ignored){
                }
            }
        }
    }

    /**
     * Decides on the first queued auth result. Success resets the grace start and loads the model
     * with an empty code. A failure after the grace days, with 0 days granted, or at or past the
     * expiry returns an error: 11111 as errNetwork, 12101 as errInvalidAuth, and others unchanged.
     * Within grace, 12191–12195 are returned directly, and any other code triggers a new fetch
     * that is checked the same way.
     */
    private ErrorCodes.ErrorCode retryAuth(String appId, String appSecret, List<ErrorCodes.ErrorCode> authCodeList, boolean onlyCheck, String langType) {
        ErrorCodes.ErrorCode authCode = null;
        // Every caller passes a list with one element, so the loop takes it at once.
        while(true){
            if (!authCodeList.isEmpty()){
                authCode = authCodeList.remove(0);
                break;
            }
        }
        if (authCode.equals(ErrorCodes.success)) {
            resetOfflineStartTime();
            return initModel(appId, appSecret, "", langType);
        }
        int offlineTryTime = readOfflineRetryDays();
        long offlineStartTime = readOfflineStartTime();
        long offlineNowTime = System.currentTimeMillis();
        // With no start time stored (0), elapsed days are counted from the epoch itself, far past
        // the default grace of 7, so the failure is returned.
        float currentTimeEffectiveDays = (offlineNowTime - offlineStartTime) / 1000L / 3600.0f / 24.0f;
        long offlineExpireTime = readOfflineExpireTime();
        // An expiry of -1 makes now >= expiry true, so an unreadable expiry counts as passed.
        if (currentTimeEffectiveDays >= offlineTryTime || offlineTryTime == 0 || offlineNowTime >= offlineExpireTime ) {
            if ("11111".equals(authCode.getCode())) {
                return ErrorCodes.errNetwork;
            } else if ("12101".equals(authCode.getCode())) {
                return ErrorCodes.errInvalidAuth;
            } else {
                return authCode;
            }
        }
        switch (authCode.getCode()) {
            case "12191":
            case "12192":
            case "12193":
            case "12194":
            case "12195":
                return authCode;
            default:
                authCode = fetchAuthToken(appId, appSecret, onlyCheck);
                authCodeList = new ArrayList<>();
                authCodeList.add(authCode);
                return retryAuth(appId, appSecret, authCodeList, onlyCheck, langType);
        }
    }

    /**
     * Runs on the main thread when no offline result arrived within responseTimeout seconds. It
     * reports errTimeout only when a listener is set, and it always sets finished, so a late
     * result is dropped.
     */
    private void onTimeout() {
        if (listener != null) {
            recording = false;
            setEvaluating(false);
            reportErrorByMode(ErrorCodes.errTimeout);
        }
        finished = true;
    }

    /**
     * Builds errOfflineParam with ":<param>" appended to its message, and sends it down the
     * warning path for the active mode.
     */
    private void warnOfflineParam(String param) {
        ErrorCodes.ErrorCode error = ErrorCodes.errOfflineParam;
        ErrorCodes.ErrorCode err = new ErrorCodes.ErrorCode(error.getCode(), error.getMsg() + ":" + param);
        if (params.online) {
            reportOnlineWarning(err.getCode(), err);
        } else {
            reportOfflineWarning(err.getCode(), err);
        }
    }

    /**
     * Same steps as onPlaybackPrepared; used by the no-argument playback.
     */
    private void startPlayback(MediaPlayer player) {
        mediaPlayer.start();
        notPlaying = false;
        if (playBackListener != null) {
            playBackListener.startPlayBack();
        }
    }

    /**
     * The online counterpart of warnOfflineParam, using errOnlineParam's code.
     */
    private void warnOnlineParam(String param) {
        ErrorCodes.ErrorCode error = ErrorCodes.errOnlineParam;
        ErrorCodes.ErrorCode err = new ErrorCodes.ErrorCode(error.getCode(), error.getMsg() + ":" + param);
        if (params.online) {
            reportOnlineWarning(err.getCode(), err);
        } else {
            reportOfflineWarning(err.getCode(), err);
        }
    }

    /**
     * Same steps as onPlaybackCompleted; used by the no-argument playback.
     */
    private void releasePlayer(MediaPlayer player) {
        if (playBackListener != null) {
            playBackListener.stopPlayBack();
        }
        mediaPlayer.release();
        mediaPlayer = null;
        notPlaying = true;
    }

    /**
     * Chooses the session id by the offline field, not by params.online, which is passed on to the
     * log as the mode flag.
     */
    void logEvaluationError(ErrorCodes.ErrorCode err, String requestLog, boolean online) {
        if (!offline) {
            SoeLog.logError(context, appId, sessionId, modeName(), requestLog, err, online, params.langType);
        } else {
            SoeLog.logError(context, appId, offlineSessionId, modeName(), requestLog, err, online, params.langType);
        }
    }

    void logOfflineResult(String mode, String type, String message) {
        SoeLog.offlineResult(context, appId, currentSessionId(), mode, type, message, params.langType);
    }

    void logOnlineError(ErrorCodes.ErrorCode err) {
        SoeLog.onlineError(context, appId, currentSessionId(), modeName(), err, params.langType);
    }

    /**
     * Starts an offline evaluation: parameters first, then the config file of the language's
     * model, then the native session. Codes 0 and -20101 succeed. errInvalidMachine and
     * errInvalidTime fetch a new auth code and run startOffline again, and any other failure is
     * reported as soe_reset_session. onWsStart fires with the offline session id before the code
     * is checked, and without a Listener the method returns before telling the StartListener.
     */
    void startOffline(StartListener listener) {
        if (handleParamError(listener)) {
            offline = false;
            return;
        }
        ErrorCodes.ErrorCode error = null;
        String firstLine = FileReadUtils.readFirstLine(getModelPath() + "/model/soe/" + params.langType + "/config");
        // A null first line is reported with the step name and language appended, and the
        // StartListener gets the step name only.
        if (firstLine == null) {
            error = ErrorCodes.errInitModel_ModelOrConfigFileDoseNotExist;
            reportOfflineError(ErrorCodes.newError(error, "offlineDoStart - " + params.langType));
            error = ErrorCodes.newError(error, "offlineDoStart");
        } else {
            String result = buildRequestParams();
            offline = true;
            sentBytes = 0;
            noAudioSent = false;
            int resultCode = JsonUtils.readInt(result, "code");
            Listener eventListener = this.listener;
            if (eventListener == null) {
                return;
            }
            eventListener.onWsStart(currentSessionId());
            if (resultCode != 0 && resultCode != -20101) {
                String message = JsonUtils.readString(result, "msg");
                switch (resultCode) {
                    case -40010:
                        error = ErrorCodes.errInvalidMachine;
                        break;
                    case -40006:
                    case -40002:
                    case -40001:
                        error = ErrorCodes.errInvalidAuth;
                        break;
                    case -40005:
                        error = ErrorCodes.errInvalidTime;
                        break;
                    case -32768:
                        error = ErrorCodes.errInternalResetSessionInvalidMode;
                        break;
                    case -32767:
                    case -11111:
                        error = ErrorCodes.errInternalResetSessionOutJsonSize;
                        break;
                    case -11003:
                        error = ErrorCodes.errInternalTextTooLong;
                        break;
                    case -11002:
                        error = ErrorCodes.errInternalResetSessionInvalidParam;
                        break;
                    case -11000:
                        error = ErrorCodes.errInternalTextEmpty;
                        break;
                    case -10005:
                        error = ErrorCodes.errInitSession_InvalidModel;
                        break;
                    default:
                        break;
                }
                if (error == null) {
                    error = ErrorCodes.newError(resultCode, message);
                }
                // A machine or time error fetches a fresh code through requestAuth, which blocks,
                // and then restarts this method from the parameter check.
                if (error.equals(ErrorCodes.errInvalidMachine) || error.equals(ErrorCodes.errInvalidTime)) {
                    OnlineAuthResult authResult = requestAuth(appId, appSecret, false, false, null);
                    authCode = authResult.authCode;
                    startOffline(listener);
                    return;
                } else {
                    reportErrorWithCode(error, "soe_reset_session", resultCode, message);
                    notifyStart(listener, error);
                    return;
                }
            }
            error = ErrorCodes.success;
        }
        notifyStart(listener, error);
    }

    /**
     * Sends a buffer to the native engine and decodes its error_code; an empty answer or code 0
     * means all is well. -11003 takes the too-long path, -11009 only warns, and -11008 warns and
     * stops. -32767, -11111 and -11002 stop the evaluation and then report, and any other code is
     * reported under the soe_set_data operation.
     */
    void feedOffline(byte[] data) {
        sentBytes += data.length;
        String result = processOfflineAudio(data);
        if (throttleFeed) {
            int delay = data.length / 32;
            try {
                Thread.sleep(delay);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (result.isEmpty()) {
            return;
        }
        int errorCode = JsonUtils.readInt(result, "error_code");
        if (errorCode == 0) {
            return;
        }
        String message = JsonUtils.readString(result, "message");
        ErrorCodes.ErrorCode err = null;
        switch (errorCode) {
            case -10005:
                if (message.contains("Failed to set data to frontend")) {
                    err = ErrorCodes.errInternalSetDataErr1;
                } else if (message.contains("Failed to calc prob")) {
                    err = ErrorCodes.errInternalSetDataErr2;
                } else {
                    err = ErrorCodes.newError(errorCode, message);
                }
                break;
            case -32767:
            case -11111:
                err = ErrorCodes.errInternalSetDataOutJsonSize;
                stop();
                break;
            case -11002:
                err = ErrorCodes.errInternalSetDataParam;
                stop();
                break;
        }
        if (err == null) {
            err = ErrorCodes.newError(errorCode, message);
        }
        if (errorCode == -11003) {
            onAudioTooLong();
            cancelTimeout();
            return;
        } else if (errorCode == -11009) {
            reportWarning(ErrorCodes.errInternalSetDataMaxP);
            return;
        } else if (errorCode == -11008) {
            reportWarning(ErrorCodes.errInternalSetDataMaxS);
            stop();
            return;
        }
        reportErrorWithCode(err, "soe_set_data", errorCode, message);
    }

    /**
     * Asks the native engine for the final result. The WAV is saved just before the result is
     * handled, so renaming can find it; the result then goes through handleResult and gets the
     * offline name ending.
     */
    void stopOfflineEngine() {
        engine.fetchResult(this, saveAudio, params.langType, params.sampleRate, new SpeechEvalSession.ResultCallback() {
            @Override
            public void onNotStarted() {
                if (!started) {
                    ErrorCodes.ErrorCode err = ErrorCodes.errInvokeOrder;
                    reportOfflineError(ErrorCodes.newError(err.getCode(), err.getMsg() + ":stop前未调用start"));
                }
                cancelTimeout();
            }

            @Override
            public void onFetching() {
                Listener eventListener = listener;
                if (eventListener == null) {
                    return;
                }
                eventListener.onStopSending();
            }

            @Override
            public void onBeforeResult() {
                saveWavFile();
            }

            @Override
            public void onResult(String result) {
                recording = false;
                handleResult(result);
                if (!renameWavFileEnabled) return;
                renameWavByResult(result, false);
            }
        });
    }

    void reportErrorByMode(ErrorCodes.ErrorCode err) {
        if (params.online) {
            reportOnlineError(err);
        } else {
            reportOfflineError(err);
        }
    }

    /**
     * Ends the evaluation before checking cancelled, so a cancelled evaluation still clears
     * evaluating. The listener is called for every error, but only the first error of each
     * evaluation is logged.
     */
    void reportOfflineError(ErrorCodes.ErrorCode err) {
        recording = false;
        setEvaluating(false);
        if (isCancelled()) {
            return;
        }
        if (listener == null) {
            return;
        }
        listener.onError(offline ? offlineSessionId : this.sessionId, err.getCode(), err.getMsg());
        if (errorReported) return;
        logEvaluationError(err, "", params.online);
        errorReported = true;
    }

    /**
     * Logs the error with detail text such as "soe_set_data#-10005#Failed to calc prob";
     * Locale.CHINA keeps ASCII digits in the %d field. Unlike reportOfflineError, it leaves
     * recording unchanged.
     */
    void reportErrorWithCode(ErrorCodes.ErrorCode err, String operation, int errCode, String message) {
        setEvaluating(false);
        if (isCancelled()) {
            return;
        }
        if (listener == null) {
            return;
        }
        listener.onError(currentSessionId(), err.getCode(), err.getMsg());
        if (errorReported) return;
        logEvaluationError(err, String.format(Locale.CHINA, "%s#%d#%s", operation, errCode, message), params.online);
        errorReported = true;
    }

    /**
     * Both the log entry and the callback happen only once per evaluation; later errors are
     * dropped, and a NullPointerException from the listener is swallowed.
     */
    void reportOnlineError(ErrorCodes.ErrorCode err) {
        recording = false;
        setEvaluating(false);
        if (isCancelled()) {
            return;
        }
        if (errorReported) return;
        logOnlineError(err);
        if (listener != null) {
            try {
                listener.onError(currentSessionId(), err.getCode(), err.getMsg());
            } catch (NullPointerException ignored) {
            }
        }
        errorReported = true;
    }

    /**
     * Same once-only rule as reportOnlineError, for a raw code and message.
     */
    void reportOnlineErrorMessage(String code, String message) {
        recording = false;
        setEvaluating(false);
        if (isCancelled()) {
            return;
        }
        if (errorReported) return;
        logOnlineError(ErrorCodes.newError(code, message));
        if (listener != null) {
            try {
                listener.onError(currentSessionId(), code, message);
            } catch (NullPointerException ignored) {
            }
        }
        errorReported = true;
    }

    /**
     * Ends audio sending. Online, the session is asked to stop unless the server already ended it,
     * and notifyStopSending is passed as its callback. Offline, an evaluation that sent zero bytes
     * is marked, the timeout is armed (15000 ms for the default responseTimeout of 15), the byte
     * count is reset, and the native result is fetched.
     */
    void finishSending() {
        if (params.online) {
            if (!serverStopped) {
                wsClient.stopSession(this, saveAudio, this::notifyStopSending);
            }
        } else {
            if (sentBytes == 0) {
                noAudioSent = true;
            }
            int timeout = params.getResponseTimeout();
            handler.postDelayed(timeoutTask, timeout * 1000L);
            sentBytes = 0;
            stopOfflineEngine();
        }
    }

    /**
     * With cacheOnly set and a code stored, it answers that code at once. Otherwise it starts
     * activation and blocks, polling every 100 ms, until onError or onSuccess fires; onFailure3
     * only logs and keeps it waiting. Success stores the new code.
     */
    OnlineAuthResult requestAuth(String appId, String appSecret, boolean cacheOnly, boolean onlyCheck, SpeechEvalAuth.RenewalListener listener) {
        if (cacheOnly) {
            String cached = readAuthCode();
            if (!cached.isEmpty()) {
                return new OnlineAuthResult(cached, ErrorCodes.success);
            }
        }
        final String[] code = {""};
        final ErrorCodes.ErrorCode[] error = {null};
        SpeechEvalAuth.activate(context, getI18n(), appId, appSecret, params.userId, new String[]{params.langType.value}, onlyCheck, new SpeechEvalAuth.AuthListener() {
            @Override
            public void onFailure3(String code, String message) {
                logOnlineError(ErrorCodes.newError(code, message));
            }

            @Override
            public void onError(String code, String message) {
                ErrorCodes.ErrorCode error1 = ErrorCodes.newError(code, message);
                error[0] = error1;
            }

            @Override
            public void onSuccess(String result) {
                code[0] = result;
                error[0] = ErrorCodes.success;
                saveAuthCode(appId, code[0]);
            }
        }, listener);
        while (true) {
            ErrorCodes.ErrorCode err = error[0];
            if (err == null) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                continue;
            }
            return new SpeechEval.OnlineAuthResult(code[0], err);
        }
    }

    /**
     * After the parameter check, responseTimeout is held within 5 to 120, and the online session
     * starts with the mixed-mode flags.
     */
    void startOnline(StartListener listener) {
        if (handleParamError(listener)) {
            return;
        }
        if (params.getResponseTimeout() < 5 || params.getResponseTimeout() > 120) {
            params.setResponseTimeout(15);
        }
        wsClient.start(this, context, getAppId(), getAppSecret(), params.langType.value, listener, wsClient, initOralTypeMixedEn, initOralTypeMixedZn);
    }

    /**
     * Writes only for recorder-driven sessions with an open PCM stream; a write failure stops the
     * recorder.
     */
    void writePcm(byte[] data) {
        if (!started) {
            return;
        }
        if (!pcmReady) {
            return;
        }
        try {
            pcmOutputStream.write(data);
        } catch (IOException e) {
            stopRecorderSafely();
        }
    }

    /**
     * Static, so one flag covers every instance.
     */
    void setEvaluating(boolean eval) {
        evaluating = eval;
    }

    /**
     * Plays the last saved WAV when audioSavePath is set (saveWavFile may have given it a .wav
     * ending), otherwise the newest .wav in output by modification time. Any exception is printed
     * and swallowed.
     */
    public void playback() {
        try {
            File parent = new File(context.getExternalFilesDir(null), "output");
            parent.mkdirs();
            File dir = new File(parent.getPath());
            File[] list = dir.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return name.toLowerCase().endsWith(".wav");
                }
            });
            Arrays.sort(list, new Comparator<File>() {
                @Override
                public int compare(File f1, File f2) {
                    return Long.compare(f2.lastModified(), f1.lastModified());
                }
            });
            if (list.length > 0) {
                String wavFilePath = list[0].getAbsolutePath();
                if (notPlaying) {
                    mediaPlayer = new MediaPlayer();
                    if (audioSavePath != null && !audioSavePath.trim().isEmpty()) {
                        mediaPlayer.setDataSource(getWavPath());
                    } else {
                        mediaPlayer.setDataSource(wavFilePath);
                    }
                    mediaPlayer.prepare();
                    mediaPlayer.setOnPreparedListener(player -> startPlayback(player));
                    mediaPlayer.setOnCompletionListener(player -> {
                        releasePlayer(player);
                    });
                } else {
                    if (playBackListener != null) {
                        playBackListener.progressPlayBack();
                    }
                }
            } else {
                Log.e("SOE-AudioFile: ", "No audio files");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    boolean isCancelled() {
        return cancelled;
    }

    /**
     * Creates <yyyyMMdd-HHmmss.SSS>.pcm directly under the external files folder, not in output. A
     * failure reports errInvalidAudioPath and leaves pcmReady false.
     */
    void openPcmFile() {
        if (!started) {
            return;
        }

        boolean ok = true;
        pcmFile = new File(context.getExternalFilesDir(null).getPath(), new SimpleDateFormat("yyyyMMdd-HHmmss.SSS", Locale.CHINA).format(new Date()) + ".pcm");
        try {
            pcmFile.createNewFile();
            pcmOutputStream = new FileOutputStream(pcmFile);
        } catch (IOException e) {
            ok = false;
            reportErrorByMode(ErrorCodes.errInvalidAudioPath);
        }
        pcmReady = ok;
    }

    public void start() {
        start(SpeechEval::ignoreStartResult);
    }

    /**
     * Closes the PCM stream, chooses the WAV path, copies the PCM bytes after the header written
     * by WavUtils, deletes the PCM file, and tells the listener. The default path is
     * output/<session id>.wav. A custom path ending in .mp3 or .pcm has its ending swapped
     * ("a/b.mp3" becomes "a/b.wav"), one with any other ending gets ".wav" appended, and one
     * shorter than four characters is used as given.
     */
    void saveWavFile() {
        if (!started) {
            return;
        }
        // 不保存音频或者文件写入失败
        if (!pcmReady) {
            return;
        }
        try {
            this.pcmOutputStream.flush();
            this.pcmOutputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        FileInputStream fis = null;
        RandomAccessFile wavRaf = null;
        try {
            File outputDir = new File(context.getExternalFilesDir(null), "output");
            outputDir.mkdirs();
            String wavPath;
            if (audioSavePath == null || audioSavePath.trim().isEmpty()) {
                wavPath = outputDir.getPath() + "/" + currentSessionId() + ".wav";
            } else {
                String pathFile = audioSavePath;
                if (!TextUtils.isEmpty(pathFile) && pathFile.length() >= 4) {
                    String suffix = pathFile.substring(pathFile.length() - 4, pathFile.length());
                    String prefix = pathFile.substring(0, pathFile.length() - 4);
                    if (!suffix.equals(".wav")) {
                        if (suffix.equals(".mp3")) {
                            pathFile = prefix + ".wav";
                        } else if (suffix.equals(".pcm")) {
                            pathFile = prefix + ".wav";
                        } else {
                            pathFile = audioSavePath + ".wav";
                        }
                    }
                }
                wavPath = pathFile;
            }
            // A missing PCM file ends here; the finally block still runs, with nothing to close.
            if (!pcmFile.exists()) {
                Log.e("SOE-AudioFile: ", "!pcmFile.exists()");
                return;
            }
            fis = new FileInputStream(pcmFile);
            wavRaf = WavUtils.createWavFile(wavPath);
            byte[] buffer = new byte[4096];
            int len;
            while ((len = fis.read(buffer)) != -1) {
                wavRaf.write(buffer, 0, len);
            }
            //刪除pcm文件
            pcmFile.delete();
            if (listener != null) {
                listener.onSaveAudioFile(wavPath);
            } else {
                Log.e("SOE-AudioFile", "listener == null");
            }
            lastWavPath = wavPath;
            // Stored through SpUtils, so getWavPath and the no-argument playback find it later.
            SpUtils.save(context, SpUtils.WAV_PATH, wavPath);
            if (!renameWavFileEnabled) return;
            pendingRenamePath = wavPath;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
                if (wavRaf != null) {
                    // Runs even after a copy failure, so the header size fields are set for
                    // whatever was written.
                    WavUtils.fixSizeFields(wavRaf);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void update(boolean online, OnUpdateListener listener) {
        update(online, listener, false);
    }

    /**
     * Plays the given file; a blank or missing path does nothing, and a call while a player is
     * running only reports progress.
     */
    public void playback(String audioPath) {
        try {
            if (audioPath.trim().isEmpty()) {
                return;
            }
            File file = new File(audioPath);
            if (!file.exists()) {
                return;
            }
            if (notPlaying) {
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setDataSource(audioPath);
                mediaPlayer.prepare();
                mediaPlayer.setOnPreparedListener(player -> onPlaybackPrepared(player));
                mediaPlayer.setOnCompletionListener(player -> onPlaybackCompleted(player));
            } else {
                if (playBackListener != null) {
                    playBackListener.progressPlayBack();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Ignored while a recording runs.
     */
    public void start(@NonNull Recorder recorder) {
        if (recording) {
            return;
        }
        start(recorder, null);
    }

    /**
     * online refreshes the token through Auth; otherwise renewAuth renews the auth code and blocks
     * the calling thread until the server answers. onlyCheck applies to the offline path only.
     */
    public void update(boolean online, OnUpdateListener listener, boolean onlyCheck) {
        if (online) {
            Auth.updateToken(context, this, appId, appSecret, params.langType.value, new Auth.UpdateTokenListener(){

                @Override
                public void onError(String code, String message) {
                    if (listener == null) {
                        return;
                    }
                    listener.onError(code, message);
                }

                @Override
                public void onResult(String token, boolean fromCache) {
                    if (listener == null) {
                        return;
                    }
                    listener.onResult(token);
                }
            });
        } else {
            renewAuth(this.appId, this.appSecret, onlyCheck, new SpeechEvalAuth.RenewalListener() {
                @Override
                public void onError(String code, String message) {
                    if (listener == null) {
                        return;
                    }
                    listener.onError(code, message);
                }

                @Override
                public void onResult(String token) {
                    if (listener == null) {
                        return;
                    }
                    listener.onResult(token);
                }
            });
        }
    }

    /**
     * Checks params here as well as in startEvaluation, so bad params fail before the microphone
     * opens. started is set before recording, so stop and cancel act on the recorder.
     */
    public void start(@NonNull Recorder recorder, StartListener listener) {
        if (recording) {
            return;
        }
        cancelled = false;
        ErrorCodes.ErrorCode error = checkParamsJson();
        if (error != null) {
            if (listener != null) {
                listener.onStart(error);
            }
            reportErrorByMode(error);
            return;
        }
        stopped = false;
        started = true;
        startRecording(recorder, listener);
    }

    /**
     * Starts an evaluation that the caller feeds through feed; stop then runs finishSending
     * directly.
     */
    public void start(StartListener listener) {
        startEvaluation(false, listener);
    }

    public void start(String audioPath) {
        start(audioPath, null);
    }

    /**
     * The file is read and fed only after startEvaluation succeeds, through onStartFileChecked.
     */
    public void start(String audioPath, StartListener listener) {
        stopped = false;
        startEvaluation(false, error -> onStartFileChecked(listener, audioPath, error));
    }

    /**
     * Prints the native version JSON with sdkVersion added, or only the SDK version when the
     * native string is empty.
     */
    private SpeechEval(Context context) {
        if (SpeechEvalSession.getRawVersion().isEmpty()) {
            System.out.println("sdkVersion : " + VERSION);
        } else {
            try {
                JSONObject version = new JSONObject(SpeechEvalSession.getRawVersion());
                version.put("sdkVersion",VERSION);
                System.out.println(version.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        this.context = context;
        // Main looper, so the offline timeout fires on the main thread whichever thread armed it.
        this.handler = new Handler(Looper.getMainLooper());
        this.timeoutTask = () -> onTimeout();
    }

    /**
     * Uploads pending logs and prepares the test log before constructing the instance.
     */
    public static SpeechEval createInstance(Context context) {
        SoeLog.uploadPendingLogs(context);
        SoeTestLog.init(context);
        return new SpeechEval(context);
    }

    /**
     * Removes only ideographs in U+4E00–U+9FA5: "a中b" becomes "ab", while CJK punctuation and
     * other scripts stay.
     */
    public static String filterChineseCharacters(String text) {
        Pattern pattern = Pattern.compile("[\\u4E00-\\u9FA5]");
        Matcher matcher = pattern.matcher(text);
        return matcher.replaceAll("");
    }

    public static String removeMultiByteCharacters(String content) {
        content = content.replace('\u00A0', ' ');
        for (int i = 0; i < content.length(); i++) {
            char c = content.charAt(i);
            if (String.valueOf(c).getBytes().length > 2) {
                if (String.valueOf(c).equals("…") || String.valueOf(c).equals("—") || String.valueOf(c).equals("……") || String.valueOf(c).equals("？") || String.valueOf(c).equals("！") || String.valueOf(c).equals("；") || String.valueOf(c).equals("，") || String.valueOf(c).equals("。") || String.valueOf(c).equals("“") || String.valueOf(c).equals("”")) {
                    continue;
                }
            }
        }
        return content;
    }

    /**
     * Ends the evaluation at once. Online, the session is cancelled. With a recorder, the recorder
     * is stopped and cancelled is set if recording had started; otherwise only cancelled is set.
     * Afterwards, results and errors through the shared reporting methods are silenced.
     */
    public void cancel() {
        setEvaluating(false);
        if (params.online) {
            wsClient.cancel();
        }
        if (started) {
            stopRecorder(true);
        } else {
            cancelPending();
        }
    }

    /**
     * Stops the recorder without setting cancelled, so results and errors that still arrive are
     * delivered.
     */
    public void cancel1() {
        setEvaluating(false);
        recording = false;
        stopRecorderSafely();
    }

    /**
     * Deletes .wav, .pcm and .txt files in output only; PCM files in the external files root are
     * not touched.
     */
    public void clearAudioFiles() {
        File dir = new File(context.getExternalFilesDir(null), "output");
        File[] listFiles = dir.listFiles(file -> isAudioFile(file));
        if (listFiles == null) {
            return;
        }
        for (File file : listFiles) {
            file.delete();
        }
    }

    /**
     * Same storage rule as clearAuthFile, for any appId.
     */
    public void clearAuthCode(String appId) {
        if (isBlank(authPath)) {
            SpUtils.save(context, "online-auth-v2-" + appId, "");
        } else {
            FileUtil.deleteFile(authPath, appId);
        }
    }

    /**
     * A missing microphone permission is reported, but a recorder is still returned. While
     * recording, the running recorder comes back instead of a new one.
     */
    public Recorder createRecorder() {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_DENIED) {
            reportErrorByMode(ErrorCodes.errLackRecordingPermission);
        }
        if (recording) {
            return lastRecorder;
        }

        recorder = new Recorder(context);
        lastRecorder = recorder;
        return recorder;
    }

    /**
     * Acts only after doInit has reported: it clears the session id and stops the native engine.
     */
    public void destroy() {
        if (!initialized) {
            return;
        }
        this.sessionId = "";
        engine.stop(this);
    }

    /**
     * Drops the buffer while startFailed is set. Otherwise the volume is computed on the buffer as
     * received, before removeWavHeader runs, and what remains goes online or offline; an empty
     * remainder is only logged.
     */
    public void feed(byte[] data) {
        String result;
        if (startFailed) {
            result = "startError";
        } else {
            SoeTestLog.log("ws-audio-feed", "length:" + data.length);
            Listener eventListener = listener;
            if (eventListener != null) {
                eventListener.onGetVolume(calcVolume(data, data.length));
            }
            byte[] newData = WavUtils.removeWavHeader(data);
            if (newData.length != 0) {
                if (this.params.online) {
                    try {
                        this.wsClient.onAudioData(this, newData, true);
                    } catch (OutOfMemoryError e) {
                        System.gc();
                        System.out.println("发生了feed OutOfMemoryError：" + e.getMessage());
                    }
                } else {
                    feedOffline(newData);
                }
                return;
            }
            result = "newData.length == 0";
        }
        SoeTestLog.log("ws-setData", result);
    }

    public String getAndroidId () {
        return SpeechEvalAuth.getAndroidId(context);
    }

    public String getAppId() {
        return appId;
    }

    public String getAppSecret() {
        return appSecret;
    }

    public String getAudioSavePath() {
        return audioSavePath;
    }

    /**
     * With onlyCheck, the expiry of the locally held token is read. Otherwise this blocks, polling
     * every 100 ms, until a timestamp arrives; an error prints and answers 0.
     */
    public long getExpireTimestamp(boolean onlyCheck) {
        if (onlyCheck) {
            params.getLangType();
            Auth auth = new Auth(this, this.appId, this.appSecret, this.params.langType.value);
            return auth.getTokenExpireTime(context);
        }

        final Long[] authToken = {null};
        this.fetchServerTimestamp(new TimestampCallback() {
            @Override
            public void onTimestamp(long timestamp) {
                authToken[0] = timestamp;
            }

            @Override
            public void onError(String error, String code) {
                System.err.println(error);
                System.err.println(code);
                authToken[0] = 0L;
            }
        });
        while (true) {
            Long timestamp = authToken[0];
            if (timestamp == null) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else {
                return timestamp;
            }
        }
    }

    /**
     * Unlike Params.getI18n, this reads the enum: EN gives "en", ZH gives "zh", and None gives the
     * device language.
     */
    public String getI18n() {
        if (i18n != I18n.None) {
            if (i18n == I18n.EN) {
                return "en";
            }
            if (i18n == I18n.ZH) {
                return "zh";
            }
        }
        return Locale.getDefault().getLanguage();
    }

    public Boolean getInitOralTypeMixedEn() {
        return initOralTypeMixedEn;
    }

    public Boolean getInitOralTypeMixedZn() {
        return initOralTypeMixedZn;
    }

    public String getInitlangtype() {
        return initLangType;
    }

    /**
     * A missing mode gives WORD; a name that matches no Mode throws IllegalArgumentException.
     */
    public Mode getMode() {
        try {
            return Mode.valueOf(params.getParamsJson().getString("mode").toUpperCase());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return Mode.WORD;
    }

    public String getModelPath () {
        if (isBlank(modelPath)) {
            return context.getExternalFilesDir(null).getPath();
        } else {
            return modelPath;
        }
    }

    public Params getParams() {
        return params;
    }

    public float getRatio() {
        return params.getRatio();
    }

    public int getScale() {
        return params.getScale();
    }

    /**
     * The last WAV path stored by saveWavFile; it can outlive this instance.
     */
    public String getWavPath () {
        return SpUtils.getString(context, SpUtils.WAV_PATH);
    }

    /**
     * Each call starts a new single-thread executor, so doInit's blocking work and the
     * engineInitState callback run off the caller's thread; its thread ends once doInit has run.
     */
    public void init(String initAppId, String initAppSecret, String initUserId) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> doInit(initAppId, initAppSecret, initUserId));
        executor.shutdown();
    }

    public boolean isOnline() {
        return params.isOnline();
    }

    public boolean isRealtime() {
        return params.isRealtime();
    }

    public boolean isRenameWavFile() {
        return renameWavFileEnabled;
    }

    public boolean isSaveAudio() {
        return saveAudio;
    }

    /**
     * Names the WAV file, not a folder: saveWavFile gives it a .wav ending, and handleParamError
     * refuses an existing directory.
     */
    public void setAudioSavePath(String audioSavePath) {
        this.audioSavePath = audioSavePath;
    }

    public void setAudioUrl(boolean audioUrl) {
        this.params.setAudioUrl(audioUrl);
    }

    /**
     * When set, auth codes are kept as files under this path instead of through SpUtils.
     */
    public void setAuthPath(String authPath) {
        this.authPath = authPath;
    }

    public void setClientData(String clientData) {
        this.params.setClientData(clientData);
    }

    public void setConnectTimeout(int connectTimeout) {
        this.params.setConnectTimeout(connectTimeout);
    }

    public void setConnti(int connti) { this.params.setConnti(connti); }

    /**
     * Static in Params, so it affects every instance.
     */
    public void setEnableWS(boolean host) {
        this.params.setEnableWS(host);
    }

    public void setFileFormat(String fileFormat) {
        params.setFileFormat(fileFormat);
    }

    public void setHttpListener(HttpListener listener) {
        this.httpListener = listener;
    }

    /**
     * Also sets the static Params language; None stores the device language as it is at the time
     * of this call.
     */
    public void setI18n(I18n i18n){
        this.i18n = i18n;
        if (I18n.EN == i18n) {
            this.params.setI18n("en");
        } else if (I18n.ZH == i18n){
            this.params.setI18n("zh");
        } else {
            this.params.setI18n(Locale.getDefault().getLanguage());
        }
    }

    /**
     * Read only by doInit, so these must be set before init.
     */
    public void setInitLanguageEn(InitSettingOnline languageOnline){
        this.initSettingEn = languageOnline;
    }

    public void setInitLanguageJa(InitSettingOnline languageOnline){
        this.initSettingJa = languageOnline;
    }

    public void setInitLanguageZn(InitSettingOnline languageOnline){
        this.initSettingZn = languageOnline;
    }

    public void setLangType(LangType lang) {
        this.params.setLangType(lang);
    }

    /**
     * doInit and startFile need it and return early without it.
     */
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setLooseness(int looseness) {
        this.params.setLooseness(looseness);
    }

    public void setMaxPrefixSilence(int maxPrefixSilence) {
        this.params.setMaxPrefixSilence(maxPrefixSilence);
    }

    public void setMaxPrefixSilenceMs(int maxPrefixSilenceMs) {
        this.params.setMaxPrefixSilenceMs(maxPrefixSilenceMs);
    }

    public void setMaxSuffixSilence(int maxSuffixSilence) {
        this.params.setMaxSuffixSilence(maxSuffixSilence);
    }

    public void setMaxSuffixSilenceMs(int maxSuffixSilenceMs) {
        this.params.setMaxSuffixSilenceMs(maxSuffixSilenceMs);
    }

    public void setMini(int mini) {
        this.params.setMini(mini);
    }

    /**
     * Also changes where manifests and .tar.gz archives are read from.
     */
    public void setModelPath(String modelPath) {
        this.modelPath = modelPath;
    }

    public void setOnline(boolean online) {
        this.params.setOnline(online);
    }

    /**
     * Replaces the whole object, default mode included; JSON without a mode fails checkParamsJson.
     */
    public void setParamsJson(JSONObject paramsJson) {
        this.params.setParamsJson(paramsJson);
    }

    public void setPauseInterval(int pauseInterval) {
        this.params.setPauseInterval(pauseInterval);
    }

    public void setPlayBackListener(PlayBackListener listener) {
        this.playBackListener = listener;
    }

    public void setPrecision(String precision) { this.params.setPrecision(precision); }

    public void setRatio(float ratio) {
        this.params.setRatio(ratio);
    }

    public void setRealtime(boolean realtime) {
        this.params.setRealtime(realtime);
    }

    public void setRenameWavFile(boolean rename) {
        renameWavFileEnabled = rename;
    }

    public void setResponseTimeout(int responseTimeout) {
        this.params.setResponseTimeout(responseTimeout);
    }

    public void setSampleRate(int sampleRate) {
        this.params.setSampleRate(sampleRate);
    }

    public void setSaveAudio(boolean saveAudio) {
        this.saveAudio = saveAudio;
    }

    public void setScale(int scale) {
        this.params.setScale(scale);
    }

    /**
     * Static in Params, so every instance shares it.
     */
    public void setServerAPI(String serverApi){
        this.params.setServerAPI(serverApi);
    }

    public void setTestServerAPI(String testServerApi){
        this.params.setTestServerAPI(testServerApi);
    }

    public void setUserId(String userId) {
        this.params.setUserId(userId);
    }

    /**
     * A one-shot online evaluation by HTTP upload, outside the evaluating guard and the session
     * flags. It needs a listener and valid params; for an existing file it refreshes the token
     * and, once the token is valid, uploads the file with form fields and headers. The reply's
     * header name selects the callback: EvaluationStarted, EvaluationResult, EvaluationWarning and
     * EvaluationError reach the Listener, while realtime and completed replies are ignored. A
     * missing file reports errOnlineWavFile.
     */
    public void startFile(String audioPath, StartListener listener) {
        if (this.listener == null) {
            Log.e("soe", "请先设置listener");
            return;
        }
        errorReported = false;
        File file = new File(audioPath);
        ErrorCodes.ErrorCode error = checkParamsJson();
        if (error != null) {
            if (listener != null) {
                listener.onStart(error);
            }
            reportErrorByMode(error);
            return;
        }
        if (file.exists()) {
            Auth.updateToken(context, this, appId, appSecret, params.langType.value, false, new Auth.UpdateTokenListener() {
                @Override
                public void onError(String code, String message) {
                    ErrorCodes.ErrorCode err = ErrorCodes.newError(code, message);
                    if (listener == null) {
                        return;
                    }
                    listener.onStart(err);
                }
                @Override
                public void onResult(String token, boolean isValid) {
                    // A false second argument ends here, with no callback.
                    if (!isValid) {
                        return;
                    }
                    int timeout = params.getResponseTimeout();
                    Map paramsMap = buildReportParams();
                    Map headers = buildHeaders(context);

                    HttpUtils.uploadAudioFile(Constants.getHttpUrl(params.getLangType(), params.getMode()), paramsMap, headers, file, HttpUtils.TEXT, new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            // A transport failure is reported as errNoInternetConnection, through
                            // the once-only online path.
                            reportOnlineError(ErrorCodes.errNoInternetConnection);
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            String json = response.body().string();
                            try {
                                JSONObject jsonObject = new JSONObject(json);
                                if (jsonObject.has("header")) {
                                    String header = jsonObject.getString("header");
                                    JSONObject headerJSonObject = new JSONObject(header);
                                    final String name = headerJSonObject.getString("name");
                                    int status = -1;
                                    switch (name) {
                                        case "EvaluationStarted":
                                            status = 0;
                                            break;
                                        case "EvaluationResult":
                                            status = 1;
                                            break;
                                        case "EvaluationRealtimeResult":
                                            status = 2;
                                            break;
                                        case "EvaluationCompleted":
                                            status = 3;
                                            break;
                                        case "EvaluationWarning":
                                            status = 4;
                                            break;
                                        case "EvaluationError":
                                            status = 5;
                                            break;
                                    }
                                    // Names outside the switch leave status at -1; that value, 2
                                    // and 3 match no case, so they produce no callback.
                                    switch (status) {
                                        case 0:
                                            String taskId = headerJSonObject.getString("taskId");
                                            SpeechEval.this.listener.onWsStart(taskId);
                                            break;
                                        case 1:
                                            String result = jsonObject.getString("payload");
                                            Listener eventListener = SpeechEval.this.listener;
                                            if (eventListener != null) {
                                                eventListener.onResult(result, true);
                                            }
                                            break;
                                        case 4:
                                            String warningCode = headerJSonObject.getString("status");
                                            String warningMsg = headerJSonObject.getString("statusText");
                                            SpeechEval.this.listener.onWarning(headerJSonObject.getString("taskId"), warningCode, warningMsg);
                                            break;
                                        case 5:
                                            String errorCode = headerJSonObject.getString("status");
                                            String errorMsg = headerJSonObject.getString("statusText");
                                            SpeechEval.this.listener.onError(headerJSonObject.getString("taskId"), errorCode, errorMsg);
                                            break;
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            });
        } else {
            reportErrorByMode(ErrorCodes.errOnlineWavFile);
        }
    }

    /**
     * Marks stopped even when idle. With a recorder, the recorder is stopped and its onStop
     * normally calls finishSending; otherwise finishSending runs here. evaluating is cleared right
     * after, so a new start is accepted before the result arrives.
     */
    public void stop() {
        stopped = true;
        if (!evaluating) return;
        SoeTestLog.log("eval.stop", "");
        if (started) {
            stopRecorderSafely();
        } else {
            finishSending();
        }
        setEvaluating(false);
    }

    /**
     * Stops and releases the current player; nothing happens when none is held.
     */
    public void stopPlayBack() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
            notPlaying = true;
            if (playBackListener != null) {
                playBackListener.stopPlayBack();
            }
        }
    }

    @Override
    @NonNull
    public String toString() {
        // The identity hash in hex, so printing an instance shows none of its settings.
        return Integer.toHexString(hashCode());
    }

    /**
     * Callbacks for fetchServerTimestamp and handleTimestampResponse; getExpireTimestamp turns an
     * error into 0.
     */
    private interface TimestampCallback {
        void onTimestamp(long timestamp);

        void onError(String error, String code);
    }
}
