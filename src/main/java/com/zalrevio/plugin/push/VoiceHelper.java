package com.zalrevio.plugin.push;

import android.content.Context;
import android.net.Uri;

import com.zalrevio.core.R;
import com.zalrevio.core.utils.NotificationController;
import com.zalrevio.push.common.PushUtils;

/**
 * Sound notice for pass-through push messages. The system shows nothing for those, so the app
 * posts the notice itself on NotificationController's channel, with the channel's sound.
 */
public class VoiceHelper {

    private VoiceHelper() {
    }

    /**
     * Creates the notice channel up front, so it exists (and can be set up by the user) before the
     * first message arrives.
     */
    public static void initChannel(Context context) {
        String name = context.getString(R.string.core_notification);
        PushUtils.createNotificationChannel(context, NotificationController.CHANNEL_ID, name, name, null);
    }

    /**
     * Posts the message as a notification. Its tap opens mic_scheme://&lt;package&gt;/push?message=...,
     * which PushUtils.resolveIntent turns into {"message": message} for the push plugin. The same
     * message gets the same id, so a repeat replaces the earlier notice.
     */
    public static void sendNotice(Context context, String message) {
        String openUrl = new Uri.Builder()
                .scheme("mic_scheme")
                .authority(context.getPackageName())
                .path("/push")
                .appendQueryParameter("message", message)
                .build()
                .toString();
        String title = context.getString(com.zalrevio.push.R.string.app_name);
        NotificationController.send(context, openUrl, message.hashCode(), message, title, message);
    }
}
