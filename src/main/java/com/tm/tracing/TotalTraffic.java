/*
 * Keeps a per-day map of mobile and Wi-Fi byte counts, keyed by day of year, and sums it over
 * today, yesterday, the current and previous month, the current and previous week, and a custom
 * period. Day totals come in from the Trace through update or the setTraffic methods. Each write
 * replaces that day's entry and trims the map to a window around today. The period methods turn
 * the configured start days into a range of day-of-year keys and add up the matching entries. They
 * all share one Calendar field as scratch space and read the time from the static clock, so each
 * call resets that calendar before using it.
 */
package com.tm.tracing;

import android.content.SharedPreferences;

import com.tm.prefs.local.LocalPreferences;
import com.tm.util.Clock;
import com.tm.util.DataHelper;
import com.tm.util.DateHelper;
import com.tm.util.IClock;
import com.tm.util.LOG;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

public class TotalTraffic implements SharedPreferences.OnSharedPreferenceChangeListener
{
	
	/**
	 * Period selectors for getTraffic: 0 charts the month, 1 the week.
	 */
	public static int MONTH = 0;
	public static int WEEK = 1;

	/**
	 * Keys are Calendar.DAY_OF_YEAR values (1 to 366) with no year, so a range that crosses New
	 * Year is built as the union of a head map and a tail map.
	 */
	TreeMap<Integer, Traffic_Entry> mTotalTrace = new TreeMap<Integer, Traffic_Entry>();
	private final Trace mTrace;
	/**
	 * Scratch calendar reused by nearly every method; its state holds only until the next call.
	 */
	private final Calendar temp_time = new GregorianCalendar();
	private int mStartDay = 1;
	/**
	 * Stored preference plus one, so it matches Calendar.DAY_OF_WEEK numbering where Sunday is 1;
	 * the default preference of 1 gives Monday.
	 */
	private int mStartWeek = 1;
	private int mStartDayCustom = 1;
	/**
	 * Length in days of the custom period that starts on mStartDayCustom.
	 */
	private int mNumberOfDays = 1;
	

	/**
	 * Static, so a clock passed to the second constructor replaces the one used by every instance.
	 */
	private static IClock clock = new Clock();

	/**
	 * Static and overwritten by each constructor; registerListener and the preference callback use
	 * whichever instance was built last.
	 */
	private static SharedPreferences mSharedPrefs;
	
	private static final String TAG = "RO.TotalTraffic";

	/**
	 * Entries older than 60 days, or 30 or more days ahead of today, are dropped by cleanup.
	 */
	private static final int BACK_LOG_SIZE_DAY = 60;
	private static final int FUTURE_LOG_SIZE_DAY = 30;

	public TotalTraffic(final Trace _trace)
	{
		mTrace = _trace;
		mSharedPrefs = LocalPreferences.getSharedPreferences();
		mStartDay = mSharedPrefs.getInt("PREF_STARTDAY_MONTH", 1);
		mStartWeek = mSharedPrefs.getInt("PREF_STARTDAY_WEEK", 1) + 1;
		mStartDayCustom = mSharedPrefs.getInt("PREF_STARTDAY_CUSTOM", 1);
		mNumberOfDays = mSharedPrefs.getInt("PREF_NUMBERDAY_CUSTOM", 1);
	}

	/**
	 * Takes the clock and preferences as parameters; only the month and week start days are read,
	 * so the custom start day and length stay at 1.
	 */
	TotalTraffic(final Trace _trace, final IClock _clock, SharedPreferences _preferences)
	{
		mTrace = _trace;
		clock = _clock;
		mSharedPrefs = _preferences;
		mStartDay = mSharedPrefs.getInt("PREF_STARTDAY_MONTH", 1);
		mStartWeek = mSharedPrefs.getInt("PREF_STARTDAY_WEEK", 1) + 1;
	}

	/**
	 * Returns the summary whose UID is 1, or null when the trace holds none.
	 */
	private AppTraceSummary getTotalTraffic()
	{
		List<AppTraceSummary> list = mTrace.getAppTracesSummaries();
		AppTraceSummary totaltraffic = null;
		for (AppTraceSummary entry : list)
		{
			if (entry.getUID() == 1)
			{
				totaltraffic = entry;
				break;
			}
		}
		return totaltraffic;
	}

