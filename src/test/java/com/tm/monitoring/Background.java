/*
 * Test helpers that play the part of Android for a running TMService. They find the repeating
 * alarm the core scheduled for the service and replay that alarm's intent into onStartCommand.
 * They also pump the main looper in 50 ms steps of real time, so that work posted by the app's
 * worker threads reaches the main thread.
 */
package com.tm.monitoring;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

/**
 * Drives the running background service as Android would: delivers its alarm and lets the main
 * looper run while the app's worker threads (transmit, downloads, feedback) do their part.
 */
public final class Background {

	private Background() {
	}

	/** the alarm the core set up for the service (TMCoreMediator.setupAlarmManager) */
	public static ShadowAlarmManager.ScheduledAlarm serviceAlarm() {
		AlarmManager am = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
			// Only alarms whose PendingIntent saved an intent for the TMService component count;
			// the method returns null if none matches.
			Intent intent = alarm.operation == null ? null : shadowOf(alarm.operation).getSavedIntent();
			if (intent != null && intent.getComponent() != null && TMService.class.getName().equals(intent.getComponent().getClassName())) {
				return alarm;
			}
		}
		return null;
	}

	/** the alarm goes off: AlarmManager starts the service with the alarm's intent */
	public static void alarm(TMService service) {
		ShadowAlarmManager.ScheduledAlarm alarm = serviceAlarm();
		if (alarm == null) {
			throw new AssertionError("the service has no alarm");
		}
		Intent tick = shadowOf(alarm.operation).getSavedIntent();
		// Flags 0 and start id 2 mark a repeated start. The looper is idled right after so work
		// posted by the command runs before the caller asserts.
		service.onStartCommand(tick, 0, 2);
		ShadowLooper.idleMainLooper();
	}

	/** runs the main looper for the given time while the workers go on */
	public static void run(long millis) {
		// Wall-clock time, not the shadow clock, because the worker threads run in real time.
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper();
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				// Interruption ends the wait early without an error.
				return;
			}
		}
	}

	/** runs the main looper until done says so, for at most 10 s; returns done's last answer */
	public static boolean await(BooleanSupplier done) {
		// 200 rounds of 50 ms give the 10 s limit. done is checked after each idle, so a condition
		// that is already met costs no sleep.
		for (int i = 0; i < 200; i++) {
			ShadowLooper.idleMainLooper();
			if (done.getAsBoolean()) {
				return true;
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				return false;
			}
		}
		return done.getAsBoolean();
	}
}
