/*
 * Turns mobile service losses into compact text tickets. onCellLocationChanged keeps the last
 * valid cell, operator code and roaming flag. onServiceStateChanged compares each new state with
 * the previous one and appends tickets to a shared buffer, either at once or through a handler
 * message delayed ten seconds. A delayed ticket gets its cell block only when handleMessage runs.
 * When a message asks for a flush, handleMessage passes the whole buffer to TMCoreMediator under
 * the "Ser" tag and then empties it.
 */
package com.tm.qos;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.telephony.CellLocation;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import com.tm.monitoring.TMCoreMediator;
import com.tm.monitoring.TMMessage;
import com.tm.util.CellLocationContainer;
import com.tm.util.Tools;
import com.tm.wifi.Wifi;

public class FSLoss implements TMMessage, Handler.Callback {
	private static final String TAG = "RO.FSLoss";
	private static final long INCIDENT_TICKET_DURATION_MS 	= 1000*60*3;	// 3 min
	/**
	 * Minimum outage length, in elapsed-realtime milliseconds, for a recovery to be reported as an
	 * "FS" ticket.
	 */
	private static final long TICKET_DURATION_MS 			= 1000*60*2;	// 2 min
	
	private final String header = "v{1}";
	/**
	 * No ServiceState constant has this value, so after a reset no transition branch can match
	 * until a real state has been recorded.
	 */
	private static final int INIT_STATE 				= -1;
	private final TelephonyManager mTm;
	private final Wifi mWifi;
	
	private static final int APPEND_CELL = 1;
	private static final int APPEND_CELL_AND_FLUSH = 2;
	private Handler mHandler;
	/**
	 * Holds pending tickets until a flush. Written by addTicket and handleMessage, and emptied by
	 * a flush or after a short outage.
	 */
	private StringBuilder Storage;
	private CellLocationContainer lastcell;
	private long lastcell_timestamp;
	private long FSLoss_timestamp;
	private String mccmnc;
	private boolean roaming;
	

	public FSLoss(Wifi _wifi) {
		mTm = (TelephonyManager) TMCoreMediator.getAppContext()
				.getSystemService(Context.TELEPHONY_SERVICE);

		mWifi = _wifi;
		mHandler = new Handler(this);
		Storage = new StringBuilder(500*2);
		lastcell = new CellLocationContainer();

	}
	
	/**
	 * Writes one complete ticket: the tag, the current wall time in hex, a c{} block, then the
	 * Wi-Fi scan if there is one. The c{} block holds the operator, the roaming flag as 1 or 0,
	 * the hex time of the last cell fix, the cell and the network type.
	 */
	private void addTicket(StringBuilder _storage, String _tag){
		_storage.append(_tag + "{");
		_storage.append("dt{"+Tools.timeToHex(System.currentTimeMillis())+"}");
		_storage.append("c{");
		_storage.append(mccmnc+"|");
		if(roaming){
			_storage.append("1|");
		} else {
			_storage.append("0|");
		}
		_storage.append(Tools.timeToHex(lastcell_timestamp)+"|");
		_storage.append(lastcell.toString()+"|");
		_storage.append(mTm.getNetworkType());
		_storage.append("}");
		StringBuilder wifiscan = mWifi.getWifi();
		if(wifiscan != null){
			_storage.append(wifiscan);
		}
		_storage.append("}");
		
	}
	
	/**
	 * Writes the head of the ticket now and leaves the cell block to handleMessage ten seconds
	 * later, so a cell update arriving after the state change is included. arg1 carries the flush
	 * flag, and what lets pending messages be removed by kind.
	 */
	private void addTicket_delayed(String _tag, boolean _flush){
		StringBuilder storage = new StringBuilder();
		storage.append(_tag + "{");
		storage.append("dt{"+Tools.timeToHex(System.currentTimeMillis())+"}");
		StringBuilder wifiscan = mWifi.getWifi();
		if(wifiscan != null){
			storage.append(wifiscan);
		}
		// arg1 == 1 requests a flush once the cell info has been appended
		Message msg = null;
		if(_flush){ 
			msg = Message.obtain(mHandler, APPEND_CELL_AND_FLUSH, 1 , 0, storage );
		} else { 
			msg = Message.obtain(mHandler, APPEND_CELL,    0, 0, storage );
		}
		mHandler.sendMessageDelayed(msg, 10*1000L);	
	}
	
	
	
