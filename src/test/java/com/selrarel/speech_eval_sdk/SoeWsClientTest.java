/*
 * Drives the two WebSocket clients directly. SoeWsClient runs a full evaluation against the local
 * service and is also pointed at a port with no listener; each ResultHandler callback becomes a
 * string in events, so callback order can be asserted. SoeOkhttpWsClient is pointed at a
 * hand-written peer that completes the handshake and then closes without a status code.
 */
package com.selrarel.speech_eval_sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selrarel.example.FlutterHost;
import com.selrarel.libopus.Opus;
import com.selrarel.smart_speech_sdk.PluginTestBase;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;

public class SoeWsClientTest extends PluginTestBase {

    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    private final EvalSession.ResultHandler handler = new EvalSession.ResultHandler() {
        public void onResult(String json) { events.add(json); }
        public void onRealtimeResult(String json) { events.add(json); }
        public void onCompleted() { events.add("completed"); }
        public void onTaskStarted(String taskId) { events.add("started"); }
        public void onError(String code, String msg) { events.add("error " + code); }
        public void onWarning(String code, String msg) { events.add("warning " + code); }
    };

    @Test
    public void theServiceEventsAreDispatched() throws Exception {
        create(APP_ID, SECRET, "OralOnLine");
        String token = SpUtils.getString(host.app, SpUtils.KEY_TOKEN + APP_ID);
        // The token create stored is sent as a Bearer Authorization header.
        SoeWsClient client = new SoeWsClient("ws://" + service.hostPort() + "/soe/en-US/word/v2/ws",
                Collections.singletonMap("Authorization", "Bearer " + token), handler, 0);
        assertTrue(client.connectBlocking(10, TimeUnit.SECONDS));
        client.send("{\"header\":{\"name\":\"StartEvaluation\"},\"payload\":{\"params\":{\"refText\":\"apple\"}}}");
        // The start is confirmed through onTaskStarted before any audio is sent.
        assertEquals("started", events.poll(WAIT, TimeUnit.MILLISECONDS));

        byte[] pcm = FlutterHost.tone(600);
        // Opus is initialised before encoding and released after the last chunk.
        Opus.init();
        // The tone's PCM is sent in 1920-byte chunks, each Opus-encoded as one binary message;
        // copyOfRange pads the last chunk with zeros when the length is not a multiple of 1920.
        for (int i = 0; i < pcm.length; i += 1920) {
            client.send(Opus.encode(Arrays.copyOfRange(pcm, i, i + 1920)));
        }
        Opus.release();
        client.send("{\"header\":{\"name\":\"StopEvaluation\"}}");
        // StopEvaluation brings the final result first and onCompleted after it.
        JSONObject payload = new JSONObject(events.poll(WAIT, TimeUnit.MILLISECONDS)).getJSONObject("payload");
        assertEquals(600, payload.getInt("duration"));
        assertEquals("apple", payload.getString("refText"));
        assertEquals("completed", events.poll(WAIT, TimeUnit.MILLISECONDS));
        client.closeBlocking();
    }

    @Test
    public void aConnectionThatFailsIsReported() throws Exception {
        int port;
        // Binding port 0 and then closing the socket leaves a port with nothing listening, so the
        // connect is refused and reported through onError as 23111.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        new SoeWsClient("ws://127.0.0.1:" + port + "/soe/en-US/word/v2/ws", Collections.emptyMap(), handler, 0).connect();
        assertEquals("error 23111", events.poll(WAIT, TimeUnit.MILLISECONDS));
    }

    /** A peer may close without a status code; the OkHttp client answers that as a clean close. */
    @Test
    public void aCloseWithoutACodeIsAClose() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            Thread peer = new Thread(() -> {
                try (Socket socket = server.accept()) {
                    // ISO-8859-1 maps each byte to one char, so the handshake text round-trips
                    // unchanged.
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
                    String key = "";
                    // Header lines are read up to the blank line that ends the upgrade request;
                    // the key follows the 18-character header name.
                    for (String line = in.readLine(); !line.isEmpty(); line = in.readLine()) {
                        if (line.startsWith("Sec-WebSocket-Key:")) {
                            key = line.substring(18).trim();
                        }
                    }
                    // The accept value is the base64 SHA-1 of the key joined with the fixed
                    // WebSocket GUID, as the handshake requires.
                    byte[] digest = MessageDigest.getInstance("SHA-1")
                            .digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes(StandardCharsets.ISO_8859_1));
                    socket.getOutputStream().write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                            + "Sec-WebSocket-Accept: " + Base64.getEncoder().encodeToString(digest) + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                    // This is a close frame, FIN plus opcode 8, with a zero-length payload and so
                    // no status code.
                    socket.getOutputStream().write(new byte[] {(byte) 0x88, 0});
                    while (in.read() != -1) {
                        // the client's close frame, then the end of the stream
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
            // As a daemon, the peer thread cannot keep the JVM alive if the client never closes.
            peer.setDaemon(true);
            peer.start();
            // No connect call follows: constructing the client opens the connection.
            SoeOkhttpWsClient client = new SoeOkhttpWsClient(host.app, "ws://127.0.0.1:" + server.getLocalPort() + "/", speechEval(), handler, null);
            // Waiting for either closed state lets the assertion show which one was reached,
            // instead of timing out.
            waitFor(() -> client.getReadyState() == SoeOkhttpWsClient.ReadyStates.CLOSED
                    || client.getReadyState() == SoeOkhttpWsClient.ReadyStates.WS_CLOSED);
            assertEquals(SoeOkhttpWsClient.ReadyStates.CLOSED, client.getReadyState());
        }
    }
}
