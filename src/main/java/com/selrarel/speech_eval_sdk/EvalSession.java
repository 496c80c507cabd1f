/*
 * Runs one speech-evaluation session: it fetches a token, opens a WebSocket, sends a START
 * message, streams audio in 1920-byte frames as Opus packets, then sends STOP and waits for
 * results. Results from the socket and from HTTP uploads both pass through a wrapper
 * ResultHandler. The wrapper drops or forwards each event based on shared flags such as failed,
 * retrying and stopping. Timeouts are Runnables posted on one main-thread Handler, and
 * removeCallbacksAndMessages(null) cancels all of them at once. The usual call order is start,
 * then onAudioData repeatedly, then stopSession. startEvaluation may switch the session to an HTTP
 * upload of the saved WAV or to the offline engine.
 */
package com.selrarel.speech_eval_sdk;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.selrarel.libopus.Opus;
import com.selrarel.speech_eval_sdk.auth.Auth;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Package-private and mutable: one instance carries the flags for a single evaluation at a time,
 * and start and connect reset them before each run.
 */
class EvalSession {

    private Context context;
    /**
     * Session whose handler receives HTTP upload results. sendHttpRequest dereferences
     * owner.handler, so connect, startHttp or startEvaluation must have set it before an upload
     * begins.
     */
    private EvalSession owner;
    /**
     * Set true when stopSession takes the WebSocket path and cleared by stopViaHttp. While it is
     * true, startHttp and startEvaluation return at once, the wrapper's onError only logs, and
     * onTaskStarted calls ev.finishSending.
     */
    private boolean stopping;
    /**
     * Set once STOP has been sent. After that, onTaskStarted no longer clears the timers, so the
     * response watchdog armed by stopSession stays pending.
     */
    private boolean stopSent;
    private boolean finished;  // 已结束，超时任务不再处理
    private boolean resultReceived;  // Result 已收到，忽略晚到的 HTTP 失败回调
    private boolean failed;  // 超时后置位，忽略后续所有回调
    /**
     * Guards the OPEN branch of waitForConnection so START is sent at most once per connect.
     */
    private boolean startSent;
    /**
     * Loop condition for the polling thread. It is volatile because start, startEvaluation and
     * cancel clear it from other threads to end that loop.
     */
    private volatile boolean connecting;
    private boolean retrying = false;  // HTTP 重试模式：不经 WebSocket 发送
    private boolean cancelled;
    private boolean localEvaluation;  // 启动时确定使用本地还是在线评测
    private boolean paused;
    private SpeechEval eval;
    private SpeechEval.StartListener startListener;
    /**
     * Volatile because the polling thread reads it while timeouts, cancel and start replace it
     * with null or a new client.
     */
    private volatile SoeOkhttpWsClient client;
    /**
     * Raw audio bytes not yet sent over the WebSocket, boxed one Byte per entry. sendPendingChunks
     * and stopSession drain it.
     */
    private List<Byte> sendBuffer = new ArrayList();
    /**
     * Raw audio kept for the offline engine. It fills whenever localEvaluation is set, even before
     * retry mode begins, so switching to offline later still has the audio recorded so far.
     */
    private List<Byte> localBuffer = new ArrayList();
    /**
     * Filtering wrapper built in the constructor. The socket client and the HTTP callbacks deliver
     * events to it, and it forwards them to the caller's ResultHandler.
     */
    private final ResultHandler handler;
    /**
     * Bound to the main looper. Every timeout in this class is posted here, so clearing it cancels
     * whichever start, send, response or HTTP timer is pending.
     */
    @SuppressWarnings("deprecation")
    private final Handler mainHandler;

    /**
     * Value placed in the START payload's format field; connect resets it on each connection.
     */
    String audioFormat = "opus_raw";

    /**
     * Server event callbacks. In onResponse, the method names line up with the header names
     * EvaluationResult, EvaluationCompleted and so on. For result and realtime events the wrapper
     * gets the whole message JSON and forwards only its payload string.
     */
    interface ResultHandler {
        void onResult(String json);

        void onRealtimeResult(String json);

        void onCompleted();

        void onTaskStarted(String taskId);

        void onError(String code, String msg);

        void onWarning(String code, String msg);
    }

    /**
     * Receives the outcome of authenticate: a token on success or a code and message on error.
     */
    interface TokenListener {
        void onTokenReady(String token);

        void onError(String code, String msg);
    }

    /**
     * Notified by stopSession once the final audio has been handed off. Some early-return paths in
     * stopSession skip it, such as a missing or closed client.
     */
    interface StopSendingListener {
        void onStopSending();
    }

    /**
     * Called only from start's token callback. It resets the per-connection flags and creates the
     * socket client, then returns at once; START is sent later from the polling thread.
     */
    @SuppressWarnings("deprecation")
    private void connect(Context ctx, final SpeechEval ev,
                         final SpeechEval.StartListener startListener,
                         EvalSession sess) {
        SpeechEval.Params params = ev.params;

        this.startListener = startListener;
        this.stopping = false;
        this.stopSent = false;
        this.startSent = false;
        this.audioFormat = "opus_raw";
        this.retrying = false;
        this.paused = false;
        this.eval = ev;
        this.context = ctx;
        this.owner = sess;

        Map<String, String> authHeaders = new HashMap<>();
        // Token is read from the same preference key that buildHttpHeaders uses, namely KEY_TOKEN
        // followed by the app id.
        String token = SpUtils.getString(ctx, SpUtils.KEY_TOKEN + ev.getAppId());
        authHeaders.put("Authorization", "Bearer " + token);
        authHeaders.put("sdk", "android");
        authHeaders.put("version", "1.5.2.2");
        authHeaders.put("os", "Android " + Build.VERSION.RELEASE);
        authHeaders.put("deviceId", Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID));

