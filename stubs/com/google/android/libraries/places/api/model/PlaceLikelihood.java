/*
 * Stand-in for the Google Places SDK (com.google.android.libraries.places.api), which only talks to
 * Google's server: one candidate for the current place.
 */
package com.google.android.libraries.places.api.model;

/**
 * A place the device may be at.
 */
public class PlaceLikelihood {
    private final Place place;

    private PlaceLikelihood(Place place) {
        this.place = place;
    }

    public static PlaceLikelihood newInstance(Place place) {
        return new PlaceLikelihood(place);
    }

    public Place getPlace() {
        return place;
    }
}
