/*
 * Records one call: a bit-packed mType holding direction, missed flag, result, multi-RAB and user
 * location, timing and byte counters, and an ordered list of Call_Handover cells that the
 * constructor starts, addHandover extends and replaceLast overwrites. Package code sets most
 * fields directly; append serializes the whole record into a tagged T{...} string with each
 * handover nested as H{...}.
 */
package com.tm.qos;

import com.tm.util.CellLocationContainer;
import com.tm.util.Tools;
import com.tm.util.ToolsApi;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;

public class Call_Entry implements Iterable<Call_Handover> {

	/**
	 * Bit layout of mType: bits 0-1 direction, bit 4 missed, bits 8-11 result code, bit 12
	 * multi-RAB, bits 16-17 user location set by setUserLoc.
	 */
	static final int IN = 0x0001;
	static final int OUT = 0x0002;
	static final int MISSED = 0x0010;

	static final int RESULT_TYPE_MASK = 0x0f00;
	static final int RESULT_TYPE_SUCCESSFUL = 0x0100;
	static final int RESULT_TYPE_DROPPED = 0x0200;
	static final int RESULT_TYPE_BLOCKED = 0x0300;
	static final int RESULT_TYPE_FAILED_ATTEMPT = 0x0400;

	static final int MRAB = 0x1000;

	static final int USER_INDOOR = 0x10000;
	static final int USER_OUTDOOR = 0x20000;
	
	CallLogEntry mLog;
	int mType = 0;
	int mDuration_int = 0;
	public int mDuration = 0;
	int mRingDuration = 0;
	long mTimestamp_OFFHOOK;
	long mTimestamp_RILALERT = -1;  // remark: Value "ZERO" is a valid time-stamp  
	long mTimestamp_RILCONNECT;
	long mTimestamp_HANGUP;
	int mlastServiceState;
	
	String mSignal_start = "";
	String mSignal_end  = "";
	String mDisconnect_Cause  = null;
	String mFail_Cause  = null;
	
	int rxBytes = 0;
	int txBytes = 0;	
	int wifiState;
	
	int rxBytesPOST = 0;
	int txBytesPOST = 0;
	
	ArrayList<Call_Handover> handovers = new ArrayList<Call_Handover>(3);
	
	StringBuilder wifi_scan_start = null;
	StringBuilder wifi_scan_end = null;
	public int mLastLocationState = 0;
	StringBuilder io_detection = null;
	
	/**
	 * The list starts with one handover holding the serving cell at call start.
	 */
	public Call_Entry(CellLocationContainer _servingcell, String _networkOperator, boolean _roaming, String _signal, int _timestamp, int _networkType, int _handoverType) {
		Call_Handover entry = new Call_Handover();		
		entry.cell.copy(_servingcell);
		entry.mNetworkOperator = _networkOperator;
		entry.mRoaming = _roaming;
		entry.signal = _signal;
		entry.timestamp = _timestamp;
		entry.mNetworkType = _networkType;
		entry.Type = _handoverType;
		
		handovers.add(entry);
	}

	public boolean isIN() {
		// Masks the two direction bits, so a value of 0 or 3 counts as neither IN nor OUT.
		return (mType & 0x0003) == IN;
	}

	public boolean isOUT() {
		return (mType & 0x0003) == OUT;
	}
	
	public boolean isMissed() {
		return (mType & 0x0010) == MISSED; 
	}

	public boolean isFailed() {
		// Compares the whole 0x0f00 field, so 0x0200 counts as failed and 0x0100 only as
		// successful; any other result code is neither.
		int h = mType & RESULT_TYPE_MASK;
		return h == RESULT_TYPE_DROPPED || h == RESULT_TYPE_BLOCKED || h == RESULT_TYPE_FAILED_ATTEMPT;
	}

	public boolean isSuccessful() {
		return (mType & RESULT_TYPE_MASK) == RESULT_TYPE_SUCCESSFUL;
	}

	public boolean isMRAB() {
		return (mType & MRAB) == MRAB;
	}

	public int getDuration() {
		return mDuration;
	}

	public long getTimestamp() {
		return mTimestamp_OFFHOOK;
	}

	public CallLogEntry getCallLog() {
		return mLog;
	}

	public void addHandover(CellLocationContainer _servingcell, String _networkOperator, boolean _roaming, String _signal, int _timestamp, int _networkType, int _handoverType) {
		Call_Handover entry = new Call_Handover();		
		entry.cell.copy(_servingcell);
		entry.mNetworkOperator = _networkOperator;
		entry.mRoaming = _roaming;
		entry.signal = _signal;
		entry.timestamp = _timestamp;
		entry.mNetworkType = _networkType;
		entry.Type = _handoverType;
		
		handovers.add(entry);		  
	}

