/*
 * Tests the statistics screen for data, voice and SMS on top of DeviceUsage. Each test starts with
 * the EULA accepted, zeroed counters and a running service, and the clock is set back to running
 * after each test. open picks the screen through the VIEW_TYPE extra: 0 data, 1 voice, 2 SMS, as
 * the assertions show. The charts are the children of the RealViewSwitcher inside chartviewR.
 * swipeLeft flings the switcher to its next screen, which turns the summary from month to week.
 * paths draws a chart off screen and counts the paths painted in a series colour, so a series
 * toggled off gives zero.
 */
package com.tm.usage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tm.AppTest;
import com.tm.gui.RealViewSwitcher;
import com.tm.monitoring.CDRData;
import com.tm.view.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

/** The statistics screen, its month and week charts, the swipe between them and the series toggles. */
public class UsageStatsTest extends AppTest {

	/** colours of the wifi and the mobile series (radioopt_cyan, radioopt_gold) */
	static final int WIFI = 0xFF33B5E5;
	/**
	 * Compared with Paint.getColor, alpha included, so both colours are written with full alpha.
	 */
	static final int MOBILE = 0xFFFFB300;

	@Before
	public void monitorRuns() {
		acceptEula();
		DeviceUsage.boot();
		startService();
	}

	@After
	public void runningClock() {
		// clockAt replaces the app's clock, and resetting it here keeps a fixed time from reaching
		// the next test.
		DeviceUsage.realClock();
	}

	@Test
	public void dataChartsSwipeFromMonthToWeekAndToggleTheirSeries() {
		DeviceUsage.mobile(3 << 20, 1 << 20);
		DeviceUsage.wifi(2 << 20, 0);
		UsageStatsActivity stats = open(0);
		assertEquals("Data", text(stats.getWindow().getDecorView(), R.id.txtPeriod));
		View summary = stats.findViewById(R.id.timeItem_1_rlt);
		assertEquals("This month", text(summary, R.id.timespan));
		// Datatype 1 is wifi (2 MB) and datatype 2 mobile (3 + 1 = 4 MB); last month had no
		// traffic, hence 0 B.
		assertEquals("2 MB", text(summary, R.id.value_datatype_1_timespan));
		assertEquals("4 MB", text(summary, R.id.value_datatype_2_timespan));
		assertEquals("0 B", text(summary, R.id.value_datatype_2_timespan_last));
		assertEquals("Today", text(stats.findViewById(R.id.timeItem_2_rlt), R.id.timespan));
		assertEquals("4 MB", text(stats.findViewById(R.id.timeItem_2_rlt), R.id.value_datatype_2_timespan));
		assertTrue(paths(chart(stats, 0), WIFI) > 0);
		assertTrue(paths(chart(stats, 0), MOBILE) > 0);

		swipeLeft(stats);
		assertEquals("This week", text(summary, R.id.timespan));
		assertEquals("Last week", text(summary, R.id.timespan_last));
		// The week still shows 4 MB, as all the traffic is from today.
		assertEquals("4 MB", text(summary, R.id.value_datatype_2_timespan));
		assertEquals("Sun", text(stats.getWindow().getDecorView(), R.id.leftlabel));
		assertEquals("Sat", text(stats.getWindow().getDecorView(), R.id.rightlabel));

		// A click on a series shows that series alone: mobile paths drop to zero while wifi stays,
		// and the summary is back at This month.
		summary.findViewById(R.id.datatype_1).performClick();
		assertEquals("This month", text(summary, R.id.timespan));
		assertTrue(paths(chart(stats, 0), WIFI) > 0);
		assertEquals(0, paths(chart(stats, 0), MOBILE));
		// A second click on the same series brings mobile back.
		summary.findViewById(R.id.datatype_1).performClick();
		assertTrue(paths(chart(stats, 0), MOBILE) > 0);
		summary.findViewById(R.id.datatype_2).performClick();
		assertEquals(0, paths(chart(stats, 0), WIFI));
		assertTrue(paths(chart(stats, 0), MOBILE) > 0);

		// a view type the screen does not know shows the data chart
		UsageStatsActivity other = open(7);
		assertEquals("Data", text(other.getWindow().getDecorView(), R.id.txtPeriod));
		assertTrue(paths(chart(other, 0), WIFI) > 0);
	}

	@Test
	public void voiceAndSmsStatisticsShowTheRecordsOfEachPeriod() {
		DeviceUsage.record(CDRData.CDR_TYPE_CALL_ATTEMPT, CDRData.CDR_DIR_OUT, 2);
		DeviceUsage.record(CDRData.CDR_TYPE_CALL_DUR, CDRData.CDR_DIR_OUT, 125);
		DeviceUsage.record(CDRData.CDR_TYPE_CALL_ATTEMPT, CDRData.CDR_DIR_IN, 1);
		DeviceUsage.record(CDRData.CDR_TYPE_CALL_DUR, CDRData.CDR_DIR_IN, 3700);
		DeviceUsage.record(CDRData.CDR_TYPE_SMS, CDRData.CDR_DIR_OUT, 3);
		DeviceUsage.record(CDRData.CDR_TYPE_SMS, CDRData.CDR_DIR_IN, 2);

		UsageStatsActivity voice = open(1);
		assertEquals("Voice", text(voice.getWindow().getDecorView(), R.id.txtPeriod));
		View today = voice.findViewById(R.id.timeItem_2_rlt);
		// Incoming calls: 3700 s = 1 h 1 min 40 s over 1 attempt.
		assertEquals("01:01:40 (1)", text(today, R.id.value_datatype_1_timespan));
		// Outgoing calls: 125 s = 2 min 5 s over 2 attempts; yesterday had none, hence 00:00 (0).
		assertEquals("02:05 (2)", text(today, R.id.value_datatype_2_timespan));
		assertEquals("00:00 (0)", text(today, R.id.value_datatype_2_timespan_last));

		UsageStatsActivity sms = open(2);
		assertEquals("SMS", text(sms.getWindow().getDecorView(), R.id.txtPeriod));
		View summary = sms.findViewById(R.id.timeItem_1_rlt);
		// Datatype 1 counts the 2 SMS received, datatype 2 the 3 sent.
		assertEquals("2", text(summary, R.id.value_datatype_1_timespan));
		assertEquals("3", text(summary, R.id.value_datatype_2_timespan));
		swipeLeft(sms);
		assertEquals("This week", text(summary, R.id.timespan));
		assertEquals("3", text(summary, R.id.value_datatype_2_timespan));
	}

