/*
 * Extends Java-WebSocket's WebSocketClient. It sends the SDK's handshake headers and sets a
 * connection-lost check whose interval is the timeout argument, counted in seconds by that
 * library. Text frames are parsed as JSON events and routed to the ResultHandler, and started
 * tracks whether a task is running. Both send overloads drop data unless the connection is open
 * and not closed, and any error the library reports reaches the handler as errWsConnLost.
 */
package com.selrarel.speech_eval_sdk;

import androidx.annotation.NonNull;

import java.net.URI;
import java.util.Map;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Java-WebSocket variant of the client. It dispatches the same events as SoeOkhttpWsClient but has
 * no closing state, so every event reaches the listener. A transport error reaches it as a lost
 * connection.
 */
public class SoeWsClient extends WebSocketClient  {
    @Override
    public void send(String text) {

        // The open state is read again just before sending, since the connection can change state
        // between the first check and the send; when the guard fails, text is dropped without a
        // log line.
        if (this.isOpen() && !this.isClosed()) {
            SoeTestLog.log("ws-send-text", text);
            if (!this.isOpen()) {
                return;
            }
            super.send(text);

        }
    }

    @Override
    public void send(byte[] data) {

        if (this.isOpen() && !this.isClosed()) {
            SoeTestLog.log("ws-send-binary", "length:" + data.length);
            if (!this.isOpen()) {
                return;
            }
            super.send(data);
        } else {
            // Unlike text, a dropped binary frame is logged.
            SoeTestLog.log("ws-send-binary", "conn closed, return.");
        }
    }

    private final EvalSession.ResultHandler listener;
    private boolean started = false;

    /**
     * header is sent with the opening handshake. The constructor does not connect; the caller must
     * start the connection.
     */
    public SoeWsClient(String url, Map<String, String> header, EvalSession.ResultHandler listener, int timeout) {
        super(URI.create(url), header);
        setConnectionLostTimeout(timeout);
        this.listener = listener;
    }

    public boolean isStarted() {
        return started;
    }

    @Override
    public void onOpen(ServerHandshake handshakedata) {
    }

    @Override
    public void onMessage(String message) {
        SoeTestLog.log("ws-getMessage", message);
        try {
            JSONObject result = new JSONObject(message);
            if (result.has("header")) {
                JSONObject header = result.getJSONObject("header");
                String eventStr = header.getString("name");
                switch (eventStr) {
                    // The handler is called before started becomes true, so isStarted read inside
                    // onTaskStarted still returns false.
                    case "EvaluationStarted":
                        listener.onTaskStarted(header.getString("taskId"));
                        started = true;
                        break;
                    case "EvaluationResult":
                        listener.onResult(result.toString());
                        break;
                    case "EvaluationRealtimeResult":
                        listener.onRealtimeResult(result.toString());
                        break;
                    case "EvaluationCompleted":
                        listener.onCompleted();
                        started = false;
                        break;
                    case "EvaluationWarning":
                        String code = header.getString("status");
                        String warningMessage = header.getString("statusText");
                        listener.onWarning(code, warningMessage);
                        break;
                    case "EvaluationError":
                        String errorCode = header.getString("status");
                        String errorMessage = header.getString("statusText");
                        listener.onError(errorCode, errorMessage);
                        started = false;
                        break;
                    default:
                        break;

                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        SoeTestLog.log("ws-onClose", "code = " + code + ", reason = " + reason + ", remote = " + remote);
    }

    @Override
    public void onError(Exception ex) {
        SoeTestLog.log("ws-onError", "msg:" + ex.getMessage());
        ex.printStackTrace();
        // Every exception, whatever its cause, is reported with the same connection-lost code and
        // message, and started is left as it was.
        listener.onError(ErrorCodes.errWsConnLost.getCode(), ErrorCodes.errWsConnLost.getMsg());
    }

    @Override
    public void sendPing() {
        super.sendPing();
    }

    @NonNull
    @Override
    public String toString() {
        // Identifies the instance by its hash code in hex.
        return Integer.toHexString(hashCode());
    }
}
