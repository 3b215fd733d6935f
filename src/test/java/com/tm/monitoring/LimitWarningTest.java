/*
 * Checks the usage limits of the plan. Counters are moved forward and the service takes its
 * sample. The test then records the warning types the core hands to a listener, the reached
 * markers it stores and the notifications it shows. Helpers write the plan into the preferences,
 * feed calls and SMS through PhoneStore and set the device's byte counters. A limit warns once per
 * period, so later usage in the same period adds nothing to the recorded list.
 */
package com.tm.monitoring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.CallLog;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.tm.AppTest;
import com.tm.debug.IndoorOutdoorActivity;
import com.tm.prefs.local.LocalPreferences;
import com.tm.prefs.local.SettingsActivity;
import com.tm.view.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTrafficStats;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Limit warnings of the plan by day, week, month and custom period; the question after a call. */
public class LimitWarningTest extends AppTest {

	/**
	 * Marks a period without a limit in plan, and an unset marker in assertReached, where it
	 * matches the -1 default read from the preferences.
	 */
	static final long NONE = -1;

	@Test
	public void endedCallAsksIndoorOrOutdoor() {
		PhoneStore.install();
		acceptEula();
		startService();

		call(CallLog.Calls.OUTGOING_TYPE, 65);

		// Index 0 of the call counters holds the outgoing call just made.
		assertEquals(1, TMMonitor.getNumOfCalls()[0]);
		// The question activity is started from the application, so started() drains the
		// application's queue until it finds it.
		Intent question = started(IndoorOutdoorActivity.class);
		assertNotNull(question);
		Activity dialog = Robolectric.buildActivity(IndoorOutdoorActivity.class, question).setup().get();
		dialog.findViewById(R.id.indoor).performClick();
		assertTrue(dialog.isFinishing());
	}

	@Test
	public void trafficLimitsWarnOncePerPeriod() {
		acceptEula();
		// Baseline counters before the start: 1000 received plus 100 sent, 1100 bytes.
		mobileBytes(1000, 100);
		TMService service = startService();
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		// Limits of 4000 bytes for the day, month and custom period, and a week limit too high to
		// reach.
		plan("TRAFFIC", "", 4000, 100000000, 4000, 4000);
		List<Integer> warnings = warnings();

		// Usage since the start is 5000 + 600 − 1100 = 4500 bytes. That is over the 4000 limits of
		// the day, month and custom period but not over the week's, hence three warnings and a
		// week marker that stays NONE.
		mobileBytes(5000, 600);
		Background.alarm(service);
		assertEquals(Arrays.asList(2, 1, 4), warnings);
		assertReached("TRAFFIC", Calendar.DAY_OF_MONTH, NONE, Calendar.MONTH, Calendar.MONTH);
		// the status bar shows the day's warning; tapping it opens the data plan in the settings
		Notification day = notification(TMConstants.WARNING_TRAFFIC_DAILY);
		assertEquals("Data limit", day.extras.getString(Notification.EXTRA_TITLE));
		// 4500 bytes divided by 1024 give the 4.39 KB in the text.
		assertEquals("Daily limit reached: 4.39 KB", day.extras.getString(Notification.EXTRA_TEXT));
		Intent open = shadowOf(day.contentIntent).getSavedIntent();
		assertEquals(SettingsActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(SettingsActivity.LAUNCH_DATA, open.getIntExtra(SettingsActivity.LAUNCH_MODE, 0));
		Robolectric.buildActivity(SettingsActivity.class, open).setup();
		ShadowLooper.idleMainLooper();
		assertEquals("Data plan", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title)).getText().toString());

