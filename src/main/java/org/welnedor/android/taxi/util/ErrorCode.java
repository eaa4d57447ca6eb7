/*
 * Holds an error code constant whose string value equals its name.
 */
package org.welnedor.android.taxi.util;

public interface ErrorCode {

    String DRIVER_AND_USER_IS_THE_SAME = "DRIVER_AND_USER_IS_THE_SAME";
}
