package com.tm.util;

import com.tm.prefs.local.LocalPreferences;

import java.util.Calendar;

public class DateHelper {
	/**
	 * Returns the ts of the start of the current month
	 * @param start start day of the rolling month
	 * @return ts
	 */
	public static long getMonthStart(IClock _clock, int start) {
		// Example with start 15: on the 20th this gives the 15th of this month, and on the 10th
		// the 15th of the previous month, both at midnight. A start beyond the month's last day
		// gives that last day.
		Calendar now = Calendar.getInstance();
		now.setTimeInMillis(_clock.currentTimeMillis());
		if (now.get(Calendar.DAY_OF_MONTH) >= start) {
			now.set(Calendar.DAY_OF_MONTH, start);
		} else {
			now.add(Calendar.MONTH, -1);
			now.set(Calendar.DAY_OF_MONTH, Math.min(start, now.getActualMaximum(Calendar.DAY_OF_MONTH)));
		}
		now.set(Calendar.HOUR_OF_DAY, 0);
		now.set(Calendar.MINUTE, 0);
		now.set(Calendar.SECOND, 0);
		now.set(Calendar.MILLISECOND, 0);
		return now.getTimeInMillis();
	}

	/**
	 * @param start start day of the rolling month
	 * @return number of days elapsed in the current rolling month, today included
	 */
	public static int getMonthLength(IClock _clock, int start) {
		Calendar now = Calendar.getInstance();
		now.setTimeInMillis(_clock.currentTimeMillis());
		// Example with start 15: on the 20th this is 6.
		int result = now.get(Calendar.DAY_OF_MONTH) - start + 1;
		if (result > 0) return result;

		// Previous month:
		result = 1;
		Calendar start_last = Calendar.getInstance();
		start_last.setTimeInMillis(_clock.currentTimeMillis());
		// roll keeps the year, which does not matter here because the loop only compares
		// day-of-month values. Example with start 25 after a 30-day month: on the 3rd the count
		// runs 25 to 30, then 1 to 3, giving 9.
		start_last.roll(Calendar.MONTH, -1);
		start_last.set(Calendar.DAY_OF_MONTH, Math.min(start, start_last.getActualMaximum(Calendar.DAY_OF_MONTH)));
		while (start_last.get(Calendar.DAY_OF_MONTH) != now.get(Calendar.DAY_OF_MONTH)) {
			result++;
			start_last.add(Calendar.DAY_OF_MONTH, 1);
		}
		return result;
	}

	/** @return number of days in month */
	public static int getDaysInMonth(IClock _clock, int _start_day) {
		final Calendar now = Calendar.getInstance();
		now.setTimeInMillis(_clock.currentTimeMillis());
		// Before the start day the cycle began last month, so that month's length is used.
		if (now.get(Calendar.DAY_OF_MONTH) < _start_day) {
			now.roll(Calendar.MONTH, -1);
		}
		return now.getActualMaximum(Calendar.DAY_OF_MONTH);
	}

	/**
	 * Returns the ts of the start of the last month from the current month
	 * @param start start day of the rolling month
	 * @return ts
	 */
	public static long getLastMonthStart(IClock _clock, int start) {
		Calendar now = Calendar.getInstance();
		now.setTimeInMillis(_clock.currentTimeMillis());
		now.add(Calendar.MONTH, -1);
		if (now.get(Calendar.DAY_OF_MONTH) >= start) {
			now.set(Calendar.DAY_OF_MONTH, start);
		} else {
			now.add(Calendar.MONTH, -1);
			now.set(Calendar.DAY_OF_MONTH, Math.min(start, now.getActualMaximum(Calendar.DAY_OF_MONTH)));
		}

		now.set(Calendar.HOUR_OF_DAY, 0);
		now.set(Calendar.MINUTE, 0);
		now.set(Calendar.SECOND, 0);
		now.set(Calendar.MILLISECOND, 0);
		return now.getTimeInMillis();
	}

	/** @return number of days in last month */
	public static int getLastMonthLength(IClock _clock, int _start_day) {
		final long tsLastMonthStart = getLastMonthStart(_clock, _start_day);
		final Calendar now = Calendar.getInstance();
		now.setTimeInMillis(tsLastMonthStart);
		return now.getActualMaximum(Calendar.DAY_OF_MONTH);
	}

	/**
	 * Returns the ts of the start of the current week. If start_Day is 2
	 * (monday) and the weekday is already monday, today is returned.
	 * @param startDay start day of the rolling week
	 * @return ts
	 */
	public static long getWeekStart(IClock _clock, int startDay) {
		Calendar now = Calendar.getInstance();
		now.setTimeInMillis(_clock.currentTimeMillis());
		// DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday). Example with startDay 2: on Wednesday
		// (4) it moves back 2 days, and on Sunday (1) it moves (2 - 1) - 7 = -6 days.
		int current_day = now.get(Calendar.DAY_OF_WEEK);
		if (current_day >= startDay)
			now.add(Calendar.DAY_OF_YEAR, -(current_day - startDay));
		else
			now.add(Calendar.DAY_OF_YEAR, ((startDay - current_day) - 7));
		now.set(Calendar.HOUR_OF_DAY, 0);
		now.set(Calendar.MINUTE, 0);
		now.set(Calendar.SECOND, 0);
		now.set(Calendar.MILLISECOND, 0);
		return now.getTimeInMillis();
	}

