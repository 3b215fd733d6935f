/*
 * Telephony queries that AndroidRE hands out, so callers read operator, network type, roaming and
 * cell data through an exchangeable implementation.
 */
package com.tm.android;

import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;

public interface ITelephonyManager {

	String getNetworkOperator();

	String getSimOperator();

	String getSimMCC();
	
	String getNetworkMCC();
	
	int getDataState();

	int getNetworkType();

	boolean isNetworkRoaming();

	CellLocation getCellLocation();

	void listen(PhoneStateListener psl, int PhoneStateListener);

}
