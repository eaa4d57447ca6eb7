/*
 * Formats a location's coordinates as one line of text. Locale.US keeps the decimal separator a
 * dot whatever the device language, so 25.0478, 121.517 becomes "25.047800, 121.517000".
 */
package org.welnedor.util;

import android.location.Location;

import java.util.Locale;

/**
 * Location text for logs and the driver screens.
 */
public class LocationUtils {

    /** "lat, lng" with six decimals (about 0.1 m), or "" when there is no location yet. */
    public static String getLatLng(Location location) {
        if (location == null) {
            return "";
        }
        return String.format(Locale.US, "%.6f, %.6f", location.getLatitude(), location.getLongitude());
    }
}
