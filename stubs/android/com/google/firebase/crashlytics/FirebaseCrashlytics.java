// Stand-in for Firebase Crashlytics (a crash-reporting service with no backend here): keeps the log on the device's log.
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void log(String message) {
        Log.i("Crashlytics", message);
    }

    public void recordException(Throwable throwable) {
        // Only written to logcat; nothing is sent or kept.
        Log.e("Crashlytics", "non-fatal", throwable);
    }
}
