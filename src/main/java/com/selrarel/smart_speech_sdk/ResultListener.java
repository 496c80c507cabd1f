/*
 * Callback contract for speech evaluation events; RecorderManager forwards each engine event to
 * one registered implementation, passing results, errors, warnings, audio and volume unchanged.
 */
package com.selrarel.smart_speech_sdk;

public interface ResultListener {

    public void onSaveAudioFile(String audioSavePath);

    public void onError(String sessionId, String code, String message);

    public void onResult(String result,boolean isFinished);

    public void onRealtimeResult(String result);

    public void onGetVolume(double volume);

    public void onGetAudio(byte[] buffer);


    public void onWarning(String sessionId, String code, String message);

    public void onWsStart(String sessionId);

    public void onStartRecording();

    public void onStopSending();

    public void engineInitState(String code, String message);


}
