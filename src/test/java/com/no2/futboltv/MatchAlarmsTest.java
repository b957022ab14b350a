/*
 * Drives match alarms as the engine does, through NativeLib's custom methods named by string, and
 * checks the stored rows, the alarm scheduled with the shadow AlarmManager, the notification a
 * fired alarm posts, and the removal of past alarms on resume.
 */
package com.no2.futboltv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import es.no2.shinobit.NativeLib;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class MatchAlarmsTest {

	/**
	 * Fields split by #: year*month*day*hour*minute with a 1-based month (5 schedules May), a
	 * number, the two teams split by *, the text shown after empieza en, and a last field that
	 * exists reports back, here 2.
	 */
	private static final String ALARM = "2099*5*1*20*45#7#Real Madrid*Barcelona#21:00 en La 1#2";

	private ActivityController<FutbolTVActivity> controller;
	private FutbolTVActivity activity;
	private ShadowAlarmManager alarms;

	@Before
	public void launch() {
		// The controller is kept so a test can pause and resume this same activity.
		controller = Robolectric.buildActivity(FutbolTVActivity.class).setup();
		activity = controller.get();
		alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
	}

	/** What the engine does: call_custom_method_void posts to the main thread. */
	private static void engineCalls(String method, String alarm) {
		NativeLib.call_custom_method_void(method, alarm);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Returns the stored last field of the matching alarm, or 0 when none matches.
	 */
	private static String exists(String alarm) {
		return NativeLib.call_custom_method_string("alarmOfLocalNotificationExist", alarm);
	}

	@Test
	public void createExistsAndRemoveThroughTheEngine() {
		engineCalls("createLocalNotification", ALARM);

		assertEquals("2", exists(ALARM));
		ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		Calendar at = Calendar.getInstance();
		at.set(2099, Calendar.MAY, 1, 20, 45, 0);
		// Compared in whole seconds, since set leaves the current milliseconds in the Calendar.
		assertEquals(at.getTimeInMillis() / 1000, alarm.getTriggerAtMs() / 1000);
		// The alarm's PendingIntent targets AlarmReceiver and carries both teams and the text as
		// extras.
		Intent fired = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(AlarmReceiver.class.getName(), fired.getComponent().getClassName());
		assertEquals("Real Madrid", fired.getStringExtra("teamA"));
		assertEquals("Barcelona", fired.getStringExtra("teamB"));
		assertEquals("21:00 en La 1", fired.getStringExtra("when"));

		// Removal drops both the stored row and the scheduled alarm.
		engineCalls("removeLocalNotification", ALARM);

		assertEquals("0", exists(ALARM));
		assertTrue(alarms.getScheduledAlarms().isEmpty());
	}

	@Test
	public void aFiredAlarmPostsTheMatchNotification() {
		engineCalls("createLocalNotification", ALARM);
		ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		// nid from the alarm's intent is the id the notification is posted under; -1 would mean it
		// was absent.
		int nid = shadowOf(alarm.operation).getSavedIntent().getIntExtra("nid", -1);

		// Firing sends the intent to AlarmReceiver; idling lets it run before the notification is
		// looked up.
		alarms.fireAlarm(alarm);
		shadowOf(Looper.getMainLooper()).idle();

		Notification notification = shadowOf((NotificationManager) activity
				.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(nid);
		assertEquals("Fútbol TV - el partido comienza", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Real Madrid VS Barcelona empieza en 21:00 en La 1",
				notification.extras.getString(Notification.EXTRA_TEXT));
		assertEquals("Comienza el partido", notification.extras.getString(Notification.EXTRA_TITLE_BIG));
		assertEquals(Arrays.asList("En 21:00 en La 1", "Real Madrid", "VS", "Barcelona"),
				Arrays.asList(notification.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)));
		assertEquals("android.resource://com.no2.futboltv/" + R.raw.notify, notification.sound.toString());
		assertEquals(R.drawable.ic_stat_ball, notification.getSmallIcon().getResId());
		assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(FutbolTVActivity.class.getName(), tap.getComponent().getClassName());
	}

	@Test
	public void theKeyIgnoresTimeTextAndType() {
		engineCalls("createLocalNotification", ALARM);

		// A different date, text and last field still match and report the stored 2, but changing
		// the number or swapping the teams does not, so the key is the number plus the teams in
		// order.
		assertEquals("2", exists("2100*1*2*10*00#7#Real Madrid*Barcelona#otro texto#1"));
		assertEquals("0", exists("2099*5*1*20*45#8#Real Madrid*Barcelona#21:00 en La 1#2"));
		assertEquals("0", exists("2099*5*1*20*45#7#Barcelona*Real Madrid#21:00 en La 1#2"));
	}

	@Test
	public void tooFewFieldsSetNoAlarmButKeepTheRow() {
		// With only the date and number no alarm is scheduled, yet AlarmDataSource shows the
		// string stored as one row.
		engineCalls("createLocalNotification", "2099*5*1*20*45#7");

		assertTrue(alarms.getScheduledAlarms().isEmpty());
		FutbolTVActivity.AlarmDataSource stored = new FutbolTVActivity.AlarmDataSource(activity);
		stored.open();
		List<FutbolTVActivity.Alarm> rows = stored.getAllAlarms();
		assertEquals(1, rows.size());
		assertEquals("2099*5*1*20*45#7", rows.get(0).getAlarm());
	}

	@Test
	public void resumeDropsAlarmsWhoseTimeHasPassed() {
		String past = "2001*5*1*20*45#3#Betis*Sevilla#Ayer#1";
		engineCalls("createLocalNotification", past);
		engineCalls("createLocalNotification", ALARM);
		assertEquals("1", exists(past));

		// Pause then resume removes the 2001 alarm and keeps the 2099 one.
		controller.pause().resume();

		assertEquals("0", exists(past));
		assertEquals("2", exists(ALARM));
	}
}
