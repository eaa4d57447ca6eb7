/*
 * Builds the passenger profile path by appending /user to the shared v5 base string APIv5.API_V5.
 */
package org.welnedor.android.taxi.util;

/**
 * v5 endpoints of the signed-in passenger; the user is the one the bearer token names.
 */
public class PrivateApi {

    /** GET: the passenger's own profile (404 or {} when not registered yet). */
    public static String userProfile() {
        return APIv5.API_V5 + "/user";
    }
}
