/*
 * Parses a JSON string and pulls out one field, returning a default instead of throwing when the
 * text or key is bad.
 */
package com.selrarel.speech_eval_sdk;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * json 读取工具类
 */
abstract class JsonUtils {
    
    /**
     * Returns -1 on any parse or lookup failure, which callers cannot tell apart from a stored -1.
     */
    static int readInt(String json, String key) {
        JSONObject map;
        int value = -1;
        try {
            map = new JSONObject(json);
            value = map.getInt(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * Returns an empty string on failure, without printing anything.
     */
    static String readString(String json, String key) {
        JSONObject map;
        String value = "";
        try {
            map = new JSONObject(json);
            value = map.getString(key);
        } catch (JSONException e) {
        }
        return value;
    }
}
