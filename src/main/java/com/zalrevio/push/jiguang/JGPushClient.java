/*
 * Wraps the JPush SDK behind the common push client: support depends on a non-empty "jpush_appkey"
 * value read through PushUtils, and init starts the SDK and reports the registration ID if one is
 * already available. Badge counts are passed straight to JPush.
 */
package com.zalrevio.push.jiguang;

import android.content.Context;
import android.text.TextUtils;

import cn.jpush.android.api.JPushInterface;

import com.zalrevio.push.common.BasePushClient;
import com.zalrevio.push.common.PushCallbackHandler;
import com.zalrevio.push.common.PushChannel;
import com.zalrevio.push.common.PushUtils;

import timber.log.Timber;

public class JGPushClient extends BasePushClient {

    public JGPushClient(Context context) {
        super(context);
    }

    @Override
    public boolean isSupport() {
        String key = PushUtils.getMetaDataValue(this.context, "jpush_appkey");
        return ! TextUtils.isEmpty(key);
    }

    @Override
    public void init() {
        // Debug mode is set before the SDK is initialised.
        JPushInterface.setDebugMode(false);
        JPushInterface.init(this.context);

        String rId = JPushInterface.getRegistrationID(this.context);
        // An empty registration ID at this point produces no callback at all, neither success nor
        // error.
        if (!TextUtils.isEmpty(rId)) {
            Timber.d("获取成功: %s", rId);
            PushCallbackHandler.onTokenSuccess(PushChannel.jiguang, rId);
        }
    }

    @Override
    public void setBadgeCount(int badgeCount) {
        JPushInterface.setBadgeNumber(this.context, badgeCount);
    }
}
