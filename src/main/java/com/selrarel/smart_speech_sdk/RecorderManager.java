/*
 * Wraps one shared speech evaluation engine behind a process-wide singleton, so callers configure,
 * start and stop it by plain method calls. Most setters and controls pass straight through to the
 * engine and do nothing while it is null, which is the case after destory until init runs again.
 * init rebuilds the engine when needed, maps text options onto engine enums and registers this
 * object as the engine's listener. Engine events then come back through the listener methods and
 * are relayed to whatever ResultListener the caller set.
 */
package com.selrarel.smart_speech_sdk;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.selrarel.speech_eval_sdk.Recorder;
import com.selrarel.speech_eval_sdk.SpeechEval;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the engine's listener itself and relays each callback unchanged to the caller's
 * ResultListener, so the engine only ever holds a reference to this object.
 */
public class RecorderManager implements SpeechEval.Listener {


    /**
     * Volatile so that the unlocked null check in getInstance sees a fully constructed object
     * published by another thread.
     */
    private static volatile RecorderManager instance;

    private SpeechEval speechEval;

    /**
     * Kept static so init can build a new engine from the same context after destory has dropped
     * the old one.
     */
    private static Context appContext;

    /**
     * May be null; every relay method then drops the event instead of failing.
     */
    private ResultListener listener;

    private RecorderManager(Context context){
        appContext = context;
        speechEval = SpeechEval.createInstance(appContext);
    }


    /**
     * Only the first call's context is used; later calls return the existing instance and ignore
     * their argument.
     */
    public static RecorderManager getInstance(Context context) {
        if (instance == null) {
            synchronized (RecorderManager.class) {
                if(instance == null)
                    instance = new RecorderManager(context);
            }
        }
        return instance;
    }

    //开始
    public void start(){
        if(speechEval != null){
            speechEval.start();
        }
    }

    //格式音频采集
    public void startRecorder(){
        if(speechEval != null){
            Recorder recorder = speechEval.createRecorder();
            speechEval.start(recorder);
        }
    }

    //文件评估
    public void startFile(String audio_path){
        if(speechEval != null){
            speechEval.start(audio_path);
        }
    }



    public void stop(){
        if(speechEval != null){
            speechEval.stop();
        }
    }

    public void cancel(){
        if(speechEval != null){
            speechEval.cancel();
        }
    }

    /**
     * Nulling the field turns every setter and control into a no-op; calling init afterwards
     * creates a fresh engine.
     */
    public void destory(){
        if(speechEval != null){
            speechEval.destroy();
            speechEval = null;
        }
    }

    public void setListener(ResultListener listener){
        this.listener = listener;
    }

    public void setFeed(byte[] audioData){
        if(speechEval != null){
            speechEval.feed(audioData);
        }
    }

    //语言种类：enUS:英文-美音，zhHans:中文，jaJP:日文，其他值不作设置
    public void setLangType(String lang_type){
        if(speechEval != null){

            if("enUS".equals(lang_type)){
                speechEval.setLangType(SpeechEval.LangType.enUS);
            }else if("zhHans".equals(lang_type)){
                speechEval.setLangType(SpeechEval.LangType.zhHans);
            }else if("jaJP".equals(lang_type)){
                speechEval.setLangType(SpeechEval.LangType.jaJP);
            }

        }
    }

    //采样率
    public void setSampleRate(int sampleRate){
        if(speechEval != null){
            speechEval.setSampleRate(sampleRate);
        }
    }

    //客户端数据，为空时不设置
    public void setClientData(String clientData){
        // Null and empty text are both skipped, so the value set earlier stays in effect.
        if(clientData != null){

            if(!"".equals(clientData)){
                if(speechEval != null) {
                    speechEval.setClientData(clientData);
                }
            }
        }
    }


    // 评估精度，为空时使用"0"
    public void setPrecision(String precision){

        // Unlike setClientData, empty input is not skipped but replaced: passing null or "" sends
        // "0" to the engine.
        if(precision == null || "".equals(precision)){
            precision = "0";
        }

        if(speechEval != null){
            speechEval.setPrecision(precision);
        }
    }


    //录音保存
    public void setSaveAudio(boolean saveAudio){
        if(speechEval != null){
            speechEval.setSaveAudio(saveAudio);
        }
    }


    //设置vad 前静音阈值
    public void setMaxPrefixSilence(int max_prefix_silence){
        if(speechEval != null){
            speechEval.setMaxPrefixSilence(max_prefix_silence);
        }
    }


    //设置vad后静音阈值
    public void setMaxSuffixSilence(int max_suffix_silence){
        if(speechEval != null){
            speechEval.setMaxSuffixSilence(max_suffix_silence);
        }
    }

