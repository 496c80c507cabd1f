package com.selrarel.smart_speech_sdk;

/**
 * Receives the callbacks RecorderManager forwards from the engine. Events are delivered only after
 * setListener registers an implementation.
 */
public interface ResultListener {

    public void onSaveAudioFile(String audioSavePath);

    public void onError(String errId, String error, String clientInfo);

    public void onResult(String taskId,boolean isLast);

    public void onRealtimeResult(String result);

    public void onGetVolume(double volume);

    public void onGetAudio(byte[] buffer);


    public void onWarning(String warnId, String warn, String clientInfo);

    public void onWsStart(String clientInfo);

    public void onStartRecording();

    public void onStopSending();

    public void engineInitState(String initId, String initMessage);


}
