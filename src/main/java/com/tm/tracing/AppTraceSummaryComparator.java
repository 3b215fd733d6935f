/*
 * Sorts AppTraceSummary objects by the order code fixed at construction, delegating to compareTo.
 * Byte orders put the largest mobile, Wi-Fi or combined total first, and ALPHABETIC sorts by name.
 */
package com.tm.tracing;

import java.util.Comparator;

public class AppTraceSummaryComparator implements Comparator<AppTraceSummary> {

	public static int WIFI_AND_MOBILE = 0;
	public static int MOBILE = 1;
	public static int WIFI = 2;
	public static int ALPHABETIC = 3;
	
	private final int mOrder;
	
	public AppTraceSummaryComparator(int _order) {
		mOrder = _order;
	}
	
	@Override
	public int compare(AppTraceSummary first, AppTraceSummary second) {
		return first.compareTo(second, mOrder);
	}

}
