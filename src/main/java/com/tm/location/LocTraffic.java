/*
 * Keeps network traffic totals bucketed by day of year, folding each reported entry into the
 * bucket for its timestamp. Query methods sum the mobile and Wi-Fi byte counters over all days,
 * today, the current week or the current billing month, where week and month ranges wrap across
 * the year boundary. All methods reuse one Calendar, and each sets its time first, so none depends
 * on what a previous call left in it. cleanup drops buckets older than 60 days or more than 30
 * days ahead.
 */
package com.tm.location;

import com.tm.tracing.Traffic_Entry;
import com.tm.util.IClock;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class LocTraffic {
	private static final int BACK_LOG_SIZE_DAY = 60;
	private static final int FUTURE_LOG_SIZE_DAY = 30;

	private static final String TAG = "RO.LocationTraffic";

	/**
	 * Keys are only the day of year, so the same day in different years shares one bucket.
	 */
	TreeMap<Integer, Traffic_Entry> mTrace;

	// Calendar - reused to avoid allocating a new one on every call
	private final Calendar temp_time = new GregorianCalendar();

	public LocTraffic() {
		mTrace = new TreeMap<Integer, Traffic_Entry>();
	}

	/**
	 * A new bucket starts empty and receives the entry through addDelta, the same path used for an
	 * existing bucket.
	 */
	public void addTraffic(long _timestamp, Traffic_Entry _entry) {
		temp_time.setTimeInMillis(_timestamp);

		Integer key = temp_time.get(temp_time.DAY_OF_YEAR);
		Traffic_Entry entry = mTrace.get(key);
		if (entry == null) {
			entry = new Traffic_Entry();
			entry.addDelta(_entry);
			mTrace.put(key, entry);
		} else {
			entry.addDelta(_entry);
		}
	}

	public boolean hasEntry() {
		return (mTrace.size() > 0) ? true : false;
	}

	public void clear() {
		mTrace.clear();
	}

	public void clearDay(long _timestamp) {
	}

	/**
	 * Both limits are days of year, so the window may wrap past the year end, and the two cases
	 * below handle that.
	 */
	public void cleanup(IClock _clock) {
		// delete entries which are too old or in the future
		// first find the key for too old and in the future
		// --> we need to implement some code because of year change 

		temp_time.setTimeInMillis(_clock.currentTimeMillis());
		temp_time.add(temp_time.DAY_OF_YEAR, -BACK_LOG_SIZE_DAY);
		int backlog = temp_time.get(temp_time.DAY_OF_YEAR);

		temp_time.add(temp_time.DAY_OF_YEAR, BACK_LOG_SIZE_DAY + FUTURE_LOG_SIZE_DAY);
		int future = temp_time.get(temp_time.DAY_OF_YEAR);

		Set<Integer> keys_to_delete = new HashSet<Integer>();

		int key;

		// Normal case, for example today day 100: backlog 40 and future 130, so keys below 40 and
		// from 130 up are deleted.
		if ((backlog > 0) && (future > backlog)) {
			keys_to_delete.addAll(mTrace.headMap(backlog).keySet());
			keys_to_delete.addAll(mTrace.tailMap(future).keySet());
		} else {
			// Wrapped case, for example today day 10 after a 365-day year: backlog 315 and future
			// 40, so keys 40 to 314 are deleted and both year ends stay.
			keys_to_delete.addAll(mTrace.subMap(future, backlog).keySet());
		}

		Iterator<Integer> it = keys_to_delete.iterator();
		while (it.hasNext()) {
			key = it.next();
			mTrace.remove(key);
		}
	}

	public void getCurrentDay() {

	}

	public void getCurrentMonth() {

	}

	/**
	 * Keys come from the map itself, so each lookup finds a bucket.
	 */
	public Traffic_Entry getTotal_currentMonth(int _startday, IClock _clock) {
		Set<Integer> keyset = currentMonth(_startday, _clock);
		Traffic_Entry entry;
		Traffic_Entry result = new Traffic_Entry();
		for (Integer key : keyset) {
			entry = mTrace.get(key);
			result.mobileRxBytes += entry.mobileRxBytes;
			result.mobileTxBytes += entry.mobileTxBytes;
			result.wifiRxBytes += entry.wifiRxBytes;
			result.wifiTxBytes += entry.wifiTxBytes;
		}
		return result;
	}

	public Traffic_Entry getTotal_currentWeek(int _startday, IClock _clock) {
		Set<Integer> keyset = currentWeek(_startday, _clock);
		Traffic_Entry entry;
		Traffic_Entry result = new Traffic_Entry();
		for (Integer key : keyset) {
			entry = mTrace.get(key);
			result.mobileRxBytes += entry.mobileRxBytes;
			result.mobileTxBytes += entry.mobileTxBytes;
			result.wifiRxBytes += entry.wifiRxBytes;
			result.wifiTxBytes += entry.wifiTxBytes;
		}
		return result;
	}

	/**
	 * Returns a new entry with zero counters when today has no bucket.
	 */
	public Traffic_Entry getTotal_Today(IClock _clock) {

		Traffic_Entry result = new Traffic_Entry();

		temp_time.setTimeInMillis(_clock.currentTimeMillis());

		int key = temp_time.get(temp_time.DAY_OF_YEAR);
		Traffic_Entry entry = mTrace.get(key);
		if (entry != null) {
			result.mobileRxBytes = entry.mobileRxBytes;
			result.mobileTxBytes = entry.mobileTxBytes;
			result.wifiRxBytes = entry.wifiRxBytes;
			result.wifiTxBytes = entry.wifiTxBytes;
		}

		return result;
	}

	public Traffic_Entry getTotal() {
		Traffic_Entry result = new Traffic_Entry();
		for (Map.Entry<Integer, Traffic_Entry> entry : mTrace.entrySet()) {
			result.mobileRxBytes += entry.getValue().mobileRxBytes;
			result.mobileTxBytes += entry.getValue().mobileTxBytes;
			result.wifiRxBytes += entry.getValue().wifiRxBytes;
			result.wifiTxBytes += entry.getValue().wifiTxBytes;
		}
		return result;
	}

	/**
	 * Returns the keys from the start day of the current month period up to today
	 *
	 * @return Set of keys for TreeMap
	 */
	private Set<Integer> currentMonth(int _startday, IClock _clock) {
		// _startday is the day of the month on which the period begins.
		temp_time.setTimeInMillis(_clock.currentTimeMillis());
		int current_day = temp_time.get(temp_time.DAY_OF_MONTH);
		int startkey, stopkey = temp_time.get(temp_time.DAY_OF_YEAR);
		Set<Integer> keys;

		// If the start day has not yet come this month, the period began in the previous month,
		// with January stepping back to December of the prior year.
		if (current_day < _startday) {
			int month = temp_time.get(temp_time.MONTH);
			if (month == Calendar.JANUARY) {
				temp_time.set(temp_time.MONTH, Calendar.DECEMBER);
				temp_time.set(temp_time.YEAR, temp_time.get(Calendar.YEAR) - 1);
			} else {
				temp_time.set(temp_time.MONTH, temp_time.get(Calendar.MONTH) - 1);
			}
		}

		// Setting day 1 before reading the month length stops a large current day from rolling
		// into the next month; for example start day 31 with today 10 March gives 28 February in a
		// non-leap year.
		temp_time.set(temp_time.DAY_OF_MONTH, 1);
		temp_time.set(temp_time.DAY_OF_MONTH, Math.min(_startday, temp_time.getActualMaximum(temp_time.DAY_OF_MONTH)));
		startkey = temp_time.get(temp_time.DAY_OF_YEAR);

		// When the period began last year the start key is larger than today's key, so the range
		// is joined from the year's start up to today and from the start key to the year's end.
		if (startkey <= stopkey) {
			keys = mTrace.subMap(startkey, stopkey + 1).keySet();
		} else {
			keys = new HashSet<Integer>();
			keys.addAll(mTrace.headMap(stopkey + 1).keySet());
			keys.addAll(mTrace.tailMap(startkey).keySet());
		}

		return keys;
	}

	/**
	 * Returns the keys from the start day of the current week up to today
	 *
	 * @return Set of keys for TreeMap
	 */
	private Set<Integer> currentWeek(int _startday, IClock _clock) {
		// _startday uses Calendar DAY_OF_WEEK numbering, where Sunday is 1.
		temp_time.setTimeInMillis(_clock.currentTimeMillis());
		int current_day = temp_time.get(temp_time.DAY_OF_WEEK);
		int startkey, stopkey = temp_time.get(temp_time.DAY_OF_YEAR);
		Set<Integer> keys;

		int setback;
		// Counts days back to the last start day; for example start Monday (2) on a Sunday (1)
		// gives (7 - 2) + 1 = 6 days.
		if (current_day < _startday) {
			setback = (7 - _startday) + current_day;
		} else {
			setback = current_day - _startday;
		}
		temp_time.add(temp_time.DAY_OF_YEAR, setback * -1);
		startkey = temp_time.get(temp_time.DAY_OF_YEAR);

		// Same wrap handling as for the month, for a week that began in the previous year.
		if (startkey <= stopkey) {
			keys = mTrace.subMap(startkey, stopkey + 1).keySet();
		} else {
			keys = new HashSet<Integer>();
			keys.addAll(mTrace.headMap(stopkey + 1).keySet());
			keys.addAll(mTrace.tailMap(startkey).keySet());
		}

		return keys;
	}

	public int getNumEntires() {
		return mTrace.size();
	}
}
