/*
 * Accumulates Wi-Fi and mobile receive and transmit byte totals, with -1 marking a direction that
 * has had no value since reset; the getters report that as 0.
 */
package com.tm.device;

public class TrafficCounter {
	public long wifiRxBytes;
	public long wifiTxBytes;
	public long cellRxBytes;
	public long cellTxBytes;

	public TrafficCounter() {
		reset();
	}

	public void reset() {
		wifiRxBytes = -1L;
		wifiTxBytes = -1L;
		cellRxBytes = -1L;
		cellTxBytes = -1L;
	}

	/**
	 * Negative deltas are ignored, and the first non-negative one replaces -1 instead of being
	 * added, e.g. after reset, addWifiBytes(100, -5) then addWifiBytes(20, 7) gives wifiRx 120 and
	 * wifiTx 7.
	 */
	public void addWifiBytes(long _deltaRx, long _deltaTx) {
		if (_deltaRx >= 0) {
			if (wifiRxBytes >= 0) wifiRxBytes += _deltaRx;
			else wifiRxBytes = _deltaRx;
		}
		if (_deltaTx >= 0) {
			if (wifiTxBytes >= 0) wifiTxBytes += _deltaTx;
			else wifiTxBytes = _deltaTx;
		}
	}

	public void addMobileBytes(long _deltaRx, long _deltaTx) {
		if (_deltaRx >= 0) {
			if (cellRxBytes >= 0) cellRxBytes += _deltaRx;
			else cellRxBytes = _deltaRx;
		}
		if (_deltaTx >= 0) {
			if (cellTxBytes >= 0) cellTxBytes += _deltaTx;
			else cellTxBytes = _deltaTx;
		}
	}

	public long getWifiRxBytes() {
		return wifiRxBytes >= 0 ? wifiRxBytes : 0L;
	}

	public long getWifiTxBytes() {
		return wifiTxBytes >= 0 ? wifiTxBytes : 0L;
	}

	public long getMobileRxBytes() {
		return cellRxBytes >= 0 ? cellRxBytes : 0L;
	}

	public long getMobileTxBytes() {
		return cellTxBytes >= 0 ? cellTxBytes : 0L;
	}

	public long getTotalRxBytes() {
		return getWifiRxBytes()+getMobileRxBytes();
	}

	public long getTotalTxBytes() {
		return getWifiTxBytes()+getMobileTxBytes();
	}
}