        // The endpoint depends on both language type and mode.
        String url = Constants.getWsUrl(params.getLangType(), params.getMode());
        // The flag is raised only after the new client is assigned, so the polling thread started
        // next reads that client on its first pass.
        this.connecting = false;
        this.client = new SoeOkhttpWsClient(ctx, url, ev, handler, sess);
        this.connecting = true;
        new Thread(() -> waitForConnection(params, startListener, ev)).start();
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    /**
     * Polls the client state until the connection opens, fails, or another thread clears
     * connecting or client. OPEN sends START once and reports success. CLOSING or CLOSED reports
     * errWsConnLost1 unless cancelled. WS_CLOSED disconnects. NOT_YET_CONNECTED sleeps 10 ms and
     * polls again. The loop has no time limit of its own.
     */
    private void waitForConnection(SpeechEval.Params params,
                                   SpeechEval.StartListener startListener,
                                   SpeechEval ev) {
        while (connecting) {
            // Reads the volatile field once per pass, because timeouts and cancel can set it to
            // null at any time; a null ends the thread quietly.
            SoeOkhttpWsClient client = this.client;
            if (null == client) {
                return;
            }
            SoeOkhttpWsClient.ReadyStates readyState = client.getReadyState();
            switch (readyState){
                case OPEN:
                    if (!startSent) {
                        // 连接已打开，发送 START 消息
                        SoeTestLog.log("ws-send-open", "open-" + client);

                        if (null == client){
                            return;
                        }
                        String startMsg = buildStartMessage(params);

                        SoeTestLog.log("ws-send-open", "发数据时client状态" + client);

                        try {
                            client.send(startMsg);
                        }catch (NullPointerException e) {
                            System.out.println("发生了 NullPointerException：" + e.getMessage());
                        }

                        // Set even if send threw, so a failed START is not re-sent on a later OPEN
                        // pass.
                        startSent = true;

                        if (null != startListener) {
                            startListener.onStart(ErrorCodes.success);
                        }
                    }
                    // Any OPEN state ends polling, including a pass where START was already sent.
                    connecting = false;
                    break;
                case CLOSING:
                case CLOSED:
                    // Error is reported only when a listener exists and the evaluation was not
                    // cancelled; polling stops either way.
                    if (null != startListener && !ev.isCancelled()) {
                        startListener.onStart(ErrorCodes.errWsConnLost1);
                        ev.reportOnlineError(ErrorCodes.errWsConnLost1);
                        SoeTestLog.log("ws-errWsConnFail1", ErrorCodes.errWsConnLost1 + "-" + client);
                    }
                    connecting = false;
                    break;
                case WS_CLOSED:
                    // 服务端已断开，关闭 client
                    client.disconnect();
                    connecting = false;
                    break;
                case NOT_YET_CONNECTED:
                    // 连接中，每 10ms 轮询一次
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    }

    /**
     * Posted by stopSession when the socket was closed at stop time. Timers are cleared before
     * stopViaHttp runs, because stopViaHttp arms its own HTTP timeout, which must survive. The
     * upload then gets 5 retries.
     */
    @SuppressWarnings("deprecation")
    private void onSendTimeout(SpeechEval ev, boolean ifSave) {
        if (finished) return;
        mainHandler.removeCallbacksAndMessages(null);
        if (client != null) {
            client.disconnect();
            client = null;
        }
        stopViaHttp(ev, ifSave, 5);
        sendBuffer.clear();
    }

    /**
     * Fires when the socket was open at stop time but the server had not started the task. It
     * reports errWsConnFail and sets failed, so the wrapper drops any later server events.
     */
    @SuppressWarnings("deprecation")
    private void onStartTimeout(SpeechEval ev) {
        if (finished) return;
        mainHandler.removeCallbacksAndMessages(null);
        ev.reportOnlineError(ErrorCodes.errWsConnFail);
        SoeTestLog.log("ws-errWsConnFail3", ErrorCodes.errWsConnFail + "-" + client);
        // 断开 client
        if (client != null) {
            client.disconnect();
            client = null;
        }
        failed = true;
        sendBuffer.clear();
    }

    /**
     * Watchdog armed after STOP. If no result or realtime message cleared it first, it reports
     * errResponseTimeout and sets failed.
     */
    @SuppressWarnings("deprecation")
    private void onResponseTimeout(SpeechEval ev) {
        if (finished) return;
        mainHandler.removeCallbacksAndMessages(null);
        ev.reportOnlineError(ErrorCodes.errResponseTimeout);
        if (client != null) {
            client.disconnect();
            client = null;
        }
        failed = true;
        sendBuffer.clear();
    }

    /**
     * Covers the whole HTTP upload, retries included. failed is set before the active call is
     * cancelled, so the resulting onFailure returns on its first check. The WAV file is removed
     * unless ifSave is set.
     */
    @SuppressWarnings("deprecation")
    private void onHttpTimeout(SpeechEval ev, boolean ifSave, java.io.File wavFile) {
        if (finished) return;
        mainHandler.removeCallbacksAndMessages(null);
        ev.reportOnlineError(ErrorCodes.errResponseTimeout7);
        failed = true;
        sendBuffer.clear();
        if (!ifSave) {
            wavFile.delete();
        }
        HttpUtils.cancelActiveCall();
    }

    /**
     * Uploads wavFile with form fields from this.eval and bearer headers. On failure it checks, in
     * order: failed, cancelled, resultReceived, finished, then a cancellation message, then
     * connectivity. Otherwise it waits 400 ms and calls itself with one fewer retry. Starting from
     * 5 allows six attempts: 5, 4, 3, 2, 1 and 0. The sixth failure reports errResponseTimeout8.
     */
    @SuppressWarnings("deprecation")
    private void sendHttpRequest(final Context ctx, final SpeechEval.Params params,
                                 final int retryTimes, final java.io.File wavFile,
                                 final boolean ifSave) {
        Map<String, String> formParams = buildFormParams(eval);
        Map<String, String> headers = buildHttpHeaders(ctx, eval, wavFile);
        HttpUtils.uploadAudioFile(
                Constants.getHttpUrl(params.getLangType(), params.getMode()),
                formParams, headers, wavFile, HttpUtils.TEXT,
                new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        if (failed) {
                            return;
                        }
                        if (cancelled) {
                            return;
                        }
                        if (resultReceived) {
                            return;
                        }
                        if (finished) {
                            return;
                        }
                        SoeTestLog.log("ws-http-IOException", e.toString());

                        // call was canceled
                        if (e.toString().contains("Canceled")) {
                            return;
                        }

                        // check network
                        if (!SoeOkhttpWsClient.isNetworkAvailable(ctx)) {
                            // retrying is cleared before calling the wrapper, because the
                            // wrapper's onError returns early while retrying is true and the app
                            // would never hear about the error.
                            retrying = false;
                            if (!ifSave) {wavFile.delete();}

                            try {
                                owner.handler.onError(ErrorCodes.errNoInternetConnection.getCode(), ErrorCodes.errNoInternetConnection.getMsg());
                            }catch (NullPointerException ex){
                            }
                            SoeTestLog.log("ws-http-onError", "");
                            return;
                        }
                        try {
                            // Blocks the callback thread for 400 ms before the next attempt. The
                            // HTTP timeout posted in stopViaHttp keeps running and is not re-armed
                            // per attempt.
                            Thread.sleep(400);
                            System.out.println("retryTimes = " + retryTimes);
                            SoeTestLog.log("ws-http-retryTimes", retryTimes + "");
                        } catch (InterruptedException e1) {
                            e1.printStackTrace();
                        }
                        if (retryTimes > 0) {
                            sendHttpRequest(ctx, params, retryTimes - 1, wavFile, ifSave);
                        } else if (!SoeOkhttpWsClient.isNetworkAvailable(ctx)) {
                            retrying = false;
                            e.printStackTrace();
                            if (!ifSave) {wavFile.delete();}

                            try {
                                owner.handler.onError(ErrorCodes.errNoInternetConnection.getCode(), ErrorCodes.errNoInternetConnection.getMsg());
                            }catch (NullPointerException ex){
                            }
                        } else {
                            // 重试次数用尽，报告响应超时
                            mainHandler.removeCallbacksAndMessages(null);
                            if (!ifSave) {wavFile.delete();}
                            retrying = false;
                            // finished makes any timeout that fires later return without acting.
                            finished = true;
                            eval.reportOnlineError(ErrorCodes.errResponseTimeout8);
                        }



                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        if (failed) return;
                        // Only failed is checked here. Setting finished first stops a pending
                        // onHttpTimeout from reporting after a real response has arrived.
                        finished = true;
                        String body = response.body().string();
                        // Cleared before dispatch so the wrapper's onError forwards an
                        // EvaluationError that arrives over HTTP.
                        retrying = false;
                        if (!ifSave) {wavFile.delete();}
                        try {
                            JSONObject json = new JSONObject(body);
                            if (json.has("header")) {
                                // header is read as a string and parsed again, which works whether
                                // the server sends it as a nested object or as an encoded JSON
                                // string. Unknown names fall through without effect.
                                String headerStr = json.getString("header");
                                JSONObject header = new JSONObject(headerStr);
                                String name = header.getString("name");
                                switch (name) {
                                    case "EvaluationStarted":
                                        owner.handler.onTaskStarted(header.getString("taskId"));
                                        SoeTestLog.log("ws-http-EvaluationStarted", "taskId :" + header.getString("taskId"));
                                        break;
                                    case "EvaluationResult":
                                        SoeTestLog.log("ws-http-Result", "Result :" + client + "===" + json.toString());
                                        // The full message goes to the wrapper, which extracts
                                        // payload. HTTP results therefore get the same failed
                                        // check and timer clearing as socket results.
                                        owner.handler.onResult(json.toString());
                                        break;
                                    case "EvaluationRealtimeResult":
                                        owner.handler.onRealtimeResult(json.toString());
                                        break;
                                    case "EvaluationCompleted":
                                        owner.handler.onCompleted();
                                        break;
                                    case "EvaluationWarning":
                                        String warnStatus = header.getString("status");
                                        String warnText = header.getString("statusText");
                                        owner.handler.onWarning(warnStatus, warnText);
                                        break;
                                    case "EvaluationError":
                                        String errStatus = header.getString("status");
                                        String errText = header.getString("statusText");
                                        try{
                                            owner.handler.onError(errStatus, errText);
                                        }catch (NullPointerException ex){
                                        }
                                        SoeTestLog.log("ws-http-Error", errStatus + errText);
                                        break;
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // A body that is not the expected JSON is reported as a response
                            // timeout.
                            eval.reportOnlineError(ErrorCodes.errResponseTimeout8);
                        }
                    }
                });
    }

    // 按 1920 字节分帧，Opus 编码后经 WebSocket 发送
    private void sendPendingChunks(SpeechEval ev) {
        while (sendBuffer.size() >= 1920) {
            byte[] bytes = new byte[1920];
            for (int i = 0; i < 1920; i++) {
                if (i > sendBuffer.size()) {
                    SoeTestLog.log("ws-setData", "i > saveData.size()");
                    return;
                }
                try {
                    bytes[i] = sendBuffer.get(i).byteValue();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                    sendBuffer.clear();
                    System.out.println("发生了 NullPointerException3：" + e.getMessage());
                }
            }
            int tempSize = sendBuffer.size();
            // The remainder is copied into a new list rather than removed in place. Each frame
            // therefore costs time in proportion to the whole buffer.
            List<Byte> temp = new ArrayList(sendBuffer.size() - 1920);
            for (int i = 1920; i < tempSize; i++) {
                if (null == sendBuffer && sendBuffer.size() <= 0) {
                    SoeTestLog.log("ws-setData", "");
                    return;
                }
                if (i >= sendBuffer.size()) {
                    SoeTestLog.log("ws-setData", "i >= saveData.size()");
                    return;
                }

                if (sendBuffer.size() == 0) {
                    SoeTestLog.log("ws-setData", "saveData.size() == 0");
                    return;
                }
                if (sendBuffer.isEmpty()) {
                    SoeTestLog.log("ws-setData", "isEmpty()");
                    return;
                }
                if (sendBuffer.isEmpty()) {return;}
                if (i >= sendBuffer.size()) {
                    SoeTestLog.log("ws-setData", "i >= saveData.size()222");
                    return;
                }
                try {
                    Byte b = sendBuffer.get(i);
                    if (b != null) temp.add(b);
                } catch (IndexOutOfBoundsException e) {
                    e.printStackTrace();
                    sendBuffer.clear();
                    System.out.println("发生了 NullPointerException4：" + e.getMessage());
                }
            }
            sendBuffer = temp;

            byte[] encoded = Opus.encode(bytes);
            if (null == encoded) {
                SoeTestLog.log("ws-setData", "bytes == null");
                return;
            }

            if (encoded.length == 0) {
                SoeTestLog.log("ws-setData", "bytes.length == 0");
                sendBuffer.clear();
                return;
            }

            if (null == client) {
                sendBuffer.clear();
                SoeTestLog.log("ws-setData", "client == null");
                return;
            }
            if (!client.isOpen()) {
                sendBuffer.clear();
                if (client.isStarted() && !ev.isCancelled()) {
                    // A lost connection is reported only if the server had already started the
                    // task and the user did not cancel.
                    ev.reportOnlineError(ErrorCodes.errWsConnLost);
                }
                SoeTestLog.log("ws-setData", "!client.isOpen()" + client.getReadyState());
                return;
            }

            client.sends(encoded);
        }
    }

    // 本地评测：按帧缓冲喂给 SDK
    private void sendLocalChunks(SpeechEval ev) {
        while (localBuffer.size() >= 1920) {
            byte[] bytes = new byte[1920];
            for (int i = 0; i < 1920; i++) {
                if (i > localBuffer.size()) return;
                bytes[i] = localBuffer.get(i).byteValue();
            }
            int tempSize = localBuffer.size();
            List<Byte> temp = new ArrayList(localBuffer.size() - 1920);
            for (int i = 1920; i < tempSize; i++) {
                if (null == localBuffer || localBuffer.size() <= 0) return;
                if (i >= localBuffer.size()) return;
                if (localBuffer.size() == 0) return;
                if (localBuffer.isEmpty()) return;
                Byte b = localBuffer.get(i);
                if (b != null) temp.add(b);
            }
            localBuffer = temp;
            ev.feedOffline(bytes);
        }
    }

    /**
     * Form fields for the HTTP upload. format is fixed to wav because the uploaded file comes from
     * ev.saveWavFile. Ratio uses getRatioStr here, while START formats the number itself, and the
     * silence and pause fields sent in START are not included.
     */
    private static Map<String, String> buildFormParams(SpeechEval ev) {
        SpeechEval.Params p = ev.params;
        Map<String, String> params = new HashMap<>();
        params.put("langType", p.getLangType().getValue());
        params.put("format", "wav");
        params.put("sampleRate", p.getSampleRate() + "");
        params.put("realtime", p.isRealtime() + "");
        params.put("connti", p.getConnti() + "");
        params.put("clientData", p.getClientData());
        params.put("mini", p.getMini() + "");
        params.put("precision", p.getPrecision() + "");
        params.put("connectTimeout", p.getConnectTimeout() + "");
        params.put("responseTimeout", p.getResponseTimeout() + "");
        params.put("looseness", p.getLooseness() + "");
        params.put("scale", p.getScale() + "");
        params.put("audioUrl", p.isAudioUrl() + "");
        params.put("ratio", p.getRatioStr());
        params.put("userId", p.getUserId());
        params.put("params", p.getParamsJson().toString());
        return params;
    }

    /**
     * Same bearer token, sdk, version, os and deviceId values that connect builds for the socket.
     */
    private static Map<String, String> buildHttpHeaders(Context ctx, SpeechEval ev, java.io.File wavFile) {
        String token = SpUtils.getString(ctx, SpUtils.KEY_TOKEN + ev.getAppId());
        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Bearer " + token);
        headers.put("sdk", "android");
        headers.put("version", "1.5.2.2");
        headers.put("os", "Android " + Build.VERSION.RELEASE);
        headers.put("deviceId", Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID));
        return headers;
    }

    /**
     * Builds the START JSON. realtime_full is added only for zhHans in SENTENCE, CHAPTER, POEM or
     * RECITE mode, and for enUS in SENTENCE or CHAPTER mode. If a put throws, whatever was built
     * so far is still returned.
     */
    String buildStartMessage(SpeechEval.Params params) {
        JSONObject start = new JSONObject();
        try {
            JSONObject header = new JSONObject();
            header.put("namespace", "SpeechEvaluator");
            header.put("name", "StartEvaluation");

            JSONObject payload = new JSONObject();
            payload.put("langType", params.getLangType().getValue());
            payload.put("format", audioFormat);
            payload.put("sampleRate", params.getSampleRate());
            payload.put("realtime", params.isRealtime());
            payload.put("connti", params.getConnti());
            payload.put("clientData", params.getClientData());
            payload.put("mini", params.getMini());
            payload.put("precision", params.getPrecision());
            payload.put("connectTimeout", params.getConnectTimeout());
            payload.put("responseTimeout", params.getResponseTimeout());
            payload.put("looseness", params.getLooseness());
            payload.put("scale", params.getScale());
            payload.put("maxPrefixSilence", params.getMaxPrefixSilence());
            payload.put("maxSuffixSilence", params.getMaxSuffixSilence());
            payload.put("maxPrefixSilenceMs", params.getMaxPrefixSilenceMs());
            payload.put("maxSuffixSilenceMs", params.getMaxSuffixSilenceMs());
            payload.put("pauseInterval", params.getPauseInterval());
            payload.put("audioUrl", params.isAudioUrl());
            payload.put("ratio", "");
            payload.put("userId", params.getUserId());
            if (params.getLangType().getValue().equals(SpeechEval.LangType.zhHans.getValue()) &&
                    (params.getMode() == SpeechEval.Mode.SENTENCE ||
                            params.getMode() == SpeechEval.Mode.CHAPTER ||
                            params.getMode() == SpeechEval.Mode.POEM ||
                            params.getMode() == SpeechEval.Mode.RECITE)) {
                payload.put("realtime_full", params.getRealtimeFull());
            }
            if (params.getLangType().getValue().equals(SpeechEval.LangType.enUS.getValue()) &&
                    (params.getMode() == SpeechEval.Mode.SENTENCE ||
                            params.getMode() == SpeechEval.Mode.CHAPTER)) {
                payload.put("realtime_full", params.getRealtimeFull());
            }
            if (params.getMode() == SpeechEval.Mode.QA ||
                    params.getMode() == SpeechEval.Mode.RETELL ||
                    params.getMode() == SpeechEval.Mode.TOPIC) {
                // Edits the JSON object held by params itself, so symbol stays removed for any
                // later use of the same Params.
                params.getParamsJson().remove("symbol");
            }

            payload.put("phonemes", params.getPhonemes());
            payload.put("enable_fluency_dict", params.getEnableFluencyDict());
            payload.put("params", params.getParamsJson());

            start.put("header", header);
            start.put("payload", payload);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // ratio is first written as an empty string and then replaced in the serialized text by an
        // unquoted number, so it is sent as a JSON number. The value is getRatio plus 0.0001,
        // formatted to at most three decimals with US symbols. For example, 1.0 becomes 1.0001 and
        // prints as 1, and 0.8 becomes 0.8001 and prints as 0.8. The match relies on toString
        // emitting no spaces around the colon.
        DecimalFormat df = new DecimalFormat("#.###", DecimalFormatSymbols.getInstance(Locale.US));
        double ratio = params.getRatio() + 0.0001;
        String ratioStr = df.format(ratio);
        String startMsg = start.toString();
        startMsg = startMsg.replaceAll("\"ratio\":\"\"", "\"ratio\":" + ratioStr);
        return startMsg;
    }

    /**
     * STOP carries only a header with namespace SpeechEvaluator and name StopEvaluation, and no
     * payload.
     */
    String buildStopMessage() {
        JSONObject stop = new JSONObject();
        try {
            JSONObject header = new JSONObject();
            header.put("namespace", "SpeechEvaluator");
            header.put("name", "StopEvaluation");
            stop.put("header", header);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return stop.toString();
    }

    /**
     * Success and onError go to tokenListener. onFailure3 only logs the error through ev and does
     * not notify tokenListener.
     */
    @SuppressWarnings("deprecation")
    void authenticate(final Context context, final SpeechEval ev, String appId, String appSecret, String langType,
                      final TokenListener tokenListener) {
        SpeechEvalAuth.requestToken(context, ev, appId, appSecret, langType, new SpeechEvalAuth.AuthListener() {
            @Override
            public void onSuccess(String token) {
                tokenListener.onTokenReady(token);
            }

            @Override
            public void onFailure3(String code, String msg) {
                ev.logOnlineError(ErrorCodes.newError(code, msg));
            }

            @Override
            public void onError(String code, String msg) {
                tokenListener.onError(code, msg);
            }
        });
    }

    /**
     * Appends incoming bytes to localBuffer when evaluating locally. In retry mode it feeds only
     * the offline engine and never touches sendBuffer. Otherwise the bytes go to sendBuffer, which
     * is drained only once the client is open and the server has started the task. Audio that
     * arrives earlier waits in sendBuffer and is flushed by the first later call that passes those
     * checks.
     */
    @SuppressWarnings("deprecation")
    void onAudioData(SpeechEval ev, byte[] opusFrame, boolean writePcm) {
        // An empty array is ignored. The array must be non-null, since its length is read first.
        if (0 == opusFrame.length) {
            SoeTestLog.log("ws-setData", "");
            return;
        }

        if (writePcm) {
            ev.writePcm(opusFrame);
        }

        // 本地评测：按帧缓冲喂给离线引擎
        if (localEvaluation) {
            for (byte b : opusFrame) {
                try {
                    localBuffer.add(b);
                } catch (ArrayIndexOutOfBoundsException e) {
                    localBuffer.clear();
                    System.out.println("发生了17 ArrayIndexOutOfBoundsException：" + e.getMessage());
                } catch (OutOfMemoryError e) {
                    localBuffer.clear();
                }
            }
        }

        // In retry mode the session has no socket, so only local frames are drained here; an
        // online retry keeps the audio in the WAV file for stopViaHttp.
        if (retrying) {
            // 重试模式：不经 WebSocket 发送，本地评测时喂给离线引擎
            if (localEvaluation) {
                sendLocalChunks(ev);
            }
            return;
        }

        for (byte b : opusFrame) {
            try {
                sendBuffer.add(b);
            } catch (ArrayIndexOutOfBoundsException e) {
                sendBuffer.clear();
                System.out.println("发生了7 ArrayIndexOutOfBoundsException：" + e.getMessage());
            } catch (OutOfMemoryError e) {
                sendBuffer.clear();
                System.out.println("发生了8 OutOfMemoryError：" + e.getMessage());
            }
        }

        if (client == null) {
            SoeTestLog.log("ws-setData", "");
            return;
        }

        if (client == null || client.getReadyState() == SoeOkhttpWsClient.ReadyStates.NOT_YET_CONNECTED || !client.isOpen()) {
            SoeTestLog.log("ws-setData", "");
            return;
        }

        // Data is held back until the server has acknowledged START, because frames sent before
        // that would reach a task that does not exist yet.
        if (!client.isStarted()) {
            SoeTestLog.log("ws-setData", "" + client);
            return;
        }

        if (sendBuffer.size() == 0) {
            SoeTestLog.log("ws-setData", "");
            return;
        }

        if (!sendBuffer.isEmpty()) {
            sendPendingChunks(ev);
        }
    }

    /**
     * Resets per-run flags and buffers and decides between offline and online use. It then cancels
     * leftover timers and HTTP calls, drops any previous client, and requests a token. Only an
     * onResult with fromCache true goes on to initialise Opus, open the PCM file and connect; a
     * false value returns without connecting.
     */
    @SuppressWarnings("deprecation")
    void start(SpeechEval ev, Context context, String appId, String appSecret, String langType,
               SpeechEval.StartListener listener, EvalSession sess,
               Boolean oralTypeMixedEn, Boolean oralTypeMixedZn) {
        finished = false;
        failed = false;
        resultReceived = false;
        cancelled = false;
        sendBuffer.clear();
        localBuffer.clear();
        SpeechEval.Params params = ev.params;

        // 启动时确定使用本地还是在线评测
        localEvaluation = params.getLangType().getValue().equals("") ? oralTypeMixedEn : oralTypeMixedZn;

        // 仅这些模式支持本地评测
        if (params.getMode() == SpeechEval.Mode.WORD || params.getMode() == SpeechEval.Mode.SENTENCE || params.getMode() == SpeechEval.Mode.CHAPTER || params.getMode() == SpeechEval.Mode.PHONEME ) {
        }else {localEvaluation = false;}

        // 检查模型是否存在
        String modelDir = ev.getModelPath() + "/model/soe/" + params.getLangType().getValue() + "/config";
        // Offline evaluation also needs the config file under modelPath/model/soe/<language
        // value>/config; without it the session goes online.
        java.io.File modelFile = new java.io.File(modelDir);
        if (!modelFile.exists()) {
            localEvaluation = false;
        }

        // Clearing timers and cancelling the upload first stops callbacks from an earlier run from
        // acting on the flags just reset.
        mainHandler.removeCallbacksAndMessages(null);
        HttpUtils.cancelActiveCall();

        if (client != null) {
            try {
                client.disconnect();
            }catch (NullPointerException e){
                System.out.println("发生了 NullPointerException7：" + e.getMessage());
            }
        }
        client = null;
        // Ends any polling thread still running for the previous client.
        connecting = false;

        Auth.updateToken(context, ev, appId, appSecret, langType, false, new Auth.UpdateTokenListener() {
            @Override
            public void onError(String errorCode, String msg) {
                ErrorCodes.ErrorCode err = ErrorCodes.newError(errorCode, msg);
                ev.reportOnlineError(err);
                if (listener == null) return;
                listener.onStart(err);
            }

            @Override
            public void onResult(String token, boolean fromCache) {
                if (!fromCache) {
                    return;
                }
                // Opus is initialised here and released at the end of stopSession, so encoding
                // works only between those two calls.
                Opus.init();
                ev.openPcmFile();
                connect(context, ev, listener, sess);
            }
        });
    }

    /**
     * Switches to HTTP retry mode without uploading. From now on onAudioData skips the socket, and
     * the upload happens later when stopSession calls stopViaHttp. It is ignored while a WebSocket
     * stop is in progress.
     */
    @SuppressWarnings("deprecation")
    public void startHttp(final Context ctx, final SpeechEval ev, final EvalSession sess) {
        if(stopping){
            SoeTestLog.log("ws-startHttp", "");
            return;
        }

        HttpUtils.cancelActiveCall();

        SoeTestLog.log("", "");
        retrying = true;
        sendBuffer.clear();
        this.eval = ev;
        this.context = ctx;
        this.owner = sess;
        client = null;

        HttpUtils.cancelActiveCall();

        SoeTestLog.log("ws-isNetworkAvailable", "" + SoeOkhttpWsClient.isNetworkAvailable(ctx));
    }

    /**
     * Moves a running session off the WebSocket. The client reference is dropped and polling is
     * stopped. With localEvaluation set, the offline engine starts with the listener saved by
     * connect; otherwise startHttp puts the session into HTTP retry mode.
     */
    @SuppressWarnings("deprecation")
    public void startEvaluation(final Context ctx, final SpeechEval ev, final EvalSession sess) {
        if(stopping){
            SoeTestLog.log("ws-startHttp", "");
            return;
        }
        this.context = ctx;
        this.eval = ev;
        retrying = true;
        client = null;
        connecting = false;

        // 在线/本地评测
        if (localEvaluation) {
            SoeTestLog.log("", "");
            ev.startOffline(startListener);
        } else {
            startHttp(ctx, ev, sess);
        }
    }
    /**
     * Ends sending by one of three routes. Offline retry feeds the remaining local audio and stops
     * the engine. Online retry uploads the WAV through stopViaHttp with 5 retries. The WebSocket
     * route flushes the buffer, sends STOP and arms a response watchdog. The listener call and
     * Opus.release at the end run only for routes that reach the end without returning early.
     */
    @SuppressWarnings("deprecation")
    void stopSession(SpeechEval ev, boolean keepFile, final StopSendingListener listener) {

        SoeTestLog.log("ws-stop-isRetry", "" + retrying);

        if (retrying) {
            if (localEvaluation) {
                // 本地评测重试模式：按帧喂给引擎，用 SDK 结果回调
                if (localBuffer.size() >= 1920) {
                    sendLocalChunks(ev);
                }
                if (localBuffer.size() > 0) {
                    byte[] remaining = new byte[localBuffer.size()];
                    for (int i = 0; i < localBuffer.size(); i++) {
                        remaining[i] = localBuffer.get(i);
                    }
                    ev.feedOffline(remaining);
                    localBuffer.clear();
                }
                // 结束离线引擎
                ev.stopOfflineEngine();

                localBuffer.clear();

                java.io.File wav = new java.io.File(ev.getWavPath());

                // 删除录音文件
                if (!keepFile && wav.exists()) {
                    wav.delete();
                }
            } else {
                // HTTP 重试模式：传音频给服务器，通过 HTTP 回调收结果
                stopViaHttp(ev, keepFile, 5);
            }
        } else {

            stopping = true;

            // No client means nothing can be sent. This path returns without notifying the
            // listener.
            if (null == client) {
                SoeTestLog.log("ws-stop-isRetry", "client == null");
                sendBuffer.clear();
                Opus.release();
                return;
            }

            // After cancel, buffered audio is discarded, and finished is set so any pending
            // timeout does nothing.
            if(cancelled){
                sendBuffer.clear();
                listener.onStopSending();
                Opus.release();
                finished = true;
                return;
            }


            // Closed socket at stop time: the loss is reported only if the task had started. Then
            // onSendTimeout is scheduled after responseTimeout plus 2 seconds to resend by HTTP.
            // For example, a responseTimeout of 10 waits 12000 ms.
            if (!client.isOpen()) {
                SoeTestLog.log("ws-stop", "!client.isOpen()-" + client);
                try {
                    if (client != null && client.isStarted() && !ev.isCancelled()) {
                        sendBuffer.clear();
                        ev.reportOnlineError(ErrorCodes.errWsConnLost);
                        SoeTestLog.log("ws-errWsConnFail2", ErrorCodes.errWsConnLost + "-" + client);
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                    System.out.println("发生了 NullPointerException5：" + e.getMessage());
                }
                // 兜底：超时后改走 HTTP 提交
                int responseTimeout = ev.params.getResponseTimeout();
                mainHandler.postDelayed(() -> onSendTimeout(ev, keepFile),
                        (long) (responseTimeout + 2) * 1000L);
                return;
            }else if (!client.isStarted()) {
                SoeTestLog.log("ws-stop", "!client.isStarted()-" + client);
                int responseTimeout = ev.params.getResponseTimeout();
                mainHandler.postDelayed(() -> onStartTimeout(ev),
                        (long) (responseTimeout + 5) * 1000L);
                return;
            }

            // Whole frames are sent first so that only a tail under 1920 bytes is encoded as the
            // last packet.
            if (sendBuffer.size() >= 1920) {sendPendingChunks(ev);}

            // 发剩余数据
            if (sendBuffer.size() > 0) {
                byte[] remaining = new byte[sendBuffer.size()];
                for (int i = 0;i < sendBuffer.size() && i < sendBuffer.size() ; i++) {remaining[i] = sendBuffer.get(i);}
                byte[] encoded = Opus.encode(remaining);

                // 编码后连接可能已断开，先查状态再 sends
                if (!client.isOpen()) {
                    // If the socket closed while the tail was being encoded, the tail is dropped.
                    // The WAV is still saved and the listener still notified.
                    sendBuffer.clear();
                    if (client.isStarted()) {
                        ev.reportOnlineError(ErrorCodes.errWsConnLost);
                    }
                    ev.saveWavFile();
                    listener.onStopSending();
                    Opus.release();
                    return;
                }

                client.sends(encoded);
                sendBuffer.clear();
            }

            // The WAV is saved before STOP and deleted right away unless keepFile is set. After
            // this point only the socket can deliver a result.
            ev.saveWavFile();

            java.io.File wav = new java.io.File(ev.getWavPath());
            if (!keepFile && wav.exists()) {
                wav.delete();
            }

            SoeTestLog.log("ws-stop", client + "");
            String stopMsg = buildStopMessage();
            try {
                if (null != client) {
                    client.send(stopMsg);
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            // 重置 mainHandler 重新设置超时
            mainHandler.removeCallbacksAndMessages(null);
            // Set so that a late onTaskStarted leaves the watchdog below in place.
            stopSent = true;

            // Watchdog: report errResponseTimeout if the server does not
            // answer within responseTimeout + 5 seconds.
            int responseTimeout = ev.params.getResponseTimeout();
            // For example, a responseTimeout of 10 arms onResponseTimeout at 15000 ms. A result, a
            // realtime result or an error from the server clears it.
            mainHandler.postDelayed(() -> onResponseTimeout(ev),
                    (long) (responseTimeout + 5) * 1000L);
        }

        if (listener != null) {
            listener.onStopSending();
        }
        Opus.release();
    }

    /**
     * With no client, only the HTTP call is cancelled and cancelled stays false. With a client,
     * the flag makes stopSession and the HTTP failure callback return quietly, and then the socket
     * and polling are stopped.
     */
    public void cancel() {
        if (null == client) {
            HttpUtils.cancelActiveCall();
            return;
        }

        cancelled = true;

        // 断开 WebSocket 连接
        client.disconnect();
        connecting = false;

        // 取消 HTTP 上传请求
        HttpUtils.cancelActiveCall();
    }

    /**
     * Returns null when no client exists, for example after a timeout, startHttp or
     * startEvaluation.
     */
    public SoeOkhttpWsClient.ReadyStates getReadyState() {
        if (client != null) {
            return client.getReadyState();
        }
        return null;
    }

    /**
     * Uploads the saved WAV with a retry budget. stopping is cleared first so the wrapper forwards
     * errors again and a later startHttp is not blocked. The timeout is clamped to 60–120 seconds:
     * 30 becomes 60, 90 stays 90 and 150 becomes 60. If the file is missing, the buffer is cleared
     * and nothing is reported.
     */
    private void stopViaHttp(SpeechEval ev, boolean keepFile, int retryTimes) {

        stopping = false;

        ev.saveWavFile();

        SoeTestLog.log("ws-stop", "");
        SoeTestLog.log("ws-isNetworkAvailable", "http :" + SoeOkhttpWsClient.isNetworkAvailable(context));

        HttpUtils.cancelActiveCall();

        java.io.File wavFile = new java.io.File(ev.getWavPath());
        if (wavFile.exists()) {
            SpeechEval.Params params = ev.params;
            int responseTimeout = params.getResponseTimeout();
            if (responseTimeout < 60 || responseTimeout > 120) {
                responseTimeout = 60;
            }
            mainHandler.postDelayed(() -> onHttpTimeout(ev, keepFile, wavFile),
                    (long) responseTimeout * 1000L);

            sendHttpRequest(context, params, retryTimes, wavFile, keepFile);
        } else {
            sendBuffer.clear();
            System.out.println("File does not exist.");
            SoeTestLog.log("ws-getWavPath", "");
        }
    }

    /**
     * Wraps resultHandler so that once failed is set, no callback reaches the caller. onResult and
     * onRealtimeResult clear timers before extracting payload, so even a malformed message still
     * cancels the watchdog. A JSONException drops the message.
     */
    EvalSession(SpeechEval ev, final ResultHandler resultHandler) {
        this.handler = new ResultHandler() {
            @SuppressWarnings("deprecation")
            @Override
            public void onTaskStarted(String taskId) {
                if (failed) return;
                resultHandler.onTaskStarted(taskId);
                // 已在停止流程中
                if(stopping){
                    ev.finishSending();
                }

                if (stopSent) {
                    return;
                }
                // 服务端已确认会话，取消超时计时
                mainHandler.removeCallbacksAndMessages(null);
            }

            @Override
            public void onCompleted() {
                if (failed) return;
                resultHandler.onCompleted();
            }

            @SuppressWarnings("deprecation")
            @Override
            public void onError(String code, String msg) {
                if (failed) return;
                // Errors during retry mode are ignored, and during a WebSocket stop they are only
                // logged. Otherwise finished is set and timers cleared before the error is
                // forwarded.
                if (retrying) return;
                if (stopping) {
                    SoeTestLog.log("", "listener.onError" + client);
                } else {
                    finished = true;
                    SoeTestLog.log("ws-handler", "" + client);
                    mainHandler.removeCallbacksAndMessages(null);
                    try {
                        resultHandler.onError(code, msg);
                    }catch (NullPointerException e) {
                    }
                    SoeTestLog.log("", "listener.onError(code, msg);-" + client);
                }
            }

            @SuppressWarnings("deprecation")
            @Override
            public void onRealtimeResult(String json) {
                if (failed) return;

                try {
                    JSONObject obj = new JSONObject(json);
                    // 收到数据，取消超时计时
                    mainHandler.removeCallbacksAndMessages(null);
                    String payload = obj.getString("payload");
                    resultHandler.onRealtimeResult(payload);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @SuppressWarnings("deprecation")
            @Override
            public void onResult(String json) {
                // Set before the failed check, so a late HTTP failure is ignored even after a
                // timeout has marked the session failed.
                resultReceived = true;
                if (failed) return;

                try {
                    JSONObject obj = new JSONObject(json);
                    // 收到结果，取消超时计时
                    mainHandler.removeCallbacksAndMessages(null);
                    String payload = obj.getString("payload");
                    resultHandler.onResult(payload);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onWarning(String code, String msg) {
                if (failed) return;
                resultHandler.onWarning(code, msg);
            }
        };
        SoeTestLog.log("ws-handler", "" + client);
        // Created last; the wrapper callbacks above use it only when they run, after construction
        // has finished.
        mainHandler = new Handler(Looper.getMainLooper());
    }
}
