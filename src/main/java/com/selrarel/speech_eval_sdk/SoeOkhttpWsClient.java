/*
 * Opens one OkHttp WebSocket per instance to the evaluation server, sending the saved bearer token
 * and device details as headers, and turns the server's JSON events into calls on an
 * EvalSession.ResultHandler. Callers push requests with send and audio with sends, and end the
 * session with disconnect. The closing flag is shared by disconnect, onFailure and the listener:
 * once it is set, start, result and error events close the socket instead of reaching the handler.
 * readyState follows the socket through the listener callbacks, which run on OkHttp threads.
 */
package com.selrarel.speech_eval_sdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.json.JSONException;
import org.json.JSONObject;

public class SoeOkhttpWsClient{
     private String url;
     private SpeechEval speechEval;
     /**
      * Static, so every instance shares it; each EvaluationStarted overwrites it with the newest
      * task id.
      */
     private static String taskId;
     OkHttpClient httpClient;
     WebSocket webSocket;
     private Context context;
     /**
      * True from EvaluationStarted until EvaluationCompleted or EvaluationError arrives.
      */
     private boolean started = false;
     /**
      * Set to true only in onOpen, when the handshake finishes and no disconnect was requested.
      */
     private boolean open = false;
     // 已请求关闭，之后收到的消息只关闭连接
     private  boolean closing ;
     /**
      * Volatile because the listener callbacks write it on OkHttp threads, while getReadyState may
      * be called from any other thread.
      */
     private volatile ReadyStates readyState = ReadyStates.NOT_YET_CONNECTED;
     private final EvalSession.ResultHandler resultListener;
     private EvalSession callback;

     public boolean isStarted() {
         return started;
     }

      /**
       * NOT_YET_CONNECTED until the handshake ends, OPEN from onOpen, CLOSING when the peer starts
       * a close, CLOSED when the close completes, and WS_CLOSED after a transport failure.
       */
      public enum ReadyStates {
          NOT_YET_CONNECTED, OPEN, CLOSING, CLOSED,WS_CLOSED
      }