	/**
	 * Starts at 0, the value of STATE_IN_SERVICE, so the first out-of-service report after
	 * construction already yields an FSL ticket.
	 */
	int mlast_ServiceState;
	/**
	 * Outage start time, set only when the phone leaves STATE_IN_SERVICE.
	 */
	long mlast_timeStamp;
	public void onServiceStateChanged(ServiceState _serviceState) {
		// Without a ready SIM, no ticket is made and the sequence restarts.
		if(mTm.getSimState() != TelephonyManager.SIM_STATE_READY){ 
			mlast_ServiceState 	= INIT_STATE;
			return;
		}
		
		
		if(_serviceState.getState() == ServiceState.STATE_OUT_OF_SERVICE 	&& mlast_ServiceState == ServiceState.STATE_IN_SERVICE  ){
			mlast_timeStamp = SystemClock.elapsedRealtime();
			addTicket(Storage, "FSL");
		} else if(_serviceState.getState() == ServiceState.STATE_EMERGENCY_ONLY 		&& mlast_ServiceState == ServiceState.STATE_OUT_OF_SERVICE    ){
			// mlast_timeStamp is left unchanged here, so the outage is still timed from the first
			// drop.
			addTicket_delayed("LNS", false);
		} else if(_serviceState.getState() == ServiceState.STATE_OUT_OF_SERVICE 		&& mlast_ServiceState == ServiceState.STATE_EMERGENCY_ONLY  ){
			addTicket(Storage, "FSL");
		} else if(_serviceState.getState() == ServiceState.STATE_EMERGENCY_ONLY 		&& mlast_ServiceState == ServiceState.STATE_IN_SERVICE    ){
			addTicket(Storage, "LNS");
			mlast_timeStamp = SystemClock.elapsedRealtime();
		} else if(_serviceState.getState() == ServiceState.STATE_IN_SERVICE 		&& (mlast_ServiceState == ServiceState.STATE_OUT_OF_SERVICE || mlast_ServiceState == ServiceState.STATE_EMERGENCY_ONLY)){
			// only report outages lasting longer than the ticket duration, drop shorter ones
			if(SystemClock.elapsedRealtime() - mlast_timeStamp > TICKET_DURATION_MS){
				// Example: drop at 1,000,000 ms and recovery at 1,150,000 ms gives 150,000 >
				// 120,000, so a flushing FS ticket is queued. Recovery at 1,100,000 ms gives
				// 100,000, so the else branch runs.
				addTicket_delayed("FS", true);
			} else {
				// Drops the buffered tickets of the short outage and any queued LNS message, so it
				// cannot write into the buffer after it is cleared.
				Storage.delete(0, Storage.length());
				mHandler.removeMessages(APPEND_CELL);
			}
		}
		mlast_ServiceState 	= _serviceState.getState();
	}

	public void onCellLocationChanged(CellLocation _location, String _mccmnc, boolean _roaming) {
		if(_location != null && _location instanceof GsmCellLocation){
			GsmCellLocation cell = (GsmCellLocation) _location;
			// Non-positive ids count as no fix. The previous cell, operator and roaming flag are
			// kept.
			if(cell.getCid() > 0 || cell.getLac() > 0){
				lastcell.setCellLocation( cell);
				mccmnc 			= _mccmnc;
				roaming  		= _roaming;
				lastcell_timestamp = System.currentTimeMillis();
			}
		} else if(_location != null && _location instanceof CdmaCellLocation){
			CdmaCellLocation cell = (CdmaCellLocation) _location;
			if(cell.getBaseStationId() > 0 || cell.getNetworkId() > 0 || cell.getSystemId() > 0){
				lastcell.setCellLocation(cell);
				mccmnc 			= _mccmnc;
				roaming  		= _roaming;
				lastcell_timestamp = System.currentTimeMillis();
			}
			
		}
	}
	
	
	@Override
	public String getTag() {
        return "Ser"; 
	}


	@Override
	public TMMessage.CallBack getCallBack() {
		return null;
	}
	
	@Override
	public String getHeader() {
		return header;
	}
	
	@Override
	public boolean handleMessage(Message msg) {
		// Both message kinds follow the same path. The flush is decided by arg1, not by what.
		switch(msg.what) {
		case APPEND_CELL_AND_FLUSH:
		case APPEND_CELL:
			StringBuilder temp = (StringBuilder) msg.obj;
			temp.append("c{");
			temp.append(mccmnc+"|");
			if(roaming){
				temp.append("1|");
			} else {
				temp.append("0|");
			}
			temp.append(Tools.timeToHex(lastcell_timestamp)+"|");
			temp.append(lastcell.toString()+"|");
			temp.append(mTm.getNetworkType());
			temp.append("}");
			// Closes the brace opened by the tag in addTicket_delayed.
			temp.append("}");
			Storage.append(temp);
			if(msg.arg1 == 1) { 
				TMCoreMediator.getInstance().store(this.getTag(), Storage.toString());
				Storage.delete(0, Storage.length());
			}
			break;
		}
		return false;
	}
	
}
