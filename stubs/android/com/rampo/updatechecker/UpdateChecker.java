// Stand-in for rampo's Play Store update checker (not served; store unreachable): finds no update, shows nothing.
package com.rampo.updatechecker;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.rampo.updatechecker.store.Store;

import java.lang.ref.WeakReference;

public class UpdateChecker {
    private static WeakReference<Activity> activity = new WeakReference<>(null);
    private static Store store = Store.GOOGLE_PLAY;
    private static int successfulChecksRequired = 5, noticeIcon;

    public UpdateChecker(Activity activity) { UpdateChecker.activity = new WeakReference<>(activity); }

    public static void setStore(Store s) { store = s; }

    /** How many checks in a row must find a newer version before its notice (with the notice icon) is shown. */
    public static void setSuccessfulChecksRequired(int checks) { successfulChecksRequired = checks; }

    public static void setNoticeIcon(int drawable) { noticeIcon = drawable; }

    /** Compares the installed version with the store's: no listing is known here, so no newer version is found, the run of finding checks restarts and nothing is shown. */
    public static void start() {
        Activity a = activity.get();
        if (a == null) return;
        String pkg = a.getPackageName(), installed;
        try {
            installed = a.getPackageManager().getPackageInfo(pkg, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return;
        }
        a.getSharedPreferences("updatechecker-stand-in", Context.MODE_PRIVATE).edit()
                .putString("checked_version", installed).putInt("checks_finding_update", 0).apply();
        // The required check count and the notice icon only end up in this log line, since no
        // notice is ever shown.
        Log.i("UpdateChecker", "no newer version than " + installed + " at " + store.listing(pkg)
                + " (notice after " + successfulChecksRequired + " finding checks, icon " + noticeIcon + ")");
    }
}
