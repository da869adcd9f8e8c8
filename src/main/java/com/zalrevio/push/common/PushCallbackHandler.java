/*
 * Static relay between push clients and the single registered PushCallback. Each method reads the
 * field once into a local, so the null check and the call see the same callback, and events
 * arriving while none is set are dropped.
 */
package com.zalrevio.push.common;

/**
 * 推送回调事件处理类
 */
public class PushCallbackHandler {

    private static PushCallback pushCallback;

    public static void onTokenSuccess(PushChannel pushChannel, String token) {
        PushCallback callback = pushCallback;
        if (callback != null) {
            callback.onTokenSuccess(pushChannel, token);
        }
    }

    public static void onTokenError(PushChannel pushChannel, String error) {
        PushCallback callback = pushCallback;
        if (callback != null) {
            callback.onTokenError(pushChannel, error);
        }
    }

    public static void onPassThrough(String message) {
        PushCallback callback = pushCallback;
        if (callback != null) {
            callback.onPassThrough(message);
        }
    }

    public static void onMessageReceived(String message) {
        PushCallback callback = pushCallback;
        if (callback != null) {
            callback.onMessageReceived(message);
        }
    }

    /**
     * Replaces any earlier callback; only one is held at a time.
     */
    public static void setPushCallback(PushCallback pushCallback) {
        PushCallbackHandler.pushCallback = pushCallback;
    }

}
