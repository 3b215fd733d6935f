/*
 * Checks the store's answer to a daily report, which names a config id and a task definition id.
 * The service fetches both, applies the config and keeps it in the tm.conf file. It shows the
 * notification task as a pop-up and a status-bar notification and schedules the measure task for
 * its area. A later report carries the config id in use, and a config that is cut off or not
 * served leaves the current one in place.
 */
package com.tm.monitoring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.tm.AppTest;
import com.tm.main.SplashScreenActivity;
import com.tm.prefs.local.LocalPreferences;
import com.tm.widget.WarningNotification;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.FileInputStream;
import java.util.List;

import stubserver.Report;

/** The report store names newer config and task definitions; the service fetches and applies them. */
public class ServerConfigTest extends AppTest {

	@Test
	public void storeAnswerBringsConfigPopupAndTask() throws Exception {
		long now = System.currentTimeMillis();
		server.putConfig(7, "{\"config_id\":7,\"connection_test_detail_ratio\":0.5}");
		// One notification task valid for a day, and one measure task that began a minute ago,
		// lasts 60 minutes and covers 0.1 degrees around 52.5, 13.4.
		server.putTasks(3, "{\"tasks\":[{\"type\":\"notification\",\"notif_title\":\"Maintenance\",\"notif_summary\":\"Tonight from 22:00\",\"notif_ticker_text\":\"Maintenance tonight\",\"popup_title\":\"Maintenance\",\"popup_text\":\"Tonight\",\"valid_to_long\":" + (now + AlarmManager.INTERVAL_DAY) + "},"
				+ "{\"type\":\"measure\",\"name\":\"fair\",\"id\":\"t1\",\"start_long\":" + (now - 60000) + ",\"dur_min\":60,\"rattype\":\"m\","
				+ "\"center_lat\":52.5,\"center_lon\":13.4,\"radius_lat\":0.1,\"radius_lon\":0.1,\"conntest_interval_min\":10}]}");
		// The store's reply to the next report names config 7 and task definition 3.
		server.putStoreAnswer(7, 3);
		TMService service = runningService();

		sendDailyReport(service);
		assertTrue(Background.await(() -> TMCoreMediator.getConfigId() == 7 && TMCoreMediator.getTaskdef() == 3));
		assertEquals(0.5, TMCoreMediator.getJSONConfig().getDouble("connection_test_detail_ratio"), 0);
		assertEquals(7, storedConfig().getLong("config_id"));
		assertTrue(Background.await(() -> "Maintenance".equals(LocalPreferences.getPopUpTitle())));
		assertTrue(LocalPreferences.getShowPopUpOnViewState());
		// its notification is shown in the status bar and opens the app
		Notification notification = LimitWarningTest.notification(WarningNotification.NOTIFICATION_ID_SERVER);
		assertEquals("Maintenance tonight", notification.tickerText);
		assertEquals("Tonight from 22:00", notification.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(SplashScreenActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

		// the task applies at its place
		assertTrue(Background.await(() -> TMCoreMediator.sME.scheduler.tasks.size() == 1));
		// 52.52, 13.41 lies 0.02 and 0.01 from the centre, inside the 0.1 radius, so the task
		// applies to mobile measurement from now on.
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location(52.52, 13.41));
		assertTrue(Background.await(() -> TMCoreMediator.sME.scheduler.getTaskMobile(System.currentTimeMillis()) != null));
		assertEquals("fair", TMCoreMediator.sME.scheduler.getTaskMobile(System.currentTimeMillis()).name);

		// the next report names the config in use
		server.clear();
		sendDailyReport(service);
		List<Report> reports = server.awaitReports(1, 10000);
		// Tag 1B of the report holds config id 7, written as sixteen digits.
		assertEquals("0000000000000007", reports.get(0).tlv.get("1B"));
	}

	@Test
	public void brokenOrMissingConfigKeepsTheOneInUse() throws Exception {
		server.putConfig(7, "{\"config_id\":7}");
		server.putStoreAnswer(7, 0);
		TMService service = runningService();
		sendDailyReport(service);
		assertTrue(Background.await(() -> TMCoreMediator.getConfigId() == 7));

		// config 8 is cut off in the middle, config 9 is not there
		server.putConfig(8, "{\"config_id\":8,\"connection_te");
		server.putStoreAnswer(8, 0);
		sendDailyReport(service);
		// Report counts are cumulative here because the stub is not cleared; run then gives the
		// fetch of config 8 time to fail.
		server.awaitReports(2, 10000);
		Background.run(1000);
		server.putStoreAnswer(9, 0);
		sendDailyReport(service);
		server.awaitReports(3, 10000);
		Background.run(2000);
		// Neither the broken config 8 nor the missing 9 replaced 7, in memory or in tm.conf.
		assertEquals(7, TMCoreMediator.getConfigId());
		assertEquals(7, storedConfig().getLong("config_id"));
	}

	/** the service after its deferred start */
	static TMService runningService() {
		acceptEula();
		TMService service = startService();
		// A non-null monitor shows that the deferred start has run.
		assertNotNull(TMCoreMediator.getMonitor());
		return service;
	}

	/** a day after the last report, the alarm sends the next one */
	static void sendDailyReport(TMService service) {
		// As in ReportTest, a last send one day and one second back makes the alarm send a report.
		LocalPreferences.updateLastPackAndSendTs(System.currentTimeMillis() - AlarmManager.INTERVAL_DAY - 1000);
		Background.alarm(service);
	}

	/** the config the app keeps for its next start, decoded as the app decodes it */
	static JSONObject storedConfig() throws Exception {
		FileInputStream in = RuntimeEnvironment.getApplication().openFileInput("tm.conf");
		byte[] bytes = in.readAllBytes();
		in.close();
		// Decoded through the core's own decodeJSON, so the test reads the file as the app reads
		// it.
		return TMCoreMediator.getInstance().decodeJSON(bytes);
	}

	static Location location(double lat, double lon) {
		Location loc = new Location(LocationManager.PASSIVE_PROVIDER);
		loc.setLatitude(lat);
		loc.setLongitude(lon);
		// The time is set to now so the fix carries the current time.
		loc.setTime(System.currentTimeMillis());
		return loc;
	}
}
