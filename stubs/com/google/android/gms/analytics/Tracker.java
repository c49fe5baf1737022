/*
 * Stand-in for the Google Analytics tracker: a hit is written to the device log, not sent.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {

    private final String mTrackingId;

    Tracker(String trackingId) {
        mTrackingId = trackingId;
    }

    public void send(Map<String, String> params) {
        Log.d("Analytics", mTrackingId + " " + params);
    }
}