	/**
	 * Stores the Trace's totals for today and then yesterday, overwriting any entries already held
	 * for those days.
	 */
	public void update()
	{
		temp_time.setTimeInMillis(clock.currentTimeMillis());

		Traffic_Entry entry = mTrace.getTotal(temp_time);
		addEntry(temp_time.get(Calendar.DAY_OF_YEAR), entry.mobileRxBytes, entry.mobileTxBytes, entry.wifiRxBytes, entry.wifiTxBytes);

		// Resets to now before stepping back, so yesterday is counted from the current time
		// whatever state temp_time was left in.
		temp_time.setTimeInMillis(clock.currentTimeMillis());
		temp_time.add(Calendar.DAY_OF_YEAR, -1);
		entry = mTrace.getTotal(temp_time);
		addEntry(temp_time.get(Calendar.DAY_OF_YEAR), entry.mobileRxBytes, entry.mobileTxBytes, entry.wifiRxBytes, entry.wifiTxBytes);
	}

	/**
	 * Returns the keys from the month period's start day up to today inclusive. If today's day of
	 * month is before the start day, the period began in the previous month: on 10 March with
	 * start day 15 the range is 15 February to 10 March.
	 */
	private Set<Integer> currentMonth(int _startday)
	{
		temp_time.setTimeInMillis(clock.currentTimeMillis());
		int current_day = temp_time.get(Calendar.DAY_OF_MONTH);
		int stopkey = temp_time.get(Calendar.DAY_OF_YEAR);

		if (current_day < _startday)
		{
			int month = temp_time.get(Calendar.MONTH);
			if (month == 0)
			{
				temp_time.set(Calendar.MONTH, 11);
				temp_time.set(Calendar.YEAR, temp_time.get(Calendar.YEAR) - 1);
			}
			else
				temp_time.set(Calendar.MONTH, temp_time.get(Calendar.MONTH) - 1);
		}
		// Setting day 1 before reading the month's length stops a lenient rollover (31 March moved
		// to February would become early March) and lets a start day of 31 clamp to the month's
		// last day, such as 28 February.
		temp_time.set(Calendar.DAY_OF_MONTH, 1);
		temp_time.set(Calendar.DAY_OF_MONTH, Math.min(_startday, temp_time.getActualMaximum(Calendar.DAY_OF_MONTH)));
		int startkey = temp_time.get(Calendar.DAY_OF_YEAR);

		Set<Integer> keys;

		// A start key larger than the stop key means the period crosses New Year: start 354 and
		// stop 5 take the keys up to 5 plus the keys from 354.
		if (startkey <= stopkey)
			keys = mTotalTrace.subMap(startkey, stopkey + 1).keySet();
		else
		{
			keys = new HashSet<Integer>();
			keys.addAll(mTotalTrace.headMap(stopkey + 1).keySet());
			keys.addAll(mTotalTrace.tailMap(startkey).keySet());
		}

		return keys;
	}

	/**
	 * Returns the keys of the full period before the current one, starting one month back and
	 * lasting as many days as the month it starts in. On 20 March with start day 15, 20 February
	 * is not before 15, so the range is 15 February plus 27 days, ending 14 March.
	 */
	private Set<Integer> lastMonth(int _startday)
	{
		temp_time.setTimeInMillis(clock.currentTimeMillis());
		temp_time.add(Calendar.MONTH, -1);

		if (temp_time.get(Calendar.DAY_OF_MONTH) < _startday)
		{
			int month = temp_time.get(Calendar.MONTH);
			if (month == 0)
			{
				temp_time.set(Calendar.MONTH, 11);
				temp_time.set(Calendar.YEAR, temp_time.get(Calendar.YEAR) - 1);
			}
			else
				temp_time.set(Calendar.MONTH, temp_time.get(Calendar.MONTH) - 1);
		}
		temp_time.set(Calendar.DAY_OF_MONTH, 1);
		temp_time.set(Calendar.DAY_OF_MONTH, Math.min(_startday, temp_time.getActualMaximum(Calendar.DAY_OF_MONTH)));
		int startkey = temp_time.get(Calendar.DAY_OF_YEAR);
		// One less than the month length because both ends are inclusive.
		int days = temp_time.getActualMaximum(Calendar.DAY_OF_MONTH) - 1;
		temp_time.add(Calendar.DAY_OF_YEAR, days);
		int stopkey = temp_time.get(Calendar.DAY_OF_YEAR);

		Set<Integer> keys;
		if (startkey <= stopkey)
			keys = mTotalTrace.subMap(startkey, stopkey + 1).keySet();
		else
		{
			keys = new HashSet<Integer>();
			keys.addAll(mTotalTrace.headMap(stopkey + 1).keySet());
			keys.addAll(mTotalTrace.tailMap(startkey).keySet());
		}

		return keys;
	}

