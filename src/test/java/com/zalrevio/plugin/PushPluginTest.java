/*
 * Runs the Push plugin and its push channels under Robolectric. Each test starts AppProcess,
 * clears the Push singleton's state as a new process would find it, starts a DaemonActivity, waits
 * for its page URL, and then calls plugin actions through the bridge. The tests cover bind info
 * from the JPush client and its registration ID across a restart, the error when the app key is
 * missing, and notification taps routed from LauncherActivity to DaemonActivity and delivered as
 * event code 2. They also cover pass-through messages as code 3 with a posted notification, FCM
 * messages and tokens, and the badge, permission, settings and channel actions.
 */
package com.zalrevio.plugin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import com.google.firebase.messaging.RemoteMessage;
import com.zalrevio.core.activity.Bridge;
import com.zalrevio.core.activity.DaemonActivity;
import com.zalrevio.core.activity.LauncherActivity;
import com.zalrevio.core.activity.Screen;
import com.zalrevio.core.utils.AppProcess;
import com.zalrevio.core.utils.NotificationController;
import com.zalrevio.push.Push;
import com.zalrevio.push.common.PushCallbackHandler;
import com.zalrevio.push.common.PushChannel;
import com.zalrevio.push.fcm.FCMService;

import cn.jpush.android.api.JPushInterface;

