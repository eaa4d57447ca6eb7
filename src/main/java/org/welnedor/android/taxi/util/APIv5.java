/*
 * Builds absolute URL strings for the version 5 login and signup endpoints. It uses the same
 * MessageFormat-based format and prefixing scheme as the version 4 builder, but with its own base
 * constant.
 */
package org.welnedor.android.taxi.util;

import java.text.MessageFormat;
import java.util.Locale;

public class APIv5 {

    public static final String API_V5 = "https://api.example/api/v5";

    public static String format(String s, String... args) {
        MessageFormat form = new MessageFormat(s, Locale.ROOT);
        return form.format(args);
    }

    /**
     * None of the current paths contains placeholders.
     */
    private static String v5(String subPath, String... args) {
        return format(API_V5 + subPath, args);
    }

    // User APIs
    public static String userLogin() {
        return v5("/user/login");
    }

    public static String userSignup() {
        return v5("/user/signup");
    }

    // Driver APIs
    public static String driverLogin() {
        return v5("/driver/login");
    }

    public static String driverSignup() {
        return v5("/driver/signup");
    }
}
