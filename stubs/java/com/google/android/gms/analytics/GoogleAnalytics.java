// Stand-in for com.google.android.gms.analytics.GoogleAnalytics (play-services-analytics, of which Maven
// Central serves only the POM): a plain entry point that hands out trackers and sends nothing.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }

    /**
     * Does nothing here; the library sends queued hits at once.
     */
    public void dispatchLocalHits() {
    }
}
