/*
 * Holds received and sent byte counts for mobile and Wi-Fi, used as one day's traffic or as a
 * running sum.
 */
package com.tm.tracing;

public class Traffic_Entry
{
	public long	 mobileRxBytes	= 0;
	public long	 mobileTxBytes	= 0;
	public long	 wifiRxBytes	= 0;
	public long	 wifiTxBytes	= 0;
	
	public void copy(Traffic_Entry _copy){
		this.mobileRxBytes = _copy.mobileRxBytes;
		this.mobileTxBytes = _copy.mobileTxBytes;
		this.wifiRxBytes = _copy.wifiRxBytes;
		this.wifiTxBytes = _copy.wifiTxBytes;
	}
	
	/**
	 * Adds each counter of the given entry into this one.
	 */
	public void addDelta(Traffic_Entry _delta){
		mobileRxBytes += _delta.mobileRxBytes;
		mobileTxBytes += _delta.mobileTxBytes;
		wifiRxBytes += _delta.wifiRxBytes;
		wifiTxBytes += _delta.wifiTxBytes;
	}
}
