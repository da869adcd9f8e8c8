/*
 * Gives the page the most likely current place, with name, address and coordinates when present,
 * from the Places SDK. initialize sets up the SDK once per process with the key from the string
 * resource named GOOGLE_API_KEY, then creates the client that later lookups use. Each
 * getCurrentPosition call joins a shared list of waiting callers, asks for location permissions
 * and runs a current-place lookup. Its outcome reaches every waiting caller through callSuccess or
 * callFail, which then empty the list.
 */
package com.zalrevio.plugin;

import android.Manifest;
import android.content.Context;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.PlaceLikelihood;
import com.google.android.libraries.places.api.net.FindCurrentPlaceRequest;
import com.google.android.libraries.places.api.net.PlacesClient;
import com.zalrevio.core.base.BaseCordovaPlugin;
import com.zalrevio.core.base.CallbackWrapper;
import com.zalrevio.core.utils.PermissionRequester;
import com.zalrevio.core.utils.ResFinder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GooglePlacesPlugin extends BaseCordovaPlugin {
    private PlacesClient placesClient;
    /**
     * Callers waiting for the lookup result; emptied each time a result or failure is delivered.
     */
    private final List<CallbackWrapper> callbacks = new ArrayList<>();

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        // The SDK is set up only once per process, with the application context; later plugin
        // instances reuse it.
        if (!Places.isInitialized()) {
            Context context = cordova.getContext().getApplicationContext();
            Places.initializeWithNewPlacesApiEnabled(context,
                    ResFinder.string(context, "GOOGLE_API_KEY"));
        }
        // Must exist before any lookup runs, since the permission callback uses it without a null
        // check.
        placesClient = Places.createClient(cordova.getContext());
    }

    @Override
    protected boolean onExecute(String action, JSONArray args, CallbackWrapper callback) throws JSONException {
        if ("getCurrentPosition".equals(action)) {
            getCurrentPosition(callback);
            return true;
        }
        return false;
    }

    private void getCurrentPosition(CallbackWrapper callback) {
        // Queued before permission is asked, so every caller waiting when a lookup ends shares its
        // result.
        callbacks.add(callback);
        requestPermission(callback, new PermissionRequester.Callback() {
            @Override
            public void granted() {

                // Use fields to define the data types to return.
                List<Place.Field> placeFields = Arrays.asList(Place.Field.NAME, Place.Field.LAT_LNG, Place.Field.ADDRESS);

                // Only the three listed fields are filled on each returned Place.
                FindCurrentPlaceRequest request = FindCurrentPlaceRequest.newInstance(placeFields);

                placesClient.findCurrentPlace(request).addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        // Get the list of place likelihoods
                        List<PlaceLikelihood> placeLikelihoods = task.getResult().getPlaceLikelihoods();

                        // Check if there are any place likelihoods
                        if (!placeLikelihoods.isEmpty()) {
                            // Use the first place in the result
                            Place closestPlace = placeLikelihoods.get(0).getPlace();
                            try {
                                JSONObject resultJson = new JSONObject();
                                resultJson.put("name", closestPlace.getName());
                                resultJson.put("address", closestPlace.getAddress());

                                // Access latitude and longitude
                                LatLng latLng = closestPlace.getLatLng();
                                // When the place has no coordinates, the JSON carries only name
                                // and address.
                                if (latLng != null) {
                                    resultJson.put("latitude", latLng.latitude);
                                    resultJson.put("longitude", latLng.longitude);
                                }
                                // For example, {"name":…, "address":…, "latitude":31.2,
                                // "longitude":121.5} goes to every waiting caller.
                                callSuccess(resultJson);
                            } catch (JSONException e) {
                                callFail(e);
                            }
                        } else {
                            // An empty likelihood list is reported as a failure with a fixed
                            // message, not as an empty success.
                            callFail(new Throwable("未获取到位置信息"));
                        }
                    } else {
                        // Handle failure
                        callFail(task.getException());
                    }
                }).addOnFailureListener(e -> callFail(e));
            }
        }, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    private void callSuccess(JSONObject resultJson) {
        // All callers get the same JSONObject; the list is then cleared so the next request starts
        // with no waiters.
        for (CallbackWrapper callback : callbacks) {
            callback.success(resultJson);
        }
        callbacks.clear();
    }

    private void callFail(Throwable e) {
        for (CallbackWrapper callback : callbacks) {
            // Each caller receives the Throwable itself; CallbackWrapper.defError turns it into
            // the error sent to the page.
            callback.defError(e);
        }
        callbacks.clear();
    }
}
