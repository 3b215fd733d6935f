/*
 * Runs the monitoring engine as a started, unbound Android service. On creation it registers a
 * broadcast receiver for widget actions, screen and battery changes and the speed-test alarm. It
 * then creates a TMMonitor and registers it with the core mediator. Start commands and broadcasts
 * are forwarded to that monitor, while create, start, stop and alarm-wake counts and times go into
 * the mediator's shared app profile. In engineering mode a speed-test alarm is armed, and each
 * alarm broadcast logs a line to the static logs list before starting a speed test.
 */
package com.tm.monitoring;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.os.Messenger;

import com.tm.prefs.local.LocalPreferences;
import com.tm.speedtest.BackgroundSpeedtest;
import com.tm.util.LOG;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TMService extends Service {

	/**
	 * Static list of automatic speed-test log lines, created on the first speed-test alarm
	 * broadcast.
	 */
	public static List<String>	logs;
	private static final String	TAG	= "RO.Monitor";

	TMMonitor					monitor;
	private Messenger			mMessenger;
	private String				strLogEntry;

	final Receiver				mReceiver	= new Receiver();

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		// The Receiver below dispatches on these actions; Snapshot is registered but no branch
		// acts on it.
		IntentFilter intentFilter = new IntentFilter("com.tm.widget.Snapshot");
		intentFilter.addAction("com.tm.widget.SrvUpdate");
		intentFilter.addAction("com.tm.widget.AMBroadcast");
		intentFilter.addAction(Intent.ACTION_SCREEN_ON);
		intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
		intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);

		intentFilter.addAction(TMConstants.RO_INTENT_ACTION_ALARM_SPEEDTEST);

		// The three-argument form with RECEIVER_NOT_EXPORTED exists only from API 33, so older
		// releases use the plain registration.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(mReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		}
		else {
			registerReceiver(mReceiver, intentFilter);
		}

		initMonitor();
	}

	/**
	 * Records a successful create in the shared app profile. In engineering mode it also resets
	 * the speed-test counter and arms the speed-test alarm through the new monitor.
	 */
	private void initMonitor() {
		monitor = new TMMonitor();
		TMCoreMediator.sME.register(monitor);
		TMCoreMediator.sME.tmsAppProfile.lastServiceStart = System.currentTimeMillis();
		TMCoreMediator.sME.tmsAppProfile.serviceCreateSuccess++;
		if (TMCoreMediator.sME.tmconfig.isEngineeringApp()) {
			BackgroundSpeedtest.initSpeedtestSequenceIfEngApp();
		}
		if (TMCoreMediator.sME.tmconfig.isEngineeringMode()) {
			ncounter = 0;
			monitor.setUpAlarmForSpeedtest();
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (monitor == null) {

			initMonitor();
		}

		// Any exception while reading the intent, including a null intent, is ignored, so the
		// counters and polling below still run.
		try {
			String sExtra = intent.getStringExtra("com.tm.widget.idIntent");

			if (sExtra != null) {
				// alarm tick
				if (sExtra.equals("RO.AMTick")) {
					if (monitor != null) {
						monitor.onAlarmUpdate();
					}
					TMCoreMediator.sME.tmsAppProfile.lastAlarmWaked = System.currentTimeMillis();
					TMCoreMediator.sME.tmsAppProfile.alarmWakeAttempt++;
				}
			}
		}
		catch (Exception ex) {
		}

		TMCoreMediator.sME.tmsAppProfile.serviceStartSuccess++;

		// poll call and SMS state on every start
		if (TMCoreMediator.sME.tmconfig.isTMPlus()) {
			TMCoreMediator.sME.onCallChanged();
			TMCoreMediator.sME.onSMSChanged();
		}

		// START_STICKY asks the system to recreate the service after it is killed; such restarts
		// may deliver a null intent, which the catch above absorbs.
		return Service.START_STICKY;
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(mReceiver);
		monitor.onDestroy();
		TMCoreMediator.sME.tmsAppProfile.lastServiceStop = System.currentTimeMillis();
		TMCoreMediator.sME.tmsAppProfile.serviceStopSuccess++;
	}

	public void dbgDumpSignalHistogram() {
		if (monitor != null) {
			monitor.dbgDumpSignalHistogram();
		}
	}

	public void dbgDumpTracecsv() {
	}

	public void dbgDumpTrace() {
		if (monitor != null) {
			monitor.dbgDumpTrace();
		}
	}

	// ////////////// Listener Stuff ///////////////////////////////////////////////////////////
	final class Receiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				String action = intent.getAction();
				// Broadcasts that arrive while no monitor exists are dropped.
				if (monitor != null) {
					if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
						monitor.onBatteryChanged(intent);
					}
					else {
						if ("com.tm.widget.SrvUpdate".equals(action)) {
							monitor.onUpdate();
						}
						else {
							if (Intent.ACTION_SCREEN_OFF.equals(action)) {
								monitor.onScreenOff();
							}
							else {
								if (Intent.ACTION_SCREEN_ON.equals(action)) {
									monitor.onScreenOn();
								}
								else {
									if ("com.tm.widget.AMBroadcast".equals(action)) {
										monitor.onAlarmUpdate();
									}
									else {
										if (!"com.tm.widget.Snapshot".equals(action)) {
											if (TMConstants.RO_INTENT_ACTION_ALARM_SPEEDTEST.equals(action)) {
												LOG.dd("RO.Monitor.ALARMRECEIVER", "Query Speedtest");

												try {
													if (logs == null) {
														logs = new ArrayList<String>();
													}

													SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
													Date now = new Date();

													// Each entry has the form date;ST
													// automatic;counter;display state;plugged value,
													// with the date formatted as dd.MM.yyyy HH:mm:ss.
													strLogEntry = sdf.format(now) + ";" + "ST automatic;" + ncounter + ";" + LocalPreferences.getDisplayState() + ";" + BatteryInfo.plugged;

													logs.add(strLogEntry);

												}
												catch (Exception ex) {
													LOG.stackTrace(TAG, ex);
												}
												// The counter advances and the speed test starts
												// even when building the log line failed.
												ncounter++;

												TMMonitor.startSpeedTest(getApplicationContext());
											}
										}
									}
								}
							}

						}
					}
				}

			}
			catch (Exception ex) {
				TMCoreMediator.getInstance().onException(ex);
				LOG.stackTrace(TAG, ex, "RO.Service.onReceive()");
			}
		}
	}

	private static void dbgWriteLogFile(String _message) {

	}

	/**
	 * Static, so it is shared by all service instances; initMonitor resets it in engineering mode
	 * and each speed-test alarm adds one.
	 */
	public static int	ncounter	= 0;

	@Override
	public void onLowMemory() {
		super.onLowMemory();

	}


}
