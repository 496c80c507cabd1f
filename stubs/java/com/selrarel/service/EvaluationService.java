// Stand-in for the maker's evaluation service (its cloud can't be had here, and scoring is what
// no served package does): one in-process server on 127.0.0.1 at an ephemeral port, on okhttp's
// MockWebServer, answering every request from what the request holds. It holds one account.
// It scores nothing: a result gives the duration of the audio that arrived and, as "overall",
// the share of its 20 ms frames that are louder than silence.
package com.selrarel.service;

import io.github.jaredmdobson.concentus.OpusDecoder;
import io.github.jaredmdobson.concentus.OpusException;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.MediaType;
import okhttp3.MultipartReader;
import okhttp3.ResponseBody;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.ByteString;

import org.json.JSONException;
import org.json.JSONObject;

public class EvaluationService extends Dispatcher {
    private static final int SAMPLE_RATE = 16000;
    private static final int FRAME_SAMPLES = SAMPLE_RATE / 50;
    private static final int SILENCE = 300;
    private static final long TOKEN_SECONDS = 7 * 24 * 3600L;

    /** A multipart request that arrived: its path, its fields and its file part, if any. */
    public static final class Upload {
        public final String path;
        public final Map<String, String> fields = new HashMap<>();
        public byte[] file;

        Upload(String path) {
            this.path = path;
        }
    }

    public final List<JSONObject> startMessages = new CopyOnWriteArrayList<>();
    public final List<Upload> uploads = new CopyOnWriteArrayList<>();
    public volatile boolean refuseWebSocket;

    private final MockWebServer server = new MockWebServer();
    private final String appId;
    private final String appSecret;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();

    public EvaluationService(String appId, String appSecret) throws IOException {
        this.appId = appId;
        this.appSecret = appSecret;
        server.setDispatcher(this);
        server.start(InetAddress.getByName("127.0.0.1"), 0);
    }

    /** What the SDK's setServerAPI takes. */
    public String hostPort() {
        return "127.0.0.1:" + server.getPort();
    }

    public void stop() throws IOException {
        server.shutdown();
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        String[] path = request.getRequestUrl().encodedPath().substring(1).split("/");
        try {
            if (path[0].equals("auth") && path[2].equals("createToken")) {
                return json(createToken(path[3], new JSONObject(request.getBody().readUtf8())));
            }
            if (path[0].equals("auth") && path[2].equals("activate")) {
                return json(status("12194", "no licence remaining for this account"));
            }
            if (path[0].equals("log")) {
                readUpload(request);
                return json(status("00000", "success"));
            }
            if (path[0].equals("soe") && path[4].equals("ws")) {
                if (refuseWebSocket) {
                    return new MockResponse().setResponseCode(403);
                }
                return new MockResponse().withWebSocketUpgrade(new Session(path[1], path[2], authorized(request)));
            }
            if (path[0].equals("soe") && path[4].equals("api")) {
                return json(evaluateWav(path[1], path[2], authorized(request), readUpload(request)));
            }
        } catch (IOException | JSONException | RuntimeException e) {
            return new MockResponse().setResponseCode(400).setBody(String.valueOf(e));
        }
        return new MockResponse().setResponseCode(404);
    }

    private JSONObject createToken(String requestAppId, JSONObject body) throws JSONException {
        if (!appId.equals(requestAppId)) {
            return status("11013", "unknown appId");
        }
        String expected = sign("appId=" + appId + "&timestamp=" + body.optLong("timestamp"));
        if (!expected.equals(body.optString("signature"))) {
            return status("11011", "signature mismatch");
        }
        long now = System.currentTimeMillis() / 1000L;
        JSONObject claims = new JSONObject().put("appId", appId).put("exp", now + TOKEN_SECONDS)
                .put("langTypes", new org.json.JSONArray().put("en-US").put("zh-cmn-Hans-CN").put("ja-JP"));
        String token = base64("{\"alg\":\"HS1\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + base64(claims.toString().getBytes(StandardCharsets.UTF_8)) + "."
                + base64(UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8));
        tokens.add(token);
        JSONObject data = new JSONObject().put("appId", appId).put("token", token)
                .put("expireTime", now + TOKEN_SECONDS).put("currentTime", now);
        return status("00000", "success").put("data", data);
    }

    private boolean authorized(RecordedRequest request) {
        String auth = request.getHeader("Authorization");
        return auth != null && auth.startsWith("Bearer ") && tokens.contains(auth.substring(7));
    }

    private Upload readUpload(RecordedRequest request) throws IOException {
        Upload upload = new Upload(request.getPath());
        MediaType type = MediaType.parse(String.valueOf(request.getHeader("Content-Type")));
        try (MultipartReader reader = new MultipartReader(ResponseBody.create(request.getBody().readByteArray(), type))) {
            MultipartReader.Part part;
            while ((part = reader.nextPart()) != null) {
                String disposition = String.valueOf(part.headers().get("Content-Disposition"));
                if (disposition.contains("filename=")) {
                    upload.file = part.body().readByteArray();
                } else {
                    String name = disposition.replaceAll(".*name=\"([^\"]*)\".*", "$1");
                    upload.fields.put(name, part.body().readUtf8());
                }
            }
        }
        uploads.add(upload);
        return upload;
    }

