/*
 * Checks one sampling cycle of the background service. Device and per-app byte counters, sent and
 * received SMS, and the battery level are raised, and the alarm makes the service store them.
 * After the service is destroyed and started again, the stored month total and per-app figures
 * come back.
 */
package com.tm.monitoring;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.BatteryManager;

import com.tm.AppTest;
import com.tm.tracing.AppTraceSummary;
import com.tm.tracing.Traffic_Entry;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** The background service counts traffic, SMS and battery and stores them on its 3-hour alarm. */
@Config(shadows = UidTrafficStats.class)
public class MonitoringTest extends AppTest {

	/**
	 * The uid of the one installed app; FeedbackTest uses it too.
	 */
	static final int UID = 10123;

	@Test
	public void alarmTickStoresTrafficPerAppSmsAndBattery() {
		Context ctx = RuntimeEnvironment.getApplication();
		installApp(UID, "org.example.browser");
		PhoneStore.install();
		acceptEula();
		// Device counters of 1000 received and 100 sent bytes, and 700 and 70 for the app, form
		// the baseline of the first sample.
		UidTrafficStats.set(1000, 100, UID, 700, 70);
		TMService service = startService();
		// the first trace sample, 3 s after the deferred start
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);

		ShadowAlarmManager.ScheduledAlarm alarm = Background.serviceAlarm();
		assertNotNull(alarm);
		// The service alarm repeats every three hours.
		assertEquals(3 * AlarmManager.INTERVAL_HOUR, alarm.getIntervalMs());

		// The deltas since the baseline are 500000 received and 20000 sent for the device, and
		// 300000 and 10000 for the app, as asserted below.
		UidTrafficStats.set(501000, 20100, UID, 300700, 10070);
		long now = System.currentTimeMillis();
		PhoneStore.sms(2, now, "on my way");
		PhoneStore.sms(2, now, "x".repeat(200));
		PhoneStore.sms(1, now, "ok");
		ctx.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		// Level 21 of scale 50 is 42 percent, the value checked at the end.
		ctx.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 21).putExtra(BatteryManager.EXTRA_SCALE, 50));
		ShadowLooper.idleMainLooper();
		Background.alarm(service);

		Traffic_Entry today = TMCoreMediator.getInstance().getTotalTraffic().getTotal_currentDay();
		assertEquals(500000, today.mobileRxBytes);
		assertEquals(20000, today.mobileTxBytes);

		// Android stops the service and starts it again: the stored traces come back
		service.onDestroy();
		startService();
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		assertEquals(500000, TMCoreMediator.getInstance().getTotalTraffic().getTotal_currentMonth().mobileRxBytes);
		// as the Usage screen reads them
		TMCoreMediator.getInstance().updateAppTraceSummaries();
		AppTraceSummary browser = null;
		for (AppTraceSummary app : TMCoreMediator.getInstance().getAppTraceSummaries()) {
			if (app.getUID() == UID) {
				browser = app;
			}
		}
		assertNotNull(browser);
		assertEquals(300000, browser.getRxBytes_Mobile());
		assertEquals(10000, browser.getTxBytes_Mobile());

		// a 200-character SMS counts as two
		assertArrayEquals(new int[] { 3, 1 }, TMMonitor.getNumOfSMS());
		assertEquals(42, TMCoreMediator.getInstance().getBatteryInfo().getLevel());
	}

	/** an app the user installed, with its own uid */
	static void installApp(int uid, String pkg) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		info.applicationInfo.uid = uid;
		// setNameForUid lets uid lookups map back to the package name.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setNameForUid(uid, pkg);
	}
}
