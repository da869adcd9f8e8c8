/*
 * Checks the GooglePlaces plugin's getCurrentPosition action through the page bridge. Each test
 * starts a daemon activity with location permissions granted. The success test sets a last-known
 * network location on the shadow LocationManager and an answer on the Geocoder held inside the
 * plugin, then expects JSON carrying the address's feature name, its first address line and the
 * location's coordinates. The error test sets no location and expects code -1 with a fixed
 * message.
 */
package com.zalrevio.plugin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;

import com.zalrevio.core.activity.Bridge;
import com.zalrevio.core.activity.DaemonActivity;
import com.zalrevio.core.activity.Screen;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Locale;

/**
 * GooglePlaces.getCurrentPosition as the page calls it; the place comes from LocationManager and Geocoder.
 */
@RunWith(RobolectricTestRunner.class)
public class GooglePlacesPluginTest {

    /**
     * Grants both fine and coarse location, so neither test stops at a permission request before
     * the lookup runs.
     */
    private static DaemonActivity grantedDaemon() throws Exception {
        DaemonActivity daemon = Screen.startDaemon(null);
        shadowOf(daemon.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        return daemon;
    }

    @Test
    public void currentPlace() throws Exception {
        DaemonActivity daemon = grantedDaemon();
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(51.5);
        fix.setLongitude(-0.12);
        // A current time keeps the location recent, in case the plugin skips stale last-known
        // locations.
        fix.setTime(System.currentTimeMillis());
        shadowOf(daemon.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
        Address address = new Address(Locale.UK);
        address.setFeatureName("Trafalgar Square");
        address.setAddressLine(0, "Trafalgar Sq, London WC2N 5DS");
        // the Places stand-in's own Geocoder, as a device's geocoder would answer
        Object client = Screen.appView(daemon).getPluginManager().getPlugin("GooglePlaces");
        // Follows two private fields in order, from the plugin to placesClient and then to its
        // geocoder, rebinding client at each step; if either field is renamed, this throws
        // NoSuchFieldException.
        for (String name : new String[]{"placesClient", "geocoder"}) {
            Field field = client.getClass().getDeclaredField(name);
            field.setAccessible(true);
            client = field.get(client);
        }
        shadowOf((Geocoder) client).setFromLocation(Collections.singletonList(address));

        // await(1) waits for the first result; status 1 is Cordova's OK status.
        Bridge call = Bridge.exec(daemon, "GooglePlaces", "getCurrentPosition").await(1);
        assertEquals(1, call.last().getStatus());
        JSONObject json = new JSONObject(call.last().getMessage());
        assertEquals("Trafalgar Square", json.getString("name"));
        assertEquals("Trafalgar Sq, London WC2N 5DS", json.getString("address"));
        // A 1e-9 delta means the coordinates must reach the page unchanged from the location.
        assertEquals(51.5, json.getDouble("latitude"), 1e-9);
        assertEquals(-0.12, json.getDouble("longitude"), 1e-9);
    }

    @Test
    public void noPlaceGivesError() throws Exception {
        // With no last-known location set, the plugin answers with code -1; only the message is
        // compared here, not the status.
        Bridge call = Bridge.exec(grantedDaemon(), "GooglePlaces", "getCurrentPosition").await(1);
        assertEquals("{\"code\":-1,\"message\":\"未获取到位置信息\"}", call.last().getMessage());
    }
}
