/*
 * Drives SmartSpeechSdkPlugin through FlutterHost as Dart would, each test starting from the fresh
 * service, host and plugin that PluginTestBase sets up. The tests cover synchronous answers to
 * queries and the codes engineCreate reports through engineInitState. They also cover online
 * sessions fed from a WAV or recorded from the shadow microphone, realtime results, and settings
 * as they reach the service's start message. The rest cover cancelling, re-creating, the HTTP
 * upload path when WebSockets are refused, and offline mode without a licence.
 */
package com.selrarel.smart_speech_sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.selrarel.example.FlutterHost;
import com.selrarel.service.EvaluationService;

import android.os.Looper;

import io.flutter.plugin.common.MethodCall;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Locale;

import okhttp3.mockwebserver.MockResponse;

import org.json.JSONObject;
import org.junit.Test;

/** The plugin's jobs, called as Dart calls them, against the service stand-in. */
public class PluginTest extends PluginTestBase {

    @Test
    public void queriesAnswerAndUnknownMethodsAreNotImplemented() {
        assertEquals("Android", host.call("getPlatformOS"));
        // The version string depends on the SDK level that Robolectric runs the test under.
        assertEquals("Android 15", host.call("getPlatformVersion"));
        assertEquals("1.5.2.2", host.call("engineGetSdkVersion"));
        // Equals the id that FlutterHost wrote into Settings.Secure.
        assertEquals(FlutterHost.ANDROID_ID, host.call("engineGetDeviceId"));
        // An unknown method is answered with the host's NOT_IMPLEMENTED marker, compared by
        // identity.
        assertSame(FlutterHost.NOT_IMPLEMENTED, host.call("engineFly"));
    }

    @Test
    public void engineCreateSignsInWithTheAccount() throws Exception {
        // Each attempt's outcome is read from the code in the engineInitState event: a blank app
        // key gives 23121, and a wrong secret gives 11011 on every try.
        assertEquals("23121", arg(create(" ", SECRET, "OralOnLine"), "code"));
        assertEquals("11011", arg(create(APP_ID, "wrong-secret", "OralOnLine"), "code"));
        assertEquals("11011", arg(create(APP_ID, "wrong-secret", "OralOnLine"), "code"));
        // A 502 with an HTML body from the token endpoint makes engineCreate report 11014.
        answer(r -> r.getPath().contains("createToken"), new MockResponse().setResponseCode(502).setBody("<html>Bad gateway</html>"));
        assertEquals("11014", arg(create(APP_ID, SECRET, "OralOnLine"), "code"));
    }

    @Test
    public void fedAudioIsEvaluatedOnline() throws Exception {
        // 00000 is the code a successful engineCreate reports.
        assertEquals("00000", arg(create(APP_ID, SECRET, "OralOnLine"), "code"));
        host.call("engineSetLangType", "enUS");
        host.call("engineSetParamsJson", "{\"mode\":\"sentence\",\"refText\":\"Good morning\"}");
        // A 2000 ms tone, that is 64000 bytes of PCM plus the WAV header, fed in one call.
        feedSession(2000);
        // Each of these events must arrive, and the final result must carry the same taskId that
        // onWsStart reported.
        String taskId = (String) arg(host.await("onWsStart", WAIT), "taskId");
        host.await("onGetVolume", WAIT);
        host.await("onStopSending", WAIT);
        JSONObject result = awaitResult();
        assertEquals(taskId, result.getString("taskId"));
        assertEquals("Good morning", result.getString("refText"));
        assertEquals("sentence", result.getString("mode"));
        // The duration is in milliseconds and may differ from the fed 2000 by up to 60.
        assertEquals(2000, result.getInt("duration"), 60);
        assertEquals(100, result.getInt("overall"));

        // A refText of only spaces counts as missing: engineStart answers with onError 23123 and
        // no audio is fed.
        host.call("engineSetParamsJson", "{\"mode\":\"word\",\"refText\":\"  \"}");
        host.call("engineStart");
        assertEquals("23123", arg(host.await("onError", WAIT), "code"));
    }