	/**
	 * Sums every stored day of the current month period; days with no entry add nothing.
	 */
	public Traffic_Entry getTotal_currentMonth()
	{
		Traffic_Entry result = new Traffic_Entry();
		Set<Integer> keyset = currentMonth(mStartDay);
		for (Integer key : keyset)
		{
			result.addDelta(mTotalTrace.get(key));
		}
		return result;
	}

	public Traffic_Entry getTotal_lastMonth()
	{
		Traffic_Entry result = new Traffic_Entry();
		Set<Integer> keyset = lastMonth(mStartDay);

		for (Integer key : keyset)
		{
			result.addDelta(mTotalTrace.get(key));
		}
		return result;
	}

	/**
	 * Returns an all-zero entry when currentCustomPeriod finds the period already ended and yields
	 * null.
	 */
	public Traffic_Entry getTotal_custom()
	{
		Traffic_Entry result = new Traffic_Entry();
		Set<Integer> keyset = currentCustomPeriod(mStartDayCustom);
		
		if(keyset != null){
			for (Integer key : keyset)
			{
				result.addDelta(mTotalTrace.get(key));
			}
			return result;
		}
		else{
			return result;
		}
	}

	/**
	 * Computes the custom period as running from the start day through startkey plus
	 * mNumberOfDays. While the period is still running, it returns the stored keys from its start.
	 * Once the current time is past the end, it hands the end's day of month to LocalPreferences
	 * as the new start day and returns null.
	 */
	private Set<Integer> currentCustomPeriod(int _startday)
	{
		long now = clock.currentTimeMillis();
		temp_time.setTimeInMillis(now);
		int current_day = temp_time.get(Calendar.DAY_OF_MONTH);
		int stopkey = temp_time.get(Calendar.DAY_OF_YEAR);

		if (current_day < _startday)
		{
			int month = temp_time.get(Calendar.MONTH);
			if (month == 0)
			{
				temp_time.set(Calendar.MONTH, 11);
				temp_time.set(Calendar.YEAR, temp_time.get(Calendar.YEAR) - 1);
			}
			else
				temp_time.set(Calendar.MONTH, temp_time.get(Calendar.MONTH) - 1);
		}

		// Unlike the month methods, this does not clamp the start day, so on the lenient calendar
		// a day past the month's end moves into the next month.
		temp_time.set(Calendar.DAY_OF_MONTH, _startday);
		int startkey = temp_time.get(Calendar.DAY_OF_YEAR);

		// Day-of-year values beyond the year's length roll into the next year on the lenient
		// calendar.
		temp_time.set(Calendar.DAY_OF_YEAR, (startkey + mNumberOfDays));
		int expected_day = temp_time.get(Calendar.DAY_OF_YEAR);
		
		// When the period began in the previous month, the range runs to the computed end day
		// instead of today.
		if(current_day <  _startday){
			stopkey = expected_day;
		}

		
		LOG.dd(TAG+".Period", "startkey: "+startkey+"stopkey: "+stopkey+"expected: "+expected_day);

		Set<Integer> keys = null;

		// temp_time still holds the period end here, so this compares the current time against the
		// end.
		if(now > temp_time.getTimeInMillis()){			
			LocalPreferences.updateStartDayForCustomBC(temp_time.get(Calendar.DAY_OF_MONTH));
		}else{
			temp_time.setTimeInMillis(clock.currentTimeMillis());
			if (startkey <= stopkey)
				keys = mTotalTrace.subMap(startkey, stopkey + 1).keySet();
			else
			{
				keys = new HashSet<Integer>();
				keys.addAll(mTotalTrace.headMap(stopkey + 1).keySet());
				keys.addAll(mTotalTrace.tailMap(startkey).keySet());
			}
		}
		return keys;
	}

