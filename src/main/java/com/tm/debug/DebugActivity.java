/*
 * Builds a plain-text diagnostic report about the app, its background service, location,
 * connections, calls, SMS and per-app traffic, and shows it on a debug screen. getDebugText
 * gathers label/value rows from the app profile, the monitor, local preferences and the feedback
 * objects, then appends the output of getTopTenAppStats. onCreate builds the report once into
 * dgtext and onResume puts that text into the view. A toggle starts a traffic counter trace, or
 * stops it and sends it. Other handlers ask the monitor to send its trace or share a copy of the
 * database through a send intent.
 */
package com.tm.debug;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.tm.gui.Footerbar;
import com.tm.monitoring.TMCoreMediator;
import com.tm.monitoring.TMFeedback;
import com.tm.monitoring.TMMonitor;
import com.tm.monitoring.TMSAppProfile;
import com.tm.prefs.local.LocalPreferences;
import com.tm.tracing.AppTraceTopTen;
import com.tm.tracing.AppTraffic_Entry;
import com.tm.util.LOG;
import com.tm.util.MessageWriter;
import com.tm.util.ServerHelper;
import com.tm.util.Tools;
import com.tm.util.ToolsApi;
import com.tm.util.ToolsDebug;
import com.tm.view.R;

import java.io.File;
import java.io.IOException;
import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class DebugActivity extends Activity {

	/**
	 * Log tag used for the messages this activity writes through LOG.
	 */
	private final String TAG = "DebugActivity";
	/**
	 * Footer bar obtained and attached in onCreate after the content view is set.
	 */
	Footerbar footerbar;
	/**
	 * Report text built once in onCreate and shown by onResume, so returning to the screen shows
	 * that snapshot, not fresh values.
	 */
	String dgtext;

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Lists traffic in six sections: month, week and day for mobile, then the same three for WiFi.
	 * Mobile sections print each entry's mobileTotalBytes and WiFi sections print wifiTotalBytes,
	 * as "package: N B". With no monitor only the first header is written. A null result list
	 * leaves its section empty. Any exception stops the listing and appends the exception text, so
	 * the caller always gets a string.
	 */
	public static String getTopTenAppStats() {

		StringBuilder sb = new StringBuilder();
		try {

			TMMonitor monitor = TMCoreMediator.getMonitor();

			sb.append("TOP APPS - MOBILE - MONTH \n");
			if (monitor != null) {
				AppTraceTopTen appTrace = new AppTraceTopTen();
				ArrayList<AppTraffic_Entry> result = appTrace.getTopTenAppsSortedByType(AppTraceTopTen.MONTH, AppTraceTopTen.MOBILE);
				if (result != null)
					for (AppTraffic_Entry appsTopTen : result) {
						sb.append(appsTopTen.pkgName + ": " + appsTopTen.mobileTotalBytes + " B \n");
					}

				sb.append("------------------------------\n");
				sb.append("TOP APPS - MOBILE - WEEK \n");
				result = appTrace.getTopTenAppsSortedByType(AppTraceTopTen.WEEK, AppTraceTopTen.MOBILE);
				if (result != null)
					for (AppTraffic_Entry appsTopTen : result) {
						sb.append(appsTopTen.pkgName + ": " + appsTopTen.mobileTotalBytes + " B \n");
					}

				sb.append("------------------------------\n");
				sb.append("TOP APPS - MOBILE - DAY \n");
				appTrace = new AppTraceTopTen();
				result = appTrace.getTopTenAppsSortedByType(AppTraceTopTen.DAY, AppTraceTopTen.MOBILE);
				if (result != null)
					for (AppTraffic_Entry appsTopTen : result) {
						sb.append(appsTopTen.pkgName + ": " + appsTopTen.mobileTotalBytes + " B \n");
					}

				sb.append("------------------------------\n");
				sb.append("TOP APPS - WIFI - MONTH \n");
				result = appTrace.getTopTenAppsSortedByType(AppTraceTopTen.MONTH, AppTraceTopTen.WIFI);
				if (result != null)
					for (AppTraffic_Entry appsTopTen : result) {
						sb.append(appsTopTen.pkgName + ": " + appsTopTen.wifiTotalBytes + " B \n");
					}

				sb.append("------------------------------\n");
				sb.append("TOP APPS - WIFI - WEEK \n");
				result = appTrace.getTopTenAppsSortedByType(AppTraceTopTen.WEEK, AppTraceTopTen.WIFI);
				if (result != null)
					for (AppTraffic_Entry bprocess : result) {
						sb.append(bprocess.pkgName + ": " + bprocess.wifiTotalBytes + " B \n");
					}

				sb.append("------------------------------\n");
				sb.append("TOP APPS - WIFI - DAY \n");
				result = appTrace.getTopTenAppsSortedByType(AppTraceTopTen.DAY, AppTraceTopTen.WIFI);
				if (result != null)
					for (AppTraffic_Entry bprocess : result) {
						sb.append(bprocess.pkgName + ": " + bprocess.wifiTotalBytes + " B \n");
					}
			}

		} catch (Exception e) {
			sb.append(e.toString());
		}

		return sb.toString();
	}

	/**
	 * Builds the full report as rows of label, tab and value, with dashed lines between groups.
	 * Timestamps use the dd.MM.yyyy HH:mm:ss format. Any exception from a null profile, monitor or
	 * feedback object ends the report at that point and appends the exception text, so a partial
	 * report still comes back as a string.
	 */
	public static String getDebugText() {

		StringBuilder sb = new StringBuilder();
		try {
			final SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
			final TMSAppProfile prof = TMCoreMediator.getTMSAppProfile();

			final long rtNow = SystemClock.elapsedRealtime();
			final Date dtTemp = new Date();
			// Boot time is the current wall-clock time minus the time since boot. For example, at
			// 12:00:00 with elapsedRealtime at 3,600,000 ms, the row shows 11:00:00.
			dtTemp.setTime(dtTemp.getTime() - SystemClock.elapsedRealtime());
			String strLast = df.format(dtTemp);

			sb.append("app name:        ");
			sb.append("\t");
			sb.append(TMCoreMediator.getAppContext().getPackageName());
			sb.append("\n");

			sb.append("configId:    ");
			sb.append("\t");
			sb.append(TMCoreMediator.getConfigId());
			sb.append("\n");

			sb.append("taskId:    ");
			sb.append("\t");
			sb.append(TMCoreMediator.getTaskdef());
			sb.append("\n");

			sb.append("tmplus running:  ");
			sb.append("\t");
			sb.append(TMCoreMediator.getInstance().isTMPlusAvailable());
			sb.append("\n");

			sb.append("last device start:        ");
			sb.append("\t");
			sb.append(strLast);
			sb.append("\n");

			// uptimeMillis leaves out deep sleep while elapsedRealtime counts it, so this is the
			// awake share of time since boot. For example, 1,800,000 * 100 / 3,600,000 = 50%. Long
			// integer division truncates the fraction.
			long activeRatio = (SystemClock.uptimeMillis() * 100) / rtNow;
			strLast = Tools.timeSpanToString(SystemClock.uptimeMillis(), false) + " (" + activeRatio + "%)";
			sb.append(" => active time:          ");
			sb.append("\t");
			sb.append(strLast);
			sb.append("\n");

			long last = prof.getLastAppStart();
			// A stored timestamp of zero or less means the event never happened and prints as N/A;
			// the same rule is used for each timestamp row below.
			if (last > 0)
				strLast = df.format(new Date(last));
			else
				strLast = "N/A";

			sb.append("last app start:           ");
			sb.append("\t");
			sb.append(strLast);
			sb.append("\n");

			last = prof.getLastServiceStart();
			if (last > 0)
				strLast = df.format(new Date(last));
			else
				strLast = "N/A";

			sb.append("last service start:       ");
			sb.append("\t");
			sb.append(strLast);
			sb.append("\n");

			last = prof.getLastServiceStop();
			if (last > 0)
				strLast = df.format(new Date(last));
			else
				strLast = "N/A";
			sb.append("last service stop:        ");
			sb.append("\t");
			sb.append(strLast);
			sb.append("\n");

			last = prof.getLastAlarmSetup();
			if (last > 0)
				strLast = df.format(new Date(last));
			else
				strLast = "N/A";
			sb.append("last alarm setup:         ");
			sb.append("\t");
			sb.append(strLast);
			sb.append("\n");

			last = prof.getLastAlarmWaked();
			if (last > 0)
				strLast = df.format(new Date(last));
			else
				strLast = "N/A";
			sb.append("last alarm trigger:       ");
			sb.append("\t");
			sb.append(strLast);
			sb.append("\n");

			last = prof.getLastRestore();
			if (last > 0)
				strLast = df.format(new Date(last));
			else
				strLast = "N/A";
			sb.append("last db restore:          ");
			sb.append("\t");
			sb.append(strLast);
			sb.append("\n");

			// Delays are printed as raw milliseconds with no N/A case, so zero shows as "0 [ms]".
			int count = prof.getLastRestoreDelay();
			strLast = String.valueOf(count) + " [ms]";
			sb.append("last db restore delay:    ");
			sb.append("\t");
			sb.append(strLast);
			sb.append("\n");

			last = prof.getLastBackup();
			if (last > 0)
				strLast = df.format(new Date(last));
			else
				strLast = "N/A";
			sb.append("last db backup:           ");
			sb.append("\t");
			sb.append(strLast);
			sb.append("\n");

			count = prof.getLastBackupDelay();
			strLast = String.valueOf(count) + " [ms]";
			sb.append("last db backup delay:     ");
			sb.append("\t");
			sb.append(strLast);
			sb.append("\n");

			last = prof.getLastMessagePacked();
			if (last > 0)
				strLast = df.format(new Date(last));
			else
				strLast = "N/A";
			sb.append("last message packed:      ");
			sb.append("\t");
			sb.append(strLast);
			sb.append("\n");

			count = prof.getMessagePackedDelay();
			strLast = String.valueOf(count) + " [ms]";
			sb.append("message packed delay:     ");
			sb.append("\t");
			sb.append(strLast);
			sb.append("\n");

			sb.append("cpu time [ms]:            ");
			// CPU time this process has used, in milliseconds.
			last = android.os.Process.getElapsedCpuTime();
			sb.append("\t");
			sb.append(last);
			sb.append("\n");

			sb.append("tx to test box:           ");
			sb.append("\t");
			// This row always prints the constant false.
			sb.append(String.valueOf(false));
			sb.append("\n");

			sb.append("------------------------------\n");
			sb.append("TMS mem:                  ");
			sb.append("\t");
			// Memory figures are written straight into the same builder, with an empty string as
			// the second argument.
			MessageWriter.appendCurrentMemoryConsumption(sb, "");
			sb.append("\n");

			sb.append("------------------------------\n");
			int size = 0;
			TMMonitor monitor = TMCoreMediator.getMonitor();
			if (monitor != null) {
				// The size stays 0 when there is no monitor.
				size = monitor.getLocationTrace().getSize();
			}
			sb.append("location trace size:      ");
			sb.append("\t");
			sb.append(size);
			sb.append("\n");

			Location lastLoc = null;
			if (monitor != null) {
				lastLoc = monitor.getLocationTrace().getLatestLocation();
			}
			// The provider, time, position and accuracy rows are left out entirely when no latest
			// location exists.
			if (lastLoc != null) {
				sb.append("provider:                 ");
				sb.append("\t");
				sb.append(lastLoc.getProvider());
				sb.append("\n");

				// DateFormat.format accepts a Number and treats it as epoch milliseconds, so the
				// location time is formatted like the other timestamps.
				strLast = df.format(new Long(lastLoc.getTime()));
				sb.append("time stamp:                ");
				sb.append("\t");
				sb.append(strLast);
				sb.append("\n");

				double lon = lastLoc.getLongitude();
				double lat = lastLoc.getLatitude();
				// Locale.US keeps the decimal point as '.' whatever the device locale; five
				// decimals, longitude first.
				strLast = String.format(Locale.US, "%.5f", lon) + " / " + String.format(Locale.US, "%.5f", lat);
				sb.append("long/lat:                 ");
				sb.append("\t");
				sb.append(strLast);
				sb.append("\n");

				strLast = String.valueOf(lastLoc.getAccuracy());
				sb.append("accuracy:                 ");
				sb.append("\t");
				sb.append(strLast);
				sb.append("\n");
			}

			String countryCode = ToolsApi.getCountryCode();
			sb.append("country code:                 ");
			sb.append("\t");
			if (countryCode != null)
				sb.append(countryCode);
			else
				sb.append("N/A");

			sb.append("\n");

			sb.append("------------------------------\n");
			last = prof.getLastServiceStartSent();
			if (last > 0)
				strLast = df.format(new Date(last));
			else
				strLast = "N/A";

			sb.append("last start intent sent:   ");
			sb.append("\t");
			sb.append(strLast);
			sb.append("\n");

			count = prof.getServiceStartAttempt();
			sb.append("# service start attempt:  ");
			sb.append("\t");
			sb.append(count);
			sb.append("\n");

			count = prof.getServiceCreateSuccess();
			sb.append("# service create success: ");
			sb.append("\t");
			sb.append(count);
			sb.append("\n");

			count = prof.getServiceStartSuccess();
			sb.append("# service start success:  ");
			sb.append("\t");
			sb.append(count);
			sb.append("\n");

			last = prof.getLastServiceStopSent();
			if (last > 0)
				strLast = df.format(new Date(last));
			else
				strLast = "N/A";
			sb.append("last stop intent sent:    ");
			sb.append("\t");
			sb.append(strLast);
			sb.append("\n");

			count = prof.getServiceStopAttempt();
			sb.append("# service stop attempt:   ");
			sb.append("\t");
			sb.append(count);
			sb.append("\n");

			count = prof.getServiceStopSuccess();
			sb.append("# service stop success:   ");
			sb.append("\t");
			sb.append(count);
			sb.append("\n");

			sb.append("------------------------------\n");
			count = prof.getAlarmSetupAttempt();
			sb.append("# alarm setup:            ");
			sb.append("\t");
			sb.append(count);
			sb.append("\n");

			count = prof.getAlarmWakeAttempt();
			sb.append("# service waked by alarm: ");
			sb.append("\t");
			sb.append(count);
			sb.append("\n");

			sb.append("------------------------------\n");
			count = prof.getRestoreAttempt();
			sb.append("# restore attempt:        ");
			sb.append("\t");
			sb.append(count);
			sb.append("\n");

			count = prof.getRestoreFailed();
			sb.append("# restore failed:         ");
			sb.append("\t");
			sb.append(count);
			sb.append("\n");

			count = prof.getBackupAttempt();
			sb.append("# backup attempt:         ");
			sb.append("\t");
			sb.append(count);
			sb.append("\n");

			count = prof.getBackupFailed();
			sb.append("# backup failed:          ");
			sb.append("\t");
			sb.append(count);
			sb.append("\n");

			sb.append("------------------------------\n");
			count = prof.getUpdateTraceAttempt();
			sb.append("# trace update:           ");
			sb.append("\t");
			sb.append(count);
			sb.append("\n");

			sb.append("------------------------------\n");
			// These counters come from static TMMonitor methods, so they need no monitor instance
			// and print as total/failed.
			int total = TMMonitor.getNumOfConnSetups();
			int failed = TMMonitor.getNumOfConnSetupFailed();
			sb.append("connection setups (all):           ");
			sb.append("\t");
			sb.append(total);
			sb.append("/");
			sb.append(failed);
			sb.append("\n");

			total = TMMonitor.getNumOfConnSetupToday();
			failed = TMMonitor.getNumOfConnSetupFailedToday();
			sb.append("connection setups (today):           ");
			sb.append("\t");
			sb.append(total);
			sb.append("/");
			sb.append(failed);
			sb.append("\n");

			// With no monitor the value falls back to 0, which prints as N/A.
			last = (monitor != null) ? monitor.getLastConnSetupTs() : 0;
			if (last > 0)
				strLast = df.format(new Date(last));
			else
				strLast = "N/A";
			sb.append("last connection setup:    ");
			sb.append("\t");
			sb.append(strLast);
			sb.append("\n");

			last = (monitor != null) ? monitor.getLastConnSetupBackup() : 0;
			if (last > 0)
				strLast = df.format(new Date(last));
			else
				strLast = "N/A";
			sb.append("last conn setup backup:    ");
			sb.append("\t");
			sb.append(strLast);
			sb.append("\n");

			sb.append("------------------------------\n");

			// The call and SMS block appears only when the configuration reports TM Plus and a
			// monitor exists.
			if (TMCoreMediator.getTMConfiguration().isTMPlus()) {
				if (monitor != null) {
					// The window runs from the timestamp Tools.currentDayTs returns for now, plus
					// 86,400,000 ms (24 hours).
					long fromTs = Tools.currentDayTs(System.currentTimeMillis());
					long toTs = fromTs + 86400000; // add 24h

					// Each row prints today's value over the all-time value, such as "3/120". By
					// the labels, indexes 0 to 5 are outgoing count, outgoing duration, outgoing
					// failed, incoming count, incoming duration and incoming failed.
					int vals[] = TMMonitor.getNumOfCalls(fromTs, toTs);
					int totals[] = TMMonitor.getNumOfCalls();
					sb.append("# outgoing calls:            ");
					sb.append("\t");
					sb.append(vals[0]);
					sb.append("/");
					sb.append(totals[0]);
					sb.append("\n");

					sb.append("outgoing call duration [s]:  ");
					sb.append("\t");
					sb.append(vals[1]);
					sb.append("/");
					sb.append(totals[1]);
					sb.append("\n");

					sb.append("# outgoing calls failed:     ");
					sb.append("\t");
					sb.append(vals[2]);
					sb.append("/");
					sb.append(totals[2]);
					sb.append("\n");

					sb.append("# incoming calls:            ");
					sb.append("\t");
					sb.append(vals[3]);
					sb.append("/");
					sb.append(totals[3]);
					sb.append("\n");

					sb.append("incoming calls duration [s]:  ");
					sb.append("\t");
					sb.append(vals[4]);
					sb.append("/");
					sb.append(totals[4]);
					sb.append("\n");

					sb.append("# incoming calls failed:      ");
					sb.append("\t");
					sb.append(vals[5]);
					sb.append("/");
					sb.append(totals[5]);
					sb.append("\n");

					// SMS arrays follow the same today/total pattern: index 0 is sent and index 1
					// is received.
					vals = TMMonitor.getNumOfSMS(fromTs, toTs);
					totals = TMMonitor.getNumOfSMS();
					sb.append("# sent sms:                   ");
					sb.append("\t");
					sb.append(vals[0]);
					sb.append("/");
					sb.append(totals[0]);
					sb.append("\n");

					sb.append("# received sms:                ");
					sb.append("\t");
					sb.append(vals[1]);
					sb.append("/");
					sb.append(totals[1]);
					sb.append("\n");

					sb.append("RIL available:              " + ToolsApi.isRILavail());
					sb.append("\n");


					sb.append("------------------------------\n");
				}
			}

			last = LocalPreferences.getAppFeedbackTs();
			if (last > 0)
				strLast = df.format(new Date(last));
			else
				strLast = "N/A";

			sb.append("last app feedback sent:    ");
			sb.append("\t");
			sb.append(strLast);
			sb.append("\n");

			TMFeedback fbk = TMCoreMediator.getInstance().getFeedback();

			String pkg = "com.tm.widget";
			// Both arrays are requested for a one-element package list, and only index 0 is read.
			int mvals[] = fbk.getMobileValues(new String[] { pkg });
			int wvals[] = fbk.getWifiValues(new String[] { pkg });

			sb.append("monthly traffic [kB]:    ");
			sb.append("\n");
			sb.append("=> traffic monitor:    ");
			sb.append("\t");
			// The row prints mobile#wifi values in kB. Both halves check the mobile value, so a
			// zero mobile value prints "N/A#N/A" even when WiFi traffic exists.
			if (mvals[0] > 0)
				sb.append(mvals[0]);
			else
				sb.append("N/A");
			sb.append("#");
			if (mvals[0] > 0)
				sb.append(wvals[0]);
			else
				sb.append("N/A");
			sb.append("\n");

			// A second feedback object is used here, queried one package at a time; the same
			// mobile-gated mobile#wifi layout follows.
			TMFeedback topApps = TMCoreMediator.getInstance().getFeedbackTopN();
			pkg = "com.android.browser";
			int mval = topApps.getMobileValue(pkg);
			int wval = topApps.getWifiValue(pkg);

			sb.append("=> android browser:    ");
			sb.append("\t");
			if (mval > 0)
				sb.append(mval);
			else
				sb.append("N/A");
			sb.append("#");
			if (mval > 0)
				sb.append(wval);
			else
				sb.append("N/A");
			sb.append("\n");

			sb.append("------------------------------\n");

			sb.append("deviceId:    ");
			sb.append("\t");
			sb.append(LocalPreferences.getDeviceId());
			sb.append("\n");
			sb.append("is rooted:    ");
			sb.append("\t");
			sb.append(LocalPreferences.getDeviceRootState());
			sb.append("\n");

			sb.append("------------------------------\n");

			// The top-ten listing goes at the end. It catches its own exceptions, so a failure
			// there adds its message without cutting off the rows above.
			String topTenApps = getTopTenAppStats();
			sb.append(topTenApps);

		} catch (Exception e) {
			sb.append(e.toString());
		}

		return sb.toString();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The text is set on every resume, but dgtext is only rebuilt in onCreate.
		TextView text = (TextView) findViewById(R.id.viewDebug_Test);
		text.setText(dgtext);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final int iTestcase = 0;

		if (iTestcase == 1) {
			// test for sending file to testbox
			ServerHelper.sendToServer("Dummy.txt;This is just a test.", 103, 0, 5);
		}
		if (iTestcase == 2) {
			// sending huge files to testbox
			final SimpleDateFormat df = new SimpleDateFormat("yyyy.MM.dd_HHmmss");
			String sFileName = df.format(new Date()) + "_";

			DecimalFormat decf = new DecimalFormat("000"); // three digits
			final int iLoop = 10;
			final int iLength = 49995;
			for (int i = 0; i < iLoop; i++) {
				StringBuilder sb = new StringBuilder();
				sb.append("start_");
				SecureRandom random = new SecureRandom();
				byte[] bytes = new byte[iLength];
				random.nextBytes(bytes);
				sb.append(ToolsDebug.byteArrayToFormattedString(bytes, -1, false));
				sb.append("_end");

				LOG.ii("Debug", "length of message string: " + sb.length() + " characters");

				ServerHelper.sendToServer(sFileName + decf.format(i) + ".txt;" + sb.toString(), 103, 0, 5);
			}
		}

		// The layout must be set before the findViewById calls below, which would otherwise find
		// no views.
		setContentView(R.layout.activity_debug);
		footerbar = Footerbar.getInstance(this);
		footerbar.addFooterbar();

		setTitle("Debug View");

		// onCreate runs before onResume, so dgtext is filled by the time onResume shows it.
		dgtext = getDebugText();

		LOG.ii(TAG, "LocationTraceSize: " + TMCoreMediator.getInstance().getLocationTrace().getSize());

		// Toggle button starting and stopping the traffic counter trace
		final ToggleButton togglebutton = (ToggleButton) findViewById(R.id.viewDebug_togglebutton);
		// The initial state is applied before the listener is attached, so matching the button to
		// the current tracking state does not trigger a start or stop.
		togglebutton.setChecked(UtilsDebugTrafficTest.isTracking());
		togglebutton.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Unchecking stops tracking first and then sends the trace using the application
				// context. Checking calls init before startTracking.
				if (!isChecked) {
					LOG.ww(TAG, "Stop traffic counter trace and sent to debug port.");
					UtilsDebugTrafficTest.stopTracking();
					UtilsDebugTrafficTest.sendToServer(DebugActivity.this.getApplicationContext());
				} else {
					LOG.ww(TAG, "Start traffic counter trace.");
					UtilsDebugTrafficTest.init();
					UtilsDebugTrafficTest.startTracking();
				}
			}
		});

		Button viewAppTest_dummyButton = (Button) findViewById(R.id.viewDebug_button_dumpTrace);
		viewAppTest_dummyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

	}

	/**
	 * With no monitor this does nothing; otherwise the monitor is asked to trigger and send its
	 * trace. The View parameter fits the signature of a click handler.
	 */
	public void sendDebugMessage(View v) {
		TMMonitor monitor = TMCoreMediator.getMonitor();
		if (monitor != null)
			monitor.dbgForceTriggerAndSendTraceToServer();
	}

	public void sendDatabase(View v) {

		try {
			// Copies the database file from the app's private database path to the root of
			// external storage, keeping the same file name.
			ToolsDebug.copy(getDatabasePath("radioopt.db").getAbsolutePath(), Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + "radioopt.db");
		} catch (IOException e) {
		}
		final Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		// The stream URI points at the external copy, not the private file, so the receiving app
		// reads the copy.
		final Uri uri = Uri.fromFile(new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + "radioopt.db"));
		sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, "radioopt.db");
		sendIntent.putExtra(Intent.EXTRA_TEXT, "Summary of speedtest history");
		// FLAG_ACTIVITY_NEW_TASK starts the chooser target in a new task; the intent is sent with
		// a text/plain type, a subject and a short text.
		sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(sendIntent);
	}
}
