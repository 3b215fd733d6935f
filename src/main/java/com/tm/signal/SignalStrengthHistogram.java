/*
 * Builds a histogram of how long the device spent at each signal level, split by active data
 * network (mobile, wifi or none) and by serving cell, and counts arrivals in each cell. As a
 * PhoneStateListener it receives signal updates. Each update charges the seconds since the
 * previous one to the new reading, under a cell key from hashCurrentCell, using one
 * SignalExposureTime per cell. toSeverMesssage serialises all maps into a braced message, saves a
 * copy to a file and then clears everything, so each reported interval starts empty. Nothing
 * accumulates until startListener registers the listener.
 */
package com.tm.signal;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import com.tm.monitoring.TMCoreMediator;
import com.tm.tracing.Trace;
import com.tm.util.LOG;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class SignalStrengthHistogram extends PhoneStateListener {
	private final static String TAG = "RO.SignalStrength";
	private final static boolean bLog = false; 
	
	private final SimpleDateFormat df = new SimpleDateFormat("MM.dd.yyy HH:mm:ss.SSS");		
	
	/**
	 * Set only while clearHistogram runs; updates arriving meanwhile refresh the baseline but
	 * store nothing.
	 */
	protected boolean lock = false;
	/**
	 * Rejects an update that arrives while another is still being processed.
	 */
	protected boolean listener_lock = false;
	/**
	 * Zero means no baseline yet, so the next update only sets one instead of being charged.
	 */
	protected long dtSignalStrength_last = 0; // first dump has to be ignored!
	protected SignalStrength mSignalStrength_last = null;
	
	protected Date dtAggStart = new Date();
	
	/**
	 * Cell key of the last stored update; clearHistogram resets it to empty, so the first stored
	 * cell after a clear counts as new.
	 */
	protected String mLastCell = "";
	
	// SYSTEM SERVICES
	protected ConnectivityManager mConnectivityManager =  (ConnectivityManager) TMCoreMediator.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
	protected TelephonyManager mTelephonyManager = (TelephonyManager) TMCoreMediator.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);           
	
	// Trace
	protected Trace mTrace;
	
	/**
	 * Each map is keyed by the cell string from hashCurrentCell; a cell seen under several
	 * networks gets a separate entry in each.
	 */
	protected HashMap<String, SignalExposureTime> CellsMobile = new HashMap<String, SignalExposureTime>(10);
	protected HashMap<String, SignalExposureTime> CellsWifi = new HashMap<String, SignalExposureTime>(10);
	protected HashMap<String, SignalExposureTime> CellsOff = new HashMap<String, SignalExposureTime>(10);
	
	/**
	 * Counts how many times stored updates moved into each cell from a different one.
	 */
	protected HashMap<String, Integer> CellsNew = new HashMap<String, Integer>(10);
	
	public SignalStrengthHistogram() {
	}
	
	/**
	 * Resetting the baseline means the first update after start is never charged, so time spent
	 * not listening is not counted.
	 */
	private void openDump() {
		dtSignalStrength_last = 0;
		mSignalStrength_last = null;
	}
	
	/**
	 * Clearing here as well keeps a later restart from charging the whole stopped period.
	 */
	private void closeDump() {
		dtSignalStrength_last = 0;
		mSignalStrength_last = null;
	}
	

	public void startListener() {
		LOG.dd(TAG,"start listener");
		mTelephonyManager.listen(this, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
		openDump();
	}
	
	public void stopListener() {
		LOG.dd(TAG,"stop listener");
		mTelephonyManager.listen(this, PhoneStateListener.LISTEN_NONE);
		closeDump();
	}
	
	public long getLastSnapshotTime() {
    	return  dtSignalStrength_last;
    }
	
	public SignalStrength getLastSignalStrength() {
    	return  mSignalStrength_last;
	}
	
	public String getLastCell() {
    	return  mLastCell;
	}
	
	/**
	 * Time is charged to the level just received, not the previous one: with updates at 10 s
	 * (level 12) and 14 s (level 18), 4 s go to level 18. The level key is the GSM reading on GSM
	 * and the EVDO dBm value otherwise. Any exception is passed to TMCoreMediator, and the reentry
	 * flag is released in every case.
	 */
	@Override
	public void onSignalStrengthsChanged(SignalStrength _signalStrength) {
		long dtSignalStrength = System.currentTimeMillis();
		String network = "";
		if(!listener_lock && _signalStrength!=null) {
			try {
                listener_lock = true;
				int iSig;
				// Signal
				if (_signalStrength.isGsm()) {
					iSig = _signalStrength.getGsmSignalStrength();
				} else {
					iSig = _signalStrength.getEvdoDbm();
				}
				// Network: "mobile", "wifi" or "" when not connected
				NetworkInfo ni = mConnectivityManager.getActiveNetworkInfo();
                // Any other active type, or no active network, falls into the off bucket below.
                if ( ni != null && ni.getType() == ConnectivityManager.TYPE_MOBILE ) {
                    network = "mobile";
                } else if ( ni != null && ni.getType() == ConnectivityManager.TYPE_WIFI ){
                    network = "wifi";
                }
                // Store
				if(mSignalStrength_last != null // first only
						&& this.dtSignalStrength_last > 0 
						&& !this.lock) 
				{
					// The cell key is computed only when the update will be stored, since building
					// it queries the TelephonyManager.
					String hash = hashCurrentCell();
					// Whole seconds of the gap; the rest of a second is carried into the next gap
					// by moving the baseline back, so 2500 ms gives 2 s now and 500 ms later.
					int timedelta = (int) (dtSignalStrength - this.dtSignalStrength_last)/1000; // s
					
					if(network.equals("mobile")) {
						SignalExposureTime exposure = CellsMobile.get(hash);
						if(exposure == null) {
							exposure = new SignalExposureTime();
							exposure.add(iSig, timedelta, dtSignalStrength);
							CellsMobile.put(hash, exposure);
						} else {
							exposure.add(iSig, timedelta, dtSignalStrength);
						}
					} else if(network.equals("wifi")) {
						SignalExposureTime exposure = CellsWifi.get(hash);
						if(exposure == null) {
							exposure = new SignalExposureTime();
							exposure.add(iSig, timedelta, dtSignalStrength);
							CellsWifi.put(hash, exposure);
						} else {
							exposure.add(iSig, timedelta, dtSignalStrength);
						}
					} else { // "off"
						SignalExposureTime exposure = CellsOff.get(hash);
						if(exposure == null) {
							exposure = new SignalExposureTime();
							exposure.add(iSig, timedelta, dtSignalStrength);
							CellsOff.put(hash, exposure);
						} else {
							exposure.add(iSig, timedelta, dtSignalStrength);
						}
					}
					// Runs after the add calls, so each SignalExposureTime records the unadjusted
					// time as its last sample while only the stored baseline moves back.
					dtSignalStrength -= (dtSignalStrength - this.dtSignalStrength_last) % 1000;
					// Check for new cells
					if(!hash.equals(mLastCell))  {
						// For updates in cells A, A, B, A after a start, the first is only a
						// baseline; then A counts 1, B counts 1 and A counts 2.
						Integer count;
						if(CellsNew.containsKey(hash)) {
							count = CellsNew.get(hash);
							count++;
						} else {
							count = 1;
						}
						CellsNew.put(hash, count);
						mLastCell = hash;
					}
				}
				// Updated even when nothing was stored, so the next gap is measured from this
				// update.
				mSignalStrength_last = _signalStrength;
				dtSignalStrength_last = dtSignalStrength;
	
            } catch (Exception e) {
                TMCoreMediator.getInstance().onException(e);
            }
			finally {
                listener_lock = false;    
              }
		}
	}
	
	/**
	 * The key is the operator, then either LAC and CID for GSM or system, network and base station
	 * IDs for CDMA, each followed by ';', then 'r' when roaming and the numeric network type. For
	 * example operator 12345, LAC 100, CID 200 and type 3 give "12345;100;200;3", while an unknown
	 * location gives "12345;;;3".
	 */
	private String hashCurrentCell() {
		CellLocation _cell = mTelephonyManager.getCellLocation();
		StringBuilder sb = new StringBuilder();
		sb.append(mTelephonyManager.getNetworkOperator());
		sb.append(";");
			if(_cell != null && _cell instanceof GsmCellLocation) {
				GsmCellLocation cell = (GsmCellLocation) _cell;
				sb.append(cell.getLac());
				sb.append(";");
				sb.append(cell.getCid());
				sb.append(";");
			} else 	if(_cell != null && _cell instanceof CdmaCellLocation) {
				CdmaCellLocation cell = (CdmaCellLocation) _cell;
				sb.append(cell.getSystemId());
				sb.append(";");
				sb.append(cell.getNetworkId());
				sb.append(";");
				sb.append(cell.getBaseStationId());
				sb.append(";");
			} else {
				// unknown celltype
				sb.append(";;");
			}
		if(mTelephonyManager.isNetworkRoaming()) {
			sb.append("r");
		}
		sb.append(mTelephonyManager.getNetworkType());
		return sb.toString();
	}


	public void dbgDumpHistogram() {
	}
	
	 /**
	  * The lock flag makes updates skip storing while the maps are emptied; the aggregation start
	  * time restarts here.
	  */
	 protected void clearHistogram() {
		 lock = true;
		 CellsMobile.clear();
		 CellsWifi.clear();
		 CellsOff.clear();
		 CellsNew.clear();
		 mLastCell = "";
		 dtAggStart = new Date();
		 LOG.dd(TAG, "Cleared Signal Strength Histogram");
		 lock = false;
	 }
	 
	/**
	 * CellsNew is ignored because it only gains entries when one of the three maps does.
	 */
	private boolean noEntries() {
		return CellsMobile.isEmpty() && CellsWifi.isEmpty() && CellsOff.isEmpty();
	}
	 
	
	/**
	 * Appends nothing when all three exposure maps are empty. Otherwise it writes
	 * SIGNALHISTO{version{1.1}, then CellsMobile, CellsWifi, CellsOff and CellsNew, each as
	 * Name{Size{n}{...}} with one {{key}...} group per entry. It then saves the message to a file
	 * and clears the histogram, so a second call without new data adds nothing.
	 */
	public void toSeverMesssage(final StringBuilder _message) {
		if(!noEntries()) {
			_message.append("SIGNALHISTO{version{1.1}");
					Set<String> entries = CellsMobile.keySet();
					
					_message.append("CellsMobile{Size{" + entries.size() + "}{");
					if(entries!=null) {
						Iterator<String> mit = entries.iterator();
						while(mit !=null && mit.hasNext() ) {
							_message.append("{");
							String key = mit.next();
							_message.append("{" + key + "}");
							SignalExposureTime exposure = CellsMobile.get(key);
							exposure.toSeverMesssage(_message);
							_message.append("}");
						}
					}
					_message.append("}}");

					entries = CellsWifi.keySet(); 
					_message.append("CellsWifi{Size{" + entries.size() + "}{");
					if(entries!=null) {
						Iterator<String> mit = entries.iterator();
						while(mit !=null && mit.hasNext() ) {
							_message.append("{");
							String key = mit.next();
							_message.append("{" + key + "}");
							SignalExposureTime exposure = CellsWifi.get(key);
							exposure.toSeverMesssage(_message);
							_message.append("}");
						}			
					}
					_message.append("}}");
					
					entries = CellsOff.keySet();
					_message.append("CellsOff{Size{" + entries.size() + "}{");
					if(entries!=null) {
						Iterator<String> mit = entries.iterator();
						while(mit !=null && mit.hasNext() ) {
							_message.append("{");
							String key = mit.next();
							_message.append("{" + key + "}");
							SignalExposureTime exposure = CellsOff.get(key);
							exposure.toSeverMesssage(_message);
							_message.append("}");
						}			
					}
					_message.append("}}");
					
				
				entries = CellsNew.keySet();
				_message.append("CellsNew{Size{" + entries.size() + "}{");
				if(entries!=null) {
					Iterator<String> nit = entries.iterator();
					while(nit !=null && nit.hasNext() ) {
						_message.append("{");
						String key = nit.next();
						_message.append("{" + key + "}");
						Integer count = CellsNew.get(key);
						_message.append("{" + count + "}");
						_message.append("}");
					}			
				}
				_message.append("}}");
			_message.append("}");
			storeServerMessage(_message);
			this.clearHistogram();
		}
	}
	
	/**
	 * Writes the whole message to a new file named with the current time to the second,
	 * overwriting any file written in the same second. If the file cannot be opened, the message
	 * is not saved and the method returns quietly; a close failure is only logged.
	 */
	public static void storeServerMessage(final StringBuilder _message) {
		String strSignalMapFile;
		 // Store in seperate file

		Date dumptime = new Date();
		FileOutputStream stream1; 
		PrintWriter pw;

		try {
			SimpleDateFormat  df = new SimpleDateFormat("ddMMyyy_HH_mm_ss");
			strSignalMapFile = "/sdcard/rotm/signalstrength_map_toserver_" + df.format(dumptime) + ".csv";
			stream1 = new FileOutputStream(new File(strSignalMapFile), false);
			pw = new PrintWriter(stream1);
			LOG.dd(TAG ,"Opened signal map to server dump file ");
		} catch (FileNotFoundException e) {
			pw = null;
			LOG.dd(TAG ,"Could not open signal map to server dump file ");
			return;
		}
		
		 pw.print(_message);
		 pw.flush();
		

		 try {
			stream1.close();
			stream1 = null;
			LOG.dd(TAG ,"Closed signal map to server dump file");
		} catch (IOException e) {
			pw = null;
			LOG.dd(TAG ,"Could not close signal map to server dump file");
			return;
		}		
	}
}
