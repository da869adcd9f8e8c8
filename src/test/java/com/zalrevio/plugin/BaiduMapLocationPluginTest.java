/*
 * Runs the BaiduMapLocation plugin's getCurrentPosition through Bridge on a DaemonActivity. The
 * plugin's position comes from a last-known GPS location set on the shadow LocationManager, and
 * its address comes from the shadow Geocoder. The tests check the JSON a page would receive for a
 * found position, for no position, and for refused permissions.
 */
package com.zalrevio.plugin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.zalrevio.core.activity.Bridge;
import com.zalrevio.core.activity.DaemonActivity;
import com.zalrevio.core.activity.Screen;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;

/**
 * BaiduMapLocation.getCurrentPosition as the page calls it; the fix comes from the device's LocationManager.
 */
@RunWith(RobolectricTestRunner.class)
public class BaiduMapLocationPluginTest {
    /**
     * Both location permissions are granted up front so the plugin has nothing to request; the
     * refusal test leaves them ungranted.
     */
    private static final String[] LOCATION = {Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION};

    /**
     * Each call starts a new DaemonActivity and grants both permissions on its application's
     * shadow.
     */
    private static DaemonActivity grantedDaemon() throws Exception {
        DaemonActivity daemon = Screen.startDaemon(null);
        shadowOf(daemon.getApplication()).grantPermissions(LOCATION);
        return daemon;
    }

    @Test
    public void positionReachesEveryWaitingCallback() throws Exception {
        DaemonActivity daemon = grantedDaemon();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(22.54);
        fix.setLongitude(114.05);
        fix.setAccuracy(8f);
        fix.setTime(System.currentTimeMillis());
        // The last-known GPS location, timestamped now, is what the plugin reports as the
        // position.
        shadowOf(daemon.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        Address address = new Address(Locale.CHINA);
        address.setAddressLine(0, "深南大道 1 号");
        address.setLocality("深圳市");

        Bridge first = Bridge.exec(daemon, "BaiduMapLocation", "getCurrentPosition");
        // the Baidu stand-in's own Geocoder (made by the first call), as a device's geocoder would answer
        Object geocoder = Screen.appView(daemon).getPluginManager().getPlugin("BaiduMapLocation");
        // Follows locationHelper, then client, then geocoder, each read from the object reached so
        // far, ending at the Geocoder the plugin queries.
        for (String name : new String[]{"locationHelper", "client", "geocoder"}) {
            Field field = geocoder.getClass().getDeclaredField(name);
            field.setAccessible(true);
            geocoder = field.get(geocoder);
        }
        shadowOf((Geocoder) geocoder).setFromLocation(Collections.singletonList(address));
        // A second call is made while the first is still waiting; both must be answered with the
        // same position and address.
        Bridge second = Bridge.exec(daemon, "BaiduMapLocation", "getCurrentPosition");
        for (Bridge call : new Bridge[]{first.await(1), second.await(1)}) {
            // Status 1 is the ordinal of PluginResult.Status.OK.
            assertEquals(1, call.last().getStatus());
            JSONObject json = new JSONObject(call.last().getMessage());
            assertEquals(22.54, json.getDouble("latitude"), 1e-9);
            assertEquals(114.05, json.getDouble("longitude"), 1e-9);
            assertEquals(61, json.getInt("locType"));
            assertEquals("深南大道 1 号", json.getString("address"));
            assertEquals("深圳市", json.getString("city"));
        }
    }

    @Test
    public void noFixGivesLocationTypeError() throws Exception {
        DaemonActivity daemon = grantedDaemon();
        Bridge call = Bridge.exec(daemon, "BaiduMapLocation", "getCurrentPosition");
        // Advances the main looper two seconds so the plugin's wait for a position can run out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Status 9 is the ordinal of PluginResult.Status.ERROR.
        assertEquals(9, call.await(1).last().getStatus());
        assertEquals(62, new JSONObject(call.last().getMessage()).getInt("code"));
    }

    @Test
    public void refusalGivesError() throws Exception {
        // No permissions are granted, so the call makes the activity request them.
        DaemonActivity daemon = Screen.startDaemon(null);
        Bridge call = Bridge.exec(daemon, "BaiduMapLocation", "getCurrentPosition");
        ShadowActivity.PermissionsRequest request = shadowOf(daemon).getLastRequestedPermission();
        // Answers every requested permission with PERMISSION_DENIED, keeping the request's own
        // order and count.
        int[] denied = new int[request.requestedPermissions.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        daemon.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied);
        assertEquals("{\"code\":1100,\"message\":\"用户拒绝权限\"}", call.await(1).last().getMessage());
    }
}
