/*
 * Holds received and sent byte counters for mobile and wifi, adds to them per network, and formats
 * them for display.
 */
package com.tm.tracing;

import com.tm.util.LOG;
import com.tm.util.Tools;

public class DataBlock implements Cloneable {

	@Override
	public Object clone() {
		
		Object obj = null;
		try
		{
			// Makes a field-by-field copy; all counters are primitive longs, so the copy does not
			// share them with the original.
			obj = (Object)super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			LOG.ee(TAG, getClass().getSimpleName()+".clone() failed: "+e.getMessage());
		}
		return obj;
	}
	
	protected long RxBytesMobile = 0;
	protected long TxBytesMobile = 0;
	protected long RxBytesWifi = 0;
	protected long TxBytesWifi = 0;
	
	private static final String TAG = "RO.DataTrace";
	
	public DataBlock() {
		
	}
	public DataBlock(long _RxBytesMobile, long _TxBytesMobile, long _RxBytesWifi, long _TxBytesWifi) {
		RxBytesMobile = _RxBytesMobile;
		TxBytesMobile = _TxBytesMobile;
		RxBytesWifi = _RxBytesWifi;
		TxBytesWifi = _TxBytesWifi;
	}
	
	protected boolean hasData() {
		// True when any of the four counters is nonzero.
		return (RxBytesMobile != 0 || TxBytesMobile != 0 || RxBytesWifi != 0 || TxBytesWifi != 0) ? true : false;  
	}
	
	/**
	 * The flag picks the counter pair, e.g. addBytes(10, 5, false) raises wifi rx by 10 and wifi
	 * tx by 5.
	 */
	protected void addBytes(long _rxBytes, long _txBytes, boolean _isMobile) {
		if (_isMobile == true) {
			RxBytesMobile += _rxBytes;
			TxBytesMobile += _txBytes;
		} else {
			RxBytesWifi += _rxBytes;
			TxBytesWifi += _txBytes;
		}
	}
	
	@Override
	public String toString() {
		String rxW = Tools.ToDataUnitString(RxBytesWifi, Tools.Format.INTEGER);
		String txW = Tools.ToDataUnitString(TxBytesWifi, Tools.Format.INTEGER);
		String rxM = Tools.ToDataUnitString(RxBytesMobile, Tools.Format.INTEGER);
		String txM = Tools.ToDataUnitString(TxBytesMobile, Tools.Format.INTEGER);
		// Gives wifi rx/tx first, then mobile rx/tx, separated by two spaces.
		return rxW + "/" + txW + "  " + rxM + "/" + txM;
	}
	
}
