/*
 * Acts as the process-wide hub between the Android service, its TMMonitor and UI widgets.
 * createInstance builds the single instance once, and init must then run: it creates the error
 * collector, data helper and app profile, reads package metadata, starts crash-dump submission,
 * loads the stored config and builds speed-test targets, and most other methods rely on those
 * fields. register(TMMonitor) attaches the platform listeners and stores the monitor that most
 * getters delegate to; when no monitor is registered they fall back to fresh default objects.
 * Config and task definitions are fetched over HTTP on background threads, decoded from Base64
 * with a scrambled body, and handed to the monitor's handler as messages.
 */
package com.tm.monitoring;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.os.SystemClock;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.tm.android.AndroidRE;
import com.tm.location.LocTrafficMediator;
import com.tm.location.LocationTrace;
import com.tm.location.SingleLocationListener;
import com.tm.prefs.local.LocalPreferences;
import com.tm.qos.CallLocation;
import com.tm.signal.SignalStrengthHistogram;
import com.tm.speedtest.SpeedtestEntry;
import com.tm.tracing.AppTraceSummary;
import com.tm.tracing.TotalTraffic;
import com.tm.tracing.Traffic_Entry;
import com.tm.util.ByteBuilder;
import com.tm.util.DataHelper;
import com.tm.util.ServerHelper;
import com.tm.util.Tools;
import com.tm.util.ToolsApi;
import com.tm.wifi.Wifi;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * TMCoreMediator is the central part of the monitoring application. This class is responsible for
 * bookkeeping of data access. Therefore this class has a lot of getter and setter.
 */

public final class TMCoreMediator {
	/**
	 * Created only once by createInstance; every static getter below reads through it, so
	 * createInstance must have run before any of them is called.
	 */
	static TMCoreMediator sME = null;

	static final String TAG = "RO.Monitor";

	static final String PREFS_NAME = "com.radioopt.widget";

	static AndroidRE sAndroidRE = null;

	/**
	 * Later calls return the first instance and ignore their arguments.
	 */
	static public TMCoreMediator createInstance(final Context context, final TMConfiguration config) {
		if(sME == null)
			sME = new TMCoreMediator(context, config);
		return sME;
	}

	static public TMCoreMediator getInstance() {
		return sME;
	}

	static public Context getAppContext() {
		return sME.context;
	}

	/**
	 * dataHelper, tmsAppProfile and the version fields are set in init, so these getters return
	 * null or defaults until init has run.
	 */
	static public DataHelper getDataHelper() {
		return sME.dataHelper;
	}

	static public TMSAppProfile getTMSAppProfile() {
		return sME.tmsAppProfile;
	}

	static public TMConfiguration getTMConfiguration() {
		return sME.tmconfig;
	}

	static public JSONObject getJSONConfig() {
		return sME.configJson;
	}

	static public long getConfigId() {
		return sME.configId;
	}

	static public long getTaskdef() {
		return sME.taskdef;
	}

	static public String getManifestVersionName() {
		return sME.versionName;
	}

	static public int getManifestVersionCode() {
		return sME.versionCode;
	}

	static public String getAppLabel() {
		return sME.appLabel;
	}

	static public String getPackageName() {
		return sME.packageName;
	}

	static public TMMonitor getMonitor() {
		return sME.monitor;
	}

	// Repeat interval of the service alarm (3h)
	static final long ALARM_HOUR_FLAGS = AlarmManager.INTERVAL_HOUR * 3L;

	// Minimum time without alarm or service start before the alarm is set up again (12h)
	final static long STOP_INTERVAL_MSEC = 12 * 60 * 60 * 1000L;

	/**
	 * Filled from the package manager in init; a missing or failing value is replaced by "unknown"
	 * or 0.
	 */
	int versionCode = 0;
	String versionName = "";
	String appLabel = "";
	String packageName = "";

	private final SingleLocationListener locationListener;

	TMScheduler scheduler;

	/**
	 * Speed-test server targets, matched by mobile country code in getSTTarget; the array is empty
	 * until init or updateSTTargets fills it.
	 */
	STTarget[] sttargets = new STTarget[0];
	/**
	 * The int held in the first four bytes of the decoded config, read by decodeConfigFormat.
	 */
	int configFormat = 0;
	/**
	 * Identifier of the loaded config; onConfigReceived acts on a received id only when it is
	 * larger than this one.
	 */
	long configId = 0;
	/**
	 * Identifier of the last applied task definition; it is compared and updated the same way as
	 * configId.
	 */
	long taskdef = 0;
	/**
	 * Starts as an empty object, so lookups made before any config is loaded fall back to their
	 * defaults.
	 */
	JSONObject configJson = new JSONObject();

	/**
	 * Reads the call counters for the period and broadcasts formatted durations and counts to
	 * every configured call widget class. As used here, index 0 is the outgoing count, 1 the
	 * outgoing duration, 3 the incoming count and 4 the incoming duration; index 2 is not read.
	 */
	public void onCallChanged() {
		final int CallValues[] = TMCalls.getCallValuesForPeriod();
		final String in_duration_string = com.tm.util.Tools.formattedDuration(CallValues[4]);
		final String out_duration_string = com.tm.util.Tools.formattedDuration(CallValues[1]);
		final String cnt_in_string = "(" + CallValues[3] + ")";
		final String cnt_out_string = "(" + CallValues[0] + ")";
		final Class[] CALL_LISTENERS = tmconfig.getWidgetCall();
		for (int i=0, l=CALL_LISTENERS.length; i<l; ++i) {
			final Class<?> recv = CALL_LISTENERS[i];
			final Intent it = new Intent(context, recv);
			it.setAction("com.tm.intent.call.update");
			it.putExtra("call_dur_in", in_duration_string);
			it.putExtra("call_dur_out", out_duration_string);
			it.putExtra("call_cnt_in", cnt_in_string);
			it.putExtra("call_cnt_out", cnt_out_string);
			context.sendBroadcast(it);
		}
	}

