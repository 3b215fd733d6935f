/*
 * Walks through the first-start wizard on the Usage screen and the plan assistant in the settings,
 * then reads the shared preferences they write. The wizard is the latest dialog after the Usage
 * activity starts. Its OK opens a confirmation dialog that sums up the entries, and confirming
 * that dialog leads to the stored limits. In the assistant, the month row opens a configuration
 * dialog, and the monthly limit is turned on by ticking the month checkbox.
 */
package com.tm.prefs.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.tm.AppTest;
import com.tm.usage.UsageActivity;
import com.tm.view.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The setup wizard after the first start and the plan assistant of the settings. */
public class SetupTest extends AppTest {

	/**
	 * Binary units: MB is 1,048,576 bytes and GB is 1,073,741,824 bytes; MB is a long, so GB is
	 * computed in long.
	 */
	private static final long MB = 1024L * 1024;
	private static final long GB = 1024 * MB;

	@Test
	public void firstStartShowsTheWizardOnceAndItsLimitsBecomeThePlan() {
		acceptEula();
		startService();
		Robolectric.buildActivity(UsageActivity.class).setup();
		Dialog wizard = ShadowDialog.getLatestDialog();
		// Spinner position 14 is stored as start day 15, one more than the position.
		select(wizard, R.id.spinner_limit_startday, 14);
		type(wizard, R.id.traffic_limit, "2");
		// Unit position 3 makes the typed 2 mean 2 GB, which is stored as 2 * GB = 2,147,483,648
		// bytes.
		select(wizard, R.id.spinner_limit_unit, 3);
		type(wizard, R.id.voice_limit, "300");
		type(wizard, R.id.sms_limit, "50");
		wizard.findViewById(R.id.info_ok).performClick();
		Dialog confirm = ShadowDialog.getLatestDialog();
		String summary = ((TextView) confirm.findViewById(R.id.info_txt)).getText().toString();
		assertTrue(summary, summary.contains("Data:\t2 GB"));
		assertTrue(summary, summary.contains("300 min"));
		confirm.findViewById(R.id.info_ok).performClick();

		SharedPreferences prefs = LocalPreferences.getSharedPreferences();
		assertTrue(prefs.getBoolean("PREF_TRAFFICLIMIT_MONTH_ENABLED", false));
		assertEquals(2 * GB, prefs.getLong("PREF_TRAFFICLIMIT_MONTH", 0));
		assertEquals(15, prefs.getInt("PREF_STARTDAY_MONTH", 0));
		// Voice and SMS limits are plain counts: 300 minutes and 50 messages.
		assertEquals(300, prefs.getLong("PREF_VOICELIMIT_MONTH", 0));
		assertEquals(50, prefs.getLong("PREF_SMSLIMIT_MONTH", 0));

		// Reopening Usage shows no new dialog, so the wizard does not appear a second time.
		int shown = ShadowDialog.getShownDialogs().size();
		Robolectric.buildActivity(UsageActivity.class).setup();
		assertEquals(shown, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void wizardWithEmptyFieldsSetsNoLimit() {
		acceptEula();
		startService();
		Robolectric.buildActivity(UsageActivity.class).setup();
		Dialog wizard = ShadowDialog.getLatestDialog();
		// With all three fields emptied, the confirmation says no limits were entered and none of
		// the enabled flags is set.
		type(wizard, R.id.traffic_limit, "");
		type(wizard, R.id.voice_limit, "");
		type(wizard, R.id.sms_limit, "");
		wizard.findViewById(R.id.info_ok).performClick();
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertEquals("No limits entered.\n\nYou can set your limits later in the settings.",
				((TextView) confirm.findViewById(R.id.info_txt)).getText().toString());
		confirm.findViewById(R.id.info_ok).performClick();
		SharedPreferences prefs = LocalPreferences.getSharedPreferences();
		assertFalse(prefs.getBoolean("PREF_TRAFFICLIMIT_MONTH_ENABLED", false));
		assertFalse(prefs.getBoolean("PREF_VOICELIMIT_MONTH_ENABLED", false));
		assertFalse(prefs.getBoolean("PREF_SMSLIMIT_MONTH_ENABLED", false));
	}

	@Test
	public void planAssistantSetsAMonthlyDataLimitWithThePickers() {
		SettingsActivity settings = SettingsTest.openSettings();
		clickPreference(settings, "PLAN_TRAFFIC");
		Dialog assistant = SettingsTest.openDialog(settings, "SET_DATA_PLAN");
		// The month row opens the configuration dialog, which becomes the latest dialog.
		assistant.findViewById(R.id.setup_setting_settings_month).performClick();
		Dialog config = ShadowDialog.getLatestDialog();
		SettingsTest.type(config.findViewById(R.id.number_picker_data), "3");
		// 3 typed, plus one decrement of the unit picker, yields 3 * MB = 3,145,728 bytes.
		config.findViewById(R.id.unit_picker_data).findViewById(R.id.udecrement).performClick();
		SettingsTest.type(config.findViewById(R.id.start_day_picker), "15");
		config.findViewById(R.id.info_ok).performClick();
		((CheckBox) assistant.findViewById(R.id.setup_setting_check_month)).performClick();
		// Idles the looper so the checkbox's effects reach the preferences and the summary before
		// the asserts.
		ShadowLooper.idleMainLooper();

		SharedPreferences prefs = LocalPreferences.getSharedPreferences();
		assertEquals(3 * MB, prefs.getLong("PREF_TRAFFICLIMIT_MONTH", 0));
		assertEquals(15, prefs.getInt("PREF_STARTDAY_MONTH", 0));
		assertTrue(prefs.getBoolean("PREF_TRAFFICLIMIT_MONTH_ENABLED", false));
		// The summary has two spaces before MB and ends with "; " after the monthly entry.
		assertEquals("3  MB monthly; ", settings.findPreference("PLAN_TRAFFIC").getSummary());
	}

	/** a voice limit is a count of minutes: confirmed again in the assistant, it stays as it was */
	@Test
	public void planAssistantKeepsAVoiceLimitOfTwoThousandMinutes() {
		SettingsActivity settings = SettingsTest.openSettings();
		// 2048 is 2 * 1024, so it would read as 2 of a larger unit if taken as bytes. The assert
		// expects it unchanged.
		LocalPreferences.getSharedPreferences().edit().putLong("PREF_VOICELIMIT_MONTH", 2048).commit();
		clickPreference(settings, "PLAN_VOICE");
		Dialog assistant = SettingsTest.openDialog(settings, "SET_VOICE_PLAN");
		assistant.findViewById(R.id.setup_setting_settings_month).performClick();
		// Confirms the configuration dialog without touching any field.
		ShadowDialog.getLatestDialog().findViewById(R.id.info_ok).performClick();
		assertEquals(2048, LocalPreferences.getSharedPreferences().getLong("PREF_VOICELIMIT_MONTH", 0));
	}

	private static void type(Dialog dialog, int id, String text) {
		EditText field = (EditText) dialog.findViewById(id);
		field.requestFocus();
		field.setText(text);
	}

	private static void select(Dialog dialog, int id, int position) {
		((Spinner) dialog.findViewById(id)).setSelection(position);
		// Idles the looper so the spinner's selection callback runs before the next field is set.
		ShadowLooper.idleMainLooper();
	}
}