    //设置vad 前静音阈值(单位ms)
    public void setMaxPrefixSilenceMs(int max_prefix_silence_ms){
        if(speechEval != null){
            speechEval.setMaxPrefixSilenceMs(max_prefix_silence_ms);
        }
    }


    //设置vad后静音阈值(单位ms)
    public void setMaxSuffixSilenceMs(int max_suffix_silence_ms){
        if(speechEval != null){
            speechEval.setMaxSuffixSilenceMs(max_suffix_silence_ms);
        }
    }


    //测试音频是否要保存
    public void setAudioUrl(boolean audioUrl){
        if(speechEval != null){
            speechEval.setAudioUrl(audioUrl);
        }
    }

    //实时在线
    public void setOnline(boolean online){
        if(speechEval != null){
            speechEval.setOnline(online);
        }
    }


    // 实时线上：中间结果  true（开启中间结果）  false（关闭中间结果）
    public void setRealtime(boolean realtime){
        if(speechEval != null){
            speechEval.setRealtime(realtime);
        }
    }

    // 是否启用WebSocket [ true | false ]
    public void setEnableWS(boolean enable){
        if(speechEval != null){
            speechEval.setEnableWS(enable);
        }
    }

    // 控制返回的音素识别数目
    public void setLooseness(int looseness){
        if(speechEval != null){
            speechEval.setLooseness(looseness);
        }
    }


    // 切分语句比率
    public void setRatio(double ratio){
        if(speechEval != null){
            // The double is narrowed to float, so it is rounded to the nearest float value.
            speechEval.setRatio((float)ratio);
        }
    }


    //停顿间隔
    public void setPauseInterval(int pauseInterval){
        if(speechEval != null) {
            speechEval.setPauseInterval(pauseInterval);
        }
    }


    public void setMini(int mini){
        if(speechEval != null){
            speechEval.setMini(mini);
        }
    }

    //结果精度
    public void setScale(int scale){
        if(speechEval != null){
            speechEval.setScale(scale);
        }
    }

    // 设置当前用户id
    public void setUserId(String userId){
        if(speechEval != null){
            speechEval.setUserId(userId);
        }
    }

    public void setConnti(int connti){
        if(speechEval != null){
            speechEval.setConnti(connti);
        }
    }


    //连接超时设置
    public void setConnectTimeout(int connectimeout){
        if(speechEval != null){
            speechEval.setConnectTimeout(connectimeout);
        }
    }

    //评估返回时长
    public void setResponseTimeout(int responseTimeout){
        if(speechEval != null){
            speechEval.setResponseTimeout(responseTimeout);
        }
    }

    //音频保存路径
    public void setAudioSavePath(String audio_save_path){
        if(speechEval != null){
            speechEval.setAudioSavePath(audio_save_path);
        }
    }

    //设置接口服务
    public void setServerAPI(String serverAPI){
        if(speechEval != null){
            speechEval.setServerAPI(serverAPI);
        }
    }

