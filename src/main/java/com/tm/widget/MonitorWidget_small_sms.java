/*
 * Drives a small SMS widget that draws the layout from Utils.getWidgetLayout(3) and fills the
 * incoming and outgoing SMS counts from com.tm.intent.sms.update broadcasts. onUpdate and
 * onEnabled push a count-free layout through init. onUpdate then starts the service if the EULA is
 * accepted, broadcasts SrvUpdate and calls TMCoreMediator.onSMSChanged. Each push replaces the
 * views of every instance of this provider.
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

public class MonitorWidget_small_sms extends AppWidgetProvider {
	private static final String TAG = "RO.Widget";

	/**
	 * Set by init and cleared by onDisabled, so onUpdate pushes the initial layout only when this
	 * instance has not already done so.
	 */
	private boolean initialized;

	public MonitorWidget_small_sms() {
		super();
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		if (!initialized) init(context);

		TMCoreMediator.getInstance().startServiceIfEulaAccepted();
		context.sendBroadcast(new Intent("com.tm.widget.SrvUpdate"));
		
		super.onUpdate(context, appWidgetManager, appWidgetIds);
        TMCoreMediator.getInstance().onSMSChanged();
	}

	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
		init(context);
	}

	private void init(Context context) {
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		// A null intent leaves both count fields at their layout defaults until the first SMS
		// update arrives.
		RemoteViews views = getRemoteView(context, appWidgetManager, null);
		appWidgetManager.updateAppWidget(new ComponentName(context, this.getClass()), views);

		initialized = true;
	}

	@Override
	public void onDisabled(Context context) {
		initialized = false;
		super.onDisabled(context);
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		LOG.ii(TAG, getClass().getSimpleName() + ".onDeleted");
		super.onDeleted(context, appWidgetIds);
	}

	/**
	 * Refreshes the widget on an SMS count update broadcast.
	 * 
	 * @param ctxt
	 *            Context
	 * @param intent
	 *            Intent
	 */
	@Override
	public void onReceive(Context ctxt, Intent intent) {
		String action = intent.getAction();

		// Any other action, including traffic and call updates, leaves this widget unchanged apart
		// from the base-class dispatch below.
		if ("com.tm.intent.sms.update".equals(action)) {
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(ctxt);
			RemoteViews views = getRemoteView(ctxt, appWidgetManager, intent);
			appWidgetManager.updateAppWidget(new ComponentName(ctxt, this.getClass()), views);
		}
		super.onReceive(ctxt, intent);
	}

	/**
	 * Same start-or-stop logic as MonitorWidget.notifyAppWidget; the id and message are not read.
	 */
	protected static void notifyAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId,
			String _message) {
		if (!TMCoreMediator.getInstance().startServiceIfEulaAccepted())
			TMCoreMediator.getInstance().stopService();
	}

	private static RemoteViews getRemoteView(Context context, AppWidgetManager appWidgetManager, Intent intent) {
		Utils utils = new Utils();
		int layoutID = utils.getWidgetLayout(3);
		RemoteViews remoteViews;

		remoteViews = new RemoteViews(context.getPackageName(), layoutID);

		Intent myIntent = new Intent(context, UsageActivity.class);

		// One PendingIntent serves both tap areas, so tapping either one opens UsageActivity.
		PendingIntent myPendingIntent = PendingIntent.getActivity(context, 0, myIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		remoteViews.setOnClickPendingIntent(R.id.data_traffic, myPendingIntent);
		remoteViews.setOnClickPendingIntent(R.id.TrafficDataClickableArea, myPendingIntent);

		if (intent != null) {
            // Counts are int extras that default to 0. For example, sms_count_in=5 with no
            // sms_count_out shows 5 and 0.
            remoteViews.setTextViewText(R.id.SMSWidgetMT, "" + intent.getIntExtra("sms_count_in", 0));
            remoteViews.setTextViewText(R.id.SMSWidgetMO,  "" + intent.getIntExtra("sms_count_out", 0));
        }
		return remoteViews;
	}
}
