/*
 * Bridges a push-notification library to JavaScript. initialize registers this plugin as the
 * library's push listener, and onExecute routes page actions to badge, permission, settings and
 * channel helpers. Received messages, pass-through messages and notification taps are all
 * forwarded through one long-lived callback stored by addEventListener. Until that callback
 * exists, page events for received and pass-through messages are dropped, but a tap is kept on the
 * activity's intent so addEventListener can report it later. The library is initialized only while
 * the allow_init flag in the push_config preferences is false, and the flag is then saved as true.
 */
package com.zalrevio.plugin;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;

import com.zalrevio.core.base.BaseCordovaPlugin;
import com.zalrevio.core.base.CallbackWrapper;
import com.zalrevio.core.utils.GsonInit;
import com.zalrevio.core.utils.PermissionRequester;
import com.zalrevio.core.utils.PrefsHelper;
import com.zalrevio.plugin.push.VoiceHelper;
import com.zalrevio.push.OnPushListener;
import com.zalrevio.push.OnTokenListener;
import com.zalrevio.push.Push;
import com.zalrevio.push.common.PushChannel;
import com.zalrevio.push.common.PushUtils;

import java.util.Map;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushPlugin extends BaseCordovaPlugin implements OnPushListener {

    /**
     * Name of the SharedPreferences file that holds KEY_ALLOW_INIT.
     */
    public static final String PREFS_NAME = "push_config";
    /**
     * False or absent means initialize still has to call Push.init.
     */
    public static final String KEY_ALLOW_INIT = "allow_init";

    // 事件类型: 1 收到消息, 2 点击通知打开, 3 透传消息
    private CallbackWrapper eventCallback;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        // Once the flag is saved as true, later launches skip Push.init here, so this plugin runs
        // it only on the first launch that reaches this point.
        SharedPreferences prefs = PrefsHelper.getSharePrefs(PREFS_NAME);
        if (!prefs.getBoolean(KEY_ALLOW_INIT, false)) {
            Push.getInstance().init(cordova.getContext());
            prefs.edit().putBoolean(KEY_ALLOW_INIT, true).apply();
        }

        // The listener is registered on every start and removed in onDestroy, so a destroyed
        // instance stops receiving library callbacks.
        Push.getInstance().addOnPushListener(this);
        VoiceHelper.initChannel(cordova.getContext());
    }

    @Override
    public void onDestroy() {
        // Removed before super.onDestroy so no further push callbacks reach this instance during
        // teardown.
        Push.getInstance().removeOnPushListener(this);
        super.onDestroy();
    }

    @Override
    protected boolean onExecute(String action, JSONArray params, CallbackWrapper callback) throws JSONException {
        // Actions not listed here get no reply but still return true. clearPushBadgeNumber,
        // setPushBadgeNumber and openNotificationSetting never answer their callback either.
        switch (action) {
            case "getBindInfo": getBindInfo(callback); break;
            case "addEventListener": addEventListener(callback); break;
            case "clearPushBadgeNumber": clearPushBadgeNumber(); break;
            case "setPushBadgeNumber": setPushBadgeNumber(params); break;
            case "requestNotificationPermission": requestNotificationPermission(callback); break;
            case "isNotificationEnabled": isNotificationEnabled(callback); break;
            case "openNotificationSetting": openNotificationSetting(); break;
            case "createNotificationChannel": createNotificationChannel(params, callback); break;
        }
        return true;
    }


    private void getBindInfo(final CallbackWrapper callback) {
        // The reply is asynchronous: it is sent from the listener once the library reports its
        // tokens, keyed by push channel.
        Push.getInstance().getBindInfo(new OnTokenListener() {
            @Override
            public void onTokenSuccess(Map<PushChannel, String> channels) {
                try {
                    JSONObject json = new JSONObject();
                    // The success payload has applicationId (the package name), manufacturer, and
                    // pushChannel, which is the channel-to-token map as a JSON object.
                    json.put("applicationId", cordova.getContext().getPackageName());
                    json.put("manufacturer", Push.getInstance().getPushManufacturer());
                    json.put("pushChannel", GsonInit.toJSONObject(channels));
                    callback.success(json);
                } catch (JSONException e) {
                    callback.defError(e);
                }
            }

            @Override
            public void onTokenError(Map<PushChannel, String> channels) {
                // On failure, the whole channel map is serialized to a JSON string and sent as the
                // error message.
                callback.defError(GsonInit.toJson(channels));
            }
        });
    }

    private void addEventListener(CallbackWrapper callback) {
        // Replaces any earlier listener, so only the most recent caller receives events 1, 2 and
        // 3.
        eventCallback = callback;
        try {
            // Reports a notification tap that launched the activity before the page listened,
            // including one parked by onNewIntent.
            JSONObject json = PushUtils.resolveIntent(activity.getIntent());
            if (json != null) {
                // keep(true) leaves the callback open for later events, and type 2 marks a tap.
                // Clearing the intent afterwards stops a later addEventListener call from
                // reporting the same tap again.
                eventCallback.keep(true).success(2, json);
                activity.setIntent(null);
            }
        } catch (JSONException errors) {
            eventCallback.defError(Log.getStackTraceString(errors));
        }
    }


    /**
     * 清除角标
     */
    private void clearPushBadgeNumber() {
        // A zero count clears the badge, and cancelAll also removes every notification this app
        // has posted.
        Push.getInstance().setBadgeCount(0);
        NotificationManager manager = (NotificationManager) cordova.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.cancelAll();
        }
    }

    /**
     * 设置角标数量
     */
    private void setPushBadgeNumber(JSONArray params) {
        // optInt returns 0 when the argument is missing or not a number. So setPushBadgeNumber()
        // with no arguments sets the badge to 0 without cancelling notifications.
        int count = params.optInt(0);
        Push.getInstance().setBadgeCount(count);
    }

    // ----------------------- NotificationManager -----------------------

    /**
     * 请求开启通知权限
     */
    private void requestNotificationPermission(CallbackWrapper callback) {
        // From Android 13 (API 33), posting notifications needs the POST_NOTIFICATIONS runtime
        // permission; only the granted case is answered here.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
            requestPermission(callback, new PermissionRequester.Callback() {

                @Override
                public void granted() {
                    callback.success();
                }

            }, Manifest.permission.POST_NOTIFICATIONS);
        } else {
            // Below API 33, the reply reflects areNotificationsEnabled as read right after this
            // call returns, not any later choice by the user.
            Push.getInstance().requestNotificationPermission();
            boolean result = NotificationManagerCompat.from(cordova.getContext()).areNotificationsEnabled();
            if (result) {
                callback.success();
            } else {
                callback.error();
            }
        }
    }

    /**
     * 判断通知是否可用
     */
    private void isNotificationEnabled(CallbackWrapper callback) {
        boolean enabled = NotificationManagerCompat.from(cordova.getContext()).areNotificationsEnabled();
        callback.success(enabled);
    }

    /**
     * 直接打开当前应用的通知设置, 使用户可视化操作
     */
    private void openNotificationSetting() {
        Intent intent = new Intent();
        // On Android 8.0 (API 26) and later, the public settings action and EXTRA_APP_PACKAGE are
        // used. Older versions get the same action as a literal string, with app_package and
        // app_uid extras.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //8.0及以上
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, cordova.getContext().getPackageName());
        } else {
            intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
            intent.putExtra("app_package", cordova.getContext().getPackageName());
            intent.putExtra("app_uid", cordova.getContext().getApplicationInfo().uid);
        }
        // NEW_TASK lets the settings screen start in its own task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        cordova.getActivity().startActivity(intent);
    }

    /**
     * 创建通知渠道
     *
     * @param params params[0] JSONObject
     *               id 渠道id
     *               name 渠道名称
     *               description 渠道描述
     */
    private void createNotificationChannel(JSONArray params, CallbackWrapper callback) {
        JSONObject options = params.optJSONObject(0);
        if (options == null) {
            options = new JSONObject();
        }
        // optString returns "" for a missing key, so an absent id or name fails the empty check
        // below. An absent description is passed on as "".
        String channelId = options.optString("id");
        String channelName = options.optString("name");
        if(TextUtils.isEmpty(channelId) || TextUtils.isEmpty(channelName)) {
            callback.paramsError("id和name参数不能为空");
            return;
        }
        String description = options.optString("description");
        PushUtils.createNotificationChannel(activity, channelId, channelName, description, null);
        // Success is sent as soon as PushUtils.createNotificationChannel returns.
        callback.success();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Before the page listens, the tap stays on the activity for addEventListener to report.
        if (eventCallback == null) {
            activity.setIntent(intent);
            return;
        }
        try {
            // Handled the same way as in addEventListener: the tap is reported as event 2 and the
            // intent is cleared so it is not reported twice.
            JSONObject json = PushUtils.resolveIntent(intent);
            if (json != null) {
                eventCallback.keep(true).success(2, json);
                activity.setIntent(null);
            }
        } catch (JSONException errors) {
            eventCallback.defError(Log.getStackTraceString(errors));
        }
    }

    @Override
    public void onPassThrough(String msg) {
        // The notice is sent even when no page listener is registered; only the event delivery
        // depends on eventCallback.
        VoiceHelper.sendNotice(cordova.getContext(), msg);
        if (eventCallback != null) {
            eventCallback.keep(true).success(3, msg);
        }
    }

    @Override
    public void onMessageReceived(String msg) {
        if (eventCallback != null) {
            // Event type 1. Messages that arrive before addEventListener are not queued.
            eventCallback.keep(true).success(1, msg);
        }
    }
}
