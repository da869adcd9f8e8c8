package com.zalrevio.push.common;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.NotificationManagerCompat;

import timber.log.Timber;

/**
 * 推送客户端基类。子类需提供 (Context) 公共构造方法，PushUtils.newPushClient 通过反射创建。
 */
public abstract class BasePushClient {

    /**
     * The application context, as Push passes it.
     */
    protected final Context context;

    public BasePushClient(Context context) {
        this.context = context;
    }

    /**
     * 当前设备或配置是否支持该推送通道
     */
    public abstract boolean isSupport();

    /**
     * 初始化推送，获取到 token 后通过 PushCallbackHandler 回调
     */
    public abstract void init();

    /**
     * 设置角标数。Android has no common badge API, so a channel whose SDK sets badges overrides
     * this; the others only log it.
     */
    public void setBadgeCount(int count) {
        Timber.d("%s 不支持设置角标: %s", getClass().getSimpleName(), count);
    }

    /**
     * 请求通知权限。A channel whose SDK has its own prompt overrides this. By default, when the
     * app's notifications are switched off, the app's notification settings are opened so the user
     * can switch them on (the context is not an activity, hence the new task).
     */
    public void requestNotificationPermission() {
        if (NotificationManagerCompat.from(context).areNotificationsEnabled()) {
            return;
        }
        Intent intent = new Intent();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
        } else {
            intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
            intent.putExtra("app_package", context.getPackageName());
            intent.putExtra("app_uid", context.getApplicationInfo().uid);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
