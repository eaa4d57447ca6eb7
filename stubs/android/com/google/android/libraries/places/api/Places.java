// Stand-in for the Places SDK entry (the served 6.x lacks what the code calls): notes initialization.
package com.google.android.libraries.places.api;

import android.content.Context;

public final class Places {
    private static String apiKey;

    private Places() {}

    public static synchronized void initialize(Context context, String key) {
        if (context == null || key == null || key.isEmpty()) throw new IllegalArgumentException("Places needs a context and an API key");
        apiKey = key;
    }

    public static synchronized boolean isInitialized() { return apiKey != null; }

    /** The stand-in needs no client object (searches go through Android's Geocoder); only checks the order of calls. */
    public static synchronized void createClient(Context context) {
        if (apiKey == null) throw new IllegalStateException("Places must be initialized first");
    }
}
