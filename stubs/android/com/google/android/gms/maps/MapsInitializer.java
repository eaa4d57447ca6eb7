// Stand-in for the Maps SDK's MapsInitializer (play-services-maps is not in the build).
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
    private static Context appContext;

    private MapsInitializer() {}

    /**
     * Void here, but the real one returns a code.
     */
    public static synchronized void initialize(Context context) {
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /** The context given to initialize, or null before it. */
    public static synchronized Context context() { return appContext; }
}
