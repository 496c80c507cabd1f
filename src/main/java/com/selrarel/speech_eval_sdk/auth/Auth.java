/*
 * Obtains an access token for an app and caches it through SpUtils, so that later calls can reuse
 * it until it nears expiry. getToken reads the cached token JSON stored under "soe-token-json-"
 * plus appId and compares its data.expireTime (seconds) with the clock. It then hands back the
 * cached token, or the cached token plus a background refresh, or waits for a fresh request.
 * requestToken checks the credentials, the internet permission and the connection, then posts a
 * body signed with HMAC-SHA1 and retries after a 3-second sleep on network failure. On a response
 * it caches the body and calls back. The static updateToken methods wrap getToken for callers that
 * only need a listener.
 */
package com.selrarel.speech_eval_sdk.auth;

import android.content.Context;
import android.util.Base64;

import com.selrarel.speech_eval_sdk.Constants;
import com.selrarel.speech_eval_sdk.ErrorCodes;
import com.selrarel.speech_eval_sdk.HttpUtils;
import com.selrarel.speech_eval_sdk.SpUtils;
import com.selrarel.speech_eval_sdk.SpeechEval;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class Auth {

    /**
     * Built from the cached expireTime. ABOUT_TO_EXPIRE covers the last three days before expiry.
     */
    enum TokenState {
        UNEXPIRED, EXPIRED, ABOUT_TO_EXPIRE
    }

    private final String appId;
    private final String appSecret;
    private final String appKey;
    private final SpeechEval speechEval;

    /**
     * Null, empty and whitespace-only strings all count as blank.
     */
    private boolean isBlank(String str) {
        return str == null || str.trim().length() == 0;
    }

    /**
     * Delivers the cached token with fromCache true. An empty entry, or one that doesn't parse,
     * invokes no callback at all.
     */
    private void notifyCachedToken(Context context, String appId, Callback callback) {
        String tokenJson;
        JSONObject tokenObj;
        tokenJson = SpUtils.getString(context, "soe-token-json-" + appId);
        if (tokenJson != null && !isBlank(tokenJson)) {
            try {
                tokenObj = new JSONObject(tokenJson);
                String token = tokenObj.getJSONObject("data").getString("token");
                // The full cached JSON text is passed along with the token pulled from data.token.
                callback.onGetToken(tokenJson, token, true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Signs the text "appId=<appId>&timestamp=<seconds>" with HMAC-SHA1 keyed by appSecret.
     */
    private String sign(String appId, long timestamp, String appSecret) {
        String message = "appId=" + appId + "&timestamp=" + timestamp;
        byte[] hmacBytes = HmacSha1Signature.calculateRFC2104HMAC(message, appSecret);
        // Base64.DEFAULT ends its output with a line break, and trim removes it so the signature
        // goes into the JSON as a single line.
        String signature = Base64.encodeToString(hmacBytes, Base64.DEFAULT).trim();
        return signature;
    }

    /**
     * Any missing, blank or unparsable cache entry counts as EXPIRED, which forces a network
     * request.
     */
    private TokenState getTokenState(Context context) {
        String tokenJson = SpUtils.getString(context, "soe-token-json-" + appId);
        String appKey = SpUtils.getString(context, "soe-token-json-" + this.appKey);
        // A second cache entry, keyed by appKey, must also be non-blank before the token cache
        // counts as usable.
        if (tokenJson == null || tokenJson.trim().isEmpty() || appKey.trim().isEmpty()) {
            return TokenState.EXPIRED;
        }
        long expireTime;
        long currentTime;
        JSONObject jsonObject;
        currentTime = System.currentTimeMillis() / 1000L;
        try {
            jsonObject = new JSONObject(tokenJson);
            expireTime = jsonObject.getJSONObject("data").getLong("expireTime");
        } catch (JSONException e1) {
            return TokenState.EXPIRED;
        }
        // 259200 seconds. For example, with expireTime 1000000, any now from 740800 up to 999999
        // gives ABOUT_TO_EXPIRE.
        long threeDays = 3 * 24 * 3600L;

        // Both times are in seconds. At exactly expireTime the token already counts as EXPIRED.
        if (currentTime >= expireTime) {
            return TokenState.EXPIRED;
        } else if (currentTime >= (expireTime - threeDays)) {
            return TokenState.ABOUT_TO_EXPIRE;
        } else {
            return TokenState.UNEXPIRED;
        }
    }

    /**
     * retryCount > 0 allows that many more attempts after the first. 0 reports a timeout on
     * failure. -1 is background refresh mode: after a failure it tries three more times if the
     * token has expired meanwhile, otherwise once more.
     */
    private void requestToken(Context context, final String appId, final String appSecret, final String appKey, final int retryCount, TokenRequestCallback callback) {
        // The checks run before any network call, and each one ends the request with a single
        // onError.
        if (isBlank(appId) || isBlank(appSecret)) {
            ErrorCodes.ErrorCode errOnlineParamAbsent = ErrorCodes.errOnlineParamAbsent;
            callback.onError(errOnlineParamAbsent.getCode(), errOnlineParamAbsent.getMsg() + ":appId/appSecret不能为空");
            return;
        }
        if (!HttpUtils.hasInternetPermission(context)) {
            ErrorCodes.ErrorCode errLackInternetPermission = ErrorCodes.errLackInternetPermission;
            callback.onError(errLackInternetPermission.getCode(), errLackInternetPermission.getMsg());
            return;
        }
        if (!HttpUtils.isConnectedToInternet(context)) {
            ErrorCodes.ErrorCode errNoInternetConnection = ErrorCodes.errNoInternetConnection;
            callback.onError(errNoInternetConnection.getCode(), errNoInternetConnection.getMsg());
            return;
        }

        // The same seconds value is both signed and sent, so the body and its signature match.
        final long timestamp = System.currentTimeMillis() / 1000L;

        final JSONObject requestBody = new JSONObject();
        try {
            requestBody.put("sdk", "android");
            requestBody.put("timestamp", timestamp);
            // The signed message is "appId=<appId>&timestamp=<timestamp>".
            requestBody.put("signature", sign(appId, timestamp, appSecret));
            requestBody.put("i18n", speechEval.getI18n());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            // The appId is appended to the token URL as a path segment. The answer arrives
            // asynchronously in one of the two callbacks below.
            HttpUtils.postJson(Constants.getTokenUrl()+"/"+appId, requestBody.toString(), null, new okhttp3.Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    try {
                        // Blocks the network callback thread for 3 seconds before any retry or
                        // error report.
                        Thread.sleep(3000);
                    } catch (InterruptedException interruptedException) {
                        interruptedException.printStackTrace();
                    }
                    if (retryCount > 0) {
                        requestToken(context, appId, appSecret, appKey, retryCount - 1, callback);
                    } else if (retryCount == -1) {
                        int retry = 0;
                        if (getTokenState(context) == TokenState.EXPIRED) {
                            retry = 2;
                        } else {
                            retry = 0;
                        }
                        requestToken(context, appId, appSecret, appKey, retry, callback);
                    } else {
                        ErrorCodes.ErrorCode errTokenTimeout = ErrorCodes.errTokenTimeout;
                        callback.onError(errTokenTimeout.getCode(), errTokenTimeout.getMsg());
                    }
                }

                @Override
                public void onResponse(Call call, final Response response) throws IOException {
                    Rsp token = new Rsp();
                    // string() reads the whole body. tokenJson is the raw text that is both cached
                    // and returned to the caller.
                    String tokenJson = response.body().string();
                    try {
                        JSONObject resjson = new JSONObject(tokenJson);
                        String status = resjson.getString("status");
                        String message = resjson.getString("message");
                        token.setStatus(status);
                        token.setMessage(message);
                        Rsp.DataBean data = new Rsp.DataBean();
                        if (resjson.has("data")) {
                            // A JSON null "data" still gets an empty DataBean, whose token stays
                            // null.
                            if (!resjson.get("data").toString().equals("null")) {
                                JSONObject dataJson = resjson.getJSONObject("data");
                                data.setAppId(dataJson.getString("appId"));
                                data.setToken(dataJson.getString("token"));
                                data.setExpireTime(dataJson.getInt("expireTime"));
                                data.setCurrentTime(dataJson.getInt("currentTime"));
                            }
                            token.setData(data);

                            String jwt = data.getToken();
                            // Error responses may carry "data": null and thus no token to decode
                            if (jwt != null) {
                                // Takes the second dot-separated segment of the token, its
                                // payload. The payload decides which language-specific cache keys
                                // receive the full response.
                                byte[] decodedBytes = Base64.decode(jwt.split("\\.")[1], Base64.DEFAULT);
                                String payload = new String(decodedBytes);
                                if (payload.contains("en-US")) {
                                    SpUtils.save(context, "soe-token-json-" + "en-US", tokenJson);
                                }
                                if (payload.contains("zh-cmn-Hans-CN")) {
                                    SpUtils.save(context, "soe-token-json-" + "zh-cmn-Hans-CN", tokenJson);
                                }
                                // The bare token is also stored on its own, under "soe-token-"
                                // plus appId.
                                SpUtils.save(context, "soe-token-" + appId, data.getToken());
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Only a successful body is cached, so an error response leaves the cached token
                    // in place. A body that isn't valid JSON leaves status null and is a token error.
                    if ("00000".equals(token.getStatus())) {
                        SpUtils.save(context, "soe-token-json-" + appId, tokenJson);
                        callback.onSuccess(tokenJson, token.getData().getToken());
                    } else {
                        // Known status codes have their server message replaced by the matching
                        // ErrorCodes message. Any other status keeps the server's own message.
                        if (token.getStatus() != null) {
                            switch (token.getStatus()) {
                                case "11011":
                                    token.setMessage(ErrorCodes.errTokenSignature.getMsg());
                                    break;
                                case "11012":
                                    token.setMessage(ErrorCodes.errTokenAppIdDisabled.getMsg());
                                    break;
                                case "11013":
                                    token.setMessage(ErrorCodes.errTokenAppIdError.getMsg());
                                    break;
                                case "11014":
                                    token.setMessage(ErrorCodes.errTokenError.getMsg());
                                    break;
                                case "11015":
                                    token.setMessage(ErrorCodes.errTokenInvalidTime.getMsg());
                                    break;
                                default:
                                    break;
                            }
                            callback.onError(token.getStatus(), token.getMessage());
                        } else {
                            callback.onError(ErrorCodes.errTokenError.getCode(), ErrorCodes.errTokenError.getMsg());
                        }
                    }
                }
            });
        } catch (Exception e) {
            // An exception thrown while starting the post is only printed, and no callback is
            // invoked for it.
            e.printStackTrace();
        }
    }


    /**
     * requestNewToken defaults to true, so this overload always goes to the network and skips the
     * cache check.
     */
    public static void updateToken(final Context context, SpeechEval speechEval, String appId, String appSecret, String appKey,
                                   final UpdateTokenListener updateListener) {
        updateToken(context, speechEval, appId, appSecret, appKey, true, updateListener);
    }

    /**
     * A null listener is accepted: the token is still fetched and cached, and both outcomes are
     * ignored.
     */
    public static void updateToken(final Context context, SpeechEval speechEval, String appId, String appSecret, String appKey, boolean
            requestNewToken, final UpdateTokenListener updateListener) {
        Auth Token = new Auth(speechEval, appId, appSecret, appKey);
        Token.getToken(context, requestNewToken, new Callback() {
            @Override
            public void onError(String code, String msg) {
                if (updateListener == null) {
                    return;
                }
                updateListener.onError(code, msg);
            }

            @Override
            public void onGetToken(String resp, String token, boolean fromCache) {
                if (updateListener == null) {
                    return;
                }
                updateListener.onResult(resp, fromCache);
            }
        });

    }

    public Auth(SpeechEval speechEval, String appId, String appSecret, String appKey) {
        this.appId = appId;
        this.appSecret = appSecret;
        this.appKey = appKey;
        this.speechEval = speechEval;
    }

    /**
     * A null callback makes this return at once, with only a message printed. In ABOUT_TO_EXPIRE,
     * onGetToken can run twice: first with the cached token, then with the refreshed one.
     */
    public void getToken(final Context context, boolean refresh, Callback callback) {
        if (callback == null) {
            System.err.println("请传入callback.");
            return;
        }
        TokenState state = getTokenState(context);
        // refresh overrides whatever the cache says, so a network request follows.
        if (refresh) {
            state = TokenState.EXPIRED;
        }
        TokenRequestCallback tmp = null;
        int retry = 0;
        String appId = this.appId;
        switch (state) {
            case UNEXPIRED:
                notifyCachedToken(context, appId, callback);
                return;
            case ABOUT_TO_EXPIRE:
                notifyCachedToken(context, appId, callback);
                // -1 selects background refresh mode, and a fresh token is reported with fromCache
                // false.
                retry = -1;
                tmp = new TokenRequestCallback() {
                    @Override
                    public void onSuccess(String resp, String token) {
                        callback.onGetToken(resp, token, false);
                    }

                    // Errors from the background refresh are dropped, because the caller already
                    // received the cached token.
                    @Override
                    public void onError(String code, String msg) {
                    }
                };
                break;
            case EXPIRED:
                // Up to three attempts before errTokenTimeout is reported. The fresh token is
                // reported with the third argument true.
                retry = 2;
                tmp = new TokenRequestCallback() {
                    @Override
                    public void onSuccess(String resp, String token) {
                        callback.onGetToken(resp, token, true);
                    }

                    @Override
                    public void onError(String code, String msg) {
                        callback.onError(code, msg);
                    }
                };
                break;
            default:
                return;
        }

        requestToken(context, this.appId, appSecret, appKey, retry, tmp);
    }

    /**
     * Internal result of one token request. getToken adapts it to the public Callback for each
     * token state.
     */
    private interface TokenRequestCallback {
        void onSuccess(String resp, String token);

        void onError(String code, String msg);
    }

    public interface Callback {
        void onError(String code, String msg);

        /**
         * The third argument is true for a cached token and for a token fetched because the cache
         * was expired, and false for a background refresh.
         */
        void onGetToken(String resp, String myToken, boolean isExpired);
    }

    public interface UpdateTokenListener {
        void onError(String code, String msg);//令牌获取失败回调方法

        void onResult(String resp, boolean isExpired);//获取到令牌后的回调方法

    }

    /**
     * Returns the cached data.expireTime in seconds, or 0 when nothing is cached or the entry
     * can't be read.
     */
    public long getTokenExpireTime(Context context) {
        String tokenJson = SpUtils.getString(context, "soe-token-json-" + appId);
        long expretTime = 0;
        if (tokenJson != null && !tokenJson.trim().isEmpty()) {

            try {
                JSONObject jsonObject = new JSONObject(tokenJson);
                expretTime = jsonObject.getJSONObject("data").getLong("expireTime");
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
        return expretTime;
    }
}