		// Another 4500 bytes fall in the same periods. Every reached limit has already warned, so
		// the list keeps three entries.
		mobileBytes(9000, 1100);
		Background.alarm(service);
		assertEquals(Arrays.asList(2, 1, 4), warnings);
	}

	@Test
	public void voiceLimitsWarnOncePerPeriod() {
		PhoneStore.install();
		acceptEula();
		startService();
		// Limits of 1 for the day, week and month and 100 for the custom period; the 65 s call
		// passes the first three only.
		plan("VOICE", "_VOICE", 1, 1, 1, 100);
		List<Integer> warnings = warnings();

		call(CallLog.Calls.OUTGOING_TYPE, 65);
		// month, day, week; then the call end
		assertEquals(Arrays.asList(6, 5, 7, 15), warnings);
		assertReached("VOICE", Calendar.DAY_OF_MONTH, Calendar.WEEK_OF_YEAR, Calendar.MONTH, NONE);
		// The 65 s call appears as 01:05.
		assertEquals("Weekly limit reached: 01:05", notification(TMConstants.WARNING_VOICE_WEEKLY).extras.getString(Notification.EXTRA_TEXT));
		assertEquals(SettingsActivity.LAUNCH_VOICE, shadowOf(notification(TMConstants.WARNING_VOICE_WEEKLY).contentIntent).getSavedIntent().getIntExtra(SettingsActivity.LAUNCH_MODE, 0));

		// 65 + 30 = 95 stays under the custom limit of 100, so only the call-end type 15 is added.
		call(CallLog.Calls.OUTGOING_TYPE, 30);
		assertEquals(Arrays.asList(6, 5, 7, 15, 15), warnings);
		// a missed call counts as a failed incoming call
		call(CallLog.Calls.MISSED_TYPE, 0);
		// Index 5 of the call counters receives the missed call.
		assertEquals(1, TMMonitor.getNumOfCalls()[5]);
	}

	@Test
	public void smsLimitsWarnOncePerPeriod() {
		PhoneStore.install();
		acceptEula();
		TMService service = startService();
		// Limits of 2 sent messages for the day, week and custom period, and 100 for the month.
		plan("SMS", "_SMS", 2, 2, 100, 2);
		List<Integer> warnings = warnings();

		long now = System.currentTimeMillis();
		PhoneStore.sms(2, now, "one");
		PhoneStore.sms(2, now, "two");
		// Type 1 is a received message, which the limits skip; only the two sent ones reach the
		// limit of 2.
		PhoneStore.sms(1, now, "received ones do not count");
		Background.alarm(service);
		// day, week, custom
		assertEquals(Arrays.asList(9, 11, 12), warnings);
		assertReached("SMS", Calendar.DAY_OF_MONTH, Calendar.WEEK_OF_YEAR, NONE, Calendar.MONTH);
		Notification custom = notification(TMConstants.WARNING_SMS_CUSTOM);
		assertEquals("SMS limit", custom.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Limit of the period reached: 2", custom.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(SettingsActivity.LAUNCH_SMS, shadowOf(custom.contentIntent).getSavedIntent().getIntExtra(SettingsActivity.LAUNCH_MODE, 0));

		// A third sent message in the same periods adds no warning, since each reached limit has
		// already warned.
		PhoneStore.sms(2, System.currentTimeMillis(), "three");
		Background.alarm(service);
		assertEquals(Arrays.asList(9, 11, 12), warnings);
	}

	/** the notification the app shows in the status bar under this id */
	static Notification notification(int id) {
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(nm).getNotification(id);
		assertNotNull("no notification " + id, notification);
		return notification;
	}

	/** the first activity started as cls since the last look */
	static Intent started(Class<?> cls) {
		Intent intent;
		// Each call takes an intent off the queue, so activities started before the match are
		// dropped and a later call sees only newer starts. The method returns null once the queue
		// is empty.
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			if (cls.getName().equals(intent.getComponent().getClassName())) {
				return intent;
			}
		}
		return null;
	}

	/** a call as the phone makes it: off hook, logged, hung up; the service reads it 5.5 s later */
	static void call(int type, int seconds) {
		TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
		// Off hook followed by idle is the state change the service reacts to. The log entry,
		// dated a second back, is written in between so it is there when the service reads the
		// log.
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		PhoneStore.call(type, System.currentTimeMillis() - 1000, seconds, "0301234567");
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
		// Six seconds of shadow clock cover the service's 5.5 s delay before it reads the call
		// log.
		ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
	}

	/** the device's counters since boot */
	static void mobileBytes(int rx, int tx) {
		// Total and mobile counters are set to the same values, so all traffic counts as mobile.
		ShadowTrafficStats.setMobileRxBytes(rx);
		ShadowTrafficStats.setMobileTxBytes(tx);
		ShadowTrafficStats.setTotalRxBytes(rx);
		ShadowTrafficStats.setTotalTxBytes(tx);
	}

	/**
	 * the plan as the setup assistant stores it; the month starts on the 1st, the week and the
	 * custom period (7 days) today; NONE leaves a period without limit
	 */
	static void plan(String kind, String suffix, long day, long week, long month, long custom) {
		Calendar today = Calendar.getInstance();
		SharedPreferences.Editor edit = LocalPreferences.getSharedPreferences().edit();
		String[] periods = { "DAY", "WEEK", "MONTH", "CUSTOM" };
		long[] limits = { day, week, month, custom };
		for (int i = 0; i < 4; i++) {
			// Each period gets an enabled flag, false for NONE, and its limit value, under keys
			// built from kind and period such as PREF_TRAFFICLIMIT_DAY_ENABLED.
			edit.putBoolean("PREF_" + kind + "LIMIT_" + periods[i] + "_ENABLED", limits[i] != NONE);
			edit.putLong("PREF_" + kind + "LIMIT_" + periods[i], limits[i]);
		}
		edit.putInt("PREF_STARTDAY_MONTH" + suffix, 1);
		// Calendar counts the days of the week from 1 for Sunday. Subtracting 1 gives a start day
		// counted from 0 that falls on today.
		edit.putInt("PREF_STARTDAY_WEEK" + suffix, today.get(Calendar.DAY_OF_WEEK) - 1);
		edit.putInt("PREF_STARTDAY_CUSTOM" + suffix, today.get(Calendar.DAY_OF_MONTH));
		edit.putInt("PREF_NUMBERDAY_CUSTOM" + suffix, 7);
		// commit writes the values at once, so the service sees the plan on its next sample.
		edit.commit();
	}

	/** the warning types the core hands to its listeners, as a notification host gets them */
	static List<Integer> warnings() {
		List<Integer> warnings = new ArrayList<Integer>();
		// The listener receives the total and the warning type and keeps only the type; the
		// returned list fills as warnings arrive.
		TMCoreMediator.getInstance().addTrafficWarningListener((total, type) -> warnings.add(type));
		return warnings;
	}

	/** the reached markers kept in the preferences: the Calendar field of the period, or NONE */
	static void assertReached(String kind, long day, long week, long month, long custom) {
		SharedPreferences prefs = LocalPreferences.getSharedPreferences();
		Calendar now = Calendar.getInstance();
		String[] periods = { "DAY", "WEEK", "MONTH", "CUSTOM" };
		long[] fields = { day, week, month, custom };
		for (int i = 0; i < 4; i++) {
			// A marker holds the current value of the period's Calendar field. On the 14th of a
			// month a day marker is expected as 14, and NONE expects the -1 default, meaning no
			// marker.
			int expected = fields[i] == NONE ? -1 : now.get((int) fields[i]);
			assertEquals(kind + " " + periods[i], expected, prefs.getInt("PREF_" + kind + "LIMIT_" + periods[i] + "_REACHED", -1));
		}
	}
}
