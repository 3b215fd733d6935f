/*
 * Runs the monitoring on one handler thread. The constructor builds the traces and registers the
 * Wi-Fi receivers. onStart, reached by message 12 or the first alarm, restores saved data and
 * starts three self-reposting loops: trace update, SMS poll and screen-off traffic snapshot.
 * runPeriodicWork, called from the trace loop and every alarm, decides by elapsed time whether a
 * connection test, backup, report or engineering check is due. The connection test moves through
 * messages: CONNECTIVITY_START, a worker thread, CONNECTIVITY_FINISHED and SEVERITY, then
 * CONNECTIVITY_SAVE. The speedtest, its token and the call generator are static and shared by all
 * instances.
 */
package com.tm.monitoring;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;

import com.tm.android.AndroidRE;
import com.tm.android.ITelephonyManager;
import com.tm.bgtraffic.BGCellTraffic;
import com.tm.bgtraffic.BGTraffic;
import com.tm.debug.UtilsDebugTrafficTest;
import com.tm.location.IODetector;
import com.tm.location.LocTrafficMediator;
import com.tm.location.LocationTrace;
import com.tm.prefs.local.LocalPreferences;
import com.tm.qos.CallGenerator;
import com.tm.qos.Calls;
import com.tm.qos.FSLoss;
import com.tm.qos.QOS;
import com.tm.signal.SignalStrengthHistogram;
import com.tm.speedtest.BackgroundSpeedtest;
import com.tm.speedtest.STHttpConnectionResult;
import com.tm.speedtest.STHttpTask;
import com.tm.tracing.AppTraffic;
import com.tm.tracing.TotalTraffic;
import com.tm.tracing.Trace;
import com.tm.util.DataHelper;
import com.tm.util.DateHelper;
import com.tm.util.IClock;
import com.tm.util.LOG;
import com.tm.util.MessageWriter;
import com.tm.util.ServerHelper;
import com.tm.util.Tools;
import com.tm.util.ToolsApi;
import com.tm.wifi.Wifi;

import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Monitoring core of the service. Listens to telephony, location and GPS events, owns the traces
 * (traffic, location, signal, calls, SMS, QoS) and runs the periodic work: trace updates, SMS
 * counting, limit checks, the hourly connection setup test, backups and the daily report.
 * Created by TMService and registered with TMCoreMediator right after construction.
 */
public class TMMonitor extends PhoneStateListener implements LocationListener, GpsStatus.Listener, Handler.Callback, TMConstants {

	private static final String TAG = "RO.Monitor";

	/* hidden mode selectors for activateHiddenMode */
	public static final int ENGINEERINGMODE = 1;
	public static final int FRIENDLYUSERMODE = 2;

	/* handler messages; 12, 25, 28, 29 and 30 are posted by TMCoreMediator */
	static final int MSG_START = 12;
	/**
	 * Private loop messages. Their ids share the switch in handleMessage with the TMConstants ids,
	 * so all of them must differ.
	 */
	private static final int MSG_TRACE_UPDATE = 13;
	private static final int MSG_SMS_UPDATE = 14;
	private static final int MSG_SNAPSHOT = 15;
	static final int MSG_CONFIG_UPDATE = 25;
	static final int MSG_TASKS = 28;
	static final int MSG_TASKDEF_UPDATE = 29;
	static final int MSG_NOTIFICATIONS = 30;

	/* all call CDR types per kind (plain, home, work, roaming), see TMCalls */
	private static final int[] CALL_ATTEMPTS = new int[] { CDRData.CDR_TYPE_CALL_ATTEMPT, CDRData.CDR_TYPE_CALL_ATTEMPT_HOME, CDRData.CDR_TYPE_CALL_ATTEMPT_WORK, CDRData.CDR_TYPE_CALL_ATTEMPT_ROAMING };
	/**
	 * The four types of a kind are passed together to getCDRValue, so a single count covers plain,
	 * home, work and roaming CDRs.
	 */
	private static final int[] CALL_DURATIONS = new int[] { CDRData.CDR_TYPE_CALL_DUR, CDRData.CDR_TYPE_CALL_DUR_HOME, CDRData.CDR_TYPE_CALL_DUR_WORK, CDRData.CDR_TYPE_CALL_DUR_ROAMING };
	private static final int[] CALL_FAILURES = new int[] { CDRData.CDR_TYPE_CALL_FAILURE, CDRData.CDR_TYPE_CALL_FAILURE_HOME, CDRData.CDR_TYPE_CALL_FAILURE_WORK, CDRData.CDR_TYPE_CALL_FAILURE_ROAMING };
	/**
	 * SMS have a single type; the direction tells sent from received.
	 */
	private static final int[] SMS = new int[] { CDRData.CDR_TYPE_SMS };

	/* interval of the daily report unless a scheduled task sets its own */
	private static final long PACK_INTERVAL = AlarmManager.INTERVAL_DAY;

	/* a test sequence that has not released its token after the smallest trigger (5 min) is stale */
	private static final long TEST_SEQUENCE_TIMEOUT = 5 * 60 * 1000L;

	/* method of the app feedback request (body: TMFeedback.appFeedbackRequest, "t=a") */
	private static final String APP_FEEDBACK_METHOD = "a";

	/* tag of a connection setup record in a server message */
	private static final String TAG_CONN_SETUP = "ConS";

	/**
	 * Bound to the creating thread's looper. All messages, including results from the test worker
	 * thread, are handled there.
	 */
	final Handler handler;
	final SignalStrengthHistogram mSignalHistogram;
	final BatteryInfo battery;
	final Wifi mNetworks;
	final LocationTrace mLocationTrace;
	final IODetector ioDetector;
	final Calls mCalls;
	final QOS mQOS;
	final FSLoss mFSLoss;
	final BGTraffic mBGTraffic;
	final BGCellTraffic mBGCellTraffic;
	/**
	 * Shared by mTotalTraffic, mAppTraffic and mLocTraffic, which all read the same per-app trace.
	 */
	final Trace mAppDataTrace;
	final TotalTraffic mTotalTraffic;
	final AppTraffic mAppTraffic;
	final LocTrafficMediator mLocTraffic;
	final TMCalls tmCalls;
	/**
	 * Null outside TM Plus. The updateSMSLimit_* methods and the SMS set*LimitReached methods use
	 * it without a check, so they are only valid in TM Plus.
	 */
	final TMSms tmSMS;
	final TMCallCounter callCounter;
	final TMFeedback feedbackInst;
	final TMFeedback feedbackTopN;
	final TMFeedbackQuality networkQuality;

	/**
	 * Taken from TMCoreMediator.sME, which must already be set when a monitor is built.
	 */
	private final TMCoreMediator sME;
	/**
	 * Makes onDestroy unregister the receivers only once.
	 */
	private boolean mReceiversRegistered;

	private ServiceState mLatestServiceState;
	/**
	 * Starts as true; onStart sets the real screen state. It chooses the short or long trace
	 * interval and gates the snapshot loop.
	 */
	private boolean mDisplayOn = true;
	/**
	 * Set once by onStart. Until then, runPeriodicWork does nothing and onDestroy stores nothing.
	 */
	private boolean mStarted;

	/**
	 * Elapsed-realtime stamps, not wall clock, passed to refreshAlarmManagerIfRequired.
	 */
	private final long rtServiceCreated;
	private long rtLastAlarm;
	/**
	 * Wall-clock time of the last app traffic backup. It starts at construction, so the first
	 * backup waits a full interval.
	 */
	private long lastAppTrafficStore;
	/**
	 * Starts at 0, so the first engineering check runs at the first periodic run.
	 */
	private long lastEngSpeedtestCheck;

	/* connection setup test */
	private ConnectionSetup mConnSetup;
	/**
	 * Tells onSeverity whether onConnectionSetupFinished has already filled in the result.
	 */
	private boolean mConnSetupDone;
	private long rtConnSetupStart;
	/**
	 * Wall-clock start of the last test. Because it starts at 0, the first due check starts a test
	 * at once.
	 */
	private long lastConnSetupTs;
	private long lastConnSetupBackup;

	/* automatic speedtest, shared by every monitor instance */
	private static BackgroundSpeedtest bgSpeedtest;
	/**
	 * 0 means no sequence holds the token. Guarded by the TMMonitor class lock.
	 */
	private static long dtTokenLastTestSequenceStarted = 0;

	/* QoS test calls of the engineering build, one generator per application context */
	private static CallGenerator callGenerator;
	/**
	 * The context the generator was built for. A different application context causes a new
	 * generator to be built.
	 */
	private static Context callGeneratorCtx;

