/*
 * Manages the SDK's log files on disk. init keeps a weak reference to a Context and prunes hourly
 * log files that are two or more days old. uploadLog moves the WebSocket log files into a sibling
 * folder and uploads each one with device and user parameters. init must run first, because both
 * the pruning and uploadLog's lookup of the WebSocket log folder read the Context through that
 * weak reference. A file is deleted only after the server answers with status 00000, so files
 * whose upload fails stay in the folder and are sent again by a later uploadLog call.
 */
package com.selrarel.speech_eval_sdk;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.channels.FileChannel;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class SoeTestLog {
    public final static boolean LOG = false;
    /**
     * Weak, so holding it does not keep the Context alive; get may return null once the Context is
     * collected.
     */
    private static WeakReference<Context> contextRef;


        public static void uploadLog(Context context, SpeechEval.Params params, String appId) {
            // The WebSocket log folder comes from the Context stored by init, not from the context
            // argument.
            File wsLogDir = SoeLog.getWsLogDir(contextRef.get());

            // 指定目标文件夹路径和名称
            File targetFolder = new File(wsLogDir.getParent(), "new_soeWs-log");
            // A failed copy is only printed; the upload still goes on with whatever files the
            // target folder holds, including ones left from earlier calls.
            try {
                // 复制文件到 new_soeWs-log 文件夹
                copyFilesToNewDirectory(wsLogDir, targetFolder, context);
                System.out.println("Files copied successfully!");
            } catch (IOException e) {
                e.printStackTrace();
            }
            File[] files = targetFolder.listFiles();
            if (files != null && files.length > 0) {
                for (File file : files) {
                    // A fresh map for each file, so adding appId never changes a map shared with
                    // another upload.
                    Map<String, String> uploadParams = commonParams(context, params);
                    uploadParams.put("appId", appId);
                    // Uploads run asynchronously; this loop starts every request without waiting
                    // for any answer.
                    HttpUtils.uploadFile(Constants.getSaveUrl(),uploadParams, file,HttpUtils.TEXT, new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            e.printStackTrace();
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            final String res = response.body().string();
                            try {
                                JSONObject jsonObject = new JSONObject(res);
                                String status = jsonObject.getString("status");
                                // Only status 00000 counts as success. Any other status, a body
                                // that is not JSON, or a missing status keeps the file for a later
                                // attempt.
                                if ("00000".equals(status)) {
                                    System.out.println("上传成功，删除文件");
                                    file.delete();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            } else {
                System.out.println("路径无文件，不上传");
            }
        }

    /**
     * Only the name length is checked; dir is ignored.
     */
    private static boolean isLogName(File dir, String name) {
        return name.length() == 15;
    }

    /**
     * Each source file is deleted right after its copy. A failing copy throws before its own
     * delete and stops the loop, leaving that file and the rest in the original folder. A null
     * listing copies nothing.
     */
    public static void copyFilesToNewDirectory(File originalFolder, File newFolder, Context context) throws IOException {
        if (!newFolder.exists()) {
            newFolder.mkdirs();
        }
        File[] filesToCopy = originalFolder.listFiles();
        if (filesToCopy != null) {
            for (File file : filesToCopy) {
                File destFile = new File(newFolder, file.getName());
                copyFile(context, file, destFile);
                file.delete();
            }
        }
    }

    private static void deleteOldLogs() {
        File logDir = SoeLog.getLogDir(contextRef.get());
        File[] listFiles = logDir.listFiles((dir, name) -> isLogName(dir, name));
        if (listFiles == null) return;

        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd-HH");

        for (File file : listFiles) {
            Date fileDate = null;
            try {
                // The first 11 characters must match yyyyMMdd-HH; when a name does not parse, the
                // error is printed and the file is kept.
                fileDate = sdf.parse(file.getName().substring(0, "yyyyMMdd-HH".length()));
                long nowTs = new Date().getTime();
                long duration = 1000 * 60 * 60 * 24;
                // Age is counted in whole days by integer division, and a file is deleted only
                // when that count exceeds 1. A file stamped 49 hours ago gives 49/24 = 2 and is
                // deleted; one stamped 47 hours ago gives 1 and is kept.
                if ((nowTs - fileDate.getTime()) / duration > 1) {
                    file.delete();
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }

    private static void copyFile(Context context, File sourceFile, File destFile) throws IOException {
        FileInputStream fileInputStream = new FileInputStream(sourceFile);
        FileOutputStream fileOutputStream = new FileOutputStream(destFile);

        FileChannel sourceChannel = fileInputStream.getChannel();
        FileChannel destChannel = fileOutputStream.getChannel();

        try {
            // All four streams and channels are closed in the finally block, even when the
            // transfer throws.
            sourceChannel.transferTo(0, sourceChannel.size(), destChannel);
        } finally {
            fileInputStream.close();
            fileOutputStream.close();
            sourceChannel.close();
            destChannel.close();
        }
    }

    /**
     * 上传日志时的公共参数
     */
    private static Map commonParams(Context context, SpeechEval.Params params) {
        // The same client details that SoeOkhttpWsClient sends as handshake headers, plus the
        // caller's user id.
        Map<String, String> headers = new HashMap<>();
        headers.put("sdk", "android");
        headers.put("version", "1.5.2.2");
        headers.put("os", "Android " + Build.VERSION.RELEASE);
        headers.put("deviceId", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        headers.put("userId", params.getUserId());
        return headers;
    }

    /**
     * Stores the Context for later lookups of the log folders and prunes old logs at once; call it
     * before uploadLog.
     */
    public static void init(Context context) {
        contextRef = new WeakReference<>(context);
        deleteOldLogs();
    }

    public static void log(String tag, String msg) {
    }
}
