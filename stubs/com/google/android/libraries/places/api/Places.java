/*
 * Stand-in for the Google Places SDK (com.google.android.libraries.places.api), which only talks to
 * Google's server: the current place comes from Android's LocationManager and Geocoder instead.
 */
package com.google.android.libraries.places.api;

import android.content.Context;

import com.google.android.libraries.places.api.net.PlacesClient;

/**
 * Initialises the places service and makes its clients.
 */
public class Places {
    private static volatile String apiKey;

    /** Whether initializeWithNewPlacesApiEnabled has been called. */
    public static boolean isInitialized() {
        return apiKey != null;
    }

    /** Initialises the service with the app's API key (kept; the stand-in reaches no server). */
    public static void initializeWithNewPlacesApiEnabled(Context context, String key) {
        apiKey = key == null ? "" : key;
    }

    /** A client on the application context; the service must be initialised first. */
    public static PlacesClient createClient(Context context) {
        if (!isInitialized()) {
            throw new IllegalStateException("Places must be initialized first");
        }
        return new PlacesClient(context.getApplicationContext());
    }
}
