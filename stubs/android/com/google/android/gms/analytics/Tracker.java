// Stand-in for Google Analytics' tracker: logs the hits it is sent (none in a dry run), sends them nowhere.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Tracker {
    private final GoogleAnalytics analytics;
    private final Map<String, String> fields = new HashMap<>();

    Tracker(GoogleAnalytics analytics, String trackingId) {
        this.analytics = analytics;
        fields.put("&tid", trackingId);
    }

    public void setScreenName(String screenName) {
        fields.put("&cd", screenName);
    }

    /**
     * Only the tracking id and the screen name are merged into each hit. The real send also adds
     * fields such as the client id.
     */
    public void send(Map<String, String> hit) {
        if (analytics.dryRun) return;
        Map<String, String> sent = new HashMap<>(fields);
        sent.putAll(hit);
        Log.v("GAv4", "hit " + sent);
    }
}
