/*
 * Holds one entry of the trace list: cleansed and uncleansed received and sent byte counts, start
 * and stop times, network, display state, usage time and transfer count. Values are stored by
 * plain setters and read back mostly as display strings, with byte counts formatted by
 * Tools.ToDataUnitString and times by the two shared date formats. The duration and time getters
 * need StartTime and StopTime to be set first.
 */
package com.tm.tracing;

import com.tm.util.Tools;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * This object defines one element in the ListView of the class ViewTraceEntries
 * 
 */
public class ViewTraceEntries_ListElement
{
	/** Formats for the start date and the start/stop times */
	private static final SimpleDateFormat dfDate = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * Both formats are static, so every element shares the same two instances.
	 */
	private static final SimpleDateFormat dfTime = new SimpleDateFormat("HH:mm:ss");

	protected String Comment;
	private double RxBytes;
	private double RxBytesUncleansed;
	private double TxBytes;
	private double TxBytesUncleansed;
	private Date StartTime;
	private Date StopTime;
	protected String Network;
	private boolean cleansed;
	protected boolean displayOn;
	protected int UsageTime;
	protected int TransferCounter;
	protected boolean mergeProcessed;


	protected String getRxBytes()
	{
		return (Tools.ToDataUnitString(RxBytes));
	}

	/**
	 * Counts arrive as long but are stored in double fields.
	 */
	protected void setRxBytes(long _rxBytes)
	{
		this.RxBytes = _rxBytes;
	}

	protected String getRxBytesUncleansed()
	{
		return (Tools.ToDataUnitString(RxBytesUncleansed));
	}
	/**
	 * Returns the raw count rather than a formatted string, for use in calculations.
	 */
	protected double getRxBytesUncleansedD()
	{
		return (RxBytesUncleansed);
	}

	protected void setRxBytesUncleansed(long _rxBytesUncleansed)
	{
		this.RxBytesUncleansed = _rxBytesUncleansed;
	}

	protected String getTxBytes()
	{
		return (Tools.ToDataUnitString(TxBytes));
	}

	protected void setTxBytes(long _txBytes)
	{
		this.TxBytes = _txBytes;
	}

	protected String getTxBytesUncleansed()
	{
		return (Tools.ToDataUnitString(TxBytesUncleansed));
	}
	protected double getTxBytesUncleansedD()
	{
		return (TxBytesUncleansed);
	}

	protected void setTxBytesUncleansed(long _txBytesUncleansed)
	{
		this.TxBytesUncleansed = _txBytesUncleansed;
	}

	/**
	 * Stop minus start in milliseconds, e.g. 10:00:00 to 10:02:30 gives 150000; a StopTime before
	 * StartTime yields a negative value.
	 */
	protected long getDurationMillis()
	{
		return this.StopTime.getTime()-this.StartTime.getTime();
	}
	protected String getDuration()
	{
		return Tools.timeSpanToString(this.getDurationMillis(),false);
	}

	protected String getStartDate()
	{
		return dfDate.format(StartTime);
	}

	protected String getStartTime()
	{
		return dfTime.format(StartTime);
	}

	protected void setStartTime(Date startTime)
	{
		StartTime = startTime;
	}

	protected String getStopTime()
	{
		return dfTime.format(StopTime);
	}

	protected void setStopTime(Date stopTime)
	{
		StopTime = stopTime;
	}

	protected String getNetwork()
	{
		return Network;
	}

	protected void setNetwork(String network)
	{
		Network = network;
	}

	protected void setCleansed(boolean _cleansed)
	{
		cleansed = _cleansed;
	}

	protected boolean getCleansed()
	{
		return cleansed;
	}

	protected void setDisplayOn(boolean _displayOn)
	{
		displayOn = _displayOn;
	}

	/**
	 * Maps the flag to the short label disON or disOFF.
	 */
	protected String getDisplayOn()
	{
		String display;
		if(displayOn) {
			display = "disON";
		}
		else {
			display = "disOFF";
		}
		return display;
	}

	public String getUsageTime() {
		// UsageTime is scaled by 1000 into milliseconds, so it is treated as seconds: 90 becomes
		// 90000 before formatting.
		return Tools.timeSpanToString(this.UsageTime*1000,false);
	}

	public void setUsageTime(int usageTime) {
		UsageTime = usageTime;
	}

	public String getTransferCounter() {
		return String.valueOf(this.TransferCounter);
	}

	public void setTransferCounter(int transferCounter) {
		TransferCounter = transferCounter;
	}
}