    /**
     * sampleRate is decimal text, for example "16000". Null or non-numeric text
     * makes parseInt throw NumberFormatException, after the language settings have already been
     * applied.
     */
    public void init(String appkey, String appsecret, String sampleRate, String oraltypeen, String oraltypezh, String oraltypeja, String i18n, String serverapi, String audio_save_path){

        // Recreates the engine if destory was called, so init can be used again after teardown.
        if(speechEval == null){
            speechEval = SpeechEval.createInstance(appContext);
        }

        if(speechEval != null){

            // Only the exact text "EN" selects English; anything else, null included, falls back
            // to ZH.
            if("EN".equals(i18n)){
                speechEval.setI18n(SpeechEval.I18n.EN);//中英文设置(ZH:中文)
            }else{
                speechEval.setI18n(SpeechEval.I18n.ZH);//中英文设置(ZH:中文)
            }

            // The same mapping is repeated for the English, Chinese and Japanese modes: the text
            // "OralOffLine" selects the OraloffLine constant, and unrecognised or null text
            // selects None.
            if("OralTypeMixed".equals(oraltypeen)){
                speechEval.setInitLanguageEn(SpeechEval.InitSettingOnline.OralTypeMixed);
            }else if("OralOnLine".equals(oraltypeen)){
                speechEval.setInitLanguageEn(SpeechEval.InitSettingOnline.OralOnLine);
            }else if("OralOffLine".equals(oraltypeen)) {
                speechEval.setInitLanguageEn(SpeechEval.InitSettingOnline.OraloffLine);
            }else{
                speechEval.setInitLanguageEn(SpeechEval.InitSettingOnline.None);
            }

            if("OralTypeMixed".equals(oraltypezh)){
                speechEval.setInitLanguageZn(SpeechEval.InitSettingOnline.OralTypeMixed);
            }else if("OralOnLine".equals(oraltypezh)){
                speechEval.setInitLanguageZn(SpeechEval.InitSettingOnline.OralOnLine);
            }else if("OralOffLine".equals(oraltypezh)) {
                speechEval.setInitLanguageZn(SpeechEval.InitSettingOnline.OraloffLine);
            }else{
                speechEval.setInitLanguageZn(SpeechEval.InitSettingOnline.None);
            }


            if("OralTypeMixed".equals(oraltypeja)){
                speechEval.setInitLanguageJa(SpeechEval.InitSettingOnline.OralTypeMixed);
            }else if("OralOnLine".equals(oraltypeja)){
                speechEval.setInitLanguageJa(SpeechEval.InitSettingOnline.OralOnLine);
            }else if("OralOffLine".equals(oraltypeja)) {
                speechEval.setInitLanguageJa(SpeechEval.InitSettingOnline.OraloffLine);
            }else{
                speechEval.setInitLanguageJa(SpeechEval.InitSettingOnline.None);
            }

            speechEval.setSampleRate(Integer.parseInt(sampleRate));

            // A null or empty serverapi leaves any server set earlier through setServerAPI
            // unchanged.
            if(serverapi != null){
                if(!"".equals(serverapi)){
                    speechEval.setServerAPI(serverapi);
                }
            }

            // Registered before engine init is called, so any callback the engine raises from init
            // already reaches this class and its listener.
            speechEval.setListener(this);

            // Called last so the engine starts with the language, sample rate and server settings
            // above already applied.
            speechEval.init(appkey, appsecret, audio_save_path);
        }
    }

    public String getSDKVersion(){
        return "1.5.2.2";
    }

    /**
     * Returns an empty string while the engine is destroyed instead of null.
     */
    public String getDeviceId(){

        String deviceId = "";
        if(speechEval != null){
            deviceId = speechEval.getAndroidId();
        }
        return deviceId;
    }

    public String getPlatformOS(){
        return "Android";
    }

    public String getPlatformVersion(){
        // Prefixes the OS release text, for example "Android " followed by "13" gives "Android
        // 13".
        return "Android " + Build.VERSION.RELEASE;
    }


    /**
     * Text that is not valid JSON is logged and the method returns without changing the engine's
     * parameters.
     */
    public void setParamsJson(String parmas_json){
        if(speechEval != null){

            JSONObject obj = null;
            try {
                obj = new JSONObject(parmas_json);
                speechEval.setParamsJson(obj);
            }catch (JSONException e){
                Log.i("aaaaa","setParamsJson====e:" + e.toString());
                return;
            }
            speechEval.setParamsJson(obj);

        }
    }



    /**
     * Each relay below checks the listener at the moment of the event, so a listener set or
     * cleared later takes effect on the next callback.
     */
    @Override
    public void onSaveAudioFile(String audioSavePath) {
        if(listener != null){
            listener.onSaveAudioFile(audioSavePath);
        }
    }

    @Override
    public void onError(String sessionId, String code, String message) {
        if(listener != null){
            listener.onError(sessionId, code, message);
        }
    }

    /**
     * isFinished is passed through as the engine reports it; the caller uses it to tell a final
     * result from one still in progress.
     */
    @Override
    public void onResult(String result, boolean isFinished) {
        if(listener != null){
            listener.onResult(result, isFinished);
        }
    }

    @Override
    public void onRealtimeResult(String result) {
        if(listener != null){
            listener.onRealtimeResult(result);
        }
    }

    @Override
    public void onGetVolume(double volume) {
        if(listener != null){
            listener.onGetVolume(volume);
        }
    }

    @Override
    public void onGetAudio(byte[] buffer) {
        if(listener != null){
            listener.onGetAudio(buffer);
        }
    }

    @Override
    public void onWarning(String sessionId, String code, String message) {
        if(listener != null){
            listener.onWarning(sessionId, code, message);
        }
    }

    @Override
    public void onWsStart(String sessionId) {
        if(listener != null){
            listener.onWsStart(sessionId);
        }
    }

    @Override
    public void onStartRecording() {
        if(listener != null){
            listener.onStartRecording();
        }
    }

    @Override
    public void onStopSending() {
        if(listener != null){
            listener.onStopSending();
        }
    }

    /**
     * Carries the engine's init outcome as a code and message, which can arrive only after init
     * has registered this class.
     */
    @Override
    public void engineInitState(String code, String message) {
        if(listener != null){
            listener.engineInitState(code, message);
        }
    }
}
