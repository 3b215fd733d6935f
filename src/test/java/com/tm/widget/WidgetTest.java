package com.tm.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.tm.AppTest;
import com.tm.monitoring.CDRData;
import com.tm.monitoring.TMCoreMediator;
import com.tm.prefs.local.LocalPreferences;
import com.tm.prefs.local.SettingsActivity;
import com.tm.speedtest.SpeedTestActivity;
import com.tm.usage.DeviceUsage;
import com.tm.usage.UsageActivity;
import com.tm.view.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;

/** The home-screen widgets, fed by the update broadcasts of the running monitor. */
@Config(shadows = WidgetTest.WidgetHost.class)
public class WidgetTest extends AppTest {

	static final int BLUE = 0xCC0D47A1;
	static final int GRAY = 0xCC424242;

	/**
	 * Android's widget service puts an update sent for a provider on every placed widget of that
	 * provider; Robolectric's manager keeps only updates sent for widget ids.
	 */
	@Implements(AppWidgetManager.class)
	public static class WidgetHost extends ShadowAppWidgetManager {
		@Implementation
		protected void updateAppWidget(ComponentName provider, RemoteViews views) {
			updateAppWidget(getAppWidgetIds(provider), views);
		}
	}

	/** 4 MB over mobile data, two outgoing calls of 2:05 in all, 3 SMS sent and 2 received */
	@Before
	public void phoneInUse() {
		acceptEula();
		DeviceUsage.boot();
		startService();
		DeviceUsage.mobile(3 << 20, 1 << 20);
		DeviceUsage.record(CDRData.CDR_TYPE_CALL_ATTEMPT, CDRData.CDR_DIR_OUT, 2);
		DeviceUsage.record(CDRData.CDR_TYPE_CALL_DUR, CDRData.CDR_DIR_OUT, 125);
		DeviceUsage.record(CDRData.CDR_TYPE_SMS, CDRData.CDR_DIR_OUT, 3);
		DeviceUsage.record(CDRData.CDR_TYPE_SMS, CDRData.CDR_DIR_IN, 2);
	}

	@After
	public void runningClock() {
		DeviceUsage.realClock();
	}

	@Test
	public void fullWidgetShowsTrafficCallsAndSmsAndOpensTheScreens() {
		int widget = place(MonitorWidget.class);
		assertEquals("4 MB", text(widget, R.id.TrafficWidgetTxtRxTxM));
		assertEquals("0 B", text(widget, R.id.TrafficWidgetTxtRxTxW));
		assertEquals("02:05", text(widget, R.id.VoiceWidgetMO));
		assertEquals("(2)", text(widget, R.id.CountWidgetMO));
		assertEquals("00:00", text(widget, R.id.VoiceWidgetMT));
		assertEquals("3", text(widget, R.id.SMSWidgetMO));
		assertEquals("2", text(widget, R.id.SMSWidgetMT));

		DeviceUsage.record(CDRData.CDR_TYPE_SMS, CDRData.CDR_DIR_OUT, 1);
		TMCoreMediator.getInstance().onSMSChanged();
		assertEquals("4", text(widget, R.id.SMSWidgetMO));

		Intent speedTest = tap(widget, R.id.speedometer);
		assertEquals(SpeedTestActivity.class.getName(), speedTest.getComponent().getClassName());
		assertEquals("StartSpeedTest", speedTest.getAction());
		assertEquals(UsageActivity.class.getName(), tap(widget, R.id.trafficsummaryR).getComponent().getClassName());
		assertEquals(UsageActivity.class.getName(), tap(widget, R.id.smssummaryR).getComponent().getClassName());
	}

	@Test
	public void smallWidgetsShowTheirOwnFiguresAndOpenUsage() {
		int data = place(MonitorWidget_small_data.class);
		int sms = place(MonitorWidget_small_sms.class);
		int voice = place(MonitorWidget_small_voice.class);
		assertEquals("4 MB", text(data, R.id.TrafficWidgetTxtRxTxM));
		assertEquals("0 B", text(data, R.id.TrafficWidgetTxtRxTxW));
		assertEquals("3", text(sms, R.id.SMSWidgetMO));
		assertEquals("2", text(sms, R.id.SMSWidgetMT));
		assertEquals("02:05", text(voice, R.id.VoiceWidgetMO));
		assertEquals("00:00", text(voice, R.id.VoiceWidgetMT));
		for (int widget : new int[] { data, sms, voice }) {
			assertEquals(UsageActivity.class.getName(), tap(widget, R.id.TrafficDataClickableArea).getComponent().getClassName());
		}
	}

