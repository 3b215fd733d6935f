package com.tm.qos;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import com.tm.monitoring.TMCoreMediator;
import com.tm.prefs.local.LocalPreferences;
import com.tm.util.DataHelper;
import com.tm.util.LOG;
import com.tm.util.Tools;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;

/**
 * Quality of Service (QOS) class to track signal time for the
 * service indicators: <b>in service</b>, <b>out of service</b>, <b> emergency only</b>
 * <b>power off</b>
 **/
public class QOS implements SharedPreferences.OnSharedPreferenceChangeListener {
	private static final int BACK_LOG_SIZE_DAY = 60;

	/**
	 * tag for logging
	 */
	private static final String TAG = "RO.QOS";

	/* signal counter in ms */
	long mIn_service_ms;
	long mEmergency_only_ms;
	long mOutof_service_ms;
	long mPowerOff_ms;
	/**
	 * Wall-clock time of the last update, only used to detect a day change.
	 */
	private final Calendar mlast_trigger = new GregorianCalendar();
	private final Calendar temp_time = new GregorianCalendar();

	/* time and state of the last service state change */
	long mlast_timeStamp;
	int mlast_ServiceState;
	private static final int INIT_STATE = -1;

	/* is tracking enabled */
	private boolean tracking_enabled = true;

	/**
	 * Day-of-year key (1 to 366) to that day's state durations in seconds.
	 */
	final TreeMap<Integer, QOS_Entry> QOS_perday = new TreeMap<Integer, QOS_Entry>();


	public final static int TODAY = 1;
	public final static int MONTH = 2;

	/* used to query the SIM state */
	private final TelephonyManager mTm;

	public QOS() {
		final SharedPreferences pref = LocalPreferences.getSharedPreferences();

		mTm = (TelephonyManager) TMCoreMediator.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);