	/** each period runs from midnight of its first day to the end of its last day */
	@Test
	public void periodsRunFromMidnightOfTheirFirstDayToTheEndOfTheirLastDay() {
		// 10 March 2024 is a Sunday, the first day of a Sunday-to-Saturday week, and 2024 has a 29
		// February.
		DeviceUsage.clockAt(2024, Calendar.MARCH, 10, 14, 33, 27);
		// The values are powers of two, so every sum shows exactly which records it took in.
		DeviceUsage.record(DeviceUsage.at(Calendar.MARCH, 10, 0, 0), CDRData.CDR_TYPE_SMS, CDRData.CDR_DIR_IN, 1);
		DeviceUsage.record(DeviceUsage.at(Calendar.MARCH, 9, 0, 0), CDRData.CDR_TYPE_SMS, CDRData.CDR_DIR_IN, 2);
		DeviceUsage.record(DeviceUsage.at(Calendar.MARCH, 1, 0, 0), CDRData.CDR_TYPE_SMS, CDRData.CDR_DIR_IN, 4);
		DeviceUsage.record(DeviceUsage.at(Calendar.FEBRUARY, 29, 0, 0), CDRData.CDR_TYPE_SMS, CDRData.CDR_DIR_IN, 8);
		DeviceUsage.record(DeviceUsage.at(Calendar.FEBRUARY, 1, 0, 0), CDRData.CDR_TYPE_SMS, CDRData.CDR_DIR_IN, 16);
		DeviceUsage.record(DeviceUsage.at(Calendar.JANUARY, 31, 23, 59), CDRData.CDR_TYPE_SMS, CDRData.CDR_DIR_IN, 32);

		UsageStatsActivity sms = open(2);
		View day = sms.findViewById(R.id.timeItem_2_rlt);
		// Today holds only 10 March (1), yesterday only 9 March (2).
		assertEquals("1", text(day, R.id.value_datatype_1_timespan));
		assertEquals("2", text(day, R.id.value_datatype_1_timespan_last));
		View summary = sms.findViewById(R.id.timeItem_1_rlt);
		// This month, 1 to 10 March, is 1 + 2 + 4 = 7. Last month, 1 to 29 February, is 8 + 16 =
		// 24; the 32 at 23:59 on 31 January falls outside it.
		assertEquals("7", text(summary, R.id.value_datatype_1_timespan));
		assertEquals("24", text(summary, R.id.value_datatype_1_timespan_last));
		swipeLeft(sms);
		// This week is Sunday 10 March alone (1). Last week, 3 to 9 March, holds only the 2; the 4
		// from 1 March belongs to the week before.
		assertEquals("1", text(summary, R.id.value_datatype_1_timespan));
		assertEquals("2", text(summary, R.id.value_datatype_1_timespan_last));
	}

	static UsageStatsActivity open(int viewType) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), UsageStatsActivity.class).putExtra("VIEW_TYPE", viewType);
		return Robolectric.buildActivity(UsageStatsActivity.class, intent).setup().get();
	}

	static RealViewSwitcher switcher(UsageStatsActivity stats) {
		// The switcher is the first child of chartviewR, and each of its children is one chart
		// screen.
		return (RealViewSwitcher) ((ViewGroup) stats.findViewById(R.id.chartviewR)).getChildAt(0);
	}

	static View chart(UsageStatsActivity stats, int screen) {
		return switcher(stats).getChildAt(screen);
	}

	/** a quick swipe to the left across the chart, then the frames the display draws meanwhile */
	static void swipeLeft(UsageStatsActivity stats) {
		RealViewSwitcher switcher = switcher(stats);
		long t = SystemClock.uptimeMillis();
		// Down at x 250, moves to 200 and 100, up at 50, all within 30 ms: a fast 200 px swipe to
		// the left at a constant y.
		switcher.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 250, 100, 0));
		switcher.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 200, 100, 0));
		switcher.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 100, 100, 0));
		switcher.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 50, 100, 0));
		View screen = stats.getWindow().getDecorView();
		// Three frames, 1 s apart. View.draw calls computeScroll, so drawing lets the switcher's
		// scroll run on to the next screen.
		for (int frame = 0; frame < 3; frame++) {
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
			screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
		}
	}

	/** how many lines and areas of the colour the chart draws at 400 x 300 */
	static int paths(View chart, int color) {
		// An exact 400 × 300 size gives the chart room to draw even off screen.
		chart.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
		chart.layout(0, 0, 400, 300);
		Canvas canvas = new Canvas(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888));
		chart.draw(canvas);
		// Robolectric's legacy canvas shadow records each drawn path with its paint; that record
		// is counted, not the pixels.
		ShadowLegacyCanvas drawn = Shadow.extract(canvas);
		int count = 0;
		for (int i = 0; i < drawn.getPathPaintHistoryCount(); i++) {
			// Only an exact colour match counts, so only paints of this series are counted.
			if (drawn.getDrawnPathPaint(i).getColor() == color) {
				count++;
			}
		}
		return count;
	}

	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}
}
