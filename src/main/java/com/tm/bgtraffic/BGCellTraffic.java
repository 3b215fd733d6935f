/*
 * Attributes mobile data traffic to the serving cell and the hour of day, and serializes it as
 * bracketed text. onCellLocationChanged keeps mLastCell current, and onDataActivity adds the
 * counter growth since its previous call to that cell's slot for the current hour. appendTo writes
 * today and any finished days, then clears them. A call on a new day moves the finished day's map
 * onto a stack. AndroidRE must be initialized first, since field initializers read its clock,
 * counters and telephony.
 */
package com.tm.bgtraffic;

import android.telephony.CellLocation;
import android.util.Pair;
import android.util.SparseArray;

import com.tm.android.AndroidRE;
import com.tm.android.ITelephonyManager;
import com.tm.android.ITrafficStats;
import com.tm.util.CellLocation_MCCMNC;
import com.tm.util.IClock;
import com.tm.util.Tools;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Stack;

public class BGCellTraffic {
	private static final String TAG = "RO.CellTraffic";

	// cell-location-traffic of the current day
	HashMap<CellLocation_MCCMNC, SparseArray<CellTraffic>> cell_traffic_today = new HashMap<CellLocation_MCCMNC, SparseArray<CellTraffic>>();

	// previously filled cell-traffic to be persisted
	Stack<Pair<Long, HashMap<CellLocation_MCCMNC, SparseArray<CellTraffic>>>> celltraffic_backlog = new Stack<Pair<Long, HashMap<CellLocation_MCCMNC, SparseArray<CellTraffic>>>>();

	long mLastRxBytes = 0;
	long mLastTxBytes = 0;

	/**
	 * Mutated in place on every cell change, so it must be copied before it is used as a map key.
	 */
	CellLocation_MCCMNC mLastCell;

	private final IClock clock = AndroidRE.getClock();
	private final ITrafficStats mTStats = AndroidRE.getTrafficStats();
	private final ITelephonyManager mTelephony = AndroidRE.getTelephonyManager();
	private GregorianCalendar now = new GregorianCalendar();
	/**
	 * Starts at construction time from the system clock, not the injected clock; the day check
	 * compares each call against it.
	 */
	private GregorianCalendar mLastTrigger_Time = new GregorianCalendar();

	public BGCellTraffic() {
		mLastRxBytes = mTStats.getMobileRxBytes();
		mLastTxBytes = mTStats.getMobileTxBytes();
		mLastCell = new CellLocation_MCCMNC();
	}

	public void onCellLocationChanged(CellLocation _cell) {
		Integer cellAreaCode = 0;
		Integer mccmc;
		try {
			// The operator code is parsed as a number, so "01234" gives 1234; a null, empty or
			// non-numeric code throws NumberFormatException and the update is skipped, leaving
			// mLastCell as it was.
			mccmc = Integer.valueOf(mTelephony.getNetworkOperator());
		} catch (NumberFormatException e) {
			return;
		}

		mLastCell.setCellLocation(_cell, mccmc, mTelephony.getNetworkType(), mTelephony.isNetworkRoaming());

	}

	public void onDataActivity(int direction) {
		// With a previous reading of 1000 and a current one of 1500, 500 bytes are added below; a
		// call with no growth in either counter records nothing.
		long delta_rx = mTStats.getMobileRxBytes() - mLastRxBytes;
		long delta_tx = mTStats.getMobileTxBytes() - mLastTxBytes;

		now.setTimeInMillis(clock.currentTimeMillis());

		// execute only if there are new rx or tx bytes
		if (delta_rx > 0 || delta_tx > 0) {
			// check if new day
			checkNewDay();

			SparseArray<CellTraffic> traffic_day = getCellTraffic(mLastCell);

			// Hours 0 to 23 are the SparseArray keys; a missing hour slot is created on its first
			// traffic.
			Integer hour = now.get(Calendar.HOUR_OF_DAY);
			CellTraffic traffic_hour = traffic_day.get(hour);

			if (traffic_hour == null) {
				traffic_hour = new CellTraffic();
				traffic_day.put(hour, traffic_hour);
			}

			traffic_hour.rxBytes += delta_rx;
			traffic_hour.txBytes += delta_tx;
		}
		// Baselines and trigger time advance on every call, even when nothing was recorded.
		mLastRxBytes = mTStats.getMobileRxBytes();
		mLastTxBytes = mTStats.getMobileTxBytes();
		mLastTrigger_Time.setTimeInMillis(clock.currentTimeMillis());

	}

