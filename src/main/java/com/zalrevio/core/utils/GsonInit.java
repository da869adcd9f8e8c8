package com.zalrevio.core.utils;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Gson conversions between beans and org.json objects. Field names follow @SerializedName
 * (alternate names are accepted when reading).
 */
public class GsonInit {

    private static final Gson GSON = new Gson();

    /**
     * JSONObject 转对象, 解析失败返回 null
     */
    public static <T> T fromJson(JSONObject json, Class<T> clazz) {
        try {
            return GSON.fromJson(json.toString(), clazz);
        } catch (JsonParseException e) {
            Timber.e(e);
            return null;
        }
    }

    /**
     * 对象转 JSONObject
     */
    public static JSONObject toJSONObject(Object object) throws JSONException {
        return new JSONObject(GSON.toJson(object));
    }

    /**
     * 对象转 JSON 字符串
     */
    public static String toJson(Object object) {
        return GSON.toJson(object);
    }
}
