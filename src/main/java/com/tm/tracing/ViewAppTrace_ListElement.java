package com.tm.tracing;

import com.tm.util.Tools;

/**
 * This object defines one element in the ListView of the class ViewAppTrace
 * 
 */

public class ViewAppTrace_ListElement
{
	/** Used for the differentiated display types: DETAILED / AGGREGATED */	
	protected enum Mode
	{
		DETAILED, 		// each View represents a single DataBlock
		AGGREGATED		// each View represents an aggregated Data Period 
						// (such as "last month", "last quarter", etc.)
	}
	
	/** Time periods an element can cover */	
	protected enum TimeSpan
	{
		TODAY,				// since 00:00h of todays date
		YESTERDAY,			// previous day, 00:00h to 23:59h
		CURRENTMONTH,		// since the first day of the month, 00:00h
		LASTMONTH,			// full previous month
		CURRENTQUARTER,		// since the beginning of the quarter, 00:00h
		LASTQUARTER			// full previous quarter
	}
	
	protected TimeSpan Timespan;
	long RxBytesMobile;
	long TxBytesMobile;
	
	long RxBytesWifi;
	long TxBytesWifi;
	
	private int ratioForegroundWifi;
	private int ratioForegroundMobile;
	
	/**
	 * Adds all four counters of the block to this element's running totals, so one element can sum
	 * many blocks. Adding the same block twice counts it twice.
	 */
	protected void addBytes(DataBlock _db)
	{
		this.RxBytesMobile 	+= _db.RxBytesMobile;
		this.TxBytesMobile 	+= _db.TxBytesMobile;
		this.RxBytesWifi 	+= _db.RxBytesWifi;
		this.TxBytesWifi 	+= _db.TxBytesWifi;
	}
	
	/**
	 * Adds the pair to either the mobile or the wifi counters, never both. False selects wifi.
	 */
	protected void addBytes(long _rxBytes, long _txBytes, boolean _isMobile) {
		if (_isMobile) {
			RxBytesMobile += _rxBytes;
			TxBytesMobile += _txBytes;
		}
		else {
			RxBytesWifi += _rxBytes;
			TxBytesWifi += _txBytes;
		}
	}
	
	public String getTotalBytesMobile() 	{ return Tools.ToDataUnitString(RxBytesMobile + TxBytesMobile); }
	/**
	 * The _d getters return the same raw byte sums as the String getters, widened to double
	 * instead of formatted by Tools.
	 */
	public double getTotalBytesMobile_d()  	{ return RxBytesMobile + TxBytesMobile; }
	
	public String getTotalBytesWifi() 		{ return Tools.ToDataUnitString(RxBytesWifi + TxBytesWifi); }
	public double getTotalBytesWifi_d() 	{ return RxBytesWifi + TxBytesWifi; }
	
	public String getRxBytesMobile() 		{ return Tools.ToDataUnitString(RxBytesMobile); }
	public double getRxBytesMobile_d() 		{ return RxBytesMobile; }
	public String getTxBytesMobile() 		{ return Tools.ToDataUnitString(TxBytesMobile); }
	public double getTxBytesMobile_d() 		{ return TxBytesMobile; }
	
	public String getRxBytesWifi() 			{ return Tools.ToDataUnitString(RxBytesWifi); }
	public double getRxBytesWifi_d() 		{ return RxBytesWifi; }
	public String getTxBytesWifi() 			{ return Tools.ToDataUnitString(TxBytesWifi); }
	public double getTxBytesWifi_d() 		{ return TxBytesWifi; }

	public int getRatioForegroundWifi() {
		return ratioForegroundWifi;
	}

	public void setRatioForegroundWifi(int ratioForegroundWifi) {
		this.ratioForegroundWifi = ratioForegroundWifi;
	}

	public int getRatioForegroundMobile() {
		return ratioForegroundMobile;
	}

	public void setRatioForegroundMobile(int ratioForegroundMobile) {
		this.ratioForegroundMobile = ratioForegroundMobile;
	}
	
	/**
	 * Returns the constant's name, e.g. "LASTMONTH". Timespan has no default, so it must be
	 * assigned before this is called.
	 */
	public String getTimeSpan(){
		return Timespan.name();
	}
}
