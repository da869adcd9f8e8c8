/*
 * Each test starts a DaemonActivity or a subclass through Robolectric, then drives it by calling
 * the installed WebViewClient's callbacks, running the main looper and, in one test, an RxJava
 * TestScheduler. Every CoreEvent posted meanwhile is recorded as a "code args" string in the
 * shared events list. The assertions check that list, the splash activity started for a result,
 * the error layer, stored preferences and web settings. start() must run before client(), splash()
 * or errorLayer(), because it fills the controller, daemon and web fields that they read. end()
 * unregisters from the bus, resets RxJava hooks and destroys the activity, so nothing carries into
 * the next test.
 */
package com.zalrevio.core.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.zalrevio.core.MysoftMgr;
import com.zalrevio.core.R;
import com.zalrevio.core.base.CoreEvent;
import com.zalrevio.core.utils.AppPrefs;
import com.zalrevio.core.utils.FileManager;
import com.zalrevio.core.utils.PrefsHelper;
import com.zalrevio.plugin.UtilsPlugin;
import com.zalrevio.plugin.utils.LanguageManager;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The jobs of the start screen, run on the started DaemonActivity with page events sent through Cordova's
 * SystemWebViewClient as a loading page sends them.
 */
@RunWith(RobolectricTestRunner.class)
public class DaemonActivityTest {
    /**
     * Each received event is stored as its code and its args joined by spaces, so code 100 with
     * arg "checkClose" becomes "100 checkClose". Comparing the whole list checks both the order
     * and the count of posts.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Kept so that end() can destroy the activity. It stays null when a test never calls start().
     */
    private ActivityController<? extends DaemonActivity> controller;
    private DaemonActivity daemon;
    /**
     * The view of Cordova's appView. Its shadow records the installed client, the reload calls and
     * the last loaded URL.
     */
    private WebView web;

    @Before
    public void listen() throws Exception {
        // A fresh bus, as in a new process: activities that other test classes left running stay off it
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        // With the static instance set to null, the next getDefault() builds a new bus, and the
        // registration below is made on that new bus.
        bus.set(null, null);
        EventBus.getDefault().register(this);
    }

    @After
    public void end() {
        EventBus.getDefault().unregister(this);
        // Clears the computation-scheduler handler that the timer test installs. Without this,
        // later Rx timers would wait on a TestScheduler that nobody advances.
        RxJavaPlugins.reset();
        if (controller != null) {
            // Destroying the activity stops its timers and posts from reaching later tests.
            controller.destroy();
        }
    }

    @Subscribe
    public void on(CoreEvent event) {
        // If an event has no args, the entry keeps a trailing space, for example "100 ".
        events.add(event.code + " " + String.join(" ", event.args));
    }

    /**
     * setup() takes the activity through create, start and resume. The page URL is then awaited,
     * because start-up sets it from another thread.
     */
    private String start(Class<? extends DaemonActivity> type) throws Exception {
        controller = Robolectric.buildActivity(type).setup();
        daemon = controller.get();
        web = (WebView) Screen.appView(daemon).getView();
        return Screen.awaitUrl(Screen.appView(daemon));
    }

    private WebViewClient client() {
        // The client the activity installed on the web view. Calling its callbacks directly
        // imitates the page-load sequence.
        return shadowOf(web).getWebViewClient();
    }

    /**
     * Checks that the next activity started for a result is SplashActivity with the expected
     * request code, then builds that activity from the same intent so its finishing and result can
     * be asserted. A null next argument fails with an exception here.
     */
    private Activity splash(ShadowActivity.IntentForResult next, int requestCode) {
        assertEquals(SplashActivity.class.getName(), next.intent.getComponent().getClassName());
        assertEquals(requestCode, next.requestCode);
        return Robolectric.buildActivity(SplashActivity.class, next.intent).setup().get();
    }