import java.util.Collection;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PushPluginTest {
    /**
     * One application and its NotificationManager serve every test, for inspecting posted
     * notifications and channels.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);

    @Before
    public void setUp() throws Exception {
        // AppProcess.start runs before the state is cleared; tearDown stops it after each test.
        AppProcess.start();
        newProcess();
    }

    @After
    public void tearDown() {
        AppProcess.stop();
    }

    /** A new app process: Push's state is gone. */
    private static void newProcess() {
        // Push is a singleton that outlives a single test in the same JVM. Without clearing these
        // two maps and two collections, tokens, errors, clients and listeners from an earlier test
        // would leak into the next. The names must match Push's private fields.
        for (String name : new String[]{"pushTokenMap", "pushErrorMap"}) {
            ReflectionHelpers.<Map<?, ?>>getField(Push.getInstance(), name).clear();
        }
        for (String name : new String[]{"pushClients", "onPushListeners"}) {
            ReflectionHelpers.<Collection<?>>getField(Push.getInstance(), name).clear();
        }
    }

    private static ActivityController<DaemonActivity> daemon(Intent intent) throws Exception {
        // setup() runs create, start and resume. awaitUrl blocks until the web view has a URL, so
        // bridge calls reach a loaded page.
        ActivityController<DaemonActivity> controller = Robolectric.buildActivity(DaemonActivity.class, intent).setup();
        Screen.awaitUrl(Screen.appView(controller.get()));
        return controller;
    }

    /**
     * Starts LauncherActivity with the tap intent and idles the main looper so its posted work
     * runs. It returns the activity intent that the launcher started, which is what DaemonActivity
     * receives.
     */
    private static Intent viaLauncher(Intent tap) {
        var launcher = Robolectric.buildActivity(LauncherActivity.class, tap).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(launcher).getNextStartedActivity();
    }

    private static JSONObject bindInfo(DaemonActivity activity) throws Exception {
        // getBindInfo answers once, and its message is parsed as a JSON object.
        return new JSONObject(Bridge.exec(activity, "Push", "getBindInfo").await(1).last().getMessage());
    }

    @Test
    public void clientsAtFirstAndSecondStart() throws Exception {
        var first = daemon(null);
        String rid = JPushInterface.getRegistrationID(app);
        var info = bindInfo(first.get());
        assertEquals(app.getPackageName(), info.getString("applicationId"));
        assertEquals("jiguang", info.getString("manufacturer"));
        // no FCM without Google Play services
        assertEquals("{\"jiguang\":\"" + rid + "\"}", info.getJSONObject("pushChannel").toString());
        first.pause().stop().destroy();

        // second start, same app data: a new process runs the Application's onCreate, then the activity
        newProcess();
        // Calling onCreate again after clearing the state replays an app start. The same
        // registration ID shows that it persists in app data.
        app.onCreate();
        assertEquals(rid, bindInfo(daemon(null).get()).getJSONObject("pushChannel").getString("jiguang"));
    }

    @Test
    public void noClientErrorMap() throws Exception {
        // Removing jpush_appkey from the manifest meta-data leaves no push client. getBindInfo
        // then errors with status 9, and its message maps the key unknown to a config error.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.remove("jpush_appkey");
        Bridge call = Bridge.exec(daemon(null).get(), "Push", "getBindInfo").await(1);
        assertEquals(9, call.last().getStatus());
        assertEquals("{\"unknown\":\"请检查推送配置信息\"}", new JSONObject(call.last().getMessage()).getString("message"));
    }

    @Test
    public void launchTapIsEvent2Once() throws Exception {
        // The d parameter carries JSON between ${ and }$, and that JSON becomes the event data.
        Uri uri = Uri.parse("mic_scheme://" + app.getPackageName() + "/push?d=${\"id\":7}$");
        var activity = daemon(viaLauncher(new Intent(Intent.ACTION_VIEW, uri))).get();
        Bridge events = Bridge.exec(activity, "Push", "addEventListener");
        // A tap that launched the app reaches the first listener as code 2, with keepCallback set
        // so later events can follow.
        assertEquals("{\"code\":2,\"data\":{\"id\":7}}", events.last().getMessage());
        assertTrue(events.last().getKeepCallback());
        // A second listener gets nothing, because the launch tap is delivered only once.
        assertTrue(Bridge.exec(activity, "Push", "addEventListener").results.isEmpty());
    }

    @Test
    public void tapWhileRunningBeforeTheListenerIsKeptForIt() throws Exception {
        var controller = daemon(null);
        Uri uri = Uri.parse("mic_scheme://" + app.getPackageName() + "/push?d=${\"id\":8}$");
        // The tap reaches the running daemon by newIntent before any listener exists. It is held
        // and delivered when addEventListener is called.
        controller.newIntent(viaLauncher(new Intent(Intent.ACTION_VIEW, uri)));
        Bridge events = Bridge.exec(controller.get(), "Push", "addEventListener");
        assertEquals("{\"code\":2,\"data\":{\"id\":8}}", events.last().getMessage());
    }

    @Test
    public void passThroughNoticeAndItsTap() throws Exception {
        var controller = daemon(null);
        Bridge events = Bridge.exec(controller.get(), "Push", "addEventListener");
        PushCallbackHandler.onPassThrough("hi");
        // A pass-through reaches the listener as code 3 with the raw text, and it also posts a
        // notification on the controller's channel.
        assertEquals("{\"code\":3,\"data\":\"hi\"}", events.await(1).last().getMessage());

        var notice = shadowOf(nm).getAllNotifications().get(0);
        assertEquals(NotificationController.CHANNEL_ID, notice.getChannelId());
        assertEquals("hi", shadowOf(notice).getContentText());
        // its tap, the app open: LauncherActivity -> DaemonActivity
        controller.newIntent(viaLauncher(shadowOf(notice.contentIntent).getSavedIntent()));
        assertEquals("{\"code\":2,\"data\":{\"message\":\"hi\"}}", events.await(2).last().getMessage());
    }

    @Test
    public void fcmTapMessageAndToken() throws Exception {
        // An fcm_content extra on the launch intent counts as a tap, and its value is parsed as
        // JSON for the event data.
        var activity = daemon(new Intent().putExtra("fcm_content", "{\"a\":1}")).get();
        Bridge events = Bridge.exec(activity, "Push", "addEventListener");
        assertEquals("{\"code\":2,\"data\":{\"a\":1}}", events.last().getMessage());

        var service = Robolectric.buildService(FCMService.class).create().get();
        service.onMessageReceived(new RemoteMessage.Builder("x@fcm.googleapis.com").addData("fcm_content", "b").build());
        // A data message arrives as code 1 with the raw string. await(2) counts the earlier tap
        // result as the first.
        assertEquals("{\"code\":1,\"data\":\"b\"}", events.await(2).last().getMessage());
        service.onNewToken("token");
        // A new FCM token switches the reported manufacturer to fcm.
        assertEquals(PushChannel.fcm, Push.getInstance().getPushManufacturer());
    }

    @Test
    public void badgePermissionSettingsChannel() throws Exception {
        var activity = daemon(null).get();
        var jpush = app.getSharedPreferences("jpush_interface", 0);
        Bridge.exec(activity, "Push", "setPushBadgeNumber", 5);
        // The badge number is read from JPush's jpush_interface preferences; the -1 default tells
        // a missing value apart from 0.
        assertEquals(5, jpush.getInt("badge_number", -1));
        // Posts one notification, so the following clear can be seen removing all notifications
        // along with the badge.
        NotificationController.send(app, "https://e.com", 1, "t", "c", "s");
        Bridge.exec(activity, "Push", "clearPushBadgeNumber");
        assertEquals(0, jpush.getInt("badge_number", -1));
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());

        var request = Bridge.exec(activity, "Push", "requestNotificationPermission");
        var asked = shadowOf(activity).getLastRequestedPermission();
        // The shadow is granted exactly the permissions the plugin asked for, before the result is
        // fed back, so later permission checks agree with it.
        shadowOf(app).grantPermissions(asked.requestedPermissions);
        // 0 is PackageManager.PERMISSION_GRANTED; the pending request then resolves with OK
        // status.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{0});
        assertEquals(1, request.await(1).last().getStatus());

        assertEquals("true", Bridge.exec(activity, "Push", "isNotificationEnabled").last().getMessage());
        // isNotificationEnabled reads the manager at each call, so the change is seen immediately.
        shadowOf(nm).setNotificationsEnabled(false);
        assertEquals("false", Bridge.exec(activity, "Push", "isNotificationEnabled").last().getMessage());

        Bridge.exec(activity, "Push", "openNotificationSetting");
        var settings = shadowOf(activity).getNextStartedActivity();
        // The settings screen opens with the app's package as an extra.
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(app.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));

        Bridge.exec(activity, "Push", "createNotificationChannel", new JSONObject("{\"id\":\"c\",\"name\":\"N\"}"));
        assertEquals("N", nm.getNotificationChannel("c").getName());
        // A channel without a name is refused with code -2.
        var missing = Bridge.exec(activity, "Push", "createNotificationChannel", new JSONObject("{\"id\":\"d\"}"));
        assertEquals(-2, new JSONObject(missing.last().getMessage()).getInt("code"));
    }
}