		if (pref != null) {
			mIn_service_ms = pref.getLong("qos.inservice", 0L);
			mEmergency_only_ms = pref.getLong("qos.emergencyonly", 0L);
			mOutof_service_ms = pref.getLong("qos.outofservice", 0L);
			mPowerOff_ms = pref.getLong("qos.poweroff", 0L);
			tracking_enabled = pref.getBoolean("KEY_CONNECT_TEST", true);
			mlast_trigger.setTimeInMillis(pref.getLong("qos.lasttrigger", System.currentTimeMillis()));
			// Registered only when preferences exist, so changes of the tracking flag are seen.
			pref.registerOnSharedPreferenceChangeListener(this);
		} else {
			mIn_service_ms = 0L;
			mEmergency_only_ms = 0L;
			mOutof_service_ms = 0L;
			mPowerOff_ms = 0L;
			tracking_enabled = true;
		}
		// With no stored timestamp and INIT_STATE, the first state change only sets the start
		// point.
		mlast_timeStamp = 0;
		mlast_ServiceState = INIT_STATE;
	}

	/**
	 * persists all variables
	 */
	public void store() {
		final SharedPreferences config = LocalPreferences.getSharedPreferences();

		final SharedPreferences.Editor edit = config.edit();

		edit.putLong("qos.inservice", mIn_service_ms);
		edit.putLong("qos.emergencyonly", mEmergency_only_ms);
		edit.putLong("qos.outofservice", mOutof_service_ms);
		edit.putLong("qos.poweroff", mPowerOff_ms);
		edit.putLong("qos.lasttrigger", mlast_trigger.getTimeInMillis());
		edit.commit();
	}

	/**
	 * persists all variables in database cyclical memory
	 * and shared preferences
	 *
	 * @param _datahelper
	 */
	public void store_db(DataHelper _datahelper) {

		// make sure we have a recent sample of the data
		store();
		// The counters are written first so the preferences match the map saved to the database.
		_datahelper.saveQOS(this.getQOSperday());
	}

	/**
	 * restores variables from external database
	 *
	 * @param _datahelper
	 */
	public void restore_db(DataHelper _datahelper) {
		try {
			// On failure the error is logged and the map keeps whatever was loaded before.
			_datahelper.getQOS(this.QOS_perday);
		} catch (Exception e) {
			com.tm.util.LOG.stackTrace(TAG, e, "restore from database: QOS.deserialize");
		}
	}


	/**
	 * @param _timestamp
	 * @return estimates the duration since the last <b>new day</b> was triggered
	 */
	private long check_newDay(final long _timestamp) {

		long delta_realtime_today = 0;

		temp_time.setTimeInMillis(System.currentTimeMillis());

		///check if new day occurs
		if (mlast_trigger.get(Calendar.DAY_OF_YEAR) == temp_time.get(Calendar.DAY_OF_YEAR)) {
			delta_realtime_today = _timestamp - mlast_timeStamp;

		} else {
			/// get current java hour:min:sec to ms)
			/// need for calculating current Day_duration time and for Last_Day_duration
			final long delta_current_day =
					temp_time.get(Calendar.HOUR_OF_DAY) * 60 * 60 * 1000
							+ temp_time.get(Calendar.MINUTE) * 60 * 1000
							+ temp_time.get(Calendar.SECOND) * 1000;

			/// get java timestamp for now and last_time to ms
			/// this is the delta time <b>in ms</b> between now and the last trigger
			/// this time duration included the real time at present day and last day
			final long delta_last_sample = temp_time.getTimeInMillis() - mlast_trigger.getTimeInMillis();

			long delta_realtime_lastday;

			// A negative wall-clock gap means the clock went back; the whole elapsed time then
			// counts for today.
			if (delta_last_sample < 0) {
				delta_realtime_today = _timestamp - mlast_timeStamp;
				delta_realtime_lastday = 0; // we missed the day switch error case
			} else {
				final long delta_realtime = _timestamp - mlast_timeStamp;
				// Splits the elapsed time at midnight in the ratio of wall-clock time before and
				// after it, scaled to elapsed realtime. Example: last update 22:00, now 02:00, 4 h
				// elapsed: last day = (4 h - 2 h) * 4 h / 4 h = 2 h, today = 2 h.
				delta_realtime_lastday = (delta_last_sample - delta_current_day) * delta_realtime / delta_last_sample;
				delta_realtime_today = delta_realtime - delta_realtime_lastday;
			}

			switch (mlast_ServiceState) {
				case ServiceState.STATE_IN_SERVICE:
					mIn_service_ms += delta_realtime_lastday;
					break;
				case ServiceState.STATE_OUT_OF_SERVICE:
					mOutof_service_ms += delta_realtime_lastday;
					break;
				case ServiceState.STATE_EMERGENCY_ONLY:
					mEmergency_only_ms += delta_realtime_lastday;
					break;
				case ServiceState.STATE_POWER_OFF:
					mPowerOff_ms += delta_realtime_lastday;
					break;
				default:
					break;
			}

			final QOS_Entry entry = new QOS_Entry();
			entry.mIn_service_sec = (int) (mIn_service_ms / 1000L);
			entry.mEmergency_only_sec = (int) (mEmergency_only_ms / 1000L);
			entry.mOutof_service_sec = (int) (mOutof_service_ms / 1000L);
			entry.mPowerOff_sec = (int) (mPowerOff_ms / 1000L);

			/// day count from January 1 till the highest possible 365+1 day of the year
			final Integer key = mlast_trigger.get(Calendar.DAY_OF_YEAR);

			/// add the entry to the map
			QOS_perday.put(key, entry);

			final SharedPreferences pref = LocalPreferences.getSharedPreferences();

			long mIn_service_ms_connect = pref.getLong("qos_connect.inservice", 0L);
			long mEmergency_only_ms_connect = pref.getLong("qos_connect.emergencyonly", 0L);
			long mOutof_service_ms_connect = pref.getLong("qos_connect.outofservice", 0L);
			long mPowerOff_ms_connect = pref.getLong("qos_connect.poweroff", 0L);

			// shift the connect base so that the not yet reported time of the last day is kept after the counters are reset
			mIn_service_ms_connect = -(mIn_service_ms - mIn_service_ms_connect);
			mEmergency_only_ms_connect = -(mEmergency_only_ms - mEmergency_only_ms_connect);
			mOutof_service_ms_connect = -(mOutof_service_ms - mOutof_service_ms_connect);
			mPowerOff_ms_connect = -(mPowerOff_ms - mPowerOff_ms_connect);

			final SharedPreferences.Editor edit = pref.edit();

			edit.putLong("qos_connect.inservice", mIn_service_ms_connect);
			edit.putLong("qos_connect.emergencyonly", mEmergency_only_ms_connect);
			edit.putLong("qos_connect.outofservice", mOutof_service_ms_connect);
			edit.putLong("qos_connect.poweroff", mPowerOff_ms_connect);
			edit.commit();

			// start with new measurements for the new day
			mEmergency_only_ms =
					mIn_service_ms =
							mOutof_service_ms =
									mPowerOff_ms = 0L;


			cleanup();
		}


		return delta_realtime_today;
	}


	/**
	 * updates the timers using the last known service state
	 */
	public void update() {
		// Feeds the last state back in to bring the counters up to now without a state change.
		final ServiceState state = new ServiceState();

		state.setState(mlast_ServiceState);

		onServiceStateChanged(state);

	}

	/**
	 * signalize state changes to update current timer
	 *
	 * @param _serviceState
	 */
	public void onServiceStateChanged(final ServiceState _serviceState) {
		// While the SIM is not ready nothing is counted; the next call after that only sets a new
		// start.
		if (mTm.getSimState() != TelephonyManager.SIM_STATE_READY) {
			mlast_ServiceState = INIT_STATE;
		} else {
			// Tracking off: state and time are only recorded, so nothing is counted and tracking
			// resumes from a fresh start.
			if (!tracking_enabled) {
				mlast_ServiceState = _serviceState.getState();
				mlast_timeStamp = SystemClock.elapsedRealtime();
				mlast_trigger.setTimeInMillis(System.currentTimeMillis());
			} else {
				// The first reading only sets the start point; there is no earlier state to charge
				// time to.
				if (mlast_ServiceState == INIT_STATE) { /// check initialization state
					/// we don't have any reads until now
					mlast_ServiceState = _serviceState.getState();
					mlast_timeStamp = SystemClock.elapsedRealtime();
				} else {
					/* retrieve current time */
					final long current_time = SystemClock.elapsedRealtime();

					/* handles a day change and returns the portion of the current day */
					final long delta_time = check_newDay(current_time);


					switch (mlast_ServiceState) {
						case ServiceState.STATE_IN_SERVICE:
							mIn_service_ms += delta_time;
							break;
						case ServiceState.STATE_OUT_OF_SERVICE:
							mOutof_service_ms += delta_time;
							break;
						case ServiceState.STATE_EMERGENCY_ONLY:
							mEmergency_only_ms += delta_time;
							break;
						case ServiceState.STATE_POWER_OFF:
							mPowerOff_ms += delta_time;
							break;
						default:
							break;
					}


					mlast_ServiceState = _serviceState.getState();
					mlast_timeStamp = current_time;
					mlast_trigger.setTimeInMillis(System.currentTimeMillis());
				}
			}
		}
	}

	/**
	 * get QOS statistics that is obtained during "in service" duration of day
	 *
	 * @return the total relative portion <b>in percent</b> of "in service"
	 * state at present day
	 */
	public double get_inService_today() {
		// Power-off time is left out of the total; with nothing tracked the result is 0.
		final long sum_ms = this.mEmergency_only_ms + this.mIn_service_ms + this.mOutof_service_ms;
		return sum_ms > 0 ? 100.0 * this.mIn_service_ms / sum_ms : 0;
	}

	/**
	 * @return startday from preferences
	 */
	private static int startday() {
		int startday = 1;
		final SharedPreferences pref = LocalPreferences.getSharedPreferences();
		if (pref != null) {
			startday = pref.getInt("PREF_STARTDAY_MONTH", 1);
		}
		return startday;
	}

	/**
	 * @return startday from preferences
	 */
	private static int startdayOfWeek() {
		int startday = 1;
		final SharedPreferences pref = LocalPreferences.getSharedPreferences();
		if (pref != null) {
			// The stored value plus one gives the Calendar.DAY_OF_WEEK value, where Sunday is 1.
			startday = pref.getInt("PREF_STARTDAY_WEEK", 1) + 1;
		}
		return startday;
	}


	/**
	 * handle cyclical insert using the maps functions
	 */
	protected void cleanup() {
		temp_time.setTimeInMillis(System.currentTimeMillis());
		// Day of year runs from 1 to 366, matching the map keys.
		final int today = temp_time.get(Calendar.DAY_OF_YEAR);

		/* 	get list of keys that are tagged for deletion and remove them
		*  today > BACK_LOG_SIZE : delete everything before today - BACK_LOG_SIZE and from today to the end of the year
		*  otherwise : delete from today to today + 365 - BACK_LOG_SIZE
		*/

		final Set<Integer> keys_to_delete = new HashSet<Integer>();
		// Keeps the last 60 day-of-year keys. Example today = 100: keys below 40 and from 100 up
		// are removed. Today = 30: keys 30 to 334 go, 1 to 29 and 335 to 366 from the year before
		// stay.
		if (today > BACK_LOG_SIZE_DAY)
		{
			keys_to_delete.addAll(this.QOS_perday.headMap(today - BACK_LOG_SIZE_DAY).keySet());
			keys_to_delete.addAll(this.QOS_perday.tailMap(today).keySet());        // from today to end of year
		} else
		{
			final int stopday = today + 365 - BACK_LOG_SIZE_DAY;
			keys_to_delete.addAll(this.QOS_perday.subMap(today, stopday).keySet());
		}

		for (final Integer key : keys_to_delete) {
			this.QOS_perday.remove(key);
		}
	}

	/**
	 * returns a set of time units entries
	 *
	 * @return set of days of date
	 */
	private Set<Integer> currentMonth() {
		final Set<Integer> keys;    // day-of-year keys of the current month

		temp_time.setTimeInMillis(System.currentTimeMillis());

		final int startday = startday();

		final int current_day = temp_time.get(Calendar.DAY_OF_MONTH);    // day of month is 1-based
		final int stopkey = temp_time.get(Calendar.DAY_OF_YEAR);    // day of year is 1 based

		// resolves month rollover
		if (current_day >= startday) {
			// do nothing -- current day_of_month is in tracking window
		} else        // startday > current_day
		{
			final int month = temp_time.get(Calendar.MONTH);
			if (month == 0)            // month is zero-based
			{
				temp_time.set(Calendar.MONTH, Calendar.DECEMBER);
				temp_time.set(Calendar.YEAR, temp_time.get(Calendar.YEAR) - 1);
			} else
			{
				temp_time.set(Calendar.MONTH, temp_time.get(Calendar.MONTH) - 1);
			}
		}
		// Example: start day 15 on March 10 gives February 15 as the window start.
		temp_time.set(Calendar.DAY_OF_MONTH, 1);
		temp_time.set(Calendar.DAY_OF_MONTH, Math.min(startday, temp_time.getActualMaximum(Calendar.DAY_OF_MONTH)));
		final int startkey = temp_time.get(Calendar.DAY_OF_YEAR);

		// period within one year
		if (startkey <= stopkey)
		{
			// subMap excludes stopkey, so today comes only from the live counters, never from a
			// stored entry.
			keys = this.QOS_perday.subMap(startkey, stopkey).keySet();
		} else    // startkey > stopkey, period spans the turn of the year
		{
			keys = new HashSet<Integer>();
			// The window crosses New Year: the start of this year plus the end of the last.
			keys.addAll(this.QOS_perday.headMap(stopkey).keySet());
			keys.addAll(this.QOS_perday.tailMap(startkey).keySet());
		}

		return keys;
	}

	/**
	 * returns a set of time units entries
	 *
	 * @return set of days of date
	 */
	private Set<Integer> currentWeek() {
		final Set<Integer> keys;    // day-of-year keys of the current week

		temp_time.setTimeInMillis(System.currentTimeMillis());

		final int startday = startdayOfWeek();

		LOG.dd("QOS_STARTDAY", "" + startday);
		final int current_day = temp_time.get(Calendar.DAY_OF_WEEK);
		LOG.dd("QOS_CURRENTDAY", "" + current_day);

		final int stopkey = temp_time.get(Calendar.DAY_OF_YEAR);    // day of year is 1 based

		int startkey;
		if (current_day > startday) {
			if (startday == 1) {
				temp_time.set(Calendar.WEEK_OF_YEAR, temp_time.get(Calendar.WEEK_OF_YEAR) - 1);
			}
			// forces the calendar to recompute its fields before the day of week is set
			temp_time.get(Calendar.WEEK_OF_YEAR);
			temp_time.set(Calendar.DAY_OF_WEEK, startday);
			startkey = temp_time.get(Calendar.DAY_OF_YEAR);
		} else if (current_day == startday) {
			// the week starts today
			startkey = stopkey;
		} else        // startday > current_day
		{
			// the start day lies in the previous week
			temp_time.set(Calendar.WEEK_OF_YEAR, temp_time.get(Calendar.WEEK_OF_YEAR) - 1);
			// forces the calendar to recompute its fields before the day of week is set
			temp_time.get(Calendar.WEEK_OF_YEAR);
			temp_time.set(Calendar.DAY_OF_WEEK, startday);
			startkey = temp_time.get(Calendar.DAY_OF_YEAR);
		}

		LOG.dd("QOS_STARTTIME", "" + temp_time.getTime().toString());

		// period within one year
		if (startkey <= stopkey)
		{
			keys = this.QOS_perday.subMap(startkey, stopkey).keySet();
		} else    // startkey > stopkey, period spans the turn of the year
		{
			keys = new HashSet<Integer>();
			keys.addAll(this.QOS_perday.headMap(stopkey).keySet());
			keys.addAll(this.QOS_perday.tailMap(startkey).keySet());
		}

		return keys;
	}

	/**
	 * get QOS statistics that is obtained during "in service" duration of month
	 *
	 * @return the total relative portion <b>in percent</b> of "in service"
	 * state at present month
	 */
	public double get_inService_month() {
		long sumtime_ms = 0;
		long in_service_ms = 0;

		// get keys of the days of the current month
		final Set<Integer> keys = currentMonth();

		// map entries are stored sec/entry. For accuracy reasons multiply by 1000
		for (final Integer key : keys) {
			final QOS_Entry entry = this.QOS_perday.get(key);
			// Keys come from the map itself, so get never returns null here. Power-off time is not
			// part of the total.
			sumtime_ms += (entry.mEmergency_only_sec + entry.mIn_service_sec + entry.mOutof_service_sec) * 1000L;
			in_service_ms += entry.mIn_service_sec * 1000L;
		}

		// add the currently registered timings not yet stored in the map
		sumtime_ms += this.mEmergency_only_ms + this.mIn_service_ms + this.mOutof_service_ms;
		in_service_ms += this.mIn_service_ms;

		return sumtime_ms > 0 ? 100.0 * in_service_ms / sumtime_ms : 0;
	}

	/**
	 * get QOS statistics that is obtained during "in service" duration of week
	 *
	 * @return the total relative portion <b>in percent</b> of the "in
	 * service" state at present week
	 */
	public double get_inService_week() {
		long sumtime_ms = 0;
		long in_service_ms = 0;
		// get keys of the days of the current week
		final Set<Integer> keys = currentWeek();

		// map entries are stored sec/entry. For accuracy reasons multiply by 1000
		for (final Integer key : keys) {
			final QOS_Entry entry = this.QOS_perday.get(key);
			sumtime_ms += (entry.mEmergency_only_sec + entry.mIn_service_sec + entry.mOutof_service_sec) * 1000L;
			in_service_ms += entry.mIn_service_sec * 1000L;
		}

		// add the currently registered timings not yet stored in the map
		sumtime_ms += this.mEmergency_only_ms + this.mIn_service_ms + this.mOutof_service_ms;
		in_service_ms += this.mIn_service_ms;

		return sumtime_ms > 0 ? 100.0 * in_service_ms / sumtime_ms : 0;
	}

	/**
	 * get QOS statistics that is obtained during "emergency only" time
	 *
	 * @return the total relative portion <b>in percent</b> of the "emergency
	 * only" state at present day
	 */
	public double get_EmergencyOnly_today() {
		final long sum_ms = this.mEmergency_only_ms + this.mIn_service_ms + this.mOutof_service_ms;
		return sum_ms > 0.0 ? 100.0 * this.mEmergency_only_ms / sum_ms : 0;
	}

	/**
	 * get QOS statistics that is obtained during "emergency only" duration of month
	 *
	 * @return the total relative portion <b>in percent</b> of the "emergency
	 * only" state at present month
	 */
	public double get_EmergencyOnly_month() {
		long sumtime_ms = 0;
		long emergency_only_ms = 0;

		// get keys of the days of the current month
		final Set<Integer> keys = currentMonth();

		// map entries are stored sec/entry. For accuracy reasons multiply by 1000
		for (final Integer key : keys) {
			final QOS_Entry entry = this.QOS_perday.get(key);
			sumtime_ms += (entry.mEmergency_only_sec + entry.mIn_service_sec + entry.mOutof_service_sec) * 1000L;
			emergency_only_ms += entry.mEmergency_only_sec * 1000L;
		}
		// add the currently registered timings not yet stored in the map
		sumtime_ms += this.mEmergency_only_ms + this.mIn_service_ms + this.mOutof_service_ms;
		emergency_only_ms += this.mEmergency_only_ms;

		return sumtime_ms > 0 ? 100.0 * emergency_only_ms / sumtime_ms : 0;
	}

	/**
	 * get QOS statistics that is obtained during "out of service" time
	 *
	 * @return the total relative portion <b>in percent</b> of the "out of
	 * service" state at present day
	 */
	public double get_Outofservice_today() {
		final long sum_ms = this.mEmergency_only_ms + this.mIn_service_ms + this.mOutof_service_ms;
		return sum_ms > 0.0 ? 100.0 * this.mOutof_service_ms / sum_ms : 0;
	}

	/**
	 * get QOS statistics that is obtained during "out of service" duration of month
	 *
	 * @return the total relative portion <b>in percent</b> of the "out of
	 * service" state at present month
	 */
	public double get_Outofservice_month() {
		long sumtime_ms = 0;
		long outofservice_ms = 0;

		// get keys of the days of the current month
		final Set<Integer> keys = currentMonth();

		// map entries are stored sec/entry. For accuracy reasons multiply by 1000
		for (final Integer key : keys) {
			final QOS_Entry entry = this.QOS_perday.get(key);
			sumtime_ms += (entry.mEmergency_only_sec + entry.mIn_service_sec + entry.mOutof_service_sec) * 1000L;
			outofservice_ms += entry.mOutof_service_sec * 1000L;
		}

		// add the currently registered timings not yet stored in the map
		sumtime_ms += this.mEmergency_only_ms + this.mIn_service_ms + this.mOutof_service_ms;
		outofservice_ms += this.mOutof_service_ms;

		return sumtime_ms > 0 ? 100.0 * outofservice_ms / sumtime_ms : 0;
	}

	/**
	 * get the tracked duration of <i>today</i>
	 *
	 * @return total duration <i>HH:MM:SS</i>
	 */
	public String getDuration_today() {

		final long sum = this.mEmergency_only_ms + this.mIn_service_ms + this.mOutof_service_ms;
		final Date duration = new Date(sum);
		// Formatted as a time of day in UTC, so no zone offset is added and hours wrap after 24.
		final SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
		formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
		final String result = formatter.format(duration);

		return result;
	}

	/**
	 * get the tracked duration of the current month
	 *
	 * @return total duration <i>HH:MM:SS</i>
	 */
	public String getDuration_month() {
		long sumtime_sec = 0;

		// get keys of the days of the current month
		final Set<Integer> keys = currentMonth();

		// map entries are stored sec/entry
		for (final Integer key : keys) {
			final QOS_Entry entry = this.QOS_perday.get(key);
			sumtime_sec += (entry.mEmergency_only_sec + entry.mIn_service_sec + entry.mOutof_service_sec);
		}
		// add the currently registered timings not yet stored in the map
		sumtime_sec += (this.mEmergency_only_ms + this.mIn_service_ms + this.mOutof_service_ms) / 1000L;

		// Hours are not limited to two digits. Example: 90061 s gives "25:01:01".
		final int houres = (int) (sumtime_sec / 3600);
		final int minutes = (int) (sumtime_sec - houres * 3600) / 60;
		final int seconds = (int) (sumtime_sec - houres * 3600 - minutes * 60);

		// Sets the default locale for the whole process before the formatter is created.
		Locale.setDefault(Locale.US);

		final DecimalFormat formatter = new DecimalFormat();
		formatter.setMaximumFractionDigits(0);
		formatter.setMinimumIntegerDigits(2);
		formatter.setMaximumIntegerDigits(2);

		final String result = houres + ":" + formatter.format(minutes).toString() + ":" + formatter.format(seconds).toString();
		return result;
	}

	private static void dump(final String _dump) {
		try {
			final File filedump = new File("/sdcard/rotm/qos.log");
			final PrintWriter writer = new PrintWriter(new FileOutputStream(filedump, true));
			final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS   ;; ");

			writer.write(sdf.format(System.currentTimeMillis()) + _dump);
			writer.flush();
			writer.close();

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * @return all day entries
	 */
	public TreeMap<Integer, QOS_Entry> getQOSperday() {
		return QOS_perday;
	}

	public void generateDBTest_Data() {
		for (int i = 0; i < 20; i++) {
			final QOS_Entry entry = new QOS_Entry();
			entry.mIn_service_sec = 1000;
			entry.mEmergency_only_sec = 100;
			entry.mOutof_service_sec = 10;
			entry.mPowerOff_sec = 10;
			// Keys 0 to 19 replace any entries with those keys.
			QOS_perday.put(i, entry);
		}
	}

	public void clear() {
		this.mIn_service_ms = 0L;
		this.mEmergency_only_ms = 0L;
		this.mOutof_service_ms = 0L;
		this.mPowerOff_ms = 0L;
		this.QOS_perday.clear();

		// Restarts timing from now; the last known state is kept.
		this.mlast_timeStamp = SystemClock.elapsedRealtime();
		mlast_trigger.setTimeInMillis(System.currentTimeMillis());
	}


	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

		if (key.equals("KEY_CONNECT_TEST")) {
			// Accounts the time so far under the old setting before the new flag takes effect.
			update();
			tracking_enabled = sharedPreferences.getBoolean("KEY_CONNECT_TEST", true);
		}

	}

	public void append(final StringBuilder sb) {
		update();
		// Wall-clock time 24 h back picks yesterday's day-of-year key; nothing is written if that
		// day has no entry.
		long timeStamp = System.currentTimeMillis() - (1000L * 60L * 60L * 24L);

		temp_time.setTimeInMillis(timeStamp);

		final QOS_Entry entry = QOS_perday.get(temp_time.get(Calendar.DAY_OF_YEAR));
		if (entry != null) {

			// Output: QOS{v{2}e{time#in#emergency#out#poweroff}}.
			sb.append("QOS{");
			sb.append('v');
			sb.append('{');
			sb.append('2');
			sb.append('}');

			// The reported time is 23:00:00.000 of that day, hex encoded.
			temp_time.set(Calendar.HOUR_OF_DAY, 23);
			temp_time.set(Calendar.MINUTE, 0);
			temp_time.set(Calendar.SECOND, 0);
			temp_time.set(Calendar.MILLISECOND, 0);


			sb.append('e');
			sb.append('{');
			sb.append(Tools.timeToHex(temp_time.getTimeInMillis()));
			sb.append('#');
			sb.append(entry.mIn_service_sec);
			sb.append('#');
			sb.append(entry.mEmergency_only_sec);
			sb.append('#');
			sb.append(entry.mOutof_service_sec);
			sb.append('#');
			sb.append(entry.mPowerOff_sec);
			sb.append('}');

			sb.append('}');


		}


	}


	public StringBuilder triggerConnect() {
		update();

		final StringBuilder qos = new StringBuilder();

		qos.append("qos");
		qos.append('{');

		try {

			final SharedPreferences pref = LocalPreferences.getSharedPreferences();

			// connect test base (portion of previous)
			long mIn_service_ms_connect = pref.getLong("qos_connect.inservice", 0L);
			long mEmergency_only_ms_connect = pref.getLong("qos_connect.emergencyonly", 0L);
			long mOutof_service_ms_connect = pref.getLong("qos_connect.outofservice", 0L);
			long mPowerOff_ms_connect = pref.getLong("qos_connect.poweroff", 0L);

			// time since the last connect, taken as difference to the stored base
			final long In_service_sec = (int) ((mIn_service_ms - mIn_service_ms_connect) / 1000L);
			final long Emergency_only_sec = (int) ((mEmergency_only_ms - mEmergency_only_ms_connect) / 1000L);
			final long Outof_service_sec = (int) ((mOutof_service_ms - mOutof_service_ms_connect) / 1000L);
			final long PowerOff_sec = (int) ((mPowerOff_ms - mPowerOff_ms_connect) / 1000L);

			final SharedPreferences.Editor edit = pref.edit();

			// The current counters become the base, so the next call reports only newer time.
			edit.putLong("qos_connect.inservice", mIn_service_ms);
			edit.putLong("qos_connect.emergencyonly", mEmergency_only_ms);
			edit.putLong("qos_connect.outofservice", mOutof_service_ms);
			edit.putLong("qos_connect.poweroff", mPowerOff_ms);
			edit.commit();

			// Output: qos{in#emergency#out#poweroff#state}, durations in seconds.
			qos.append(
					In_service_sec +
							"#" +
							Emergency_only_sec +
							"#" +
							Outof_service_sec +
							"#" +
							PowerOff_sec +
							'#' +
							mlast_ServiceState);

		} finally {


			qos.append("}");

		}

		return qos;
	}


}
