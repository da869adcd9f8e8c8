package com.zalrevio.push.common;

/**
 * 推送平台名称
 */
public enum PushChannel {

    /**
     * 小米
     */
    xiaomi,

    /**
     * 华为
     */
    huawei,

    /**
     * 魅族
     */
    meizu,

    /**
     * OPPO
     */
    oppo,

    /**
     * vivo
     */
    vivo,

    /**
     * FCM
     */
    fcm,

    /**
     * Honor
     */
    honor,

    /**
     * 极光
     */
    jiguang,

    /**
     * 未知
     */
    unknown,

}
