/*
 * Simulates phone activity for the usage tests through Robolectric shadows and the app's own clock
 * and database. Four static byte counters mirror what ShadowTrafficStats reports. boot zeroes them
 * and makes mobile data the active network; mobile and wifi add bytes, and each trace update
 * advances the main looper by 30 s so the monitor's scheduled sampling runs. alarmTick hands the
 * app's tick intent straight to the service, record writes CDR rows through the data helper, and
 * clockAt and realClock swap the Clock that AndroidRE gives the app. Call boot before the service
 * starts so its first sample sees zero counters.
 */
package com.tm.usage;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.tm.android.AndroidRE;
import com.tm.monitoring.CDRData;
import com.tm.monitoring.TMCoreMediator;
import com.tm.util.Clock;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTrafficStats;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.concurrent.TimeUnit;

/**
 * What the phone does while the monitor runs: the kernel's traffic counters grow on the mobile or
 * the wifi network (read by the monitor's trace update every 30 s), the 3-hour alarm fires, and
 * calls and SMS end up as the app's CDR records.
 */
public final class DeviceUsage {

	/**
	 * The totals include the mobile bytes, as TrafficStats totals do. They are ints, so each
	 * counter must stay below 2^31 bytes.
	 */
	private static int mobileRx, mobileTx, totalRx, totalTx;

	private DeviceUsage() {
	}

	/** counters as after boot, before the service takes its first sample */
	public static void boot() {
		// Zeroed here because the static fields outlive a single test.
		mobileRx = mobileTx = totalRx = totalTx = 0;
		counters();
		network(ConnectivityManager.TYPE_MOBILE);
	}

	/** bytes moved over the mobile network, then a trace update */
	public static void mobile(int rx, int tx) {
		mobileRx += rx;
		mobileTx += tx;
		// Mobile bytes also count toward the totals, so total minus mobile stays the non-mobile
		// share.
		totalRx += rx;
		totalTx += tx;
		counters();
		traceUpdate();
	}

	/** the phone joins a wifi network and moves bytes there, then returns to mobile data */
	public static void wifi(int rx, int tx) {
		// Wifi becomes active and a trace update runs before any bytes arrive, so the monitor
		// samples the new network with the old counters.
		network(ConnectivityManager.TYPE_WIFI);
		traceUpdate();
		// Only the totals grow. After mobile(3 << 20, 1 << 20), a call to wifi(2 << 20, 0) leaves
		// mobileRx at 3 MiB and sets totalRx to 5 MiB.
		totalRx += rx;
		totalTx += tx;
		counters();
		traceUpdate();
		network(ConnectivityManager.TYPE_MOBILE);
		traceUpdate();
	}

	/** the 3-hour alarm the app set delivers its tick to the running service */
	public static void alarmTick(Service service) {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			// Alarms without a PendingIntent are skipped.
			Intent intent = alarm.operation == null ? null : shadowOf(alarm.operation).getSavedIntent();
			if (intent != null && "RO.AMTick".equals(intent.getStringExtra("com.tm.widget.idIntent"))) {
				// Delivered straight to onStartCommand with flags 0 and start id 2, then the
				// looper runs what the service posted; only the first matching alarm is delivered.
				service.onStartCommand(intent, 0, 2);
				ShadowLooper.idleMainLooper();
				return;
			}
		}
		throw new AssertionError("no alarm tick scheduled");
	}

	/** a call or SMS record as the monitor stores it */
	public static void record(long ts, int type, int dir, int value) {
		TMCoreMediator.getDataHelper().insertCDR(new CDRData(ts, type, dir, value));
	}

	public static void record(int type, int dir, int value) {
		// Stamped with the app clock's time, so a fixed clock from clockAt also dates the record.
		record(AndroidRE.getClock().currentTimeMillis(), type, dir, value);
	}

	/** the phone's clock as the app reads it (AndroidRE), standing at the given local time */
	public static void clockAt(int year, int month, int day, int hour, int minute, int second) {
		// month is zero-based as in Calendar, and the time is read in the default time zone.
		final long now = new GregorianCalendar(year, month, day, hour, minute, second).getTimeInMillis();
		// The clock never advances: every call returns the same now.
		AndroidRE.createInstance_Test(RuntimeEnvironment.getApplication(), new Clock() {
			@Override
			public long currentTimeMillis() {
				return now;
			}
		});
	}

	/** back to the running clock */
	public static void realClock() {
		AndroidRE.createInstance_Test(RuntimeEnvironment.getApplication(), new Clock());
	}

	/** local time on the phone's clock */
	public static long at(int month, int day, int hour, int minute) {
		Calendar now = Calendar.getInstance();
		// Only the year comes from the app clock, so under a fixed clock the record falls in that
		// clock's year.
		now.setTimeInMillis(AndroidRE.getClock().currentTimeMillis());
		return new GregorianCalendar(now.get(Calendar.YEAR), month, day, hour, minute).getTimeInMillis();
	}

	static void traceUpdate() {
		// Runs the main-looper tasks due within the next 30 s, the interval of the monitor's trace
		// update.
		ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
	}

	private static void counters() {
		ShadowTrafficStats.setMobileRxBytes(mobileRx);
		ShadowTrafficStats.setMobileTxBytes(mobileTx);
		ShadowTrafficStats.setTotalRxBytes(totalRx);
		ShadowTrafficStats.setTotalTxBytes(totalTx);
	}

	private static void network(int type) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}
}
