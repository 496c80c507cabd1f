/*
 * Checks how Auth serves tokens. A first call fetches a token, and later calls answer from the
 * token JSON cached in SpUtils. A cached token near expiry is returned at once and then refreshed
 * in the background, and failed requests leave the cache alone. Callbacks are recorded as strings
 * in tokens, so the order and number of answers can be asserted.
 */
package com.selrarel.speech_eval_sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.selrarel.smart_speech_sdk.PluginTestBase;
import com.selrarel.speech_eval_sdk.auth.Auth;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.OkHttpClient;

import org.json.JSONObject;
import org.junit.Test;

public class AuthTest extends PluginTestBase {
    /**
     * Callbacks arrive on the SDK's threads while the test thread reads the list, hence a
     * copy-on-write list.
     */
    private final List<String> tokens = new CopyOnWriteArrayList<>();
    private final Auth.Callback callback = new Auth.Callback() {
        @Override
        public void onError(String code, String msg) {
            tokens.add("error " + code);
        }

        @Override
        public void onGetToken(String resp, String token, boolean flag) {
            tokens.add(token + " " + flag);
        }
    };

    @Test
    public void theCachedTokenServesUntilItNearsExpiry() throws Exception {
        Auth auth = new Auth(speechEval(), APP_ID, SECRET, "en-US");
        auth.getToken(host.app, false, callback);
        waitFor(() -> tokens.size() >= 1);
        assertEquals(1, tokens.size());
        String issued = tokens.get(0);
        assertEquals("true", issued.split(" ")[1]);

        tokens.clear();
        auth.getToken(host.app, false, callback);
        // There is no wait here: the cached token is delivered before getToken returns.
        assertEquals(List.of(issued), tokens);

        JSONObject cached = new JSONObject(SpUtils.getString(host.app, SpUtils.KEY_TOKEN_JSON + APP_ID));
        // expireTime is in seconds. A day from now counts as near expiry, so the cached token
        // comes first and a new one follows with flag false.
        cached.getJSONObject("data").put("expireTime", System.currentTimeMillis() / 1000 + 24 * 3600);
        SpUtils.save(host.app, SpUtils.KEY_TOKEN_JSON + APP_ID, cached.toString());
        tokens.clear();
        auth.getToken(host.app, false, callback);
        assertEquals(issued, tokens.get(0));
        waitFor(() -> tokens.size() >= 2);
        assertEquals(2, tokens.size());
        assertEquals("false", tokens.get(1).split(" ")[1]);
        assertNotEquals(issued.split(" ")[0], tokens.get(1).split(" ")[0]);

        String kept = SpUtils.getString(host.app, SpUtils.KEY_TOKEN_JSON + APP_ID);
        tokens.clear();
        // A forced request with a wrong secret fails with 11011 and must not overwrite the stored
        // token JSON.
        new Auth(speechEval(), APP_ID, "wrong-secret", "en-US").getToken(host.app, true, callback);
        waitFor(() -> tokens.size() >= 1);
        assertEquals(List.of("error 11011"), tokens);
        assertEquals(kept, SpUtils.getString(host.app, SpUtils.KEY_TOKEN_JSON + APP_ID));
    }

    @Test
    public void aBackgroundRefreshThatCannotConnectGivesUp() throws Exception {
        long expireTime = System.currentTimeMillis() / 1000 + 24 * 3600;
        String cached = "{\"status\":\"00000\",\"data\":{\"token\":\"t\",\"expireTime\":" + expireTime + "}}";
        SpUtils.save(host.app, SpUtils.KEY_TOKEN_JSON + APP_ID, cached);
        // The token is cached under both the app id and the language key before the service stops,
        // so the only network work left is the background refresh.
        SpUtils.save(host.app, SpUtils.KEY_TOKEN_JSON + "en-US", cached);
        service.stop();
        // Reflection reaches HttpUtils' static client so the test can wait until its dispatcher
        // has no running call, that is, until the refresh attempt has ended without any further
        // callback.
        Field field = HttpUtils.class.getDeclaredField("client");
        field.setAccessible(true);
        OkHttpClient client = (OkHttpClient) field.get(null);
        new Auth(speechEval(), APP_ID, SECRET, "en-US").getToken(host.app, false, callback);
        assertEquals(List.of("t true"), tokens);
        waitFor(() -> client.dispatcher().runningCallsCount() == 0);
        assertEquals(List.of("t true"), tokens);
    }
}
