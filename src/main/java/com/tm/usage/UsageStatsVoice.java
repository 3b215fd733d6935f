/*
 * Supplies call statistics to the usage screen. getSummary writes incoming and outgoing talk time,
 * with call counts, for a period and its predecessor. getDataForChart asks the monitor for month
 * and week call-duration tables, using the voice start-day preferences. Both calendars passed to
 * the monitor start at the current time. With no monitor the returned list is empty, and the
 * activity then skips drawing charts.
 */
package com.tm.usage;

import android.content.SharedPreferences;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tm.monitoring.TMCoreMediator;
import com.tm.monitoring.TMMonitor;
import com.tm.prefs.local.LocalPreferences;
import com.tm.util.Tools;
import com.tm.util.ToolsTraffic;
import com.tm.util.Utils;
import com.tm.view.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.List;

public class UsageStatsVoice {
	/**
	 * Period selectors passed to TMMonitor.getCallDuration; they are separate from the activity's
	 * billing-period codes.
	 */
	private static int MONTH = 0;
	private static int WEEK = 1;

	/**
	 * Fills the summary layout with incoming and outgoing call durations and
	 * counts of the given billing period and of the matching previous one.
	 */

	public void getSummary(int nBillingPeriod, int nBillingPeriodLast, RelativeLayout rlt) {
		TextView tv;

		ImageView iv = (ImageView) rlt.findViewById(R.id.datatype_1);
		iv.setImageResource(R.drawable.selector_usage_stats_voice_in);

		iv = (ImageView) rlt.findViewById(R.id.datatype_2);
		iv.setImageResource(R.drawable.selector_usage_stats_voice_out);

		Utils.setEntryHeader(nBillingPeriod, rlt);

		TMCoreMediator tmCore = TMCoreMediator.getInstance();
		if (tmCore != null) {

			// getNumOfCalls packs the outgoing count and duration at indices 0 and 1, and the
			// incoming count and duration at indices 3 and 4. Each slot shows the formatted
			// duration followed by the count in brackets, e.g. " (3)" for three calls. Slot 1 is
			// incoming and slot 2 is outgoing.
			int[] calls = ToolsTraffic.getNumOfCalls(nBillingPeriod);
			int outgoing_calls = calls[0];
			int outgoing_calls_dur = calls[1];
			int incoming_calls = calls[3];
			int incoming_calls_dur = calls[4];

			tv = (TextView) rlt.findViewById(R.id.value_datatype_1_timespan);
			tv.setText(Tools.formattedDuration(incoming_calls_dur) + " (" + incoming_calls + ")");

			tv = (TextView) rlt.findViewById(R.id.value_datatype_2_timespan);
			tv.setText(Tools.formattedDuration(outgoing_calls_dur) + " (" + outgoing_calls + ")");

			calls = ToolsTraffic.getNumOfCalls(nBillingPeriodLast);
			outgoing_calls = calls[0];
			outgoing_calls_dur = calls[1];
			incoming_calls = calls[3];
			incoming_calls_dur = calls[4];

			tv = (TextView) rlt.findViewById(R.id.value_datatype_1_timespan_last);
			tv.setText(Tools.formattedDuration(incoming_calls_dur) + " (" + incoming_calls + ")");

			tv = (TextView) rlt.findViewById(R.id.value_datatype_2_timespan_last);
			tv.setText(Tools.formattedDuration(outgoing_calls_dur) + " (" + outgoing_calls + ")");
		}

	}

	/**
	 * Retrieves monthly and weekly Phone Call data from the traffic monitor
	 * 
	 * @return summary of call durations. stats_month at data{0}, stats_week at
	 *         data{1}
	 */
	public List<Hashtable<String, Hashtable<String, Object>>> getDataForChart() {

		List<Hashtable<String, Hashtable<String, Object>>> data = new ArrayList<Hashtable<String, Hashtable<String, Object>>>();

		int nStartDay;
		int nStartWeek;
		Calendar temp_time_current;
		Calendar temp_time_next;
		TMMonitor monitor;
		Hashtable<String, Hashtable<String, Object>> stats_month;
		Hashtable<String, Hashtable<String, Object>> stats_weeks;

		SharedPreferences sp = LocalPreferences.getSharedPreferences();

		// The month start day defaults to 1. The week start preference is passed one higher, so
		// the default of 1 becomes 2.
		nStartDay = sp.getInt("PREF_STARTDAY_MONTH_VOICE", 1);
		nStartWeek = sp.getInt("PREF_STARTDAY_WEEK_VOICE", 1) + 1;

		temp_time_current = new GregorianCalendar();
		temp_time_next = new GregorianCalendar();

		monitor = TMCoreMediator.getMonitor();
		// When there is no monitor, nothing is added, and the activity's size check then stops the
		// chart drawing.
		if (monitor != null) {
			stats_month = monitor.getCallDuration(MONTH, temp_time_current, temp_time_next, nStartDay, nStartWeek);
			data.add(stats_month);
			stats_weeks = monitor.getCallDuration(WEEK, temp_time_current, temp_time_next, nStartDay, nStartWeek);
			data.add(stats_weeks);
		}

		return data;
	}

}
