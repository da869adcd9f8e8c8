/*
 * Answers the page's getCurrentPosition call with one location result from LocationHelper, once
 * coarse and fine location permissions are granted. Callers wait in a shared list, and the
 * helper's first location or error goes to every waiting caller before the list is emptied, so
 * calls made close together share one answer. The helper is built on the first grant, kept for the
 * plugin's life and stopped in onDestroy.
 */
package com.zalrevio.plugin;

import android.Manifest;

import com.zalrevio.baidu_map_location.LocationHelper;
import com.zalrevio.baidu_map_location.LocationListener;
import com.zalrevio.core.base.BaseCordovaPlugin;
import com.zalrevio.core.base.CallbackWrapper;
import com.zalrevio.core.utils.PermissionRequester;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaiduMapLocationPlugin extends BaseCordovaPlugin {
    private LocationHelper locationHelper;
    /**
     * Callers waiting for the next result; each is answered at most once, because both the success
     * path and callBackOnError clear the list after replying.
     */
    private List<CallbackWrapper> callbacks = new ArrayList<>();

    @Override
    protected boolean onExecute(String action, JSONArray args, CallbackWrapper callback) throws JSONException {
        if ("getCurrentPosition".equals(action)) {
            callbacks.add(callback);
            requestPermission(callback, new PermissionRequester.Callback() {
                @Override
                public void granted() {
                    // Built lazily on the first grant; if the constructor throws, every waiting
                    // caller gets code -1 with the exception message, and the next granted call
                    // tries again.
                    if (locationHelper == null) {
                        try {
                            locationHelper = new LocationHelper(activity);
                        } catch (Exception e) {
                            callBackOnError(-1, e.getMessage());
                            e.printStackTrace();
                        }
                    }
                    // Reached only when construction just failed, so nothing is started.
                    if (locationHelper == null) {
                        return;
                    }
                    // Each granted call starts the helper again.
                    locationHelper.start(new LocationListener() {
                        @Override
                        public void onReceiveLocation(JSONObject resultJson) {
                            for (CallbackWrapper aCallback : callbacks) {
                                if (aCallback != null) {
                                    aCallback.success(resultJson);
                                }
                            }
                            // Cleared after replying, so a later call waits for a fresh result.
                            callbacks.clear();
                        }

                        @Override
                        public void onError(int errorCode, String message) {
                            callBackOnError(errorCode, message);
                        }
                    });
                }
            }, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
            return true;
        }
        return false;
    }

    private void callBackOnError(int errorCode, String message) {

        for (CallbackWrapper aCallback : callbacks) {
            if (aCallback != null) {
                aCallback.error(errorCode, message);
            }
        }
        callbacks.clear();
    }

    @Override
    public void onDestroy() {
        if (locationHelper != null) {
            locationHelper.stop();
        }
        super.onDestroy();
    }
}
