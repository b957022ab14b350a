/*
 * Hands out one analytics tracker per TrackerName, built for PROPERTY_ID from the application's
 * GoogleAnalytics instance on first request and cached, so later requests for that name return the
 * same object.
 */
package com.no2.futboltv;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

/**
 * The application object: it keeps one analytics tracker per TrackerName, made on first use.
 */
public class FutbolTVApp extends Application {

	private static final String PROPERTY_ID = "YOUR_ANALYTICS_TRACKING_ID";

	public enum TrackerName {
		APP_TRACKER
	}

	private HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

	public synchronized Tracker getTracker(TrackerName trackerId) {
		// The method is synchronized, so two threads asking at once cannot each build a tracker
		// for the same name.
		if (!mTrackers.containsKey(trackerId)) {
			mTrackers.put(trackerId, GoogleAnalytics.getInstance(this).newTracker(PROPERTY_ID));
		}
		return mTrackers.get(trackerId);
	}
}
