/*
 * Lets the user store the Wi‑Fi network they are currently connected to as the work location, then
 * view it or clear it. The dialog is always in one of three states: a work network is stored,
 * Wi‑Fi is on but nothing is stored, or Wi‑Fi is off. The state is set when the preference is
 * built and again after each button action. It chooses the dialog layout and decides which texts
 * and buttons onBindDialogView fills in. The state must be computed before the layout or the
 * buttons read it.
 */
package com.tm.prefs.local;

import android.app.AlertDialog;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.tm.location.LocTrafficMediator;
import com.tm.monitoring.TMCoreMediator;
import com.tm.util.ToolsApi;
import com.tm.view.R;

public class SetLocationWorkDialog extends DialogPreference{ 

	Context ctx;
	/**
	 * Holds the view last passed to onBindDialogView so updateTextWifiConfigured can refresh its
	 * texts later; it is null until the dialog has been bound once.
	 */
	View mView;
	private LocTrafficMediator mLocTraffic;
	
	/**
	 * Holds one of the three state constants below and is written only by setDialogState.
	 */
	private int mCurrentState;
	
	
	final static int WIFI_DISABLED = 0;
	final static int WIFI_NOT_CONFIGURED = 1;
	final static int WIFI_CONFIGURED = 2;
	
	public SetLocationWorkDialog(Context context, AttributeSet attrs) {
		super(context, attrs);
		ctx = context;
		mLocTraffic = TMCoreMediator.getInstance().getLocTrafficMediator();
		// The state is set first because setLayoutResource reads it to pick the layout.
		setDialogState();
		setLayoutResource();
	}
	
	/**
	 * A stored work network takes priority over the Wi‑Fi check, so a stored network with Wi‑Fi
	 * switched off still gives WIFI_CONFIGURED.
	 */
	private void setDialogState(){
		WifiManager wifi = ToolsApi.getWifimanager(); 
		if (mLocTraffic.isWORK()){
			setCurrentState(WIFI_CONFIGURED);
		}else{
			if (wifi.isWifiEnabled()) {
				setCurrentState(WIFI_NOT_CONFIGURED);
			}else{
				setCurrentState(WIFI_DISABLED);
			}
		}
	}
	
	private void setLayoutResource(){
		int state = getCurrentState();
		switch (state) {
			case WIFI_DISABLED:	setDialogLayoutResource(R.layout.dialog_settings_traffic_location_enable_network);  break;
			case WIFI_CONFIGURED: setDialogLayoutResource(R.layout.dialog_settings_traffic_location_view_network); break;
			case WIFI_NOT_CONFIGURED: setDialogLayoutResource(R.layout.dialog_settings_traffic_location_set_network); break;
			// setDialogState sets only the three listed values, so this fallback just repeats the
			// WIFI_DISABLED layout.
			default: setDialogLayoutResource(R.layout.dialog_settings_traffic_location_enable_network);
		}
	}
	