    private View errorLayer() {
        // The error layer is the parent of the message text, and it is the parent's visibility
        // that the tests check.
        return (View) daemon.findViewById(R.id.tv_error_mes).getParent();
    }

    private static AppPrefs prefs() {
        return PrefsHelper.getPrefs(AppPrefs.class);
    }

    @Test
    public void splashClosesWhenPageHasRenderedAndAveragesStartUpTime() throws Exception {
        // A stored start-up time of 1000000 lets the averaging be checked. A launch of about 40 ms
        // should store (1000000 + 40) / 2 = 500020.
        prefs().setStartUpTime(1000000);
        long before = System.currentTimeMillis();
        start(DaemonActivity.class);
        // The activity must have asked for the splash with request code 10501.
        Activity splash = splash(shadowOf(daemon).getNextStartedActivityForResult(), 10501);
        client().onPageStarted(web, "file:///android_asset/www/index.html", null);
        client().onPageFinished(web, "file:///android_asset/www/index.html");
        // Idling 300 ms of looper time lets the delayed close that follows onPageFinished run.
        shadowOf(Looper.getMainLooper()).idleFor(300, TimeUnit.MILLISECONDS);

        assertEquals(Arrays.asList("100 checkClose"), events);
        assertTrue(splash.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(splash).getResultCode());
        // (stored + this launch) / 2
        int saved = prefs().getStartUpTime();
        // The upper bound uses the time elapsed since before. That time is at least the launch
        // time, so the integer average cannot exceed it.
        assertTrue(saved + "", saved >= 500000 && saved <= 500000 + (System.currentTimeMillis() - before) / 2);
        // Saved once per launch: a later close leaves it
        CoreEvent.post(100, "userClose");
        assertEquals(saved, prefs().getStartUpTime());
    }

    @Test
    public void skipClosesSplash() throws Exception {
        start(DaemonActivity.class);
        Activity splash = splash(shadowOf(daemon).getNextStartedActivityForResult(), 10501);
        splash.findViewById(R.id.tv_skip).performClick();
        assertEquals(Arrays.asList("100 userClose"), events);
        assertTrue(splash.isFinishing());
    }

    @Test
    public void splashStoredOffIsNeitherShownNorTimed() throws Exception {
        // Writes the flag directly into the "AppPrefs" shared-preferences file before start-up
        // reads it.
        PrefsHelper.getSharePrefs("AppPrefs").edit().putBoolean("open_splash", false).commit();
        start(DaemonActivity.class);
        assertNull(shadowOf(daemon).getNextStartedActivityForResult());
        CoreEvent.post(100, "userClose");
        // The value stays 0, so no start-up time was recorded when no splash was shown.
        assertEquals(0, prefs().getStartUpTime());
    }

