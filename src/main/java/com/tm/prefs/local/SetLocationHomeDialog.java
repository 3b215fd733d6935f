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

public class SetLocationHomeDialog extends DialogPreference {
	
	static final int WIFI_DISABLED       = 0;
	static final int WIFI_NOT_CONFIGURED = 1;
	static final int WIFI_CONFIGURED     = 2; 
	
	private int mCurrentState;	//might be  0 = wifi disabled 1 = wifi enabled but not configured 2= wifi configured
	
	View mView;
	
	Context ctx;
	private LocTrafficMediator mLocTraffic; 
	
	public SetLocationHomeDialog(Context context, AttributeSet paramAttributeSet) {
		super(context, paramAttributeSet);
		this.ctx = context;
		mLocTraffic = TMCoreMediator.getInstance().getLocTrafficMediator();
		setDialogState();
		setLayoutResource();
	}
	
	private void setDialogState(){
		WifiManager mWifiManager = ToolsApi.getWifimanager();
		if (mLocTraffic.isHOME()){
			setCurrentState(WIFI_CONFIGURED);
		}
		else if (mWifiManager.isWifiEnabled()){
			setCurrentState(WIFI_NOT_CONFIGURED);
		}
		else
			setCurrentState(WIFI_DISABLED);
	}
	
	private void setLayoutResource() {
		int state = getCurrentState(); 
		switch(state){
		case WIFI_DISABLED:
			setDialogLayoutResource( R.layout.dialog_settings_traffic_location_enable_network );
			break;
		case WIFI_NOT_CONFIGURED:
			setDialogLayoutResource( R.layout.dialog_settings_traffic_location_set_network );
			break;
		case WIFI_CONFIGURED:
			setDialogLayoutResource( R.layout.dialog_settings_traffic_location_view_network );;
			break;
		default:
			setDialogLayoutResource( R.layout.dialog_settings_traffic_location_enable_network );
		}
	}
	
	
	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		builder.setTitle("");
		builder.setPositiveButton(null, null);
		builder.setNegativeButton(null, null);
		super.onPrepareDialogBuilder(builder);
	}
	
	/**
	 * Stores the view and sets up texts and buttons for the current state
	 */
	@Override
	public void onBindDialogView(View view) {
		setCurrentView(view);
		setButtons(view);
		super.onBindDialogView(view);
	}
	
	/**
	 * Set up the action of the buttons regarding the content of the 
	 * dialog currently active 
	 */
	private void setButtons(View view){
		int state = getCurrentState(); 

		switch(state){
		case WIFI_DISABLED:
			setButtonsWifiDisabled(view);
			break;
		case WIFI_NOT_CONFIGURED:
			setTextWifiNotConfigured(view);
			setButtonsWifinotConfigured(view);
			break;
		case WIFI_CONFIGURED:
			setTextWifiConfigured(view);
			setButtonsWifiConfigured(view);
			break;
		default:
			setButtonsWifiDisabled(view);
		}
	}
	
	/**
	 * Set the buttons for the case WIFI is disabled
	 * @param view
	 */
	private void setButtonsWifiDisabled(View view){
		Button lOK = (Button) view.findViewById(R.id.info_ok);
		lOK.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				//get the current status and possibly update UI
				updateDialog();
				getDialog().dismiss();
			}
		});
	}
	
	/**
	 * Set the Text for the case WIFI not configured
	 * @param view
	 */
	private void setTextWifiNotConfigured(View view){
		TextView lTV = (TextView) view.findViewById(R.id.text2);
		lTV.setText( ctx.getResources().getStringArray(R.array.radioopt_loc_traffic)[1] );	
	}
	
	/**
	 * Set the buttons for the case WIFI not configured
	 * @param view
	 */
	private void setButtonsWifinotConfigured(View view){
		Button lOK = (Button) view.findViewById(R.id.info_ok);
		lOK.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				//set home WIFI and possibly update UI
				setHome();
				mLocTraffic.update();
				//update PREFERENCES
				LocalPreferences.updateLocationTrafficStateHome(2);
				//update dialog
				updateDialog();
				getDialog().dismiss();
			}
		});
		Button lCancel = (Button) view.findViewById(R.id.info_cancel);
		lCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			getDialog().dismiss();
			}
		});
	}
	
	/**
	 * Set the texts for the case WIFI configured
	 * @param view
	 */
	private void setTextWifiConfigured(View view){
		TextView lTitleHomeNetwork = (TextView) view.findViewById(R.id.title);
		lTitleHomeNetwork.setText(ctx.getString(R.string.radioopt_device_tabicon_location) + ": " + ctx.getResources().getStringArray(R.array.radioopt_loc_traffic)[1] );
		
		TextView lBSSIDHomeNetwork = (TextView) view.findViewById(R.id.text2);
		lBSSIDHomeNetwork.setText(mLocTraffic.getHOME());
		
		TextView lServingCellsHomeNetwork = (TextView) view.findViewById(R.id.text4);
		lServingCellsHomeNetwork.setText(Integer.valueOf(mLocTraffic.getHOME_ServingCells()).toString());
		
	}
	
	 /**
	 * Updates the current view
	 */
	public void updateTextWifiConfigured(){
		mLocTraffic.update();
		setTextWifiConfigured(getCurrentView());
	}
	
	/**
	 * Updates the current dialog. 
	 * 1 Updates the location traffic data
	 * 2 Updates the Dialog State and thus the LayoutResource
	 */
	public void updateDialog(){
		mLocTraffic.update();
		setDialogState();
		setLayoutResource();
	}
	
	/**
	 * Set the buttons for the case WIFI configured
	 * @param view
	 */
	private void setButtonsWifiConfigured(View view){
		Button lClearCounters = (Button) view.findViewById(R.id.clear_counters);
		lClearCounters.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				//clear HOME counters
				mLocTraffic.clearHOME();
				//update PREFERENCES
				LocalPreferences.updateLocationTrafficStateHome(1);
				//update dialog
				updateTextWifiConfigured();
				updateDialog();
			}
		});
		
		Button lClearThisBSSID = (Button) view.findViewById(R.id.clear_serving_cells);
		lClearThisBSSID.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				//clear HOME serving cells
				mLocTraffic.clearHOME_Cells();
				//refresh the shown values
				updateTextWifiConfigured();
				updateDialog();
			}
		});
	}
	
	/**
	 * Set the current WIFI as Home WIFI.
	 */
	void setHome() {

		// Get Access Point informations
		WifiManager lWifiManager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);		
		WifiInfo lWifiInfo = lWifiManager.getConnectionInfo();
		
		if (lWifiInfo != null){
			mLocTraffic.setHOME(lWifiInfo.getBSSID(), lWifiInfo.getSSID());
		}
	}
	
	/* Getter and Setter */
	private void setCurrentState(int state){
		mCurrentState = state;
	}
	
	private int getCurrentState(){
		return  mCurrentState;
	}
	
	private void setCurrentView(View view){
		mView = view;
	}
	
	private View getCurrentView(){
		return mView;
	}
}
