/*
 * Drives the settings activity through Robolectric as a user would: each test opens it with the
 * EULA accepted and the service started, clicks preference rows to open their dialogs, types into
 * picker fields and presses OK. It then checks the stored preferences, toasts, scheduled alarms
 * and which rows the preference list holds. The helpers lean on shared Robolectric state:
 * openDialog takes whatever dialog was shown last, and shown idles the main looper before walking
 * the root adapter so rows added or removed by a dialog are seen. In the voice billing-steps
 * dialog, 47/11 toggles the engineering group and 47/12 the friendly user group, while pairs such
 * as 47/13 are saved as billing steps.
 */
package com.tm.prefs.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.tm.AppTest;
import com.tm.android.AndroidRE;
import com.tm.android.TelephonyManagerRO;
import com.tm.android.WifiManagerRO;
import com.tm.location.LocTrafficMediator;
import com.tm.monitoring.TMConstants;
import com.tm.monitoring.TMCoreMediator;
import com.tm.view.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

/** The settings screen, its sections, the dialogs and the hidden groups behind the codes. */
public class SettingsTest extends AppTest {

	/**
	 * Bytes in a megabyte, 1048576. The data dialog's 250 with its unit stepped up once reads back
	 * as 250 * MB.
	 */
	private static final long MB = 1024 * 1024;

	@Test
	public void settingsShowEverySectionAndTheCodesUnlockTheHiddenGroups() {
		SettingsActivity settings = openSettings();
		// Rows a fresh screen lists. The key doubles as the assertion message, so a failure names
		// the missing row.
		for (String row : new String[] { "INFO_DIALOG", "SETUP_WIZZARD", "PLAN_TRAFFIC", "VIEW_TRAFFIC", "PLAN_VOICE",
				"PLAN_SMS", "PREF_WARN_CELLULAR", "KEY_CONNECT_TEST" }) {
			assertTrue(row, shown(settings, row));
		}
		// Both hidden groups exist but hold no rows until their codes are entered below.
		assertEquals(0, group(settings, "PREFKEY_ENGINEERING_CATEGORY").getPreferenceCount());
		assertEquals(0, group(settings, "PREFKEY_FRIENDLYUSERMODE_CATEGORY").getPreferenceCount());

		// Clicking the connect test row from a fresh state leaves the connect test flag false.
		clickPreference(settings, "KEY_CONNECT_TEST");
		assertFalse(LocalPreferences.isConnectTest());

		// 47 then 11 is the engineering code. It raises a toast and brings the speed test trigger
		// and video resolution rows into the list.
		enterTiming(settings, "47", "11");
		assertEquals("Engineeringmode enabled", ShadowToast.getTextOfLatestToast());
		assertTrue(shown(settings, "KEY_SPEEDTEST_TRIGGER"));
		assertTrue(shown(settings, "PREF_SET_VIDEO_RESOLUTION"));

		// 47/12 is the friendly user code. The group gets its title and the customer row only
		// after it.
		enterTiming(settings, "47", "12");
		assertEquals("friendly user mode enabled", ShadowToast.getTextOfLatestToast());
		assertEquals("Friendly User Mode", group(settings, "PREFKEY_FRIENDLYUSERMODE_CATEGORY").getTitle());
		assertTrue(shown(settings, "PREFKEY_CUSTOMER_ENABLE"));
	}

	@Test
	public void wrongOrEmptyCodeIsSavedAsBillingStepsAndTheRightCodeAgainLocks() {
		SettingsActivity settings = openSettings();
		// 47/13 matches neither code, so it is stored as the first and next billing steps and
		// shown as the row's summary, and engineering stays off.
		enterTiming(settings, "47", "13");
		assertEquals("47/13", LocalPreferences.getTaktFirst() + "/" + LocalPreferences.getTaktNext());
		assertEquals("47/13", settings.findPreference("PREF_SET_TIMING_INTERVAL").getSummary());
		assertFalse(shown(settings, "KEY_SPEEDTEST_TRIGGER"));

		// an emptied field keeps its stored value
		enterTiming(settings, "", "30");
		// Only the emptied first field keeps its stored 47, while the next step becomes 30.
		assertEquals("47/30", LocalPreferences.getTaktFirst() + "/" + LocalPreferences.getTaktNext());

		// Entering the same code twice toggles its group back off. The second entry's toast
		// reports it disabled and removes the group's rows again.
		enterTiming(settings, "47", "11");
		enterTiming(settings, "47", "11");
		assertEquals("Engineeringmode disabled", ShadowToast.getTextOfLatestToast());
		assertFalse(shown(settings, "KEY_SPEEDTEST_TRIGGER"));
		enterTiming(settings, "47", "12");
		enterTiming(settings, "47", "12");
		assertEquals("friendly user mode disabled", ShadowToast.getTextOfLatestToast());
		assertFalse(shown(settings, "PREFKEY_CUSTOMER_ENABLE"));
		// the codes were never stored as billing steps
		assertEquals("47/30", LocalPreferences.getTaktFirst() + "/" + LocalPreferences.getTaktNext());
	}

