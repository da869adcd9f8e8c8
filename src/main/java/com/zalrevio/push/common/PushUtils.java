/*
 * Static helpers for push setup and message handling: a main-process check, notification channel
 * creation, reflective client creation, manifest metadata reads and parsing the payload of an
 * opened notification. Most failures are swallowed and turned into defaults such as false, an
 * empty string, null or a fallback class name.
 */
package com.zalrevio.push.common;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class PushUtils {

    private PushUtils() {
    }

    /**
     * 获取启动 Activity 的类名，获取失败时返回默认类名
     */
    public static String getLaunchClassName(Context context) {
        // Returned unchanged when the package has no launch intent or the lookup throws.
        String className = "com.zalrevio.core.activity.LauncherActivity";
        try {
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            if (intent != null && intent.getComponent() != null) {
                className = intent.getComponent().getClassName();
            }
        } catch (Exception e) {
            Timber.e(e);
        }
        return className;
    }

    /**
     * 当前进程是否为主进程
     */
    public static boolean shouldInit(Context context) {
        // The main process is named exactly after the package, while a process declared with a
        // suffix such as ":push" has a longer name and fails the comparison.
        File cmdFile = new File(String.format("/proc/%s/cmdline", android.os.Process.myPid()));
        try (BufferedReader reader = new BufferedReader(new FileReader(cmdFile))) {
            // cmdline ends in NUL characters, which trim strips because they sort below space, so
            // "com.example.app\0" equals the package name; an empty file makes readLine return
            // null and the catch returns false.
            String currentProcessName = reader.readLine().trim();
            return context.getPackageName().equals(currentProcessName);
        } catch (Exception e) {
            Timber.e(e);
        }
        return false;
    }

    public static void createNotificationChannel(Context context) {
        // The id comes from this package's string resource; name and description share one label,
        // and no custom sound is set.
        createNotificationChannel(
                context,
                context.getString(R.string.default_notification_channel_id),
                "默认通知",
                "默认通知",
                null
        );
    }

    public static void createNotificationChannel(Context context, String channelId, String channelName, String channelDesc, Uri sound) {
        // Channels exist only from API 26; on older devices nothing is created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
            channel.setDescription(channelDesc);
            channel.setShowBadge(true);
            channel.setBypassDnd(true);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            channel.enableLights(true);
            channel.enableVibration(true);
            // With no sound given the channel keeps its default sound.
            if (sound != null) {
                channel.setSound(sound, Notification.AUDIO_ATTRIBUTES_DEFAULT);
            }
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    public static Uri wrapRawSoundUri(Context context, String soundName) {
        String res = String.format("%s://%s/raw/%s", ContentResolver.SCHEME_ANDROID_RESOURCE, context.getPackageName(), soundName);
        return Uri.parse(res);
    }

    /**
     * Returns "" when the key is absent, the application has no metadata, or the lookup fails;
     * non-string values are converted, e.g. an integer 123 becomes "123".
     */
    public static String getMetaDataValue(Context ctx, String key) {
        try {
            ApplicationInfo applicationInfo = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
            if (applicationInfo.metaData != null) {
                Object value = applicationInfo.metaData.get(key);
                return null != value ? value.toString() : "";
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "";
    }

    public static BasePushClient newPushClient(Context context, String className) {
        try {
            // Needs a public constructor taking Context; a missing class or constructor, or a
            // class that is not a BasePushClient, all end in null, which lets init probe optional
            // modules.
            return (BasePushClient) (Class.forName(className).getConstructor(Context.class).newInstance(context));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 从点击推送打开的 Intent 中解析推送内容
     */
    public static JSONObject resolveIntent(Intent intent) throws JSONException {
        if (null == intent) {
            return null;
        }
        Uri intentUri = intent.getData();
        // Only URIs with scheme mic_scheme and path /push are read here; any other intent falls
        // through to the extra check.
        if (intentUri != null && "mic_scheme".equals(intentUri.getScheme()) && "/push".equals(intentUri.getPath())) {
            try {
                String intentStr = intentUri.toString();
                int indexOf = intentStr.indexOf("$");
                int lastIndexOf = intentStr.lastIndexOf("$");
                // Needs two distinct dollar signs after the first character, keeping only the text
                // between them; otherwise the whole URI string is parsed, which fails and leads to
                // the query fallback.
                if (indexOf > 0 && lastIndexOf > indexOf) {
                    intentStr = intentStr.substring(indexOf + 1, lastIndexOf);
                }
                // 取 $ 之间的 JSON 内容
                return new JSONObject(intentStr);
            } catch (JSONException e) {
                // 非 JSON 时改用查询参数
                JSONObject mic = new JSONObject();
                // Copies each query parameter with a non-empty value as a string; empty ones are
                // skipped.
                for (String key : intentUri.getQueryParameterNames()) {
                    String value = intentUri.getQueryParameter(key);
                    if (!TextUtils.isEmpty(value)) {
                        mic.put(key, value);
                    }
                }
                return mic;
            }
        }
        // FCM
        String fcmContent = intent.getStringExtra("fcm_content");
        // A JSONException from malformed extra content is thrown to the caller rather than caught.
        if (!TextUtils.isEmpty(fcmContent)) {
            return new JSONObject(fcmContent);
        }
        // Also null when the intent carries neither form of payload.
        return null;
    }

}