    @Test
    public void recordedAudioIsSavedAndEvaluated() throws Exception {
        create(APP_ID, SECRET, "OralOnLine");
        host.call("engineSetParamsJson", "{\"mode\":\"word\",\"refText\":\"apple\"}");
        byte[] heard = record(1000);
        // onGetAudio carries the audio as it was read, so it must equal the start of what the
        // microphone gave.
        byte[] audio = (byte[]) arg(host.await("onGetAudio", WAIT), "data");
        assertArrayEquals(Arrays.copyOf(heard, audio.length), audio);
        host.await("onGetVolume", WAIT);
        byte[] wav = Files.readAllBytes(new File((String) arg(host.events.stream()
                .filter(e -> e.method.equals("onSaveAudioFile")).findFirst().get(), "path")).toPath());
        // The saved file is a 44-byte WAV header followed by exactly the recorded PCM.
        assertArrayEquals(heard, Arrays.copyOfRange(wav, 44, wav.length));
        // At 32 bytes per millisecond, 32000 bytes heard means about 1000 ms, give or take 60.
        assertEquals(heard.length / 32, awaitResult().getInt("duration"), 60);
    }

    @Test
    public void realtimeResultsArriveDuringTheSession() throws Exception {
        create(APP_ID, SECRET, "OralOnLine");
        // Turned on before the session starts.
        host.call("engineSetRealtime", true);
        host.call("engineSetParamsJson", "{\"mode\":\"chapter\",\"refText\":\"Once upon a time\"}");
        feedSession(2500);
        JSONObject realtime = new JSONObject((String) arg(host.await("onRealtimeResult", WAIT), "result"));
        int soFar = realtime.getInt("duration");
        // The partial result covers at least one second but less than the final result, so it is a
        // mid-session result and not a copy of the final one.
        assertTrue(soFar >= 1000 && soFar < awaitResult().getInt("duration"));
    }

    @Test
    public void settingsReachTheStartMessageAndOutOfRangeOnesWarn() throws Exception {
        // Under a German default locale, locale-sensitive formatting would write 1.2 as 1,2; the
        // ratio assertion checks that the start message is not affected.
        Locale.setDefault(Locale.GERMANY);
        create(APP_ID, SECRET, "OralOnLine");
        host.call("engineSetParamsJson", "{\"mode\":\"word\",\"refText\":\"apple\"}");
        host.call("engineSetScale", 10);
        host.call("engineSetConnectTimeout", 20);
        host.call("engineSetResponseTimeout", 30);
        host.call("engineSetPauseInterval", 500);
        host.call("engineSetSampleRate", 16000);
        host.call("engineSetUserId", "learner-7");
        host.call("engineSetClientData", "class-3");
        host.call("engineSetAudioUrl", true);
        host.call("engineSetMaxPrefixSilence", 3);
        host.call("engineSetMaxSuffixSilence", 4);
        host.call("engineSetMaxPrefixSilenceMs", 3000);
        host.call("engineSetMaxSuffixSilenceMs", 4000);
        host.call("engineSetRatio", 1.2);
        host.call("engineSetPrecision", "0.5");
        host.call("engineSetMini", 1);
        host.call("engineSetConnti", 1);
        // Looseness 12 is out of range: it produces an onWarning with 23122, and the start message
        // carries 4 instead.
        host.call("engineSetLooseness", 12);
        host.call("engineSetSaveAudio", true);
        host.call("engineSetModePath", "/sdcard/models");
        feedSession(500);
        awaitResult();
        MethodCall warning = host.await("onWarning", WAIT);
        assertEquals("23122", arg(warning, "code"));
        // The first start message the service received, which here is the test's only session.
        JSONObject payload = service.startMessages.get(0).getJSONObject("payload");
        assertEquals(10, payload.getInt("scale"));
        assertEquals(20, payload.getInt("connectTimeout"));
        assertEquals(30, payload.getInt("responseTimeout"));
        assertEquals(500, payload.getInt("pauseInterval"));
        assertEquals(16000, payload.getInt("sampleRate"));
        assertEquals("learner-7", payload.getString("userId"));
        assertEquals("class-3", payload.getString("clientData"));
        assertTrue(payload.getBoolean("audioUrl"));
        assertEquals(3, payload.getInt("maxPrefixSilence"));
        assertEquals(4, payload.getInt("maxSuffixSilence"));
        assertEquals(3000, payload.getInt("maxPrefixSilenceMs"));
        assertEquals(4000, payload.getInt("maxSuffixSilenceMs"));
        assertEquals(1.2, payload.getDouble("ratio"), 1e-9);
        assertEquals("0.5", payload.getString("precision"));
        assertEquals(1, payload.getInt("mini"));
        assertEquals(1, payload.getInt("connti"));
        assertEquals(4, payload.getInt("looseness"));
    }

