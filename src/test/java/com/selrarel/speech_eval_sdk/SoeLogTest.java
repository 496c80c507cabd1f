/*
 * Checks the local log files SoeLog writes for offline sessions, and how uploadPendingLogs sends
 * and removes them. Files are named by day, app id, language and level. An app's files are merged
 * into one upload and deleted only when the service accepts it.
 */
package com.selrarel.speech_eval_sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selrarel.service.EvaluationService;
import com.selrarel.smart_speech_sdk.PluginTestBase;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import okhttp3.mockwebserver.MockResponse;

import org.junit.Test;

public class SoeLogTest extends PluginTestBase {

    @Test
    public void offlineLogsAreNamedByDayAppAndLevelThenMergedIntoOneUpload() throws Exception {
        SoeLog.logError(host.app, APP_ID, "task-1", "word", "soe_set_data#-1#x", ErrorCodes.errOfflineParam, false, SpeechEval.LangType.enUS);
        // With the flag set, this entry is not written to the offline files: the merged upload
        // holds only the task-1 and task-3 lines.
        SoeLog.logError(host.app, APP_ID, "task-2", "word", "", ErrorCodes.errOfflineParam, true, SpeechEval.LangType.enUS);
        SoeLog.offlineResult(host.app, APP_ID, "task-3", "word", "normal", "", SpeechEval.LangType.enUS);
        File logDir = new File(host.app.getExternalFilesDir(null), "soe-log");
        String day = new SimpleDateFormat("yyyyMMdd").format(new Date());
        String[] names = logDir.list();
        Arrays.sort(names);
        assertArrayEquals(new String[] {day + "_test-app_en-US_offline_error.log", day + "_test-app_en-US_offline_info.log"}, names);

        SoeLog.uploadPendingLogs(host.app);
        waitFor(() -> logDir.list().length == 0);
        assertEquals(1, service.uploads.size());
        EvaluationService.Upload upload = service.uploads.get(0);
        assertEquals("false", upload.fields.get("online"));
        String merged = new String(upload.file, StandardCharsets.UTF_8);
        assertEquals(2, merged.split("\n").length);
        // Each line is bracketed digits, taskId, mode and level, followed by the details;
        // errOfflineParam is written as 23222, then the message, then the detail.
        assertTrue(merged, merged.matches("(?s).*\\[\\d+] \\[task-1] \\[word] \\[error] 23222\\|[^|\n]+\\|soe_set_data#-1#x\n.*"));
        assertTrue(merged, merged.matches("(?s).*\\[\\d+] \\[task-3] \\[word] \\[normal] \n.*"));
        assertEquals(0, logDir.list().length);
    }

    @Test
    public void anAppWhoseUploadFailsKeepsItsLogs() throws Exception {
        // The mock service answers status 99999 to any request whose body names other-app, so only
        // that app's upload fails.
        answer(r -> r.getBody().clone().readUtf8().contains("other-app"), new MockResponse().setBody("{\"status\":\"99999\"}"));
        SoeLog.logError(host.app, APP_ID, "task-1", "word", "", ErrorCodes.errOfflineParam, false, SpeechEval.LangType.enUS);
        SoeLog.logError(host.app, "other-app", "task-2", "word", "", ErrorCodes.errOfflineParam, false, SpeechEval.LangType.enUS);
        String day = new SimpleDateFormat("yyyyMMdd").format(new Date());
        File logDir = new File(host.app.getExternalFilesDir(null), "soe-log");
        SoeLog.uploadPendingLogs(host.app);
        waitFor(() -> !new File(logDir, day + "_test-app_en-US_offline_error.log").exists());
        // The failing app gives no file event to wait for, so it is allowed a moment after the
        // first app's log has gone.
        Thread.sleep(300);
        assertArrayEquals(new String[] {day + "_other-app_en-US_offline_error.log"}, logDir.list());
        // The failed app keeps its error log, and its merged upload file stays beside the log
        // directory.
        assertTrue(new File(host.app.getExternalFilesDir(null), "upload_" + day + "_other-app_en-US_offline.log").exists());
    }
}
