/*
 * Shows either Wi-Fi or mobile network details with a live signal-strength graph, plus battery and
 * location info. onCreate decides once, from the active network, which mode applies. It hides the
 * other section, binds only that mode's text views and registers the matching meter listener, so
 * later code branches on wifiIsConnected and must not touch the other mode's views. Each meter
 * callback detects a handover by comparing the cell id or BSSID recorded at the last redraw with
 * the current one. It then folds the signal value into the shared stats array through
 * SignalStrengthGraph and redraws. Listeners are enabled in onStart and disabled in onStop and
 * onDestroy.
 */
package com.tm.device;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.telephony.CellLocation;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tm.gui.Footerbar;
import com.tm.gui.SignalStrengthGraph;
import com.tm.monitoring.BatteryInfo;
import com.tm.monitoring.TMCoreMediator;
import com.tm.signal.MobileSignalStrengthMeter;
import com.tm.signal.WifiSignalStrengthMeter;
import com.tm.util.LOG;
import com.tm.util.ToolsApi2String;
import com.tm.view.R;

/**
 * Gibt die gesammelten Informationen zum Device dar
 */
public class DeviceActivity extends Activity { 
	
	private static final String TAG = "RO.Device"; 
	
	// Gui Instance	
	private TelephonyManager myTelMgr;	
	/**
	 * Value views for mobile mode, bound in linkTextViewMobile, and for battery, bound in
	 * linkTextViewBattery. The mobile ones stay null in Wi-Fi mode.
	 */
	private TextView tvtxtOperator, tvtxtOperatorNum, tvtxtOperatorCellid,
			tvtxtOperatorCellidext, tvtxtOperatorLAC, tvtxtRoaming,
			tvtxtOperatorSelection, tvtxtLevel, tvtxtVoltage,
			tvtxtTemperature, tvtxtStatus, tvtxtTechnology, tvtxtPlugged,
			tvtxtHealth, tvtxtCDMALongitude, tvtxtCDMALatitude;
	
	/**
	 * Label views that the CDMA branch relabels or makes visible.
	 */
	private TextView tvsymbCId, tvsymbCIdext, tvsymbLAC,
			tvsymbCDMALongitude, tvsymbCDMALatitude;

	/**
	 * The Wi-Fi views are bound only in Wi-Fi mode; tvTitle is bound in both modes.
	 */
	TextView tvtxtSSID, tvtxtBSSID, tvtxtMAC, tvtxtIP, tvtxtSpeed, tvTitle; 

	// signal strength stuff 
	MobileSignalStrengthMeter mMobileSignalstrengthmeter;
	WifiSignalStrengthMeter mWifiSignalstrengthmeter;
	
	int nSignalStrength, nSignalStrengthPlain;
	WifiManager mWifiManager; 
	WifiInfo info;
	ServiceState state;
	/**
	 * Graph history, recreated as 50 zeros in onStart and replaced by each array the
	 * SignalStrengthGraph generators return.
	 */
	int[] stats;
	String strNetworkType;
	
	RelativeLayout viewgroup;
	/**
	 * Fixed in onCreate; selects the meter, views and listener that every later lifecycle method
	 * uses.
	 */
	boolean wifiIsConnected;	
	
	// for MOBILE network (handover detection)
	int nCurrentCId = 0, nNewCId = 0;
	/**
	 * nNewCId is written by each mobile redraw and copied to nCurrentCId at the next callback.
	 * bIsHandover flags a single sample and is cleared right after use.
	 */
	boolean bIsHandover = false;
	
	// for WIFI network (handover detection)
	String currentBSSID = "", newBSSID ="";
	
