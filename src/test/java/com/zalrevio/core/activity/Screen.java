package com.zalrevio.core.activity;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import org.apache.cordova.CordovaActivity;
import org.robolectric.Robolectric;
import org.apache.cordova.CordovaWebView;

import java.lang.reflect.Field;

/**
 * Test helper: reaches the running CordovaActivity's web view and waits for the page it loads.
 */
public final class Screen {

    private Screen() {
    }

    /**
     * Starts DaemonActivity with the given intent (null: a plain start) and waits for its page load.
     */
    public static DaemonActivity startDaemon(android.content.Intent intent) throws Exception {
        DaemonActivity daemon = Robolectric.buildActivity(DaemonActivity.class, intent).setup().get();
        awaitUrl(appView(daemon));
        return daemon;
    }

    public static CordovaWebView appView(CordovaActivity activity) throws Exception {
        Field field = CordovaActivity.class.getDeclaredField("appView");
        field.setAccessible(true);
        return (CordovaWebView) field.get(activity);
    }

    /**
     * Runs the main looper until the web view has been given a URL (start-up loads it from the io thread).
     */
    public static String awaitUrl(CordovaWebView appView) throws InterruptedException {
        WebView webView = (WebView) appView.getView();
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String url = shadowOf(webView).getLastLoadedUrl();
            if (url != null) {
                return url;
            }
            Thread.sleep(10);
        }
        return null;
    }
}
