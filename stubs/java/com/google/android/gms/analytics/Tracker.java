// Stand-in for Google Analytics v4's tracker (see GoogleAnalytics): send logs the hit.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
    private final String trackingId;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    /**
     * Nothing is tracked automatically here.
     */
    public void enableAutoActivityTracking(boolean enabled) {
    }

    /**
     * No advertising id is collected here.
     */
    public void enableAdvertisingIdCollection(boolean enabled) {
    }

    public void send(Map<String, String> params) {
        Log.i(GoogleAnalytics.TAG, "hit for " + trackingId + ": " + params);
    }
}