	/**
	 * Overwrites the newest handover in place instead of adding one; does nothing if the list is
	 * empty.
	 */
	public void replaceLast(CellLocationContainer _servingcell, String _networkOperator, boolean _roaming, String _signal, int _timestamp, int _networkType, int _handoverType) {		
		int index = handovers.size() - 1;
		if (index >= 0) {
			Call_Handover entry = handovers.get(index);
			entry.cell.copy(_servingcell);
			entry.mNetworkOperator = _networkOperator;
			entry.mRoaming = _roaming;
			entry.signal = _signal;
			entry.timestamp = _timestamp;
			entry.mNetworkType = _networkType;
			entry.Type = _handoverType;		  
		}		
	}

	@Override
	public Iterator<Call_Handover> iterator() {
		return handovers.iterator();
	}

	/**
	 * Output order is fixed: header fields, signals, one H{...} per handover, timing, causes and
	 * optional blocks, closed by }; e.g. offhook at 1000 ms, connect at 4000 and hangup at 64000
	 * give CT{3000} and DCT{63000}.
	 */
	public void append(StringBuilder sb) {
	    
		sb.append("T{");
		sb.append("dt{" + Tools.timeToHex(mTimestamp_OFFHOOK) + "}");
		sb.append("ty{"+ mType +"}");
		sb.append("du{"+ mDuration +"}");
		sb.append("ra{"+ ToolsApi.isRILavail() +"}");
		sb.append("ss{"+ mlastServiceState +"}");
		// Ring duration is written only when positive.
		if (mRingDuration > 0)
			sb.append("dr{"+ mRingDuration +"}");
		sb.append(mSignal_start);
		sb.append(mSignal_end);		
		
		for(Call_Handover cell: this.handovers) 
			cell.appendTo(sb);
		
		// AL is the raw alert timestamp and stays -1 when no alert was recorded, since 0 is a
		// valid time.
		sb.append("AL{" + mTimestamp_RILALERT + "}");
		// CT uses the absolute difference, so a connect stamp earlier than offhook still gives a
		// positive value, while DCT keeps its sign.
		sb.append("CT{" + Math.abs(mTimestamp_RILCONNECT - mTimestamp_OFFHOOK) + "}");
		sb.append("DCT{" + (mTimestamp_HANGUP - mTimestamp_OFFHOOK) + "}");

		if(mDisconnect_Cause != null){
			sb.append("DC{"+ mDisconnect_Cause +"}");
		}
		if(mFail_Cause != null){
			sb.append("FC{"+ mFail_Cause +"}");
		}
		
		if (this.isMRAB())
			sb.append("MR{" + rxBytes + "#" + txBytes + "}");
		if (rxBytesPOST > 0 || txBytesPOST > 0)
			sb.append("BP{" + rxBytesPOST + "#" + txBytesPOST + "}");

		// Scan buffers are written only when longer than one character, prefixed s for start and e
		// for end.
		if(wifi_scan_start == null){
		} else if (wifi_scan_start.length() > 1){
			sb.append("s");
			sb.append(wifi_scan_start);
		}
		
		if(wifi_scan_end == null){
		} else if (wifi_scan_end.length() > 1){
			sb.append("e");
			sb.append(wifi_scan_end); 
		}
		
		sb.append("ws{" + wifiState + "}");

		if(io_detection != null) {
			sb.append(io_detection);
		}
		
		// The matched call-log record is added only when present and its timestamp is above 0.
		if (mLog != null && mLog.mTs > 0) {
			sb.append("cl{");
			sb.append(Tools.timeToHex(mLog.mTs));
			sb.append("#");
			sb.append(mLog.mNumber);
			sb.append("#");
			sb.append(mLog.mType);
			sb.append("#");
			sb.append(mLog.mDuration);
			sb.append("}");
		}
		
		sb.append("}");
	}

	public int compareTo(Delayed another) {
		return 0;
	}

	public long getDelay(TimeUnit unit) {
		return 0;
	}
	
	public int getState() {
		return mLastLocationState;
	}

	public void setUserLoc(boolean isIndoor) {
		// Clears earlier location bits (everything above 0xFFFF) before setting one, e.g. 0x10102
		// with false becomes 0x20102, so this call always leaves exactly one location flag.
		mType &= 0xFFFF;
		
		if (isIndoor)
			mType |= USER_INDOOR;
		else
			mType |= USER_OUTDOOR;
	}

	public boolean isUserIndoor() {
		return (mType & USER_INDOOR) == USER_INDOOR;
	}
	
	public boolean isUserOutoor() {
		return (mType & USER_OUTDOOR) == USER_OUTDOOR;
	}
}
