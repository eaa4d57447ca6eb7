// Stand-in for fused location's LocationCallback (play-services-location is not in the build).
package com.google.android.gms.location;

/**
 * No onLocationAvailability here, unlike the real callback.
 */
public abstract class LocationCallback {
    /** Called with each batch of fixes; the base class keeps nothing. */
    public void onLocationResult(LocationResult result) {}
}
