/*
 * Accumulates, per signal level, the exposure time reported for it and remembers the timestamp of
 * the latest report. add sums into a map keyed by level. dump writes a readable listing, and
 * toSeverMesssage appends a compact braced form of the same map.
 */
package com.tm.signal;

import com.tm.util.ToolsApi2String;

import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class SignalExposureTime {
	private static final SimpleDateFormat df = new SimpleDateFormat("MM.dd.yyy HH:mm:ss");

	// signal level -> accumulated exposure time
	protected HashMap<Integer, Integer> SignalLevelExposureMap = new HashMap<Integer, Integer>(32);
	
	// >> inter dump times
	protected long dtlastSample;
	// << inter dump times
	
	public void add(int _signalLevel, int _exposureTime, long _timestamp) {
		// Adds to the running total for the level or starts it. For example add(20, 3, t1) then
		// add(20, 2, t2) leaves level 20 at 5 and the sample time at t2. The unit is whatever the
		// caller passes.
		Integer key = _signalLevel;
		Integer pTimeExposure = SignalLevelExposureMap.get(key);
		
		// Updated on every call, so it records the newest sample whatever its level.
		dtlastSample = _timestamp;
		
		if(pTimeExposure!=null) {
			int nNewTimeExposure = pTimeExposure.intValue() + _exposureTime;
			pTimeExposure = nNewTimeExposure;
			SignalLevelExposureMap.put(key, pTimeExposure);
		} else {
			pTimeExposure = new Integer(_exposureTime);
			SignalLevelExposureMap.put(_signalLevel, pTimeExposure);
		}
	}
	
	/**
	 * Prints a header with the last sample time, then one line per level, or "empty" when nothing
	 * was added.
	 */
	public void dump(PrintWriter _pw, String _indent) {
		Set<Map.Entry<Integer, Integer>> entries = SignalLevelExposureMap.entrySet(); 
		_pw.println(_indent + "; ; ; ;" + df.format(new Date(dtlastSample)));
		for(Iterator<Map.Entry<Integer, Integer>> it = entries.iterator(); it.hasNext();) {
			Map.Entry<Integer, Integer> entry = it.next();
			
			Integer key = entry.getKey();
			Integer pTimeExposure = entry.getValue();
			
			_pw.println(_indent + ToolsApi2String.GsmSignalStrength2String(pTimeExposure.intValue()) + ";" + entry.getKey().intValue() + ";" + key + ";");
		}
		
		if(entries.size()==0) {
			_pw.println(_indent + "empty");
		}
	}
	
	/**
	 * Produces "{time}Size{n}{" followed by one "{level|total}" per entry and a closing brace,
	 * e.g. Size{2}{{20|5}{25|3}}. Entry order follows HashMap iteration and is not fixed.
	 */
	public void toSeverMesssage(final StringBuilder _message) {
		Set<Integer> entries = SignalLevelExposureMap.keySet(); 
		
		_message.append("{" + df.format(new Date(dtlastSample))+ "}Size{" + entries.size() + "}{");
		if(entries!=null) {
			Iterator<Integer> it = entries.iterator();
			while(it !=null && it.hasNext() ) {
				Integer key = it.next();
				_message.append("{" + key.intValue() + "|" +String.valueOf(SignalLevelExposureMap.get(key)) + "}");
			}
		}
		_message.append("}");
	}
}