	@Test
	public void dataDialogSetsTheCountersAndKeepsThemForAnEmptyOrOutOfRangeEntry() {
		SettingsActivity settings = openSettings();
		// The traffic plan row is clicked first so the data dialog row is in reach, as enterTiming
		// does with the voice plan.
		clickPreference(settings, "PLAN_TRAFFIC");
		Dialog dialog = openDialog(settings, "SET_TRAFFIC_SCREEN");
		// Each side has a number field and a unit stepper. One step up makes the number count in
		// megabytes, so 250 and 40 become 262144000 and 41943040 bytes.
		type(dialog.findViewById(R.id.number_picker_wifi), "250");
		dialog.findViewById(R.id.unit_picker_wifi).findViewById(R.id.uincrement).performClick();
		type(dialog.findViewById(R.id.number_picker_mobile), "40");
		dialog.findViewById(R.id.unit_picker_mobile).findViewById(R.id.uincrement).performClick();
		dialog.findViewById(R.id.info_ok).performClick();
		// false reads the wifi counter and true the mobile one, matching the pickers filled above.
		assertEquals(250 * MB, TMCoreMediator.getMonitor().getStartTraffic(false));
		assertEquals(40 * MB, TMCoreMediator.getMonitor().getStartTraffic(true));

		dialog = openDialog(settings, "SET_TRAFFIC_SCREEN");
		// An empty wifi field and an out-of-range 12345 for mobile are both ignored, so the
		// counters keep 250 and 40 MB.
		type(dialog.findViewById(R.id.number_picker_wifi), "");
		type(dialog.findViewById(R.id.number_picker_mobile), "12345");
		dialog.findViewById(R.id.info_ok).performClick();
		assertEquals(250 * MB, TMCoreMediator.getMonitor().getStartTraffic(false));
		assertEquals(40 * MB, TMCoreMediator.getMonitor().getStartTraffic(true));
	}

	@Test
	public void speedTestTriggerRejectsOneToFourMinutesAndLeavingEngineeringClearsIt() {
		SettingsActivity settings = openSettings();
		// The trigger row exists only in engineering mode, so the code is entered first.
		enterTiming(settings, "47", "11");

		setTrigger(settings, "10");
		assertEquals(10, LocalPreferences.getSpeedtestTrigger());
		// The minutes become the alarm interval in milliseconds: 10 * 60 * 1000 = 600000.
		assertEquals(10 * 60 * 1000L, speedTestAlarm().getIntervalMs());

		// 3 falls in the rejected one-to-four-minute range: a toast appears and the stored 10 is
		// kept.
		setTrigger(settings, "3");
		assertEquals("Value have to be bigger than 4 mins ", ShadowToast.getTextOfLatestToast());
		assertEquals(10, LocalPreferences.getSpeedtestTrigger());

		// An empty field keeps the stored value, as the billing steps do.
		setTrigger(settings, "");
		assertEquals(10, LocalPreferences.getSpeedtestTrigger());

		// 0 is accepted and turns the trigger off: it is stored as 0 and no speed test alarm is
		// scheduled.
		setTrigger(settings, "0");
		assertEquals(0, LocalPreferences.getSpeedtestTrigger());
		assertNull(speedTestAlarm());

		// Although 20 is entered, leaving engineering mode with the code again leaves the stored
		// trigger at 0.
		setTrigger(settings, "20");
		enterTiming(settings, "47", "11");
		assertEquals(0, LocalPreferences.getSpeedtestTrigger());
	}

	/** home is learned at each cell met on its wifi, known there with wifi off, and its cells can be cleared */
	@Test
	public void homeLearnsTheCellsMetOnItsWifiAndClearsThem() {
		Application app = RuntimeEnvironment.getApplication();
		WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		// The environment is rebuilt on the shadowed telephony and wifi managers, so cell and
		// connection changes set through their shadows reach the app.
		AndroidRE.createInstance_Test(app, new TelephonyManagerRO(tm), new WifiManagerRO(wm), AndroidRE.getClock());
		WifiInfo info = ShadowWifiInfo.newInstance();
		// The BSSID of the connected wifi that home is bound to below.
		shadowOf(info).setBSSID("00:11:22:33:44:55");
		shadowOf(wm).setConnectionInfo(info);
		SettingsActivity settings = openSettings();
		// Wifi is reported enabled before the home dialog is confirmed, so home is set while
		// connected to that BSSID.
		wifiState(app, WifiManager.WIFI_STATE_ENABLED);
		clickPreference(settings, "LOCATION_TRAFFIC");
		openDialog(settings, "SET_LOCATION_HOME").findViewById(R.id.info_ok).performClick();

		// Two cells met while on the home wifi. Idling the looper delivers both changes, giving
		// home two serving cells.
		shadowOf(tm).setCellLocation(cell(11));
		shadowOf(tm).setCellLocation(cell(12));
		ShadowLooper.idleMainLooper();
		LocTrafficMediator loc = TMCoreMediator.getInstance().getLocTrafficMediator();
		assertEquals(2, loc.getHOME_ServingCells());
		// With wifi off the state is still HOME, because the current cell, 12, is one home
		// learned.
		wifiState(app, WifiManager.WIFI_STATE_DISABLED);
		assertEquals(LocTrafficMediator.HOME, loc.getState());

		Dialog dialog = openDialog(settings, "SET_LOCATION_HOME");
		// The home dialog shows the learned cell count in text4.
		assertEquals("2", ((TextView) dialog.findViewById(R.id.text4)).getText().toString());
		// Clearing drops the cells, and with wifi still off the state falls to SPENT_OUT.
		dialog.findViewById(R.id.clear_serving_cells).performClick();
		assertEquals(0, loc.getHOME_ServingCells());
		assertEquals(LocTrafficMediator.SPENT_OUT, loc.getState());
	}

