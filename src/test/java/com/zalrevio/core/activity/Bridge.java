package com.zalrevio.core.activity;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.NativeToJsMessageQueue;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Test helper: calls a plugin as the page's cordova.exec does (PluginManager.exec of the running activity) and
 * collects the results sent to that callback from Cordova's native-to-JS queue. As cordova.js does at its start, it
 * turns the queue's bridge on (mode 0, which leaves the messages for the page to fetch; no page fetches them here).
 */
public final class Bridge {
    private static int nextId;

    public final List<PluginResult> results = new ArrayList<>();
    private final NativeToJsMessageQueue messageQueue;
    private final String callbackId;

    private Bridge(NativeToJsMessageQueue messageQueue, String callbackId) {
        this.messageQueue = messageQueue;
        this.callbackId = callbackId;
    }

    public static Bridge exec(CordovaActivity activity, String service, String action, Object... args) throws Exception {
        CordovaWebView appView = Screen.appView(activity);
        Field queueField = CordovaWebViewImpl.class.getDeclaredField("nativeToJsMessageQueue");
        queueField.setAccessible(true);
        NativeToJsMessageQueue messageQueue = (NativeToJsMessageQueue) queueField.get(appView);
        messageQueue.setBridgeMode(0);
        Bridge call = new Bridge(messageQueue, service + (++nextId));
        appView.getPluginManager().exec(service, action, call.callbackId, new JSONArray(Arrays.asList(args)).toString());
        return call.drain();
    }

    /**
     * Runs the main looper until at least count results have reached this callback (or 10 s pass).
     */
    public Bridge await(int count) throws Exception {
        for (int i = 0; i < 1000 && results.size() < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            drain();
            if (results.size() < count) {
                Thread.sleep(10);
            }
        }
        return this;
    }

    public PluginResult last() {
        return results.isEmpty() ? null : results.get(results.size() - 1);
    }

    private Bridge drain() throws Exception {
        Field listField = messageQueue.getClass().getDeclaredField("queue");
        listField.setAccessible(true);
        List<?> queue = (List<?>) listField.get(messageQueue);
        synchronized (messageQueue) {
            for (Iterator<?> it = queue.iterator(); it.hasNext(); ) {
                Object message = it.next();
                Field id = message.getClass().getDeclaredField("jsPayloadOrCallbackId");
                Field result = message.getClass().getDeclaredField("pluginResult");
                id.setAccessible(true);
                result.setAccessible(true);
                if (callbackId.equals(id.get(message)) && result.get(message) != null) {
                    results.add((PluginResult) result.get(message));
                    it.remove();
                }
            }
        }
        return this;
    }
}
