// Stand-in for the fused location provider (needs Play services): answers from Android's LocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.List;

public final class FusedLocationProviderApi {
    FusedLocationProviderApi() {}

    public Location getLastLocation(GoogleApiClient client) {
        return lastLocation(LocationServices.connected(client).context);
    }

    /** Updates go to listener on the calling thread's looper until removed or the client disconnects. */
    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
        LocationServices.LocationClient c = LocationServices.connected(client);
        Looper looper = Looper.myLooper();
        if (looper == null) throw new IllegalStateException("requestLocationUpdates must be called on a Looper thread");
        android.location.LocationListener old = c.listeners.remove(listener);
        if (old != null) remove(c.context, old);
        android.location.LocationListener forward = listener::onLocationChanged;
        request(c.context, request, forward, looper);
        c.listeners.put(listener, forward);
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        LocationServices.LocationClient c = LocationServices.connected(client);
        android.location.LocationListener forward = c.listeners.remove(listener);
        if (forward != null) remove(c.context, forward);
    }

    /** Every real provider (passive only repeats the others), as the fused provider draws on all of them. */
    private static List<String> providers(LocationManager lm) {
        List<String> p = new ArrayList<>(lm.getAllProviders());
        p.remove(LocationManager.PASSIVE_PROVIDER);
        return p;
    }

    /** The newest fix any provider knows, or null. */
    static Location lastLocation(Context context) {
        LocationManager lm = context.getSystemService(LocationManager.class);
        Location best = null;
        for (String p : providers(lm)) {
            Location l = lm.getLastKnownLocation(p);
            if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
        }
        return best;
    }

    static void request(Context context, LocationRequest request, android.location.LocationListener listener, Looper looper) {
        LocationManager lm = context.getSystemService(LocationManager.class);
        // Priority and interval are ignored here. Each provider is asked for updates at the
        // fastest interval and the smallest displacement. The fused provider instead uses the
        // interval and chooses its sources by priority.
        for (String p : providers(lm))
            lm.requestLocationUpdates(p, request.fastestInterval, request.smallestDisplacement, listener, looper);
    }

    static void remove(Context context, android.location.LocationListener listener) {
        context.getSystemService(LocationManager.class).removeUpdates(listener);
    }
}
