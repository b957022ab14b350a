/*
 * Stand-in for Google Analytics' hit builders (an analytics service, not rebuilt here): each
 * builds the hit as a plain map for Tracker.send.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

	static final String KIND = "kind";
	static final String CATEGORY = "category";
	static final String ACTION = "action";

	public static class AppViewBuilder {
		public Map<String, String> build() {
			Map<String, String> hit = new HashMap<String, String>();
			hit.put(KIND, "screenview");
			return hit;
		}
	}

	public static class EventBuilder {
		private final Map<String, String> mHit = new HashMap<String, String>();

		public EventBuilder setCategory(String category) {
			mHit.put(CATEGORY, category);
			return this;
		}

		public EventBuilder setAction(String action) {
			mHit.put(ACTION, action);
			return this;
		}

		public Map<String, String> build() {
			Map<String, String> hit = new HashMap<String, String>(mHit);
			hit.put(KIND, "event");
			return hit;
		}
	}
}
