/*
 * Turns the plan's limit warnings and the server's notification messages into status-bar
 * notifications. onWarning maps a warning type to a title, an optional text and the section
 * SettingsActivity should open. onNotification reads its texts from the server's JSON. Both hand
 * off to post, which uses the id as the notification id and as the PendingIntent request code, so
 * a second notification with the same id replaces the first.
 */
package com.tm.widget;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.tm.main.SplashScreenActivity;
import com.tm.monitoring.TMConstants;
import com.tm.monitoring.TMCoreMediator;
import com.tm.monitoring.TMNotification;
import com.tm.monitoring.TMNotificationListener;
import com.tm.monitoring.TrafficWarningListener;
import com.tm.prefs.local.SettingsActivity;
import com.tm.util.Tools;
import com.tm.view.R;

import org.json.JSONObject;

/**
 * Posts the limit warnings of the plan and the server's notifications to the status bar. A warning
 * is posted under its type as id, the server's notification under NOTIFICATION_ID_SERVER.
 */
public class WarningNotification implements TrafficWarningListener, TMNotificationListener {

	/**
	 * One id for every server message, so a newer one replaces the one still shown.
	 */
	public static final int NOTIFICATION_ID_SERVER = 100;

	// by (type - 1) % 4: day, month, week, custom, as the TMConstants.WARNING_* codes run
	private static final int[] PERIOD_TEXTS = { R.string.radioopt_traffic_ticker_dailylimit,
			R.string.radioopt_traffic_ticker_monthlylimit, R.string.radioopt_traffic_ticker_weeklylimit,
			R.string.radioopt_traffic_ticker_customlimit };

	@Override
	public void onWarning(long total, int type) {
		Context ctx = TMCoreMediator.getAppContext();
		String title;
		// Stays null for the speedtest and lottery cases, whose notifications show only a title.
		String text = null;
		int launchMode;
		// Relies on the codes from WARNING_TRAFFIC_DAILY to WARNING_SMS_CUSTOM being contiguous,
		// four per service. For example, a code of 6 gives (6 - 1) % 4 = 1, the monthly text.
		if (type >= TMConstants.WARNING_TRAFFIC_DAILY && type <= TMConstants.WARNING_SMS_CUSTOM) {
			String period = ctx.getString(PERIOD_TEXTS[(type - 1) % 4]) + ": ";
			// The CUSTOM code closes each group of four, so these upper bounds tell traffic, voice
			// and SMS apart.
			if (type <= TMConstants.WARNING_TRAFFIC_CUSTOM) {
				title = ctx.getString(R.string.radioopt_traffic_ticker_title);
				text = period + Tools.ToDataUnitString(total);
				launchMode = SettingsActivity.LAUNCH_DATA;
			} else if (type <= TMConstants.WARNING_VOICE_CUSTOM) {
				// the voice total is in seconds
				title = ctx.getString(R.string.radioopt_voice_ticker_title);
				text = period + Tools.formattedDuration(total);
				launchMode = SettingsActivity.LAUNCH_VOICE;
			} else {
				title = ctx.getString(R.string.radioopt_sms_ticker_title);
				// The SMS total is shown as a plain count, with no formatting.
				text = period + total;
				launchMode = SettingsActivity.LAUNCH_SMS;
			}
		} else if (type == TMConstants.WARNING_AUTO_SPEEDTEST_DISABLED) {
			title = ctx.getString(R.string.radioopt_traffic_warning);
			launchMode = SettingsActivity.LAUNCH_DEFAULT;
		} else if (type == TMConstants.LOTTERY_WINNING) {
			title = ctx.getString(R.string.radioopt_lottery_you_win);
			launchMode = SettingsActivity.LAUNCH_SPEEDTEST_LOTTERY;
		} else {
			// type 15 (call end) is CallNotification's
			return;
		}
		// The launch mode tells SettingsActivity which section to open.
		Intent intent = new Intent(ctx, SettingsActivity.class);
		intent.putExtra(SettingsActivity.LAUNCH_MODE, launchMode);
		// The title doubles as the ticker; the type is the notification id, so a repeated warning
		// of one type replaces the earlier one.
		post(ctx, type, title, title, text, intent);
	}

	@Override
	public void onNotification(JSONObject extras) {
		// TMNotification hands on every server message; one with a popup only has no title
		if (!extras.has(TMNotification.NOTIFICATION_TITLE)) {
			return;
		}
		Context ctx = TMCoreMediator.getAppContext();
		// The ticker and summary are null when absent; the title is known to be present from the
		// check above.
		post(ctx, NOTIFICATION_ID_SERVER, extras.optString(TMNotification.NOTIFICATION_TICKER_TXT, null),
				extras.optString(TMNotification.NOTIFICATION_TITLE), extras.optString(TMNotification.NOTIFICATION_SUMMARY, null),
				new Intent(ctx, SplashScreenActivity.class));
	}

	/**
	 * The id also serves as the PendingIntent request code, so each id keeps its own PendingIntent
	 * and FLAG_UPDATE_CURRENT refreshes its extras. Auto-cancel removes the notification when it
	 * is tapped.
	 */
	private static void post(Context ctx, int id, String ticker, String title, String text, Intent open) {
		Notification notification = new Notification.Builder(ctx)
				.setSmallIcon(R.drawable.app_icon_small)
				.setTicker(ticker)
				.setContentTitle(title)
				.setContentText(text)
				.setContentIntent(PendingIntent.getActivity(ctx, id, open, PendingIntent.FLAG_UPDATE_CURRENT))
				.setAutoCancel(true)
				.build();
		((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, notification);
	}
}