	@Test
	public void grayStyleChosenInSettingsRedrawsEveryWidget() {
		int[] widgets = { place(MonitorWidget.class), place(MonitorWidget_small_data.class), place(MonitorWidget_small_sms.class), place(MonitorWidget_small_voice.class) };
		for (int widget : widgets) {
			assertEquals(BLUE, background(widget));
		}

		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		clickPreference(settings, "PREFKEY_WIDGET_STYLE");
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
		ShadowLooper.idleMainLooper();

		assertEquals("Gray", settings.findPreference("PREFKEY_WIDGET_STYLE").getSummary());
		for (int widget : widgets) {
			assertEquals(GRAY, background(widget));
		}
		assertEquals("4 MB", text(widgets[0], R.id.TrafficWidgetTxtRxTxM));
		assertEquals("3", text(widgets[0], R.id.SMSWidgetMO));
		assertEquals("4 MB", text(widgets[1], R.id.TrafficWidgetTxtRxTxM));
		assertEquals("3", text(widgets[2], R.id.SMSWidgetMO));
		assertEquals("02:05", text(widgets[3], R.id.VoiceWidgetMO));
	}

	/** the call and SMS figures cover the billing month, or today when the day is chosen */
	@Test
	public void callAndSmsFiguresFollowTheAggregationPeriod() {
		DeviceUsage.clockAt(2024, Calendar.MARCH, 10, 14, 33, 27);
		DeviceUsage.record(DeviceUsage.at(Calendar.MARCH, 10, 9, 0), CDRData.CDR_TYPE_CALL_DUR, CDRData.CDR_DIR_IN, 61);
		DeviceUsage.record(DeviceUsage.at(Calendar.MARCH, 10, 9, 0), CDRData.CDR_TYPE_SMS, CDRData.CDR_DIR_IN, 1);
		DeviceUsage.record(DeviceUsage.at(Calendar.MARCH, 1, 0, 0), CDRData.CDR_TYPE_CALL_DUR, CDRData.CDR_DIR_IN, 600);
		DeviceUsage.record(DeviceUsage.at(Calendar.MARCH, 1, 0, 0), CDRData.CDR_TYPE_SMS, CDRData.CDR_DIR_IN, 5);
		DeviceUsage.record(DeviceUsage.at(Calendar.FEBRUARY, 29, 23, 59), CDRData.CDR_TYPE_SMS, CDRData.CDR_DIR_IN, 7);
		int widget = place(MonitorWidget.class);
		assertEquals("11:01", text(widget, R.id.VoiceWidgetMT));
		assertEquals("6", text(widget, R.id.SMSWidgetMT));

		LocalPreferences.getSharedPreferences().edit().putString("PREF_VOICE_AGGREGATION", "1").putString("PREF_SMS_AGGREGATION", "1").commit();
		TMCoreMediator.getInstance().onCallChanged();
		TMCoreMediator.getInstance().onSMSChanged();
		assertEquals("01:01", text(widget, R.id.VoiceWidgetMT));
		assertEquals("1", text(widget, R.id.SMSWidgetMT));
	}

	/** the home screen places the widget; its provider gets its first update */
	static int place(Class<? extends AppWidgetProvider> provider) {
		int layout = provider == MonitorWidget.class ? R.layout.appwidget_provider_tmplus_blue
				: provider == MonitorWidget_small_data.class ? R.layout.appwidget_provider_small_blue
				: provider == MonitorWidget_small_sms.class ? R.layout.appwidget_provider_small_sms_blue
				: R.layout.appwidget_provider_small_voice_blue;
		int id = host().createWidget(provider, layout);
		ShadowLooper.idleMainLooper();
		return id;
	}

	static ShadowAppWidgetManager host() {
		return shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
	}

	/** what the home screen shows of the widget once the pending broadcasts are delivered */
	static String text(int widget, int id) {
		ShadowLooper.idleMainLooper();
		return ((TextView) host().getViewFor(widget).findViewById(id)).getText().toString();
	}

	static int background(int widget) {
		return ((ColorDrawable) host().getViewFor(widget).getBackground()).getColor();
	}

	/** taps a part of the widget; returns the screen Android opens */
	static Intent tap(int widget, int id) {
		host().getViewFor(widget).findViewById(id).performClick();
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}
}
