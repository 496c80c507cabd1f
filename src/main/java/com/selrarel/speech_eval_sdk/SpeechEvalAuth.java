/*
 * Runs the engine's license flow. activate posts a signed JSON request and turns the server status
 * into either an auth code or an error for the listeners. checkAuth runs the native check on a
 * stored key and maps its error_code to an ErrorCodes value. The signature and the request body
 * both use the native machine code and a timestamp in seconds. When the check reports a wrong time
 * or machine, checkAuth gets a fresh authorization from SpeechEval and checks again, while
 * requestToken only passes Auth's callback on to an AuthListener.
 */
package com.selrarel.speech_eval_sdk;

import android.content.Context;
import android.util.Base64;

import com.selrarel.speech_eval_sdk.auth.Auth;
import com.selrarel.speech_eval_sdk.auth.HmacSha1Signature;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 引擎鉴权类
 */
public class SpeechEvalAuth {
    /**
     * Value of error_code that means the native check passed; checkAuth returns at once on it,
     * before any mapping or reporting.
     */
    private static final int AUTH_SUCCESS = 0;

    /**
     * The listener sees the raw native JSON before any mapping. A result that is not JSON or lacks
     * error_code reads as -1 and falls to the default branch, which makes a new error with code -1
     * and the message, or an empty message if that is missing too.
     */
    static ErrorCodes.ErrorCode checkAuth(SpeechEval speechEval, Context context, String appId, String appSecret, String appKey, final CheckListener checkListener) {
        String result = doCheck(context, appKey);
        if (checkListener != null) {
            checkListener.onGetResult(result);
        }

        int errorCode = JsonUtils.readInt(result, "error_code");
        if (errorCode == AUTH_SUCCESS) {
            return ErrorCodes.success;
        }
        String msg = JsonUtils.readString(result, "message");

        ErrorCodes.ErrorCode errorCodeMapping;
        // Known native codes map to fixed ErrorCodes values; -40006 and -40001 count as success,
        // so callers treat them as passing, although they are still reported below.
        switch (errorCode) {
            case -40006:
            case -40001:
                errorCodeMapping = ErrorCodes.success;
                break;
            case -40005:
                errorCodeMapping = ErrorCodes.errInvalidTime;
                break;
            case -40010:
                errorCodeMapping = ErrorCodes.errInvalidMachine;
                break;
            case -32767:
                errorCodeMapping = ErrorCodes.errInternalCheckOutJsonSize;
                break;
            case -11002:
                errorCodeMapping = ErrorCodes.errInternalCheckParamAbsent;
                break;
            default:
                errorCodeMapping = ErrorCodes.newError(errorCode, msg);
        }

        // 检查时间/检查机器
        if (errorCodeMapping.equals(ErrorCodes.errInvalidMachine) ||
                errorCodeMapping.equals(ErrorCodes.errInvalidTime)) {
            // 重新获取授权后再次核验
            return checkAuth(speechEval, context, appId, appSecret,
                    speechEval.requestAuth(appId, appSecret, false, false, null).getAuthCode(), checkListener);
        }else {
            speechEval.reportErrorWithCode(errorCodeMapping, "huiyan_check", errorCode, msg);
        }

        // Invalid time or machine never get here: the branch above calls requestAuth and returns
        // the result of checking the new auth code, recursing again if that check fails the same
        // way. Every other mapping, including the success mappings for -40006 and -40001, is
        // reported with its raw code and message before it is returned.
        return errorCodeMapping;
    }

    /**
     * Only the appkey from Auth's token callback reaches the listener; the token and the is200
     * flag are dropped, and errors pass through unchanged.
     */
    static void requestToken(Context context, SpeechEval speechEval, String appId, String appSecret, String appKey, final AuthListener listener) {
        Auth auth = new Auth(speechEval, appId, appSecret, appKey);
        auth.getToken(context, false, new Auth.Callback() {
            @Override
            public void onError(String type, String data) {
                listener.onError(type, data);
            }

            @Override
            public void onGetToken(String responseToken, String appkey, boolean is200) {
                listener.onSuccess(appkey);
            }
        });
    }

    /**
     * 核验
     * @return 结果 json，error_code 为 0 表示核验通过，非0核验未通过，详情见返回结果
     */
    private static native String doCheck(Context context, String appKey);

    /**
     * Signs the string appId=<id>&timestamp=<seconds>&machineCode=<code> with HMAC-SHA1 keyed by
     * appSecret. Android's Base64.DEFAULT appends a newline, and trim removes it.
     */
    private static String buildSignature(String appId, String appSecret, long timestamp, String machineCode) {
        String message = "appId=" + appId + "&timestamp=" + timestamp + "&machineCode=" + machineCode;
        byte[] rawHmac = HmacSha1Signature.calculateRFC2104HMAC(message, appSecret);
        return Base64.encodeToString(rawHmac, Base64.DEFAULT).trim();
    }

