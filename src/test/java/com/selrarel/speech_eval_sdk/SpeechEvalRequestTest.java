/*
 * Checks buildRequestJson, which turns the offline engine's answer and the session's Params into
 * the result handed to the app. The engine's result fields move to the top level and taskId is
 * added. params carries the connection details and the request settings, filtered by language and
 * mode.
 */
package com.selrarel.speech_eval_sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.selrarel.example.FlutterHost;
import com.selrarel.smart_speech_sdk.PluginTestBase;

import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;

/** The offline result is built from the engine's answer and the session's settings. */
public class SpeechEvalRequestTest extends PluginTestBase {
    private final SpeechEvalRequest request = new SpeechEvalRequest();

    /**
     * Every build uses ratio 1.25 and the engine answer with result overall 90, so overall 90 must
     * surface at the top level.
     */
    private JSONObject build(SpeechEval.LangType langType, String paramsJson) throws Exception {
        SpeechEval.Params params = new SpeechEval.Params();
        params.setLangType(langType);
        params.setRatio(1.25f);
        params.setParamsJson(new JSONObject(paramsJson));
        return new JSONObject(request.buildRequestJson(host.app, "task-1", "{\"result\":{\"overall\":90}}", params, APP_ID));
    }

    @Test
    public void aChineseSentenceCarriesItsOwnKeys() throws Exception {
        // The German default locale writes decimals with a comma; the ratio still reads back as
        // 1.25, so it is not formatted through the default locale.
        Locale.setDefault(Locale.GERMANY);
        JSONObject result = build(SpeechEval.LangType.zhHans, "{\"mode\":\"sentence\",\"refText\":\"你好\"}");
        assertEquals(90, result.getInt("overall"));
        assertEquals("task-1", result.getString("taskId"));
        JSONObject connection = result.getJSONObject("params").getJSONObject("connection");
        assertFalse(connection.getBoolean("online"));
        assertEquals(FlutterHost.ANDROID_ID, connection.getString("deviceId"));
        assertEquals("0.0.0-stand-in", connection.getString("core"));
        JSONObject request = result.getJSONObject("params").getJSONObject("request");
        assertEquals(1.25, request.getDouble("ratio"), 1e-9);
        assertTrue(request.has("realtime"));
        JSONObject params = request.getJSONObject("params");
        for (String key : new String[] {"symbol", "realtime_full", "comparison", "pronunciation", "phonemes"}) {
            assertTrue(key, params.has(key));
        }
        // dict_type is left out for Chinese, even though Params gives it a default of IPA88.
        assertFalse(params.has("dict_type"));
    }

    @Test
    public void anEnglishPhonemeDropsTheKeysOfOtherModes() throws Exception {
        JSONObject request = build(SpeechEval.LangType.enUS,
                "{\"mode\":\"phoneme\",\"refText\":\"a\",\"accent\":2,\"phonemes\":true,\"rhythm\":true}")
                .getJSONObject("params").getJSONObject("request");
        assertFalse(request.has("realtime"));
        JSONObject params = request.getJSONObject("params");
        assertEquals("IPA88", params.getString("dict_type"));
        assertEquals("CMU", params.getString("dict_input"));
        // accent, phonemes and rhythm given in the JSON are dropped in phoneme mode, while the
        // dictionary keys stay.
        assertFalse(params.has("accent") || params.has("phonemes") || params.has("rhythm"));
    }

    @Test
    public void anAnswerWithoutAResultIsPassedOn() {
        String answer = "{\"error_code\":-40002}";
        // An answer with no result object is returned as the same string, untouched.
        assertEquals(answer, request.buildRequestJson(host.app, "task-1", answer, new SpeechEval.Params(), APP_ID));
    }
}
