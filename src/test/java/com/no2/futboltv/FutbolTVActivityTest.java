/*
 * Launches FutbolTVActivity under Robolectric and checks what it leaves in the log and its views:
 * the banner and its ad request for phone or tablet, statistics the engine sends through NativeLib
 * reaching the app tracker, and the engine's time-zone, store and immersive-mode calls.
 */
package com.no2.futboltv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import es.no2.shinobit.NativeLib;

import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class FutbolTVActivityTest {

	/**
	 * Runs create, start and resume, then idles the main looper so work posted during startup has
	 * run before any check.
	 */
	private static FutbolTVActivity launch() {
		FutbolTVActivity activity = Robolectric.buildActivity(FutbolTVActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/**
	 * True only when a log line under tag has exactly this message; a partial match does not
	 * count.
	 */
	private static boolean logged(String tag, String message) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			if (item.msg.equals(message)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void launchShowsTheBannerWithThePhoneAdUnitAfterConsent() {
		FutbolTVActivity activity = launch();

		assertEquals(View.VISIBLE, activity.findViewById(R.id.banner_view).getVisibility());
		assertTrue(logged("MoPub", "loadAd ad unit: YOUR_MOPUB_AD_UNIT_ID"
				+ " keywords: sports,soccer,futbol,deportes,tv,football autorefresh: true"));
	}

	/**
	 * A 1600dp by 1000dp screen gets the tablet ad unit; at mdpi one dp is one pixel, so a 90dp
	 * banner has a layout height of 90.
	 */
	@Test
	@Config(qualifiers = "w1600dp-h1000dp-mdpi")
	public void aTenInchScreenGetsTheTabletAdUnitAt90dp() {
		FutbolTVActivity activity = launch();

		assertEquals(90, activity.findViewById(R.id.banner_view).getLayoutParams().height);
		assertTrue(logged("MoPub", "loadAd ad unit: YOUR_MOPUB_TABLET_AD_UNIT_ID"
				+ " keywords: sports,soccer,futbol,deportes,tv,football autorefresh: true"));
	}

	@Test
	public void engineStatisticsReachTheAppTracker() {
		FutbolTVActivity activity = launch();

		NativeLib.stats_pageview("portada");
		NativeLib.stats_log_event("alarma");
		shadowOf(Looper.getMainLooper()).idle();

		// The event hit still carries the screen portada set by the page view before it, with
		// category event and the logged name as its action.
		assertTrue(logged("Analytics", "hit tracker: YOUR_ANALYTICS_TRACKING_ID screen: portada"
				+ " kind: screenview category: null action: null"));
		assertTrue(logged("Analytics", "hit tracker: YOUR_ANALYTICS_TRACKING_ID screen: portada"
				+ " kind: event category: event action: alarma"));
		FutbolTVApp app = (FutbolTVApp) activity.getApplication();
		assertSame(app.getTracker(FutbolTVApp.TrackerName.APP_TRACKER),
				app.getTracker(FutbolTVApp.TrackerName.APP_TRACKER));
	}

	@Test
	public void engineAsksTheTimeZoneTheStoreAndImmersiveMode() {
		TimeZone before = TimeZone.getDefault();
		// Kolkata is UTC plus five and a half hours with no daylight saving, so getTimeZone
		// answers 5.5; finally puts the old default back so later tests keep their zone.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
		try {
			FutbolTVActivity activity = launch();
			assertEquals("5.5", NativeLib.call_custom_method_string("getTimeZone", ""));

			NativeLib.call_custom_method_void("appurl");
			NativeLib.call_custom_method_void("immersiveMode");
			shadowOf(Looper.getMainLooper()).idle();

			Intent store = shadowOf(activity).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, store.getAction());
			assertEquals("market://details?id=com.no2.futboltv", store.getDataString());
			// Only the three immersive bits are compared, so other flags on the decor view do not
			// matter.
			int hidden = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
					| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
			assertEquals(hidden, activity.getWindow().getDecorView().getSystemUiVisibility() & hidden);
		} finally {
			TimeZone.setDefault(before);
		}
	}
}