	/**
	 * Listener auf Änderungen des MobileSignalStrengthMeter
	 */
	private final MobileSignalStrengthMeter.OnVariableChangeListener onVariableMobileChangeListener = new MobileSignalStrengthMeter.OnVariableChangeListener() {
		
		@Override
		public void onVariableChange(int nSignalStrength,
				int nSignalStrengthPlain, String strNetworkType) {
			
			// nNewCId comes from the previous redraw, so a cell change is seen one callback later.
			// Because both ids start at 0, the first GSM cell id seen after start also counts as a
			// handover.
			if (DeviceActivity.this.nNewCId != DeviceActivity.this.nCurrentCId) {
				LOG.dd(TAG, "Handover from " + DeviceActivity.this.nCurrentCId + " to " + DeviceActivity.this.nNewCId);
				DeviceActivity.this.nCurrentCId = DeviceActivity.this.nNewCId;
				
				bIsHandover = true;
			}

			// The value is forced negative and then passed through Math.abs, so the graph always
			// gets a non-negative magnitude; 85 and -85 both reach it as 85.
			if (nSignalStrength > 0) {
				nSignalStrength = nSignalStrength * -1;
			}
			
			stats = SignalStrengthGraph.generateDataForMobileSignalStrength(stats, Math.abs(nSignalStrength),
						bIsHandover, DeviceActivity.this.nCurrentCId); 
			
			// Cleared after one sample so that only the point where the id changed is flagged.
			bIsHandover = false;
			getMobileNetworkViews(stats);
			
		}
	};
	
	/**
	 * Listener auf Änderungen des WifiSignalStrengthMeter
	 */
	private final WifiSignalStrengthMeter.OnVariableChangeListener onVariableWifiChangeListener = new WifiSignalStrengthMeter.OnVariableChangeListener() {
		
		@Override
		public void onVariableChange(android.net.wifi.WifiInfo _info) {
			
			// newBSSID is set in getWifiNetworkViews, so this compares against the BSSID shown at
			// the previous redraw. The first BSSID after start differs from the initial empty
			// string and counts as a handover.
			if (!DeviceActivity.this.newBSSID.equals(DeviceActivity.this.currentBSSID)) {
				LOG.dd(TAG, "Handover from " + DeviceActivity.this.currentBSSID + " to " + DeviceActivity.this.newBSSID);
				DeviceActivity.this.currentBSSID = DeviceActivity.this.newBSSID;
				bIsHandover = true;
			}

			// Same sign handling as the mobile listener; an RSSI of -60 reaches the graph as 60.
			int rssi = _info.getRssi();			
			if (rssi > 0) {
				rssi = rssi * -1;
			}

			stats = SignalStrengthGraph.generateDataForWifiSignalStrength(stats, Math.abs(rssi), bIsHandover);					
						
			bIsHandover = false;
			getWifiNetworkViews(stats, _info);
			
		}
	};
	

