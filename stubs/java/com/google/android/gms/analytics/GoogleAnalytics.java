// Stand-in for Google Analytics v4: the real SDK sends hits to Google's servers, which aren't
// reachable here; this one logs them.
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class GoogleAnalytics {
    static final String TAG = "GoogleAnalytics";

    private GoogleAnalytics() {
    }

    public static GoogleAnalytics getInstance(Context context) {
        return new GoogleAnalytics();
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }

    public void reportActivityStart(Activity activity) {
        Log.i(TAG, "activity start " + activity.getClass().getName());
    }
}
