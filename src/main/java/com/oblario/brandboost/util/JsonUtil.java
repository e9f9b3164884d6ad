package com.oblario.brandboost.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class JsonUtil {

    /**
     * Returns the JSONObject or JSONArray that the text holds, or null when the text isn't JSON.
     */
    public static Object parse(String text) {
        try {
            Object value = new JSONTokener(text).nextValue();
            return value instanceof JSONObject || value instanceof JSONArray ? value : null;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Returns the JSONObject that the text holds, or null.
     */
    public static JSONObject parseObject(String text) {
        Object value = parse(text);
        return value instanceof JSONObject ? (JSONObject) value : null;
    }
}