	/**
	 * Redraws the graph from stats and fills the operator and cell fields from the mediator's
	 * latest service state; with no service state only the graph changes. It also stores the GSM
	 * cell id in nNewCId, which the next callback compares.
	 */
	private void getMobileNetworkViews(int[] stats) {
		
		viewgroup = (RelativeLayout) findViewById(R.id.signalStrengthGraph);
	    
	    // A failure while clearing the old graph is swallowed so the new graph is still added.
	    try {
		    viewgroup.removeAllViews();
	    }    
	    catch (Exception e){
	    	//Signal Strength Graph konnte nicht gelöscht werden!
	    }
	    
	    viewgroup.addView(SignalStrengthGraph.getGraph(getApplicationContext(), stats));
		
		//get view for operator selection
		state = TMCoreMediator.getInstance().getLatestServiceState();
		if (state != null) {
			// Operator
			tvtxtOperator.setText(state.getOperatorAlphaLong());
			// Operatornumber
			tvtxtOperatorNum.setText(state.getOperatorNumeric());
			// Roaming
			String sVal;
			if (state.getRoaming())
				sVal = "yes";
			else
				sVal = "no";
			tvtxtRoaming.setText(sVal);
			// Operator Selection
			if (state.getIsManualSelection())
				sVal = "manual";
			else
				sVal = "automatic";
			tvtxtOperatorSelection.setText(sVal);
	
			// myTelMgr is set only in mobile mode, which is the only mode that reaches this
			// method.
			CellLocation cloc = myTelMgr.getCellLocation();
			int iVal;
			// Without a cell location, all three id fields show N/A.
			if (cloc == null) {
				tvtxtOperatorLAC.setText("N/A");
				tvtxtOperatorCellid.setText("N/A");
				tvtxtOperatorCellidext.setText("N/A");
			} else if (cloc instanceof GsmCellLocation) {
				GsmCellLocation gsm = (GsmCellLocation) cloc;
				// The cell id and extended id come from TMGsmCell. The extended id is written only
				// when non-negative; otherwise the field keeps its earlier text.
				TMGsmCell c = new TMGsmCell(cloc);
	
				tvtxtOperatorLAC.setText( String.valueOf(gsm.getLac()));
				tvtxtOperatorCellid.setText(String.valueOf(c.iCellId));
				
				nNewCId = c.iCellId;
				
				if (c.iCellIdExt >= 0) {
					tvtxtOperatorCellidext.setText(String.valueOf(c.iCellIdExt));
				}
	
			} else if (cloc instanceof CdmaCellLocation) {
				// For CDMA, the three id labels are renamed to base station, network and system
				// id, and the hidden latitude and longitude rows are shown.
				CdmaCellLocation cdma = (CdmaCellLocation) cloc;
	
				tvsymbLAC.setText(R.string.radioopt_device_view_wireless_BaseStationId);
				tvtxtOperatorLAC.setText(String.valueOf(cdma.getBaseStationId()));
	
				tvsymbCId.setText(R.string.radioopt_device_view_wireless_NetworkId);
				tvtxtOperatorCellid.setText(String.valueOf(cdma.getNetworkId()));
	
				tvsymbCIdext.setText(R.string.radioopt_device_view_wireless_SystemId);
				tvtxtOperatorCellidext.setText(String.valueOf(cdma.getSystemId()));
	
				sVal = getApplicationContext().getString(R.string.radioopt_general_unknown);
	
				// Integer.MAX_VALUE is treated as unavailable, in which case the localized unknown
				// text stays.
				iVal = cdma.getBaseStationLatitude();
				if (iVal != Integer.MAX_VALUE) {
					sVal = String.valueOf(iVal);
				}
				tvsymbCDMALatitude.setVisibility(View.VISIBLE);
				tvsymbCDMALatitude.setText(getApplicationContext().getString(R.string.radioopt_device_view_wireless_BaseStationLatitude));
				tvtxtCDMALatitude.setVisibility(View.VISIBLE);
				tvtxtCDMALatitude.setText(sVal);
	
				sVal = getApplicationContext().getString(R.string.radioopt_general_unknown);
				iVal = cdma.getBaseStationLongitude();
				if (iVal != Integer.MAX_VALUE) {
					sVal = String.valueOf(iVal);
				}
				tvsymbCDMALongitude.setVisibility(View.VISIBLE);
				tvsymbCDMALongitude.setText(getApplicationContext().getString(R.string.radioopt_device_view_wireless_BaseStationLongitude));
				tvtxtCDMALongitude.setVisibility(View.VISIBLE);
				tvtxtCDMALongitude.setText(sVal);
			}
		} 
	}

	/**
	 * Redraws the graph and fills the Wi-Fi fields from the given WifiInfo. Storing its BSSID in
	 * newBSSID provides the value the next Wi-Fi callback compares against.
	 */
	private void getWifiNetworkViews(int[] stats, WifiInfo info) {
		
		viewgroup = (RelativeLayout) findViewById(R.id.signalStrengthGraph);
	    
	    try {
		    viewgroup.removeAllViews();
	    }    
	    catch (Exception e){
	    	//Signal Strength Graph konnte nicht gelöscht werden!
	    }
	    
	    viewgroup.addView(SignalStrengthGraph.getGraph(getApplicationContext(), stats));

		//set SSID und BSSID
	    newBSSID = info.getBSSID();
		tvtxtSSID.setText(info.getSSID());
		tvtxtBSSID.setText(info.getBSSID());
		tvtxtMAC.setText(info.getMacAddress());
		
		String ipaddress = getIpAddress(info.getIpAddress()); 
		tvtxtIP.setText(ipaddress);
		
		String speed = String.valueOf(info.getLinkSpeed())+" Mbps"; 		
		tvtxtSpeed.setText(speed);
	}
	
