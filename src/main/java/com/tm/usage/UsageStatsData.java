/*
 * Supplies data usage to the usage screen. getSummary writes wifi and mobile byte totals for a
 * period and its predecessor into a summary panel. getDataForChart returns the month and week
 * traffic tables for the charts. Both methods read through TMCoreMediator, ToolsTraffic and
 * TotalTraffic and keep no state of their own.
 */
package com.tm.usage;

import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tm.monitoring.TMCoreMediator;
import com.tm.tracing.TotalTraffic;
import com.tm.util.Tools;
import com.tm.util.ToolsTraffic;
import com.tm.util.Utils;
import com.tm.view.R;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class UsageStatsData {
	/**
	 * Fills the summary layout with wifi and mobile data usage of the given
	 * billing period and of the matching previous one.
	 */

	public void getSummary(int nBillingPeriod, int nBillingPeriodLast, RelativeLayout rlt) {
		TextView tv;

		// Slot 1 of the panel is wifi and slot 2 is mobile. The icons are set even when no core
		// instance exists, and in that case the value texts are left as they were.
		ImageView iv = (ImageView) rlt.findViewById(R.id.datatype_1);
		iv.setImageResource(R.drawable.selector_usage_stats_wifi);

		iv = (ImageView) rlt.findViewById(R.id.datatype_2);
		iv.setImageResource(R.drawable.selector_usage_stats_mobile);

		Utils.setEntryHeader(nBillingPeriod, rlt);

		TMCoreMediator tmCore = TMCoreMediator.getInstance();
		if (tmCore != null) {

			// getDataUsage gives wifi bytes at index 0 and mobile bytes at index 1, and each value
			// is formatted into a unit string by Tools.ToDataUnitString.
			long[] usage = ToolsTraffic.getDataUsage(nBillingPeriod);
			long wifiBytes = usage[0];
			long mobileBytes = usage[1];

			tv = (TextView) rlt.findViewById(R.id.value_datatype_1_timespan);
			tv.setText("" + Tools.ToDataUnitString(wifiBytes));

			tv = (TextView) rlt.findViewById(R.id.value_datatype_2_timespan);
			tv.setText("" + Tools.ToDataUnitString(mobileBytes));

			usage = ToolsTraffic.getDataUsage(nBillingPeriodLast);
			wifiBytes = usage[0];
			mobileBytes = usage[1];

			tv = (TextView) rlt.findViewById(R.id.value_datatype_1_timespan_last);
			tv.setText("" + Tools.ToDataUnitString(wifiBytes));

			tv = (TextView) rlt.findViewById(R.id.value_datatype_2_timespan_last);
			tv.setText("" + Tools.ToDataUnitString(mobileBytes));

		}

	}

	/**
	 * Retrieves monthly and weekly data traffic from the total traffic tracker
	 * 
	 * @return summary of data traffic. stats_month at data{0}, stats_week at
	 *         data{1}
	 */
	public List<Hashtable<String, Hashtable<String, Object>>> getDataForChart() {
		List<Hashtable<String, Hashtable<String, Object>>> data = new ArrayList<Hashtable<String, Hashtable<String, Object>>>();
		Hashtable<String, Hashtable<String, Object>> stats_month;
		Hashtable<String, Hashtable<String, Object>> stats_week;

		TMCoreMediator tmCore = TMCoreMediator.getInstance();
		// The trace summaries and total traffic counters are updated, and the current month
		// filled, before the tables are read, so the charts include the latest traffic.
		tmCore.updateAppTraceSummaries();

		TotalTraffic mTotalTraffic = TMCoreMediator.getInstance().getTotalTraffic();
		mTotalTraffic.update();
		mTotalTraffic.fillcurrent_month();

		stats_month = mTotalTraffic.getTraffic(TotalTraffic.MONTH);
		// The activity takes index 0 as month and index 1 as week. Both entries are added
		// unconditionally here, unlike in the voice and SMS classes.
		data.add(stats_month);
		stats_week = mTotalTraffic.getTraffic(TotalTraffic.WEEK);
		data.add(stats_week);

		return data;
	}

}
