/*
 * Writes SDK log lines to dated per-app files under the app's external files directory and later
 * sends them to the upload endpoint. The error, warning and result entry points format a line and
 * pass it to writeLog, which appends it to a file named after the date, appId, language, online or
 * offline mode and level. onlineError instead posts straight to the server and writes a local file
 * only when that request fails. uploadPendingLogs drives sending: it merges the soe-log files per
 * appId into upload_ files, merges those again into temporary files and posts each one. It removes
 * an appId's sources only when the server answers with status 00000, and without a network it
 * instead prunes soe-log files older than 30 days.
 */
package com.selrarel.speech_eval_sdk;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.util.Pair;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

// 主要用于日志的读写
public class SoeLog {

    /**
     * Shared yyyyMMdd formatter used only by writeLog for the date prefix of file names, so its
     * uses are serialized by that method's lock; the other methods build their own formatter.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.CHINA);

    // 获取日志目录
    static File getLogDir(Context context) {
        File externalDir = context.getExternalFilesDir(null);
        File logDir = new File(externalDir, "soe-log");
        // A plain file sitting at the soe-log path is deleted first so that mkdirs can create the
        // directory, and mkdirs is tried again below if the path is still absent.
        if (logDir.exists() && logDir.isFile()) {
            logDir.delete();
            logDir.mkdirs();
        }
        if (!logDir.exists()) {
            logDir.mkdirs();
        }
        return logDir;
    }

    // 获取WS日志目录
    static File getWsLogDir(Context context) {
        // Same replace-file-with-directory handling as getLogDir, applied to the soeWs-log
        // directory.
        File externalDir = context.getExternalFilesDir(null);
        File wsLogDir = new File(externalDir, "soeWs-log");
        if (wsLogDir.exists() && wsLogDir.isFile()) {
            wsLogDir.delete();
            wsLogDir.mkdirs();
        }
        if (!wsLogDir.exists()) {
            wsLogDir.mkdirs();
        }
        return wsLogDir;
    }

    // 记录错误日志
    static void logError(Context context, String appId, String sdkVersion, String requestId, String logHeader, ErrorCodes.ErrorCode errorCode, boolean isOnline, SpeechEval.LangType langType) {
        // The stored content is code|msg, with logHeader added as a third field only when it has
        // non-blank text: code C, message M and header H give C|M|H, while a null or blank header
        // gives C|M.
        if (isOnline) {
            return;
        }
        String content = errorCode.getCode() + "|" + errorCode.getMsg();
        if (logHeader != null && !logHeader.trim().isEmpty()) {
            content += "|" + logHeader;
        }
        writeLogDefault(context, appId, sdkVersion, requestId, "error", content, langType);
    }

    // 记录warning日志
    static void logWarning(Context context, String appId, String sdkVersion, String requestId, ErrorCodes.ErrorCode errorCode, boolean isOnline, SpeechEval.LangType langType) {
        // Same online short-circuit as logError, but the content never carries a header.
        if (isOnline) {
            return;
        }
        String content = errorCode.getCode() + "|" + errorCode.getMsg();
        writeLogDefault(context, appId, sdkVersion, requestId, "warning", content, langType);
    }

    // 记录在线warning日志
    static void logOnlineWarning(Context context, String appId, String sdkVersion, String requestId, ErrorCodes.ErrorCode errorCode, SpeechEval.LangType langType) {
        // Unlike logWarning, this path writes with isOnline true, so the line lands in an
        // _online_warning.log file, and only codes passing isReportableError are kept.
        if (!isReportableError(errorCode)) {
            return;
        }
        String content = errorCode.getCode() + "|" + errorCode.getMsg();
        writeLog(context, appId, sdkVersion, requestId, "warning", content, true, langType);
    }

    // 离线结果日志
    public static void offlineResult(Context context, String appId, String sdkVersion, String requestId, String level, String content, SpeechEval.LangType langType) {
        // Writes to the offline file; writeLog files the levels normal and oov under the _info.log
        // name, and any other level keeps its own name.
        writeLogDefault(context, appId, sdkVersion, requestId, level, content, langType);
    }

    // 在线模式错误日志
    public static void onlineError(Context context, String appId, String sdkVersion, String requestId, ErrorCodes.ErrorCode errorCode, SpeechEval.LangType langType) {
        if (!isReportableError(errorCode)) {
            return;
        }
        // Codes such as 11005 pass the 110 prefix test in isReportableError and are then dropped
        // by this second filter.
        if (errorCode.getCode().equals("11005") || errorCode.getCode().equals("23113")) {
            return;
        }
        // The line is posted at once rather than waiting for an upload run, with the same base
        // fields uploadPendingLogs sends plus online=true and the language value.
        Map<String, String> params = buildBaseParams(context, appId);
        params.put("online", "true");
        params.put("langType", langType.getValue());
        params.put("data", formatLogLine(sdkVersion, requestId, "error", errorCode.getCode() + "|" + errorCode.getMsg()));
        HttpUtils.postMultipartForm(Constants.getUploadUrl(), params, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                // 如果日志上传接口无法访问，则将日志记录至本地
                String errorSummary = errorCode.getCode() + "|" + errorCode.getMsg();
                // Falls back to the local online error file so that a later uploadPendingLogs run
                // can send it; writeLog still skips this outside production.
                writeLog(context, appId, sdkVersion, requestId, "error", errorSummary, true, langType);
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Any server reply counts as delivered, and the body is not read, only closed.
                response.close();
            }
        });
    }

    // 上传日志
    static void uploadPendingLogs(Context context) {
        // Without a connection nothing is sent; the run only prunes soe-log files older than 30
        // days and ends.
        if (!HttpUtils.isConnectedToInternet(context)) {
            deleteExpiredLogs(context);
            return;
        }
        File externalDir = context.getExternalFilesDir(null);
        // Entries are null for soe-log names that split into fewer than five underscore pieces,
        // hence the null check below.
        LogFile[] logFiles = listLogFiles(externalDir);
        List<LogFile> onlineLogs = new ArrayList<>();
        List<LogFile> offlineLogs = new ArrayList<>();
        for (LogFile logFile : logFiles) {
            if (logFile == null) {
                continue;
            }
            if (logFile.isOnline()) {
                onlineLogs.add(logFile);
            } else {
                offlineLogs.add(logFile);
            }
        }
        // Phase one rewrites each appId's soe-log files into
        // upload_<date>_<appId>_<lang>_<mode>.log in the external files root. Today's file is
        // overwritten each run, while upload_ files from earlier days stay until a successful
        // upload or until their merged content is empty.
        uploadLogs(context, onlineLogs, true);
        uploadLogs(context, offlineLogs, false);
        // Phase two re-reads every upload_ file, including those left by earlier days, so content
        // from failed uploads is sent again.
        File[] pendingUploadFiles = externalDir.listFiles((dir, name) -> isUploadFile(dir, name));
        if (pendingUploadFiles == null) {
            return;
        }
        List<LogFile> onlineUploadLogFiles = new ArrayList<>();
        List<LogFile> offlineUploadLogFiles = new ArrayList<>();
        for (File file : pendingUploadFiles) {
            // For upload_D_A_L_online.log the pieces are upload, D, A, L and online.log, so index
            // 4 carries the mode with its suffix. The positions hold only while appId and language
            // contain no underscore, and offline.log does not contain online, so the first test
            // never catches offline files.
            String[] parts = file.getName().split("_");
            if (parts[4].contains("online")) {
                // The last argument is empty because upload_ names carry no level.
                onlineUploadLogFiles.add(new LogFile(file, parts[1], parts[2], parts[3], true, ""));
                continue;
            }
            if (parts[4].contains("offline")) {
                offlineUploadLogFiles.add(new LogFile(file, parts[1], parts[2], parts[3], false, ""));
            }
        }
        // Each appId maps to its language, taken from its first file, and to the concatenated text
        // of all its upload_ files.
        Map<String, Pair<String, String>> onlineUploadLogContents = mergeLogContents(onlineUploadLogFiles);
        Map<String, Pair<String, String>> offlineUploadLogContents = mergeLogContents(offlineUploadLogFiles);
        boolean onlineUploadAllEmpty = true;
        boolean offlineUploadAllEmpty = true;
        for (String appId : onlineUploadLogContents.keySet()) {
            String content = onlineUploadLogContents.get(appId).second;
            // An appId whose upload_ files hold no text has them deleted now; its empty entry
            // stays in the map and still gets a temporary file below.
            if (content.isEmpty()) {
                deleteLogFiles(onlineUploadLogFiles, appId);
            } else {
                onlineUploadAllEmpty = false;
            }
        }
        for (String appId : offlineUploadLogContents.keySet()) {
            String content = offlineUploadLogContents.get(appId).second;
            if (content.isEmpty()) {
                deleteLogFiles(offlineUploadLogFiles, appId);
            } else {
                offlineUploadAllEmpty = false;
            }
        }
        // Neither mode has anything to send, so no temporary files are created.
        if (onlineUploadAllEmpty && offlineUploadAllEmpty) {
            return;
        }
        // Temporary files get a bare UUID name without the upload_ prefix, so a later listing does
        // not pick them up. Each one is deleted on every path below, success or failure.
        final Map<String, Pair<String, File>> onlineUploadFiles = writeToTempFiles(externalDir, onlineUploadLogContents);
        final Map<String, Pair<String, File>> offlineUploadFiles = writeToTempFiles(externalDir, offlineUploadLogContents);
        boolean onlineFilesAllEmpty = true;
        for (String appId : onlineUploadFiles.keySet()) {
            long fileSize = onlineUploadFiles.get(appId).second.length();
            if (fileSize > 0) {
                onlineFilesAllEmpty = false;
                break;
            }
        }
        boolean offlineFilesAllEmpty = true;
        for (String appId : offlineUploadFiles.keySet()) {
            long fileSize = offlineUploadFiles.get(appId).second.length();
            if (fileSize > 0) {
                offlineFilesAllEmpty = false;
                break;
            }
        }
        // Catches non-empty text whose temporary write failed and left zero-length files; all of
        // them are removed and the run ends.
        if (onlineFilesAllEmpty && offlineFilesAllEmpty) {
            for (String appId : onlineUploadFiles.keySet()) {
                onlineUploadFiles.get(appId).second.delete();
            }
            for (String appId : offlineUploadFiles.keySet()) {
                offlineUploadFiles.get(appId).second.delete();
            }
            return;
        }

        // Each appId gets its own request and listener, so one appId's success deletes only its
        // own sources.
        if (!onlineFilesAllEmpty) {
            for (String appId : onlineUploadFiles.keySet()) {
                // Once a mode has any data, every appId of that mode is posted, including appIds
                // whose temporary file is empty.
                Map<String, String> params = buildBaseParams(context, appId);
                Pair<String, File> onlineUploadFile = onlineUploadFiles.get(appId);
                params.put("online", "true");
                params.put("langType", onlineUploadFile.first);
                uploadFile(params, onlineUploadFile.second, new UploadListener() {
                    @Override
                    public void onSuccess() {
                        // This appId's source files in soe-log and upload_ files are deleted only
                        // after the server accepts its upload. On any failure they stay and are
                        // merged again on the next run, and only the temporary file goes.
                        deleteLogFiles(onlineLogs, appId);
                        deleteLogFiles(onlineUploadLogFiles, appId);
                        onlineUploadFile.second.delete();
                    }

                    @Override
                    public void onFailure() {
                        onlineUploadFile.second.delete();
                    }
                });
            }
        } else {
            for (String appId : onlineUploadFiles.keySet()) {
                onlineUploadFiles.get(appId).second.delete();
            }
        }

        // Offline counterpart of the loop above, with online=false; on success the offline soe-log
        // and upload_ files of that appId are removed.
        if (!offlineFilesAllEmpty) {
            for (String appId : offlineUploadFiles.keySet()) {
                Map<String, String> params = buildBaseParams(context, appId);
                Pair<String, File> offlineUploadFile = offlineUploadFiles.get(appId);
                params.put("online", "false");
                params.put("langType", offlineUploadFile.first);
                uploadFile(params, offlineUploadFile.second, new UploadListener() {
                    @Override
                    public void onSuccess() {
                        deleteLogFiles(offlineLogs, appId);
                        deleteLogFiles(offlineUploadLogFiles, appId);
                        offlineUploadFile.second.delete();
                    }

                    @Override
                    public void onFailure() {
                        offlineUploadFile.second.delete();
                    }
                });
            }
        } else {
            for (String appId : offlineUploadFiles.keySet()) {
                offlineUploadFiles.get(appId).second.delete();
            }
        }

    }

    /**
     * onFailure covers both a transport failure and a reply that the server did not accept.
     */
    private interface UploadListener {
        void onSuccess();

