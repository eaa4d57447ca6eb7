// Stand-in for fused location's LocationRequest (play-services-location is not in the build).
package com.google.android.gms.location;

/**
 * Only two priorities, with no getters and no limits on the number of updates or on expiry, unlike
 * the real LocationRequest.
 */
public final class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    int priority = PRIORITY_BALANCED_POWER_ACCURACY;
    long interval = 60 * 60 * 1000L, fastestInterval = interval / 6;
    float smallestDisplacement;
    private boolean fastestSet;

    public static LocationRequest create() { return new LocationRequest(); }

    public LocationRequest setPriority(int priority) { this.priority = priority; return this; }

    public LocationRequest setInterval(long millis) {
        if (millis < 0) throw new IllegalArgumentException("invalid interval: " + millis);
        interval = millis;
        if (!fastestSet) fastestInterval = millis / 6;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        if (millis < 0) throw new IllegalArgumentException("invalid interval: " + millis);
        fastestSet = true;
        fastestInterval = millis;
        return this;
    }

    public LocationRequest setSmallestDisplacement(float meters) {
        if (meters < 0) throw new IllegalArgumentException("invalid displacement: " + meters);
        smallestDisplacement = meters;
        return this;
    }
}
