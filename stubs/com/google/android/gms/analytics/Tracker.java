/*
 * Stand-in for a Google Analytics tracker (an analytics service, not rebuilt here): send writes
 * the hit to the log and sends nothing anywhere.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {

	private final String mTrackingId;
	private String mScreenName;

	Tracker(String trackingId) {
		mTrackingId = trackingId;
	}

	public void setScreenName(String screenName) {
		mScreenName = screenName;
	}

	public void send(Map<String, String> hit) {
		Log.i("Analytics", "hit tracker: " + mTrackingId + " screen: " + mScreenName
				+ " kind: " + hit.get(HitBuilders.KIND) + " category: " + hit.get(HitBuilders.CATEGORY)
				+ " action: " + hit.get(HitBuilders.ACTION));
	}
}