    @Test
    public void splashAnswerRequestsStartUpPermissionsAndRefusalIsPosted() throws Exception {
        start(DaemonActivity.class);
        Intent splashIntent = shadowOf(daemon).getNextStartedActivityForResult().intent;
        // Delivers RESULT_OK for the splash intent as if SplashActivity had finished. The idle
        // below runs the work this posts, which includes the permission request.
        shadowOf(daemon).receiveResult(splashIntent, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest asked = shadowOf(daemon).getLastRequestedPermission();
        assertEquals(10501, asked.requestCode);
        assertEquals(Arrays.asList("android.permission.ACCESS_FINE_LOCATION",
                "android.permission.ACCESS_COARSE_LOCATION"), Arrays.asList(asked.requestedPermissions));

        // Grant results of 0 (PERMISSION_GRANTED) post nothing. Results of -1 (PERMISSION_DENIED)
        // post code 1200 with the core_permission_granted string.
        daemon.onRequestPermissionsResult(10501, asked.requestedPermissions, new int[]{0, 0});
        assertTrue(events.isEmpty());
        daemon.onRequestPermissionsResult(10501, asked.requestedPermissions, new int[]{-1, -1});
        assertEquals(Arrays.asList("1200 " + daemon.getString(R.string.core_permission_granted)), events);
    }

    @Test
    public void loadErrorShowsLayerAndReloadNeedsNetwork() throws Exception {
        start(DaemonActivity.class);
        shadowOf(daemon).getNextStartedActivityForResult();
        client().onPageStarted(web, "https://app.invalid/", null);
        // -2 is WebViewClient.ERROR_HOST_LOOKUP. The message shown is the description, then " \n
        // (", the failing URL and ")".
        client().onReceivedError(web, -2, "net::ERR_NAME_NOT_RESOLVED", "https://app.invalid/");
        assertEquals(View.VISIBLE, errorLayer().getVisibility());
        assertEquals("net::ERR_NAME_NOT_RESOLVED \n (https://app.invalid/)",
                ((TextView) daemon.findViewById(R.id.tv_error_mes)).getText().toString());

        ConnectivityManager cm = (ConnectivityManager) daemon.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network, the reload click does nothing: the layer stays visible, reload
        // is not called and no splash is started.
        shadowOf(cm).setActiveNetworkInfo(null);
        daemon.findViewById(R.id.btn_reload).performClick();
        assertEquals(View.VISIBLE, errorLayer().getVisibility());
        assertEquals(0, shadowOf(web).getReloadInvocations());
        assertNull(shadowOf(daemon).getNextStartedActivityForResult());

        shadowOf(cm).setActiveNetworkInfo(network);
        // Once the network is back, the click hides the layer, reloads once and starts the splash
        // again with request code -1.
        daemon.findViewById(R.id.btn_reload).performClick();
        assertEquals(View.GONE, errorLayer().getVisibility());
        assertEquals(1, shadowOf(web).getReloadInvocations());
        splash(shadowOf(daemon).getNextStartedActivityForResult(), -1);
    }

    /** NOT_CHECK_SPLASH_SCREEN read as true, as a build that sets it would have it. */
    @Implements(Resources.class)
    public static class NotCheckSplash extends ShadowResources {
        /**
         * The Resources instance whose getBoolean is being replaced.
         */
        @RealObject
        Resources real;

        @Implementation
        protected boolean getBoolean(int id) {
            return "NOT_CHECK_SPLASH_SCREEN".equals(real.getResourceEntryName(id))
                    || reflector(Original.class, real).getBoolean(id);
        }

        @ForType(Resources.class)
        interface Original {
            @Direct
            boolean getBoolean(int id);
        }
    }

    @Test
    @Config(shadows = NotCheckSplash.class)
    public void timerClosesSplashAfter20sOr25sWhenPageIsNotChecked() throws Exception {
        // 5000 ms is under the 15 s threshold, so the first page gets a 20 s limit.
        prefs().setStartUpTime(5000);
        TestScheduler clock = new TestScheduler();
        // Every request for the computation scheduler returns the test clock, so Rx timers fire
        // only when the test advances that clock.
        RxJavaPlugins.setComputationSchedulerHandler(s -> clock);
        start(DaemonActivity.class);
        Activity splash = splash(shadowOf(daemon).getNextStartedActivityForResult(), 10501);
        client().onPageStarted(web, "file:///android_asset/www/index.html", null);
        client().onPageFinished(web, "file:///android_asset/www/index.html");
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        // 19 s after the page finished, nothing is posted yet. The 20th second then posts
        // timeoutClose, finishes the splash and shows the loading-timeout text.
        clock.advanceTimeBy(19, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(events.isEmpty());
        clock.advanceTimeBy(1, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("100 timeoutClose"), events);
        assertTrue(splash.isFinishing());
        assertEquals(View.VISIBLE, errorLayer().getVisibility());
        assertEquals(daemon.getString(R.string.core_loading_timeout),
                ((TextView) daemon.findViewById(R.id.tv_error_mes)).getText().toString());

        // A slow start on record (over 15 s) gives the reloaded page 25 s
        prefs().setStartUpTime(16000);
        events.clear();
        // The reload click posts 1300 "user_click_reload_in_error_page" and restarts the timer.
        // With 16000 stored, that timer runs 25 s, so 24 s posts nothing more and the 25th second
        // posts timeoutClose.
        daemon.findViewById(R.id.btn_reload).performClick();
        clock.advanceTimeBy(24, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("1300 user_click_reload_in_error_page"), events);
        clock.advanceTimeBy(1, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("100 timeoutClose", events.get(1));
    }

    @Test
    public void startPageIsHotUpdatedIndexWhenUnpacked() throws Exception {
        // An index.html in the www directory, where hot updates unpack, takes the place of the
        // asset page. The loaded URL is that file's file: URI.
        File index = new File(FileManager.getWwwDir(MysoftMgr.getApplication()), "index.html");
        Files.write(index.toPath(), "<html></html>".getBytes());
        assertEquals(Uri.fromFile(index).toString(), start(DaemonActivity.class));
    }

    /** A build whose config.xml has BUILD_MODE "debug". */
    public static class DebugBuild extends DaemonActivity {
        /**
         * BUILD_MODE is set after super.loadConfig(), so the value is already in place once the
         * config.xml preferences have been loaded.
         */
        @Override
        protected void loadConfig() {
            super.loadConfig();
            preferences.set("BUILD_MODE", "debug");
        }
    }

    @Test
    public void debugBuildCopiesAssetsAndOpensTestCase() throws Exception {
        // In debug mode, start-up loads testCase/index.html from the www directory after copying
        // the assets there.
        File testCase = new File(FileManager.getWwwDir(MysoftMgr.getApplication()), "testCase/index.html");
        assertEquals(Uri.fromFile(testCase).toString(), start(DebugBuild.class));
        // Robolectric lists nested assets as "testCase/index.html" (a device lists "testCase"), so only the top
        // level can be checked here
        assertTrue(new File(testCase.getParentFile().getParentFile(), "cordova_plugins.js").isFile());
    }

    @Test
    public void pageBridgePostsDeviceReadyTimeout() throws Exception {
        // The object registered as the "fireAndroid" JavaScript interface is the activity itself.
        // setUnFireEvent posts 1300 "device_ready_timeout" followed by its argument.
        start(DaemonActivity.class);
        ((DaemonActivity) shadowOf(web).getJavascriptInterface("fireAndroid")).setUnFireEvent("no deviceready");
        assertEquals(Arrays.asList("1300 device_ready_timeout no deviceready"), events);
    }

    @Test
    public void storedTextZoomIsApplied() throws Exception {
        // A stored 150 must reach WebSettings.setTextZoom during start-up.
        PrefsHelper.getSharePrefs("AppPrefs").edit().putInt("web_text_zoom", 150).commit();
        start(DaemonActivity.class);
        assertEquals(150, web.getSettings().getTextZoom());
    }

    @Test
    public void configurationChangeReappliesStoredLanguage() throws Exception {
        start(DaemonActivity.class);
        // A Chinese locale differs from the stored "en-US", so onConfigurationChanged applies
        // "en-US" again. The test observes this through the static UtilsPlugin.applied.
        LanguageManager.setLanguage("en-US");
        Configuration config = new Configuration(daemon.getResources().getConfiguration());
        config.setLocale(Locale.CHINESE);
        daemon.getResources().updateConfiguration(config, null);
        daemon.onConfigurationChanged(config);
        assertEquals("en-US", UtilsPlugin.applied);
        // Already in the stored language: nothing to apply
        UtilsPlugin.applied = null;
        // The language of Locale.ENGLISH counts as matching the stored "en-US", so nothing is
        // applied.
        config.setLocale(Locale.ENGLISH);
        daemon.getResources().updateConfiguration(config, null);
        daemon.onConfigurationChanged(config);
        assertNull(UtilsPlugin.applied);
    }
}
