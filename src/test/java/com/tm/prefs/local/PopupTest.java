/*
 * Feeds the server's popup tasks through TMNotification.handleNotification and checks what the
 * Usage and Settings screens then show. Each task is a JSON object with a title, a text, an
 * optional extra and an absolute expiry taken from the current time. A negative validity therefore
 * yields a popup that has already expired. The tests pass no extra for a plain news popup, a
 * lottery_info extra for the competition offer and a lottery_winner extra that ends in the winning
 * code. Dialogs are found by their title view among all those Robolectric has shown, so each popup
 * in a test needs a distinct title.
 */
package com.tm.prefs.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.tm.AppTest;
import com.tm.monitoring.TMNotification;
import com.tm.usage.UsageActivity;
import com.tm.view.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** Server popups, the lottery and the competition, shown while valid. */
public class PopupTest extends AppTest {

	/**
	 * One day in milliseconds: 24 * 3600 * 1000 = 86,400,000.
	 */
	private static final long DAY = 24 * 3600 * 1000L;

	@Test
	public void serverPopupsShowWhileValidAndTheWinnerRedeemsTheCode() throws Exception {
		// the app has run before: its daily report is due and goes out on start
		LocalPreferences.updateLastPackAndSendTs(System.currentTimeMillis() - DAY);
		start();
		// With no extra, this is a plain news popup, valid until one day from now.
		notification(null, "News", "Faster <b>servers</b>", DAY);
		// a message with only notification keys leaves the stored popup as it is
		TMNotification.handleNotification(new JSONArray().put(new JSONObject().put(TMNotification.NOTIFICATION_TITLE, "Maintenance")));
		UsageActivity usage = Robolectric.buildActivity(UsageActivity.class).setup().get();
		Dialog info = popup("News");
		// The <b> markup in the task text is rendered, so the view's plain string has no tags.
		assertEquals("Faster servers", text(info, R.id.info_txt));
		info.findViewById(R.id.info_cancel).performClick();

		// the competition is offered in the settings while its popup is valid
		notification("lottery_info_7", "Competition", "Win a phone", DAY);
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		Dialog lottery = SettingsTest.openDialog(settings, "INFO_DIALOG_LOTTERY");
		assertEquals("Competition", text(lottery, R.id.title));
		lottery.findViewById(R.id.info_participate).performClick();
		// Taking part is stored in the local preferences and also shown as the lottery row's
		// summary.
		assertTrue(LocalPreferences.takePartOnCompetition());
		assertEquals("You take part in the lottery", settings.findPreference("INFO_DIALOG_LOTTERY").getSummary());

		// winners are drawn among the devices whose reports arrived
		ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
		// The looper was idled for 30 simulated seconds, so the daily report was sent. It was due
		// since the day-old timestamp set at the start, and the server received exactly one.
		assertEquals(1, server.awaitReports(1, 10000).size());
		notification("lottery_winner_12345", "You won", "Congratulations", DAY);
		Robolectric.buildActivity(UsageActivity.class).setup();
		Dialog win = popup("You won");
		// The digits after lottery_winner_ appear as the winning code. The message argument prints
		// the actual text if the check fails.
		assertTrue(text(win, R.id.info_txt), text(win, R.id.info_txt).contains("Your winning code: 12345"));
		win.findViewById(R.id.info_redeem).performClick();
		// Redeeming starts a chooser, so the mail intent is taken from its EXTRA_INTENT.
		Intent mail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("awards@mailhost.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("My winning code: 12345"));
		// After redeeming, the winning state reads false.
		assertFalse(LocalPreferences.winningState());
	}

	@Test
	public void expiredPopupsAreClearedAndDontAskAgainEndsAValidOne() throws Exception {
		start();
		// A validity of -1000 makes each popup expire one second before it is stored.
		notification(null, "Old news", "Gone", -1000);
		notification("lottery_winner_999", "Late win", "Too late", -1000);
		Robolectric.buildActivity(UsageActivity.class).setup();
		assertNull(popup("Old news"));
		assertNull(popup("Late win"));
		// Opening Usage also resets the stored popup text and winner extra to empty strings,
		// besides not showing them.
		assertEquals("", LocalPreferences.getPopUpTxt());
		assertEquals("", LocalPreferences.getPopUpExtraLotteryWinner());

		notification(null, "News", "Once", DAY);
		Robolectric.buildActivity(UsageActivity.class).setup();
		popup("News").findViewById(R.id.info_cancel_not_ask_again).performClick();
		// Counts every dialog shown so far. Opening Usage again must add none, which proves that
		// don't-ask-again ended a popup that was still valid.
		int shown = ShadowDialog.getShownDialogs().size();
		Robolectric.buildActivity(UsageActivity.class).setup();
		assertEquals(shown, ShadowDialog.getShownDialogs().size());
	}

	/** a running app whose first-start wizard is done */
	private static void start() {
		acceptEula();
		startService();
		Robolectric.buildActivity(UsageActivity.class).setup();
		// Dismisses the dialog that the first start shows, so later lookups see only popups.
		ShadowDialog.getLatestDialog().dismiss();
	}

	/** a popup task of the server, as the monitor hands it to TMNotification */
	private static void notification(String extra, String title, String text, long validFor) throws Exception {
		JSONObject task = new JSONObject();
		task.put("type", "notification");
		task.put(TMNotification.POPUP_TITLE, title);
		task.put(TMNotification.POPUP_TXT, text);
		if (extra != null) {
			task.put(TMNotification.POPUP_EXTRA, extra);
		}
		// VALID_TO is an absolute time in milliseconds: the current time plus the offset.
		task.put(TMNotification.VALID_TO, System.currentTimeMillis() + validFor);
		TMNotification.handleNotification(new JSONArray().put(task));
	}

	/** the shown popup with this title, or null */
	private static Dialog popup(String title) {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			TextView tv = (TextView) d.findViewById(R.id.title);
			// getShownDialogs keeps every dialog ever shown, so isShowing skips the ones dismissed
			// earlier. Dialogs without a title view are skipped too.
			if (d.isShowing() && tv != null && title.equals(tv.getText().toString())) {
				return d;
			}
		}
		return null;
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}
}
