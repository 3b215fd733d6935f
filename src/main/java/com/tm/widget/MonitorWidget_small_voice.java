/*
 * An app widget that shows incoming and outgoing call durations in a small layout; tapping it
 * opens UsageActivity. onEnabled, or the first onUpdate on an object, pushes a base layout with
 * only the click targets. onUpdate then starts the service if the EULA is accepted and asks the
 * mediator for a call update. That update comes back as a call.update broadcast, which onReceive
 * turns into the shown durations. Both paths build their views through getRemoteView, and each
 * push replaces the views of every instance of this provider.
 */
package com.tm.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.tm.monitoring.TMCoreMediator;
import com.tm.usage.UsageActivity;
import com.tm.util.LOG;
import com.tm.util.Utils;
import com.tm.view.R;

/**
 * Small widget that shows call durations, built from layout variant 2.
 */
public class MonitorWidget_small_voice extends AppWidgetProvider {
	private static final String TAG = "RO.Widget";

	/**
	 * Per-object flag, not static: init sets it and onDisabled clears it.
	 */
	private boolean initialized;

	public MonitorWidget_small_voice() {
		super();
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		// Pushes the base layout with click targets but no text when onEnabled has not run on this
		// object.
		if (!initialized) init(context);

		// Runs before the SrvUpdate broadcast, so a receiver of that broadcast can find the
		// service already asked to start.
		TMCoreMediator.getInstance().startServiceIfEulaAccepted();
		context.sendBroadcast(new Intent("com.tm.widget.SrvUpdate"));

		super.onUpdate(context, appWidgetManager, appWidgetIds);
		// The durations are shown only when the call.update broadcast this sends reaches onReceive.
		TMCoreMediator.getInstance().onCallChanged();
	}

	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
		init(context);
	}

	/**
	 * Passes a null intent, so only the click targets and, when call counting is unavailable, the
	 * "---" texts are set.
	 */
	private void init(Context context) {
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		RemoteViews views = getRemoteView(context, appWidgetManager, null);
		// Updating by ComponentName sets every instance of this provider at once, so no widget ids
		// are needed here.
		appWidgetManager.updateAppWidget(new ComponentName(context, this.getClass()), views);

		initialized = true;
	}

	@Override
	public void onDisabled(Context context) {
		// Cleared so the next onUpdate on this object pushes the base layout again.
		initialized = false;
		super.onDisabled(context);
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		LOG.ii(TAG, getClass().getSimpleName() + ".onDeleted");
		super.onDeleted(context, appWidgetIds);
	}

	/**
	 * Refreshes the widget on a call duration update broadcast.
	 * 
	 * @param ctxt
	 *            Context
	 * @param intent
	 *            Intent
	 */
	@Override
	public void onReceive(Context ctxt, Intent intent) {
		String action = intent.getAction();

		// Only call updates are handled; every other action goes to AppWidgetProvider.
		if ("com.tm.intent.call.update".equals(action)) {
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(ctxt);
			RemoteViews views = getRemoteView(ctxt, appWidgetManager, intent);
			// The whole view set is rebuilt from this broadcast's extras and replaces the views of
			// all instances.
			appWidgetManager.updateAppWidget(new ComponentName(ctxt, this.getClass()), views);
		}
		// Called for call.update too; AppWidgetProvider dispatches only its own widget actions, so
		// this action only triggers the update above.
		super.onReceive(ctxt, intent);
	}

	/**
	 * Builds a new RemoteViews on every call, so a text not set here falls back to the layout's
	 * default when it is pushed.
	 */
	private static RemoteViews getRemoteView(Context context, AppWidgetManager appWidgetManager, Intent intent) {
		Utils utils = new Utils();
		// The layout id comes from Utils for the MONITORWIDGET_SMALL_VOICE variant.
		int layoutID = utils.getWidgetLayout(Utils.MONITORWIDGET_SMALL_VOICE);
		RemoteViews remoteViews;

		remoteViews = new RemoteViews(context.getPackageName(), layoutID);

		Intent myIntent = new Intent(context, UsageActivity.class);

		// Both click areas open UsageActivity through one PendingIntent.
		PendingIntent myPendingIntent = PendingIntent.getActivity(context, 0, myIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		remoteViews.setOnClickPendingIntent(R.id.data_traffic, myPendingIntent);
		remoteViews.setOnClickPendingIntent(R.id.TrafficDataClickableArea, myPendingIntent);

		// A missing extra gives null, which clears that text view.
		if (intent != null) {
			remoteViews.setTextViewText(R.id.VoiceWidgetMT, intent.getStringExtra("call_dur_in"));
			remoteViews.setTextViewText(R.id.VoiceWidgetMO, intent.getStringExtra("call_dur_out"));
		}

		// As in MonitorWidget, "---" replaces the durations whenever call counting is unavailable.
		if (!TMCoreMediator.getInstance().isCallcount_avail()) {
			remoteViews.setTextViewText(R.id.VoiceWidgetMT, "---");
			remoteViews.setTextViewText(R.id.VoiceWidgetMO, "---");
		}
		return remoteViews;
	}
}
