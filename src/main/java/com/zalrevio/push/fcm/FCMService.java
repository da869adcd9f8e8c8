/*
 * Receives Firebase token refreshes and data messages, forwarding tokens and the "fcm_content"
 * data value to PushCallbackHandler under the fcm channel.
 */
package com.zalrevio.push.fcm;

import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.zalrevio.push.common.PushCallbackHandler;
import com.zalrevio.push.common.PushChannel;

import timber.log.Timber;

public class FCMService extends FirebaseMessagingService {


    @Override
    public void onNewToken(String token) {
        // A null or empty token is reported as an error with a fixed message instead of as a
        // success.
        if (TextUtils.isEmpty(token)) {
            Timber.e("获取失败: token为空");
            PushCallbackHandler.onTokenError(PushChannel.fcm,"获取失败: token为空");
        } else {
            Timber.d("获取成功: %s", token);
            PushCallbackHandler.onTokenSuccess(PushChannel.fcm, token);
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        String pushContent = message.getData().get("fcm_content");
        // Messages with no "fcm_content" entry, or an empty one, are dropped without any callback.
        if (!TextUtils.isEmpty(pushContent)) {
            PushCallbackHandler.onMessageReceived(pushContent);
        }
    }
}
