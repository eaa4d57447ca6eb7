/*
 * Carries a passenger Location. toString prints it through Location's own text form, or null.
 */
package org.welnedor.android.taxi.event;

import android.location.Location;

public class PassengerLocationEvent {
    public Location location;

    public PassengerLocationEvent(Location location) {
        this.location = location;
    }

    @Override
    public String toString() {
        return "PassengerLocationEvent [location=" + location + "]";
    }
}