	/**
	 * Returns the keys from the most recent occurrence of the week start day up to today. On a
	 * Wednesday (4) with a Monday start (2) the setback is 2 days; on a Sunday (1) it is 7 - 2 + 1
	 * = 6.
	 */
	private Set<Integer> currentWeek(int _startday)
	{
		temp_time.setTimeInMillis(clock.currentTimeMillis());
		int current_day = temp_time.get(Calendar.DAY_OF_WEEK);
		int stopkey = temp_time.get(Calendar.DAY_OF_YEAR);

		int setback;
		if (current_day < _startday)
			setback = 7 - _startday + current_day;
		else
			setback = current_day - _startday;

		temp_time.add(Calendar.DAY_OF_YEAR, setback * -1);
		int startkey = temp_time.get(Calendar.DAY_OF_YEAR);

		Set<Integer> keys;
		if (startkey <= stopkey)
			keys = mTotalTrace.subMap(startkey, stopkey + 1).keySet();
		else
		{
			keys = new HashSet<Integer>();
			keys.addAll(mTotalTrace.headMap(stopkey + 1).keySet());
			keys.addAll(mTotalTrace.tailMap(startkey).keySet());
		}

		return keys;

	}

	/**
	 * Uses the same setback as currentWeek, measured from the same weekday one week ago, which
	 * gives a seven-day range ending the day before the current week begins.
	 */
	private Set<Integer> lastWeek(int _startday)
	{
		temp_time.setTimeInMillis(clock.currentTimeMillis());
		temp_time.add(Calendar.WEEK_OF_YEAR, -1);

		int current_day = temp_time.get(Calendar.DAY_OF_WEEK);

		int setback;
		if (current_day < _startday)
			setback = 7 - _startday + current_day;
		else
			setback = current_day - _startday;

		temp_time.add(Calendar.DAY_OF_YEAR, setback * -1);
		int startkey = temp_time.get(Calendar.DAY_OF_YEAR);

		// The stop key is six days after the start, and both ends are included in the range.
		temp_time.add(Calendar.DAY_OF_YEAR, 6);
		int stopkey = temp_time.get(Calendar.DAY_OF_YEAR);

		Set<Integer> keys;
		if (startkey <= stopkey)
			keys = mTotalTrace.subMap(startkey, stopkey + 1).keySet();
		else
		{
			keys = new HashSet<Integer>();
			keys.addAll(mTotalTrace.headMap(stopkey + 1).keySet());
			keys.addAll(mTotalTrace.tailMap(startkey).keySet());
		}
		return keys;
	}

	/**
	 * Adds the four counters of each stored day in the current week.
	 */
	public Traffic_Entry getTotal_currentWeek()
	{
		Set<Integer> keyset = currentWeek(mStartWeek);
		Traffic_Entry result = new Traffic_Entry();
		for (Integer key : keyset)
		{
			Traffic_Entry entry = mTotalTrace.get(key);
			result.mobileRxBytes += entry.mobileRxBytes;
			result.mobileTxBytes += entry.mobileTxBytes;
			result.wifiRxBytes += entry.wifiRxBytes;
			result.wifiTxBytes += entry.wifiTxBytes;
		}
		return result;
	}

	public Traffic_Entry getTotal_lastWeek()
	{
		
		Set<Integer> keyset = lastWeek(mStartWeek);
		
		
		Traffic_Entry result = new Traffic_Entry();
		for (Integer key : keyset)
		{
			Traffic_Entry entry = mTotalTrace.get(key);
			result.mobileRxBytes += entry.mobileRxBytes;
			result.mobileTxBytes += entry.mobileTxBytes;
			result.wifiRxBytes += entry.wifiRxBytes;
			result.wifiTxBytes += entry.wifiTxBytes;
		}
		return result;
	}

	/**
	 * Returns zeros when there is no entry for today.
	 */
	public Traffic_Entry getTotal_currentDay()
	{
		Traffic_Entry result = new Traffic_Entry();
		temp_time.setTimeInMillis(clock.currentTimeMillis());
		Integer key = temp_time.get(Calendar.DAY_OF_YEAR);
		Traffic_Entry entry = mTotalTrace.get(key);
		if(entry != null){
			result.addDelta(entry);
		}
		return result;
	}

	/**
	 * Works like getTotal_currentDay for the previous day, which may fall in the previous year.
	 */
	public Traffic_Entry getTotal_yesterDay()
	{
		Traffic_Entry result = new Traffic_Entry();
		temp_time.setTimeInMillis(clock.currentTimeMillis());
		temp_time.add(Calendar.DAY_OF_YEAR, -1);
		Integer key = temp_time.get(Calendar.DAY_OF_YEAR);
		Traffic_Entry entry = mTotalTrace.get(key);
		if(entry != null){
			result.addDelta(entry);
		}
		return result;
	}
	
