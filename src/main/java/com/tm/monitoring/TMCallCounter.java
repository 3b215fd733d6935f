/*
 * Tracks voice usage against four optional limits: monthly, weekly, daily and a custom cycle.
 * Their sizes, on/off flags and cycle settings are read from local shared preferences when an
 * instance is built. check_Limit runs the four checks in turn. Each check asks the monitor from
 * TMCoreMediator to refresh that limit, totals calls over the current period through getNumOfCalls
 * and compares the total with the limit converted from minutes to seconds. A per-limit reached
 * marker, plus a timestamp, stops a limit from firing twice in one period. The first crossing is
 * reported through onWarning with a code for that period.
 */
package com.tm.monitoring;

import android.content.SharedPreferences;

import com.tm.android.AndroidRE;
import com.tm.prefs.local.LocalPreferences;
import com.tm.util.DateHelper;
import com.tm.util.LOG;

import java.util.Calendar;
import java.util.Date;

public class TMCallCounter {

	SharedPreferences mSharedPrefs;
	public final String TAG = "CallCounter";
	/**
	 * Epoch milliseconds at which each limit was first hit in its period, or -1 when no hit is
	 * recorded.
	 */
	private long mVoiceLimitMonth_reached_ts;
	private long mVoiceLimitWeek_reached_ts;
	private long mVoiceLimitDay_reached_ts;
	private long mVoiceLimitCustom_reached_ts;

	private long mVoiceLimitMonth;
	private boolean mVoiceLimitMonth_enabled;
	/**
	 * Day of the month on which the monthly cycle begins; the default is 1.
	 */
	private int StartDay = 1;
	/**
	 * Calendar.MONTH (0-based) of the cycle in which the monthly limit was hit, or -1 if it has
	 * not been hit.
	 */
	private int mVoiceLimitMonth_reached;

	private long mVoiceLimitWeek;
	private boolean mVoiceLimitWeek_enabled;
	/**
	 * Holds a Calendar DAY_OF_WEEK value (Sunday is 1) and is compared directly with DAY_OF_WEEK.
	 */
	private int StartDayOfWeek = 0;
	/**
	 * WEEK_OF_YEAR of the week in which the weekly limit was hit, or -1.
	 */
	private int mVoiceLimitWeek_reached;

	private long mVoiceLimitDay;
	private boolean mVoiceLimitDay_enabled;
	/**
	 * DAY_OF_MONTH on which the daily limit was hit, or -1.
	 */
	private int mVoiceLimitDay_reached;

	private long mVoiceLimitCustom;
	private boolean mVoiceLimitCustom_enabled;
	private int StartDayCustom = 0;
	/**
	 * Length of the custom cycle, passed together with StartDayCustom to
	 * getCustomBillingCycleStartStop.
	 */
	private int NumberDayCustom;
	private int mVoiceLimitCustom_reached;

	public TMCallCounter() {
		mSharedPrefs = LocalPreferences.getSharedPreferences();
		// Read values from the local prefs
		// Monthly Limit
		setmVoiceLimitMonth(mSharedPrefs.getLong("PREF_VOICELIMIT_MONTH", 0));
		setmVoiceLimitMonth_enabled(
				(mSharedPrefs.getBoolean("PREF_VOICELIMIT_MONTH_ENABLED", false)));
		setStartDay(mSharedPrefs.getInt("PREF_STARTDAY_MONTH_VOICE", 1));
		setmVoiceLimitMonth_reached(
				mSharedPrefs.getInt("PREF_VOICELIMIT_MONTH_REACHED", -1));

		// Weekly Limit
		setmVoiceLimitWeek(mSharedPrefs.getLong("PREF_VOICELIMIT_WEEK", 0));
		setmVoiceLimitWeek_enabled(
				(mSharedPrefs.getBoolean("PREF_VOICELIMIT_WEEK_ENABLED", false)));
		// The stored value is shifted by one into Calendar numbering: a stored 1 becomes 2, which
		// is Calendar.MONDAY.
		setStartDayOfWeek(mSharedPrefs.getInt("PREF_STARTDAY_WEEK_VOICE", 1) + 1);
		setmVoiceLimitWeek_reached(mSharedPrefs.getInt("PREF_VOICELIMIT_WEEK_REACHED", -1));

		// Daily Limit
		setmVoiceLimitDay(mSharedPrefs.getLong("PREF_VOICELIMIT_DAY", 0));
		setmVoiceLimitDay_enabled((mSharedPrefs.getBoolean("PREF_VOICELIMIT_DAY_ENABLED", false)));
		setmVoiceLimitDay_reached(mSharedPrefs.getInt("PREF_VOICELIMIT_DAY_REACHED", -1));

		// Custom Limit
		setmVoiceLimitCustom(mSharedPrefs.getLong("PREF_VOICELIMIT_CUSTOM", 0));
		setmVoiceLimitCustom_enabled(
				(mSharedPrefs.getBoolean("PREF_VOICELIMIT_CUSTOM_ENABLED", false)));
		setStartDayCustom(mSharedPrefs.getInt("PREF_STARTDAY_CUSTOM_VOICE", 1));
		setmVoiceLimitCustom_reached(mSharedPrefs.getInt("PREF_VOICELIMIT_CUSTOM_REACHED", -1));
		setNumberOfDaysCustom(mSharedPrefs.getInt("PREF_NUMBERDAY_CUSTOM_VOICE", 1));

		// No hit timestamps are kept across instances; each instance starts with every timestamp
		// at -1.
		mVoiceLimitMonth_reached_ts = -1;
		mVoiceLimitWeek_reached_ts = -1;
		mVoiceLimitDay_reached_ts = -1;
		mVoiceLimitCustom_reached_ts = -1;

		mVoiceLimitMonth_reached = -1;
		mVoiceLimitWeek_reached = -1;
		mVoiceLimitDay_reached = -1;
		mVoiceLimitCustom_reached = -1;
	}

