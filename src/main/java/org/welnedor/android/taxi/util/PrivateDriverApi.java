/*
 * Builds the driver profile path by appending /driver to the shared v5 base string APIv5.API_V5.
 */
package org.welnedor.android.taxi.util;

/**
 * v5 endpoints of the signed-in driver; the driver is the one the bearer token names.
 */
public class PrivateDriverApi {

    /** GET: the driver's own profile (404 when not registered yet). */
    public static String driverProfile() {
        return APIv5.API_V5 + "/driver";
    }
}