	/**
	 * Builds two chart series, "Series_0" for mobile and "Series_1" for Wi-Fi. Each is an array
	 * with one row per day of the period, holding the day's timestamp and the running total of
	 * received plus sent bytes. An nSetPeriod other than MONTH or WEEK gives empty arrays.
	 */
	public Hashtable<String, Hashtable<String, Object>> getTraffic(int nSetPeriod)
	{
		//get number of entries for this period
		
		long lstartperiodbegin = 0;
		int nValues = 0;
		if (nSetPeriod == 0)
		{
			lstartperiodbegin = DateHelper.getMonthStart(clock, mStartDay);
			nValues = DateHelper.getMonthLength(clock, mStartDay);
		}
		if (nSetPeriod == 1)
		{
			lstartperiodbegin = DateHelper.getWeekStart(clock, mStartWeek);
			nValues = DateHelper.getWeekLength(clock, mStartWeek);
		}
		long[][] mobile = new long[nValues][2];
		long[][] wifi = new long[nValues][2];

		temp_time.setTimeInMillis(lstartperiodbegin);
		
		//collect traffic information
		long sum_mobile = 0;
		long sum_mobile_lastentry = 0;
		long sum_wifi = 0;
		long sum_wifi_lastentry = 0;
		for (int i = 0; i < nValues; i++)
		{
			// A day without an entry repeats the previous running total, so days with 100 bytes,
			// nothing and 50 bytes chart as 100, 100, 150.
			Traffic_Entry entry = mTotalTrace.get(temp_time.get(Calendar.DAY_OF_YEAR));
			if (entry != null)
			{
				mobile[i][0] = temp_time.getTimeInMillis();
				sum_mobile += entry.mobileRxBytes+entry.mobileTxBytes;
				mobile[i][1] = sum_mobile;
				sum_mobile_lastentry = sum_mobile;

				wifi[i][0] = temp_time.getTimeInMillis();
				sum_wifi += entry.wifiRxBytes+entry.wifiTxBytes;
				wifi[i][1] = sum_wifi;
				sum_wifi_lastentry = sum_wifi;
			}
			else
			{
				mobile[i][0] = temp_time.getTimeInMillis();
				mobile[i][1] = sum_mobile_lastentry;

				wifi[i][0] = temp_time.getTimeInMillis();
				wifi[i][1] = sum_wifi_lastentry;
			}
			temp_time.add(Calendar.DAY_OF_YEAR, 1);
		}
		
		//prepare hashtable for plotting
		Hashtable<String, Hashtable<String, Object>> stats = new Hashtable<String, Hashtable<String, Object>>();
		Hashtable<String, Object> parms_1 = new Hashtable<String, Object>();
		Hashtable<String, Object> parms_2 = new Hashtable<String, Object>();
		

		parms_1.put("values", mobile);
		parms_2.put("values", wifi);
		

		stats.put("Series_0", parms_1);
		stats.put("Series_1", parms_2);
		
		return stats;
	}

	// spreads this month's traffic that is not yet contained in the tracked days evenly over the missing days