	/**
	 * The checks are independent, and a check does nothing when the monitor is null. Only the
	 * custom check catches its own exceptions.
	 */
	public void check_Limit() {
		checkLimit_month();
		checkLimit_day();
		checkLimit_week();
		checkLimit_custom();
	}

	public void checkLimit_month() {
		long numOfCalls = 0;
		int warningCode = 0;

		TMMonitor monitor = TMCoreMediator.getMonitor();
		if (monitor != null) {
			// Refresh the monthly voice limit
			monitor.updateVoiceLimit_month();

			if (mVoiceLimitMonth_enabled) {
				// The period runs from the start of the current monthly cycle, anchored on
				// StartDay, up to now.
				long ts_dayStart = DateHelper.getMonthStart(AndroidRE.getClock(), StartDay);
				long ts_now = AndroidRE.getClock().currentTimeMillis();
				int[] temp = monitor.getNumOfCalls(ts_dayStart, ts_now);
				// Index 1 of the returned array is the total compared against the limit in
				// seconds.
				numOfCalls = temp[1];

				// calculate the monthly limit (minutes to seconds)
				long nVoiceLimit = (getmVoiceLimitMonth() * 60L);
				// Voice limit hit
				if (numOfCalls >= nVoiceLimit && getmVoiceLimitMonth_reached() == -1) {
					warningCode = 6;
					Calendar c_tmp = Calendar.getInstance();
					Date date_tmp = new Date();
					mVoiceLimitMonth_reached_ts = date_tmp.getTime();
					// The marker names the month in which the cycle started. With StartDay 15 on
					// the 10th of March, the cycle began in February, so the marker is 1.
					if (c_tmp.get(Calendar.DAY_OF_MONTH) < getStartDay()) {
						c_tmp.add(Calendar.MONTH, -1);
						setmVoiceLimitMonth_reached(c_tmp.get(Calendar.MONTH));
					} else {
						setmVoiceLimitMonth_reached(c_tmp.get(Calendar.MONTH));
					}
					monitor.setVoiceMonthLimitReached();
				}

				// Reset check if month has changed
				// *********************************

				// Get Start of month
				Calendar c = Calendar.getInstance();
				if (c.get(Calendar.DAY_OF_MONTH) < getStartDay()) {
					c.add(Calendar.MONTH, -1);
					if (getmVoiceLimitMonth_reached() != c.get(Calendar.MONTH)) {
						setmVoiceLimitMonth_reached(-1);
						mVoiceLimitMonth_reached_ts = -1;
						monitor.setVoiceMonthLimitReached();
					}
				} else {
					if (getmVoiceLimitMonth_reached() > -1
							&& getmVoiceLimitMonth_reached() != c.get(Calendar.MONTH)) {
						setmVoiceLimitMonth_reached(-1);
						mVoiceLimitMonth_reached_ts = -1;
						monitor.setVoiceMonthLimitReached();
					}
				}
			}

			// Report the reached limit
			if (numOfCalls > 0 && warningCode > 0) {
				// Code 6 marks the monthly limit. The week, day and custom checks use 7, 5 and 8.
				TMCoreMediator.getInstance().onWarning(numOfCalls, warningCode);
			}
		}
	}

