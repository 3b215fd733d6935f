/*
 * Ranks apps by traffic over a period, reading the per-day entries held by the monitor's
 * AppTraffic. A period filter picks entries for today, the current week or the current month by
 * day of year. getAppsSortedByType then merges each package's days into one total and drains a
 * priority queue ordered by mobile, wifi or combined bytes, and logSummary writes the result to
 * the debug log. Week and month starts come from local preferences read once in the constructor.
 * The filters share one Calendar field and reset it before use, so calls on one instance must not
 * overlap.
 */
package com.tm.tracing;

import android.content.SharedPreferences;

import com.tm.monitoring.TMCoreMediator;
import com.tm.monitoring.TMMonitor;
import com.tm.prefs.local.LocalPreferences;
import com.tm.util.Clock;
import com.tm.util.DateHelper;
import com.tm.util.IClock;
import com.tm.util.LOG;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.PriorityQueue;

public class AppTraceTopTen  {
	
	private static final String TAG = "RO.AppTraceTopTen";
	/**
	 * Static, so it is set again by every constructor call; only the constructor reads it.
	 */
	private static SharedPreferences mSharedPrefs = null;
	
	private static IClock clock = new Clock();
	
	/**
	 * Traffic-type codes, equal to the constants of AppTrafficComparator that the ranking uses.
	 */
	public static int WIFI_AND_MOBILE = 0;
	public static int MOBILE = 1;
	public static int WIFI = 2;
	
	/**
	 * Period codes matched by the switch in getAppsSortedByType; CUSTOM has no case there and
	 * falls to the month default.
	 */
	public static int MONTH = 0;
	public static int WEEK = 1;
	public static int DAY = 2;
	public static int CUSTOM = 3;
	
	
	/**
	 * Gates logSummary; it starts true, so every ranking is logged.
	 */
	boolean bLogging = true;

	TMCoreMediator tmCore;
	List<AppTraceSummary> summary;
	
	TMMonitor monitor = TMCoreMediator.getMonitor();
	AppTraffic appTraffic;
	
	/**
	 * Scratch calendar reused by the period filters; each filter sets its time first, so no value
	 * carries over between calls.
	 */
	private final Calendar temp_time = new GregorianCalendar();
	
	
	/**
	 * Defaults that stay in place when no monitor is available; otherwise the constructor
	 * overwrites them from preferences.
	 */
	private int mStartWeek = 1;
	private int mStartDay = 1;
	
	
	public AppTraceTopTen() {
		if (monitor != null) {
			appTraffic = monitor.getAppTraffic();
			mSharedPrefs = LocalPreferences.getSharedPreferences();
			
			// The stored week-start value is shifted up by one before DateHelper.getWeekStart sees
			// it; the month start day is passed unchanged.
			mStartWeek = mSharedPrefs.getInt("PREF_STARTDAY_WEEK", 1) + 1;
			mStartDay = mSharedPrefs.getInt("PREF_STARTDAY_MONTH", 1);
		}
	}
	
	
	/**
	 * Returns the monitor's live list itself, so the filters read it without copying.
	 */
	private ArrayList<AppTraffic_Entry> getAppTraffic() {
		return appTraffic.mAppTrace;
	}
	
