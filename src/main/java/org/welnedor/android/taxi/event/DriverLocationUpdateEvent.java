/*
 * A Location subclass whose constructor copies every field of the given location.
 */
package org.welnedor.android.taxi.event;

import android.location.Location;

public class DriverLocationUpdateEvent extends Location {
    public DriverLocationUpdateEvent(Location location) {
        super(location);
    }
}
