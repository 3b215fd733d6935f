/*
 * Collects traffic snapshots into an in-memory semicolon-separated table and uploads it through
 * the server helper. init must run before takeSnapshot or getSnapshotsCsv, because it creates the
 * shared static buffer, header list and date format. takeSnapshot records only between
 * startTracking and stopTracking. Each row holds a timestamp, the device-wide total and mobile
 * byte counters from TrafficStats, then one rx/tx pair per key read from the proc traffic counter.
 */
package com.tm.debug;

import android.content.Context;
import android.net.TrafficStats;
import android.os.Build;

import com.tm.device.ToolsDeviceTrafficCounter;
import com.tm.util.LOG;
import com.tm.util.ServerHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class UtilsDebugTrafficTest {
	private final static String TAG = UtilsDebugTrafficTest.class.getSimpleName();
	private static boolean bIsTracking = false; 

	private static StringBuilder csvBody;
	private static List<String> csvHeader;
	private static SimpleDateFormat theDateFormat; 
	
	public static void startTracking () {
		bIsTracking = true;
	}
	public static void stopTracking () {
		bIsTracking = false;		
	}
	
	public static boolean isTracking() {
		return bIsTracking; 
	}
	
	public static void init() {
		csvBody = new StringBuilder(20000);
		theDateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
		csvHeader = new ArrayList<String>();		
	}
	
	public static void takeSnapshot() {
		if (bIsTracking) {			
			// timestamp column
			csvBody.append(theDateFormat.format(new Date()));
			
			Map<String, ToolsDeviceTrafficCounter.RxTxTuple> m = ToolsDeviceTrafficCounter.getTrafficCounterFromProc();
			
			// get the traffic on the device 
			long totalRx = TrafficStats.getTotalRxBytes();
			long totalTx = TrafficStats.getTotalTxBytes();
			
			long mobileRx = TrafficStats.getMobileRxBytes();
			long mobileTx = TrafficStats.getMobileTxBytes();
			
			csvBody.append(";" + totalRx + ";" + totalTx + ";" + mobileRx + ";" + mobileTx); 
			String sLog = "t=" + (totalRx+totalTx) + " m=" +(mobileRx+mobileTx);
			
			// create the columns and the according data for the snapshot!
			for (String s : csvHeader) {
				if (m.containsKey(s)) {
					ToolsDeviceTrafficCounter.RxTxTuple rxtx = m.get(s);
					csvBody.append(";" + rxtx.rx + ";" + rxtx.tx);
					sLog += " " + s + "=" + (rxtx.rx+rxtx.tx);
				} else {
					// was measured before, so just put empty cells
					csvBody.append(";;");
				}
			}
			
			// check if additional column should be displayed!!
			Set<Map.Entry<String, ToolsDeviceTrafficCounter.RxTxTuple>> entries = m.entrySet(); 
			// A key seen for the first time is added to the header, and its values go at the end
			// of this row. Earlier rows are therefore shorter than the final header.
			for (Map.Entry<String, ToolsDeviceTrafficCounter.RxTxTuple> entry : entries) {
				String key = entry.getKey();
				if (!csvHeader.contains(key)) {
					csvHeader.add(key);
					ToolsDeviceTrafficCounter.RxTxTuple rxtx = entry.getValue();
					csvBody.append(";" + rxtx.rx + ";" + rxtx.tx);
				}				
			}
			
			LOG.ii(TAG, sLog);
			csvBody.append("\r\n");			
		}
	}
	
	public static String getSnapshotsCsv() {
		// header line
		String sHeader = "dtTimestamp;totalRx;totalTx;mobileRx;mobileTx";
		// The header is built at export time from every key seen so far, so it covers the widest
		// row.
		for (String s : csvHeader) {
			sHeader += ";" + s + " rx;" + s + " tx";
		}		
		sHeader += "\r\n" + csvBody.toString();		
		return sHeader;
	}
	
	public static void sendToServer(Context _ctx) {
		String sFileName = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		sFileName += ("_TrafficTraceIfx_" + Build.MANUFACTURER + "_" + Build.MODEL + ".csv");
 
		// The payload is the file name, a semicolon, then the whole CSV text.
		ServerHelper.sendToServer(sFileName + ";" + UtilsDebugTrafficTest.getSnapshotsCsv(), 103, 0, 5);
	} 
}