    @Test
    public void aCancelledSessionGivesNoResult() throws Exception {
        create(APP_ID, SECRET, "OralOnLine");
        host.call("engineSetParamsJson", "{\"mode\":\"word\",\"refText\":\"apple\"}");
        host.call("engineStart");
        host.call("engineFeed", FlutterHost.tone(1000));
        // Cancelled after audio was fed and before engineStop.
        host.call("engineCancel");
        host.call("engineStop");
        // Gives a late result time to arrive before checking that none did.
        Thread.sleep(3000);
        host.await("onGetVolume", WAIT);
        assertFalse(host.names(), host.names().contains("onResult"));

        // A session after the cancelled one still works. Exactly one onResult exists afterwards,
        // so the cancelled session's result never shows up late.
        feedSession(500);
        awaitResult();
        // Lets any extra result be posted and delivered before counting.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, host.events.stream().filter(e -> e.method.equals("onResult")).count());
    }

    @Test
    public void aDestroyedEngineCanBeCreatedAgain() throws Exception {
        create(APP_ID, SECRET, "OralOnLine");
        // Destroying and then creating again on the same plugin must succeed with 00000.
        host.call("engineDestroy");
        assertEquals("00000", arg(create(APP_ID, SECRET, "OralOnLine"), "code"));
        host.call("engineSetEnableWS", true);
        host.call("engineSetParamsJson", "{\"mode\":\"word\",\"refText\":\"apple\"}");
        feedSession(500);
        assertEquals("apple", awaitResult().getString("refText"));
    }

    @Test
    public void recordingsAreUploadedWhenWebSocketsAreRefused() throws Exception {
        // With WebSockets refused, the recording is sent as an HTTP upload instead.
        service.refuseWebSocket = true;
        create(APP_ID, SECRET, "OralOnLine");
        host.call("engineSetParamsJson", "{\"mode\":\"word\",\"refText\":\"apple\"}");
        byte[] heard = record(1000);
        // The upload path yields a duration within 1 ms of the recorded length.
        assertEquals(heard.length / 32, awaitResult().getInt("duration"), 1);
        EvaluationService.Upload upload = service.uploads.get(0);
        // The upload goes to the English word-mode endpoint, matching the word mode set above.
        assertEquals("/soe/en-US/word/v2/api", upload.path);
        assertArrayEquals(heard, Arrays.copyOfRange(upload.file, 44, upload.file.length));

        answer(r -> r.getPath().endsWith("/v2/api"), new MockResponse().setResponseCode(502).setBody("<html>Bad gateway</html>"));
        // answer() built a new service object, so the refusal is set again on it.
        service.refuseWebSocket = true;
        record(500);
        // A 502 from the upload endpoint makes the session fail with onError 23118.
        assertEquals("23118", arg(host.await("onError", WAIT), "code"));
    }

    @Test
    public void offlineIsRefusedWithoutALicence() throws Exception {
        MethodCall init = create(APP_ID, SECRET, "OralOffLine");
        // OralOffLine without a licence makes engineInitState report 12194, and the same code is
        // also sent as onWarning.
        assertEquals("12194", arg(init, "code"));
        assertEquals("12194", arg(host.await("onWarning", WAIT), "code"));
        host.call("engineSetOnline", false);
        host.call("engineSetParamsJson", "{\"mode\":\"word\",\"refText\":\"apple\"}");
        host.call("engineStart");
        // An offline session then fails to start with a non-success code, and no result follows.
        assertNotEquals("00000", arg(host.await("onError", WAIT), "code"));
        assertFalse(host.names().contains("onResult"));
    }
}
