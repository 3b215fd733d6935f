/*
 * Wi-Fi state, connection, scan and BSSID queries behind an interface that AndroidRE can replace.
 */
package com.tm.android;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;

import java.util.List;

public interface IWifiManager {

	int getWifiState();

	WifiInfo getConnectionInfo();

	List<ScanResult> getScanResults();

	String getBSSID();

}