	/**
	 * Broadcasts only while a monitor with SMS tracking exists; index 1 holds the incoming count
	 * and index 0 the outgoing count.
	 */
	public void onSMSChanged() 	{
		if(monitor != null && monitor.tmSMS != null)
		{
			int SMSValues[] = TMSms.getSMSValuesForPeriod();
			Class[] SMS_LISTENERS = tmconfig.getWidgetSMS();
			for (int i=0, l=SMS_LISTENERS.length; i<l; ++i) {
				final Class<?> recv = SMS_LISTENERS[i];
				final Intent it = new Intent(context, recv);
				it.setAction("com.tm.intent.sms.update");
				it.putExtra("sms_count_in", SMSValues[1]);
				it.putExtra("sms_count_out", SMSValues[0]);
				context.sendBroadcast(it);
			}
		}
	}

	public void onTrafficAggregationChanged() {
		if(monitor != null)
		{
			monitor.OnTrafficAggregationChanged();
		}
	}

	public void onTrafficSortChanged() {
		if(monitor != null)
		{
			monitor.OnTrafficSortChanged();
		}
	}

	/**
	 * For every traffic widget class, it reads the aggregation preference and picks the month or
	 * day totals. It then sends wifi and mobile totals, received bytes and transmitted bytes as
	 * formatted data-unit strings. It reads the totals through getTotalTraffic, so a registered
	 * monitor is required.
	 */
	public void onTraceChanged() {
		final Class[] TRAFFIC_LISTENERS = tmconfig.getWidgetTraffic();
		for (int i=0, l=TRAFFIC_LISTENERS.length; i<l; ++i) {
			final Class<?> recv = TRAFFIC_LISTENERS[i];
			final Intent it = new Intent(context, recv);
			it.setAction("com.tm.intent.MonitorUpdate");

			// The preference is stored as a string and parsed here; a non-numeric value throws
			// NumberFormatException.
			final int nAggregationOption = Integer.parseInt(LocalPreferences.getSharedPreferences().getString("PREF_TRAFFIC_AGGREGATION", "0"));	
			Traffic_Entry entry = null;
			final TotalTraffic mTotalTraffic = getTotalTraffic();
			// Aggregation: 0 = current month, 1 = current day
			if (nAggregationOption == 0)
			{
				entry = mTotalTraffic.getTotal_currentMonth();
			}
			else if (nAggregationOption == 1)
			{
				entry = mTotalTraffic.getTotal_currentDay();
			}

			{
				// Total traffic
				String value = com.tm.util.Tools.ToDataUnitString(entry.wifiRxBytes+entry.wifiTxBytes, Tools.Format.INTEGER);
				it.putExtra("RxTxW", value);

				// Receiver traffic
				value = com.tm.util.Tools.ToDataUnitString(entry.wifiRxBytes, Tools.Format.INTEGER);
				it.putExtra("RxW", value);

				// Transmitted traffic
				value = com.tm.util.Tools.ToDataUnitString(entry.wifiTxBytes, Tools.Format.INTEGER);
				it.putExtra("TxW", value);
			}

			{
				// Total traffic
				String value = com.tm.util.Tools.ToDataUnitString(entry.mobileRxBytes+entry.mobileTxBytes, Tools.Format.INTEGER);
				it.putExtra("RxTxM", value);

				// Receiver traffic
				value = com.tm.util.Tools.ToDataUnitString(entry.mobileRxBytes, Tools.Format.INTEGER);
				it.putExtra("RxM", value);

				// Transmitted traffic
				value = com.tm.util.Tools.ToDataUnitString(entry.mobileTxBytes, Tools.Format.INTEGER);
				it.putExtra("TxM", value);
			}

			context.sendBroadcast(it);
		}
	}

	/**
	 * Listeners notified by onWarning; every access goes through warningLock.
	 */
	final ArrayList<TrafficWarningListener> warningListeners = new ArrayList<TrafficWarningListener>();

	private final Object warningLock = new Object();

	/**
	 * A listener that is already present is ignored, so each one is notified once per warning.
	 */
	public void addTrafficWarningListener(final TrafficWarningListener listener) {
		synchronized(warningLock) {
			if(warningListeners.contains(listener) == false)
				warningListeners.add(listener);
		}
	}

	public void removeTrafficWarningListener(final TrafficWarningListener listener) {
		synchronized(warningLock) {
			warningListeners.remove(listener);
		}
	}

	public void clearTrafficWarningListeners() {
		synchronized(warningLock) {
			warningListeners.clear();
		}
	}

	/**
	 * Listeners run on the caller's thread while warningLock is held, in the order they were
	 * added.
	 */
	public void onWarning(final long rxBytes, final int percent) {
		synchronized(warningLock) {
			for(TrafficWarningListener listener : warningListeners) {
				listener.onWarning(rxBytes, percent);
			}
		}
	}

	public void removeLocationUpdate() {
		locationListener.remove();
	}

	public void updateLocation(final String provider) {
		locationListener.request(provider);
	}

	/**
	 * Private, so only createInstance builds an instance. It creates the AndroidRE instance, the
	 * location listener and the scheduler, and leaves the remaining state to init.
	 */
	private TMCoreMediator(final Context context, final TMConfiguration config) {
		this.context = context;
		this.tmconfig = config;
		TMCoreMediator.sAndroidRE = AndroidRE.createInstance(context);
		locationListener = new SingleLocationListener(context);
		scheduler = new TMScheduler();
	}

	final TMConfiguration tmconfig;

	final Context context;

	DataHelper dataHelper;

	TMSAppProfile tmsAppProfile;

	TMErrors tmErrors;

	/**
	 * Callbacks keyed by message tag; register(TMMessage) fills the map and getCallBack reads it.
	 */
	HashMap<String, TMMessage.CallBack> callbacks;

