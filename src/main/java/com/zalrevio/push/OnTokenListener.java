package com.zalrevio.push;

import com.zalrevio.push.common.PushChannel;

import java.util.Map;

/**
 * 推送 token 获取结果，通过 Push.getBindInfo 传入
 */
public interface OnTokenListener {

    /**
     * 获取成功，key 为推送通道，value 为该通道的 token
     */
    void onTokenSuccess(Map<PushChannel, String> channels);

    /**
     * 获取失败，key 为推送通道，value 为该通道的错误信息
     */
    void onTokenError(Map<PushChannel, String> channels);

}
