/*
 * Starts LauncherActivity with an extra and checks that it forwards the intent and finishes. It
 * then builds DaemonActivity from the forwarded intent, waits for the page URL through Screen, and
 * looks up each expected plugin service in Cordova's plugin manager.
 */
package com.zalrevio.core.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.apache.cordova.CordovaWebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: LauncherActivity hands its intent to DaemonActivity, which shows the Cordova web view with
 * config.xml's launch page and the plugins of config.xml.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherHandsOverToDaemonWithLaunchPageAndPlugins() throws Exception {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class,
                new Intent(Intent.ACTION_MAIN).putExtra("k", "v")).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(DaemonActivity.class.getName(), next.getComponent().getClassName());
        // The extra "k" survives the hand-over, which shows that the launcher passes its own
        // intent's extras on.
        assertEquals("v", next.getStringExtra("k"));
        assertTrue(launcher.isFinishing());

        DaemonActivity daemon = Robolectric.buildActivity(DaemonActivity.class, next).setup().get();
        CordovaWebView appView = Screen.appView(daemon);
        assertEquals("file:///android_asset/www/index.html", Screen.awaitUrl(appView));
        // getPlugin must return an instance for every listed service name. The name is used as the
        // failure message, which shows which one is missing.
        for (String service : new String[]{"FileManager", "QRCode", "StatusBar", "HotUpdate", "Push",
                "BaiduMapLocation", "GooglePlaces"}) {
            assertNotNull(service, appView.getPluginManager().getPlugin(service));
        }
    }
}