	/**
	 * Formats the int lowest byte first, masking each shifted byte with 0xff so the sign bit does
	 * not leak in; 0x0100A8C0 becomes 192.168.0.1.
	 */
	private String getIpAddress(int ip)
	{
	    String ipString = String.format(
	            "%d.%d.%d.%d",
	            (ip & 0xff),
	            (ip >> 8 & 0xff),
	            (ip >> 16 & 0xff),
	            (ip >> 24 & 0xff));

	    return ipString;
	    
	}

	
	public void getLocationView() {
	    View root = findViewById(R.id.device_location);
	    DeviceLocation.getDeviceLocationView(root);
	}
	
	/**
	 * Fills the battery views from the mediator's BatteryInfo. A plugged value of 0 gets a fixed
	 * unplugged label instead of a lookup.
	 */
	public void getBatteryView() {
		BatteryInfo battery = TMCoreMediator.getInstance().getBatteryInfo();		
		
		
		tvtxtLevel.setText(String.valueOf(battery.getLevel()) + "%");
		tvtxtVoltage.setText(String.valueOf(battery.getVoltage()) + " V");
		tvtxtTemperature.setText(String.valueOf(battery.getTemperature()) + " °C");
		tvtxtTechnology.setText(battery.getTechnology());
		tvtxtStatus.setText(ToolsApi2String.BatteryState2String(battery.getStatus()));
		int plugged = battery.getPlugged();
		if (plugged != 0) { 
			tvtxtPlugged.setText(ToolsApi2String.BatteryPlugged2String(plugged));
		} else {
			tvtxtPlugged.setText("未插入");//("not connected");
		}
		tvtxtHealth.setText(ToolsApi2String.BatteryHealth2String(battery.getHealth()));
	} 

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, since window features cannot be requested once content
		// is set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_device);
		// Add footer bar
		Footerbar footerbar = Footerbar.getInstance(this);
		footerbar.addFooterbar();
		
		// Headline
		tvTitle = (TextView) findViewById(R.id.network_title);

		// check the type of current network
		wifiIsConnected = isWifiConnected();
		
