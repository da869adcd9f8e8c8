/*
 * Stand-in for the Google Places SDK (com.google.android.libraries.places.api), which only talks to
 * Google's server: the answer to a FindCurrentPlaceRequest.
 */
package com.google.android.libraries.places.api.net;

import com.google.android.libraries.places.api.model.PlaceLikelihood;

import java.util.List;

/**
 * The places the device may be at, likeliest first (empty when its location is unknown).
 */
public class FindCurrentPlaceResponse {
    private final List<PlaceLikelihood> placeLikelihoods;

    private FindCurrentPlaceResponse(List<PlaceLikelihood> placeLikelihoods) {
        this.placeLikelihoods = placeLikelihoods;
    }

    public static FindCurrentPlaceResponse newInstance(List<PlaceLikelihood> placeLikelihoods) {
        return new FindCurrentPlaceResponse(placeLikelihoods);
    }

    public List<PlaceLikelihood> getPlaceLikelihoods() {
        return placeLikelihoods;
    }
}
