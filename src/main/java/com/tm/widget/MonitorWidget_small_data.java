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
 * Small widget that shows only data traffic totals, built from layout variant 1.
 */
public class MonitorWidget_small_data extends AppWidgetProvider {
	private static final String TAG = "RO.Widget";

	private boolean initialized;

	public MonitorWidget_small_data() {
		super();
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		// Pushes the base layout with click targets but no text when onEnabled has not run on this
		// object.
		if (!initialized)
			init(context);

		TMCoreMediator.getInstance().startServiceIfEulaAccepted();
		context.sendBroadcast(new Intent("com.tm.widget.SrvUpdate"));
		// Unlike the other widgets, no call or SMS refresh is requested here.
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}

	/**
	 * Called in response to the ACTION_APPWIDGET_ENABLED broadcast when the
	 * first widget for this AppWidgetProvider is created.
	 * 
	 * @param context
	 *            Context
	 */
	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
		init(context);
	}

	private void init(Context context) {
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		RemoteViews views = getRemoteView(context, appWidgetManager, null);
		appWidgetManager.updateAppWidget(new ComponentName(context, this.getClass()), views);

		initialized = true;
	}

	/**
	 * Called in response to the ACTION_APPWIDGET_DISABLED broadcast, which is
	 * sent when the last widget instance is removed from the home screen.
	 * 
	 * @param context
	 *            Context
	 */
	@Override
	public void onDisabled(Context context) {
		initialized = false;
		super.onDisabled(context);
	}

	/**
	 * Called in response to the ACTION_APPWIDGET_DELETED broadcast when one or
	 * more AppWidget instances have been deleted.
	 * 
	 * @param context
	 *            Context
	 * @param appWidgetIds
	 *            ids of the deleted widgets
	 */
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		LOG.ii(TAG, getClass().getSimpleName() + ".onDeleted");
		super.onDeleted(context, appWidgetIds);
	}

	/**
	 * Refreshes the widget on a monitor update broadcast.
	 * 
	 * @param ctxt
	 *            Context
	 * @param intent
	 *            Intent
	 */
	@Override
	public void onReceive(Context ctxt, Intent intent) {
		String action = intent.getAction();

		// Only traffic updates are handled; every other action goes to AppWidgetProvider.
		if ("com.tm.intent.MonitorUpdate".equals(action)) {
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(ctxt);
			RemoteViews views = getRemoteView(ctxt, appWidgetManager, intent);
			appWidgetManager.updateAppWidget(new ComponentName(ctxt, this.getClass()), views);
		}
		super.onReceive(ctxt, intent);
	}

	/**
	 * Starts the service when startServiceIfEulaAccepted succeeds and stops it when that returns
	 * false.
	 */
	protected static void notifyAppWidget(Context context,
			AppWidgetManager appWidgetManager, int appWidgetId, String _message) {
		if (!TMCoreMediator.getInstance().startServiceIfEulaAccepted()) 
			TMCoreMediator.getInstance().stopService();
	}

	private static RemoteViews getRemoteView(Context context, AppWidgetManager appWidgetManager, Intent intent) {
		Utils utils = new Utils();
		int layoutID = utils.getWidgetLayout(1);
		RemoteViews remoteViews;

		remoteViews = new RemoteViews(context.getPackageName(), layoutID);

		Intent myIntent = new Intent(context, UsageActivity.class);

		// One PendingIntent serves both click areas.
		PendingIntent myPendingIntent = PendingIntent.getActivity(context, 0, myIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		remoteViews.setOnClickPendingIntent(R.id.data_traffic, myPendingIntent);
		remoteViews.setOnClickPendingIntent(R.id.TrafficDataClickableArea, myPendingIntent);

		// intent is null when called from init; a missing extra yields null text.
		if (intent != null) {
			remoteViews.setTextViewText(R.id.TrafficWidgetTxtRxTxW, intent.getStringExtra("RxTxW"));
			remoteViews.setTextViewText(R.id.TrafficWidgetTxtRxTxM, intent.getStringExtra("RxTxM"));
		}

		return remoteViews;
	}
}
