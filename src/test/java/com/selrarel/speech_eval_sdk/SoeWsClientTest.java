package com.selrarel.speech_eval_sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selrarel.example.FlutterHost;
import com.selrarel.libopus.Opus;
import com.selrarel.smart_speech_sdk.PluginTestBase;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;

public class SoeWsClientTest extends PluginTestBase {

    @Test
    public void theServiceEventsAreDispatched() throws Exception {
        create(APP_ID, SECRET, "OralOnLine");
        BlockingQueue<String> events = new LinkedBlockingQueue<>();
        EvalSession.ResultHandler handler = new EvalSession.ResultHandler() {
            public void onResult(String json) { events.add(json); }
            public void onRealtimeResult(String json) { events.add(json); }
            public void onCompleted() { events.add("completed"); }
            public void onTaskStarted(String taskId) { events.add("started"); }
            public void onError(String code, String msg) { events.add("error " + code); }
            public void onWarning(String code, String msg) { events.add("warning " + code); }
        };
        String token = SpUtils.getString(host.app, SpUtils.KEY_TOKEN + APP_ID);
        SoeWsClient client = new SoeWsClient("ws://" + service.hostPort() + "/soe/en-US/word/v2/ws",
                Collections.singletonMap("Authorization", "Bearer " + token), handler, 0);
        assertTrue(client.connectBlocking(10, TimeUnit.SECONDS));
        client.send("{\"header\":{\"name\":\"StartEvaluation\"},\"payload\":{\"params\":{\"refText\":\"apple\"}}}");
        assertEquals("started", events.poll(WAIT, TimeUnit.MILLISECONDS));

        byte[] pcm = FlutterHost.tone(600);
        Opus.init();
        for (int i = 0; i < pcm.length; i += 1920) {
            client.send(Opus.encode(Arrays.copyOfRange(pcm, i, i + 1920)));
        }
        Opus.release();
        client.send("{\"header\":{\"name\":\"StopEvaluation\"}}");
        JSONObject payload = new JSONObject(events.poll(WAIT, TimeUnit.MILLISECONDS)).getJSONObject("payload");
        assertEquals(600, payload.getInt("duration"));
        assertEquals("apple", payload.getString("refText"));
        assertEquals("completed", events.poll(WAIT, TimeUnit.MILLISECONDS));
        client.closeBlocking();
    }
}
