/*
 * Exercises SDK calls that the plugin channel does not cover, against the local evaluation
 * service: file evaluation by streaming and by upload, token and licence renewal, saved-audio
 * naming and playback, model unpacking and log upload. Each test first creates an engine with
 * create, because these calls act on the engine RecorderManager holds. It then waits on
 * service.uploads, host events or files on disk, since the SDK answers on its own threads.
 */
package com.selrarel.smart_speech_sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.selrarel.service.EvaluationService;
import com.selrarel.speech_eval_sdk.SoeTestLog;
import com.selrarel.speech_eval_sdk.SpUtils;
import com.selrarel.speech_eval_sdk.SpeechEval;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The SDK's calls outside the plugin, made on the engine the plugin's RecorderManager drives. */
public class SdkCallsTest extends PluginTestBase {
    private static final String WORD = "{\"mode\":\"word\",\"refText\":\"apple\"}";

    /**
     * Waits until the service has logged an upload to path whose content holds the text, and
     * returns that upload. The content is the file body read as UTF-8, or the fields' string form
     * when the upload has no file part.
     */
    private EvaluationService.Upload awaitUpload(String path, String content) throws InterruptedException {
        // The one-slot array lets the lambda record the match; anyMatch stops at the first upload
        // that passes, so the slot holds that one.
        EvaluationService.Upload[] found = {null};
        waitFor(() -> service.uploads.stream().filter(u -> u.path.equals(path)).anyMatch(u -> {
            found[0] = u;
            return (u.file == null ? u.fields.toString() : new String(u.file, StandardCharsets.UTF_8)).contains(content);
        }));
        return found[0];
    }

    @Test
    public void aWavFileIsStreamed() throws Exception {
        create(APP_ID, SECRET, "OralOnLine");
        RecorderManager.getInstance(null).setParamsJson(WORD);
        RecorderManager.getInstance(null).startFile(toneWav("file.wav", 1500).getPath());
        // The streamed result's duration may differ from the 1500 ms tone by up to 60 ms.
        assertEquals(1500, awaitResult().getInt("duration"), 60);
    }

    @Test
    public void aWavFileIsUploaded() throws Exception {
        create(APP_ID, SECRET, "OralOnLine");
        speechEval().setParamsJson(new JSONObject(WORD));
        // With null as the second argument, the file is sent as one upload. Its duration must
        // match exactly, and it goes to the English word-mode HTTP path.
        speechEval().startFile(toneWav("upload.wav", 800).getPath(), null);
        assertEquals(800, awaitResult().getInt("duration"));
        assertEquals("/soe/en-US/word/v2/api", service.uploads.get(0).path);
    }

    @Test
    public void tokensRenewAndTheLicenceRenewalIsRefused() throws Exception {
        create(APP_ID, SECRET, "OralOnLine");
        String first = SpUtils.getString(host.app, "soe-token-" + APP_ID);
        BlockingQueue<String> answers = new LinkedBlockingQueue<>();
        SpeechEval.OnUpdateListener listener = new SpeechEval.OnUpdateListener() {
            @Override
            public void onError(String code, String message) {
                answers.add("error " + code);
            }

            @Override
            public void onResult(String result) {
                answers.add(result);
            }
        };
        // The forced renewal answers through onResult with data holding a new token and its
        // expireTime; the token must be persisted and the time must be what
        // getExpireTimestamp(true) reports.
        speechEval().update(true, listener);
        JSONObject data = new JSONObject(answers.poll(WAIT, TimeUnit.MILLISECONDS)).getJSONObject("data");
        assertNotEquals(first, data.getString("token"));
        assertEquals(data.getString("token"), SpUtils.getString(host.app, "soe-token-" + APP_ID));
        assertEquals(data.getLong("expireTime"), speechEval().getExpireTimestamp(true));

        speechEval().update(false, listener);
        String answer;
        // Other answers may arrive first, so they are skipped until the first one that is an
        // error.
        do {
            answer = answers.poll(WAIT, TimeUnit.MILLISECONDS);
        } while (!answer.startsWith("error"));
        assertEquals("error 12194", answer);

        // These calls run on another thread with a bounded get, so a getExpireTimestamp(false)
        // that blocks fails after WAIT instead of hanging the test.
        ExecutorService lookup = Executors.newSingleThreadExecutor();
        assertEquals(0L, (long) lookup.submit(() -> speechEval().getExpireTimestamp(false)).get(WAIT, TimeUnit.MILLISECONDS));
        SpUtils.save(host.app, "online-auth-v2-" + APP_ID, "refused-code");
        assertEquals(0L, (long) lookup.submit(() -> speechEval().getExpireTimestamp(false)).get(WAIT, TimeUnit.MILLISECONDS));
        lookup.shutdown();
    }