	public void fillcurrent_month()
	{
		// Finds the period's start day the same way currentMonth does.
		temp_time.setTimeInMillis(clock.currentTimeMillis());

		if (temp_time.get(Calendar.DAY_OF_MONTH) < mStartDay)
			temp_time.add(Calendar.MONTH, -1);
		temp_time.set(Calendar.DAY_OF_MONTH, 1);
		temp_time.set(Calendar.DAY_OF_MONTH, Math.min(mStartDay, temp_time.getActualMaximum(Calendar.DAY_OF_MONTH)));

		// If the start day already has an entry, the period is treated as complete and nothing is
		// filled.
		if (mTotalTrace.containsKey(temp_time.get(Calendar.DAY_OF_YEAR)) == true)
			return;

		AppTraceSummary totaltraffic = getTotalTraffic();
		Set<Integer> cmonth_tracked = currentMonth(mStartDay);
		Set<Integer> missing_entries = new HashSet<Integer>();

		Calendar now = new GregorianCalendar();
		now.setTimeInMillis(clock.currentTimeMillis());

		// Walks day by day from the period start to now and collects the days with no entry.
		while (!temp_time.after(now))
		{
			Integer key = temp_time.get(Calendar.DAY_OF_YEAR);
			if (cmonth_tracked.contains(key) == false)
				missing_entries.add(key);
			temp_time.add(Calendar.DAY_OF_YEAR, 1);
		}

		if (missing_entries.size() == 0)
			return;

		long sum_rxmobile = 0;
		long sum_txmobile = 0;
		long sum_rxwifi = 0;
		long sum_txwifi = 0;
		for (Integer key : cmonth_tracked)
		{
			Traffic_Entry entry = mTotalTrace.get(key);
			sum_rxmobile += entry.mobileRxBytes;
			sum_txmobile += entry.mobileTxBytes;
			sum_rxwifi += entry.wifiRxBytes;
			sum_txwifi += entry.wifiTxBytes;
		}

		ViewAppTrace_ListElement entry2 = null;
		for (ViewAppTrace_ListElement entry : totaltraffic.getAggregatedTimePeriods())
		{
			if (entry.Timespan == ViewAppTrace_ListElement.TimeSpan.CURRENTMONTH)
			{
				entry2 = entry;
				break;
			}
		}

		// The remainder is the CURRENTMONTH aggregate minus what is tracked; without such an
		// aggregate, the tracked totals themselves are divided.
		if (entry2 != null)
		{
			sum_rxmobile = entry2.RxBytesMobile - sum_rxmobile;
			sum_txmobile = entry2.TxBytesMobile - sum_txmobile;
			sum_rxwifi = entry2.RxBytesWifi - sum_rxwifi;
			sum_txwifi = entry2.TxBytesWifi - sum_txwifi;
		}

		int num_mis = missing_entries.size();

		// Divides by the number of missing days with integer division, or gives zero when the
		// remainder is not positive: an aggregate of 1000 minus 400 tracked, over 3 missing days,
		// writes 200 to each.
		sum_rxmobile = (sum_rxmobile > 0) ? sum_rxmobile / num_mis : 0;
		sum_txmobile = (sum_txmobile > 0) ? sum_txmobile / num_mis : 0;
		sum_rxwifi = (sum_rxwifi > 0) ? sum_rxwifi / num_mis : 0;
		sum_txwifi = (sum_txwifi > 0) ? sum_txwifi / num_mis : 0;

		for (Integer key : missing_entries)
		{
			Traffic_Entry entry = new Traffic_Entry();
			entry.mobileRxBytes = sum_rxmobile;
			entry.mobileTxBytes = sum_txmobile;
			entry.wifiRxBytes = sum_rxwifi;
			entry.wifiTxBytes = sum_txwifi;
			mTotalTrace.put(key, entry);
		}

	}

	/**
	 * Writes 1000 bytes into every counter for today and the 60 days before it, the full backlog
	 * that cleanup keeps.
	 */
	public void generateRandom()
	{
		temp_time.setTimeInMillis(clock.currentTimeMillis());
		addEntry(temp_time.get(Calendar.DAY_OF_YEAR), 1000, 1000, 1000, 1000);

		for (int i = 0; i < BACK_LOG_SIZE_DAY; i++)
		{
			temp_time.add(Calendar.DAY_OF_YEAR, -1);
			addEntry(temp_time.get(Calendar.DAY_OF_YEAR), 1000, 1000, 1000, 1000);
		}
	}

	/**
	 * Stores the counts under the given date's day of year, replacing any entry already held for
	 * it.
	 */
	public void setTraffic(Date _day, long _mobileRxBytes, long _mobileTxBytes, long _wifiRxBytes, long _wifiTxBytes)
	{
		temp_time.setTime(_day);
		addEntry(temp_time.get(Calendar.DAY_OF_YEAR), _mobileRxBytes, _mobileTxBytes, _wifiRxBytes, _wifiTxBytes);
	}
	
	public void setTrafficYesterday(long _mobileRxBytes, long _mobileTxBytes, long _wifiRxBytes, long _wifiTxBytes){
		temp_time.setTimeInMillis(clock.currentTimeMillis());
		temp_time.add(Calendar.DAY_OF_YEAR, -1);
		addEntry(temp_time.get(Calendar.DAY_OF_YEAR), _mobileRxBytes, _mobileTxBytes, _wifiRxBytes, _wifiTxBytes);
	}
	
	public void setTrafficToday(long _mobileRxBytes, long _mobileTxBytes, long _wifiRxBytes, long _wifiTxBytes){
		temp_time.setTimeInMillis(clock.currentTimeMillis());
		addEntry(temp_time.get(Calendar.DAY_OF_YEAR), _mobileRxBytes, _mobileTxBytes, _wifiRxBytes, _wifiTxBytes);
	}

