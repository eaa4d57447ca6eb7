// Stand-in for the location settings check (needs Play services): checks Android's own location settings.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import androidx.core.location.LocationManagerCompat;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;

public final class SettingsApi {
    SettingsApi() {}

    /** SUCCESS when location is on with the providers the requests need (GPS for high accuracy), else RESOLUTION_REQUIRED opening the location settings. */
    public PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client, LocationSettingsRequest request) {
        Context context = LocationServices.connected(client).context;
        LocationManager lm = context.getSystemService(LocationManager.class);
        boolean gps = lm.isProviderEnabled(LocationManager.GPS_PROVIDER), network = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        boolean ok = LocationManagerCompat.isLocationEnabled(lm) && (gps || network);
        for (LocationRequest r : request.requests)
            if (r.priority == LocationRequest.PRIORITY_HIGH_ACCURACY && !gps) ok = false;
        // Unlike Play services, whose resolution shows an in-app dialog to turn location on, this
        // resolution opens the system location settings screen, and the request's alwaysShow flag
        // is ignored.
        Status status = ok ? new Status(LocationSettingsStatusCodes.SUCCESS)
                : new Status(LocationSettingsStatusCodes.RESOLUTION_REQUIRED, "location settings are not satisfied",
                        PendingIntent.getActivity(context, 0, new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), PendingIntent.FLAG_IMMUTABLE));
        return PendingResults.immediatePendingResult(new LocationSettingsResult(status));
    }
}
