/*
 * Implements ITelephonyManager by forwarding each call to a platform TelephonyManager, and adds
 * MCC extraction from the operator strings.
 */
package com.tm.android;

import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

public class TelephonyManagerRO implements ITelephonyManager {
	
	private final TelephonyManager mTelephonyManager;
	
	public TelephonyManagerRO(TelephonyManager _telephonymanager) {
		mTelephonyManager = _telephonymanager;
	}

	@Override
	public String getNetworkOperator() {		
		return  mTelephonyManager.getNetworkOperator();
	}
	
	@Override
	public String getSimOperator() {		
		return mTelephonyManager.getSimOperator();
	}
	
	@Override
	public String getSimMCC() {
		// The MCC is the first three characters of the operator code, so "12345" returns "123"; a
		// null or shorter string yields null instead of throwing.
		String result = mTelephonyManager.getSimOperator();
		if (result != null && result.length() >= 3) {
			result = result.substring(0,3);
		}else{
			result=null;
		}
		return result;
	}
	
	@Override
	public String getNetworkMCC() {
		// Same extraction as getSimMCC, applied to the registered network's operator code rather
		// than the SIM's.
		String result = mTelephonyManager.getNetworkOperator();
		if (result != null && result.length() >= 3) {
			result = result.substring(0,3);
		}else{
			result=null;
		}
		return result;
	}
	
	@Override
	public boolean isNetworkRoaming() {		
		return mTelephonyManager.isNetworkRoaming();
	}
	
	@Override
	public CellLocation getCellLocation() {		
		return mTelephonyManager.getCellLocation();
	}
	
	@Override
	public void listen(PhoneStateListener listener, int events) {
		// The int is passed through unchanged as the listener's event mask.
		mTelephonyManager.listen(listener, events);
		
	}
	
	@Override
	public int getDataState() {
		return mTelephonyManager.getDataState();
	}
	
	@Override
	public int getNetworkType() {
		return mTelephonyManager.getNetworkType();
	}
}
