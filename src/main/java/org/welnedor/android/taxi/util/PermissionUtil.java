/*
 * Answers whether the app may use location and may post notifications. Each answer comes from
 * ContextCompat.checkSelfPermission, and a version switch covers Android releases that have no
 * notification permission.
 */
package org.welnedor.android.taxi.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

/**
 * Run-time permission checks.
 */
public class PermissionUtil {

    /** True when fine or coarse location is granted. */
    public static boolean hasLocationPermissions(Context context) {
        // Either grant is enough, so a person who allowed only approximate location still passes.
        return isGranted(context, android.Manifest.permission.ACCESS_FINE_LOCATION)
                || isGranted(context, android.Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** API 33+: POST_NOTIFICATIONS is granted; before that: notifications are not turned off. */
    public static boolean hasNotificationPermissions(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return isGranted(context, android.Manifest.permission.POST_NOTIFICATIONS);
        }
        // Below API 33 there is no notification permission to check, so the app-level
        // notifications switch decides.
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    private static boolean isGranted(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