        void onFailure();
    }

    // 写日志
    private static synchronized void writeLog(Context context, String appId, String sdkVersion, String requestId, String level, String content, boolean isOnline, SpeechEval.LangType langType) {
        // 在非生产环境下不写日志
        if (!SpeechEval.Params.productionEnvironment) {
            return;
        }
        // The whole method is synchronized on the class, so concurrent callers in this process
        // append whole lines and create each file once.
        String onlineStr = isOnline ? "online" : "offline";
        // The line is formatted before the level is remapped, so the text keeps normal or oov
        // while the file name uses info.
        String logContent = formatLogLine(sdkVersion, requestId, level, content);
        File logDir = getLogDir(context);
        level = "normal".equals(level) || "oov".equals(level) ? "info" : level;
        // Example: appId A, language value L, offline mode and level normal on day D give
        // D_A_L_offline_info.log. A level other than warning, error, info, normal or oov yields a
        // name isSdkLogFile does not match, so that file is not picked up for upload.
        File logFile = new File(logDir, dateFormat.format(new Date()) + "_" + appId + "_" + langType.getValue() + "_" + onlineStr + "_" + level + ".log");
        if (!logFile.exists()) {
            // A failed create is only printed; appendLine still opens the file in append mode,
            // which creates it if it is missing.
            try {
                logFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        appendLine(logFile, logContent);
    }

    private static void writeLogDefault(Context context, String appId, String sdkVersion, String requestId, String level, String content, SpeechEval.LangType langType) {
        writeLog(context, appId, sdkVersion, requestId, level, content, false, langType);
    }

    // 将日志追加写在文件末尾
    private static void appendLine(File appFile, String logLine) {
        FileOutputStream outstream = null;
        try {
            // Append mode keeps earlier lines, and each call opens and closes the file. I/O errors
            // are printed and swallowed, so logging never throws to the caller.
            outstream = new FileOutputStream(appFile, true);
            outstream.write((logLine + "\n").getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (outstream != null) {
                try {
                    outstream.flush();
                    outstream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private static String formatLogLine(String sdkVersion, String requestId, String level, String content) {
        // Produces [<epoch seconds>] [<sdkVersion>] [<requestId>] [<level>] <content>, with the
        // timestamp in whole seconds.
        return String.format(Locale.CHINA, "[%d] [%s] [%s] [%s] %s", System.currentTimeMillis() / 1000, sdkVersion, requestId, level, content);
    }

    private static void uploadFile(Map<String, String> params, File file, UploadListener listener) {
        HttpUtils.uploadFile(Constants.getUploadUrl(), params, file, HttpUtils.TEXT, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                listener.onFailure();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Success needs a JSON body whose status field equals 00000. Any other status, a
                // missing status or a non-JSON body all end in listener.onFailure.
                String data = response.body().string();
                try {
                    JSONObject jsonLog = new JSONObject(data);
                    String code = jsonLog.getString("status");
                    if ("00000".equals(code)) {
                        listener.onSuccess();
                    } else {
                        listener.onFailure();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onFailure();
                }
            }
        });
    }

    /**
     * Groups the files by appId and joins each group's text in list order. The language paired
     * with an appId comes from its first file, so one appId's files in different languages are
     * sent under one language, and an empty list yields an empty map.
     */
    private static Map<String, Pair<String, String>> mergeLogContents(List<LogFile> logFiles) {
        Map<String, List<LogFile>> appLogFiles = new HashMap<>();
        for (LogFile logFile : logFiles) {
            String appId = logFile.getAppId();
            if (appLogFiles.containsKey(appId)) {
                appLogFiles.get(appId).add(logFile);
            } else {
                List<LogFile> newLogFile = new ArrayList<>();
                newLogFile.add(logFile);
                appLogFiles.put(appId, newLogFile);
            }
        }
        Map<String, Pair<String, String>> result = new HashMap<>();
        for (String appId : appLogFiles.keySet()) {
            List<LogFile> errorFiles = appLogFiles.get(appId);
            StringBuilder builder = new StringBuilder();
            for (LogFile errorFile : errorFiles) {
                String errorContent = readFileContent(errorFile.getFile());
                builder.append(errorContent);
            }
            result.put(appId, new Pair<>(errorFiles.get(0).getLangType(), builder.toString()));
        }
        return result;
    }

    private static Map<String, Pair<String, File>> writeToTempFiles(File logDirectory, Map<String, Pair<String, String>> uploadLogContents) {
        Map<String, Pair<String, File>> uploadFiles = new HashMap<>();
        for (String appId : uploadLogContents.keySet()) {
            // A random UUID name keeps the appIds written in the same run apart.
            String tmpFileName = UUID.randomUUID().toString();
            File tmpFile = new File(logDirectory, tmpFileName);
            try {
                FileOutputStream outputStream = new FileOutputStream(tmpFile);
                // A write failure is only printed, and the entry is still recorded, possibly with
                // a short or empty file; the size check in uploadPendingLogs then decides what
                // happens.
                outputStream.write(uploadLogContents.get(appId).second.getBytes(StandardCharsets.UTF_8));
                outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            uploadFiles.put(appId, new Pair<>(uploadLogContents.get(appId).first, tmpFile));
        }
        return uploadFiles;
    }

    private static boolean isReportableError(ErrorCodes.ErrorCode errorCode) {
        String code = errorCode.getCode();
        // Reportable codes are six fixed values plus anything starting with 110 or 13; for example
        // 13xxx and 110xx pass, while 23115 does not.
        return "23110".equals(code)
                || "23111".equals(code)
                || "23114".equals(code)
                || "23112".equals(code)
                || "23117".equals(code)
                || "23118".equals(code)
                || code.startsWith("110")
                || code.startsWith("13");
    }

    private static LogFile[] listLogFiles(File baseDir) {
        File logDir = new File(baseDir, "soe-log");
        // Only names ending in _warning.log, _error.log or _info.log are considered.
        File[] logFiles = logDir.listFiles((dir, name) -> isSdkLogFile(dir, name));
        if (logFiles == null) {
            logFiles = new File[0];
        }
        LogFile[] result = new LogFile[logFiles.length];
        for (int i = 0; i < logFiles.length; i++) {
            File logFile = logFiles[i];
            String[] sliceString = logFile.getName().split("_");
            // A name with fewer than five pieces leaves a null slot, so callers must skip nulls.
            // Piece 3 must be exactly online, and anything else counts as offline.
            if (sliceString.length >= 5) {
                result[i] = new LogFile(logFile, sliceString[0], sliceString[1], sliceString[2], ("online").equals(sliceString[3]), sliceString[4]);
            }
        }
        return result;
    }

    private static boolean isSdkLogFile(File file, String name) {
        return name.endsWith("_warning.log") || name.endsWith("_error.log") || name.endsWith("_info.log");
    }

    private static boolean isUploadFile(File file, String name) {
        // Matches the upload_ files that uploadLogs writes to the external files root, and not the
        // UUID-named temporary files.
        return name.startsWith("upload_") && name.endsWith(".log");
    }

    // Deletes the files of one appId only, so the other appIds keep theirs.
    private static void deleteLogFiles(List<LogFile> logFiles, String appId) {
        for (LogFile logFile : logFiles) {
            if (appId.equals(logFile.getAppId())) logFile.getFile().delete();
        }
    }

    /**
     * Copies line by line, ending each line with a newline; a read failure on one file is printed
     * and the merge moves on to the next file.
     */
    private static void copyLogContent(BufferedWriter writer, LogFile logFile) {
        File file = logFile.getFile();
        try {
            BufferedReader reader = new BufferedReader(new FileReader(file));
            String line;
            while ((line = reader.readLine()) != null) {
                writer.write(line + "\n");
            }
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the text with every line, the last included, ending in a newline. An empty file
     * gives an empty string, and a read failure gives the part read so far.
     */
    private static String readFileContent(File file) {
        StringBuilder builder = new StringBuilder();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line);
                builder.append("\n");
            }
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return builder.toString();
    }

    private static void deleteExpiredLogs(Context context) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.CHINA);
        File logDirFile = getLogDir(context);
        File[] logFiles = logDirFile.listFiles();
        if (logFiles == null) {
            return;
        }
        for (File logFile : logFiles) {
            String logFileName = logFile.getName();
            String[] seg = logFileName.split("_");
            // Only soe-log names with exactly five underscore pieces are checked, and the first
            // piece is parsed as the yyyyMMdd date.
            if (seg.length == 5) {
                try {
                    Date logDate = sdf.parse(seg[0]);
                    // Age in whole days, by integer division of the gap measured from local
                    // midnight of the name's date. A file 30 days and 23 hours old gives 30 and is
                    // kept, while 31 days gives 31 and is deleted.
                    long diff = (new Date().getTime() - logDate.getTime()) / 1000 / 3600 / 24;
                    if (diff > 30) {
                        logFile.delete();
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Groups the files by appId across languages, and the file name takes the language of the
     * first file in the group.
     */
    private static void uploadLogs(Context context, List<LogFile> logs, boolean isOnline) {
        if (logs.isEmpty()) {
            return;
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.CHINA);
        String onlineStr = isOnline ? "online" : "offline";
        Map<String, List<LogFile>> appLogFiles = new HashMap<>();
        for (LogFile logFile : logs) {
            String appId = logFile.getAppId();
            if (appLogFiles.containsKey(appId)) {
                appLogFiles.get(appId).add(logFile);
            } else {
                List<LogFile> newLogFile = new ArrayList<>();
                newLogFile.add(logFile);
                appLogFiles.put(appId, newLogFile);
            }
        }
        for (String appId : appLogFiles.keySet()) {
            List<LogFile> errorFiles = appLogFiles.get(appId);
            String date = sdf.format(new Date());
            File uploadFile = new File(context.getExternalFilesDir(null), "upload_" + date + "_" + appId + "_" + errorFiles.get(0).getLangType() + "_" + onlineStr + ".log");
            try {
                // An existing upload_ file for today is reused and overwritten by mergeLogFiles,
                // not appended to.
                if (uploadFile.exists() || uploadFile.createNewFile()) {
                    mergeLogFiles(errorFiles, uploadFile);
                } else {
                    Log.e("SoeLog", "upload.log 创建失败");
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private static void mergeLogFiles(List<LogFile> files, File tofile) throws IOException {
        // FileWriter without append truncates the target, so the result holds exactly the current
        // contents of the given files.
        BufferedWriter writer = new BufferedWriter(new FileWriter(tofile));
        for (LogFile file : files) {
            copyLogContent(writer, file);
        }
        writer.flush();
        writer.close();
    }

    /**
     * Common form fields of every upload. deviceId comes from the platform ANDROID_ID setting, and
     * userId is always sent empty.
     */
    private static Map<String, String> buildBaseParams(Context context, String appId) {
        Map<String, String> params = new HashMap<>();
        params.put("sdk", "android");
        params.put("version", "1.5.2.2");
        params.put("os", "Android " + Build.VERSION.RELEASE);
        params.put("appId", appId);
        params.put("deviceId", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        params.put("userId", "");
        return params;
    }
}