	private ArrayList<AppTraffic_Entry> getAppTrafficToDay() {
		/* entries of the current day of year */
		temp_time.setTimeInMillis(clock.currentTimeMillis());
        int nCurrentDay = temp_time.get(Calendar.DAY_OF_YEAR);
        ArrayList<AppTraffic_Entry> appTrafficToDay = new ArrayList<AppTraffic_Entry>();
        AppTraffic_Entry Appentry;
        Iterator<AppTraffic_Entry> it = getAppTraffic().iterator();
        while (it.hasNext()) {
        	Appentry = it.next();
        	// Matches on day of year only; the entry stores no year.
        	if (Appentry.day == nCurrentDay) {
        		appTrafficToDay.add(Appentry);
        	}
        }
        return appTrafficToDay;
	}
	private ArrayList<AppTraffic_Entry> getAppTrafficWeek() {
		/* entries from the configured week start up to six days later; the range may wrap over the year end */
        temp_time.setTimeInMillis(DateHelper.getWeekStart(clock, mStartWeek));
        int nStartDayOfWeek = temp_time.get(Calendar.DAY_OF_YEAR);
        // The end day is inclusive, giving seven days; e.g. start 362 in a 365-day year gives end
        // 3, and start > end marks the wrap.
        temp_time.add(Calendar.DAY_OF_YEAR, 6);
        int nEndDay = temp_time.get(Calendar.DAY_OF_YEAR);
        
        ArrayList<AppTraffic_Entry> appTrafficCurrentWeek = new ArrayList<AppTraffic_Entry>();
        AppTraffic_Entry Appentry;
        Iterator<AppTraffic_Entry> it = getAppTraffic().iterator();
        while (it.hasNext()) {
        	Appentry = it.next();
        	if (nStartDayOfWeek > nEndDay) {
	        	// In the wrapped case it keeps everything not strictly between end and start, e.g.
	        	// start 362 and end 3 keep days 362 to 365 and 1 to 3.
	        	if (!(Appentry.day > nEndDay && Appentry.day < nStartDayOfWeek)) {
	        		appTrafficCurrentWeek.add(Appentry);
	        	}
        	} else if (Appentry.day <= nEndDay && Appentry.day >= nStartDayOfWeek) {
        		appTrafficCurrentWeek.add(Appentry);
        	}
        }
        return appTrafficCurrentWeek;
	}
	private ArrayList<AppTraffic_Entry> getAppTrafficMonth() {
		/* entries from the configured month start over the month length; the range may wrap over the year end */
        temp_time.setTimeInMillis(DateHelper.getMonthStart(clock, mStartDay));
        int nStartDayOfMonth = temp_time.get(Calendar.DAY_OF_YEAR);
        // The end is the start plus the month length from DateHelper, and both ends are included
        // below; e.g. start 350 plus 31 in a 365-day year lands on day 16.
        temp_time.add(Calendar.DAY_OF_YEAR, DateHelper.getMonthLength(clock, mStartDay));
        int nEndDay = temp_time.get(Calendar.DAY_OF_YEAR);
        
        ArrayList<AppTraffic_Entry> appTrafficMonth = new ArrayList<AppTraffic_Entry>();
        AppTraffic_Entry Appentry;
        Iterator<AppTraffic_Entry> it = getAppTraffic().iterator();
        while (it.hasNext()) {
        	Appentry = it.next();
        	if (nStartDayOfMonth > nEndDay) {
	        	// Handles the wrap as the week filter does: start 350 and end 16 keep days 350 and
	        	// up plus days 1 to 16.
	        	if (!(Appentry.day > nEndDay && Appentry.day < nStartDayOfMonth)) {
	        		appTrafficMonth.add(Appentry);
	        	}
        	} else if (Appentry.day <= nEndDay && Appentry.day >= nStartDayOfMonth) {
        		appTrafficMonth.add(Appentry);
        	}
        }
        return appTrafficMonth;
	}
	
	
	/**
	 * Ranks like getAppsSortedByType but keeps at most ten entries, the highest first.
	 */
	public ArrayList<AppTraffic_Entry> getTopTenAppsSortedByType(final int _nAggregationPeriod/*month, week..*/, final int _nTrafficType /*mobile, wifi, both*/) {
		int _nNumOfEntries = 10;
		return this.getAppsSortedByType(_nAggregationPeriod, _nTrafficType, _nNumOfEntries);
	}
	