	/**
	 * tags and headers are parallel arrays in which headers[i] belongs to tags[i]; both grow by
	 * one for each new tag.
	 */
	String[] tags;

	String[] headers;

	TMMonitor monitor;

	/**
	 * App-private file that store(byte[]) appends to and that removeData drains and deletes.
	 */
	final String bufferfile = "metadata.dat";

	/**
	 * Must run once after createInstance, and the order of its steps matters. tmErrors comes first
	 * because later steps report to it. Package info is read before dumpfile, because the dump
	 * name uses the version. loadConfig runs before initSTTargets, because the targets come from
	 * configJson.
	 */
	public void init() {

		tmErrors = new TMErrors();

		dataHelper = new DataHelper();

		tmsAppProfile = LocalPreferences.getAppProfile();

		tmsAppProfile.lastAppStart = System.currentTimeMillis();

		tags = new String[0];

		headers = new String[0];

		callbacks = new HashMap<String, TMMessage.CallBack>();

		try {
			// Any failure while reading package info, such as a missing label resource, sets all
			// four values to "unknown" or 0.
			final PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			versionName = pInfo.versionName;
			versionCode = pInfo.versionCode;
			appLabel = context.getString(pInfo.applicationInfo.labelRes);
			packageName = pInfo.packageName;
		} catch (Exception e) {
			versionName = "unknown";
			versionCode = 0;
			appLabel = "unknown";
			packageName = "unknown";
		}

		// The package manager may still return null fields without throwing, so each value is
		// normalised separately.
		if(versionName == null)
			versionName = "unknown";

		if(appLabel == null)
			appLabel = "unknown";

		if(packageName == null)
			packageName = "unknown";

		// The app's own version is copied into the configuration only when it is not running as a
		// library.
		if(tmconfig.isLib() == false)
		{
			tmconfig.setAppVersionCode(versionCode);
			tmconfig.setAppVersion(versionName);
		}

		LocalPreferences.setDefaultTrafficLimits();

		// For example, version "2.1" with code 42 gives the file name "2.1-42.dump", so each app
		// version keeps its own dump file.
		dumpfile = versionName + "-" + versionCode + ".dump";

		// Runs after dumpfile is set, because the background task reads and deletes that file.
		initUncaughtException();

		isRIL_avail = ToolsApi.isRILavail();

		loadConfig();

		initSTTargets();
	}

	/**
	 * Builds targets from the speedtest_server_url entry of configJson, passing the
	 * configuration's URLs to Tools.getStringArray alongside it.
	 */
	private void initSTTargets() {
		final String[] urls = tmconfig.getSpeedTestURLs();
		sttargets = Tools.getSTTargets(Tools.getStringArray(configJson, "speedtest_server_url", urls));
	}

	public void updateSTTargets(final JSONObject jsonObj) {
		final String[] urls = tmconfig.getSpeedTestURLs();
		sttargets = Tools.getSTTargets(Tools.getStringArray(jsonObj, "speedtest_server_url", urls));
	}

	/**
	 * Spreads requests over numbered servers. idx = ts % max, and a result of 0 is mapped to max,
	 * so the index runs from 1 to max. For example, with max 2, ts 10 gives 0, which becomes 2,
	 * and ts 11 gives 1; the index then replaces [SERVER_IDX] in the URL. With max 1 or less, the
	 * URL is returned unchanged.
	 */
	public String getBaseURL(final long ts) {
		final STTarget target = getSTTarget();
		String url = target.url;
		if (target.max > 1) {
			int idx = (int) (ts % target.max);
			if (idx == 0) {
				idx = target.max;
			}
			url = url.replace("[SERVER_IDX]", String.valueOf(idx));
		}
		return url;
	}

	/**
	 * The mobile country code is taken from the first three digits of the network operator. It
	 * falls back to the SIM operator when the network operator is shorter than three characters,
	 * and stays 0 when neither is usable or parsing fails. The first target whose low..high range
	 * contains the code is returned. When none matches, the loop leaves the last array element in
	 * target.
	 */
	public STTarget getSTTarget() {
		final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String nwop = null;
		STTarget target = null;
		int mcc = 0;
		if (tm != null) {
			nwop = tm.getNetworkOperator();
			if (nwop == null || nwop.length() < 3) {
				nwop = tm.getSimOperator();
			}
			if (nwop != null && nwop.length() >= 3) {
				try {
					mcc = Integer.parseInt(nwop.substring(0, 3));
				} catch (Exception e) {
					onException(e);
				}
			}
		}

		for (int idx = 0; idx < sttargets.length; ++idx) {
			target = sttargets[idx];
			if (target != null && mcc >= target.low && target.high >= mcc) {
				break;
			}
		}
		// Reached only when sttargets is empty or its last entry is null; a built-in default with
		// two server indices is used.
		if (target == null) {
			target = new STTarget(999, "http://st-us[SERVER_IDX].speedtest-host.example", 2, "US");
		}
		return target;
	}

	/**
	 * App-private file holding the last accepted config in its encoded form.
	 */
	final String configfile = "tm.conf";

	/**
	 * Starts TMService with the start marker, broadcasts a service update and records the attempt
	 * in the app profile.
	 */
	private void startService() {
		final Intent intentServiceStart = new Intent(context, TMService.class);
		intentServiceStart.putExtra("com.tm.widget.idIntent", "RO.StartService");
		context.startService(intentServiceStart);
		context.sendBroadcast(new Intent("com.tm.widget.SrvUpdate"));
		tmsAppProfile.lastServiceStartSent = System.currentTimeMillis();
		tmsAppProfile.serviceStartAttempt++;
	}

