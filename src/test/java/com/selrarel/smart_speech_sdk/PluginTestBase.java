/*
 * Sets up and tears down each plugin test. Before each test it clears the static RecorderManager
 * instance and SpeechEval's evaluating flag by reflection, starts a new EvaluationService, builds
 * a FlutterHost, attaches the plugin and points it at the service. After each test it destroys the
 * engine, clears the shadow microphone source and stops the service. Helpers create the engine,
 * feed a generated WAV, record from the shadow microphone at real-time pace, swap the service for
 * one with a custom answer, and build tar.gz archives.
 */
package com.selrarel.smart_speech_sdk;

import static org.junit.Assert.assertTrue;

import com.selrarel.example.FlutterHost;
import com.selrarel.service.EvaluationService;
import com.selrarel.speech_eval_sdk.SpeechEval;
import com.selrarel.speech_eval_sdk.WavUtils;

import io.flutter.plugin.common.MethodCall;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.zip.GZIPOutputStream;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.kamranzafar.jtar.TarEntry;
import org.kamranzafar.jtar.TarHeader;
import org.kamranzafar.jtar.TarOutputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

/**
 * The host's part for the plugin tests: a fresh service, device and plugin for each test. The
 * plugin's RecorderManager and SpeechEval's busy flag are process-wide, so they are reset first.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PluginTestBase {
    protected static final String APP_ID = "test-app";
    protected static final String SECRET = "test-secret";
    /**
     * Milliseconds that each await or waitFor allows, 20 seconds.
     */
    protected static final long WAIT = 20000;

    protected EvaluationService service;
    protected FlutterHost host;

    @Before
    public void attach() throws Exception {
        // Runs before the plugin is attached, so no RecorderManager or evaluating flag left by an
        // earlier test carries over.
        setStatic(RecorderManager.class, "instance", null);
        setStatic(SpeechEval.class, "evaluating", false);
        service = new EvaluationService(APP_ID, SECRET);
        host = new FlutterHost();
        host.attach(new SmartSpeechSdkPlugin());
        // Every test starts with WebSockets enabled and the plugin pointed at this test's service.
        host.call("engineSetEnableWS", true);
        host.call("engineSetServerAPI", service.hostPort());
    }

    @After
    public void detach() throws Exception {
        host.call("engineDestroy");
        // Without this, the next test's microphone would still read from this test's tone source.
        ShadowAudioRecord.clearSource();
        service.stop();
    }

    /** Replaces the service with one that gives this answer to the requests that match. */
    protected void answer(Predicate<RecordedRequest> matching, MockResponse answer) throws Exception {
        // State on the old service, such as its flags and recorded uploads, is lost with it.
        service.stop();
        service = new EvaluationService(APP_ID, SECRET) {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return matching.test(request) ? answer : super.dispatch(request);
            }
        };
        // The new service listens on its own address, so the plugin is pointed at it again.
        host.call("engineSetServerAPI", service.hostPort());
    }

    static void setStatic(Class<?> type, String name, Object value) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        // The field is private, so access checks are turned off first; name must be a static field
        // of that class.
        field.setAccessible(true);
        field.set(null, value);
    }

    /** The engine the plugin's RecorderManager drives. */
    protected static SpeechEval speechEval() throws ReflectiveOperationException {
        Field field = RecorderManager.class.getDeclaredField("speechEval");
        field.setAccessible(true);
        // Reads the private engine field of the current RecorderManager instance.
        return (SpeechEval) field.get(RecorderManager.getInstance(null));
    }

    /** Writes a .tar.gz of the given entries, name then content; a name ending in / is a folder. */
    protected static void tarGz(File archive, String... entries) throws IOException {
        try (TarOutputStream tar = new TarOutputStream(new GZIPOutputStream(new FileOutputStream(archive)))) {
            // Entries come in name-content pairs, for example tarGz(f, "model/", "",
            // "model/a.txt", "x"); an odd count fails on the missing content.
            for (int i = 0; i < entries.length; i += 2) {
                byte[] content = entries[i + 1].getBytes(StandardCharsets.UTF_8);
                boolean folder = entries[i].endsWith("/");
                // Every entry gets mode 0755 and a size equal to its content, so a folder should
                // be given empty content.
                tar.putNextEntry(new TarEntry(TarHeader.createHeader(entries[i], content.length, 0, folder, 0755)));
                tar.write(content, 0, content.length);
            }
        }
    }

    protected MethodCall create(String appKey, String secret, String mode) throws InterruptedException {
        host.call("engineCreate", appKey, secret, "16000", mode, "None", "None", "EN", service.hostPort(), "learner-1");
        // Returns the init event so tests can read its code.
        return host.await("engineInitState", WAIT);
    }

    protected static Object arg(MethodCall event, String key) {
        // Event arguments are taken to be a map; any other argument type throws
        // ClassCastException.
        return ((Map<?, ?>) event.arguments).get(key);
    }

    /** Polls until the condition holds; fails after WAIT. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + WAIT;
        // The condition is tested before the clock, so one that already holds returns at once.
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** A WAV of the tone in the cache folder. */
    protected File toneWav(String name, int millis) {
        // The same name overwrites the previous file, so every feedSession reuses fed.wav.
        File wav = new File(host.app.getCacheDir(), name);
        WavUtils.pcmByteToWavFile(FlutterHost.tone(millis), wav.getPath());
        return wav;
    }

    /** Starts a session and feeds it a WAV of the tone, as Dart does with engineFeed. */
    protected void feedSession(int millis) throws Exception {
        File wav = toneWav("fed.wav", millis);
        // Start, feed and stop go back to back without awaiting; callers await the resulting
        // events afterwards.
        host.call("engineStart");
        host.call("engineFeed", Files.readAllBytes(wav.toPath()));
        host.call("engineStop");
    }

    protected JSONObject awaitResult() throws Exception {
        // onResult carries its result as a JSON string.
        return new JSONObject((String) arg(host.await("onResult", WAIT), "result"));
    }

    /**
     * Records from the microphone until it has heard the given length of tone, in real time, then
     * stops; answers what the microphone gave.
     */
    protected byte[] record(int millis) throws Exception {
        // Ten seconds of tone, 320000 bytes; once it is used up, every read returns 0.
        byte[] tone = FlutterHost.tone(10000);
        ByteArrayOutputStream heard = new ByteArrayOutputStream();
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // Locked because the recording thread writes to heard here while the test thread
                // reads its size.
                synchronized (heard) {
                    int length = Math.min(size, tone.length - heard.size());
                    System.arraycopy(tone, heard.size(), data, offset, length);
                    heard.write(data, offset, length);
                    try {
                        // Sleeps for as long as the bytes would play, for example 60 ms for a
                        // 1920-byte read, so capture runs at real-time pace.
                        Thread.sleep(length / 32);
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag instead of dropping it.
                        Thread.currentThread().interrupt();
                    }
                    return length;
                }
            }
        });
        host.call("engineStartRecorder");
        host.await("onStartRecording", WAIT);
        // At 32 bytes per millisecond, 1000 ms waits for 32000 bytes; reads already under way may
        // add more before the stop takes effect.
        waitFor(() -> heardSize(heard) >= millis * 32);
        host.call("engineStop");
        // Waits until the plugin reports the saved file before taking what was heard.
        host.await("onSaveAudioFile", WAIT);
        synchronized (heard) {
            return heard.toByteArray();
        }
    }

    private static int heardSize(ByteArrayOutputStream heard) {
        synchronized (heard) {
            return heard.size();
        }
    }
}