	public void appendTo(StringBuilder sb) {
		// Nothing is written while today has no traffic, even if finished days are waiting on the
		// stack.
		if (sb == null || cell_traffic_today.size() == 0) {
			return;
		}

		sb.append("BGCT{v{3}");

		Date timestamp = new Date(clock.currentTimeMillis());

		sb.append("e{");
		sb.append("dt{" + Tools.dateToHex(timestamp) + "}");
		dumpTrafficHour(sb, cell_traffic_today);
		sb.append("}");

		// Popping empties the stack newest first, so each finished day is written once, most
		// recent first.
		while (!celltraffic_backlog.isEmpty()) {
			Pair<Long, HashMap<CellLocation_MCCMNC, SparseArray<CellTraffic>>> entry = celltraffic_backlog.pop();
			timestamp.setTime(entry.first);
			sb.append("e{");
			sb.append("dt{" + Tools.dateToHex(timestamp) + "}");
			dumpTrafficHour(sb, entry.second);
			sb.append("}");
		}
		sb.append("}");

		cell_traffic_today.clear();
	}

	private void checkNewDay() {
		// check for a new day, e.g. if logging was suspended for two days.
		// if so, start again
		if (now.get(Calendar.DAY_OF_YEAR) != mLastTrigger_Time.get(Calendar.DAY_OF_YEAR)) {
			// persist the cell traffic
			@SuppressWarnings("unchecked")
			Pair<Long, HashMap<CellLocation_MCCMNC, SparseArray<CellTraffic>>> entry = new Pair(
					mLastTrigger_Time.getTimeInMillis(), cell_traffic_today);
			// The map object itself is pushed, so a fresh map must replace it before more traffic
			// arrives.
			celltraffic_backlog.push(entry);
			// reset the cell traffic for the current day
			cell_traffic_today = new HashMap<CellLocation_MCCMNC, SparseArray<CellTraffic>>();
		}
	}

	private SparseArray<CellTraffic> getCellTraffic(CellLocation_MCCMNC _cell) {
		SparseArray<CellTraffic> traffic;

		traffic = cell_traffic_today.get(_cell);

		if (traffic == null) {
			// The key is a copy because mLastCell changes later; storing mLastCell directly would
			// alter the key after insertion.
			CellLocation_MCCMNC cell = new CellLocation_MCCMNC();
			cell.copy(_cell);
			traffic = new SparseArray<CellTraffic>();
			cell_traffic_today.put(cell, traffic);
		}
		return traffic;
	}

	private void dumpTrafficHour(StringBuilder _sb, HashMap<CellLocation_MCCMNC, SparseArray<CellTraffic>> _traffic) {
		CellTraffic largestTraffic_Hour = null;
		CellLocation_MCCMNC cellLargestTraffic = null;

		// For each hour the entry names one cell: a later cell replaces the current pick only when
		// isGreater returns true for it. Hours with no traffic in any cell are omitted.
		for (int Hour = 0; Hour < 24; Hour++) {
			for (CellLocation_MCCMNC cell : _traffic.keySet()) {

				SparseArray<CellTraffic> traffic_trace = _traffic.get(cell);
				CellTraffic currentTraffic_Hour = traffic_trace.get(Hour);

				if (largestTraffic_Hour == null && currentTraffic_Hour != null) {
					largestTraffic_Hour = currentTraffic_Hour;
					cellLargestTraffic = cell;

				} else if (currentTraffic_Hour != null && currentTraffic_Hour.isGreater(largestTraffic_Hour)) {
					largestTraffic_Hour = currentTraffic_Hour;
					cellLargestTraffic = cell;
				}
			}
			if (largestTraffic_Hour != null) {
				_sb.append("e{");

				_sb.append("h{" + (Hour) + "}");
				_sb.append("t{" + largestTraffic_Hour.rxBytes + "#" + largestTraffic_Hour.txBytes + "}");
				_sb.append("c{" + cellLargestTraffic.toString() + "}");

				_sb.append("}");
			}
			largestTraffic_Hour = null;
			cellLargestTraffic = null;
		}
	}

}
