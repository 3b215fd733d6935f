/*
 * Keeps a day-by-day list of per-app mobile and wifi byte counts and persists it through
 * DataHelper. update reads the core's app summaries and stores today's values per package,
 * replacing any earlier entry for the same day and package. It then trims entries outside a window
 * around today. store_db refreshes first and saves a copy on a background thread; restore_db and
 * clear_db work on the database, and clear works only on memory.
 */
package com.tm.tracing;

import com.tm.monitoring.TMCoreMediator;
import com.tm.util.Clock;
import com.tm.util.DataHelper;
import com.tm.util.IClock;
import com.tm.util.LOG;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;

public class AppTraffic  {
	private static final String TAG = "RO.AppTraffic";
	
	private static IClock clock = new Clock();
	
	/**
	 * Days kept before and after today by cleanup.
	 */
	private static final int BACK_LOG_SIZE_DAY = 60;
	private static final int FUTURE_LOG_SIZE_DAY = 30;
	
	
	/**
	 * Holds one entry per day of year and package; AppTraceTopTen reads this list directly.
	 */
	ArrayList<AppTraffic_Entry> mAppTrace = new ArrayList<AppTraffic_Entry>();
	
	TMCoreMediator tmCore;
	List<AppTraceSummary> summary;
	
	private final Trace mTrace;
	
	private final Calendar temp_time = new GregorianCalendar();
	
