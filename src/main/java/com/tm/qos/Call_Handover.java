package com.tm.qos;

import com.tm.util.CellLocationContainer;

/**
 * Snapshot of one serving cell during a call; appendTo writes it as
 * H{operator#roaming#seconds|cell|signal|networkType|Type}, with roaming as 1 or 0, a null signal
 * left empty and a null operator written as null.
 */
public class Call_Handover {
	
	public static final int TYPE_IN_CALL = 1;
	/**
	 * Values for Type, the cell's phase: during the call or in post-processing; it defaults to 0.
	 */
	public static final int TYPE_POSTPROCESSING = 2;

	CellLocationContainer cell = new CellLocationContainer();
	String mNetworkOperator = null;
	boolean mRoaming = false;
	String signal = null;
	int timestamp = 0;
	int mNetworkType = 0;
	int Type = 0;
	
	@Override
	public String toString() {
		return "MCC/MNC: "+ this.mNetworkOperator + "Cell: " + cell.toString() + 
			" Signal: "+ this.signal +
			" Time[sec rel. to start]:" + this.timestamp + " NetworkType: " + this.mNetworkType;
	}
	
	public void appendTo(StringBuilder sb) {
		sb.append("H{");
		sb.append(this.mNetworkOperator);
		if (mRoaming)
			sb.append("#1#");
		else
			sb.append("#0#");
			
		sb.append(timestamp + "|");
		sb.append(cell.toString() + "|");
		if(this.signal!=null)
			sb.append(this.signal);
		
		sb.append("|" + mNetworkType);
		sb.append("|" + Type);
		sb.append("}");
	}
}
