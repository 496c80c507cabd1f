/*
 * Runs one evaluation end to end as a JUnit test. It starts the evaluation service and a
 * FlutterHost, attaches the plugin and points it at the service. It then creates the engine and
 * waits for its init event. Finally it sets parameters, streams a WAV through start, feed and
 * stop, and awaits onResult.
 */
package com.selrarel.example;

import com.selrarel.service.EvaluationService;
import com.selrarel.smart_speech_sdk.SmartSpeechSdkPlugin;
import com.selrarel.speech_eval_sdk.WavUtils;

import io.flutter.plugin.common.MethodCall;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Does what a Flutter app does with the plugin: create an engine against the evaluation service
 * stand-in, evaluate one WAV (-Dexample.wav=PATH, else a generated one-second tone), print every
 * event the plugin sends back, and destroy the engine.
 */
@RunWith(RobolectricTestRunner.class)
public class SmartSpeechExample {

    @Test
    public void evaluateOneRecording() throws Exception {
        EvaluationService service = new EvaluationService("example-app", "example-secret");
        FlutterHost host = new FlutterHost();
        host.attach(new SmartSpeechSdkPlugin());

        // If the path is not a regular file, a one-second tone is written as a WAV in the app
        // cache and used instead.
        File wav = new File(System.getProperty("example.wav", ""));
        if (!wav.isFile()) {
            wav = new File(host.app.getCacheDir(), "tone.wav");
            WavUtils.pcmByteToWavFile(FlutterHost.tone(1000), wav.getPath());
        }

        // WebSocket use and the server address are set before engineCreate, which also receives
        // the same address as an argument.
        host.call("engineSetEnableWS", true);
        host.call("engineSetServerAPI", service.hostPort());
        host.call("engineCreate", "example-app", "example-secret", "16000", "OralOnLine", "None", "None", "EN",
                service.hostPort(), "example-user");
        host.await("engineInitState", 30000);
        host.call("engineSetParamsJson", "{\"mode\":\"word\",\"refText\":\"hello\"}");
        host.call("engineStart");
        // The whole file, WAV header included, goes in a single engineFeed call.
        host.call("engineFeed", Files.readAllBytes(wav.toPath()));
        host.call("engineStop");
        try {
            host.await("onResult", 30000);
        } finally {
            for (MethodCall event : host.events) {
                System.out.println(event.method + " " + event.arguments);
            }
            host.call("engineDestroy");
            service.stop();
        }
    }
}
