/*
 * Holds a shared status code constant: 404 means profile not found.
 */
package org.welnedor.android.taxi.util;

public interface StatusCode {
    int PROFILE_NOT_FOUND = 404;
}
