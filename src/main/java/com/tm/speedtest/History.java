/*
 * Activity that lists stored speed test results, one row per entry, each expanding on tap to show
 * details. onCreate builds the footer bar, wires the export, delete and map buttons, and sets up
 * the ListView with a History_ArrayAdapter. It then posts load() to the view's queue, so the
 * entries are filled in after setup. Optional intent extras "position" and "toogle" make it scroll
 * to and expand one entry; that runnable is posted after load(), so it runs on a filled adapter.
 * Deleting goes through a confirmation dialog that clears both the stored results and the adapter.
 */
package com.tm.speedtest;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import com.tm.gui.Footerbar;
import com.tm.monitoring.TMCoreMediator;
import com.tm.prefs.local.LocalPreferences;
import com.tm.util.LOG;
import com.tm.view.R;

public final class History extends ListActivity
{
	private static final String TAG = "History";

	/**
	 * From the "toogle" extra; when true, onCreate expands the entry at focus_position.
	 */
	private boolean btoogle;

	/**
	 * Index of the entry to scroll to and expand, from the "position" extra, default 0.
	 */
	private int focus_position;

	private History_ArrayAdapter aa;

	private ListView lv;

	Footerbar footerbar;

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Inflate your view
		setContentView(R.layout.activity_speed_test_history);

		footerbar = Footerbar.getInstance(this);
		footerbar.addFooterbar();

		// Setting GUI elements
		final ImageView ivExport = (ImageView)findViewById(R.id.radioopt_speedtest_export);
		ivExport.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v){
				// Exports the same result set that load() shows in the list.
				History_Export.startExport(getApplicationContext(), TMCoreMediator.getInstance().getSpeedtestEntries(0));
			}});

		final ImageView ivDelete = (ImageView)findViewById(R.id.radioopt_speedtest_delete);
		ivDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v){
				showWarning();
				
			}});

		final ImageView ivMap = (ImageView)findViewById(R.id.radioopt_speedtest_map);
		ivMap.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v){
				final Intent startIntent = new Intent(getApplicationContext(), History_MapView.class);
				startActivity(startIntent);
				// finish() removes this list from the back stack, so leaving the map does not
				// return to it.
				finish();				
			}});

		// Init listView
		lv = getListView();
		lv.setCacheColorHint(getResources().getColor(android.R.color.transparent));
		lv.setDividerHeight(0);
		lv.setItemsCanFocus(false);
		// Multiple choice with a transparent selector and no dividers; the rows' own expanded
		// state, not list selection, drives how they look.
		lv.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
		lv.setSelector(getResources().getDrawable(android.R.color.transparent));

		// Set listView adapter
		aa = new History_ArrayAdapter(getApplicationContext(), R.layout.elem_speed_test_history_entry);
		lv.setAdapter(aa);
		lv.setTextFilterEnabled(true);
		// Posted, not called directly, so the entries are added after onCreate has finished
		// setting up the list.
		lv.post(new Runnable() {
			@Override
			public void run()
			{
				load();
			}
		});

		// Receive Intent
		final Intent intent = getIntent();
		focus_position = intent.getIntExtra("position", 0);
		btoogle = intent.getBooleanExtra("toogle", false);

		// Set listener for the data entries
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id)
			{
				// Flipping the entry's expanded flag and notifying makes getView rebuild the row
				// in its long or short form.
				final SpeedtestEntry item = (SpeedtestEntry)aa.getItem(position);
				item.toogle();
				aa.notifyDataSetChanged();
			}
		});

		if(btoogle)
		{
			// Queued after load()'s runnable and run in order, so getItem sees the filled adapter;
			// focus_position must be below the number of stored entries.
			lv.post(new Runnable() {
				@Override
				public void run()
				{
					lv.smoothScrollToPosition(focus_position);
					SpeedtestEntry item = (SpeedtestEntry)aa.getItem(focus_position);
					item.toogle();
					aa.notifyDataSetChanged();
				}
			});
		}
	}


	/****************************************************************
	 * 
	 * Warning dialog if the user wants to delete the history
	 * 
	 ****************************************************************/
	private void showWarning()
	{
		final AlertDialog.Builder adb = new AlertDialog.Builder(this);
		final LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		final View infoLayout = inflater.inflate(R.layout.dialog_speed_history_warning, (ViewGroup) findViewById(R.id.layout_root));

		final AlertDialog infoDialog = adb.create();
		infoDialog.setView(infoLayout, 0, 0, 0, 0); // Without spacing

		final View.OnClickListener okListener = new View.OnClickListener() {

			public void onClick(View v) {
				LocalPreferences.updateMobileWarning(true);
				infoDialog.cancel();
				footerbar.update();
				
				// Both the stored results and the adapter's copy are cleared, so the list empties
				// at once without reloading.
				TMCoreMediator.getInstance().clearSpeedTest();
				aa.clear();
			}
		};
		final Button btnOk = (Button) infoLayout.findViewById(R.id.info_ok);
		btnOk.setOnClickListener(okListener);
		
		final View.OnClickListener cancelListener = new CancelDialog_Listener(infoDialog);
		final Button btnCancel = (Button) infoLayout.findViewById(R.id.info_cancel);
		btnCancel.setOnClickListener(cancelListener);

		
		infoDialog.show();
	}
	
	/****************************************************************
	 * 
	 * CancelDialog ClickListener
	 * 
	 ****************************************************************/
	class CancelDialog_Listener implements View.OnClickListener {

		/**
		 * The dialog this listener closes; cancelling refreshes the footer and leaves the history
		 * intact.
		 */
		private final AlertDialog mDialog;

		public CancelDialog_Listener(AlertDialog dialog) {
			mDialog = dialog;
		}

		public void onClick(View v) {
			mDialog.cancel();
			footerbar.update();
			LOG.dd(TAG, "Dialog canceled");
		}
	}
	
	private void load()
	{
		// Notifications are switched off while adding, so the list redraws once at the end instead
		// of after each add. They are switched back on for later changes such as clear().
		final SpeedtestEntry[] entries = TMCoreMediator.getInstance().getSpeedtestEntries(0);

		aa.setNotifyOnChange(false);
		for (int idx = 0; idx < entries.length; idx++)
			aa.add(entries[idx]);

		aa.setNotifyOnChange(true);
		aa.notifyDataSetChanged();
	}
}
