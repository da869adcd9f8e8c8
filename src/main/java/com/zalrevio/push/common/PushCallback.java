package com.zalrevio.push.common;

/**
 * 推送回调
 *
 * @see PushChannel
 */
public interface PushCallback {

    /**
     * TokenSuccess
     */
    void onTokenSuccess(PushChannel pushChannel, String token);

    /**
     * TokenError
     */
    void onTokenError(PushChannel pushChannel, String error);

    /**
     * 透传消息
     */
    void onPassThrough(String message);

    /**
     * 通知栏消息
     */
    void onMessageReceived(String message);

}