	public AppTraffic(Trace _trace) {
		mTrace = _trace;
	}
	
	
	/**
	 * Does nothing, not even cleanup, when the summary list is null or empty. Every entry written
	 * in one call gets the same day, read once before the loop.
	 */
	public void update() {
		tmCore = TMCoreMediator.getInstance();
		summary = tmCore.getAppTraceSummaries();
		
		/* Calculate day */
		if (summary != null && summary.size() > 0) {
			temp_time.setTimeInMillis(clock.currentTimeMillis());
			
			int currentUID;
			
			for (int i = 0; i < summary.size(); i++) {
				
				currentUID = summary.get(i).getUID();
				
				/* uids 5, 7 and above 9: traffic taken from the trace */
				if (currentUID == 5 || currentUID == 7 || currentUID > 9) {
					AppTraffic_Entry entry = null;
					try {
						// The inner catch logs a failed trace lookup and leaves entry null, so
						// only that uid is skipped.
						try {
							entry = mTrace.getAppTraffic(temp_time, summary.get(i).getUID());
						} catch (Exception e) {
							LOG.stackTrace(TAG + ".mTrace.getAppTraffic(" + summary.get(i).getUID() + ")", e);
						}
						if (entry != null) {
							addEntry(temp_time.get(Calendar.DAY_OF_YEAR), summary.get(i).getUID(), entry.mobileTotalBytes, entry.wifiTotalBytes);
						}
					} catch (Exception e) {
						LOG.stackTrace(TAG, e);
					}
				}
				/* uid 6: traffic summed up from the summary itself */
				else if (currentUID == 6) {
					try {
						// Sums received and sent bytes per network, e.g. 300 rx and 200 tx on wifi
						// give 500.
						long wifiTotalBytes = summary.get(i).getRxBytes_Wifi() + summary.get(i).getTxBytes_Wifi();
						long mobileTotalBytes = summary.get(i).getRxBytes_Mobile() + summary.get(i).getTxBytes_Mobile();
						
						addEntry(temp_time.get(Calendar.DAY_OF_YEAR), summary.get(i).getUID(), mobileTotalBytes, wifiTotalBytes);
					} catch (Exception e) {
						LOG.stackTrace(TAG, e);
					}
				}
			}
			
			cleanup();
		}
	}
	
	
	/**
	 * Overwrites rather than adds, so each call's values stand as that day's figure for the
	 * package; the loop does not stop at the first match and replaces every one.
	 */
	private void addEntry(Integer _key, int _uid, long _mobileTotalBytes, long _wifiTotalBytes) {
		AppTraffic_Entry entry = new AppTraffic_Entry();
		entry.day = _key;

		/* get package name, else store uid */
		String _strPkgName = TMCoreMediator.getAppContext().getPackageManager().getNameForUid(_uid);
		if (_strPkgName == null) {
			// A uid without a package name is stored under its number as text, e.g. "6".
			_strPkgName = "" + _uid;
		}
		
		entry.pkgName = _strPkgName;
		entry.mobileTotalBytes = _mobileTotalBytes;
		entry.wifiTotalBytes = _wifiTotalBytes;
		if (mAppTrace.size() != 0) {
			int size = mAppTrace.size();
			int day;
			String strPkgName;
			
			/* if day&package is not in mAppTrace then put it in else update */
			boolean bContainsKey = false;
			for (int idx_inner = 0; idx_inner < size; idx_inner++) {
				day = mAppTrace.get(idx_inner).day;
				strPkgName = mAppTrace.get(idx_inner).pkgName;
				
				if (day == entry.day && strPkgName.equals(entry.pkgName)) {
					mAppTrace.set(idx_inner, entry);
					bContainsKey = true;
				}
			}
			
			if (bContainsKey == false) {
				mAppTrace.add(entry);
			}
		} else {
			mAppTrace.add(entry);
		}
	}
	
	
	/*
	 * Removes entries whose day lies outside the range from
	 * BACK_LOG_SIZE_DAY days ago to FUTURE_LOG_SIZE_DAY days ahead.
	 */
	protected void cleanup() {
		try {
			temp_time.setTimeInMillis(clock.currentTimeMillis());
			
			temp_time.add(Calendar.DAY_OF_YEAR, -BACK_LOG_SIZE_DAY);
			
			int backlog = temp_time.get(Calendar.DAY_OF_YEAR);
			// Undoes the 60-day step back and goes 30 days ahead, so future is today plus
			// FUTURE_LOG_SIZE_DAY.
			temp_time.add(Calendar.DAY_OF_YEAR, FUTURE_LOG_SIZE_DAY + 60);
			int future = temp_time.get(Calendar.DAY_OF_YEAR);
			
			
			// Without a year-end wrap, today 200 gives backlog 140 and future 230, and days below
			// 140 or above 230 are removed.
			if (backlog > 0 && future > backlog) {
				AppTraffic_Entry Appentry;
				Iterator<AppTraffic_Entry> it = mAppTrace.iterator();
				while (it.hasNext()) {
					Appentry = it.next();
					if (!(Appentry.day < Integer.valueOf(backlog).intValue()
						|| Appentry.day > Integer.valueOf(future).intValue())) {
						continue;
					}
					
					it.remove();
				}
			} else {
				/* range wraps over the year end */
				AppTraffic_Entry Appentry;
				Iterator<AppTraffic_Entry> it = mAppTrace.iterator();
				while (it.hasNext()) {
					Appentry = it.next();
					// When the window wraps, today 20 in a 365-day year gives backlog 325 and
					// future 50, and only days strictly between 50 and 325 are removed.
					if (!(Appentry.day < Integer.valueOf(backlog).intValue()
						&& Appentry.day > Integer.valueOf(future).intValue())) {
						continue;
					}
				
					it.remove();
				}
			}
		} catch (Exception e) {
			LOG.stackTrace(TAG, e);
		}
	}
	
	
	
	public void store_db(DataHelper _datahelper) {
		this.update();
		// The copy gives the worker a fixed list while mAppTrace keeps changing; the entry objects
		// are shared, but addEntry replaces entries rather than mutating them.
		AppTrafficSerializer task = new AppTrafficSerializer(_datahelper, new ArrayList<AppTraffic_Entry>(mAppTrace));
    	
		Thread thread = new Thread(task);
		thread.start();
	}
	
	
	
	public void restore_db(DataHelper _datahelper) {
		try {
			// Lets DataHelper fill the in-memory list; failures are only logged.
			_datahelper.getAppTraffic(mAppTrace);
		} catch (Exception e) {
			LOG.stackTrace(TAG, e, "restore from database: AppTraffic.deserialize");
		}
	}
	
	/**
	 * Works on the database only; the in-memory list stays.
	 */
	public void clear_db(DataHelper _datahelper) {
		try {
			_datahelper.clearAppTraffic();
		} catch (Exception e) {
			LOG.stackTrace(TAG, e, "clear app traffic database");
		}
	}
	
	/**
	 * Empties the in-memory list only; stored rows stay.
	 */
	public void clear() {
		try {
			mAppTrace.clear();
		} catch (Exception e) {
			LOG.stackTrace(TAG, e, "clear app traffic");
		}
	}
	
}
