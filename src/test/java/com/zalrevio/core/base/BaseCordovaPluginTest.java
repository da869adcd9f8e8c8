/*
 * Starts DaemonActivity, makes a page call to a plugin action that needs permissions, and answers
 * the resulting permission request twice. The first answer denies both permissions; the second is
 * empty, which Android returns for a cancelled request. Each time, the call's last PluginResult
 * must be ERROR with the matching JSON code.
 */
package com.zalrevio.core.base;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;

import com.zalrevio.core.activity.Bridge;
import com.zalrevio.core.activity.DaemonActivity;
import com.zalrevio.core.activity.Screen;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * A plugin's permission request through Cordova's permission API: a refusal answers the page's callback with
 * CallbackWrapper's error shape (1100 denied, 1101 cancelled).
 */
@RunWith(RobolectricTestRunner.class)
public class BaseCordovaPluginTest {

    @Test
    public void refusedPermissionAnswersThePageWithAnError() throws Exception {
        DaemonActivity daemon = Screen.startDaemon(null);
        int denied = PackageManager.PERMISSION_DENIED;
        // Row i answers round i. Empty grant results are how Android reports a cancelled
        // permission dialog.
        int[][] answers = {{denied, denied}, {}};
        int[] codes = {BaseCordovaPlugin.PERMISSION_DENIED_CODE, BaseCordovaPlugin.PERMISSION_CANCEL_CODE};
        for (int i = 0; i < codes.length; i++) {
            // A fresh call in each round, so the error read below belongs to that round's request.
            Bridge call = Bridge.exec(daemon, "BaiduMapLocation", "getCurrentPosition");
            ShadowActivity.PermissionsRequest request = shadowOf(daemon).getLastRequestedPermission();
            daemon.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, answers[i]);
            PluginResult result = call.await(1).last();
            // getStatus() returns an int, so it is compared with the enum's ordinal.
            assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
            assertEquals(codes[i], new JSONObject(result.getMessage()).getInt("code"));
        }
    }
}
