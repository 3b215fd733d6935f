/*
 * Forwards Wi-Fi connection changes to one process-wide callback. Once enableListener registers it
 * with the app context, the receiver reacts to RSSI and network-state broadcasts. For each, it
 * reads the current connection info from the WifiManager and passes it to the listener last set
 * through setOnVariableChangeListener.
 */
package com.tm.signal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.tm.monitoring.TMCoreMediator;
import com.tm.util.LOG;

public class WifiSignalStrengthMeter extends BroadcastReceiver {
	
    public static interface OnVariableChangeListener {
    	public void onVariableChange(WifiInfo wifiInfo);
    }	
	
	protected int mSignalStrength;
	Context mCtx = TMCoreMediator.getAppContext();
	final WifiManager mManager =(WifiManager)mCtx .getSystemService(Context.WIFI_SERVICE);
	
	protected String mSSID;                    
	protected String mBSSID;
	int mIpAddress;
	int mLinkSpeed;
	String mMACAddress;

	private static final String TAG = "RO.WifiSignalStrengthMeter";
	private static OnVariableChangeListener mOnVariableChangeListener;
	
	BroadcastReceiver mReceiver;
	
	@Override
	public void onReceive(Context context, Intent intent) {   
		try{
			// Scan-result broadcasts are registered too but fall through here, so they never reach
			// the callback.
			if(intent.getAction().equals(WifiManager.RSSI_CHANGED_ACTION) || 
					intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
				// Uses the manager's current connection info rather than the intent's extras, so
				// both actions deliver the same kind of data.
				WifiInfo info = mManager.getConnectionInfo();
				if(info != null) {
					WifiSignalStrengthMeter.this.signalStrengthChanged(info); 	
				}
			}
		}catch(Exception e) {
		   TMCoreMediator.getInstance().onException(e);
		}    	
    }
	
	public void signalStrengthChanged(WifiInfo info) {
		if(mOnVariableChangeListener != null) {
			mOnVariableChangeListener.onVariableChange(info);
		}
	}

	public void enableListener() {
		IntentFilter mFilter = new IntentFilter();
		mFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		mFilter.addAction(WifiManager.RSSI_CHANGED_ACTION);
		mFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		mCtx.registerReceiver(this, mFilter);
		LOG.dd(TAG, "Registered Wifi Signal Strength Listener ");
	}
	
	/**
	 * Calling this without a matching enableListener makes Android throw IllegalArgumentException.
	 */
	public void disableListener() {
		mCtx.unregisterReceiver(this);
		LOG.dd(TAG, "Deregistered Wifi Signal Strength Listener ");
	}
                    	
    /**
     * Shared by every instance; a null argument stops forwarding.
     */
    public static void setOnVariableChangeListener(OnVariableChangeListener onVariableChangeListener) {
        mOnVariableChangeListener = onVariableChangeListener;       
    }
	
}
