/*
 * Adapts AppTraffic_Entry.compareTo to a Comparator, fixing the traffic type (mobile, wifi or
 * both) at construction; larger byte counts sort first.
 */
package com.tm.tracing;

import java.util.Comparator;

public class AppTrafficComparator implements Comparator<AppTraffic_Entry> {
	public static int WIFI_AND_MOBILE = 0;
	public static int MOBILE = 1;
	public static int WIFI = 2;
	
	private final int mOrder;
	
	public AppTrafficComparator(int _order) {
		mOrder = _order;
	}
	
	@Override
	public int compare(AppTraffic_Entry arg0, AppTraffic_Entry arg1) {
		return arg0.compareTo(arg1, mOrder);
	}

}
