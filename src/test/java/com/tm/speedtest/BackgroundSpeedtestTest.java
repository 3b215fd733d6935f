/*
 * Drives the background speed test from start to finish: it sets up engineering mode and a
 * ten-minute alarm through the settings screen, then fires the alarm's PendingIntent directly
 * instead of waiting for alarm time. The test then polls with Device.passUntil, because the
 * transfers run on real threads, until the CSV log file appears. It reads that file to check its
 * name, its header and the fields of its row, and checks the stored history entry and the report
 * sent to the server. A second test points the run at a server that is never set up, to check that
 * a failing sequence still writes its row and releases its wake lock.
 */
package com.tm.speedtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.os.Environment;
import android.widget.EditText;

import com.tm.AppTest;
import com.tm.monitoring.TMConstants;
import com.tm.monitoring.TMCoreMediator;
import com.tm.prefs.local.SettingsActivity;
import com.tm.view.R;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;

/** The automatic speed test on its alarm, set up in the engineering settings, with its CSV log. */
public class BackgroundSpeedtestTest extends AppTest {

	@Test
	public void alarmRunsTheTestAndLogsItsResult() throws Exception {
		acceptEula();
		startService();
		Device.inGermany();
		// A single speed-test server for country DE, which matches the network country set by
		// Device.inGermany.
		server.putSpeedTestConfig("{\"speedtest_server_url\":[\"999;http://st-de1.server.example;1;DE\"]}");
		server.putLineRate(20000, 16000);
		// Sending the operation fires the alarm now; the alarm stays scheduled for its interval.
		everyTenMinutes().operation.send();

		File logs = new File(Environment.getExternalStorageDirectory(), "examplecorp_engineering/speedtests");
		// Waits up to 60 s of real time for exactly one log file, because the transfers run on
		// threads outside Robolectric's clock.
		assertTrue(Device.passUntil(() -> logs.list() != null && logs.list().length == 1, 60000));
		File log = logs.listFiles()[0];
		List<String> csv = Files.readAllLines(log.toPath());
		assertTrue(log.getName(), log.getName().matches("\\d{8}_\\d{4}__SpeedtestLog\\.csv"));
		assertTrue(csv.get(0).startsWith("Date;NetworkType;DownloadSpeed_Avg [KBit/s];"));
		// network, download average and error, upload average, icmp ping error, ..., latitude
		String[] row = csv.get(1).split(";", -1);
		// HSPA is the network type Device.inGermany set.
		assertEquals("HSPA", row[1]);
		assertTrue(Integer.parseInt(row[2]) > 0);
		assertEquals("", row[5]);
		assertTrue(Integer.parseInt(row[7]) > 0);
		assertEquals("506 - RO.ERROR_PING_FAILED", row[25]);
		// The latitude of the Munich fix from Device.inGermany, as it is written in the row.
		assertEquals("48.137", row[row.length - 2]);

		assertTrue(Device.passUntil(() -> TMCoreMediator.getInstance().getSpeedtestEntries(0).length == 1, 5000));
		// The background run reports with type 3, while a manual test in SpeedTestTest reports
		// with type 2.
		assertEquals(3, server.awaitReports(1, 10000).get(0).type);
	}

	/** a download that fails ends the sequence: its row is logged and the CPU may sleep again */
	@Test
	public void failedDownloadEndsTheSequenceAndReleasesTheWakeLock() throws Exception {
		acceptEula();
		startService();
		Device.inGermany();
		// No server is set up for this address, so the download fails.
		server.putSpeedTestConfig("{\"speedtest_server_url\":[\"999;http://st-none.server.example;1;DE\"]}");
		everyTenMinutes().operation.send();

		File logs = new File(Environment.getExternalStorageDirectory(), "examplecorp_engineering/speedtests");
		assertTrue(Device.passUntil(() -> logs.list() != null && logs.list().length == 1, 60000));
		// Checked only after the row is logged, because the sequence has ended by then and the
		// lock must be released.
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	/** engineering mode through the hidden code, then a test every 10 minutes without web and video */
	private static ShadowAlarmManager.ScheduledAlarm everyTenMinutes() {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// Clicking this preference is how engineering mode is entered; the timing and test
		// preferences below need that mode.
		clickPreference(settings, "PLAN_VOICE");
		Dialog timing = openDialog(settings, "PREF_SET_TIMING_INTERVAL");
		// Both values are typed as text into the pickers' input fields and only take effect when
		// OK is clicked.
		type(timing, R.id.number_picker, "47");
		type(timing, R.id.unit_picker, "11");
		timing.findViewById(R.id.info_ok).performClick();
		clickPreference(settings, "PREF_SET_ENABLE_WEBSITETEST");
		clickPreference(settings, "PREF_SET_ENABLE_VIDEOTEST");
		Dialog trigger = openDialog(settings, "KEY_SPEEDTEST_TRIGGER");
		// 10 minutes, which the assertion below sees as an interval of 10 * 60 * 1000 = 600000 ms.
		type(trigger, R.id.number_picker, "10");
		trigger.findViewById(R.id.info_ok).performClick();

		ShadowAlarmManager.ScheduledAlarm alarm = speedTestAlarm();
		assertEquals(10 * 60 * 1000L, alarm.getIntervalMs());
		return alarm;
	}

	/**
	 * Returns the first scheduled alarm whose PendingIntent carries the speed-test alarm action,
	 * or null when there is none.
	 */
	private static ShadowAlarmManager.ScheduledAlarm speedTestAlarm() {
		AlarmManager am = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
			if (TMConstants.RO_INTENT_ACTION_ALARM_SPEEDTEST.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
				return alarm;
			}
		}
		return null;
	}

	private static Dialog openDialog(SettingsActivity settings, String key) {
		clickPreference(settings, key);
		// The preference click opens its dialog, so the latest dialog is the one for key.
		return ShadowDialog.getLatestDialog();
	}

	/** types into the value field of a number picker of the dialog */
	private static void type(Dialog dialog, int picker, String text) {
		// The number picker's input field sits inside the picker view.
		EditText field = (EditText) dialog.findViewById(picker).findViewById(R.id.timepicker_input);
		field.requestFocus();
		field.setText(text);
	}
}
