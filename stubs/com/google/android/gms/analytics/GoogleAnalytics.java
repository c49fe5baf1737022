/*
 * Stand-in for the Google Analytics service, which no reachable registry serves. Trackers are
 * configured from the app's tracker XML and write their hits to the device log.
 */
package com.google.android.gms.analytics;

import android.content.Context;
import android.content.res.XmlResourceParser;

import org.xmlpull.v1.XmlPullParser;

public class GoogleAnalytics {

    private final Context mContext;

    private GoogleAnalytics(Context context) {
        mContext = context;
    }

    public static GoogleAnalytics getInstance(Context context) {
        return new GoogleAnalytics(context.getApplicationContext());
    }

    /**
     * Reads the trackingId attribute of the first element of the given XML resource.
     */
    public Tracker newTracker(int configResId) {
        try (XmlResourceParser parser = mContext.getResources().getXml(configResId)) {
            while (parser.next() != XmlPullParser.START_TAG) {
            }
            return new Tracker(parser.getAttributeValue(null, "trackingId"));
        } catch (Exception e) {
            throw new IllegalArgumentException("unreadable tracker settings " + configResId, e);
        }
    }
}
