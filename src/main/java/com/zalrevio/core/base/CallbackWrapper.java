package com.zalrevio.core.base;

import com.zalrevio.core.utils.StrUtils;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Wraps a Cordova {@link CallbackContext} so every plugin answers JS in the same shapes.
 * <ul>
 * <li>Plain results: {@code success()}, {@code success(x)} send x as is (string, number, boolean,
 * object or array).</li>
 * <li>Coded (staged) results: {@code success(code, data)} sends {@code {"code": code, "data": data}}
 * on the success channel, e.g. unzip 1 start / 2 progress / 3 done.</li>
 * <li>Errors: always {@code {"code": code, "message": message}} on the error channel, built by
 * {@link #errorJSON(int, String)}. {@link #defError} uses {@link #DEF_ERROR_CODE} (-1),
 * {@link #paramsError} uses {@link #PARAMS_ERROR_CODE} (-2), {@link #error()} sends
 * {@code {"code": -1, "message": "error"}}.</li>
 * </ul>
 * {@link #keep(boolean)} sets keepCallback on the next result sent, e.g. {@code keep(true).success(1, "start")};
 * a result sent without it closes the callback.
 */
public class CallbackWrapper {

    /** 默认错误码 */
    public static final int DEF_ERROR_CODE = -1;
    /** 参数错误码 */
    public static final int PARAMS_ERROR_CODE = -2;

    private final CordovaPlugin plugin;
    private final String action;
    private final JSONArray params;
    private final CallbackContext callbackContext;
    private volatile boolean keepCallback;

    public CallbackWrapper(CordovaPlugin plugin, String action, JSONArray params, CallbackContext callbackContext) {
        this.plugin = plugin;
        this.action = action;
        this.params = params;
        this.callbackContext = callbackContext;
    }

    /**
     * 是否保持回调, 作用于下一个发送的结果
     */
    public CallbackWrapper keep(boolean keep) {
        this.keepCallback = keep;
        return this;
    }

    public void success() {
        send(new PluginResult(PluginResult.Status.OK));
    }

    public void success(String message) {
        send(new PluginResult(PluginResult.Status.OK, message));
    }

    public void success(int message) {
        send(new PluginResult(PluginResult.Status.OK, message));
    }

    public void success(boolean message) {
        send(new PluginResult(PluginResult.Status.OK, message));
    }

    public void success(JSONObject message) {
        send(new PluginResult(PluginResult.Status.OK, message));
    }

    public void success(JSONArray message) {
        send(new PluginResult(PluginResult.Status.OK, message));
    }

    /**
     * 带状态码的结果: {"code": code, "data": data}
     */
    public void success(int code, Object data) {
        send(new PluginResult(PluginResult.Status.OK, coded(code, "data", data)));
    }

    /**
     * 通用错误
     */
    public void error() {
        error(DEF_ERROR_CODE, "error");
    }

    /**
     * 错误: {"code": code, "message": message}
     */
    public void error(int code, String message) {
        Timber.w("%s.%s %s -> error %d: %s", plugin.getServiceName(), action, params, code, message);
        send(new PluginResult(PluginResult.Status.ERROR, errorJSON(code, message)));
    }

    public void defError(String message) {
        error(DEF_ERROR_CODE, message);
    }

    public void defError(Throwable throwable) {
        error(DEF_ERROR_CODE, StrUtils.transformThrowable(throwable));
    }

    public void paramsError(String message) {
        error(PARAMS_ERROR_CODE, message);
    }

    /**
     * 构建错误结构 {"code": code, "message": message}
     */
    public static JSONObject errorJSON(int code, String message) {
        return coded(code, "message", message);
    }

    private static JSONObject coded(int code, String key, Object value) {
        JSONObject json = new JSONObject();
        try {
            json.put("code", code);
            json.put(key, value);
        } catch (JSONException e) {
            Timber.e(e);
        }
        return json;
    }

    private void send(PluginResult result) {
        result.setKeepCallback(keepCallback);
        keepCallback = false;
        callbackContext.sendPluginResult(result);
    }
}