	/**
	 * The service is started only after the user has accepted the EULA; the return value tells the
	 * caller whether it was started.
	 */
	public boolean startServiceIfEulaAccepted()
	{
		final boolean bEulaAccepted = isEulaAcceptedByUser();

		if(bEulaAccepted)
			startService();

		return bEulaAccepted;
	}

	/**
	 * Rebuilds a PendingIntent with the same component and request code 0 as setupAlarmManager, so
	 * it matches and cancels the repeating tick alarm before the service is stopped.
	 */
	public void stopService() {
		final AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		final Intent myIntent = new Intent(context, TMService.class);
		myIntent.putExtra("com.tm.widget.idIntent", "RO.AMTick");
		final PendingIntent piServiceStart = PendingIntent.getService(context, 0, myIntent, 0);
		if(piServiceStart != null) {
			am.cancel(piServiceStart);
		}

		context.stopService(new Intent(context, TMService.class));
		tmsAppProfile.lastServiceStopSent = System.currentTimeMillis();
		tmsAppProfile.serviceStopAttempt++;
	}

	/**
	 * Returns false when the power service is unavailable.
	 */
	boolean isScreenOn() {
		final PowerManager pman = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		if(pman != null)
			return pman.isScreenOn();
		else
			return false;
	}

	/**
	 * The monitor is stored first, so the getters delegate to it even if a later registration
	 * fails. The outer catch swallows any failure, and a failure skips the alarm setup and the
	 * delayed start.
	 */
	void register(final TMMonitor m) {
		monitor = m;
		try {
			// Register listeners.
			final TelephonyManager mTm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			// The flags are distinct bits, so adding them gives the same value as OR-ing them.
			mTm.listen(m, PhoneStateListener.LISTEN_SERVICE_STATE +
							PhoneStateListener.LISTEN_CELL_LOCATION +
							PhoneStateListener.LISTEN_CALL_STATE +
							PhoneStateListener.LISTEN_DATA_CONNECTION_STATE +
							PhoneStateListener.LISTEN_DATA_ACTIVITY
			);

			// Signal strengths go to the monitor's histogram, which is a separate listener from
			// the monitor itself.
			mTm.listen(m.mSignalHistogram, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);

			final LocationManager myLocMgr = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

			// The passive provider delivers fixes that other apps request; the minimum interval is
			// one minute, with no minimum distance.
			long minTimeMilliSec = 1000 * 60; // 1min
			float minDistance = 0; // 0 meters

			try {
				// A failure here is ignored, so the remaining registrations still run.
				myLocMgr.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, minTimeMilliSec, minDistance, m);
			} catch(Exception e) {
			}

			// Register to get GPS status updates; platforms after API 30 refuse the GpsStatus API,
			// which must not keep the alarm and the deferred start below from being set up.
			try {
				myLocMgr.addGpsStatusListener(m);
			} catch(UnsupportedOperationException e) {
			}

			setupAlarmManager(AM_FLAG_TICK);

			// The monitor's start is deferred by three seconds through its own handler.
			m.handler.sendEmptyMessageDelayed(TMMonitor.MSG_START, 3000L);
		} catch(Exception e) {
		}
	}

	/**
	 * Reverses register: it stops the phone and signal listeners, location updates and GPS status
	 * updates, then clears monitor so the getters fall back to defaults.
	 */
	void unregister(final TMMonitor m) {
		final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if(tm != null)
			tm.listen(m, PhoneStateListener.LISTEN_NONE);
		if(m.mSignalHistogram != null)
			m.mSignalHistogram.stopListener();
		final LocationManager myLocMgr = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if(myLocMgr != null) {
			myLocMgr.removeUpdates(m);
			try {
				myLocMgr.removeGpsStatusListener(m);
			} catch(UnsupportedOperationException e) {
			}
		}
		monitor = null;
	}

	void unregister() {
		unregister(monitor);
	}

	/**
	 * The only mode setupAlarmManager acts on; any other value just cancels the alarm.
	 */
	private final static int AM_FLAG_TICK = 1;

	/**
	 * The existing tick alarm is always cancelled first, so repeated calls never stack alarms.
	 */
	void setupAlarmManager(int iAlarmManagerMode) {
		try {
			final AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

			final Intent myIntent = new Intent(context, TMService.class);
			myIntent.putExtra("com.tm.widget.idIntent", "RO.AMTick");
			final PendingIntent piServiceStart = PendingIntent.getService(context, 0, myIntent, 0);
			if(piServiceStart != null) {
				am.cancel(piServiceStart);
			}

			if(AM_FLAG_TICK == iAlarmManagerMode) {
				long now = System.currentTimeMillis();
				// First trigger at the next 3h boundary in local time
				long start = now;
				final TimeZone tz = TimeZone.getDefault();
				final int offset = tz.getOffset(now);
				start += offset;
				// Worked example: local time is now plus the offset, and start = now + 3h - (local
				// % 3h). At 10:20 local time, local % 3h = 1h20m, because 9:00 is a boundary. That
				// gives start = now + 1h40m, which is 12:00 local. At an exact boundary, the first
				// trigger is three hours later.
				start = now + ALARM_HOUR_FLAGS - (start % ALARM_HOUR_FLAGS);

				// An RTC alarm does not wake the device; it is delivered the next time the device
				// is awake.
				am.setRepeating(AlarmManager.RTC, start, ALARM_HOUR_FLAGS, piServiceStart);

				tmsAppProfile.lastAlarmSetup = now;
				tmsAppProfile.alarmSetupAttempt++;
			}
		} catch(Exception e) {
		}
	}

	/**
	 * Both arguments are elapsedRealtime values. The alarm is set up again only when more than 12
	 * hours have passed since both the last alarm trigger and the last service creation. Math.abs
	 * also covers a stored value lying far ahead of the current clock, such as one recorded before
	 * a reboot reset the clock.
	 */
	void refreshAlarmManagerIfRequired(final long rtLastServiceOnCreate, final long rtLastAlarmTrigger) {

		long elapsed = SystemClock.elapsedRealtime();

		if(Math.abs(elapsed - rtLastAlarmTrigger) > STOP_INTERVAL_MSEC) {
			if(Math.abs(elapsed - rtLastServiceOnCreate) > STOP_INTERVAL_MSEC) {
				setupAlarmManager(AM_FLAG_TICK);
			}
		}
	}

	public void setStartDay(final int day) {
		if(monitor != null) {
			monitor.mAppDataTrace.setStartDay(day);
		}
	}

	/**
	 * Returns a new empty list when no monitor is registered, never null.
	 */
	public List<AppTraceSummary> getAppTraceSummaries() {
		if(monitor != null)
		{
			return monitor.mAppDataTrace.getAppTracesSummaries();
		}
		else
		{
			return new ArrayList<AppTraceSummary>();
		}
	}

	public void updateAppTraceSummaries() {
		if(monitor != null) {
			monitor.mAppDataTrace.updateAppTracesSummaries_locked();
		}
	}

	/**
	 * Unlike most getters here, this one has no fallback and needs a registered monitor.
	 */
	public TotalTraffic getTotalTraffic() {
		return monitor.mTotalTraffic;
	}

	/**
	 * Clears the in-memory traces and totals, the stored total traffic and the monitor's app
	 * traffic.
	 */
	public void resetAppTraces() {
		if(monitor != null) {
			monitor.mAppDataTrace.clear_locked();
			monitor.mTotalTraffic.clear();
			dataHelper.deleteTotalTraffic();
			monitor.clearAppTraffic();
		}
	}

	/**
	 * Zeroes the call counters before onCallChanged, so widgets show zeros. It then deletes the
	 * stored voice data and tickets and marks each voice limit period as not reached, using -1
	 * values.
	 */
	public void resetVoiceData() {
		if(monitor != null) {

			monitor.tmCalls.inAttempt = 0;
			monitor.tmCalls.inDur = 0;
			monitor.tmCalls.inFailed = 0;
			monitor.tmCalls.outAttempt = 0;
			monitor.tmCalls.outDur = 0;
			monitor.tmCalls.outFailed = 0;
			onCallChanged();

			dataHelper.deleteVoiceData();
			monitor.mCalls.clearTickets();

			LocalPreferences.updateVoiceLimitMonth(0);
			SharedPreferences mSharedPrefs = LocalPreferences.getSharedPreferences();
			final SharedPreferences.Editor editor = mSharedPrefs.edit();
			editor.putInt("PREF_VOICELIMIT_MONTH_REACHED", -1);
			editor.putLong("PREF_VOICELIMIT_MONTH_TIMESTAMP", -1L);
			editor.putInt("PREF_VOICELIMIT_WEEK_REACHED", -1);
			editor.putLong("PREF_VOICELIMIT_WEEK_TIMESTAMP", -1L);
			editor.putInt("PREF_VOICELIMIT_DAY_REACHED", -1);
			editor.putLong("PREF_VOICELIMIT_DAY_TIMESTAMP", -1L);
			editor.putInt("PREF_VOICELIMIT_CUSTOM_REACHED", -1);
			editor.putLong("PREF_VOICELIMIT_CUSTOM_TIMESTAMP", -1L);
			editor.commit();
			mSharedPrefs.getInt("PREF_VOICELIMIT_MONTH_REACHED", 0);
		}
	}

	/**
	 * Mirrors resetVoiceData for SMS, and needs a monitor with SMS tracking.
	 */
	public void resetSMSData() {
		if(monitor != null && monitor.tmSMS != null) {
			monitor.tmSMS.inSMSTotal = 0;
			monitor.tmSMS.outSMSTotal = 0;
			onSMSChanged();

			dataHelper.deleteSMSData();

			LocalPreferences.updateSMSLimitMonth(0);
			SharedPreferences mSharedPrefs = LocalPreferences.getSharedPreferences();
			final SharedPreferences.Editor editor = mSharedPrefs.edit();
			editor.putInt("PREF_SMSLIMIT_MONTH_REACHED", -1);
			editor.putLong("PREF_SMSLIMIT_MONTH_TIMESTAMP", -1L);
			editor.putInt("PREF_SMSLIMIT_WEEK_REACHED", -1);
			editor.putLong("PREF_SMSLIMIT_WEEK_TIMESTAMP", -1L);
			editor.putInt("PREF_SMSLIMIT_DAY_REACHED", -1);
			editor.putLong("PREF_SMSLIMIT_DAY_TIMESTAMP", -1L);
			editor.putInt("PREF_SMSLIMIT_CUSTOM_REACHED", -1);
			editor.putLong("PREF_SMSLIMIT_CUSTOM_TIMESTAMP", -1L);
			editor.commit();
			mSharedPrefs.getInt("PREF_SMSLIMIT_MONTH_REACHED", 0);
		}
	}

	public void saveAppTraces() {
		if(monitor != null) {
			monitor.serializeAppDataTrace();
		}
	}

	public void saveSpeedTest(final SpeedtestEntry sp) {
		dataHelper.saveSpeedTest(sp);
	}

	public void clearSpeedTest() {
		dataHelper.clearSpeedTest();
	}

	public SpeedtestEntry[] getSpeedtestEntries(int nStartIndex) {
		return dataHelper.getSpeedtestEntries(nStartIndex);
	}

	public CDRData[] getSMSEntries() {
		return dataHelper.getSMSEntries();
	}

	public CDRData[] getVoiceEntries() {
		return dataHelper.getVoiceEntries();
	}

	/**
	 * Set once in init from ToolsApi.isRILavail.
	 */
	boolean isRIL_avail = false;

	/**
	 * This getter and the next few return the monitor's object, or a new default object when no
	 * monitor is registered.
	 */
	public ServiceState getLatestServiceState()	{
		if(monitor != null) {
			return monitor.getLatestServiceState();
		} else {
			return new ServiceState();
		}
	}

	public BatteryInfo getBatteryInfo() {
		if(monitor != null) {
			return monitor.battery;
		} else {
			return new BatteryInfo();
		}
	}

	public com.tm.qos.QOS getQualityOfService() {
		if(monitor != null) {
			monitor.mQOS.update();
			return monitor.mQOS;
		} else {
			return new com.tm.qos.QOS();
		}
	}

	/**
	 * Without a monitor, it builds a standalone trace and registers a new Wifi receiver for scan
	 * results and network state on the app context on each such call.
	 */
	public LocationTrace getLocationTrace() {
		if(monitor != null) {
			return monitor.mLocationTrace;
		} else {
			LocationTrace mLocationTrace;
			Wifi mWifi = new Wifi();
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
			intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
			TMCoreMediator.getAppContext().registerReceiver(mWifi, intentFilter);
			mLocationTrace = new LocationTrace(new SignalStrengthHistogram(), mWifi);
			return mLocationTrace;
		}
	}

	/**
	 * Unlike the neighbouring getters, this one returns null without a monitor.
	 */
	public StringBuilder getWifi() {
		if(monitor != null) {
			return monitor.mNetworks.getWifi();
		} else {
			return null;
		}
	}

	/**
	 * Has no fallback and needs a registered monitor.
	 */
	public LocTrafficMediator getLocTrafficMediator() {
		return monitor.mLocTraffic;
	}

	public TMFeedback getFeedback() {
		if(monitor != null) {
			return monitor.feedbackInst;
		} else {
			return new TMFeedback(true);
		}
	}

	public TMFeedback getFeedbackTopN() {
		if(monitor != null) {
			return monitor.feedbackTopN;
		} else {
			return new TMFeedback(true);
		}
	}

	public TMFeedbackQuality getFeedbackQuality() {
		if(monitor != null) {
			return monitor.networkQuality;
		} else {
			return new TMFeedbackQuality();
		}
	}

	/**
	 * Key under which the acceptance flag is stored in the PREFS_NAME preferences; changing it
	 * would make every user accept again.
	 */
	final static String PREFKEY_EULA_ACCEPTED = "20101220";

	/**
	 * Returns false until setEulaAcceptedByUser(true) has been committed.
	 */
	public boolean isEulaAcceptedByUser() {
		final SharedPreferences mSharedPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		final boolean bVal = mSharedPrefs.getBoolean(PREFKEY_EULA_ACCEPTED, false);
		return bVal;
	}

	public void setEulaAcceptedByUser(final boolean _bVal) {
		final SharedPreferences mSharedPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		final SharedPreferences.Editor prefs = mSharedPrefs.edit();
		prefs.putBoolean(PREFKEY_EULA_ACCEPTED, _bVal);
		// commit writes synchronously, so an immediate isEulaAcceptedByUser call sees the new
		// value.
		prefs.commit();
	}

	public boolean isRIL_avail() {
		return isRIL_avail;
	}

	/**
	 * Call counts are available either with RIL or on API level 16 and later.
	 */
	public boolean isCallcount_avail() {
		return isRIL_avail || (android.os.Build.VERSION.SDK_INT >= 16);
	}

	/**
	 * True when the configuration says so, or when a specific companion package is installed.
	 * getPackageInfo throws NameNotFoundException when the package is absent, and that falls
	 * through to false.
	 */
	public boolean isTMPlusAvailable() {
		if(tmconfig.isTMPlus())
			return true;

		try {
			final PackageManager pm = context.getPackageManager();
			final PackageInfo teaserTrafficPackage = pm.getPackageInfo("bobi.liuliang.contrn", 0);
			if(teaserTrafficPackage != null)
				return true;
		} catch(final Exception e) {

		}

		return false;
	}

	/**
	 * Collected into tmErrors, which init creates.
	 */
	public void onException(final Exception ex) {
		tmErrors.collect(ex);
	}

	public void register(final TMMessage message) {
		register(message.getTag(), message.getHeader(), message.getCallBack());
	}

	/**
	 * Ignores a null tag or header and a duplicate tag, so the first registration wins. A new tag
	 * grows tags and headers by copying them into arrays one element longer, keeping them
	 * index-aligned. For example, tags [a,b] plus c gives [a,b,c], with c's header at index 2.
	 */
	private void register(final String _tag, final String _header, final TMMessage.CallBack _callback) {
		if(_tag == null || _header == null)
			return;
		String tag = null;
		String[] tags = null;
		synchronized (this.tags) {
			tags = this.tags;
			for(int i=0, l=tags.length; i<l; ++i) {
				tag = tags[i];
				if(tag != null && tag.equals(_tag))
					return;
			}

			tags = this.tags;
			final int lo = tags.length;
			this.tags = new String[lo+1];
			System.arraycopy(tags, 0, this.tags, 0, lo);
			this.tags[lo] = _tag;

			String[] headers = this.headers;
			this.headers = new String[lo+1];
			System.arraycopy(headers, 0, this.headers, 0, lo);
			this.headers[lo] = _header;

			// A null callback still registers the tag and its header.
			if(_callback != null)
				callbacks.put(_tag, _callback);
		}
	}

	/**
	 * Linear search that returns an empty string for an unknown tag.
	 */
	String getHeader(final String tag) {
		String header = "";
		for(int i=0, l= tags.length; i<l; ++i) {
			if(tags[i] != null && tags[i].equals(tag)) {
				header = headers[i];
				break;
			}
		}
		return header;
	}

	/**
	 * Returns null for tags registered without a callback.
	 */
	TMMessage.CallBack getCallBack(final String tag) {
		return callbacks.get(tag);
	}

	/**
	 * The check keeps a repeated init from wrapping one TMExceptionHandler in another. The new
	 * handler wraps the current default, and submission runs on a new thread because it reads a
	 * file and calls ServerHelper.
	 */
	private void initUncaughtException() {
		// crash dumps of the last run are sent, then new ones are written
		if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof TMExceptionHandler)) {
			new Thread(new DumpSubmitTask(this, new TMExceptionHandler(Thread.getDefaultUncaughtExceptionHandler()))).start();
		}
	}

	private void write(final byte[] msg, final String filename) {
		write(msg, filename, Context.MODE_APPEND);
	}

	/**
	 * Every message gets a trailing newline, so appended records are line-separated; errors are
	 * collected into tmErrors instead of being thrown.
	 */
	private void write(final byte[] msg, final String filename, final int mode) {
		try {
			FileOutputStream out = context.openFileOutput(filename, mode);
			out.write(msg);
			out.write('\n');
			out.flush();
			out.close();
		} catch(final Exception e) {
			tmErrors.collect(e);
		}
	}

	/**
	 * Reads the first four bytes as an int through ByteBuilder, and returns 0 for null or shorter
	 * input.
	 */
	private static int decodeConfigFormat(final byte[] bytes) {
		int format = 0;
		if(bytes != null && bytes.length >= 4) {
			int offset = 0;
			format = ByteBuilder.intValue(bytes, offset, 4);
		}
		return format;
	}

	// Base64-decodes the config and unscrambles everything after the 4-byte format header.
	private static byte[] decodeConfig(final byte[] bytes) throws Exception {
		final long seed = -8526607216885045059L;
		// NO_WRAP expects input without line breaks; Base64.decode throws IllegalArgumentException
		// on malformed input, and the callers catch it.
		final byte[] tmp = Base64.decode(bytes, Base64.NO_WRAP);
		final int length = tmp.length-4;
		Tools.scrambleTable64(tmp, 4, length, seed);
		return tmp;
	}

	/**
	 * Public entry for decoding other payloads that use the same encoded format.
	 */
	public JSONObject decodeJSON(final byte[] bytes) throws Exception {
		return decodeJSONConfig(bytes);
	}

	/**
	 * Skips the four-byte format header and parses the rest as JSON, using the platform default
	 * charset.
	 */
	private static JSONObject decodeJSONConfig(final byte[] bytes) throws Exception {
		JSONObject jsonObj = null;
		final byte[] tmp = decodeConfig(bytes);
		final int json_len = tmp.length-4;
		final byte[] json = new byte[json_len];
		System.arraycopy(tmp, 4, json, 0, json_len);
		jsonObj = new JSONObject(new String(json));
		return jsonObj;
	}

	/**
	 * On success, replaces configJson, configId and configFormat. config_id is required: JSON
	 * without it still replaces configJson but leaves configId and configFormat unchanged, and the
	 * error goes to tmErrors.
	 */
	public void loadConfig(final byte[] bytes) {
		try {
			final byte[] tmp = decodeConfig(bytes);
			final int json_len = tmp.length-4;
			final byte[] json = new byte[json_len];
			System.arraycopy(tmp, 4, json, 0, json_len);
			final String tmpStr = new String(json);
			configJson = new JSONObject(tmpStr);
			configId = configJson.getLong("config_id");
			configFormat = decodeConfigFormat(tmp);
		} catch(final Exception e) {
			tmErrors.collect(e);
		}
	}

	/**
	 * Reads the whole stored config file in 1 KB chunks; a missing file leaves the defaults in
	 * place.
	 */
	private void loadConfig() {
		try {
			final File config = context.getFileStreamPath(configfile);
			if(config != null && config.exists() == true) {
				final FileInputStream in = context.openFileInput(configfile);
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				final byte[] buffer = new byte[1024];
				int len = in.read(buffer);
				while(len > 0) {
					out.write(buffer, 0, len);
					len = in.read(buffer);
				}
				in.close();
				out.flush();
				final byte[] bytes = out.toByteArray();
				loadConfig(bytes);
			}
		} catch(final Exception e) {
			tmErrors.collect(e);
		}
	}

	/**
	 * Only an id greater than the current one is passed to the monitor's handler as
	 * MSG_TASKDEF_UPDATE; without a monitor, it is dropped.
	 */
	public void onTaskdefReceived(final long newtaskdef) {
		if(taskdef < newtaskdef) {
			if(monitor != null) {
				monitor.handler.obtainMessage(TMMonitor.MSG_TASKDEF_UPDATE, newtaskdef).sendToTarget();
			}
		}
	}

	/**
	 * Downloads on a new thread, so the calling thread is not blocked by network I/O.
	 */
	public void onTaskdefUpdate(final long newtaskdef) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				taskdefUpdate(newtaskdef);
			}
		}).start();
	}

	/**
	 * Same rule as onTaskdefReceived, applied to config ids and MSG_CONFIG_UPDATE.
	 */
	public void onConfigReceived(final long newconfigId) {
		if(configId < newconfigId) {
			if(monitor != null) {
				monitor.handler.obtainMessage(TMMonitor.MSG_CONFIG_UPDATE, newconfigId).sendToTarget();
			}
		}
	}

	public void onConfigUpdate(final long newconfigId) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				configUpdate(newconfigId);
			}
		}).start();
	}

	/**
	 * An empty body means the request read nothing. The local byte array shadows the field, so the
	 * field is written through this. The new id is recorded only when the JSON has tasks and a
	 * monitor exists. Notification tasks are sent as MSG_NOTIFICATIONS, then the full array,
	 * including them, is sent as MSG_TASKS.
	 */
	private void taskdefUpdate(final long newtaskdef) {
		byte[] taskdef = requestTaskdef(newtaskdef);
		if(taskdef.length == 0) {
			tmErrors.collect(new Exception("Invalid taskdef length."));
		} else {
			try {
				final JSONObject jsonObj = decodeJSONConfig(taskdef);
				if(jsonObj.has("tasks")) {
					if(monitor != null){
						this.taskdef = newtaskdef;
						final JSONArray taskArray = jsonObj.getJSONArray("tasks");
						final JSONArray notifArray = new JSONArray();
						for (int i=0, l=taskArray.length(); i<l; ++i) {
							final JSONObject tmpObj = taskArray.getJSONObject(i);
							if(tmpObj.has("type")) {
								final String type = tmpObj.getString("type");
								if("notification".equals(type)) {
									notifArray.put(tmpObj);
								}
							}
						}
						if(notifArray.length() > 0) {
							monitor.handler.obtainMessage(TMMonitor.MSG_NOTIFICATIONS, notifArray).sendToTarget();
						}
						if(taskArray.length() > 0) {
							monitor.handler.obtainMessage(TMMonitor.MSG_TASKS, taskArray).sendToTarget();
						}
					} else {
						tmErrors.collect(new Exception("Can't update tasks."));
					}
				}
			} catch(final Exception e) {
				tmErrors.collect(e);
			}
		}
	}

	private void configUpdate(final long newconfigId) {
		final byte[] config = requestConfig(newconfigId);
		if(config.length == 0) {
			tmErrors.collect(new Exception("Invalid config length."));
		} else {
			// loadConfig swallows its errors, so a changed configId is the only sign that the
			// download was accepted; a download carrying the same id is not written either.
			final long configIdInUse = configId;
			loadConfig(config);
			// only a config that decoded is kept, or the next start would lose the one in use
			if(configId != configIdInUse) {
				// MODE_PRIVATE overwrites the file instead of appending, and the raw encoded bytes
				// are stored so loadConfig can decode them at the next start.
				write(config, configfile, Context.MODE_PRIVATE);
				// Targets are rebuilt only when the new config names servers; otherwise the
				// previous targets stay.
				if(configJson.has("speedtest_server_url"))
					initSTTargets();
			}
		}
	}

	/**
	 * The id becomes the file name requested from the config server.
	 */
	private static byte[] requestTaskdef(final long newtaskdef) {
		final String url = "http://cfg.config-host.example/mobile_clients/tasks/android/" + newtaskdef + ".task";
		return httpRequest(url);
	}

	private static byte[] requestConfig(final long newconfigId) {
		final String url = "http://cfg.config-host.example/mobile_clients/configs/android/" + newconfigId + ".txt";
		return httpRequest(url);
	}

	/**
	 * Returns whatever bytes were read, which is an empty array when the request fails. Errors go
	 * to the singleton's tmErrors, which is why this static method needs the instance. Reading
	 * stops when read returns 0 or -1.
	 */
	private static byte[] httpRequest(final String url) {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			final URL netURL = new URL(url);
			final HttpURLConnection conn = (HttpURLConnection) netURL.openConnection();
			conn.setRequestMethod("GET");
			conn.connect();
			final InputStream in = conn.getInputStream();
			final byte[] buffer = new byte[1024];
			int len = in.read(buffer);
			while(len > 0){
				out.write(buffer, 0, len);
				len= in.read(buffer);
			}
			conn.disconnect();
			in.close();
			out.flush();
		} catch(final Exception e) {
			sME.tmErrors.collect(e);
		}
		return out.toByteArray();
	}

	/**
	 * Dropped when no monitor is registered.
	 */
	public void store(String tag, String msg) {
		if(monitor != null)
			monitor.store(tag, msg);
	}

	/**
	 * Appends one newline-terminated record to bufferfile.
	 */
	void store(byte[] bytes) {
		write(bytes, bufferfile);
	}

	/**
	 * Returns the buffered content and deletes the file in every case, including after a read
	 * error, so the next store starts a fresh buffer. Returns an empty array when no file existed.
	 */
	byte[] removeData() {
		byte[] bytes = new byte[0];
		final byte buffer[] = new byte[1024];
		try {
			final File cache = context.getFileStreamPath(bufferfile);
			if(cache.exists() == true) {
				final FileInputStream in = context.openFileInput(bufferfile);
				final ByteArrayOutputStream out = new ByteArrayOutputStream();
				int len = in.read(buffer);
				while(len > 0){
					out.write(buffer, 0, len);
					len= in.read(buffer);
				}
				bytes = out.toByteArray();
			}
		} catch(final Exception e) {
			tmErrors.collect(e);
		}
		context.deleteFile(bufferfile);
		return bytes;
	}

	/**
	 * Set in init from the app version, so it is null before init runs.
	 */
	String dumpfile = null;

	/**
	 * Appends, so several records written in one run accumulate in the same file.
	 */
	void writeDump(final byte[] bytes) {
		write(bytes, dumpfile);
	}

	void removeDump() {
		context.deleteFile(dumpfile);
	}

	/**
	 * Wraps the dump content in b{exception{...}} and passes it to ServerHelper with fixed
	 * arguments. A missing file throws FileNotFoundException, which is silently ignored, so a run
	 * without an earlier dump sends nothing.
	 */
	void submitDump() {
		final byte[] buffer = new byte[1024];
		try {
			FileInputStream in = null;
			in = context.openFileInput(dumpfile);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			int len = in.read(buffer);
			while(len > 0){
				out.write(buffer, 0, len);
				len= in.read(buffer);
			}
			final String data = "b{exception{"+out.toString()+"}}";
			ServerHelper.sendToServer(data, 101, 0, 5);
		} catch(final Exception e) {
		}
	}

	/**
	 * Listeners are kept by TMNotification, not by this instance.
	 */
	public void addNotificationListener(final TMNotificationListener listener) {
		TMNotification.addListener(listener);
	}

	/**
	 * Returns null when no monitor is registered.
	 */
	public CallLocation getCallLocationInterface()
	{
		if(monitor != null) {
			return monitor.mCalls;
		} else {
			return null;
		}
	}
}
