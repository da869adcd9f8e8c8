package com.zalrevio.core.utils;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.zalrevio.core.R;

import java.util.List;

/**
 * Static helpers that post, replace and clear this app's notifications, all on the single channel
 * CHANNEL_ID.
 */
public class NotificationController {
    /**
     * Every notification from send uses this channel. On API 26+ the user controls its importance
     * and vibration after creation, so changing the settings in send does not affect a channel
     * that already exists.
     */
    public static final String CHANNEL_ID = "NORMAL_NOTIFICATION";

    /**
     * 判断当前应用是否非后台
     */
    public static boolean isForeground(Context context) {
        ActivityManager am = ((ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE));
        if (am != null) {
            // Asks only for the top task and compares its package with ours. Returns false when
            // the service is unavailable, no task is listed or the top package name is empty.
            List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
            String topPackage = tasks.isEmpty() ? null : tasks.get(0).topActivity.getPackageName();
            if (!TextUtils.isEmpty(topPackage)) {
                return topPackage.equals(context.getPackageName());
            }
        }
        return false;
    }

    /**
     * 振动
     */
    public static void playVibrator(Context context) {
        Vibrator vibrator = ((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE));
        if (vibrator != null) {
            // Timings alternate off/on in ms: wait 100, vibrate 400, wait 100, vibrate 400, about
            // 1 s in all. Repeat index -1 plays it once.
            vibrator.vibrate(new long[]{100, 400, 100, 400}, -1);
        }
    }

    /**
     * 播放系统音频
     */
    public static void playSystemVoice(Context context) {
        // Plays the user's default notification sound once, separate from any posted notification.
        RingtoneManager.getRingtone(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)).play();
    }

    /**
     * 发送通知栏信息
     *
     * @param openUrl     点击通知栏打开地址
     * @param id          该消息id,同一条消息建议使用同一个id
     * @param ticker      消息弹出顶部提示栏文案
     * @param contentText 消息标题
     * @param subText     消息内容
     */
    public static void send(Context context, String openUrl, int id, String ticker, String contentText, String subText) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String channelName = context.getString(R.string.core_notification);
        // Channels exist only from API 26. Creating a channel whose id already exists is allowed,
        // so this can run on every send.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, channelName, importance);
            //是否在桌面icon右上角展示小红点，这个小红点就是未读message的数量
            mChannel.enableLights(true);
            mChannel.setShowBadge(true);
            //设置震动
            mChannel.enableVibration(true);
            //是否显示在锁屏界面
            mChannel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            if (nm != null) {
                nm.createNotificationChannel(mChannel);
            }
        }

        // openUrl becomes the ACTION_VIEW data, so a tap opens whatever activity handles that URI.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(openUrl));
        // id doubles as the request code, which keeps PendingIntents of different notifications
        // apart. FLAG_UPDATE_CURRENT refreshes one that matches an earlier send; FLAG_IMMUTABLE
        // keeps other apps from filling in the implicit intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // setDefaults applies below API 26. From 26 on, the channel settings decide sound, lights
        // and vibration.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setContentIntent(pendingIntent)
                .setTicker(ticker)
                .setContentTitle(contentText)
                .setContentText(subText)
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE);

        // 尝试加载图标，找不到时不设置
        int iconID = ResFinder.mipmapId(context, "push_icon");
        // ResFinder gives 0 when the mipmap is absent, and then no large icon is set.
        if (iconID != 0) {
            mBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), iconID));
        }
        int smallID = ResFinder.mipmapId(context, "push_small_icon");
        // A notification needs a small icon: push_small_icon, or else the app's icon.
        if (smallID != 0) {
            mBuilder.setSmallIcon(smallID);
        } else {
            mBuilder.setSmallIcon(context.getApplicationInfo().icon);
        }

        if (nm != null) {
            // Notifying with an id that is already shown replaces that notification instead of
            // adding one.
            nm.notify(id, mBuilder.build());
        }
    }

    /**
     * 取消通知栏消息
     */
    public static void cancel(Context context, int id) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            // Removes only this app's notification posted with this id.
            nm.cancel(id);
        }
    }

    /**
     * 取消所有通知栏消息消息
     */
    public static void cancel(Context context) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            // Removes every notification this app has posted.
            nm.cancelAll();
        }
    }
}
