// Stand-in for Google Analytics' GoogleAnalytics: hands out trackers.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (null == instance) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /**
     * Ignores the tracking id, unlike the library.
     */
    public Tracker newTracker(String trackingId) {
        return new Tracker();
    }
}
