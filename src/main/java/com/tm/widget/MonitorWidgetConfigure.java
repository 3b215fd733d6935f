/*
 * Configures a newly placed widget by gating it on the EULA. It reads the widget id from the
 * launch intent and finishes at once if the id is invalid. If the EULA is already accepted, it
 * sets RESULT_OK and finishes; otherwise it sets RESULT_CANCELED and shows the Eula.txt asset in a
 * non-cancelable dialog. Each dialog outcome stores the choice in TMCoreMediator and then calls
 * notifyWidget. notifyWidget starts or stops the service through MonitorWidget.notifyAppWidget,
 * sets RESULT_OK only when the stored flag says accepted, and finishes.
 */
package com.tm.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.tm.monitoring.TMCoreMediator;
import com.tm.prefs.local.LocalPreferences;
import com.tm.util.LOG;
import com.tm.util.Utils;
import com.tm.view.R;

public class MonitorWidgetConfigure extends Activity {

	static final String TAG = "RO.Widget";

	/**
	 * When true, onDestroy kills the whole app process after the activity is destroyed.
	 */
	boolean bkillProcess = false;
	int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
	
	private final static String ASSET_EULA = "Eula.txt";
	
	/**
	 * Static so the anonymous listeners can dismiss the dialog built in showByContext; each call
	 * replaces the previous dialog and layout.
	 */
	private static AlertDialog infoDialog;
	private static View infoLayout;
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		// Find the widget id from the intent.
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			mAppWidgetId = extras.getInt(
					AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
		}

		// If they gave us an intent without the widget id, just bail.
		if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			LOG.ee(TAG,
					"MonitorWidgetConfigure: Invalid app widget ID.");
			finish();
			return;
		}

		try {
			if (TMCoreMediator.getInstance().isEulaAcceptedByUser()) {
				// get out and kick out the setting intent
				enableWidget();
				try {
					// Any failure updating the wizard preference is swallowed so finish still runs
					// with RESULT_OK already set.
					LocalPreferences.updateShowWizzard(true);
				} catch (Exception e) {
				}
				finish();
			} else {
				// Canceled is set before the dialog appears, so if the activity ends without a
				// choice the host discards the new widget.
				setResult(Activity.RESULT_CANCELED);
				showByContext(this);
			}
		} catch (Exception e) {
			LOG.stackTrace(TAG, e, "EULA check");
		}

	}

	/**
	 * Common ending for all three dialog outcomes. The message is only logged; RESULT_OK depends
	 * on re-reading the stored EULA flag, so only the accept path enables the widget.
	 */
	protected void notifyWidget(String _message) {
		LOG.ii(TAG, "EULA result: " + _message);

		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
		MonitorWidget.notifyAppWidget(this, appWidgetManager, mAppWidgetId,
				"EULA result: " + _message);

		if (TMCoreMediator.getInstance().isEulaAcceptedByUser()) {
			enableWidget();
			try {
				LocalPreferences.updateShowWizzard(true);
			} catch (Exception e) {
			}
		}
		finish();
	}
	

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (bkillProcess) {
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}

	private void enableWidget() {
		LOG.ii(TAG,
				"enable start of widget: setResult(RESULT_OK, Intent resultValue)");
		Intent resultValue = new Intent();
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
		// RESULT_OK together with EXTRA_APPWIDGET_ID tells the widget host to keep the widget with
		// this id.
		setResult(RESULT_OK, resultValue);
	}
	
	public boolean showByContext(Context _context) {
		// Returns true without showing anything when the EULA is already accepted, and false
		// otherwise, even if building the dialog fails.
		boolean _result = true;

		if (!(TMCoreMediator.getInstance().isEulaAcceptedByUser())) {

			_result = false;

			// Any exception while building the dialog is only logged, leaving the activity open
			// with RESULT_CANCELED and no dialog.
			try {

				AlertDialog.Builder adbEula = new AlertDialog.Builder(this);

				adbEula.setCancelable(false);

				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				infoLayout = inflater.inflate(R.layout.dialog_eula,
						(ViewGroup) findViewById(R.id.layout_root));

				infoDialog = adbEula.create();
				infoDialog.setView(infoLayout, 0, 0, 0, 0);

				TextView txt = (TextView) infoLayout
						.findViewById(R.id.info_txt);

				StringBuilder buffer = (StringBuilder) Utils.readAsset(
						_context.getAssets(), ASSET_EULA);
				String strText = buffer.toString();

				txt.setText(strText);

				Button ok_button = (Button) infoLayout
						.findViewById(R.id.info_ok);
				ok_button
						.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View paramView) {

								// The choice is stored before notifyWidget, which reads it back to
								// decide whether the widget is enabled.
								TMCoreMediator.getInstance().setEulaAcceptedByUser(true);
								notifyWidget("Accepted");
								infoDialog.dismiss();

							}

						});

				Button cancel_button = (Button) infoLayout
						.findViewById(R.id.info_cancel);
				cancel_button
						.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View paramView) {
								TMCoreMediator.getInstance().setEulaAcceptedByUser(false);
								notifyWidget("Refused");
								infoDialog.dismiss();
							}

						});

				adbEula.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						TMCoreMediator.getInstance().setEulaAcceptedByUser(false);
						notifyWidget("Canceled");
						infoDialog.dismiss();
					}

				});

				infoDialog.show();

			} catch (Exception e) {
				LOG.ee(TAG, "showByContext: "
						+ e.toString());
			}

		}

		return _result;
	}
	
	/**
	 * Cancels the given dialog when mInfoDialogEnable is set, which also fires its cancel
	 * listener. Otherwise it dismisses the dialog and finishes the activity.
	 */
	class CancelDialog_Listener implements View.OnClickListener {

		private final AlertDialog mDialog;
		private final boolean mInfoDialogEnable;

		public CancelDialog_Listener(AlertDialog dialog, boolean binfoDialog) {
			mDialog = dialog;
			mInfoDialogEnable = binfoDialog;
		}

		@Override
		public void onClick(View v) {
			if (mInfoDialogEnable) {
				mDialog.cancel();
			} else {
				mDialog.dismiss();
				finish();
			}
		}
	}
}
