/*
 * Sends evaluation-service requests through one shared OkHttpClient. Each public upload method
 * builds a POST body (JSON, a multipart form, or a form with a file part) and passes it to
 * enqueue, which starts the call asynchronously and returns it. Only uploadAudioFile keeps its
 * Call in activeCall, so cancelActiveCall can stop that upload from another thread.
 */
package com.selrarel.speech_eval_sdk;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import java.io.File;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Asynchronous HTTP calls to the evaluation service. Every request is enqueued and its outcome
 * goes to the caller's Callback on OkHttp's threads.
 */
public class HttpUtils {
    public static final MediaType TEXT = MediaType.parse("text/plain; charset=utf-8");
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * One client serves every request, so all calls share OkHttp's connection pool and dispatcher.
     */
    private static final OkHttpClient client = new OkHttpClient();

    /**
     * The audio upload in progress, which cancelActiveCall cancels.
     */
    private static volatile Call activeCall;

    public static void postJson(String url, String json, Map<String, String> headers, Callback callback) {
        enqueue(url, RequestBody.create(json, JSON), headers, callback);
    }

    public static void postMultipartForm(String url, Map<String, String> fields, Callback callback) {
        enqueue(url, form(fields).build(), null, callback);
    }

    public static void uploadFile(String url, Map<String, String> fields, File file, MediaType mediaType, Callback callback) {
        enqueue(url, withFile(fields, file, mediaType), null, callback);
    }

    public static void uploadAudioFile(String url, Map<String, String> fields, Map<String, String> headers, File file, MediaType mediaType, Callback callback) {
        // Overwrites any earlier tracked upload, so only the most recent audio upload can be
        // cancelled.
        activeCall = enqueue(url, withFile(fields, file, mediaType), headers, callback);
    }

    public static void cancelActiveCall() {
        // Read once into a local so the null check and the cancel act on the same Call, even if
        // another thread replaces the field meanwhile.
        Call call = activeCall;
        if (call != null) {
            // OkHttp then reports the cancelled call to its callback through onFailure rather than
            // onResponse.
            call.cancel();
            activeCall = null;
        }
    }

    public static boolean hasInternetPermission(Context context) {
        return context.checkCallingOrSelfPermission(Manifest.permission.INTERNET) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isConnectedToInternet(Context context) {
        return SoeOkhttpWsClient.isNetworkAvailable(context);
    }

    private static MultipartBody.Builder form(Map<String, String> fields) {
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        if (fields != null) {
            for (Map.Entry<String, String> field : fields.entrySet()) {
                // Null values are sent as empty strings; a null map gives a form with no fields.
                builder.addFormDataPart(field.getKey(), field.getValue() == null ? "" : field.getValue());
            }
        }
        return builder;
    }

    private static RequestBody withFile(Map<String, String> fields, File file, MediaType mediaType) {
        // The file goes in a part named "file" under its own file name, after the text fields;
        // OkHttp reads the file when the body is written, not here.
        return form(fields).addFormDataPart("file", file.getName(), RequestBody.create(file, mediaType)).build();
    }

    private static Call enqueue(String url, RequestBody body, Map<String, String> headers, Callback callback) {
        Request.Builder request = new Request.Builder().url(url).post(body);
        if (headers != null) {
            // Replaces all headers on the request with the given map.
            request.headers(Headers.of(headers));
        }
        // The callback runs on an OkHttp thread; the Call is returned so the caller can cancel it.
        Call call = client.newCall(request.build());
        call.enqueue(callback);
        return call;
    }
}
