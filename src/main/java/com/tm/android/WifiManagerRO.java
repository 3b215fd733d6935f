/*
 * Implements IWifiManager by forwarding to the wrapped platform WifiManager.
 */
package com.tm.android;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.List;

public class WifiManagerRO implements IWifiManager {

	WifiManager mWifiManager;

	public WifiManagerRO(WifiManager _wifimanager) {
		mWifiManager = _wifimanager;

	}

	@Override
	public String getBSSID() {
		// Returns null when there is no wrapped manager or no connection info; the other methods
		// call the manager without such checks.
		String bssid = null;
		if (mWifiManager != null) {
			WifiInfo connectionInfo = mWifiManager.getConnectionInfo();
			if (connectionInfo != null) {
				bssid = connectionInfo.getBSSID();
			}
		}
		return bssid;
	}

	@Override
	public WifiInfo getConnectionInfo() {
		return mWifiManager.getConnectionInfo();
	}

	@Override
	public List<ScanResult> getScanResults() {
		return mWifiManager.getScanResults();
	}

	@Override
	public int getWifiState() {
		return mWifiManager.getWifiState();
	}
}