		// The mode is chosen once here; a later network change does not switch this screen.
		if (wifiIsConnected) {
			
			//wifi
			String title = getString(R.string.radioopt_device_view_wireless_wireless_network)+" (Wifi)";
			tvTitle.setText(title);
			linkTextViewWifi();
			//set Wifi Listener
			mWifiSignalstrengthmeter = new WifiSignalStrengthMeter();
			// The listener is registered through a static setter on the meter class, while
			// listening is switched on per instance in onStart.
			WifiSignalStrengthMeter.setOnVariableChangeListener(onVariableWifiChangeListener); 
			
		} else {
			
			//mobile
			String title = getString(R.string.radioopt_device_view_wireless_wireless_network)+" (Mobile)";
			tvTitle.setText(title);
			linkTextViewMobile();
			//set Mobile Listener
			mMobileSignalstrengthmeter = new MobileSignalStrengthMeter();
			// In mobile mode the TelephonyManager is also fetched, because getMobileNetworkViews
			// reads the cell location from it.
			MobileSignalStrengthMeter.setOnVariableChangeListener(onVariableMobileChangeListener); 
			//myTel
	        myTelMgr = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		} 

		
		// Battery information
		linkTextViewBattery();

	} 
	
	// Battery
	private void linkTextViewBattery() {
		// Battery values
		tvtxtLevel = (TextView) findViewById(R.id.txtLevel);
		tvtxtVoltage = (TextView) findViewById(R.id.txtVoltage);
		tvtxtTemperature = (TextView) findViewById(R.id.txtTemperature);
		tvtxtTechnology = (TextView) findViewById(R.id.txtTechnology);
		tvtxtStatus = (TextView) findViewById(R.id.txtStatus);
		tvtxtPlugged = (TextView) findViewById(R.id.txtConnect);
		tvtxtHealth = (TextView) findViewById(R.id.txtHealth);
	}
	
	// WIFI
	private void linkTextViewWifi() { 
		
		// Hides the mobile section; mobile views are never bound in this mode.
		RelativeLayout mLayout =(RelativeLayout)findViewById(R.id.txtMobile);
		mLayout.setVisibility(View.GONE);
		
		tvtxtSSID = (TextView) findViewById(R.id.txtSSID);
		tvtxtBSSID = (TextView) findViewById(R.id.txtBSSID);
		tvtxtMAC = (TextView) findViewById(R.id.txtMAC);
		tvtxtIP = (TextView) findViewById(R.id.txtIp);
		tvtxtSpeed = (TextView) findViewById(R.id.txtSpeed);
	}
	
	// MOBILE
	private void linkTextViewMobile() {
		
		RelativeLayout mLayout =(RelativeLayout)findViewById(R.id.txtWifi);
		mLayout.setVisibility(View.GONE);
		
		tvtxtOperator = (TextView) findViewById(R.id.txtoperator);
		tvtxtOperatorNum = (TextView) findViewById(R.id.txtoperatornum);
		tvtxtRoaming = (TextView) findViewById(R.id.txtroaming);
		tvtxtOperatorSelection = (TextView) findViewById(R.id.txtoperator_selection);
		tvtxtOperatorLAC = (TextView) findViewById(R.id.txtlac);
		tvtxtOperatorCellid = (TextView) findViewById(R.id.txtcellId);
		tvtxtOperatorCellidext = (TextView) findViewById(R.id.txtcellIdext);
	
		tvsymbLAC = (TextView) findViewById(R.id.lac);
		tvsymbCId = (TextView) findViewById(R.id.cellId);
		tvsymbCIdext = (TextView) findViewById(R.id.cellIdext);
	
		tvsymbCDMALongitude = (TextView) findViewById(R.id.cdmaLon);
		tvsymbCDMALatitude = (TextView) findViewById(R.id.cdmaLat);
		tvtxtCDMALongitude = (TextView) findViewById(R.id.txtcdmaLon);
		tvtxtCDMALatitude = (TextView) findViewById(R.id.txtcdmaLat);
	}

	/**
	 * Check if the current network is wifi.
	 */
	private boolean isWifiConnected () {
		// True only when the active network is Wi-Fi and in the CONNECTED state. No active network
		// gives false, and so does a Wi-Fi link that is still connecting, which puts the screen in
		// mobile mode.
		boolean isConnected = false;
		
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo info = connectivityManager.getActiveNetworkInfo();
		
		if (info != null)
		{
			NetworkInfo.State newState=info.getState();
			
			if((info.getType() == ConnectivityManager.TYPE_WIFI) && (newState == NetworkInfo.State.CONNECTED))
			{
				isConnected = true;
			} 
		}  
		
		return isConnected;
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		try {
			// A fresh 50-slot history on each start, so the graph restarts empty when the activity
			// returns to the foreground. Any exception here, including from the first redraw, is
			// only logged.
			stats = new int[50];
			if (wifiIsConnected) {
				mWifiSignalstrengthmeter.enableListener();
				getWifiNetworkViews(stats, info);
			} else {
				mMobileSignalstrengthmeter.enableListener();
				getMobileNetworkViews(stats);			
			}
		} catch (Exception e) {
			LOG.dd(TAG, e.toString());
		}
		
	}
	@Override
	protected void onStop() { 
		super.onStop();
		// Exceptions are logged so that the stop continues; onDestroy repeats the same disable.
		try {
			if (wifiIsConnected) {
				mWifiSignalstrengthmeter.disableListener();
			} else {
				mMobileSignalstrengthmeter.disableListener();
			}
		} catch (Exception e) {
			LOG.dd(TAG, e.toString());
		}
	}
	@Override
	public void onResume() {
		super.onResume();
		// Battery and location are re-read on each resume instead of through a listener.
		getBatteryView();
		getLocationView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Disabling again here covers teardown; a failure is logged and does not stop onDestroy
		// from finishing.
		try {
			if (wifiIsConnected) {
				mWifiSignalstrengthmeter.disableListener();
			} else {
				mMobileSignalstrengthmeter.disableListener();
			}
		} catch (Exception e) {
			LOG.dd(TAG, e.toString());			
		}
		LOG.dd(TAG, getClass().getSimpleName() + ".onDestroy() " + "ended");
	}
}