    private JSONObject evaluateWav(String langType, String mode, boolean authorized, Upload upload) throws JSONException {
        String taskId = UUID.randomUUID().toString();
        if (!authorized) {
            return message("EvaluationError", taskId, "11007", "invalid token", new JSONObject());
        }
        Meter meter = new Meter();
        ByteBuffer wav = ByteBuffer.wrap(upload.file == null ? new byte[0] : upload.file).order(ByteOrder.LITTLE_ENDIAN);
        int offset = 12;
        while (offset + 8 <= wav.limit()) {
            String id = new String(upload.file, offset, 4, StandardCharsets.US_ASCII);
            int size = wav.getInt(offset + 4);
            if (id.equals("data")) {
                for (int i = offset + 8; i + 1 < Math.min(wav.limit(), offset + 8L + size); i += 2) {
                    meter.add(wav.getShort(i));
                }
                break;
            }
            offset += 8 + size;
        }
        if (meter.samples == 0) {
            return message("EvaluationError", taskId, "23201", "no audio", new JSONObject());
        }
        String params = upload.fields.get("params");
        String refText = params == null ? "" : new JSONObject(params).optString("refText");
        return message("EvaluationResult", taskId, "00000", "success", meter.result(taskId, langType, mode, refText));
    }

    /** One WebSocket evaluation: StartEvaluation, Opus packets, StopEvaluation. */
    private final class Session extends WebSocketListener {
        private final String langType;
        private final String mode;
        private final boolean authorized;
        private final Meter meter = new Meter();
        private final short[] pcm = new short[5760];
        private OpusDecoder decoder;
        private String taskId = "";
        private String refText = "";
        private boolean realtime;

        Session(String langType, String mode, boolean authorized) {
            this.langType = langType;
            this.mode = mode;
            this.authorized = authorized;
        }

        @Override
        public void onOpen(WebSocket socket, okhttp3.Response response) {
            if (!authorized) {
                send(socket, "EvaluationError", "11007", "invalid token", new JSONObject());
                socket.close(1000, "invalid token");
            }
        }

        @Override
        public void onClosing(WebSocket socket, int code, String reason) {
            socket.close(code, null);
        }

        @Override
        public void onMessage(WebSocket socket, String text) {
            try {
                JSONObject message = new JSONObject(text);
                String name = message.getJSONObject("header").getString("name");
                if (name.equals("StartEvaluation")) {
                    startMessages.add(message);
                    JSONObject payload = message.getJSONObject("payload");
                    taskId = UUID.randomUUID().toString();
                    realtime = payload.optBoolean("realtime");
                    JSONObject params = payload.optJSONObject("params");
                    refText = params == null ? "" : params.optString("refText");
                    decoder = new OpusDecoder(SAMPLE_RATE, 1);
                    send(socket, "EvaluationStarted", "00000", "success", new JSONObject());
                } else if (name.equals("StopEvaluation")) {
                    if (meter.samples == 0) {
                        send(socket, "EvaluationError", "23201", "no audio", new JSONObject());
                    } else {
                        send(socket, "EvaluationResult", "00000", "success", meter.result(taskId, langType, mode, refText));
                        send(socket, "EvaluationCompleted", "00000", "success", new JSONObject());
                    }
                    socket.close(1000, "completed");
                }
            } catch (JSONException | OpusException e) {
                send(socket, "EvaluationError", "23100", String.valueOf(e), new JSONObject());
            }
        }

        @Override
        public void onMessage(WebSocket socket, ByteString packet) {
            if (decoder == null) {
                return;
            }
            try {
                byte[] bytes = packet.toByteArray();
                int count = decoder.decode(bytes, 0, bytes.length, pcm, 0, pcm.length, false);
                long before = meter.samples / SAMPLE_RATE;
                for (int i = 0; i < count; i++) {
                    meter.add(pcm[i]);
                }
                if (realtime && meter.samples / SAMPLE_RATE > before) {
                    send(socket, "EvaluationRealtimeResult", "00000", "success", meter.result(taskId, langType, mode, refText));
                }
            } catch (OpusException | JSONException e) {
                send(socket, "EvaluationError", "23100", String.valueOf(e), new JSONObject());
            }
        }

        private void send(WebSocket socket, String name, String status, String text, JSONObject payload) {
            try {
                socket.send(message(name, taskId, status, text, payload).toString());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Counts the samples that arrived and the 20 ms frames among them louder than silence. */
    private static final class Meter {
        long samples;
        long frames;
        long loudFrames;
        long frameLevel;

        void add(short sample) {
            samples++;
            frameLevel += Math.abs(sample);
            if (samples % FRAME_SAMPLES == 0) {
                frames++;
                if (frameLevel / FRAME_SAMPLES > SILENCE) {
                    loudFrames++;
                }
                frameLevel = 0;
            }
        }

        JSONObject result(String taskId, String langType, String mode, String refText) throws JSONException {
            return new JSONObject().put("taskId", taskId).put("langType", langType).put("mode", mode)
                    .put("refText", refText).put("duration", samples * 1000 / SAMPLE_RATE)
                    .put("overall", frames == 0 ? 0 : Math.round(100.0 * loudFrames / frames));
        }
    }

    private static JSONObject message(String name, String taskId, String status, String text, JSONObject payload) throws JSONException {
        JSONObject header = new JSONObject().put("namespace", "SpeechEvaluator").put("name", name)
                .put("taskId", taskId).put("status", status).put("statusText", text);
        return new JSONObject().put("header", header).put("payload", payload);
    }

    private static JSONObject status(String status, String message) {
        try {
            return new JSONObject().put("status", status).put("message", message).put("data", JSONObject.NULL);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static MockResponse json(JSONObject body) {
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(body.toString());
    }

    private String sign(String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(appSecret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return base64(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String base64(byte[] bytes) {
        return java.util.Base64.getEncoder().encodeToString(bytes);
    }
}