	public void checkLimit_week() {
		long numOfCalls = 0;
		int warningCode = 0;

		TMMonitor monitor = TMCoreMediator.getMonitor();
		if (monitor != null) {
			// Refresh the weekly voice limit
			monitor.updateVoiceLimit_week();

			if (mVoiceLimitWeek_enabled) {
				// The week starts on StartDayOfWeek, as passed to DateHelper.getWeekStart.
				long ts_dayStart = DateHelper.getWeekStart(AndroidRE.getClock(), StartDayOfWeek);
				long ts_now = AndroidRE.getClock().currentTimeMillis();
				int[] temp = monitor.getNumOfCalls(ts_dayStart, ts_now);
				numOfCalls = temp[1];

				// calculate the weeks limit (minutes to seconds)
				long nVoiceLimit = (getmVoiceLimitWeek() * 60L);
				// Voice limit hit
				if (numOfCalls >= nVoiceLimit && getmVoiceLimitWeek_reached() == -1) {
					warningCode = 7;
					Calendar c_tmp = Calendar.getInstance();
					// Fixing Sunday as the first day keeps WEEK_OF_YEAR numbering the same
					// wherever the default locale would start the week.
					c_tmp.setFirstDayOfWeek(Calendar.SUNDAY);
					Date date_tmp = new Date();
					mVoiceLimitWeek_reached_ts = date_tmp.getTime();
					// If today falls before the start weekday, the cycle began in the previous
					// calendar week. For example, with a Monday start (2) on a Sunday (1), one
					// week is subtracted so the marker names the week the cycle started in.
					if (c_tmp.get(Calendar.DAY_OF_WEEK) < getStartDayOfWeek()) {
						c_tmp.add(Calendar.WEEK_OF_YEAR, -1);
						setmVoiceLimitWeek_reached(c_tmp.get(Calendar.WEEK_OF_YEAR));
					} else {
						setmVoiceLimitWeek_reached(c_tmp.get(Calendar.WEEK_OF_YEAR));
					}
					monitor.setVoiceWeekLimitReached();
				}

				// Reset check if week has changed
				// *********************************

				// Get Start of week
				Calendar c = Calendar.getInstance();
				c.setFirstDayOfWeek(Calendar.SUNDAY);
				if (c.get(Calendar.DAY_OF_WEEK) < getStartDayOfWeek()) {
					c.add(Calendar.WEEK_OF_YEAR, -1);
					if (getmVoiceLimitWeek_reached() != c.get(Calendar.WEEK_OF_YEAR)) {
						setmVoiceLimitWeek_reached(-1);
						mVoiceLimitWeek_reached_ts = -1;
						monitor.setVoiceWeekLimitReached();
					}
				} else {
					if (getmVoiceLimitWeek_reached() > -1
							&& getmVoiceLimitWeek_reached() != c.get(Calendar.WEEK_OF_YEAR)) {
						setmVoiceLimitWeek_reached(-1);
						mVoiceLimitWeek_reached_ts = -1;
						monitor.setVoiceWeekLimitReached();
					}
				}
			}

			// Report the reached limit
			if (numOfCalls > 0 && warningCode > 0) {
				TMCoreMediator.getInstance().onWarning(numOfCalls, warningCode);
			}
		}
	}

	public void checkLimit_day() {
		long numOfCalls = 0;
		int warningCode = 0;

		TMMonitor monitor = TMCoreMediator.getMonitor();
		if (monitor != null) {
			// Refresh the daily voice limit
			monitor.updateVoiceLimit_day();

			if (mVoiceLimitDay_enabled) {
				long ts_dayStart = DateHelper.getDayStart(AndroidRE.getClock());
				long ts_now = AndroidRE.getClock().currentTimeMillis();
				int[] temp = monitor.getNumOfCalls(ts_dayStart, ts_now);
				numOfCalls = temp[1];

				// calculate the days limit (minutes to seconds)
				long nVoiceLimit = (getmVoiceLimitDay() * 60L);
				// Voice limit hit
				if (numOfCalls >= nVoiceLimit && getmVoiceLimitDay_reached() == -1) {
					warningCode = 5;
					Calendar c_tmp = Calendar.getInstance();
					// The marker is just the day of the month, so the reset below clears it as
					// soon as the date number changes.
					setmVoiceLimitDay_reached(c_tmp.get(Calendar.DAY_OF_MONTH));
					Date date_tmp = new Date();
					mVoiceLimitDay_reached_ts = date_tmp.getTime();
				}

				// Reset if the day has changed since the limit was reached
				Calendar c = Calendar.getInstance();
				// Only the marker is cleared here; the hit timestamp is left as it is.
				if (getmVoiceLimitDay_reached() > -1
						&& getmVoiceLimitDay_reached() != c.get(Calendar.DAY_OF_MONTH)) {
					setmVoiceLimitDay_reached(-1);
				}
				// Runs on every daily check while the limit is enabled, not only when the marker
				// changes.
				monitor.setVoiceDayLimitReached();
			}

			// Report the reached limit
			if (numOfCalls > 0 && warningCode > 0) {
				TMCoreMediator.getInstance().onWarning(numOfCalls, warningCode);
			}
		}
	}