	/**
	 * @param startDay start day of the rolling week
	 * @return number of days elapsed in the current rolling week, today included
	 */
	public static int getWeekLength(IClock _clock, int startDay) {
		Calendar now = Calendar.getInstance();
		now.setTimeInMillis(_clock.currentTimeMillis());
		int result = now.get(Calendar.DAY_OF_WEEK) - startDay + 1;
		// Example: Sunday (1) with startDay 2 gives 0, so the result is 7.
		return (result > 0) ? result : result + 7;
	}

	/**
	 * Returns the ts of the start of the last week from the current week
	 * @param startDay start day of the rolling week
	 * @return ts
	 */
	public static long getLastWeekStart(IClock _clock, int startDay) {
		Calendar now = Calendar.getInstance();
		now.setTimeInMillis(_clock.currentTimeMillis());
		// Shifting back one week first makes the rest identical to getWeekStart.
		now.add(Calendar.WEEK_OF_YEAR, -1);
		int current_day = now.get(Calendar.DAY_OF_WEEK);
		if (current_day >= startDay)
			now.add(Calendar.DAY_OF_YEAR, -(current_day - startDay));
		else
			now.add(Calendar.DAY_OF_YEAR, ((startDay - current_day) - 7));
		now.set(Calendar.HOUR_OF_DAY, 0);
		now.set(Calendar.MINUTE, 0);
		now.set(Calendar.SECOND, 0);
		now.set(Calendar.MILLISECOND, 0);
		return now.getTimeInMillis();
	}

	/**
	 * Returns the length of the last week.
	 * @return length of the last week
	 */
	public static int getLastWeekLength() {
		return 7;
	}

	/** @return ts of the start of the day */
	public static long getDayStart(IClock _clock) {
		Calendar now = Calendar.getInstance();
		now.setTimeInMillis(_clock.currentTimeMillis());
		now.set(Calendar.HOUR_OF_DAY, 0);
		now.set(Calendar.MINUTE, 0);
		now.set(Calendar.SECOND, 0);
		now.set(Calendar.MILLISECOND, 0);
		return now.getTimeInMillis();
	}

	public static long getLastDayStart(IClock _clock) {
		Calendar now = Calendar.getInstance();
		now.setTimeInMillis(_clock.currentTimeMillis());
		now.add(Calendar.DAY_OF_YEAR, -1);
		now.set(Calendar.HOUR_OF_DAY, 0);
		now.set(Calendar.MINUTE, 0);
		now.set(Calendar.SECOND, 0);
		now.set(Calendar.MILLISECOND, 0);
		return now.getTimeInMillis();
	}

	/**
	 * Returns an array of length 2 that contains the start and end time for a custom billing cycle
	 * start = beginning of the current billing cycle
	 * Stop = end of the current BC if we are in the current BC,
	 * or the start of the next BC if we are now in the previous BC
	 * where start is defined by _start_day and BC length by _numberOfDays
	 * @return long[2] containing the start and stop timestamps
	 */
	public static long[] getCustomBillingCycleStartStop(IClock _clock, int _start_day, int _numberOfDays) {
		long[] timestamps = new long[2];
		final Calendar now = Calendar.getInstance();
		now.setTimeInMillis(_clock.currentTimeMillis());
		// Check day-of-month
		int current_day = now.get(Calendar.DAY_OF_MONTH);
		// STOP
		int stopkey = now.get(Calendar.DAY_OF_YEAR);
		long stopTs = now.getTimeInMillis();
		// Detect Month Roll
		if (current_day < _start_day) {
			int month = now.get(Calendar.MONTH);
			// January needs the year decremented explicitly before moving to December.
			if (month == Calendar.JANUARY) {
				now.set(Calendar.MONTH, Calendar.DECEMBER);
				now.set(Calendar.YEAR, now.get(Calendar.YEAR) - 1);
			} else {
				now.set(Calendar.MONTH, now.get(Calendar.MONTH) - 1);
			}
		}
		now.set(Calendar.DAY_OF_MONTH, _start_day);
		// the cycle starts at midnight of its start day, as the month and the week do
		now.set(Calendar.HOUR_OF_DAY, 0);
		now.set(Calendar.MINUTE, 0);
		now.set(Calendar.SECOND, 0);
		now.set(Calendar.MILLISECOND, 0);
		// START
		int startkey = now.get(Calendar.DAY_OF_YEAR);
		long startTs = now.getTimeInMillis();
		// Stop
		now.set(Calendar.DAY_OF_YEAR, startkey + _numberOfDays);
		int expected_day = now.get(Calendar.DAY_OF_YEAR);
		if (current_day < _start_day) {
			stopkey = expected_day;
			stopTs = now.getTimeInMillis();
		}
		// Check for year-roller
		LOG.dd(
			"DateHelper.CustomPeriod", "startkey: " + startkey + " (" + startTs + ") stopkey: " + stopkey + " (" + stopTs + ") expected: " + expected_day); //$NON-NLS-1$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-6$
		// A DAY_OF_YEAR past the year's end is carried into the next year by the lenient Calendar.
		// Once today lies after the cycle's last day, also across the turn of the year, the
		// stored start days become that day of month.
		if (_clock.currentTimeMillis() >= now.getTimeInMillis() + 86400000L) {
			// the cycle has ended
			LocalPreferences.updateStartDayForCustomBC(now.get(Calendar.DAY_OF_MONTH));
			LocalPreferences.updateStartDayForCustomBCVoice(now.get(Calendar.DAY_OF_MONTH));
			LocalPreferences.updateStartDayForCustomBCSMS(now.get(Calendar.DAY_OF_MONTH));
		}
		now.setTimeInMillis(_clock.currentTimeMillis());
		// Set fields
		timestamps[0] = startTs;
		timestamps[1] = stopTs;
		return timestamps;
	}

}
