/*
 * Supplies SMS counts to the usage screen. getSummary writes received and sent counts for a period
 * and its predecessor into a summary panel. getDataForChart asks the monitor for month and week
 * SMS tables, using the SMS start-day preferences. When no monitor exists, the chart list is empty
 * and the activity draws no charts.
 */
package com.tm.usage;

import android.content.SharedPreferences;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tm.monitoring.TMCoreMediator;
import com.tm.monitoring.TMMonitor;
import com.tm.prefs.local.LocalPreferences;
import com.tm.util.ToolsTraffic;
import com.tm.util.Utils;
import com.tm.view.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.List;

public class UsageStatsSMS {
	/**
	 * Period selectors passed to TMMonitor.getSMSCount; they are separate from the billing-period
	 * codes the activity uses.
	 */
	private static int MONTH = 0;
	private static int WEEK = 1;

	/**
	 * Fills the summary layout with received and sent SMS counts of the given
	 * billing period and of the matching previous one.
	 */

	public void getSummary(int nBillingPeriod, int nBillingPeriodLast, RelativeLayout rlt) {
		TextView tv;

		ImageView iv = (ImageView) rlt.findViewById(R.id.datatype_1);
		iv.setImageResource(R.drawable.selector_usage_stats_sms_in);

		iv = (ImageView) rlt.findViewById(R.id.datatype_2);
		iv.setImageResource(R.drawable.selector_usage_stats_sms_out);

		Utils.setEntryHeader(nBillingPeriod, rlt);

		TMCoreMediator tmCore = TMCoreMediator.getInstance();
		if (tmCore != null) {

			// getNumOfSMS gives sent messages at index 0 and received at index 1. The panel shows
			// received in slot 1 (incoming icon) and sent in slot 2, so the order is swapped for
			// display.
			int[] sms = ToolsTraffic.getNumOfSMS(nBillingPeriod);
			int sent_sms = sms[0];
			int received_sms = sms[1];

			tv = (TextView) rlt.findViewById(R.id.value_datatype_1_timespan);
			tv.setText("" + received_sms);

			tv = (TextView) rlt.findViewById(R.id.value_datatype_2_timespan);
			tv.setText("" + sent_sms);

			sms = ToolsTraffic.getNumOfSMS(nBillingPeriodLast);
			sent_sms = sms[0];
			received_sms = sms[1];

			tv = (TextView) rlt.findViewById(R.id.value_datatype_1_timespan_last);
			tv.setText("" + received_sms);

			tv = (TextView) rlt.findViewById(R.id.value_datatype_2_timespan_last);
			tv.setText("" + sent_sms);

		}
	}

	/**
	 * Retrieves monthly and weekly SMS data from the traffic monitor
	 * 
	 * @return summary of SMS data. stats_month at data{0}, stats_week at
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

		// The month start day defaults to 1. The week start preference is passed one higher, so a
		// stored or default value of 1 reaches the monitor as 2.
		nStartDay = sp.getInt("PREF_STARTDAY_MONTH_SMS", 1);
		nStartWeek = sp.getInt("PREF_STARTDAY_WEEK_SMS", 1) + 1;

		// Both calendars start at the current time, and the same pair is handed to the monitor for
		// both the month query and the week query.
		temp_time_current = new GregorianCalendar();
		temp_time_next = new GregorianCalendar();

		monitor = TMCoreMediator.getMonitor();
		if (monitor != null) {
			stats_month = monitor.getSMSCount(MONTH, temp_time_current, temp_time_next, nStartDay, nStartWeek);
			data.add(stats_month);
			stats_weeks = monitor.getSMSCount(WEEK, temp_time_current, temp_time_next, nStartDay, nStartWeek);
			data.add(stats_weeks);
		}
		return data;
	}
}
