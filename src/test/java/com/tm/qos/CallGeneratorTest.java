/*
 * Tests the QoS call generator end to end. A proxy of ITelephony is registered as the phone's
 * binder service and records each number dialled. The generator's trigger, duration and numbers
 * are written straight into the local preferences before the service starts. The scheduled alarms
 * are found by their intent actions and fired by hand. Outgoing calls are checked through the
 * dialled list and the call-log files that the generator writes on external storage. Incoming
 * calls are simulated with phone-state broadcasts, and answering shows up as a media-button
 * broadcast carrying the headset key.
 */
package com.tm.qos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Environment;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import com.android.internal.telephony.ITelephony;
import com.tm.AppTest;
import com.tm.prefs.local.LocalPreferences;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowServiceManager;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The call generator of the engineering build places and ends QoS test calls on its alarms. */
public class CallGeneratorTest extends AppTest {

	private final Context app = RuntimeEnvironment.getApplication();
	/** numbers dialled through the phone's telephony service, which Android hands out once per process */
	private static final List<String> dialled = new ArrayList<String>();
	/**
	 * asBinder returns a fresh Binder so the proxy can be registered, and call records its second
	 * argument, the number. Every method returns false, 0 or null, so boolean and int methods
	 * never unbox a null.
	 */
	private static final ITelephony TELEPHONY = (ITelephony) Proxy.newProxyInstance(ITelephony.class.getClassLoader(),
			new Class<?>[] { ITelephony.class }, (proxy, method, args) -> {
				if ("asBinder".equals(method.getName())) {
					return new Binder();
				}
				if ("call".equals(method.getName())) {
					dialled.add((String) args[1]);
				}
				return method.getReturnType() == boolean.class ? Boolean.FALSE : method.getReturnType() == int.class ? 0 : null;
			});

	@Before
	public void phone() {
		// Emptied here because the static list outlives each test.
		dialled.clear();
		// Registers the proxy under the telephony service name, so the app's lookups of that
		// service reach the recording proxy.
		ShadowServiceManager.addBinderService(Context.TELEPHONY_SERVICE, ITelephony.class, TELEPHONY);
	}

	@Test
	public void callGeneratorDialsOnItsAlarmAndEndsTheCallAfterTheHoldTime() throws Exception {
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		ServiceState inService = new ServiceState();
		inService.setState(ServiceState.STATE_IN_SERVICE);
		// The phone is in service, so the start alarm may go on to dial.
		shadowOf(tm).setServiceState(inService);
		acceptEula();
		// the call generator's settings have no screen; the engineering build keeps them in the prefs
		LocalPreferences.getSharedPreferences().edit().putString(LocalPreferences.KEY_CALL_TRIGGER, "300")
				.putString(LocalPreferences.KEY_CALL_DURATION, "20").putString(LocalPreferences.KEY_CALL_NUM_OUTGOING, "+4930123456")
				.commit();
		startService();

		ShadowAlarmManager.ScheduledAlarm start = alarm("com.tm.qos.Callgenerator.start");
		assertNotNull(start);
		// The trigger pref of 300 seconds becomes a start alarm with a 300 * 1000 = 300,000 ms
		// interval.
		assertEquals(300 * 1000L, start.getIntervalMs());
		// Sends the alarm's PendingIntent by hand, as the alarm manager would, then idles so the
		// broadcast is handled.
		start.operation.send();
		ShadowLooper.idleMainLooper();
		assertEquals("[+4930123456]", dialled.toString());
		// The log is the message, so a failure prints what was written.
		assertTrue(log(), log().contains("Started outgoing call: +4930123456 for 20 sec"));

		// Starting the call scheduled a stop alarm, and firing it ends the call.
		ShadowAlarmManager.ScheduledAlarm stop = alarm("com.tm.qos.Callgenerator.stop");
		assertNotNull(stop);
		stop.operation.send();
		ShadowLooper.idleMainLooper();
		assertTrue(log(), log().contains("Ended call"));
	}

	@Test
	public void onlyTheConfiguredNumberIsAnsweredAndNoCallIsPlacedOutOfServiceOrWithoutToken() throws Exception {
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		ServiceState outOfService = new ServiceState();
		outOfService.setState(ServiceState.STATE_OUT_OF_SERVICE);
		// Out of service, so the later start attempt must fail without dialling.
		shadowOf(tm).setServiceState(outOfService);
		acceptEula();
		LocalPreferences.getSharedPreferences().edit().putString(LocalPreferences.KEY_CALL_TRIGGER, "300")
				.putString(LocalPreferences.KEY_CALL_NUM_INCOMING, "+4930999").putString(LocalPreferences.KEY_CALL_NUM_OUTGOING, "+4930123456")
				.commit();
		startService();

		// A call from a number other than the configured incoming one is not taken, so no stop
		// alarm is scheduled.
		ring("+4930555");
		assertNull(alarm("com.tm.qos.Callgenerator.stop"));
		ring("+4930999");
		// The configured number is answered with a headset-key broadcast, and a stop alarm is set
		// for that call.
		assertEquals(KeyEvent.KEYCODE_HEADSETHOOK, answer().getKeyCode());
		assertNotNull(alarm("com.tm.qos.Callgenerator.stop"));
		assertTrue(log(), log().contains("Accepted incoming call: +4930999"));

		// a start from elsewhere lacks the generator's token
		app.sendBroadcast(new Intent("com.tm.qos.Callgenerator.start").setPackage(app.getPackageName()));
		ShadowLooper.idleMainLooper();
		assertEquals(0, dialled.size());
		// The generator's own alarm also dials nothing, because the phone is out of service, and
		// the failure is logged.
		alarm("com.tm.qos.Callgenerator.start").operation.send();
		ShadowLooper.idleMainLooper();
		assertEquals(0, dialled.size());
		assertTrue(log(), log().contains("Could not start outgoing call: +4930123456"));
	}

	private void ring(String number) {
		Intent ringing = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
		ringing.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING);
		ringing.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
		app.sendBroadcast(ringing);
		ShadowLooper.idleMainLooper();
	}

	/** the headset key the generator presses to take the call */
	private KeyEvent answer() {
		// Takes the first media-button broadcast sent so far and fails the test if there is none.
		for (Intent intent : shadowOf((android.app.Application) app).getBroadcastIntents()) {
			if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
				return intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
			}
		}
		throw new AssertionError("no key pressed");
	}

	private ShadowAlarmManager.ScheduledAlarm alarm(String action) {
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
			// An alarm without a PendingIntent has no saved intent and never matches.
			Intent intent = alarm.operation == null ? null : shadowOf(alarm.operation).getSavedIntent();
			if (intent != null && action.equals(intent.getAction())) {
				return alarm;
			}
		}
		return null;
	}

	/** the call log the generator writes on the external storage */
	private static String log() throws Exception {
		// listFiles returns null while the directory does not exist, which reads as an empty log.
		File[] files = new File(Environment.getExternalStorageDirectory(), "examplecorp_engineering/call_logs").listFiles();
		StringBuilder sb = new StringBuilder();
		for (File f : files == null ? new File[0] : files) {
			sb.append(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
		}
		return sb.toString();
	}
}
