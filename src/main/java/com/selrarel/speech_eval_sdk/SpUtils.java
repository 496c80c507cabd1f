/*
 * Stores SDK values such as tokens and timestamps in one private SharedPreferences file,
 * hy-soe-sdk. Writes use apply, which updates memory at once and writes to disk in the background.
 * Reads return 0 or an empty string when a key was never saved.
 */
package com.selrarel.speech_eval_sdk;

import android.content.Context;
import android.content.SharedPreferences;

public class SpUtils {
    /**
     * Per-app keys are formed by appending the app id to this prefix, as the WebSocket client does
     * when it reads the token.
     */
    public static final String KEY_TOKEN = "soe-token-";
    public static final String KEY_TOKEN_JSON = "soe-token-json-";
    public static final String REAL_TIME_RESULT = "real-time-result";
    public static final String WAV_PATH = "wav-path";
    public static final String KEY_OFFLINE_START_TIME = "soe-offline-start-time";


    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("hy-soe-sdk", Context.MODE_PRIVATE);
    }

    public static void save(Context context, String key, long value) {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putLong(key, value);
        editor.apply();
    }

    public static void save(Context context,String key, String value) {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putString(key, value);
        editor.apply();
    }

    public static long getLong(Context context, String key) {
        return getPrefs(context).getLong(key, 0);
    }

    public static String getString(Context context, String key) {
        return getPrefs(context).getString(key, "");
    }
}