	/**
	 * Returns every app in ranked order, or null when the period has no entries.
	 */
	public ArrayList<AppTraffic_Entry> getAppsSortedByType(final int _nAggregationPeriod/*month, week..*/, final int _nTrafficType /*mobile, wifi, both*/) {
		int _nNumOfEntries = -1; /* -1 means all */
		return this.getAppsSortedByType(_nAggregationPeriod, _nTrafficType, _nNumOfEntries);
	}
	
	
	/**
	 * Filters, merges and ranks. It returns null for an empty period, otherwise a new list at most
	 * nNumOfEntries long, or unlimited for -1. Apps seen on several days get a new merged entry
	 * whose day is 0, and apps seen once keep their original entry object.
	 */
	private ArrayList<AppTraffic_Entry> getAppsSortedByType(final int nAggregationPeriod/*month, week..*/, final int nTrafficType /*mobile, wifi, both*/, final int nNumOfEntries /* -1 means all */) {
		
		ArrayList<AppTraffic_Entry> appTrafficEntries = new ArrayList<AppTraffic_Entry>();
		
		
		/* select aggregation */
		switch (nAggregationPeriod) {
			case 0:
				appTrafficEntries = this.getAppTrafficMonth();
				break;
			case 1:
				appTrafficEntries = this.getAppTrafficWeek();
				break;
			case 2:
				appTrafficEntries = this.getAppTrafficToDay();
				break;
			default:
				appTrafficEntries = this.getAppTrafficMonth();
				break;
		}
		
		int nAppTrafficEntries = appTrafficEntries.size();
		// Returning here also keeps the PriorityQueue below from being built with capacity 0,
		// which it rejects.
		if (nAppTrafficEntries == 0) {
			return null;
		}
		
		
		/* summarize day sums to period sums for each app */
		ArrayList<AppTraffic_Entry> appTrafficSummary = new ArrayList<AppTraffic_Entry>();
		Iterator<AppTraffic_Entry> it_traffic_outer = appTrafficEntries.iterator();
		while (it_traffic_outer.hasNext()) {
			final AppTraffic_Entry appEntry = it_traffic_outer.next();
			
			/* if app is not yet in appTrafficSummary then put it in */
			if (appTrafficSummary == null) {
				appTrafficSummary.add(appEntry);
				continue;
			}
			int size = appTrafficSummary.size();
			boolean bContainsKey = false;
			// Linear search by package name, so merging takes time quadratic in the number of
			// entries.
			for (int idx_inner = 0; idx_inner < size; idx_inner++) {
				String strPkgName = appTrafficSummary.get(idx_inner).pkgName;
				if (strPkgName.equals(appEntry.pkgName)) {

					/* update entry at index: add up new values, uid 6 is taken as it is */
					AppTraffic_Entry newEntry = new AppTraffic_Entry();
					// For entries named "6", which addEntry stores for uid 6 when no package name
					// resolves, a later day's values replace the running sum instead of adding to
					// it; e.g. days with 100 and 40 mobile bytes give 40.
					if (strPkgName.equals(Integer.toString(6))) {
						newEntry.pkgName = appEntry.pkgName;
						newEntry.mobileTotalBytes = appEntry.mobileTotalBytes;
						newEntry.wifiTotalBytes = appEntry.wifiTotalBytes;
					} else {
						newEntry.pkgName = appEntry.pkgName;
						newEntry.mobileTotalBytes = appTrafficSummary.get(idx_inner).mobileTotalBytes + appEntry.mobileTotalBytes;
						newEntry.wifiTotalBytes = appTrafficSummary.get(idx_inner).wifiTotalBytes + appEntry.wifiTotalBytes;
					}

					// A new object goes into the summary, so the entries in the monitor's list are
					// never modified, even when the first occurrence was added by reference.
					appTrafficSummary.set(idx_inner, newEntry);
					bContainsKey = true;
					break;
				}
			}
			if (bContainsKey == false) {
				appTrafficSummary.add(appEntry);
			}
		}	
		
		
		/* sort: put the summary entries into a priority queue ordered by the traffic type */
		PriorityQueue<AppTraffic_Entry> appQueue = new PriorityQueue<AppTraffic_Entry>(appTrafficSummary.size(), new AppTrafficComparator(nTrafficType));
		
		Iterator<AppTraffic_Entry> it2 = appTrafficSummary.iterator();
		while (it2.hasNext()) {
			final AppTraffic_Entry appEntry = it2.next();
			appQueue.add(appEntry);
		}
		
		ArrayList<AppTraffic_Entry> appTrafficSorted = new ArrayList<AppTraffic_Entry>();
		
		AppTraffic_Entry entry;
		
		
		// e.g. 25 apps with a limit of 10 yield the ten largest; 4 apps yield all four.
		if (nNumOfEntries != -1) {
			/* up to n entries */
			while(appQueue != null && appQueue.size() != 0 && appTrafficSorted.size() < nNumOfEntries) {
	    		entry = appQueue.remove();
	    		appTrafficSorted.add(entry);
	    	}
		} else {
			/* all */
			while(appQueue != null && appQueue.size() != 0) {
	    		entry = appQueue.remove();
	    		appTrafficSorted.add(entry);
	    	}
		}
		

		/* log sorted result */
		logSummary(appTrafficSorted, nTrafficType);
		
		return appTrafficSorted;
	}
	
	
	/**
	 * Writes a header, one line per entry as "package; mobile bytes; wifi bytes", and a footer,
	 * all through LOG.dd.
	 */
	private void logSummary(ArrayList<AppTraffic_Entry> appQueue, int nTrafficType) {
		if (bLogging) {
			String strTrafficType;
			
			/* log sorted result */
			switch (nTrafficType) {
				case 0:
					strTrafficType = "MOBIL + WIFI";
					break;
				case 1:
					strTrafficType = "MOBIL";
					break;
				case 2:
					strTrafficType = "WIFI";
					break;
				// Unknown types are labelled as combined.
				default:
					strTrafficType = "MOBIL + WIFI";
					break;
			}
			
			
			LOG.dd(TAG, "--- SORT " + strTrafficType + " --------------------");
			
			Iterator<AppTraffic_Entry> it = appQueue.iterator();
			while (it.hasNext()) {
				AppTraffic_Entry appEntry = it.next();
				LOG.dd(TAG, appEntry.pkgName + "; " + appEntry.mobileTotalBytes + "; " + appEntry.wifiTotalBytes);
			}
			LOG.dd(TAG, "--- SORT " + strTrafficType + " END --------------------");
		}
	}
}
