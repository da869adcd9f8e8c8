package com.zalrevio.plugin.webviewplus;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;

/**
 * Runtime permission request for the file chooser aspect. In a CordovaActivity it goes through
 * Cordova's permission API, the same way the aspect's Cordova path does; any other AndroidX
 * activity answers through its ActivityResultRegistry.
 */
class PermissionRequester {

    /**
     * Request code handed to Cordova, which maps it to a unique one of its own.
     */
    private static final int REQUEST_CODE = 7002;

    /**
     * Makes each registry key unique, so concurrent requests do not replace each other.
     */
    private static final AtomicInteger NEXT_KEY = new AtomicInteger();

    private PermissionRequester() {
    }

    /**
     * Asks for all the permissions; onGranted only when every one is granted, otherwise onDenied.
     * The context must be the activity hosting the web view.
     */
    static void request(Context context, String[] permissions, Callback callback) throws ReflectiveOperationException {
        if (context instanceof CordovaActivity) {
            // cordovaInterface is protected in CordovaActivity. Its onRequestPermissionsResult
            // hands the result to the plugin registered here.
            Field field = CordovaActivity.class.getDeclaredField("cordovaInterface");
            field.setAccessible(true);
            CordovaInterface cordova = (CordovaInterface) field.get(context);
            cordova.requestPermissions(new CordovaPlugin() {
                @Override
                public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
                    // An empty result means the request was interrupted, which counts as denied.
                    boolean granted = grantResults.length > 0;
                    for (int result : grantResults) {
                        granted = granted && result == PackageManager.PERMISSION_GRANTED;
                    }
                    answer(callback, granted);
                }
            }, REQUEST_CODE, permissions);
            return;
        }

        ComponentActivity activity = (ComponentActivity) context;
        String key = "webviewplus_permission_" + NEXT_KEY.getAndIncrement();
        // Registered without a lifecycle owner, so it can be done at any time; the launcher is
        // unregistered once its single result has come.
        AtomicReference<ActivityResultLauncher<String[]>> launcher = new AtomicReference<>();
        launcher.set(activity.getActivityResultRegistry().register(key,
                new ActivityResultContracts.RequestMultiplePermissions(), (Map<String, Boolean> result) -> {
                    launcher.get().unregister();
                    answer(callback, !result.isEmpty() && !result.containsValue(false));
                }));
        // Permissions already granted answer at once, without a prompt.
        launcher.get().launch(permissions);
    }

    private static void answer(Callback callback, boolean granted) {
        if (granted) {
            callback.onGranted();
        } else {
            callback.onDenied();
        }
    }

    interface Callback {

        void onGranted();

        void onDenied();
    }
}
