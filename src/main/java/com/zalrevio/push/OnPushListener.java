package com.zalrevio.push;

/**
 * 推送监听，通过 Push.addOnPushListener 添加
 * @see #onPassThrough(String) 透传消息
 * @see #onMessageReceived(String) 通知栏消息
 */
public interface OnPushListener {

    /**
     * 接收到透传消息
     */
    default void onPassThrough(String message) {
    }

    /**
     * 接收到通知栏消息
     */
    default void onMessageReceived(String message) {
    }

}
