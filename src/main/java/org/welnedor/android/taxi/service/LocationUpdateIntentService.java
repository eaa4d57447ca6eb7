/*
 * Receives location updates delivered as intents and republishes each one as a sticky
 * DriverLocationUpdateEvent on the default EventBus.
 */
package org.welnedor.android.taxi.service;

import android.app.IntentService;
import android.content.Intent;
import android.location.Location;
import android.util.Log;

import de.greenrobot.event.EventBus;

import org.welnedor.android.taxi.event.DriverLocationUpdateEvent;

public class LocationUpdateIntentService extends IntentService {
    private static final String TAG = LocationUpdateIntentService.class.getSimpleName();

    public LocationUpdateIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Location location = (Location) intent.getParcelableExtra("com.google.android.location.LOCATION");
        Log.d(TAG, location.toString());

        DriverLocationUpdateEvent event = new DriverLocationUpdateEvent(location);
        // Sticky posting keeps the latest location, so subscribers that register later still
        // receive it.
        EventBus.getDefault().postSticky(event);
    }
}
