package com.tm.usage;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tm.AppTest;
import com.tm.monitoring.CDRData;
import com.tm.monitoring.TMService;
import com.tm.prefs.local.LocalPreferences;
import com.tm.view.R;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Calendar;

/** The Usage screen, with the totals against the plan, the top apps, voice and SMS. */
public class UsageTest extends AppTest {

	@After
	public void runningClock() {
		DeviceUsage.realClock();
	}

	@Test
	public void usageShowsTotalsAgainstThePlanTopAppsVoiceAndSms() {
		acceptEula();
		DeviceUsage.boot();
		TMService service = startService();
		DeviceUsage.mobile(3 << 20, 1 << 20);
		DeviceUsage.wifi(2 << 20, 0);
		DeviceUsage.record(CDRData.CDR_TYPE_CALL_ATTEMPT, CDRData.CDR_DIR_OUT, 2);
		DeviceUsage.record(CDRData.CDR_TYPE_CALL_DUR, CDRData.CDR_DIR_OUT, 125);
		DeviceUsage.record(CDRData.CDR_TYPE_SMS, CDRData.CDR_DIR_OUT, 3);
		DeviceUsage.record(CDRData.CDR_TYPE_SMS, CDRData.CDR_DIR_IN, 2);
		DeviceUsage.alarmTick(service);

		UsageActivity usage = Robolectric.buildActivity(UsageActivity.class).setup().get();
		assertEquals("4 MB / 5 GB", text(usage, R.id.txt_data_usage1));
		assertEquals("2:05  / 120:00 [min:sec] ", text(usage, R.id.txt_voice_usage1));
		assertEquals("Sent 3 / Received 2", text(usage, R.id.txt_sms_usage1));
		View topApp = ((ViewGroup) usage.findViewById(R.id.debug)).getChildAt(0);
		assertEquals("系统流量", text(topApp, R.id.txt_usage_bar1));
		assertEquals("100 % ", text(topApp, R.id.txt_usage_bar2));

		((View) usage.findViewById(R.id.wifi_text).getParent()).performClick();
		assertEquals("2 MB", text(usage, R.id.txt_data_usage1));
		topApp = ((ViewGroup) usage.findViewById(R.id.debug)).getChildAt(0);
		assertEquals("100 % ", text(topApp, R.id.txt_usage_bar2));

		// the rows lead on: the app's arrow and the Details link are tapped
		topApp.findViewById(R.id.arrow).performClick();
		Intent details = next();
		assertEquals(UsageAppDetailsActivity.class.getName(), details.getComponent().getClassName());
		assertEquals("6", details.getStringExtra(UsageAppDetailsActivity.PKG_NAME));
		ArrayList<View> links = new ArrayList<View>();
		usage.findViewById(R.id.usage_view_anchor).findViewsWithText(links, "Details", View.FIND_VIEWS_WITH_TEXT);
		links.get(0).performClick();
		Intent stats = next();
		assertEquals(UsageStatsActivity.class.getName(), stats.getComponent().getClassName());
		assertEquals(0, stats.getIntExtra("VIEW_TYPE", -1));
	}

	/** month or day: the figures, the plan they are held against and the part of the period gone */
	@Test
	public void aggregationPeriodPicksTheFiguresAndThePlan() {
		acceptEula();
		DeviceUsage.boot();
		startService();
		DeviceUsage.mobile(3 << 20, 1 << 20);
		DeviceUsage.clockAt(2024, Calendar.MARCH, 10, 14, 33, 27);
		DeviceUsage.record(DeviceUsage.at(Calendar.MARCH, 10, 9, 0), CDRData.CDR_TYPE_CALL_DUR, CDRData.CDR_DIR_OUT, 61);
		DeviceUsage.record(DeviceUsage.at(Calendar.MARCH, 10, 9, 0), CDRData.CDR_TYPE_SMS, CDRData.CDR_DIR_OUT, 3);
		DeviceUsage.record(DeviceUsage.at(Calendar.MARCH, 1, 0, 0), CDRData.CDR_TYPE_CALL_DUR, CDRData.CDR_DIR_OUT, 600);
		DeviceUsage.record(DeviceUsage.at(Calendar.MARCH, 1, 0, 0), CDRData.CDR_TYPE_SMS, CDRData.CDR_DIR_OUT, 4);
		LocalPreferences.getSharedPreferences().edit().putLong("PREF_TRAFFICLIMIT_DAY", 100 << 20).putLong("PREF_VOICELIMIT_DAY", 30)
				.putLong("PREF_SMSLIMIT_DAY", 10).commit();

		UsageActivity month = Robolectric.buildActivity(UsageActivity.class).setup().get();
		assertEquals("(Monthly)", text(month, R.id.data_usage_period_txt));
		assertEquals("4 MB / 5 GB", text(month, R.id.txt_data_usage1));
		assertEquals("30.99 % of the billing period elapsed", text(month, R.id.txt_data_usage2));
		assertEquals("11 / 120 [min] ", text(month, R.id.txt_voice_usage1));
		assertEquals("Sent 7 / Received 0", text(month, R.id.txt_sms_usage1));

		LocalPreferences.getSharedPreferences().edit().putString("PREF_TRAFFIC_AGGREGATION", "1").putString("PREF_VOICE_AGGREGATION", "1")
				.putString("PREF_SMS_AGGREGATION", "1").commit();
		UsageActivity day = Robolectric.buildActivity(UsageActivity.class).setup().get();
		assertEquals("(Daily)", text(day, R.id.data_usage_period_txt));
		assertEquals("4 MB / 100 MB", text(day, R.id.txt_data_usage1));
		assertEquals("60.66 % of the billing period elapsed", text(day, R.id.txt_data_usage2));
		assertEquals("1:01  / 30:00 [min:sec] ", text(day, R.id.txt_voice_usage1));
		assertEquals("Sent 3 / Received 0", text(day, R.id.txt_sms_usage1));
	}

	/** a plan without limits (0) shows the usage, with no part of a plan used */
	@Test
	public void zeroLimitsStillShowTheUsage() {
		acceptEula();
		DeviceUsage.boot();
		startService();
		LocalPreferences.getSharedPreferences().edit().putLong("PREF_TRAFFICLIMIT_MONTH", 0).putLong("PREF_VOICELIMIT_MONTH", 0)
				.putLong("PREF_SMSLIMIT_MONTH", 0).commit();
		UsageActivity usage = Robolectric.buildActivity(UsageActivity.class).setup().get();
		assertEquals("Sent 0 / Received 0", text(usage, R.id.txt_sms_usage1));
	}

	static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	static Intent next() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}
}
