/*
 * Checks the daily report. With the last send more than a day back, one alarm makes the service
 * send a single valid report to the stub store and move the stored send time forward. A second
 * alarm right after sends nothing.
 */
package com.tm.monitoring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;

import com.tm.AppTest;
import com.tm.prefs.local.LocalPreferences;

import org.junit.Test;

import java.util.List;

import stubserver.Report;

/** Once a day the service packs its report and the report store receives it. */
public class ReportTest extends AppTest {

	@Test
	public void alarmSendsTheDailyReportOncePerDay() throws Exception {
		acceptEula();
		TMService service = startService();
		// One day plus one second before now, just past the once-a-day threshold.
		long lastReport = System.currentTimeMillis() - AlarmManager.INTERVAL_DAY - 1000;
		LocalPreferences.updateLastPackAndSendTs(lastReport);

		Background.alarm(service);
		List<Report> reports = server.awaitReports(1, 10000);
		assertEquals(1, reports.size());
		Report daily = reports.get(0);
		assertEquals(1, daily.type);
		assertTrue(daily.crcValid);
		assertTrue(daily.gzip);
		assertEquals('2', daily.encryption);
		// TM Plus edition (bit 15)
		assertEquals(0x8000, daily.schemeId & 0x8000);
		assertTrue(LocalPreferences.getLastPackAndSendTs() > lastReport);

		// the next tick of the same day sends nothing
		Background.alarm(service);
		// Real time for any send to happen before the count is checked; the stored send time is
		// now recent, so none should come.
		Thread.sleep(500);
		assertEquals(1, server.reports().size());
	}
}
