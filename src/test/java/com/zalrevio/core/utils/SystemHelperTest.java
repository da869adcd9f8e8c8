/*
 * Each test calls SystemHelper's static methods against Robolectric's application and checks the
 * result through shadows or platform state. The areas covered are build facts, network and debug
 * flags, process name, clipboard and toast, browser and installer intents, full-screen window
 * flags, web view engine choice, and picking the system app for an intent. The process-name check
 * needs AppProcess.start() before the call and stop() after it.
 */
package com.zalrevio.core.utils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.WindowManager;

import java.io.File;

import org.apache.cordova.CordovaPreferences;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SystemHelperTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void appAndDeviceFacts() throws Exception {
        // These expected values come from this build's manifest and resources.
        assertEquals("1.0.9", SystemHelper.getVersionName(app));
        assertEquals(2090362773, SystemHelper.getAppVersionCode(app));
        assertEquals("", SystemHelper.getChannel(app));
        assertTrue(SystemHelper.isInstalled(app, app.getPackageName()));
        assertFalse(SystemHelper.canLaunchGuide(app)); // no guide_version_code in this build
        assertTrue(SystemHelper.isNetworkValid(app));
        // Once the active network is null, isNetworkValid reports false.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertFalse(SystemHelper.isNetworkValid(app));
        assertTrue(SystemHelper.isRelease(app) && !SystemHelper.isDebug(app));
        // Setting FLAG_DEBUGGABLE on the application info flips both isDebug and isRelease.
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        assertTrue(SystemHelper.isDebug(app) && !SystemHelper.isRelease(app));
        assertTrue(SystemHelper.isMainProcess(app));
        AppProcess.start();
        // Read after AppProcess has made the pid point to a process named after the package.
        assertEquals(app.getPackageName(), SystemHelper.getProcessName(app));
        AppProcess.stop();
    }

    @Test
    public void clipboardIntentsFullScreen() {
        SystemHelper.copyText(app, "label", "text");
        assertEquals("text", app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText());
        // The toast shown after copying must carry this exact text.
        assertEquals("复制成功", ShadowToast.getTextOfLatestToast());
        var activity = Robolectric.buildActivity(Activity.class).setup().get();
        SystemHelper.openBrowser(activity, "https://e.com");
        assertEquals("https://e.com", shadowOf(activity).getNextStartedActivity().getDataString());
        SystemHelper.installApk(app, new File(app.getFilesDir(), "a.apk"));
        var install = shadowOf(app).getNextStartedActivity();
        // The APK is offered through the "<package>.fileprovider" authority, with the files
        // directory mapped to "files". The intent carries the package-archive MIME type and a read
        // grant.
        assertEquals("content://" + app.getPackageName() + ".fileprovider/files/a.apk", install.getDataString());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        SystemHelper.setFullScreen(activity);
        int flags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        // Only the hide-navigation and immersive-sticky bits are checked. Other system UI bits may
        // also be set.
        assertEquals(flags, activity.getWindow().getDecorView().getSystemUiVisibility() & flags);
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES,
                activity.getWindow().getAttributes().layoutInDisplayCutoutMode);
    }

    @Test
    public void webViewEngine() {
        var prefs = new CordovaPreferences();
        SystemHelper.autoSetWebViewEngine(prefs);
        // With no stored engine flags, the engine preference is Cordova's SystemWebViewEngine.
        assertEquals("org.apache.cordova.engine.SystemWebViewEngine", prefs.getString("webview", ""));
        // The X5WebViewEngine class is chosen only here, where both x5_install and use_x5_engine
        // are true.
        PrefsHelper.getSharePrefs("AppPrefs").edit().putBoolean("x5_install", true).putBoolean("use_x5_engine", true).apply();
        SystemHelper.autoSetWebViewEngine(prefs);
        assertEquals("org.apache.cordova.x5engine.X5WebViewEngine", prefs.getString("webview", ""));
    }

    @Test
    public void systemIntentOfFirstSystemApp() {
        Intent capture = new Intent("android.media.action.IMAGE_CAPTURE");
        // Two candidates are registered: "cam0" without flags and "cam1" with FLAG_SYSTEM (value
        // 1). The system app must be chosen even though it is registered second.
        for (int flags : new int[]{0, ApplicationInfo.FLAG_SYSTEM}) {
            var info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = "cam" + flags;
            info.activityInfo.name = "cam.Camera";
            info.activityInfo.applicationInfo = new ApplicationInfo();
            info.activityInfo.applicationInfo.flags = flags;
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(capture, info);
        }
        Intent intent = SystemHelper.generateSystemIntent(app, capture.getAction());
        assertEquals("cam1/cam.Camera", intent.getComponent().flattenToString());
        // The returned intent targets that component and has exactly these two flags set.
        assertEquals(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED, intent.getFlags());
    }
}