	/**
	 * Replaces the day's entry rather than adding to it, then trims the map.
	 */
	private void addEntry(Integer _key, long _mobileRxBytes, long _mobileTxBytes, long _wifiRxBytes, long _wifiTxBytes)
	{
		Traffic_Entry entry = new Traffic_Entry();
		entry.mobileRxBytes = _mobileRxBytes;
		entry.mobileTxBytes = _mobileTxBytes;
		entry.wifiRxBytes = _wifiRxBytes;
		entry.wifiTxBytes = _wifiTxBytes;

		mTotalTrace.put(_key, entry);

		cleanup();
	}

	public void clear()
	{
		mTotalTrace.clear();
	}

	/**
	 * Keeps only the keys from 60 days before today up to, but not including, 30 days after it.
	 * When that window crosses a year end, the keys between the two bounds are removed instead. On
	 * day 10, after a 365-day year, the bounds are 315 and 40, so keys 40 to 314 are removed.
	 */
	protected void cleanup()
	{
		temp_time.setTimeInMillis(clock.currentTimeMillis());

		temp_time.add(Calendar.DAY_OF_YEAR, -1 * BACK_LOG_SIZE_DAY);
		int backlog = temp_time.get(Calendar.DAY_OF_YEAR);
		temp_time.add(Calendar.DAY_OF_YEAR, BACK_LOG_SIZE_DAY + FUTURE_LOG_SIZE_DAY);
		int future = temp_time.get(Calendar.DAY_OF_YEAR);

		Set<Integer> keys_to_delete = new HashSet<Integer>();

		// backlog is always positive as a day of year, so the branch depends on whether the window
		// stays within one year.
		if ((backlog > 0) && (future > backlog))
		{
			keys_to_delete.addAll(mTotalTrace.headMap(backlog).keySet());
			keys_to_delete.addAll(mTotalTrace.tailMap(future).keySet());
		}
		else
			keys_to_delete.addAll(mTotalTrace.subMap(future, backlog).keySet());

		// Removal happens only after collecting, because the key sets are live views of the map.
		Iterator<Integer> it = keys_to_delete.iterator();
		while (it.hasNext())
		{
			Integer key = it.next();
			mTotalTrace.remove(key);
		}
	}

	public int getNumEntries()
	{
		return mTotalTrace.size();
	}

	/**
	 * Reads the new value from the stored preferences rather than from the passed instance, and
	 * applies the same plus-one conversion to the week start.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		if (key.equals("PREF_STARTDAY_MONTH"))
			mStartDay = mSharedPrefs.getInt("PREF_STARTDAY_MONTH", 1);
		if (key.equals("PREF_STARTDAY_WEEK"))
			mStartWeek = mSharedPrefs.getInt("PREF_STARTDAY_WEEK", 1) + 1;
		if (key.equals("PREF_STARTDAY_CUSTOM"))
			mStartDayCustom = mSharedPrefs.getInt("PREF_STARTDAY_CUSTOM", 1);
		if (key.equals("PREF_NUMBERDAY_CUSTOM"))
			mNumberOfDays = mSharedPrefs.getInt("PREF_NUMBERDAY_CUSTOM", 1);
	}

	/**
	 * Changes to the start-day preferences reach this object only after this call.
	 */
	public void registerListener()
	{
		mSharedPrefs.registerOnSharedPreferenceChangeListener(this);
	}

	public void unregisterListener()
	{
		mSharedPrefs.unregisterOnSharedPreferenceChangeListener(this);
	}
	
	/**
	 * Refreshes today's and yesterday's entries before saving; exceptions are logged and not
	 * rethrown.
	 */
	public void store_db(DataHelper _datahelper){
		update();
		try{
			_datahelper.saveTotalTraffic(mTotalTrace);
		}catch (Exception e){
			LOG.stackTrace(TAG, e, "restore from database: TotalTraffic.deserialize");
    	}
	}
	
	/**
	 * Loads the stored entries into the map through DataHelper; exceptions are only logged.
	 */
	public void restore_db(DataHelper _datahelper){
		try{
			_datahelper.getTotalTraffic(mTotalTrace);
		}catch (Exception e){
			LOG.stackTrace(TAG, e, "restore from database: TotalTraffic.deserialize");
    	}
	}

}
