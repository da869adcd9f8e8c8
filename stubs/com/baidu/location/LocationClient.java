/*
 * Stand-in for the Baidu location SDK (com.baidu.location), which no registry serves: takes its
 * fixes from Android's LocationManager (and addresses from android.location.Geocoder).
 */
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Between start() and stop(), reports a result to the registered listeners every scan span (once
 * when the span is below 1000 ms): the newest fix the allowed providers know, or a failure of type
 * {@link BDLocation#TypeCriteriaException}. Listeners are called on the main thread.
 */
public class LocationClient {
    /** Interval used when the scan span asks for a single result. */
    private static final int SINGLE_SCAN_WAIT = 1000;
    /** Geocoder lookups block, so results are put together off the main thread. */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor();
    private static volatile boolean agreePrivacy;

    private final LocationManager locationManager;
    private final Geocoder geocoder;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<BDAbstractLocationListener> listeners = new ArrayList<>();
    private LocationClientOption option = new LocationClientOption();
    private volatile boolean started;

    private final Runnable scan = new Runnable() {
        @Override
        public void run() {
            report(newestFix());
            if (option.scanSpan >= 1000) {
                mainHandler.postDelayed(this, option.scanSpan);
            }
        }
    };

    /** New GPS fixes are reported at once when the option asks for it. */
    private final LocationListener updates = location -> {
        if (option.locationNotify && LocationManager.GPS_PROVIDER.equals(location.getProvider())
                && accepted(location)) {
            report(location);
        }
    };

    /** Records the user's consent to the location service's privacy terms; needed before a client is made. */
    public static void setAgreePrivacy(boolean agree) {
        agreePrivacy = agree;
    }

    /** @throws Exception when privacy consent has not been given first */
    public LocationClient(Context context) throws Exception {
        if (!agreePrivacy) {
            throw new IllegalStateException("setAgreePrivacy(true) must be called before creating a LocationClient");
        }
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        this.geocoder = new Geocoder(context);
    }

    /** The options to locate with. */
    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void registerLocationListener(BDAbstractLocationListener listener) {
        listeners.add(listener);
    }

    /**
     * Starts locating: keeps the allowed providers updating, reports at once when a fix is
     * already known, else after one scan span (so a provider has time to produce one).
     */
    public void start() {
        if (started) {
            return;
        }
        started = true;
        int interval = option.scanSpan >= 1000 ? option.scanSpan : SINGLE_SCAN_WAIT;
        for (String provider : providers()) {
            try {
                locationManager.requestLocationUpdates(provider, interval, 0, updates, Looper.getMainLooper());
            } catch (SecurityException | IllegalArgumentException e) {
                // No permission or no such provider: the scan reports the missing fix.
            }
        }
        mainHandler.postDelayed(scan, newestFix() != null ? 0 : interval);
    }

    /** Stops locating; results still on their way are dropped. */
    public void stop() {
        started = false;
        mainHandler.removeCallbacks(scan);
        locationManager.removeUpdates(updates);
    }

    private List<String> providers() {
        List<String> providers = new ArrayList<>();
        if (option.openGps && option.locationMode != LocationClientOption.LocationMode.Battery_Saving) {
            providers.add(LocationManager.GPS_PROVIDER);
        }
        if (option.locationMode != LocationClientOption.LocationMode.Device_Sensors) {
            providers.add(LocationManager.NETWORK_PROVIDER);
        }
        return providers;
    }

    /** The most recent accepted last-known fix of the allowed providers, or null. */
    private Location newestFix() {
        Location newest = null;
        for (String provider : providers()) {
            try {
                Location fix = locationManager.getLastKnownLocation(provider);
                if (fix != null && accepted(fix) && (newest == null || fix.getTime() > newest.getTime())) {
                    newest = fix;
                }
            } catch (SecurityException | IllegalArgumentException e) {
                // No permission or no such provider: nothing known from it.
            }
        }
        return newest;
    }

    private boolean accepted(Location fix) {
        return option.enableSimulateGps || !fix.isFromMockProvider();
    }

    /** Builds the result for fix (null: a failure), with its address when asked, and hands it to the listeners. */
    private void report(Location fix) {
        WORKER.execute(() -> {
            BDLocation result;
            if (fix == null) {
                result = new BDLocation(BDLocation.TypeCriteriaException);
            } else {
                result = new BDLocation(LocationManager.GPS_PROVIDER.equals(fix.getProvider())
                        ? BDLocation.TypeGpsLocation : BDLocation.TypeNetWorkLocation, fix);
                if (option.needAddress) {
                    result.setAddress(findAddress(fix));
                }
            }
            mainHandler.post(() -> {
                if (started) {
                    for (BDAbstractLocationListener listener : new ArrayList<>(listeners)) {
                        listener.onReceiveLocation(result);
                    }
                }
            });
        });
    }

    /** The first address Geocoder finds at the fix; null when there is no geocoder or no answer. */
    private Address findAddress(Location fix) {
        if (!Geocoder.isPresent()) {
            return null;
        }
        try {
            List<Address> addresses = geocoder.getFromLocation(fix.getLatitude(), fix.getLongitude(), 1);
            return addresses == null || addresses.isEmpty() ? null : addresses.get(0);
        } catch (IOException | IllegalArgumentException e) {
            return null;
        }
    }
}
