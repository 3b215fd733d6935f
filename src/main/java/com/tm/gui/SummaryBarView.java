/*
 * Draws horizontal usage bars as rows of plain coloured Views: each app or value gets a width
 * proportional to its share of a byte total, and one final segment covers whatever the listed
 * items do not account for. The Wi-Fi and mobile entry points fetch the top-ten app list for the
 * configured period, the matching total from TotalTraffic, and a colour array from resources, then
 * hand all of it to a shared layout routine. The location variants skip the app list and the total
 * lookup because the caller supplies both.
 */
package com.tm.gui;

import android.content.res.TypedArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.tm.monitoring.TMCoreMediator;
import com.tm.prefs.local.LocalPreferences;
import com.tm.tracing.AppTraceTopTen;
import com.tm.tracing.AppTraffic_Entry;
import com.tm.tracing.TotalTraffic;
import com.tm.tracing.Traffic_Entry;
import com.tm.util.Utils;
import com.tm.view.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SummaryBarView {

	int mBarHeight = 30;
	static int WIFI_BYTES = 0;
	static int MOBILE_BYTES = 1;

	public void getSummaryBarForWifi(AppTraceTopTen mAppTraceTopTen, LinearLayout rlt_wifi) {		
		// A stored value of 0 selects the monthly top ten, and any other number selects the daily
		// one. Integer.parseInt throws if the preference holds non-numeric text.
		boolean isDaily = Integer.parseInt(LocalPreferences.getSharedPreferences().getString("PREF_TRAFFIC_AGGREGATION","0")) == 0 ? true : false;
		int agg_period = (isDaily) ? AppTraceTopTen.MONTH : AppTraceTopTen.DAY; 
		ArrayList<AppTraffic_Entry> appTraceTopTenEntries = mAppTraceTopTen.getTopTenAppsSortedByType(agg_period, AppTraceTopTen.WIFI);
		long totalBytes = getTotalBytesWifi();
		int[] colors = getColorsForWifiSummary();
		getSummaryBar(appTraceTopTenEntries, totalBytes, colors, rlt_wifi, WIFI_BYTES);
	}

	public void getSummaryBarForMobile(AppTraceTopTen mAppTraceTopTen, LinearLayout rlt_mobile) {
		boolean isDaily = Integer.parseInt(LocalPreferences.getSharedPreferences().getString("PREF_TRAFFIC_AGGREGATION","0")) == 0 ? true : false;
		int agg_period = (isDaily) ? AppTraceTopTen.MONTH : AppTraceTopTen.DAY; 
		ArrayList<AppTraffic_Entry> appTraceTopTenEntries = mAppTraceTopTen.getTopTenAppsSortedByType(agg_period, AppTraceTopTen.MOBILE);
		long totalBytes = getTotalBytesMobile();
		int[] colors = getColorsForMobileSummary();
		getSummaryBar(appTraceTopTenEntries, totalBytes, colors, rlt_mobile, MOBILE_BYTES);
	}

	/**
	 * Appends one View per entry plus a trailing remainder View, so the layout receives
	 * entries.size() + 1 children. A null list adds nothing.
	 */
	private void getSummaryBar(ArrayList<AppTraffic_Entry> appTraceTopTenEntries, long totalBytes, int[] colors, LinearLayout rlt_recharge, int trafficType) {
		
		if (appTraceTopTenEntries != null) {
			long others = totalBytes;
			int screenWidth;
			// The usable width is the display width minus Utils.getHeightInPx(55), and all bar
			// widths share this space.
			float displayWidthPx = Utils.getDisplayWidthInPx() - Utils.getHeightInPx(55);
			int displayHeigthPx = (int) Utils.getHeightInPx(mBarHeight);
			Iterator<AppTraffic_Entry> it = appTraceTopTenEntries.iterator();
			List<Integer> barsizes = new ArrayList<Integer>();
			while (it.hasNext()) {
				AppTraffic_Entry AppTraceTopTenEntry = it.next();
				// This value remains only if trafficType matches neither constant.
				screenWidth = (int) Utils.getHeightInPx(-1);

				if (trafficType == WIFI_BYTES) {
					// Worked example: 300 bytes out of a 1000-byte total with 500 usable pixels
					// gives a width of 150.
					screenWidth = (int) (AppTraceTopTenEntry.wifiTotalBytes * displayWidthPx / totalBytes);
					others -= AppTraceTopTenEntry.wifiTotalBytes;
				} else if (trafficType == MOBILE_BYTES) {
					screenWidth = (int) (AppTraceTopTenEntry.mobileTotalBytes * displayWidthPx / totalBytes);
					others -= AppTraceTopTenEntry.mobileTotalBytes;
				}
				barsizes.add(screenWidth);

			}
			// remaining traffic not covered by the top ten apps
			screenWidth = (int) (others * displayWidthPx / totalBytes);
			barsizes.add(screenWidth);

			// The colour is chosen by the same index as the bar, so colors must hold at least
			// barsizes.size() entries or an ArrayIndexOutOfBoundsException is thrown. The
			// remainder takes the last colour used.
			for (int i = 0; i < barsizes.size(); i++) {
				ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(barsizes.get(i), displayHeigthPx);
				View view = new View(TMCoreMediator.getAppContext());
				view.setLayoutParams(lp);
				view.setBackgroundColor(colors[i]);
				rlt_recharge.addView(view);
			}
		}
	}

	public long getTotalBytesWifi() {
		Traffic_Entry totalTrafficEntry = getTotalTrafficEntry();
		return totalTrafficEntry.wifiRxBytes + totalTrafficEntry.wifiTxBytes;
	}

	public long getTotalBytesMobile() {
		Traffic_Entry totalTrafficEntry = getTotalTrafficEntry();
		return totalTrafficEntry.mobileRxBytes + totalTrafficEntry.mobileTxBytes;
	}

	/**
	 * Both updateAppTraceSummaries and totalTraffic.update run before the read, so every total
	 * lookup pays for a refresh.
	 */
	private Traffic_Entry getTotalTrafficEntry() {
		TMCoreMediator tmCore = TMCoreMediator.getInstance();
		tmCore.updateAppTraceSummaries();
		TotalTraffic totalTraffic = TMCoreMediator.getInstance().getTotalTraffic();
		totalTraffic.update();
		// Here a value of 1 selects the current day, and any other value selects the current
		// month.
		boolean isDaily = Integer.parseInt(LocalPreferences.getSharedPreferences().getString("PREF_TRAFFIC_AGGREGATION","0")) == 1 ? true : false;
		return (isDaily) ? totalTraffic.getTotal_currentDay() : totalTraffic.getTotal_currentMonth();
	}

	public int[] getColorsForWifiSummary() {
		// The TypedArray is copied into a plain int array and recycled before returning. Entries
		// that are not colours read as 0.
		TypedArray ta = TMCoreMediator.getAppContext().getResources().obtainTypedArray(R.array.colors_wifi_usage);
		int[] colors = new int[ta.length()];
		for (int i = 0; i < ta.length(); i++) {
			colors[i] = ta.getColor(i, 0);
		}
		ta.recycle();
		return colors;
	}

	public int[] getColorsForMobileSummary() {
		TypedArray ta = TMCoreMediator.getAppContext().getResources().obtainTypedArray(R.array.colors_mobile_usage);
		int[] colors = new int[ta.length()];
		for (int i = 0; i < ta.length(); i++) {
			colors[i] = ta.getColor(i, 0);
		}
		ta.recycle();
		return colors;
	}

	public int[] getBackgroundColorsForWifiSummary() {
		TypedArray ta = TMCoreMediator.getAppContext().getResources().obtainTypedArray(R.array.colors_wifi_usage_bg);
		int[] colors = new int[ta.length()];
		for (int i = 0; i < ta.length(); i++) {
			colors[i] = ta.getColor(i, 0);
		}
		ta.recycle();
		return colors;
	}

	public int[] getBackgroundColorsForMobileSummary() {
		TypedArray ta = TMCoreMediator.getAppContext().getResources().obtainTypedArray(R.array.colors_mobile_usage_bg);
		int[] colors = new int[ta.length()];
		for (int i = 0; i < ta.length(); i++) {
			colors[i] = ta.getColor(i, 0);
		}
		ta.recycle();
		return colors;
	}

	public void getSummaryLocationBarForMobile(long[] trafficValuesMobile, long totalBytes, LinearLayout rlt) {
		int[] colors = getColorsForMobileSummary();
		getSummaryLocationBar(trafficValuesMobile, totalBytes, colors, rlt);
	}

	public void getSummaryLocationBarForWifi(long[] trafficValuesWifi, long totalBytes, LinearLayout rlt) {
		int[] colors = getColorsForWifiSummary();
		getSummaryLocationBar(trafficValuesWifi, totalBytes, colors, rlt);
	}

	/**
	 * Works like getSummaryBar, but the widths come from the given values against a totalBytes
	 * that the caller supplies. A null or empty array draws nothing, not even the remainder
	 * segment.
	 */
	private void getSummaryLocationBar(long[] trafficValues, long totalBytes, int[] colors, LinearLayout rlt) {
		
		if (trafficValues != null && trafficValues.length > 0) {
			long others = totalBytes;
			int screenWidth;
			float displayWidthPx = Utils.getDisplayWidthInPx() - Utils.getHeightInPx(55);
			int displayHeigthPx = (int) Utils.getHeightInPx(mBarHeight);
			List<Integer> barsizes = new ArrayList<Integer>();
			for (int i = 0; i < trafficValues.length; i++) {
				screenWidth = (int) Utils.getHeightInPx(-1);
				screenWidth = (int) (trafficValues[i] * displayWidthPx / totalBytes);
				others -= trafficValues[i];
				barsizes.add(screenWidth);
			}
			// remaining traffic not covered by the given values
			screenWidth = (int) (others * displayWidthPx / totalBytes);
			barsizes.add(screenWidth);

			for (int i = 0; i < barsizes.size(); i++) {
				ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(barsizes.get(i), displayHeigthPx);
				View view = new View(TMCoreMediator.getAppContext());
				view.setLayoutParams(lp);
				view.setBackgroundColor(colors[i]);
				rlt.addView(view);
			}
		}
	}
}
