/*
 * Checks the validation SpeechEval runs when a session starts through the host channel, and the
 * Params getters that read the parameters JSON. startError sets the JSON, starts the engine and
 * returns the code of the next onError, so each case costs one start.
 */
package com.selrarel.speech_eval_sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.selrarel.smart_speech_sdk.PluginTestBase;

import org.json.JSONObject;
import org.junit.Test;

/** The checks SpeechEval makes before a session, and the readers its sessions rest on. */
public class SpeechEvalRulesTest extends PluginTestBase {

    private String startError(String paramsJson) throws Exception {
        host.call("engineSetParamsJson", paramsJson);
        host.call("engineStart");
        return (String) arg(host.await("onError", WAIT), "code");
    }

    @Test
    public void anOnlineStartChecksModeAndRefText() throws Exception {
        create(APP_ID, SECRET, "OralOnLine");
        assertEquals("23121", startError("{\"refText\":\"apple\"}"));
        assertEquals("23122", startError("{\"mode\":\"sing\",\"refText\":\"apple\"}"));
        assertEquals("23124", startError("{\"mode\":\"word\",\"refText\":\"" + "a".repeat(10001) + "\"}"));
        // Once zhHans is set, qa is refused as a mode with the same code as an unknown mode.
        host.call("engineSetLangType", "zhHans");
        assertEquals("23122", startError("{\"mode\":\"qa\"}"));
    }

    @Test
    public void anOfflineStartChecksSampleRateAndRefText() throws Exception {
        create(APP_ID, SECRET, "OralOffLine");
        host.call("engineSetOnline", false);
        assertEquals("23223", startError("{\"mode\":\"chapter\",\"refText\":\" \"}"));
        // At 8000 Hz an otherwise valid word start fails with 23222, the code errOfflineParam
        // writes to the logs.
        host.call("engineSetSampleRate", 8000);
        assertEquals("23222", startError("{\"mode\":\"word\",\"refText\":\"apple\"}"));
    }

    @Test
    public void theVolumeIsThePeakOfTheSamples() throws Exception {
        create(APP_ID, SECRET, "OralOnLine");
        // Read as 16-bit little-endian samples, the feeds hold -32768; then 127; then -16384 and
        // 16384. The volumes expected for them, in feed order, are 100, 0 and 128/2.55 (about
        // 50.2).
        host.call("engineFeed", new byte[] {0x00, (byte) 0x80});
        host.call("engineFeed", new byte[] {0x7F, 0x00});
        host.call("engineFeed", new byte[] {0x00, (byte) 0xC0, 0x00, 0x40});
        assertEquals(100.0, (double) arg(host.await("onGetVolume", WAIT), "volume"), 1e-9);
        assertEquals(0.0, (double) arg(host.await("onGetVolume", WAIT), "volume"), 1e-9);
        assertEquals(128 / 2.55, (double) arg(host.await("onGetVolume", WAIT), "volume"), 1e-9);
    }

    @Test
    public void paramsReadTheirJson() throws Exception {
        SpeechEval.Params params = new SpeechEval.Params();
        assertEquals(SpeechEval.Mode.WORD, params.getMode());
        assertEquals(1, params.getSymbol());
        assertEquals(3, params.getAccent());
        assertEquals("IPA88", params.getDicttype());
        assertEquals("CMU", params.getDictInput());
        assertEquals("", params.getComparison());

        // Word_Kids reads as WORD_KIDS, a non-boolean rhythm reads as false, and dict_type
        // overrides the IPA88 default.
        params.setParamsJson(new JSONObject("{\"mode\":\"Word_Kids\",\"refText\":\"say\u00A0你accent\","
                + "\"accent\":1,\"symbol\":0,\"phonemes\":true,\"rhythm\":\"yes\",\"dict_type\":\"KK\"}"));
        assertEquals(SpeechEval.Mode.WORD_KIDS, params.getMode());
        // Before a language is set, the no-break space becomes a plain space, the Chinese
        // character is dropped, and accent stays 3 despite the JSON's 1. With zhHans the text
        // comes back untouched and accent reads 1.
        assertEquals("say accent", params.getRefText());
        assertEquals(3, params.getAccent());
        assertEquals(0, params.getSymbol());
        assertTrue(params.getPhonemes());
        assertFalse(params.getRhythm());
        assertEquals("KK", params.getDicttype());
        params.setLangType(SpeechEval.LangType.zhHans);
        assertEquals("say\u00A0你accent", params.getRefText());
        assertEquals(1, params.getAccent());

        params.setParamsJson(new JSONObject("{\"mode\":\"\"}"));
        // An empty mode string gives null rather than the default WORD.
        assertNull(params.getMode());
    }
}
