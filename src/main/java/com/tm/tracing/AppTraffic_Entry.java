/*
 * Holds one day's mobile and wifi byte totals for one package, which compareTo ranks.
 */
package com.tm.tracing;

public class AppTraffic_Entry {
	public int day;
	public String pkgName;
	public long mobileTotalBytes;
	public long wifiTotalBytes;
	
	/**
	 * Copies only the byte counts; day and package name stay.
	 */
	public void copy(AppTraffic_Entry _copy) {
		mobileTotalBytes = _copy.mobileTotalBytes;
		wifiTotalBytes = _copy.wifiTotalBytes;
	}
	
	/**
	 * Adds only the byte counts; day and package name stay.
	 */
	public void addDelta(AppTraffic_Entry _delta) {
		mobileTotalBytes += _delta.mobileTotalBytes;
		wifiTotalBytes += _delta.wifiTotalBytes;
	}
	
	/* orders descending by the bytes selected with _order (mobile, wifi or both summed) */
	protected int compareTo(final AppTraffic_Entry arg1, int _order) {
		long sum0 = 0;
		long sum1 = 0;
		if (AppTrafficComparator.MOBILE == _order) {
			sum0 = mobileTotalBytes;
			sum1 = arg1.mobileTotalBytes;
		} else if (AppTrafficComparator.WIFI == _order) {
			sum0 = wifiTotalBytes;
			sum1 = arg1.wifiTotalBytes;
		} else if (AppTrafficComparator.WIFI_AND_MOBILE == _order) {
			sum0 = mobileTotalBytes + wifiTotalBytes;
			sum1 = arg1.mobileTotalBytes + arg1.wifiTotalBytes;
		}
		
		// e.g. 500 against 300 gives -1, so the larger sorts first; an unknown _order leaves both
		// sums at 0 and returns 0.
		return (sum0 > sum1 ? -1 : (sum0 == sum1 ? 0 : 1));
	}
}
