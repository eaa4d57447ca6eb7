// Stand-in for fused location's LocationResult (play-services-location is not in the build).
package com.google.android.gms.location;

import android.location.Location;

import java.util.Collections;
import java.util.List;

public final class LocationResult {
    private final List<Location> locations;

    LocationResult(List<Location> locations) { this.locations = Collections.unmodifiableList(locations); }

    /**
     * There is no getLocations here, unlike the real LocationResult.
     */
    public Location getLastLocation() { return locations.isEmpty() ? null : locations.get(locations.size() - 1); }
}
