/*
 * Holds a static debug-config entry point whose body is empty.
 */
package org.welnedor.android.taxi.util.log;

public class TimberUtil {
    public static void initDebugConfig(){}
}
