/*
 * Application subclass that, at process start, stores itself in a static field, starts
 * Crashlytics, sends a new-session app view hit through a lazily created Analytics tracker and
 * initializes UserVoice. getInstance and getContext return the stored object, so they only work
 * once onCreate has run; before that getContext throws a NullPointerException.
 */
package com.evvavel.berrysearch;

import android.app.Application;
import android.content.Context;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.uservoice.uservoicesdk.Config;
import com.uservoice.uservoicesdk.UserVoice;

/**
 * Application object extended to start GA and Crashlytics
 * and initialize UserVoice.
 * 
 */
public class BerryApplication extends Application {

	private static BerryApplication mInstance = null;

	private static Tracker mTracker = null;

	public static BerryApplication getInstance() {
		return mInstance;
	}

	public static Context getContext() {
		return mInstance.getApplicationContext();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Assigned first, so code run during the rest of startup can already reach the instance.
		mInstance = this;
		Crashlytics.start(this);
		getTracker().send(new HitBuilders.AppViewBuilder().setNewSession().build());

		Config config = new Config("feedback.example");
		UserVoice.init(config, this);

	}

	/**
	 * Lazy initialize the Tracker.
	 * 
	 * @return Tracker
	 */
	synchronized Tracker getTracker() {
		if (mTracker == null) {
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
			// The first call builds the tracker from the XML resource; later calls return the same
			// object, and synchronized keeps two threads from each creating one.
			mTracker = analytics.newTracker(R.xml.apptracker);
		}
		return mTracker;
	}

}