    /**
     * A null context or authListener throws. Every later problem goes to authListener.onError and,
     * when present, renewalListener.onError, and then the method returns. The request result
     * arrives later through the Callback passed to HttpUtils.postJson.
     */
    static void activate(Context context, String env, String appId, String appSecret, String userId, String[] languages, boolean isCheck, AuthListener authListener, RenewalListener renewalListener) {
        if (context == null) {
            throw new IllegalArgumentException("context不能为null");
        }
        if (authListener == null) {
            throw new IllegalArgumentException("listener不能为空");
        }

        // Both parameter errors reuse the errOnlineAuthParams code and append a suffix to its
        // message.
        String errorParam = ErrorCodes.errOnlineAuthParams.getCode();
        if (appId == null || appId.trim().length() == 0) {
            ErrorCodes.ErrorCode errorCode = ErrorCodes.newError(errorParam, ErrorCodes.errOnlineAuthParams.getMsg() + ":appKey不能为空");
            authListener.onError(errorCode.getCode(), errorCode.getMsg());
            if (renewalListener != null) {
                renewalListener.onError(errorCode.getCode(), errorCode.getMsg());
            }
            return;
        }

        if (languages == null || languages.length == 0) {
            ErrorCodes.ErrorCode errorCode = ErrorCodes.newError(errorParam, ErrorCodes.errOnlineAuthParams.getMsg() + ":languages不能为空");
            authListener.onError(errorCode.getCode(), errorCode.getMsg());
            if (renewalListener != null) {
                renewalListener.onError(errorCode.getCode(), errorCode.getMsg());
            }
            return;
        }

        JSONObject jsonObject = new JSONObject();
        try {
            // The same seconds value and machine code go into both the signature and the body. A
            // JSONException here is only printed, which leaves the body partly filled.
            long time = System.currentTimeMillis() / 1000;
            String machineCode = getAndroidId(context);
            jsonObject.put("machineCode", machineCode);
            jsonObject.put("signature", buildSignature(appId, appSecret, time, machineCode));
            jsonObject.put("appId", appId);
            jsonObject.put("timestamp", time);
            jsonObject.put("userId", userId);
            jsonObject.put("isRenewal", isCheck);// 标识是否续期
            jsonObject.put("i18n", env);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Permission and connectivity are checked only after the body is built, and either failure
        // stops the method before any request is sent.
        if (!HttpUtils.hasInternetPermission(context)) {
            ErrorCodes.ErrorCode errorCode = ErrorCodes.errLackInternetPermission;
            authListener.onError(errorCode.getCode(), errorCode.getMsg());
            if (renewalListener != null) {
                renewalListener.onError(errorCode.getCode(), errorCode.getMsg());
            }
            return;
        }

        if (!HttpUtils.isConnectedToInternet(context)) {
            ErrorCodes.ErrorCode errorCode = ErrorCodes.errNoInternetConnection;
            authListener.onError(errorCode.getCode(), errorCode.getMsg());
            if (renewalListener != null) {
                renewalListener.onError(errorCode.getCode(), errorCode.getMsg());
            }
            return;
        }

        HttpUtils.postJson(Constants.getActivateUrl(), jsonObject.toString(), null, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                ErrorCodes.ErrorCode errorCode = ErrorCodes.errNetwork;
                // A connect failure whose message contains "failed to connect to" is reported as
                // no connection, and any other I/O failure as a general network error. onFailure3
                // then receives the raw exception message.
                if (e.getMessage() != null && e.getMessage().contains("failed to connect to")) {
                    errorCode = ErrorCodes.errNoInternetConnection;
                }
                authListener.onError(errorCode.getCode(), errorCode.getMsg());
                if (renewalListener != null) {
                    renewalListener.onError(errorCode.getCode(), errorCode.getMsg());
                }
                authListener.onFailure3(errorCode.getCode(), e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The renewal listener gets the raw body as soon as it parses as JSON, before the
                // status is checked. A body that is not JSON, or lacks status, message, data or
                // authCode, is only printed, and no listener is told.
                String s = response.body().string();
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    if (renewalListener != null) {
                        renewalListener.onResult(s);
                    }
                    String status = jsonObject.getString("status");
                    // Any status other than "00000" is an error. Known statuses replace the server
                    // message with the SDK's own message, and 12199 also replaces the status with
                    // errInvalidTime's code. Unknown statuses go out with the server's status and
                    // message unchanged.
                    if (!"00000".equals(status)) {
                        String message = jsonObject.getString("message");
                        ErrorCodes.ErrorCode errorCode = null;
                        switch (status) {
                            case "12191":
                                errorCode = ErrorCodes.errAppIdUnusable;
                                break;
                            case "12192":
                                errorCode = ErrorCodes.errAppIdNotExist;
                                break;
                            case "12193":
                                errorCode = ErrorCodes.errInvalidAppSecret;
                                break;
                            case "12194":
                                errorCode = ErrorCodes.errNoRemaining;
                                break;
                            case "12198":
                                errorCode = ErrorCodes.errOnlineAuthOthers;
                                break;
                            case "12199":
                                status = ErrorCodes.errInvalidTime.getCode();
                                errorCode = ErrorCodes.errInvalidTime;
                                break;
                        }
                        if (errorCode != null) {
                            message = errorCode.getMsg();
                        }
                        authListener.onError(status, message);
                        if (renewalListener != null) {
                            renewalListener.onError(status, message);
                        }
                        return;
                    }
                    // On success only authListener is called; renewalListener already got the body
                    // through onResult.
                    JSONObject dataObject = jsonObject.getJSONObject("data");
                    String authCode = dataObject.getString("authCode");
                    authListener.onSuccess(authCode);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Native machine identifier, used as machineCode in the body and inside the signed string.
     */
    static native String getAndroidId(Context context);

    /**
     * onError fires on every failure; onFailure3 fires only on HTTP transport failures, right
     * after onError.
     */
    interface AuthListener {
        void onSuccess(String key);

        void onFailure3(String code, String msg);

        void onError(String code, String msg);
    }

    public interface CheckListener {
        void onGetResult(String result);
    }

    public interface RenewalListener {
        void onError(String code, String msg);

        void onResult(String s);
    }
}