     public ReadyStates getReadyState() {
         return readyState;
     }
    /**
     * True only when a ConnectivityManager exists and reports an active network that is connected;
     * here the result only feeds log lines.
     */
    public static boolean isNetworkAvailable(Context context) {

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivityManager != null) {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            return networkInfo != null && networkInfo.isConnected();
        }
        return false;
    }
    public SoeOkhttpWsClient(Context context, String url, SpeechEval speechEval, EvalSession.ResultHandler resultListener, EvalSession callback) {
        this.context = context;
        this.url = url;
        this.speechEval = speechEval;
        this.callback = callback;
        // Connect, read and write each have a 15-second limit, and with both kinds of redirect
        // turned off a redirect reply is not followed, so the upgrade fails.
        httpClient = new OkHttpClient.Builder()
                .readTimeout(15, TimeUnit.SECONDS)
                .writeTimeout(15,TimeUnit.SECONDS)
                .connectTimeout(15, TimeUnit.SECONDS)
                //不允许HTTP重定向
                .followRedirects(false)
                //禁止由HTTPs 跳HTTP
                .followSslRedirects(false)
                .build();
        this.resultListener = resultListener;
        // The token is stored per app, under KEY_TOKEN followed by the app id, and is sent as a
        // bearer token.
        String token = SpUtils.getString(context, SpUtils.KEY_TOKEN + speechEval.getAppId());
        Request request = new Request.Builder()
                .url(url)
                .addHeader("Authorization", "Bearer "+token)
                .addHeader("sdk","android")
                .addHeader("version", "1.5.2.2")
                .addHeader("os","Android "+ Build.VERSION.RELEASE)
                .addHeader("deviceId", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID))
                .build();
            if (webSocket != null) {
                webSocket.close(1000, "Closing previous connection");
                webSocket = null;

            }
                    // newWebSocket returns at once and connects in the background; every method of
                    // this listener runs later on an OkHttp thread.
                    webSocket = httpClient.newWebSocket(request, new WebSocketListener() {
                        @Override
                        public void onClosing(WebSocket webSocket, int code, String reason) {
                            super.onClosing(webSocket, code, reason);
                            System.out.println("onClosing = " + code + ", reason = " + "close ...");
                            readyState = ReadyStates.CLOSING;
                            if (SoeOkhttpWsClient.this.webSocket != null) {
                                // Answering with the peer's code and reason completes the close
                                // handshake so onClosed can follow. A close without a code arrives
                                // as 1005, which may not be sent, so it is answered with 1000.
                                SoeOkhttpWsClient.this.webSocket.close(code == 1005 ? 1000 : code, reason);
                            }
                        }

                        @Override
                        public void onMessage(WebSocket webSocket, String text) {
                          // A frame that is not JSON, or whose header lacks a field read below,
                          // ends in the JSONException handler and is dropped; frames without a
                          // header and unknown event names are ignored.
                          try {
                              JSONObject result = new JSONObject(text);
                              if (result.has("header")) {
                                  JSONObject header = result.getJSONObject("header");
                                  String eventStr = header.getString("name");
                                  switch (eventStr) {
                                      case "EvaluationStarted":
                                          // While closing, a start event only closes the socket,
                                          // so the handler never hears of a task that began after
                                          // disconnect.
                                          if (closing) {
                                              webSocket.close(1000, "close ...");
                                              return;
                                          }
                                          started = true;
                                          taskId = header.getString("taskId");
                                          resultListener.onTaskStarted(header.getString("taskId"));
                                          SoeTestLog.log("ws-EvaluationStarted", result.toString()+"-"+SoeOkhttpWsClient.this.webSocket);
                                          break;
                                      case "EvaluationResult":
                                          SoeTestLog.log("ws-Result", "Result :" + result.toString()+"-"+SoeOkhttpWsClient.this.webSocket);

                                          if (closing) {
                                              webSocket.close(1000, "close ...");
                                              return;
                                          }
                                          resultListener.onResult(result.toString());
                                          break;
                                      case "EvaluationRealtimeResult":
                                          if (closing) {
                                              webSocket.close(1000, "close ...");
                                              return;
                                          }
                                          resultListener.onRealtimeResult(result.toString());
                                          break;
                                      // Completed has no closing check, so it reaches the handler
                                      // even after disconnect, and it clears started.
                                      case "EvaluationCompleted":
                                          resultListener.onCompleted();
                                          started = false;
                                          break;
                                      // Warnings are passed on even while closing.
                                      case "EvaluationWarning":
                                          String code = header.getString("status");
                                          String message = header.getString("statusText");
                                          resultListener.onWarning(code, message);
                                          break;
                                      case "EvaluationError":
                                          // status and statusText are read before the closing
                                          // check, so an error header that lacks either one ends
                                          // in the JSONException handler even when closing.
                                          String errorCode = header.getString("status");
                                          String errorMessage = header.getString("statusText");
                                          if (closing) {
                                              webSocket.close(1000, "close ...");
                                              return;
                                          }
                                          resultListener.onError(errorCode, errorMessage);
                                          SoeTestLog.log("ws-EvaluationError", result.toString()+"-"+SoeOkhttpWsClient.this.webSocket);
                                          SoeTestLog.log("ws-Error","Error :"+errorCode+errorMessage+"-"+SoeOkhttpWsClient.this.webSocket);
                                          SoeTestLog.log("ws-EvaluationError-isNetworkAvailable", ""+isNetworkAvailable(context));

                                          // Clearing started after an error lets isStarted report
                                          // that no task is running.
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
                        public void onClosed(WebSocket webSocket, int code, String reason) {
                            SoeTestLog.log("ws-onClose", "code = " + code + ", reason = " + reason+"-"+SoeOkhttpWsClient.this.webSocket);
                            readyState = ReadyStates.CLOSED;
                            SoeTestLog.log("ws-onClosed-isNetworkAvailable", ""+isNetworkAvailable(context));

                        }

                        @Override
                        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                            // WS_CLOSED marks a transport failure, as distinct from CLOSED, which
                            // follows a finished close handshake.
                            readyState = ReadyStates.WS_CLOSED;
                            t.printStackTrace();
                            // closing is set first so that any later event on this socket only
                            // closes it. Then the session's startEvaluation is called with the
                            // same context, SpeechEval and session, and this socket is closed.
                            closing = true;
                            callback.startEvaluation(context,speechEval,callback);
                            disconnect();

                        }

                        @Override
                        public void onOpen(WebSocket webSocket, Response response) {
                            SoeTestLog.log("ws-握手时间",closing+"");
                            // If disconnect ran before the handshake finished, the new connection
                            // is closed at once and never marked open.
                            if (closing) {
                                webSocket.close(1000, "close ...");
                                return;
                            }
                            SoeOkhttpWsClient.this.setOpen(true);
                            readyState = ReadyStates.OPEN;
                        }


                    });
                 closing = false;
    }
    /**
     * Sends a normal close (code 1000) and sets closing, so messages that arrive before the close
     * finishes only close the socket. The webSocket field is kept. Does nothing when there is no
     * socket.
     */
    public void disconnect() {
        if(webSocket == null){
            return;
        }
        webSocket.close(1000, "close ...");
        SoeTestLog.log("ws-send-close", "手动关闭链接"+SoeOkhttpWsClient.this.webSocket);
        closing = true;
    }

    public boolean isOpen() {
        return open;
    }

    public void setOpen(boolean open) {
        this.open = open;
    }

    /**
     * OkHttp queues the text frame and returns whether it was accepted; that result is ignored
     * here. Nothing is sent when there is no socket.
     */
    public void send(String text) {
        if(webSocket == null){
            return;
        }
        SoeTestLog.log("ws-send-message", text+"-"+SoeOkhttpWsClient.this.webSocket);
        try {
            webSocket.send(text);
        } catch (NullPointerException e) {
            // 处理空指针异常
            System.out.println("发生了7 NullPointerException：" + e.getMessage());
        }
    }

    /**
     * Sends the audio as one binary frame, with ByteString.of wrapping the array; when there is no
     * socket, this is logged and the bytes are dropped.
     */
    public void sends(byte[] bytes) {
        if(webSocket == null){
            SoeTestLog.log("ws-send-byte", "WebSocket == null");
            return;
        }
        SoeTestLog.log("ws-send-音频byte", bytes.length + "-"+SoeOkhttpWsClient.this.webSocket);
        try {
            webSocket.send(ByteString.of(bytes));
        } catch (NullPointerException e) {
            // 处理空指针异常
            System.out.println("发生了6 NullPointerException：" + e.getMessage());
        }

    }
}
