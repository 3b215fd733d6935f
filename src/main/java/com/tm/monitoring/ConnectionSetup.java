/*
 * Mutable holder for one connection attempt's context: network, signal, Wi-Fi, battery, location,
 * cell, timing, display and HTTP result fields. Only some fields have accessors. The rest are
 * package-private and read or written directly by classes in this package.
 */
package com.tm.monitoring;

import com.tm.util.CellLocationContainer;

public final class ConnectionSetup {

	int networkType;
	int signalStrength;
	int delay;
	String networkOperator;
	StringBuilder wifiScan;
	int wifiState;
	StringBuilder batteryInfo;
	long geoLocation;
	String geoProvider;
	int geoAccuracy;
	/**
	 * Starts non-null, so getCell returns a usable container unless setCell replaces it with null.
	 */
	CellLocationContainer cell = new CellLocationContainer();
	long ts;
	int tzOffset;
	int totalDelay;
	boolean displayOn;
	StringBuilder qos;
	int length;
	int httpCode;
	int errorCode;
	String errorMsg;
	int accessTypePre;
	int accessTypePost;

	public long getTs() {
		return ts;
	}

	public void setTs(long ts) {
		this.ts = ts;
	}

	public CellLocationContainer getCell() {
		return cell;
	}

	public void setCell(CellLocationContainer cell) {
		this.cell = cell;
	}

	public int getSignalStrength() {
		return signalStrength;
	}

	public void setSignalStrength(int _signalStrength) {
		this.signalStrength = _signalStrength;
	}

	public int getNetworkType() {
		return networkType;
	}

	public void setNetworkType(int _networkType) {
		this.networkType = _networkType;
	}

	public String getNetworkOperator() {
		return networkOperator;
	}

	public void setNetworkOperator(String _networkOperator) {
		this.networkOperator = _networkOperator;
	}

	public int getDelay() {
		return delay;
	}

	public void setDelay(int _delay) {
		this.delay = _delay;
	}

	public long getGeoLocation() {
		return geoLocation;
	}

	public void setGeoLocation(long _geoLocation) {
		this.geoLocation = _geoLocation;
	}

}
