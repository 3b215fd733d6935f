/*
 * Drives the main home-screen widget by rebuilding a RemoteViews for the layout from
 * Utils.getWidgetLayout(0) and pushing it to every placed instance of this provider. onUpdate and
 * onEnabled first push a layout with only click targets through init. onUpdate then starts the
 * service if the EULA is accepted, broadcasts SrvUpdate and calls the mediator's call and SMS
 * change hooks. onReceive turns MonitorUpdate broadcasts, and for TM+ also call and SMS update
 * broadcasts, into text on the widget. A style update rebuilds nothing; it only calls the
 * mediator's trace hook, and for TM+ its call and SMS hooks.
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
import com.tm.speedtest.SpeedTestActivity;
import com.tm.taskmanager.TaskManagerActivity;
import com.tm.usage.UsageActivity;
import com.tm.util.Utils;
import com.tm.view.R;

public class MonitorWidget extends AppWidgetProvider {
	private static final String TAG = "RO.Widget";

	/**
	 * Set by init and cleared by onDisabled, so onUpdate pushes the initial layout only when this
	 * instance has not already done so.
	 */
	private boolean initialized;

	public MonitorWidget() {
		super();
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		if (!initialized)
			init(context);

		TMCoreMediator.getInstance().startServiceIfEulaAccepted();
		// Sent whether or not the service was started, because the return value of
		// startServiceIfEulaAccepted is not checked here.
		context.sendBroadcast(new Intent("com.tm.widget.SrvUpdate"));

		super.onUpdate(context, appWidgetManager, appWidgetIds);
		// Called after super.onUpdate; onReceive fills call and SMS text only from the call.update
		// and sms.update broadcasts, not here.
		TMCoreMediator.getInstance().onCallChanged();
        TMCoreMediator.getInstance().onSMSChanged();
	}

	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
		// With a null intent, getRemoteView sets only click targets, so every text field shows its
		// layout default until the first update broadcast.
		init(context);
	}

	private void init(Context context) {
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		RemoteViews views = getRemoteView(context, appWidgetManager, null);
		// A ComponentName for this class addresses all instances of the provider at once rather
		// than a single widget id.
		appWidgetManager.updateAppWidget(new ComponentName(context, this.getClass()), views);

		initialized = true;
	}

	@Override
	public void onDisabled(Context context) {
		// Cleared when the last instance is removed, so a later onUpdate runs init again.
		initialized = false;
		super.onDisabled(context);
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
	}

	@Override
	public void onReceive(Context ctxt, Intent intent) {
		String action = intent.getAction();

		// updateAppWidget sends a complete RemoteViews for every instance of this provider, so
		// each update sets only the fields this intent carries; the rest show the layout defaults.
		// Only the TM+ layout has call and SMS fields; the other one would lose its traffic texts.
		if ("com.tm.intent.MonitorUpdate".equals(action) || (TMCoreMediator.getTMConfiguration().isTMPlus()
				&& ("com.tm.intent.call.update".equals(action) || "com.tm.intent.sms.update".equals(action)))) {
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(ctxt);
			RemoteViews views = getRemoteView(ctxt, appWidgetManager, intent);
			appWidgetManager.updateAppWidget(new ComponentName(ctxt, this.getClass()), views);

		} else if ("com.tm.intent.style.update".equals(action)) {
			// A style change pushes no views here; it only asks the mediator to rerun its trace
			// hook, and its call and SMS hooks on TM+.
			TMCoreMediator plugin = TMCoreMediator.getInstance();
			plugin.onTraceChanged();

			if (TMCoreMediator.getTMConfiguration().isTMPlus()) {
				plugin.onCallChanged();
				plugin.onSMSChanged();
			}
		}
		// Runs for every action so the base class still dispatches the standard widget broadcasts
		// to onUpdate, onEnabled, onDisabled and onDeleted.
		super.onReceive(ctxt, intent);
	}
	
	/**
	 * Reads neither the widget id nor the message: it starts the service when the EULA is accepted
	 * and otherwise stops it. MonitorWidgetConfigure calls it after each EULA dialog outcome.
	 */
	protected static void notifyAppWidget(Context context,
			AppWidgetManager appWidgetManager, int appWidgetId, String _message) {
        if (!TMCoreMediator.getInstance().startServiceIfEulaAccepted()) 
            TMCoreMediator.getInstance().stopService();
	}

	/**
	 * Always builds a fresh RemoteViews from the layout id; the two branches set different view
	 * ids because the plain and TM+ layouts hold different fields.
	 */
	private static RemoteViews getRemoteView(Context context, AppWidgetManager appWidgetManager, Intent intent) {
		Utils utils = new Utils();
		int layoutID = utils.getWidgetLayout(0);
		RemoteViews remoteViews;

		if (!TMCoreMediator.getTMConfiguration().isTMPlus()) {

			remoteViews = new RemoteViews(context.getPackageName(), layoutID);

			Intent myIntent = new Intent(context, SpeedTestActivity.class);
			myIntent.setAction("StartSpeedTest");
			// Request code 0 with FLAG_UPDATE_CURRENT is reused for all of these; the intents stay
			// apart because each names a different activity or action.
			PendingIntent myPendingIntent = PendingIntent.getActivity(context, 0, myIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			remoteViews.setOnClickPendingIntent(R.id.speedometer, myPendingIntent);

			myIntent = new Intent(context, UsageActivity.class);
			myPendingIntent = PendingIntent.getActivity(context, 0, myIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			remoteViews.setOnClickPendingIntent(R.id.TrafficDataClickableArea, myPendingIntent);

			myIntent = new Intent(context, TaskManagerActivity.class);
			myPendingIntent = PendingIntent.getActivity(context, 0, myIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			remoteViews.setOnClickPendingIntent(R.id.data_traffic, myPendingIntent);

			// Only MonitorUpdate reaches this branch from onReceive, so all six traffic strings
			// are copied; a missing extra gives null text.
			if (intent != null) {

				remoteViews.setTextViewText(R.id.TrafficWidgetTxtRxTxW, intent.getStringExtra("RxTxW"));
				remoteViews.setTextViewText(R.id.TrafficWidgetTxtRxTxM, intent.getStringExtra("RxTxM"));

				remoteViews.setTextViewText(R.id.TrafficWidgetTxtRxW, intent.getStringExtra("RxW"));
				remoteViews.setTextViewText(R.id.TrafficWidgetTxtTxW, intent.getStringExtra("TxW"));
				remoteViews.setTextViewText(R.id.TrafficWidgetTxtRxM, intent.getStringExtra("RxM"));
				remoteViews.setTextViewText(R.id.TrafficWidgetTxtTxM, intent.getStringExtra("TxM"));
			}
		} else { // TM+

			remoteViews = new RemoteViews(context.getPackageName(), layoutID);

			Intent myIntent = new Intent(context, SpeedTestActivity.class);
			myIntent.setAction("StartSpeedTest");
			PendingIntent myPendingIntent = PendingIntent.getActivity(context, 0, myIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			remoteViews.setOnClickPendingIntent(R.id.speedometer, myPendingIntent);

			// These four UsageActivity intents are equal, so they resolve to one shared
			// PendingIntent and every summary area opens the same screen.
			myIntent = new Intent(context, UsageActivity.class);
			myPendingIntent = PendingIntent.getActivity(context, 0, myIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			remoteViews.setOnClickPendingIntent(R.id.trafficsummaryR, myPendingIntent);
			
			myIntent = new Intent(context, UsageActivity.class);
			myPendingIntent = PendingIntent.getActivity(context, 0, myIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			remoteViews.setOnClickPendingIntent(R.id.voicesummaryR, myPendingIntent);
			
			myIntent = new Intent(context, UsageActivity.class);
			myPendingIntent = PendingIntent.getActivity(context, 0, myIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			remoteViews.setOnClickPendingIntent(R.id.countsummaryR, myPendingIntent);
			
			myIntent = new Intent(context, UsageActivity.class);
			myPendingIntent = PendingIntent.getActivity(context, 0, myIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			remoteViews.setOnClickPendingIntent(R.id.smssummaryR, myPendingIntent);
						

			if (intent != null) {
				String action = intent.getAction();
				// Each action fills only its own fields. For example, an sms.update sets
				// SMSWidgetMT and SMSWidgetMO and leaves the traffic and call texts at their
				// layout defaults.
				if ("com.tm.intent.MonitorUpdate".equals(action)) {
					remoteViews.setTextViewText(R.id.TrafficWidgetTxtRxTxW, intent.getStringExtra("RxTxW"));
					remoteViews.setTextViewText(R.id.TrafficWidgetTxtRxTxM, intent.getStringExtra("RxTxM"));
				}
				if ("com.tm.intent.call.update".equals(action)) {
					remoteViews.setTextViewText(R.id.VoiceWidgetMT, intent.getStringExtra("call_dur_in"));
					remoteViews.setTextViewText(R.id.VoiceWidgetMO, intent.getStringExtra("call_dur_out"));
					remoteViews.setTextViewText(R.id.CountWidgetMT, intent.getStringExtra("call_cnt_in"));
					remoteViews.setTextViewText(R.id.CountWidgetMO, intent.getStringExtra("call_cnt_out"));
				}
				if ("com.tm.intent.sms.update".equals(action)) {
					// SMS counts are int extras turned into text, so a missing extra shows 0
					// instead of empty text.
					remoteViews.setTextViewText(R.id.SMSWidgetMT,
							"" + intent.getIntExtra("sms_count_in", 0));
					remoteViews.setTextViewText(R.id.SMSWidgetMO,
							"" + intent.getIntExtra("sms_count_out", 0));
				}
			}
			
			// Runs after the extras, so when call counting is unavailable the four call fields
			// read --- even if a call.update carried values.
			if (!TMCoreMediator.getInstance().isCallcount_avail()) {
				remoteViews.setTextViewText(R.id.VoiceWidgetMT, "---");
				remoteViews.setTextViewText(R.id.VoiceWidgetMO, "---");
				remoteViews.setTextViewText(R.id.CountWidgetMT, "---");
				remoteViews.setTextViewText(R.id.CountWidgetMO, "---");
			}			
		}
		return remoteViews;
	}
}
