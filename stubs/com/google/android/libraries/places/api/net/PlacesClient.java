/*
 * Stand-in for the Google Places SDK (com.google.android.libraries.places.api), which only talks to
 * Google's server: finds the current place with Android's LocationManager and Geocoder.
 */
package com.google.android.libraries.places.api.net;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.PlaceLikelihood;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Answers place requests; Places.createClient makes it.
 */
public class PlacesClient {
    /** Geocoder lookups block, so requests are answered off the main thread. */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor();

    private final LocationManager locationManager;
    private final Geocoder geocoder;

    public PlacesClient(Context context) {
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        this.geocoder = new Geocoder(context);
    }

    /**
     * The place at the device's newest last-known location, named and addressed by Geocoder: one
     * likelihood, or none when no location is known. Fails with the SecurityException of a missing
     * location permission or the IOException of a failed lookup. Listeners added without an
     * executor run on the main thread.
     */
    public Task<FindCurrentPlaceResponse> findCurrentPlace(FindCurrentPlaceRequest request) {
        TaskCompletionSource<FindCurrentPlaceResponse> source = new TaskCompletionSource<>();
        WORKER.execute(() -> {
            try {
                source.setResult(FindCurrentPlaceResponse.newInstance(findPlaces(request.getPlaceFields())));
            } catch (IOException | SecurityException e) {
                source.setException(e);
            }
        });
        return source.getTask();
    }

    private List<PlaceLikelihood> findPlaces(List<Place.Field> fields) throws IOException {
        Location fix = newestFix();
        if (fix == null) {
            return Collections.emptyList();
        }
        Address address = null;
        if ((fields.contains(Place.Field.NAME) || fields.contains(Place.Field.ADDRESS)) && Geocoder.isPresent()) {
            List<Address> addresses = geocoder.getFromLocation(fix.getLatitude(), fix.getLongitude(), 1);
            if (addresses != null && !addresses.isEmpty()) {
                address = addresses.get(0);
            }
        }
        Place place = new Place(
                fields.contains(Place.Field.NAME) && address != null ? address.getFeatureName() : null,
                fields.contains(Place.Field.ADDRESS) && address != null ? address.getAddressLine(0) : null,
                fields.contains(Place.Field.LAT_LNG) ? new LatLng(fix.getLatitude(), fix.getLongitude()) : null);
        return Collections.singletonList(PlaceLikelihood.newInstance(place));
    }

    /** The most recent last-known location over all providers, or null. */
    private Location newestFix() {
        Location newest = null;
        for (String provider : locationManager.getAllProviders()) {
            Location fix = locationManager.getLastKnownLocation(provider);
            if (fix != null && (newest == null || fix.getTime() > newest.getTime())) {
                newest = fix;
            }
        }
        return newest;
    }
}
