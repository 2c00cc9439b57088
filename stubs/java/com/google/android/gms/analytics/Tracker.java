// Stand-in for com.google.android.gms.analytics.Tracker (play-services-analytics, not served by Maven
// Central): keeps the screen name and logs each hit instead of sending it.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {

    private final String trackingId;
    private String screenName;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    /**
     * The hit is logged as given, with no tracker fields merged in as the library does.
     */
    public void send(Map<String, String> hit) {
        Log.d("GoogleAnalytics", trackingId + " " + screenName + " " + hit);
    }
}