    @Test
    public void savedAudioIsRenamedPlayedAndCleared() throws Exception {
        create(APP_ID, SECRET, "OralOnLine");
        host.call("engineSetParamsJson", WORD);
        speechEval().setRenameWavFile(true);
        record(500);
        awaitResult();
        File output = new File(host.app.getExternalFilesDir(null), "output");
        // With renaming on, the saved file's name carries apple, a group of eight digits and one
        // of six, and the online suffix.
        waitFor(() -> output.list()[0].matches("1-apple-100\\.0-\\d{8}-\\d{6}-online\\.wav"));

        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Shadows are collected in creation order, so index 0 belongs to the first playback and
        // index 1 to the second.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        String saved = new File(output, output.list()[0]).getPath();
        String other = toneWav("other.wav", 300).getPath();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(saved), new ShadowMediaPlayer.MediaInfo(500, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(other), new ShadowMediaPlayer.MediaInfo(300, 0));
        speechEval().playback();
        speechEval().stopPlayBack();
        speechEval().playback(other);
        assertEquals(DataSource.toDataSource(saved), players.get(0).getDataSource());
        assertEquals(DataSource.toDataSource(other), players.get(1).getDataSource());
        // EMULATE makes the second player react to wrong-state calls as a real player would, so
        // the stopPlayBack after completion meets a finished player.
        players.get(1).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        players.get(1).invokeCompletionListener();
        speechEval().stopPlayBack();

        speechEval().clearAudioFiles();
        assertEquals(0, output.list().length);
    }

    @Test
    public void aModelPathIsUnpackedThenTheLicenceRefuses() throws Exception {
        File models = new File(host.app.getFilesDir(), "models");
        models.mkdirs();
        // The archive is given as name and content pairs, with empty content marking directories;
        // it holds a version file and a config with a log-path line under model/soe/en-US.
        tarGz(new File(models, "en-US.tar.gz"), "model/", "", "model/soe/", "", "model/soe/en-US/", "",
                "model/soe/en-US/version.txt", "2.0.1\n", "model/soe/en-US/config", "log-path = logs\n");
        Files.write(new File(models, "en-US.txt").toPath(), "2.0.1\nexpiry|7\n".getBytes(StandardCharsets.UTF_8));
        speechEval().setModelPath(models.getPath());
        // Creation answers 12194, yet the unpacked config keeps its log-path line intact.
        assertEquals("12194", arg(create(APP_ID, SECRET, "OralOffLine"), "code"));
        assertEquals("log-path = logs", Files.readAllLines(new File(models, "model/soe/en-US/config").toPath()).get(0));

        host.call("engineSetOnline", false);
        host.call("engineSetParamsJson", WORD);
        host.call("engineStart");
        assertEquals("12101", arg(host.await("onError", WAIT), "code"));
    }

    @Test
    public void pendingLocalLogsAreUploadedWhenAnEngineIsCreated() throws Exception {
        create(APP_ID, SECRET, "OralOffLine");
        host.call("engineSetOnline", false);
        host.call("engineSetParamsJson", WORD);
        host.call("engineStart");
        // Without a model the offline start fails, and it leaves exactly one log file under
        // soe-log.
        assertEquals("12150", arg(host.await("onError", WAIT), "code"));
        File logDir = new File(host.app.getExternalFilesDir(null), "soe-log");
        assertEquals(1, logDir.list().length);

        host.call("engineDestroy");
        // A new online engine uploads that pending log, marked offline and en-US, and the local
        // file is then removed.
        create(APP_ID, SECRET, "OralOnLine");
        EvaluationService.Upload upload = awaitUpload("/log/v1/upload", "12150");
        assertEquals("false", upload.fields.get("online"));
        assertEquals("en-US", upload.fields.get("langType"));
        waitFor(() -> logDir.list().length == 0);
    }

    @Test
    public void reportableOnlineErrorsArePostedAtOnce() throws Exception {
        create(APP_ID, SECRET, "OralOnLine");
        // A replaced stored token makes the online start fail, and the error is uploaded at once
        // with online set to true.
        SpUtils.save(host.app, "soe-token-" + APP_ID, "forged");
        host.call("engineSetParamsJson", WORD);
        host.call("engineStart");
        assertEquals("11007", arg(host.await("onError", WAIT), "code"));
        assertEquals("true", awaitUpload("/log/v1/upload", "11007").fields.get("online"));
    }

    @Test
    public void webSocketLogsAreUploadedAndThenDeleted() throws Exception {
        File wsLog = new File(host.app.getExternalFilesDir(null), "soeWs-log/20261215-10.log");
        wsLog.getParentFile().mkdirs();
        Files.write(wsLog.toPath(), "ws-send-open".getBytes(StandardCharsets.UTF_8));
        SoeTestLog.uploadLog(host.app, speechEval().getParams(), APP_ID);
        assertEquals(APP_ID, awaitUpload("/log/v1/save", "ws-send-open").fields.get("appId"));
        File moved = new File(host.app.getExternalFilesDir(null), "new_soeWs-log/20261215-10.log");
        // Once the save upload carries the app id, neither the original file nor a copy under
        // new_soeWs-log may remain.
        waitFor(() -> !wsLog.exists() && !moved.exists());
    }
}