	public void checkLimit_custom() {
		try {
			long numOfCalls = 0;
			int warningCode = 0;

			TMMonitor monitor = TMCoreMediator.getMonitor();
			if (monitor != null) {
				// Refresh the custom voice limit
				monitor.updateVoiceLimit_custom();

				if (mVoiceLimitCustom_enabled) {

					// Element 0 is the start of the current custom cycle, and element 1 is used as
					// the end of the counting window.
					long[] timeStamps = DateHelper.getCustomBillingCycleStartStop(
							AndroidRE.getClock(), StartDayCustom,
							NumberDayCustom);
					long ts_cycleStart = timeStamps[0];
					long ts_now = timeStamps[1];

					int[] temp = monitor.getNumOfCalls(ts_cycleStart, ts_now);
					numOfCalls = temp[1];

					// calculate the custom limit (minutes to seconds)
					long nVoiceLimit = (getmVoiceLimitCustom() * 60L);
					// Reset if the limit was reached before the current custom cycle began
					if (getmVoiceLimitCustom_reached() > -1
							&& mVoiceLimitCustom_reached_ts < ts_cycleStart) {
						setmVoiceLimitCustom_reached(-1);
						mVoiceLimitCustom_reached_ts = -1;
						monitor.setVoiceCustomLimitReached();
					}
					// Voice limit hit
					if (numOfCalls >= nVoiceLimit && getmVoiceLimitCustom_reached() == -1) {
						warningCode = 8;
						Calendar c_tmp = Calendar.getInstance();
						Date date_tmp = new Date();
						mVoiceLimitCustom_reached_ts = date_tmp.getTime();
						// The marker follows the same month rule as the monthly check, using
						// StartDayCustom only. The marker is also cleared when it was reached
						// before the current custom cycle start.
						if (c_tmp.get(Calendar.DAY_OF_MONTH) < getStartDayCustom()) {
							c_tmp.add(Calendar.MONTH, -1);
							setmVoiceLimitCustom_reached(c_tmp.get(Calendar.MONTH));
						} else {
							setmVoiceLimitCustom_reached(c_tmp.get(Calendar.MONTH));
						}
						monitor.setVoiceCustomLimitReached();
					}

					// Reset check if month has changed
					// *********************************

					// Get Start of month
					Calendar c = Calendar.getInstance();
					if (c.get(Calendar.DAY_OF_MONTH) < getStartDayCustom()) {
						c.add(Calendar.MONTH, -1);
						if (getmVoiceLimitCustom_reached() != c.get(Calendar.MONTH)) {
							setmVoiceLimitCustom_reached(-1);
							mVoiceLimitCustom_reached_ts = -1;
							monitor.setVoiceCustomLimitReached();
						}
					} else {
						if (getmVoiceLimitCustom_reached() > -1
								&& getmVoiceLimitCustom_reached() != c.get(Calendar.MONTH)) {
							setmVoiceLimitCustom_reached(-1);
							mVoiceLimitCustom_reached_ts = -1;
							monitor.setVoiceCustomLimitReached();
						}
					}
				}

				// Report the reached limit
				if (numOfCalls > 0 && warningCode > 0) {
					TMCoreMediator.getInstance().onWarning(numOfCalls, warningCode);
				}
			}
		} catch (Exception e) {
			LOG.stackTrace("CallCounter.CheckCustomLimit", e);
		}
	}

	/**
	 * Month
	 */
	public void setVoiceLimitMonth_reached_ts(long lTs) {
		this.mVoiceLimitMonth_reached_ts = lTs;
	}

	public long getVoiceLimitMonth_reached_ts() {
		return mVoiceLimitMonth_reached_ts;
	}

	public long getmVoiceLimitMonth() {
		return mVoiceLimitMonth;
	}

	public void setmVoiceLimitMonth(long dataLimitMonth) {
		this.mVoiceLimitMonth = dataLimitMonth;
	}

	public boolean ismVoiceLimitMonth_enabled() {
		return mVoiceLimitMonth_enabled;
	}