	public TMMonitor() {
		// Created first, on the calling thread, which must have a Looper.
		handler = new Handler(this);
		mSignalHistogram = new SignalStrengthHistogram();

		sME = TMCoreMediator.sME;
		final Context ctx = TMCoreMediator.getAppContext();

		battery = new BatteryInfo();
		mNetworks = new Wifi();
		// Order matters: the traces built after this take the histogram, the Wi-Fi tracker and the
		// location trace built before them.
		mLocationTrace = new LocationTrace(mSignalHistogram, mNetworks);
		ioDetector = new IODetector(ctx);
		mCalls = new Calls(mLocationTrace, mSignalHistogram, mNetworks, ioDetector);
		mQOS = new QOS();
		mFSLoss = new FSLoss(mNetworks);
		mBGTraffic = new BGTraffic();
		mBGCellTraffic = new BGCellTraffic();

		mAppDataTrace = new Trace();
		mTotalTraffic = new TotalTraffic(mAppDataTrace);
		mAppTraffic = new AppTraffic(mAppDataTrace);
		mLocTraffic = new LocTrafficMediator(AndroidRE.getClock(), AndroidRE.getWifiManager(),
				AndroidRE.getTelephonyManager(), mAppDataTrace, LocalPreferences.getSharedPreferences());

		tmCalls = new TMCalls();
		// SMS counting is part of TM Plus only; readers check for null
		tmSMS = sME.tmconfig.isTMPlus() ? new TMSms() : null;
		callCounter = new TMCallCounter();

		feedbackInst = new TMFeedback(true);
		feedbackTopN = new TMFeedback(false);
		networkQuality = new TMFeedbackQuality();
		// Feedback is loaded from storage here. Fresh data arrives only through
		// fireAppFeedbackRequest.
		TMFeedback.load(feedbackInst);
		TMFeedback.load(feedbackTopN);
		networkQuality.load(ctx);

		// message parts packed into the report
		sME.register(mNetworks);
		sME.register(mCalls);
		sME.register(mFSLoss);
		sME.register(mBGTraffic);

		final IntentFilter wifiFilter = new IntentFilter();
		wifiFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		wifiFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		// mNetworks is itself the BroadcastReceiver for Wi-Fi scan and connection changes;
		// onDestroy unregisters both receivers.
		ctx.registerReceiver(mNetworks, wifiFilter);
		ctx.registerReceiver(mLocTraffic.getBroadcastReceiver(), new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
		mReceiversRegistered = true;

		// Undone by unregisterListener in onDestroy.
		mTotalTraffic.registerListener();

		rtServiceCreated = SystemClock.elapsedRealtime();
		// Both stamps start at creation, so the alarm watchdog measures from here until the first
		// tick.
		rtLastAlarm = rtServiceCreated;
		lastAppTrafficStore = System.currentTimeMillis();
	}

	// ////////////// Start and service hooks ///////////////////////////////////////////////////

	/**
	 * Deferred start (message 12, 3 s after registration, or an earlier alarm tick): restores the
	 * stored traces and starts the periodic work. Runs after TMCoreMediator.register, so
	 * getMonitor() returns this monitor. Nothing is stored before this, or the restored data would
	 * be overwritten.
	 */
	private void onStart() {
		// Called from both MSG_START and onAlarmUpdate; whichever comes first does the work.
		if (mStarted) {
			return;
		}
		mStarted = true;
		final DataHelper dh = sME.dataHelper;
		// Restores before any update or store, which the loops and onAlarmUpdate only perform
		// after this.
		mAppDataTrace.deserialize_locked(dh);
		mTotalTraffic.restore_db(dh);
		mAppTraffic.restore_db(dh);
		mQOS.restore_db(dh);
		mLocTraffic.restore_db(dh);

		// Loads the scheduled tasks that runPeriodicWork asks for its intervals.
		sME.scheduler.load();

		// the generator reads its own settings and stays idle while KEY_CALL_TRIGGER is negative
		final Context ctx = TMCoreMediator.getAppContext();
		// Both fields are static, so comparing contexts keeps one generator per application
		// context across monitor instances.
		if (sME.tmconfig.isEngineeringMode() && callGeneratorCtx != ctx) {
			callGeneratorCtx = ctx;
			callGenerator = new CallGenerator(ctx);
		}

		// the report cycle starts with the first run
		if (LocalPreferences.getLastPackAndSendTs() == 0L) {
			LocalPreferences.updateLastPackAndSendTs(System.currentTimeMillis());
		}

		// Both branches start the trace loop. onScreenOff also starts background sampling.
		if (sME.isScreenOn()) {
			onScreenOn();
		} else {
			onScreenOff();
		}
		if (tmSMS != null) {
			// Starts the SMS poll, which reposts itself every SMS_UPDATE_INTERVAL.
			handler.sendEmptyMessage(MSG_SMS_UPDATE);
		}
	}

	/**
	 * Alarm tick (every 3 h, also while the handler timers sleep): updates traces and counters,
	 * checks the limits, backs up and runs whatever periodic work is due.
	 */
	void onAlarmUpdate() {
		// Stamped first, so the watchdog in runPeriodicWork sees this tick.
		rtLastAlarm = SystemClock.elapsedRealtime();
		// a service started by the alarm gets its tick before message 12
		onStart();
		updateTrace();
		updateSMS();
		// Voice limits are checked here. Traffic and SMS limits are checked inside updateTrace and
		// updateSMS.
		callCounter.check_Limit();
		mQOS.update();
		// Stores after the updates, so the saved state includes this tick.
		storeAll();
		runPeriodicWork(System.currentTimeMillis());
	}

	/**
	 * Refresh on request (SrvUpdate broadcast): the trace update notifies the traffic widgets.
	 */
	void onUpdate() {
		updateTrace();
		updateSMS();
		// Call and SMS listeners are told only in TM Plus.
		if (sME.tmconfig.isTMPlus()) {
			sME.onCallChanged();
			sME.onSMSChanged();
		}
	}

	void onScreenOn() {
		mDisplayOn = true;
		mAppDataTrace.setDisplayOn(true);
		LocalPreferences.updateDisplayState(true);

		// Stops the screen-off snapshot loop. stop is skipped while BGTraffic reports isSilent.
		handler.removeMessages(MSG_SNAPSHOT);
		if (!mBGTraffic.isSilent) {
			mBGTraffic.stop();
		}
		// Replaces any pending long-interval update with one that runs now.
		scheduleTraceUpdate(TRACE_UPDATE_IMMEDIATE);
	}

	/**
	 * While the screen is off the background traffic is sampled every second (BGTraffic stops by
	 * itself after its snapshot limit) and the trace is updated at the long interval.
	 */
	void onScreenOff() {
		// book the traffic so far as screen-on traffic
		updateTrace();

		mDisplayOn = false;
		mAppDataTrace.setDisplayOn(false);
		LocalPreferences.updateDisplayState(false);

		mBGTraffic.start();
		handler.removeMessages(MSG_SNAPSHOT);
		// The first snapshot comes after TRAFFIC_SNAPSHOT_INTERVAL. handleMessage reposts it while
		// the screen stays off and takeSnapShot_short returns true.
		handler.sendEmptyMessageDelayed(MSG_SNAPSHOT, TRAFFIC_SNAPSHOT_INTERVAL);
		scheduleTraceUpdate(TRACE_UPDATE_INTERVAL_LONG);
	}

	void onBatteryChanged(Intent intent) {
		final int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
		final int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
		// Percent: level 45 at scale 50 gives 90. A scale of 0 or less keeps the raw level.
		BatteryInfo.level = (scale > 0) ? (level * 100 / scale) : level;
		BatteryInfo.status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
		BatteryInfo.health = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_UNKNOWN);
		BatteryInfo.plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
		// mV and tenths of a degree
		BatteryInfo.voltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0) / 1000f;
		// Example: 4123 mV becomes 4.123 V, and 287 becomes 28.7 degrees.
		BatteryInfo.temperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10f;
		// Only technology is an instance field; the other values are static fields of BatteryInfo.
		battery.technology = intent.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY);
	}

	void onDestroy() {
		// Drops every pending loop message first, so no update runs during teardown.
		handler.removeCallbacksAndMessages(null);
		if (!mBGTraffic.isSilent) {
			mBGTraffic.stop();
		}
		// Before onStart nothing has been restored, and storing would overwrite the saved data
		// with empty traces.
		if (mStarted) {
			updateTrace();
			storeAll();
		}

		sME.unregister(this);

		final Context ctx = TMCoreMediator.getAppContext();
		// An unregister error goes to the mediator and does not stop the rest of the teardown.
		if (mReceiversRegistered) {
			mReceiversRegistered = false;
			try {
				ctx.unregisterReceiver(mNetworks);
				ctx.unregisterReceiver(mLocTraffic.getBroadcastReceiver());
			} catch (Exception e) {
				sME.onException(e);
			}
		}
		mTotalTraffic.unregisterListener();
	}

	void dbgDumpSignalHistogram() {
		mSignalHistogram.dbgDumpHistogram();
	}

	void dbgDumpTrace() {
		try {
			// Writes to the app's private files directory and replaces any earlier dump.
			final PrintWriter pw = new PrintWriter(TMCoreMediator.getAppContext().openFileOutput("trace_dump.csv", Context.MODE_PRIVATE));
			mAppDataTrace.dbgPrintCsv(pw);
			pw.flush();
			pw.close();
		} catch (Exception e) {
			LOG.stackTrace(TAG, e);
		}
	}

	// ////////////// Automatic speedtest /////////////////////////////////////////////////////////

	static void startSpeedTest(Context ctx) {
		// One static instance serves all monitors. Its log name is fixed when it is first built,
		// from the creation time in yyyyMMdd_HHmm.
		if (bgSpeedtest == null) {
			bgSpeedtest = new BackgroundSpeedtest();
			// the CSV log of the automatic tests, named like the call generator's log
			bgSpeedtest.setFileName(new SimpleDateFormat("yyyyMMdd_HHmm", Locale.US).format(new Date()) + "__SpeedtestLog");
		}
		bgSpeedtest.startBackgroundSpeedtest();
	}

	/**
	 * (Re)schedules the automatic speedtest alarm every LocalPreferences.getSpeedtestTrigger()
	 * minutes, or cancels it when the trigger is not positive.
	 */
	public void setUpAlarmForSpeedtest() {
		final Context ctx = TMCoreMediator.getAppContext();
		final AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		// the service receiver is not exported, so the broadcast is addressed to this package
		final Intent intent = new Intent(RO_INTENT_ACTION_ALARM_SPEEDTEST);
		intent.setPackage(ctx.getPackageName());
		// The same action, package and request code 0 give back the same PendingIntent, so cancel
		// removes the earlier alarm.
		final PendingIntent pi = PendingIntent.getBroadcast(ctx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		am.cancel(pi);

		final int trigger = LocalPreferences.getSpeedtestTrigger();
		if (trigger > 0) {
			// Example: a trigger of 15 gives 900000 ms, so the first alarm fires 15 minutes from
			// now and repeats every 15 minutes. 60L keeps the product in long.
			final long interval = trigger * 60L * 1000L;
			// RTC_WAKEUP wakes the device when the alarm is due.
			am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval, interval, pi);
		}
	}

	public boolean startNewTestSequence() {
		// The class lock is used because the token is static and shared by every instance and
		// thread.
		synchronized (TMMonitor.class) {
			final long now = System.currentTimeMillis();
			// The token is granted when free or more than five minutes old. A request 3 minutes
			// after a start is refused and one 6 minutes after is granted. abs also frees the
			// token if the clock moved back by more than that.
			if (dtTokenLastTestSequenceStarted == 0L || Math.abs(now - dtTokenLastTestSequenceStarted) > TEST_SEQUENCE_TIMEOUT) {
				dtTokenLastTestSequenceStarted = now;
				return true;
			}
			return false;
		}
	}

	/**
	 * Passing 0 frees the token at once.
	 */
	public void setDtTokenLastTestSequenceStarted(long ts) {
		synchronized (TMMonitor.class) {
			dtTokenLastTestSequenceStarted = ts;
		}
	}

	public boolean existInstanceOfBackgroundSpeedtest() {
		return bgSpeedtest != null;
	}

	/**
	 * Puts the message header and the device state in front of a speedtest message.
	 */
	public void pack_Speedtest(StringBuilder sb) {
		sb.append(MessageWriter.getMessageHeader(true, new Date()));
		sb.append(BatteryInfo.getBattery());
	}

	/**
	 * Returns the {taktFirst, taktNext} pair that switches the hidden mode in the timing dialog.
	 */
	public static int[] activateHiddenMode(int variant, int mode) {
		final String code;
		if (mode == ENGINEERINGMODE) {
			// variant 1 selects the _D code; any other variant selects the _E code.
			code = (variant == 1) ? ENGINEERINGMODE_D : ENGINEERINGMODE_E;
		} else if (mode == FRIENDLYUSERMODE) {
			code = (variant == 1) ? FRIENDLYUSERMODE_D : FRIENDLYUSERMODE_E;
		} else {
			// An unknown mode gives {-1, -1}.
			return new int[] { -1, -1 };
		}
		// A code is two integers separated by a slash. A code not in that form throws
		// NumberFormatException.
		final String[] parts = code.split("/");
		return new int[] { Integer.parseInt(parts[0]), Integer.parseInt(parts[1]) };
	}

	// ////////////// Called by the mediator ///////////////////////////////////////////////////////

	void OnTrafficAggregationChanged() {
		mAppDataTrace.updateAppTracesSummaries_locked();
		sME.onTraceChanged();
	}

	void OnTrafficSortChanged() {
		// The sort preference is stored as a string; a value that is not a number throws
		// NumberFormatException.
		mAppDataTrace.setSortOrder(Integer.parseInt(LocalPreferences.getSharedPreferences().getString("PREF_TRAFFIC_SORT", "0")));
		mAppDataTrace.updateAppTracesSummaries_locked();
	}

	public void clearAppTraffic() {
		// Clears both memory and the database, so the next start restores nothing for the app
		// traffic.
		mAppTraffic.clear();
		mAppTraffic.clear_db(sME.dataHelper);
	}

	void serializeAppDataTrace() {
		mAppDataTrace.serialize(sME.dataHelper);
	}

	ServiceState getLatestServiceState() {
		// Before the first callback a new empty ServiceState is returned, so callers never receive
		// null.
		return (mLatestServiceState != null) ? mLatestServiceState : new ServiceState();
	}

	/**
	 * Buffers one message part as tag{header msg} until the next report.
	 */
	void store(String tag, String msg) {
		// Sized for the message plus the tag, braces and header.
		final StringBuilder sb = new StringBuilder(msg.length() + 32);
		sb.append(tag);
		sb.append('{');
		sb.append(sME.getHeader(tag));
		sb.append(msg);
		sb.append('}');
		// Example: tag ConS with body e{...} is stored as ConS{header e{...}}. getBytes uses the
		// platform default charset.
		sME.store(sb.toString().getBytes());
	}

	// ////////////// Traffic limits (Trace) ////////////////////////////////////////////////////////

	public void updateTrafficLimit_day() {
		final SharedPreferences sp = LocalPreferences.getSharedPreferences();
		// Reads the values the settings screens write. If a preference was never written, the
		// defaults 0, false, -1 and -1 apply.
		mAppDataTrace.setmTrafficLimitDay(sp.getLong("PREF_TRAFFICLIMIT_DAY", 0));
		mAppDataTrace.setmTrafficLimitDay_enabled(sp.getBoolean("PREF_TRAFFICLIMIT_DAY_ENABLED", false));
		mAppDataTrace.setmTrafficLimitDay_reached(sp.getInt("PREF_TRAFFICLIMIT_DAY_REACHED", -1));
		mAppDataTrace.setTrafficLimitDay_reached_ts(sp.getLong("PREF_TRAFFICLIMIT_DAY_TIMESTAMP", -1L));
	}

	public void updateTrafficLimit_month() {
		final SharedPreferences sp = LocalPreferences.getSharedPreferences();
		mAppDataTrace.setmTrafficLimitMonth(sp.getLong("PREF_TRAFFICLIMIT_MONTH", 0));
		mAppDataTrace.setmTrafficLimitMonth_enabled(sp.getBoolean("PREF_TRAFFICLIMIT_MONTH_ENABLED", false));
		mAppDataTrace.setTrafficStartDay(sp.getInt("PREF_STARTDAY_MONTH", 1));
		mAppDataTrace.setmTrafficLimitMonth_reached(sp.getInt("PREF_TRAFFICLIMIT_MONTH_REACHED", -1));
		mAppDataTrace.setTrafficLimitMonth_reached_ts(sp.getLong("PREF_TRAFFICLIMIT_MONTH_TIMESTAMP", -1L));
	}

	public void updateTrafficLimit_week() {
		final SharedPreferences sp = LocalPreferences.getSharedPreferences();
		mAppDataTrace.setmTrafficLimitWeek(sp.getLong("PREF_TRAFFICLIMIT_WEEK", 0));
		mAppDataTrace.setmTrafficLimitWeek_enabled(sp.getBoolean("PREF_TRAFFICLIMIT_WEEK_ENABLED", false));
		// stored 0-based, compared with Calendar.DAY_OF_WEEK
		mAppDataTrace.setStartDayOfWeek(sp.getInt("PREF_STARTDAY_WEEK", 1) + 1);
		mAppDataTrace.setmTrafficLimitWeek_reached(sp.getInt("PREF_TRAFFICLIMIT_WEEK_REACHED", -1));
		mAppDataTrace.setTrafficLimitWeek_reached_ts(sp.getLong("PREF_TRAFFICLIMIT_WEEK_TIMESTAMP", -1L));
	}

	public void updateTrafficLimit_custom() {
		final SharedPreferences sp = LocalPreferences.getSharedPreferences();
		mAppDataTrace.setmTrafficLimitCustom(sp.getLong("PREF_TRAFFICLIMIT_CUSTOM", 0));
		mAppDataTrace.setmTrafficLimitCustom_enabled(sp.getBoolean("PREF_TRAFFICLIMIT_CUSTOM_ENABLED", false));
		mAppDataTrace.setStartDayCustom(sp.getInt("PREF_STARTDAY_CUSTOM", 1));
		mAppDataTrace.setmTrafficLimitCustom_reached(sp.getInt("PREF_TRAFFICLIMIT_CUSTOM_REACHED", -1));
		mAppDataTrace.setTrafficLimitCustom_reached_ts(sp.getLong("PREF_TRAFFICLIMIT_CUSTOM_TIMESTAMP", -1L));
	}

	public void setTrafficDayLimitReached() {
		// Writes back the reached state that the trace computed, so it survives a restart and is
		// read again by updateTrafficLimit_day.
		LocalPreferences.updateTrafficLimitDay_reached(mAppDataTrace.getmTrafficLimitDay_reached());
		LocalPreferences.updateTrafficLimitDay_reached_ts(mAppDataTrace.getTrafficLimitDay_reached_ts());
	}

	public void setTrafficMonthLimitReached() {
		LocalPreferences.updateTrafficLimitMonth_reached(mAppDataTrace.getmTrafficLimitMonth_reached());
		LocalPreferences.updateTrafficLimitMonth_reached_ts(mAppDataTrace.getTrafficLimitMonth_reached_ts());
	}

	public void setTrafficWeekLimitReached() {
		LocalPreferences.updateTrafficLimitWeek_reached(mAppDataTrace.getmTrafficLimitWeek_reached());
		LocalPreferences.updateTrafficLimitWeek_reached_ts(mAppDataTrace.getTrafficLimitWeek_reached_ts());
	}

	public void setTrafficCustomLimitReached() {
		LocalPreferences.updateTrafficLimitCustom_reached(mAppDataTrace.getmTrafficLimitCustom_reached());
		LocalPreferences.updateTrafficLimitCustom_reached_ts(mAppDataTrace.getTrafficLimitCustom_reached_ts());
	}

	// ////////////// SMS limits (TMSms) ////////////////////////////////////////////////////////////

	void updateSMSLimit_day() {
		// Uses tmSMS without a null check, so this is only valid in TM Plus.
		final SharedPreferences sp = LocalPreferences.getSharedPreferences();
		tmSMS.setmSMSLimitDay(sp.getLong("PREF_SMSLIMIT_DAY", 0));
		tmSMS.setmSMSLimitDay_enabled(sp.getBoolean("PREF_SMSLIMIT_DAY_ENABLED", false));
		tmSMS.setmSMSLimitDay_reached(sp.getInt("PREF_SMSLIMIT_DAY_REACHED", -1));
		tmSMS.setSMSLimitDay_reached_ts(sp.getLong("PREF_SMSLIMIT_DAY_TIMESTAMP", -1L));
	}

	void updateSMSLimit_week() {
		final SharedPreferences sp = LocalPreferences.getSharedPreferences();
		tmSMS.setmSMSLimitWeek(sp.getLong("PREF_SMSLIMIT_WEEK", 0));
		tmSMS.setmSMSLimitWeek_enabled(sp.getBoolean("PREF_SMSLIMIT_WEEK_ENABLED", false));
		// Same shift from 0-based to Calendar.DAY_OF_WEEK as for the traffic week.
		tmSMS.setStartDayOfWeek(sp.getInt("PREF_STARTDAY_WEEK_SMS", 1) + 1);
		tmSMS.setmSMSLimitWeek_reached(sp.getInt("PREF_SMSLIMIT_WEEK_REACHED", -1));
		tmSMS.setSMSLimitWeek_reached_ts(sp.getLong("PREF_SMSLIMIT_WEEK_TIMESTAMP", -1L));
	}

	void updateSMSLimit_month() {
		final SharedPreferences sp = LocalPreferences.getSharedPreferences();
		tmSMS.setmSMSLimitMonth(sp.getLong("PREF_SMSLIMIT_MONTH", 0));
		tmSMS.setmSMSLimitMonth_enabled(sp.getBoolean("PREF_SMSLIMIT_MONTH_ENABLED", false));
		tmSMS.setStartDay(sp.getInt("PREF_STARTDAY_MONTH_SMS", 1));
		tmSMS.setmSMSLimitMonth_reached(sp.getInt("PREF_SMSLIMIT_MONTH_REACHED", -1));
		tmSMS.setSMSLimitMonth_reached_ts(sp.getLong("PREF_SMSLIMIT_MONTH_TIMESTAMP", -1L));
	}

	void updateSMSLimit_custom() {
		final SharedPreferences sp = LocalPreferences.getSharedPreferences();
		tmSMS.setmSMSLimitCustom(sp.getLong("PREF_SMSLIMIT_CUSTOM", 0));
		tmSMS.setmSMSLimitCustom_enabled(sp.getBoolean("PREF_SMSLIMIT_CUSTOM_ENABLED", false));
		tmSMS.setStartDayCustom(sp.getInt("PREF_STARTDAY_CUSTOM_SMS", 1));
		// A custom period also needs its length in days.
		tmSMS.setNumberOfDaysCustom(sp.getInt("PREF_NUMBERDAY_CUSTOM_SMS", 1));
		tmSMS.setmSMSLimitCustom_reached(sp.getInt("PREF_SMSLIMIT_CUSTOM_REACHED", -1));
		tmSMS.setSMSLimitCustom_reached_ts(sp.getLong("PREF_SMSLIMIT_CUSTOM_TIMESTAMP", -1L));
	}

	void setDayLimitReached() {
		// Write-back counterpart of updateSMSLimit_day, and likewise valid only in TM Plus.
		LocalPreferences.updateSMSLimitDay_reached(tmSMS.getmSMSLimitDay_reached());
		LocalPreferences.updateSMSLimitDay_reached_ts(tmSMS.getSMSLimitDay_reached_ts());
	}

	void setWeekLimitReached() {
		LocalPreferences.updateSMSLimitWeek_reached(tmSMS.getmSMSLimitWeek_reached());
		LocalPreferences.updateSMSLimitWeek_reached_ts(tmSMS.getSMSLimitWeek_reached_ts());
	}

	void setMonthLimitReached() {
		LocalPreferences.updateSMSLimitMonth_reached(tmSMS.getmSMSLimitMonth_reached());
		LocalPreferences.updateSMSLimitMonth_reached_ts(tmSMS.getSMSLimitMonth_reached_ts());
	}

	void setCustomLimitReached() {
		LocalPreferences.updateSMSLimitCustom_reached(tmSMS.getmSMSLimitCustom_reached());
		LocalPreferences.updateSMSLimitCustom_reached_ts(tmSMS.getSMSLimitCustom_reached_ts());
	}

	// ////////////// Voice limits (TMCallCounter) /////////////////////////////////////////////////

	void updateVoiceLimit_month() {
		final SharedPreferences sp = LocalPreferences.getSharedPreferences();
		callCounter.setmVoiceLimitMonth(sp.getLong("PREF_VOICELIMIT_MONTH", 0));
		callCounter.setmVoiceLimitMonth_enabled(sp.getBoolean("PREF_VOICELIMIT_MONTH_ENABLED", false));
		// Voice limits live in callCounter, which exists in every edition.
		callCounter.setStartDay(sp.getInt("PREF_STARTDAY_MONTH_VOICE", 1));
		callCounter.setmVoiceLimitMonth_reached(sp.getInt("PREF_VOICELIMIT_MONTH_REACHED", -1));
		callCounter.setVoiceLimitMonth_reached_ts(sp.getLong("PREF_VOICELIMIT_MONTH_TIMESTAMP", -1L));
	}

	void updateVoiceLimit_week() {
		final SharedPreferences sp = LocalPreferences.getSharedPreferences();
		callCounter.setmVoiceLimitWeek(sp.getLong("PREF_VOICELIMIT_WEEK", 0));
		callCounter.setmVoiceLimitWeek_enabled(sp.getBoolean("PREF_VOICELIMIT_WEEK_ENABLED", false));
		// Same +1 shift to Calendar.DAY_OF_WEEK as for traffic.
		callCounter.setStartDayOfWeek(sp.getInt("PREF_STARTDAY_WEEK_VOICE", 1) + 1);
		callCounter.setmVoiceLimitWeek_reached(sp.getInt("PREF_VOICELIMIT_WEEK_REACHED", -1));
		callCounter.setVoiceLimitWeek_reached_ts(sp.getLong("PREF_VOICELIMIT_WEEK_TIMESTAMP", -1L));
	}

	void updateVoiceLimit_day() {
		final SharedPreferences sp = LocalPreferences.getSharedPreferences();
		callCounter.setmVoiceLimitDay(sp.getLong("PREF_VOICELIMIT_DAY", 0));
		callCounter.setmVoiceLimitDay_enabled(sp.getBoolean("PREF_VOICELIMIT_DAY_ENABLED", false));
		callCounter.setmVoiceLimitDay_reached(sp.getInt("PREF_VOICELIMIT_DAY_REACHED", -1));
		callCounter.setVoiceLimitDay_reached_ts(sp.getLong("PREF_VOICELIMIT_DAY_TIMESTAMP", -1L));
	}

	void updateVoiceLimit_custom() {
		final SharedPreferences sp = LocalPreferences.getSharedPreferences();
		callCounter.setmVoiceLimitCustom(sp.getLong("PREF_VOICELIMIT_CUSTOM", 0));
		callCounter.setmVoiceLimitCustom_enabled(sp.getBoolean("PREF_VOICELIMIT_CUSTOM_ENABLED", false));
		callCounter.setStartDayCustom(sp.getInt("PREF_STARTDAY_CUSTOM_VOICE", 1));
		callCounter.setNumberOfDaysCustom(sp.getInt("PREF_NUMBERDAY_CUSTOM_VOICE", 1));
		callCounter.setmVoiceLimitCustom_reached(sp.getInt("PREF_VOICELIMIT_CUSTOM_REACHED", -1));
		callCounter.setVoiceLimitCustom_reached_ts(sp.getLong("PREF_VOICELIMIT_CUSTOM_TIMESTAMP", -1L));
	}

	void setVoiceMonthLimitReached() {
		LocalPreferences.updateVoiceLimitMonth_reached(callCounter.getmVoiceLimitMonth_reached());
		LocalPreferences.updateVoiceLimitMonth_reached_ts(callCounter.getVoiceLimitMonth_reached_ts());
	}

	void setVoiceWeekLimitReached() {
		LocalPreferences.updateVoiceLimitWeek_reached(callCounter.getmVoiceLimitWeek_reached());
		LocalPreferences.updateVoiceLimitWeek_reached_ts(callCounter.getVoiceLimitWeek_reached_ts());
	}

	void setVoiceDayLimitReached() {
		LocalPreferences.updateVoiceLimitDay_reached(callCounter.getmVoiceLimitDay_reached());
		LocalPreferences.updateVoiceLimitDay_reached_ts(callCounter.getVoiceLimitDay_reached_ts());
	}

	void setVoiceCustomLimitReached() {
		LocalPreferences.updateVoiceLimitCustom_reached(callCounter.getmVoiceLimitCustom_reached());
		LocalPreferences.updateVoiceLimitCustom_reached_ts(callCounter.getVoiceLimitCustom_reached_ts());
	}

	// ////////////// Limit checks on request (setup assistant) //////////////////////////////////////

	public void SMS_checkLimitMonth() {
		// Does nothing outside TM Plus.
		if (tmSMS != null) tmSMS.checkLimit_month();
	}

	public void SMS_checkLimitWeek() {
		if (tmSMS != null) tmSMS.checkLimit_week();
	}

	public void SMS_checkLimitDay() {
		if (tmSMS != null) tmSMS.checkLimit_day();
	}

	public void SMS_checkLimitCustom() {
		if (tmSMS != null) tmSMS.checkLimit_custom();
	}

	public void Voice_checkLimitMonth() {
		callCounter.checkLimit_month();
	}

	public void Voice_checkLimitWeek() {
		callCounter.checkLimit_week();
	}

	public void Voice_checkLimitDay() {
		callCounter.checkLimit_day();
	}

	public void Voice_checkLimitCustom() {
		callCounter.checkLimit_custom();
	}

	public void Traffic_checkLimitMonth() {
		mAppDataTrace.checkLimit_month();
	}

	public void Traffic_checkLimitWeek() {
		mAppDataTrace.checkLimit_week();
	}

	public void Traffic_checkLimitDay() {
		mAppDataTrace.checkLimit_day();
	}

	public void Traffic_checkLimitCustom() {
		mAppDataTrace.checkLimit_custom();
	}

	/**
	 * A call ticket was stored (TM Plus): counts it, checks the voice limits and tells the warning
	 * listeners that a call has ended.
	 */
	public void onCallReceived() {
		// tmCalls counts the ticket first, so the limit check includes this call. The returned
		// value goes to the warning listeners.
		final int failed = tmCalls.onCallReceived();
		callCounter.check_Limit();
		sME.onWarning(failed, NOTIFY_CALL_END);
	}

	// ////////////// Statistics ////////////////////////////////////////////////////////////////////

	/**
	 * All stored calls: {out attempts, out duration [s], out failed, in attempts, in duration,
	 * in failed}.
	 */
	public static int[] getNumOfCalls() {
		// The range 0 to Long.MAX_VALUE covers every stored CDR.
		return getNumOfCalls(0L, Long.MAX_VALUE);
	}

	/**
	 * Calls in [from, to), same layout as getNumOfCalls().
	 */
	public static int[] getNumOfCalls(long from, long to) {
		final DataHelper dh = TMCoreMediator.getDataHelper();
		// One query per cell: the type set and direction select the CDRs for that cell.
		return new int[] {
				dh.getCDRValue(from, to, CALL_ATTEMPTS, CDRData.CDR_DIR_OUT),
				dh.getCDRValue(from, to, CALL_DURATIONS, CDRData.CDR_DIR_OUT),
				dh.getCDRValue(from, to, CALL_FAILURES, CDRData.CDR_DIR_OUT),
				dh.getCDRValue(from, to, CALL_ATTEMPTS, CDRData.CDR_DIR_IN),
				dh.getCDRValue(from, to, CALL_DURATIONS, CDRData.CDR_DIR_IN),
				dh.getCDRValue(from, to, CALL_FAILURES, CDRData.CDR_DIR_IN) };
	}

	/**
	 * All stored SMS: {sent, received}.
	 */
	public static int[] getNumOfSMS() {
		return getNumOfSMS(0L, Long.MAX_VALUE);
	}

	/**
	 * SMS in [from, to): {sent, received}.
	 */
	public static int[] getNumOfSMS(long from, long to) {
		final DataHelper dh = TMCoreMediator.getDataHelper();
		return new int[] {
				dh.getCDRValue(from, to, SMS, CDRData.CDR_DIR_OUT),
				dh.getCDRValue(from, to, SMS, CDRData.CDR_DIR_IN) };
	}

	/**
	 * Counts of the billing month (starting on startDayMonth) and of today: {period out, period in,
	 * today out, today in, period out failed, period in failed, today out failed, today in failed}.
	 * type 0 counts call attempts and failures, any other type SMS (no failures). cur and next are
	 * set to the start and the end of the period.
	 */
	public int[] getCount(int type, Calendar cur, Calendar next, int startDayMonth, int startDayWeek) {
		final IClock clock = AndroidRE.getClock();
		final DataHelper dh = sME.dataHelper;
		// For SMS only cells 0 to 3 are filled; 4 to 7 stay 0.
		final int[] counted = (type == 0) ? CALL_ATTEMPTS : SMS;

		final long periodStart = DateHelper.getMonthStart(clock, startDayMonth);
		cur.setTimeInMillis(periodStart);
		next.setTimeInMillis(periodStart);
		// Adding calendar days keeps local midnight across a daylight saving change. Today's end
		// below is instead a fixed 86400000 ms after its start.
		next.add(Calendar.DAY_OF_YEAR, DateHelper.getMonthLength(clock, startDayMonth));
		final long periodEnd = next.getTimeInMillis();
		final long todayStart = Tools.currentDayTs(clock.currentTimeMillis());
		final long todayEnd = todayStart + 86400000L;

		final int[] count = new int[8];
		count[0] = dh.getCDRValue(periodStart, periodEnd, counted, CDRData.CDR_DIR_OUT);
		count[1] = dh.getCDRValue(periodStart, periodEnd, counted, CDRData.CDR_DIR_IN);
		count[2] = dh.getCDRValue(todayStart, todayEnd, counted, CDRData.CDR_DIR_OUT);
		count[3] = dh.getCDRValue(todayStart, todayEnd, counted, CDRData.CDR_DIR_IN);
		if (type == 0) {
			count[4] = dh.getCDRValue(periodStart, periodEnd, CALL_FAILURES, CDRData.CDR_DIR_OUT);
			count[5] = dh.getCDRValue(periodStart, periodEnd, CALL_FAILURES, CDRData.CDR_DIR_IN);
			count[6] = dh.getCDRValue(todayStart, todayEnd, CALL_FAILURES, CDRData.CDR_DIR_OUT);
			count[7] = dh.getCDRValue(todayStart, todayEnd, CALL_FAILURES, CDRData.CDR_DIR_IN);
		}
		return count;
	}

	/**
	 * Daily running totals of the SMS for the chart: "Series_0" sent, "Series_1" received, each
	 * long[day][2] = {day start, total so far}. period 0 is the billing month, 1 the week.
	 */
	public Hashtable<String, Hashtable<String, Object>> getSMSCount(int period, Calendar cur, Calendar next, int startDayMonth, int startDayWeek) {
		return getDailySeries(period, cur, next, startDayMonth, startDayWeek, SMS);
	}

	/**
	 * Daily running totals of the call duration [s]: "Series_0" MO, "Series_1" MT.
	 */
	public Hashtable<String, Hashtable<String, Object>> getCallDuration(int period, Calendar cur, Calendar next, int startDayMonth, int startDayWeek) {
		return getDailySeries(period, cur, next, startDayMonth, startDayWeek, CALL_DURATIONS);
	}

	private Hashtable<String, Hashtable<String, Object>> getDailySeries(int period, Calendar cur, Calendar next, int startDayMonth, int startDayWeek, int[] types) {
		final IClock clock = AndroidRE.getClock();
		long start;
		int nValues;
		// period 1 is the week; every other value means the billing month.
		if (period == 1) {
			start = DateHelper.getWeekStart(clock, startDayWeek);
			nValues = DateHelper.getWeekLength(clock, startDayWeek);
		} else {
			start = DateHelper.getMonthStart(clock, startDayMonth);
			nValues = DateHelper.getMonthLength(clock, startDayMonth);
		}
		next.setTimeInMillis(start);
		next.add(Calendar.DAY_OF_YEAR, nValues);
		// One query for the whole range; the loop below splits it into days in memory.
		final CDRData[] cdrs = sME.dataHelper.getCDRValues(start, next.getTimeInMillis(), types);

		final long[][] out = new long[nValues][2];
		final long[][] in = new long[nValues][2];
		long sumOut = 0;
		long sumIn = 0;
		// cur and next serve as a sliding day window. Callers get them back one and two days past
		// the last day.
		cur.setTimeInMillis(start);
		next.setTimeInMillis(start);
		next.add(Calendar.DAY_OF_YEAR, 1);
		// Totals are running. Example: 2 sent on day 0 and 3 on day 2 give out values 2, 2, 5.
		// Each day scans all CDRs, so the cost is days times CDRs.
		for (int i = 0; i < nValues; i++) {
			final long from = cur.getTimeInMillis();
			final long to = next.getTimeInMillis();
			for (CDRData cdr : cdrs) {
				// Half-open windows, so a CDR exactly at midnight counts only for the new day.
				if (cdr.ts >= from && cdr.ts < to) {
					if (cdr.dir == CDRData.CDR_DIR_OUT) {
						sumOut += cdr.value;
					} else if (cdr.dir == CDRData.CDR_DIR_IN) {
						sumIn += cdr.value;
					}
				}
			}
			out[i][0] = from;
			out[i][1] = sumOut;
			in[i][0] = from;
			in[i][1] = sumIn;
			cur.add(Calendar.DAY_OF_YEAR, 1);
			next.add(Calendar.DAY_OF_YEAR, 1);
		}

		final Hashtable<String, Hashtable<String, Object>> stats = new Hashtable<String, Hashtable<String, Object>>();
		final Hashtable<String, Object> series0 = new Hashtable<String, Object>();
		final Hashtable<String, Object> series1 = new Hashtable<String, Object>();
		series0.put("values", out);
		series1.put("values", in);
		stats.put("Series_0", series0);
		stats.put("Series_1", series1);
		return stats;
	}

	public static int getNumOfConnSetups() {
		return TMCoreMediator.getDataHelper().getNumOfConnSetups(0L);
	}

	public static int getNumOfConnSetupFailed() {
		return TMCoreMediator.getDataHelper().getNumOfConnSetupFailed(0L);
	}

	public static int getNumOfConnSetupToday() {
		return TMCoreMediator.getDataHelper().getNumOfConnSetups(Tools.currentDayTs(System.currentTimeMillis()));
	}

	public static int getNumOfConnSetupFailedToday() {
		return TMCoreMediator.getDataHelper().getNumOfConnSetupFailed(Tools.currentDayTs(System.currentTimeMillis()));
	}

	/**
	 * Share of successful connection setups in percent, -1 without any setup.
	 */
	public static int getConnSetupRate() {
		final int total = getNumOfConnSetups();
		if (total <= 0) {
			return -1;
		}
		final int failed = getNumOfConnSetupFailed();
		// Integer percent, rounded down. 10 tests with 3 failed give 70, and 3 with 1 failed give
		// 66.
		return (total - failed) * 100 / total;
	}

	public static List<ConnectionSetup> getConnSetupsFailed() {
		return TMCoreMediator.getDataHelper().getConnSetupsFailed(0L);
	}

	public long getLastConnSetupTs() {
		return lastConnSetupTs;
	}

	public long getLastConnSetupBackup() {
		return lastConnSetupBackup;
	}

	public AppTraffic getAppTraffic() {
		return mAppTraffic;
	}

	public LocationTrace getLocationTrace() {
		return mLocationTrace;
	}

	public void setStartTraffic(long value, boolean mobile) {
		mAppDataTrace.setStartTraffic(value, mobile);
	}

	public long getStartTraffic(boolean mobile) {
		return mAppDataTrace.getStartTraffic(mobile);
	}

	// ////////////// Telephony, location and GPS callbacks ///////////////////////////////////////

	@Override
	public void onServiceStateChanged(ServiceState serviceState) {
		// Saved before forwarding, so getLatestServiceState has it even if a consumer throws.
		mLatestServiceState = serviceState;
		// A consumer that throws skips the ones after it; the error goes to the mediator.
		try {
			mQOS.onServiceStateChanged(serviceState);
			mCalls.onServiceStateChanged(serviceState.getState());
			mFSLoss.onServiceStateChanged(serviceState);
		} catch (Exception e) {
			sME.onException(e);
		}
	}

	@Override
	public void onCellLocationChanged(CellLocation location) {
		try {
			// Operator and roaming are read once, so every consumer gets the same values.
			final ITelephonyManager tm = AndroidRE.getTelephonyManager();
			final String networkOperator = tm.getNetworkOperator();
			final boolean roaming = tm.isNetworkRoaming();
			mCalls.onCellLocationChanged(location, networkOperator, roaming);
			mFSLoss.onCellLocationChanged(location, networkOperator, roaming);
			mBGTraffic.setCellLocation(location, networkOperator, roaming);
			mBGCellTraffic.onCellLocationChanged(location);
			mLocTraffic.onCellLocationChanged(location);
		} catch (Exception e) {
			sME.onException(e);
		}
	}

	@Override
	public void onCallStateChanged(int state, String incomingNumber) {
		mCalls.onCallStateChanged(state);
	}

	@Override
	public void onDataConnectionStateChanged(int state, int networkType) {
		mBGTraffic.setDataConnectionState(networkType);
		// book the traffic so far to the bearer it used
		scheduleTraceUpdate(TRACE_UPDATE_IMMEDIATE);
	}

	@Override
	public void onDataActivity(int direction) {
		mCalls.onDataActivity(direction);
		mBGCellTraffic.onDataActivity(direction);
	}

	@Override
	public void onLocationChanged(Location location) {
		mLocationTrace.addLocation(location);
		sME.scheduler.update(System.currentTimeMillis(), location.getLatitude(), location.getLongitude());
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onGpsStatusChanged(int event) {
		mLocationTrace.onGpsStatusChanged(event);
	}

	// ////////////// Handler ///////////////////////////////////////////////////////////////////////

	@Override
	public boolean handleMessage(Message msg) {
		// One try covers every message kind. An exception is reported and the handler goes on with
		// later messages.
		try {
			switch (msg.what) {
			case MSG_START:
				onStart();
				break;
			case MSG_TRACE_UPDATE:
				updateTrace();
				runPeriodicWork(System.currentTimeMillis());
				// Posted again after each run, so the loop lasts until onDestroy clears the queue.
				// onScreenOn and onScreenOff replace the pending message.
				scheduleTraceUpdate(mDisplayOn ? TRACE_UPDATE_INTERVAL_SHORT : TRACE_UPDATE_INTERVAL_LONG);
				break;
			case MSG_SMS_UPDATE:
				updateSMS();
				handler.sendEmptyMessageDelayed(MSG_SMS_UPDATE, SMS_UPDATE_INTERVAL);
				break;
			case MSG_SNAPSHOT:
				// BGTraffic stops itself when it returns false
				if (!mDisplayOn && mBGTraffic.takeSnapShot_short()) {
					handler.sendEmptyMessageDelayed(MSG_SNAPSHOT, TRAFFIC_SNAPSHOT_INTERVAL);
				}
				break;
			case MSG_CONFIG_UPDATE:
				// obj must be a Long; any other type throws ClassCastException, which the catch
				// reports.
				sME.onConfigUpdate((Long) msg.obj);
				break;
			case MSG_TASKDEF_UPDATE:
				sME.onTaskdefUpdate((Long) msg.obj);
				break;
			case MSG_TASKS:
				// Stores the new task list, then reloads it so the next periodic run uses it.
				TMScheduler.store((JSONArray) msg.obj);
				sME.scheduler.load();
				break;
			case MSG_NOTIFICATIONS:
				TMNotification.handleNotification((JSONArray) msg.obj);
				break;
			// Requested by runPeriodicWork.
			case CONNECTIVITY_START:
				startConnectionSetup();
				break;
			// Sent by STHttpTask from its worker thread and handled here on the handler's thread.
			case CONNECTIVITY_FINISHED:
				onConnectionSetupFinished((STHttpConnectionResult) msg.obj);
				break;
			case SEVERITY:
				onSeverity((Integer) msg.obj);
				break;
			case CONNECTIVITY_SAVE:
				saveConnectionSetup((ConnectionSetup) msg.obj);
				break;
			case APP_FEEDBACK_LOAD:
				onAppFeedbackLoaded((JSONObject) msg.obj);
				break;
			case APP_FEEDBACK_STORE:
				storeAppFeedback((JSONObject) msg.obj);
				break;
			default:
				break;
			}
		} catch (Exception e) {
			sME.onException(e);
			LOG.stackTrace(TAG, e);
		}
		// Always true, so every message counts as handled.
		return true;
	}

	// ////////////// Periodic work /////////////////////////////////////////////////////////////////

	private void scheduleTraceUpdate(long delay) {
		// Removing first keeps at most one pending trace update; a new delay replaces the old one.
		handler.removeMessages(MSG_TRACE_UPDATE);
		handler.sendEmptyMessageDelayed(MSG_TRACE_UPDATE, delay);
	}

	/**
	 * Samples the per-app and device traffic counters; the trace checks the traffic limits and
	 * notifies the widgets itself.
	 */
	private void updateTrace() {
		final long now = System.currentTimeMillis();
		// The attempt is counted before the update and the timestamp set after it, so an update
		// that throws shows as an attempt without a new timestamp.
		sME.tmsAppProfile.updateTraceAttempt++;
		// The UID list is rebuilt from the package manager on every update.
		mAppDataTrace.update_locked(getRegisteredUIDs(), now, ToolsApi.isCurrentConnectionMobile());
		sME.tmsAppProfile.lastTraceUpdate = now;
		mTotalTraffic.update();
		mLocTraffic.update();
		UtilsDebugTrafficTest.takeSnapshot();
	}

	/**
	 * UIDs of the installed packages, the ones whose traffic is traced.
	 */
	private static ArrayList<Integer> getRegisteredUIDs() {
		final ArrayList<Integer> uids = new ArrayList<Integer>();
		try {
			final List<ApplicationInfo> apps = TMCoreMediator.getAppContext().getPackageManager().getInstalledApplications(0);
			for (ApplicationInfo app : apps) {
				// Several packages can share a UID, and each UID is listed once. contains is
				// linear, so this check grows with the square of the app count.
				if (!uids.contains(app.uid)) {
					uids.add(app.uid);
				}
			}
		} catch (Exception e) {
			// On failure the list gathered so far is returned, possibly empty.
			TMCoreMediator.getInstance().onException(e);
		}
		return uids;
	}

	/**
	 * Reads new SMS into the counters (TMSms checks the SMS limits) and notifies the widgets.
	 */
	private void updateSMS() {
		// Listeners are told only when update returns a positive value.
		if (tmSMS != null && tmSMS.update() > 0) {
			sME.onSMSChanged();
		}
	}

	/**
	 * Work that is due by time, checked on every trace update and alarm tick: connection setup
	 * test, app traffic backup, daily report, engineering speedtest check and the alarm watchdog.
	 * A scheduled task for the current network may set its own test and report intervals.
	 */
	private void runPeriodicWork(long now) {
		// Before onStart nothing here runs, so no test, backup or report uses data that has not
		// been restored.
		if (!mStarted) {
			return;
		}
		// The task for the current bearer, Wi-Fi or mobile, at the current time.
		final TMScheduledTask task = ToolsApi.isCurrentConnectionWiFi() ? sME.scheduler.getTaskWifi(now) : sME.scheduler.getTaskMobile(now);

		long connInterval = CONN_SETUP_INTERVAL;
		long txInterval = PACK_INTERVAL;
		if (task != null) {
			// A task value applies only when present and positive. Otherwise CONN_SETUP_INTERVAL
			// and PACK_INTERVAL apply.
			if (task.hasConnTestInterval && task.connTestInterval > 0) {
				connInterval = task.connTestInterval;
			}
			if (task.hasTxInterval && task.txInterval > 0) {
				txInterval = task.txInterval;
			}
		}

		// abs makes a clock moved backwards count as elapsed time too. This only requests a test;
		// startConnectionSetup checks again for a running test and a data connection.
		if (LocalPreferences.isConnectTest() && mConnSetup == null && Math.abs(now - lastConnSetupTs) >= connInterval) {
			handler.sendEmptyMessage(CONNECTIVITY_START);
		}

		if (Math.abs(now - lastAppTrafficStore) >= APP_TRAFFIC_UPDATE_INTERVAL) {
			lastAppTrafficStore = now;
			// the per-day app traffic is taken from the summaries, which only the screens refresh
			mAppDataTrace.updateAppTracesSummaries_locked();
			mAppTraffic.store_db(sME.dataHelper);
		}

		// Example: with the one-day default, a report last sent 25 h ago is sent now, and one sent
		// 23 h ago waits for a later run.
		if (Math.abs(now - LocalPreferences.getLastPackAndSendTs()) >= txInterval) {
			packAndSend(now);
		}

		// lastEngSpeedtestCheck advances only when the check returns true, so a false result is
		// retried at the next run.
		if (sME.tmconfig.isEngineeringApp() && Math.abs(now - lastEngSpeedtestCheck) >= ENG_AUTOM_SPEEDTEST_CHECK_INTERVAL) {
			// outside working hours the check is repeated at the next occasion
			if (BackgroundSpeedtest.notifyUserIfAutomaticSpeedtestIsDisabledInEngApp()) {
				lastEngSpeedtestCheck = now;
			}
		}

		// Runs last, on every periodic run, with both elapsed-realtime stamps.
		sME.refreshAlarmManagerIfRequired(rtServiceCreated, rtLastAlarm);
	}

	/**
	 * Writes the traces and counters to the database and the preferences.
	 */
	private void storeAll() {
		final DataHelper dh = sME.dataHelper;
		mAppDataTrace.serialize(dh);
		mTotalTraffic.store_db(dh);
		// Summaries are refreshed just before the app traffic store that reads them.
		mAppDataTrace.updateAppTracesSummaries_locked();
		mAppTraffic.store_db(dh);
		mQOS.store_db(dh);
		mLocTraffic.store_db(dh);
		sME.tmsAppProfile.update();
		// Commits the profile that was updated just above.
		LocalPreferences.commitData(null, sME.tmsAppProfile);
	}

	public void dbgForceTriggerAndSendTraceToServer() {
		// Skips the mStarted check and the interval checks of runPeriodicWork.
		updateTrace();
		packAndSend(System.currentTimeMillis());
	}

	private static int getServiceZone() {
		// The real-time messages flag in the JSON config picks the server zone for daily reports
		// and incidents.
		return Tools.getBoolean(TMCoreMediator.getJSONConfig(), JSON_RT_MESSAGES, false) ? SERVICE_ZONE_RT : SERVICE_ZONE_DEFAULT;
	}

	/**
	 * Packs the report of the last interval (header, errors, app profile, traces, SMS, QoS, the
	 * buffered message parts and the parts of the registered callbacks) and hands it to the
	 * transmitter. Afterwards the old connection setups and CDRs are removed and the scheduled
	 * tasks of the day are loaded.
	 */
	private void packAndSend(long now) {
		final long rtStart = SystemClock.elapsedRealtime();
		final TMSAppProfile prof = sME.tmsAppProfile;
		// Pre-sized for a large report.
		final StringBuilder sb = new StringBuilder(50000);

		sb.append(MessageWriter.getMessageHeader(true, new Date(now)));
		sME.tmErrors.appendTo(sb);
		prof.appendToServerMessage(sb, now, rtStart);
		mAppDataTrace.toServerMessage_locked(sb);
		mLocationTrace.toServerMesssage_locked(sb, true);
		mSignalHistogram.toSeverMesssage(sb);
		if (tmSMS != null) {
			tmSMS.appendTo(sb);
		}
		mBGCellTraffic.appendTo(sb);
		mQOS.append(sb);

		// parts buffered since the last report, one per line
		final byte[] buffered = sME.removeData();
		if (buffered.length > 0) {
			// Line breaks between the buffered parts are dropped, so the report forms one line.
			sb.append(new String(buffered).replace("\n", ""));
		}

		// current state of the parts with a callback
		final String[] tags = sME.tags;
		for (String tag : tags) {
			final TMMessage.CallBack callback = sME.getCallBack(tag);
			if (callback != null) {
				final StringBuilder part = callback.onSend();
				if (part != null && part.length() > 0) {
					sb.append(tag);
					sb.append('{');
					sb.append(sME.getHeader(tag));
					sb.append(part);
					sb.append('}');
				}
			}
		}

		// No result of sendToServer is read, so the timestamps below advance whatever happens to
		// the send.
		ServerHelper.sendToServer(sb.toString(), ServerHelper.ID_SERVICE_POST_PLAIN, getServiceZone(), MSG_TYPE_DAILY);

		prof.lastMessagePacked = now;
		// Time spent packing, in ms, measured with elapsed realtime.
		prof.messagePackedDelay = (int) (SystemClock.elapsedRealtime() - rtStart);
		LocalPreferences.updateLastPackAndSendTs(now);
		LocalPreferences.commitData(null, prof);

		sME.dataHelper.removeConnSetups(CONN_SETUP_STORE_DAYS);
		sME.dataHelper.removeCDRs(CDR_STORE_DAYS);
		// Reloads the tasks so the next interval follows any new schedule.
		sME.scheduler.load();
	}

	// ////////////// Connection setup test ///////////////////////////////////////////////////////

	private static int getAccessType() {
		try {
			final ConnectivityManager cm = (ConnectivityManager) TMCoreMediator.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
			final NetworkInfo info = cm.getActiveNetworkInfo();
			if (info != null && info.isConnected()) {
				// The ConnectivityManager type of the active connected network. -1 when nothing is
				// connected or on error.
				return info.getType();
			}
		} catch (Exception e) {
			TMCoreMediator.getInstance().onException(e);
		}
		return -1;
	}

	/**
	 * Records the radio state before the test and fetches CONNECTIVITY_URL on a worker thread;
	 * STHttpTask answers with CONNECTIVITY_FINISHED (if a connection was made) and SEVERITY.
	 */
	private void startConnectionSetup() {
		final int accessType = getAccessType();
		// without a data connection there is nothing to test
		if (mConnSetup != null || accessType < 0) {
			return;
		}
		final long now = System.currentTimeMillis();
		final ITelephonyManager tm = AndroidRE.getTelephonyManager();
		final ConnectionSetup conn = new ConnectionSetup();

		conn.ts = now;
		// Offset in ms, including daylight saving, at the test time. appendConnectionSetup
		// converts it to minutes.
		conn.tzOffset = TimeZone.getDefault().getOffset(now);
		conn.networkType = tm.getNetworkType();
		conn.networkOperator = tm.getNetworkOperator();
		conn.cell.setCellLocation(tm.getCellLocation());
		final SignalStrength signal = mSignalHistogram.getLastSignalStrength();
		// -1 until a signal strength has been seen.
		conn.signalStrength = (signal != null) ? ToolsApi.getSignalStrength(signal, conn.networkType) : -1;
		conn.wifiScan = mNetworks.getWifi();
		conn.wifiState = mNetworks.getWifiState();
		conn.batteryInfo = BatteryInfo.getBattery();
		final Location loc = mLocationTrace.getLatestLocation();
		if (loc != null) {
			conn.geoLocation = Tools.encodeGeoLoc(loc.getLatitude(), loc.getLongitude());
			conn.geoProvider = loc.getProvider();
			conn.geoAccuracy = (int) loc.getAccuracy();
		}
		conn.displayOn = mDisplayOn;
		conn.accessTypePre = accessType;
		// QoS snapshot taken just before the request.
		conn.qos = mQOS.triggerConnect();

		// Set before the thread starts, so another CONNECTIVITY_START arriving meanwhile returns
		// early.
		mConnSetup = conn;
		mConnSetupDone = false;
		// Elapsed realtime for the total delay, unaffected by changes to the wall clock.
		rtConnSetupStart = SystemClock.elapsedRealtime();
		lastConnSetupTs = now;

		final Runnable task = new STHttpTask(handler, CONNECTIVITY_URL);
		// A plain thread per test. Its results come back as handler messages.
		new Thread(task).start();
	}

	private void onConnectionSetupFinished(STHttpConnectionResult result) {
		final ConnectionSetup conn = mConnSetup;
		// A result arriving after onSeverity has cleared the test is dropped.
		if (conn == null || result == null) {
			return;
		}
		// Success needs error code 0 and HTTP 200 or 304. A 404 answer is stored with delay -1 and
		// httpCode 404.
		final boolean ok = result.getErrorCode() == 0 && (result.getHttpCode() == HttpURLConnection.HTTP_OK || result.getHttpCode() == HttpURLConnection.HTTP_NOT_MODIFIED);
		// a negative delay marks a failed setup
		conn.delay = ok ? result.getDelay() : -1;
		conn.totalDelay = (int) (SystemClock.elapsedRealtime() - rtConnSetupStart);
		conn.length = result.getContentLength();
		conn.httpCode = result.getHttpCode();
		conn.errorCode = result.getErrorCode();
		conn.errorMsg = result.getErrorMessage();
		conn.accessTypePost = getAccessType();
		mConnSetupDone = true;
	}

	/**
	 * STHttpTask ends every test with its severity: 0 ok, 40 failed. A test that got no
	 * connection at all is stored as failed.
	 */
	private void onSeverity(int code) {
		final ConnectionSetup conn = mConnSetup;
		if (conn != null) {
			// No CONNECTIVITY_FINISHED arrived, so the record is completed here with the severity
			// as its error code.
			if (!mConnSetupDone) {
				conn.delay = -1;
				conn.totalDelay = (int) (SystemClock.elapsedRealtime() - rtConnSetupStart);
				conn.errorCode = code;
				conn.accessTypePost = getAccessType();
			}
			// Cleared before the save message, so a new test can start while this one is being
			// stored.
			mConnSetup = null;
			handler.obtainMessage(CONNECTIVITY_SAVE, conn).sendToTarget();
		}
		// An incident is also reported when no test is running; conn is then null.
		if (code > 0) {
			reportIncident(code, conn);
		}
	}

	/**
	 * Stores the test in the database; a share of the tests (config
	 * "connection_test_detail_ratio", all by default) also goes into the next report in full.
	 */
	private void saveConnectionSetup(ConnectionSetup conn) {
		sME.dataHelper.saveConnSetup(conn);
		lastConnSetupBackup = System.currentTimeMillis();

		final double ratio = Tools.getDouble(TMCoreMediator.getJSONConfig(), JSON_CONNECTION_TEST_RATIO, 1.0);
		// Example: ratio 0.25 puts about one test in four into the report in full. Every test is
		// still saved to the database.
		if (Math.random() < ratio) {
			final StringBuilder sb = new StringBuilder();
			appendConnectionSetup(sb, conn);
			store(TAG_CONN_SETUP, sb.toString());
		}
	}

	private static void appendConnectionSetup(StringBuilder sb, ConnectionSetup conn) {
		// Fields in a fixed order separated by '#'. The time is in hex and the offset in minutes,
		// so 7200000 ms becomes 120.
		sb.append("e{");
		sb.append(Tools.timeToHex(conn.ts)).append('#');
		sb.append(conn.tzOffset / 60000).append('#');
		sb.append(conn.networkOperator).append('#');
		sb.append(conn.networkType).append('#');
		sb.append(conn.cell).append('#');
		sb.append(conn.geoLocation).append('#');
		sb.append(conn.geoProvider).append('#');
		sb.append(conn.geoAccuracy).append('#');
		sb.append(conn.signalStrength).append('#');
		sb.append(conn.delay).append('#');
		sb.append(conn.totalDelay).append('#');
		sb.append(conn.length).append('#');
		sb.append(conn.httpCode).append('#');
		sb.append(conn.errorCode).append('#');
		sb.append(conn.accessTypePre).append('#');
		sb.append(conn.accessTypePost).append('#');
		sb.append(conn.wifiState).append('#');
		sb.append(conn.displayOn ? 1 : 0);
		sb.append('}');
		if (conn.errorMsg != null && conn.errorMsg.length() > 0) {
			// Braces in the message become parentheses so they cannot break the tag{...} nesting.
			sb.append("err{").append(conn.errorMsg.replace('{', '(').replace('}', ')')).append('}');
		}
		// The Wi-Fi, battery and QoS parts are appended unchanged, each only when present.
		if (conn.wifiScan != null) {
			sb.append(conn.wifiScan);
		}
		if (conn.batteryInfo != null) {
			sb.append(conn.batteryInfo);
		}
		if (conn.qos != null) {
			sb.append(conn.qos);
		}
	}

	/**
	 * Sends an incident message for a severity, at most MAX_NUM_MESSAGES a day.
	 */
	private void reportIncident(int code, ConnectionSetup conn) {
		final long now = System.currentTimeMillis();
		// The latest severity and its time are saved whether or not a message is sent.
		LocalPreferences.updateSeverity(code);
		LocalPreferences.updateSeverityTs(now);

		// The daily counter resets when the last message was sent on another day.
		if (Tools.currentDayTs(LocalPreferences.getNumOfMessagesTs()) != Tools.currentDayTs(now)) {
			LocalPreferences.updateNumOfMessages(0);
		}
		final int num = LocalPreferences.getNumOfMessages();
		// Once the day's count reaches MAX_NUM_MESSAGES, further incidents that day are only saved
		// as severity.
		if (num < MAX_NUM_MESSAGES) {
			LocalPreferences.updateNumOfMessages(num + 1);
			LocalPreferences.updateNumOfMessagesTs(now);

			final StringBuilder sb = new StringBuilder(2000);
			sb.append(MessageWriter.getMessageHeader(true, new Date(now)));
			// Incident layout: header, then inc{dt{hex time}sev{code}ConS{e{...}...}}.
			sb.append("inc{dt{").append(Tools.timeToHex(now)).append("}sev{").append(code).append("}");
			if (conn != null) {
				sb.append(TAG_CONN_SETUP).append('{');
				appendConnectionSetup(sb, conn);
				sb.append('}');
			}
			sb.append('}');
			ServerHelper.sendToServer(sb.toString(), ServerHelper.ID_SERVICE_POST_PLAIN, getServiceZone(), MSG_TYPE_INCIDIENT);
		}
	}

	// ////////////// App and network feedback //////////////////////////////////////////////////////

	/**
	 * Asks the feedback server for the usage of the installed apps, the top apps and the network
	 * quality of the region, at most once per APP_FEEDBACK_INTERVAL.
	 */
	public void fireAppFeedbackRequest(long now) {
		// Gated by the time of the last stored feedback, which storeAppFeedback sets. A request
		// that brings nothing leaves that time unchanged, so a later call tries again.
		if (Math.abs(now - LocalPreferences.getAppFeedbackTs()) > APP_FEEDBACK_INTERVAL) {
			final String request = TMFeedback.appFeedbackRequest();
			if (request.length() > 0) {
				// The answer comes back on the handler as APP_FEEDBACK_LOAD.
				ServerHelper.requestFeedback(request, "POST", APP_FEEDBACK_METHOD, handler, APP_FEEDBACK_LOAD);
			}
		}
	}

	private void onAppFeedbackLoaded(JSONObject json) {
		if (json == null || json.length() == 0) {
			return;
		}
		// Each part updates on its own. |= still runs every update, which || would cut short.
		boolean updated = TMFeedback.update(feedbackInst, json);
		updated |= TMFeedback.update(feedbackTopN, json);
		if (json.has("qos")) {
			updated |= networkQuality.update_quality(json);
		}
		if (updated) {
			// Storing runs as a separate message after the in-memory update.
			handler.obtainMessage(APP_FEEDBACK_STORE, json).sendToTarget();
		}
	}

	private void storeAppFeedback(JSONObject json) {
		// Only the parts present in the answer are written.
		if (json.has("fbk")) {
			TMFeedback.store(feedbackInst);
		}
		if (json.has("top")) {
			TMFeedback.store(feedbackTopN);
		}
		if (json.has("qos")) {
			networkQuality.store(json, TMCoreMediator.getAppContext());
		}
		// Starts the next interval for fireAppFeedbackRequest.
		LocalPreferences.updateAppFeedbackTs(System.currentTimeMillis());
	}
}
