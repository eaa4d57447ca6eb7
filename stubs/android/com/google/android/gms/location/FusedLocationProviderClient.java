// Stand-in for the fused location client (needs Play services): forwards LocationManager fixes to LocationCallbacks.
package com.google.android.gms.location;

import android.content.Context;
import android.os.Looper;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderClient {
    private final Context context;
    private final Map<LocationCallback, android.location.LocationListener> callbacks = new HashMap<>();

    FusedLocationProviderClient(Context context) { this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context; }

    /** Fixes go to callback on looper (the main looper when null) until removeLocationUpdates. */
    public void requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
        removeLocationUpdates(callback);
        android.location.LocationListener forward = l -> callback.onLocationResult(new LocationResult(Collections.singletonList(l)));
        FusedLocationProviderApi.request(context, request, forward, looper != null ? looper : Looper.getMainLooper());
        callbacks.put(callback, forward);
    }

    public void removeLocationUpdates(LocationCallback callback) {
        android.location.LocationListener forward = callbacks.remove(callback);
        if (forward != null) FusedLocationProviderApi.remove(context, forward);
    }
}