	public void setmVoiceLimitMonth_enabled(boolean dataLimitMonth_enabled) {
		this.mVoiceLimitMonth_enabled = dataLimitMonth_enabled;
	}

	public int getStartDay() {
		return StartDay;
	}

	public void setStartDay(int startDay) {
		this.StartDay = startDay;
	}

	public int getmVoiceLimitMonth_reached() {
		return mVoiceLimitMonth_reached;
	}

	public void setmVoiceLimitMonth_reached(int voiceLimitMonth_reache) {
		this.mVoiceLimitMonth_reached = voiceLimitMonth_reache;
	}

	/**
	 * Week
	 */

	public void setVoiceLimitWeek_reached_ts(long lTs) {
		this.mVoiceLimitWeek_reached_ts = lTs;
	}

	public long getVoiceLimitWeek_reached_ts() {
		return mVoiceLimitWeek_reached_ts;
	}

	public long getmVoiceLimitWeek() {
		return mVoiceLimitWeek;
	}

	public void setmVoiceLimitWeek(long dataLimitWeek) {
		this.mVoiceLimitWeek = dataLimitWeek;
	}

	public boolean ismVoiceLimitWeek_enabled() {
		return mVoiceLimitWeek_enabled;
	}

	public void setmVoiceLimitWeek_enabled(boolean dataLimitWeek_enabled) {
		this.mVoiceLimitWeek_enabled = dataLimitWeek_enabled;
	}

	public int getStartDayOfWeek() {
		return StartDayOfWeek;
	}

	public void setStartDayOfWeek(int startDay) {
		this.StartDayOfWeek = startDay;
	}

	public int getmVoiceLimitWeek_reached() {
		return mVoiceLimitWeek_reached;
	}

	public void setmVoiceLimitWeek_reached(int voiceLimitWeek_reached) {
		this.mVoiceLimitWeek_reached = voiceLimitWeek_reached;
	}

	/**
	 * Day
	 */
	public void setVoiceLimitDay_reached_ts(long lTs) {
		this.mVoiceLimitDay_reached_ts = lTs;
	}

	public long getVoiceLimitDay_reached_ts() {
		return mVoiceLimitDay_reached_ts;
	}

	public long getmVoiceLimitDay() {
		return mVoiceLimitDay;
	}

	public void setmVoiceLimitDay(long dataLimitDay) {
		this.mVoiceLimitDay = dataLimitDay;
	}

	public boolean ismVoiceLimitDay_enabled() {
		return mVoiceLimitDay_enabled;
	}

	public void setmVoiceLimitDay_enabled(boolean dataLimitDay_enabled) {
		this.mVoiceLimitDay_enabled = dataLimitDay_enabled;
	}

	public int getmVoiceLimitDay_reached() {
		return mVoiceLimitDay_reached;
	}

	public void setmVoiceLimitDay_reached(int voiceLimitDay_reached) {
		this.mVoiceLimitDay_reached = voiceLimitDay_reached;
	}

	/**
	 * Custom
	 */
	public void setVoiceLimitCustom_reached_ts(long lTs) {
		this.mVoiceLimitCustom_reached_ts = lTs;
	}

	public long getVoiceLimitCustom_reached_ts() {
		return mVoiceLimitCustom_reached_ts;
	}

	public long getmVoiceLimitCustom() {
		return mVoiceLimitCustom;
	}

	public void setmVoiceLimitCustom(long dataLimitCustom) {
		this.mVoiceLimitCustom = dataLimitCustom;
	}

	public boolean ismVoiceLimitCustom_enabled() {
		return mVoiceLimitCustom_enabled;
	}

	public void setmVoiceLimitCustom_enabled(boolean dataLimitCustom_enabled) {
		this.mVoiceLimitCustom_enabled = dataLimitCustom_enabled;
	}

	public int getStartDayCustom() {
		return StartDayCustom;
	}

	public void setStartDayCustom(int startDay) {
		this.StartDayCustom = startDay;
	}

	public int getmVoiceLimitCustom_reached() {
		return mVoiceLimitCustom_reached;
	}

	public void setmVoiceLimitCustom_reached(int voiceLimitCustom_reached) {
		this.mVoiceLimitCustom_reached = voiceLimitCustom_reached;
	}

	/**
	 * Number of days in the custom cycle, read from PREF_NUMBERDAY_CUSTOM_VOICE with a default of
	 * 1.
	 */
	public int getNumberOfDaysCustom() {
		return NumberDayCustom;
	}

	public void setNumberOfDaysCustom(int numberOfDays) {
		this.NumberDayCustom = numberOfDays;
	}

}