	/**
	 * Sends the wifi state broadcast and idles the main looper so receivers have run before the
	 * next assertion.
	 */
	private static void wifiState(Application app, int state) {
		app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, state));
		ShadowLooper.idleMainLooper();
	}

	private static GsmCellLocation cell(int cid) {
		GsmCellLocation cell = new GsmCellLocation();
		// The LAC is fixed at 100, so the cells differ only by cid.
		cell.setLacAndCid(100, cid);
		return cell;
	}

	/**
	 * Types the minutes into the trigger dialog's single picker and presses OK. Engineering mode
	 * must be on beforehand so the row is listed.
	 */
	private static void setTrigger(SettingsActivity settings, String minutes) {
		Dialog dialog = openDialog(settings, "KEY_SPEEDTEST_TRIGGER");
		type(dialog.findViewById(R.id.number_picker), minutes);
		dialog.findViewById(R.id.info_ok).performClick();
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Scans the shadow alarm manager's scheduled alarms for the one whose PendingIntent carries
	 * the speed test action, skipping alarms without an operation. It returns null when there is
	 * none, which the tests read as the trigger being off.
	 */
	private static ShadowAlarmManager.ScheduledAlarm speedTestAlarm() {
		AlarmManager am = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
			if (alarm.operation != null && TMConstants.RO_INTENT_ACTION_ALARM_SPEEDTEST
					.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
				return alarm;
			}
		}
		return null;
	}

	/** the settings screen as the user reaches it: EULA accepted, service running */
	static SettingsActivity openSettings() {
		// The EULA is accepted before the service starts, as a user reaches this screen.
		acceptEula();
		startService();
		return Robolectric.buildActivity(SettingsActivity.class).setup().get();
	}

	/** opens Voice > plan > billing steps and types the two values, as the user does */
	static void enterTiming(SettingsActivity settings, String first, String next) {
		// The voice plan row is clicked only while the billing steps row is absent, so repeated
		// calls reuse the screen state earlier calls left.
		if (!shown(settings, "PREF_SET_TIMING_INTERVAL")) {
			clickPreference(settings, "PLAN_VOICE");
		}
		Dialog dialog = openDialog(settings, "PREF_SET_TIMING_INTERVAL");
		type(dialog.findViewById(R.id.number_picker), first);
		// The unit picker's field carries the second value, the next billing step.
		type(dialog.findViewById(R.id.unit_picker), next);
		dialog.findViewById(R.id.info_ok).performClick();
		// Idling lets the toast and any group rows the code adds or removes appear before the
		// caller asserts.
		ShadowLooper.idleMainLooper();
	}

	static Dialog openDialog(SettingsActivity settings, String key) {
		clickPreference(settings, key);
		// This returns the last dialog shown, which is an earlier one if the click opened none.
		return ShadowDialog.getLatestDialog();
	}

	/** focuses the value field of a picker and types the text */
	static void type(View picker, String text) {
		EditText field = (EditText) picker.findViewById(R.id.timepicker_input);
		// The field is focused before its text is set, as typing by a user would be.
		field.requestFocus();
		field.setText(text);
	}

	/** whether a row of the preference is in the settings list */
	static boolean shown(SettingsActivity settings, String key) {
		return position(settings, key) >= 0;
	}

	private static int position(SettingsActivity settings, String key) {
		// Idles first so the root adapter reflects rows added or removed by the last dialog.
		ShadowLooper.idleMainLooper();
		ListAdapter adapter = settings.getPreferenceScreen().getRootAdapter();
		Preference pref = settings.findPreference(key);
		for (int i = 0; i < adapter.getCount(); i++) {
			// Matches by identity. A key with no preference yields -1.
			if (pref != null && adapter.getItem(i) == pref) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * A key that is not a group fails the cast with a ClassCastException.
	 */
	static PreferenceGroup group(SettingsActivity settings, String key) {
		return (PreferenceGroup) settings.findPreference(key);
	}
}