	@Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder){
	    // Clears the title and passes null button texts, so the builder adds no standard buttons
	    // and the layout's own buttons close the dialog.
	    builder.setTitle("");
	    builder.setPositiveButton(null, null);
	    builder.setNegativeButton(null, null);
	    super.onPrepareDialogBuilder(builder);
	}
	
	
	public void onBindDialogView(View view) {   
		// The view is stored before the buttons are wired, because their handlers reach it later
		// through getCurrentView.
		setCurrentView(view);
		setButtons(view);
	    super.onBindDialogView(view);
	}
	
	private void setButtons(View view){
		int state = getCurrentState();
		switch (state) {
			case WIFI_DISABLED: setButtonsWifiDisabled(view);	break;
			case WIFI_CONFIGURED: setTextWifiConfigured(view); setButtonsWifiConfigured(view); break;
			case WIFI_NOT_CONFIGURED: setTextWifiNotConfigured(view); setButtonsWifinotConfigured(view); break;
			default: setButtonsWifiDisabled(view);
		}
	}
	
	private void setButtonsWifiDisabled(View view){
		Button okBtn = (Button)view.findViewById(R.id.info_ok);
        okBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				updateDialog();
				// State and layout are recomputed before closing, so if Wi‑Fi was switched on
				// meanwhile, the next opening shows the set‑network layout.
				getDialog().dismiss();
			}
        });
        
	}
	
	private void setTextWifiNotConfigured(View view){
		TextView textWifiNotConfigured = (TextView) view.findViewById(R.id.text2);
		// Uses entry index 2 of radioopt_loc_traffic, the same entry that setTextWifiConfigured
		// appends to the title.
		textWifiNotConfigured.setText(ctx.getResources().getStringArray(R.array.radioopt_loc_traffic)[2]);
	}
	
	private void setButtonsWifinotConfigured(View view){
		Button okBtn = (Button)view.findViewById(R.id.info_ok);
        okBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Order matters: the BSSID and SSID are stored first, then the mediator is
				// refreshed, state 2 is written, and the state is recomputed, which now yields
				// WIFI_CONFIGURED.
				setWork();
				mLocTraffic.update();
				LocalPreferences.updateLocationTrafficStateWork(2);
				updateDialog();
				getDialog().dismiss();
			}
        });
        Button cancelBtn = (Button)view.findViewById(R.id.info_cancel);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				getDialog().dismiss();
			}
        });
	}
	
	private void setTextWifiConfigured(View view){
		TextView title = (TextView) view.findViewById(R.id.title);
		title.setText(ctx.getString(R.string.radioopt_device_tabicon_location) + ": " + ctx.getResources().getStringArray(R.array.radioopt_loc_traffic)[2]);
		TextView textConfigured = (TextView) view.findViewById(R.id.text2);
		textConfigured.setText(mLocTraffic.getWORK());
		TextView textConfigured1 = (TextView) view.findViewById(R.id.text4);
		// Boxing the int to Integer just turns the serving‑cell count into its decimal text.
		textConfigured1.setText(((Integer) mLocTraffic.getWORK_ServingCells()).toString());
	}
	
	/**
	 * Works only after onBindDialogView has stored a view; before that getCurrentView returns
	 * null.
	 */
	public void updateTextWifiConfigured(){
		mLocTraffic.update();
		setTextWifiConfigured(getCurrentView());
	}
	
	/**
	 * setDialogLayoutResource takes effect only when the dialog view is next created, so an open
	 * dialog keeps its current layout.
	 */
	public void updateDialog(){
		mLocTraffic.update();
		setDialogState();
		setLayoutResource();
	}
	
	private void setButtonsWifiConfigured(View view){
        Button close = (Button) view.findViewById(R.id.clear_counters);
        close.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Clears the stored network and writes state 1, the value the set handler replaces
				// with 2. The state is then recomputed and becomes WIFI_NOT_CONFIGURED or
				// WIFI_DISABLED, depending on Wi‑Fi.
				mLocTraffic.clearWORK();
				LocalPreferences.updateLocationTrafficStateWork(1);
				updateTextWifiConfigured();
				updateDialog();
			}
		});
        Button clear_serving_cells = (Button) view.findViewById(R.id.clear_serving_cells);
        clear_serving_cells.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Clears only the serving cells; the stored network stays, so the state remains
				// WIFI_CONFIGURED.
				mLocTraffic.clearWORK_Cells();
				updateTextWifiConfigured();
				updateDialog();
			}
		});
        
	}

	/**
	 * Reads the connection from the system WifiManager; when getConnectionInfo returns null,
	 * nothing is stored.
	 */
	void setWork()
    {
        WifiManager wifi = (WifiManager)ctx.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi.getConnectionInfo();
        
        if (info != null)
        {
        	mLocTraffic.setWORK(info.getBSSID(), info.getSSID());
        }
    }
	
    private void setCurrentState(int state){
    	mCurrentState = state;
    }
    
    private int getCurrentState(){
    	return mCurrentState;
    }
    
    private void setCurrentView(View view){
    	mView = view;
    }
    
    private View getCurrentView(){
    	return mView;
    }
}
