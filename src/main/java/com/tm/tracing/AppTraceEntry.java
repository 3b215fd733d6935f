/*
 * Records one span of an app's network traffic: its start and stop times, the bytes it received
 * and sent, the counter readings at stop, and whether it ran on mobile with the display on.
 * mergeWith folds a later span into this one, summing the counts and keeping the later stop
 * values. Cleansing scales the counts down by a ratio but keeps the originals, so dropped bytes
 * can be reported once the cleansed flag is set. The network, display and cleansed flags pack into
 * a type id from 0 to 7, which getType reads and the restoring constructor unpacks. The period
 * checks place the start time in a monthly or weekly window.
 */
package com.tm.tracing;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class AppTraceEntry {
	
	long start, stop;
	
	long countRxBytes;
	long countTxBytes;

	/**
	 * Set at creation and replaced by the merged-in entry's values, so after merging they hold the
	 * latest span's readings.
	 */
	long stopRxBytes;
	long stopTxBytes;

	/**
	 * The counts as they were before cleanseRx or cleanseTx scaled them; getDropped* subtracts the
	 * scaled count from these, and mergeWith sums them.
	 */
	long rxBytesUncleansed;
	long txBytesUncleansed;

	boolean isCleansed;
	boolean isNotMergeable;
	long usagetime;
	
	public CharSequence DLogString = null;
	
	int transferCounter;
	boolean lastTransfer;
	
	// State
	boolean isMobile;
	boolean displayOn;

	private AppTraceEntry() {

	}
	
	/**
	 * Starts a mergeable entry at a single instant with zero counted bytes; the counter values
	 * passed in become its stop readings.
	 */
	public AppTraceEntry(long _startstop, long _stopRxBytes, long _stopTxBytes, boolean _isMobile, boolean _displayOn){
		start = stop = _startstop;
		countTxBytes = countRxBytes = 0;
		stopRxBytes = _stopRxBytes;
		stopTxBytes = _stopTxBytes;
		isMobile = _isMobile;
		isCleansed = false;
		displayOn = _displayOn;
		isNotMergeable = false;
		usagetime = 0;
		transferCounter = 0;
		lastTransfer = false;
	}
	
	/**
	 * Rebuilds an entry from stored values and marks it not mergeable. In the type id, cleansed
	 * adds 4, mobile adds 2 and display off adds 1, so 7 means mobile, display off and cleansed.
	 * Any id outside 0 to 7 yields the flags of 6.
	 */
	public AppTraceEntry(long _start, long _stop, long _sumRxBytes, long _stopRxBytes, long _sumTxBytes, long _stopTxBytes, int _typeId, long _usageTime, int _transferCounter, boolean _lastTransfer){
		start = _start;
		stop = _stop;
		countRxBytes = _sumRxBytes;
		stopRxBytes = _stopRxBytes;
		countTxBytes =_sumTxBytes;
		stopTxBytes = _stopTxBytes;
		rxBytesUncleansed = 0;
		txBytesUncleansed = 0;
		isNotMergeable = true;
		usagetime = _usageTime;
		transferCounter = _transferCounter;
		lastTransfer = _lastTransfer;
		switch(_typeId){
			case 0:
				isMobile = false;
				displayOn = true;
				isCleansed = false;
				break;
			case 1:
				isMobile = false;
				displayOn = false;
				isCleansed = false;
				break;
			case 2:
				isMobile = true;
				displayOn = true;
				isCleansed = false;
				break;
			case 3:
				isMobile = true;
				displayOn = false;
				isCleansed = false;
				break;
			case 4:
				isMobile = false;
				displayOn = true;
				isCleansed = true;
				break;
			case 5:
				isMobile = false;
				displayOn = false;
				isCleansed = true;
				break;
			case 6:
				isMobile = true;
				displayOn = true;
				isCleansed = true;
				break;
			case 7:
				isMobile = true;
				displayOn = false;
				isCleansed = true;
				break;
			default:
				isMobile = true;
				displayOn = true;
				isCleansed = true;
				break;
		}
		DLogString = "";
	}
	

	/**
	 * Copies every field into an entry made by the empty private constructor. DLogString is copied
	 * by reference, so both entries share the same CharSequence.
	 */
	public AppTraceEntry duplicate() {
		AppTraceEntry entry = new AppTraceEntry();
		entry.countRxBytes = countRxBytes;
		entry.countTxBytes = countTxBytes;
		entry.displayOn = displayOn;
		entry.DLogString = DLogString;
		entry.isCleansed = isCleansed;
		entry.isMobile = isMobile;
		entry.isNotMergeable = isNotMergeable;
		entry.lastTransfer = lastTransfer;
		entry.rxBytesUncleansed = rxBytesUncleansed;
		entry.start = start;
		entry.stop = stop;
		entry.stopRxBytes = stopRxBytes;
		entry.stopTxBytes = stopTxBytes;
		entry.transferCounter = transferCounter;
		entry.txBytesUncleansed = txBytesUncleansed;
		entry.usagetime = usagetime;
		return entry;
	}
	
	/**
	 * Reverses the id mapping of the restoring constructor; for example Wi-Fi, display off and not
	 * cleansed gives 1.
	 */
	public int getType() {
		if(isMobile && displayOn && !isCleansed)
			return 2;
		else if(isMobile && !displayOn && !isCleansed)
			return 3;
		else if(!isMobile && displayOn && !isCleansed)
			return 0;
		else if(!isMobile && !displayOn && !isCleansed)
			return 1;
		else if(isMobile && displayOn && isCleansed)
			return 6;
		else if(isMobile && !displayOn && isCleansed)
			return 7;
		else if(!isMobile && displayOn && isCleansed)
			return 4;
		else if(!isMobile && !displayOn && isCleansed)
			return 5;
		else
			return 0;
	}
	
	/**
	 * Orders ascending by clamped received plus sent bytes; for example 300 against 500 gives -1.
	 */
	int compareTo(AppTraceEntry other) {
		long value = getDeltaRxBytes() + getDeltaTxBytes();
		long otherValue = other.getDeltaRxBytes() + other.getDeltaTxBytes();
		return value > otherValue ? 1 : value == otherValue ? 0 : -1;
	}
	
	int compareToRX(AppTraceEntry other) {
		long value = getDeltaRxBytes();
		long otherValue = other.getDeltaRxBytes();
		return value > otherValue ? 1 : value == otherValue ? 0 : -1;
	}
	
	int compareToTX(AppTraceEntry other) {
		long value = getDeltaTxBytes();
		long otherValue = other.getDeltaTxBytes();
		return value > otherValue ? 1 : value == otherValue ? 0 : -1;
	}
	
	/**
	 * Negative counts read as zero, so the comparisons and AppTraceSummary.addBytes never see a
	 * negative delta.
	 */
	long getDeltaRxBytes() {
		return countRxBytes > 0 ? countRxBytes : 0;
	}

	long getDeltaTxBytes() {
		return countTxBytes > 0 ? countTxBytes : 0;
	}
	
	/**
	 * Returns nonzero only after cleanseRx has run and the cleansed flag is set. For example, 1000
	 * counted with ratio 4 leaves 250, so 750 are dropped.
	 */
	long getDroppedRxBytes() {
		return isCleansed && rxBytesUncleansed > 0 ? rxBytesUncleansed - countRxBytes : 0;
	}
	
	long getDroppedTxBytes() {
		return isCleansed && txBytesUncleansed > 0 ? txBytesUncleansed - countTxBytes : 0;		
	}
	
	boolean didConsumeData() {
		return (countTxBytes > 0 || countRxBytes > 0);		
	}
	
	GregorianCalendar getRelevantDate(GregorianCalendar _calendar) {
		_calendar.setTimeInMillis(start);
		return _calendar;
	}
	
	/**
	 * Overwrites and returns the given calendar. Days before the start day belong to the previous
	 * month: with start day 15, a span starting on 3 March gives February.
	 */
	GregorianCalendar getRelevantDate(final int _startday, GregorianCalendar _calendar) {
		_calendar.setTimeInMillis(start);
		if (_calendar.get(Calendar.DAY_OF_MONTH) < _startday)
			_calendar.add(Calendar.MONTH, -1);
		return _calendar;
	}

	/**
	 * Resets both calendars, shifts them by the same rule, then compares month and year. With
	 * start day 15, today 10 April and a span on 20 March both map to March, so the result is
	 * true. Both calendars passed in are overwritten.
	 */
	boolean isInCurrentMonthlyPeriod(final int _startday, Calendar _now, Calendar _relevant) {
		_now.setTimeInMillis(System.currentTimeMillis());
		_relevant.setTimeInMillis(start);
		
		if (_now.get(Calendar.DAY_OF_MONTH) < _startday)
			_now.add(Calendar.MONTH, -1);
		if (_relevant.get(Calendar.DAY_OF_MONTH) < _startday)
			_relevant.add(Calendar.MONTH, -1);
		
		return _relevant.get(Calendar.MONTH) == _now.get(Calendar.MONTH) && _relevant.get(Calendar.YEAR) == _now.get(Calendar.YEAR);
	}
	
	/**
	 * Applies the same scheme using day of week and week of year; _startday is compared directly
	 * with Calendar's DAY_OF_WEEK values.
	 */
	boolean isInCurrentWeeklyPeriod(final int _startday, Calendar _now, Calendar _relevant) {
		_now.setTimeInMillis(System.currentTimeMillis());
		_relevant.setTimeInMillis(start);
		
		if (_now.get(Calendar.DAY_OF_WEEK) < _startday)
			_now.add(Calendar.WEEK_OF_YEAR, -1);
		if (_relevant.get(Calendar.DAY_OF_WEEK) < _startday)
			_relevant.add(Calendar.WEEK_OF_YEAR, -1);

		return _relevant.get(Calendar.WEEK_OF_YEAR) == _now.get(Calendar.WEEK_OF_YEAR) && _relevant.get(Calendar.YEAR) == _now.get(Calendar.YEAR);
	}
	
	public long getRxBytesUncleansed() {
		return rxBytesUncleansed;
	}

	public long getTxBytesUncleansed() {
		return txBytesUncleansed;
	}

	public boolean isCleansed() {
		return isCleansed;
	}

	public void setCleansed(boolean _isCleansed) {
		this.isCleansed = _isCleansed;
	}

	/**
	 * A ratio of 1 or less leaves the count unchanged. This method does not set isCleansed; that
	 * must be set separately for getDroppedRxBytes to report anything.
	 */
	public void cleanseRx(final double _ratioRx) {
		if(_ratioRx > 1) {
			rxBytesUncleansed = countRxBytes;
			countRxBytes = (long)((double)(countRxBytes) / _ratioRx);
		}
	}

	public void cleanseTx(final double _ratioTx) {
		// An infinite ratio sets the sent count to zero and keeps the original in
		// txBytesUncleansed.
		if(_ratioTx == Double.POSITIVE_INFINITY) {
			txBytesUncleansed = countTxBytes;
			countTxBytes = 0;
		}
		else if(_ratioTx > 1) {
			txBytesUncleansed = countTxBytes;
			countTxBytes = (long)((double)(countTxBytes) / _ratioTx);
		}
	}
	
	public void setDisplay(boolean _displayOn) {
		displayOn = _displayOn;
	}

	public boolean getDisplay() {
		return this.displayOn;
	}

	/**
	 * Compares only the network and display flags and ignores the cleansed flag.
	 */
	public boolean stateEqual(AppTraceEntry _entry) {
		return this.displayOn == _entry.displayOn && this.isMobile == _entry.isMobile;
	}

	/**
	 * Treats _entry as the later span: byte counts and usage time add, while the stop time and
	 * stop readings take _entry's values. If _entry starts exactly where this one stops, one of
	 * its transfers counts as a continuation, so 3 plus 2 gives 4. With a gap, 3 plus 2 gives 5,
	 * and a touching entry with 0 transfers leaves 3.
	 */
	public void mergeWith(AppTraceEntry _entry) {
		countRxBytes += _entry.countRxBytes;
		countTxBytes += _entry.countTxBytes;
		rxBytesUncleansed += _entry.rxBytesUncleansed;
		txBytesUncleansed += _entry.txBytesUncleansed;
		stopRxBytes = _entry.stopRxBytes;
		stopTxBytes = _entry.stopTxBytes;
		usagetime += _entry.usagetime;
		lastTransfer = _entry.lastTransfer;
		if(this.stop == _entry.start && _entry.transferCounter > 0) {
			transferCounter += (_entry.transferCounter-1);
		}
		else if (this.stop != _entry.start)
			transferCounter += _entry.transferCounter;
		stop = _entry.stop;
	}

	/**
	 * Divides usagetime by 1000 and truncates to int; for example 2500 gives 2.
	 */
	public int getUsageTime() {
		return (int)(usagetime / 1000);
	}
}
