/*
 * Groups consecutive backlog samples into one run of mobile traffic and derives its totals, speeds
 * and, when one exists, the foreground app that carried the traffic. The caller creates a block at
 * a start index and calls addSamples with increasing indices until it returns false. It then calls
 * calculate once. A run keeps the same traffic direction, serving cell, operator and roaming
 * state, with gaps of at most 2500 ms. Through mBacklog, the block reads the list owned by
 * BackgroundLog and only stores the indexes of its first and last samples.
 */
package com.tm.bgtraffic;

import android.util.Pair;
import android.util.SparseArray;

import com.tm.util.CellLocationContainer;

import java.util.ArrayList;

public class BackgroundBlock
{
	/**
	 * Largest gap in ms allowed between two neighbouring samples of the same block.
	 */
	private static final long	MIN_DELTA		= 2500;
	// the duration must be > than 2 seconds;
	private static final long	MIN_LENGTH		= 2000;
	private static final String	TAG				= "RO.BackgroundLog";
	/**
	 * Shared with BackgroundLog, which removes entries later, so the stored indexes are only valid
	 * until aggregation finishes.
	 */
	ArrayList<BackgroundLogEntry>	mBacklog = null; // backlog to sample data from
	final int						mFirst_index;
	int								mLast_index;
	private boolean					isdownload = true;
	long TimeStamp;
	int Duration_ms;
	int MobileRxBytes_kbytes;
	int MobileTxBytes_kbytes;
	int MobileRxSpeed_kbits;
	int MobileTxSpeed_kbits;
	/**
	 * A value of -1 means no single app accounted for the traffic.
	 */
	int SigApp=-1;
	int SigAppRxBytes_kbytes;
	int SigAppTxBytes_kbytes;
	int SigAppRxSpeed_kbits;
	int SigAppTxSpeed_kbits;
	CellLocationContainer ServingCell;
	boolean Roaming;
	int NetworkType = 0;
	String NetworkOperator = "";
	int SignalStrength;
	long SignalStrengthTimestamp;
	public BackgroundBlock(ArrayList<BackgroundLogEntry> _mBacklog, final int _first)
	{
		mFirst_index = _first;
		mLast_index = _first;
		mBacklog = _mBacklog;
		isdownload = true;
		TimeStamp=0;
		Duration_ms=0;
		MobileRxBytes_kbytes=0;
		MobileTxBytes_kbytes=0;
		MobileRxSpeed_kbits=0;
		MobileTxSpeed_kbits=0;
		SigApp=-1;
		SigAppRxBytes_kbytes=0;
		SigAppTxBytes_kbytes=0;
		SigAppRxSpeed_kbits=0;
		SigAppTxSpeed_kbits=0;
		ServingCell=null;
		Roaming=false;
		NetworkType = 0;
		NetworkOperator="";
		SignalStrength=0;
		SignalStrengthTimestamp=0;
	}
	/**
	 * Extends the block to _index only if direction, gap, cell, operator and roaming all match the
	 * current last sample; on false the block is left unchanged.
	 */
	public boolean addSamples(final int _index) {
		if(mBacklog!=null) {
			BackgroundLogEntry sample = mBacklog.get(_index);
			BackgroundLogEntry lastsample =mBacklog.get(mLast_index);
			// The first added sample fixes the direction by comparing its byte deltas against the
			// start sample, for example rx +5000 and tx +200 gives download. A tie counts as
			// upload.
			if( mFirst_index == mLast_index){
				isdownload = (sample.MobileRxBytes-lastsample.MobileRxBytes)>(sample.MobileTxBytes-lastsample.MobileTxBytes);
			} else {
				// Any later sample that flips direction ends the block.
				if (((sample.MobileRxBytes-lastsample.MobileRxBytes)>(sample.MobileTxBytes-lastsample.MobileTxBytes)) != isdownload) return false;
			}
			// Example: samples at 1000 ms and 3500 ms are exactly 2500 apart and still join.
			if ((sample.TimeStamp-lastsample.TimeStamp)<=MIN_DELTA && lastsample.ServingCell.equals(sample.ServingCell) && lastsample.NetworkOperator.equals(sample.NetworkOperator) && (lastsample.Roaming == sample.Roaming)){
				mLast_index = _index;
				return true;
			}
		}
		return false;
	}
	/**
	 * Returns true only when the block spans more than 2000 ms and an app is attributed; a
	 * single-sample block or a zero start timestamp is rejected.
	 */
	public boolean calculate() {
		if (mBacklog == null) return false;
		if (mFirst_index == mLast_index) return false;
		BackgroundLogEntry first = mBacklog.get(mFirst_index);
		BackgroundLogEntry last = mBacklog.get(mLast_index);
		if (first.TimeStamp==0) return false;
		TimeStamp = first.TimeStamp;
		Duration_ms = (int)(last.TimeStamp-first.TimeStamp);
		long delta = last.TimeStamp-first.TimeStamp;
		if (delta > MIN_LENGTH) {
			// Bytes times 8 per ms equals kbit/s, e.g. 1,500,000 rx bytes over 3000 ms gives 1500
			// kbytes and 4000 kbit/s.
			MobileRxBytes_kbytes = (int) (last.MobileRxBytes - first.MobileRxBytes)/1000;
			MobileRxSpeed_kbits = (int) (8*(last.MobileRxBytes - first.MobileRxBytes) / delta);
			MobileTxBytes_kbytes = (int) (last.MobileTxBytes - first.MobileTxBytes)/1000;
			MobileTxSpeed_kbits = (int) (8*(last.MobileTxBytes - first.MobileTxBytes) / delta);
			ServingCell = first.ServingCell;
			Roaming = first.Roaming;
			NetworkType = first.NetworkType;
			NetworkOperator = first.NetworkOperator;
			SignalStrength = first.SignalStrength;
			SignalStrengthTimestamp = first.SignalStrengthTimestamp;
			SparseArray<Pair<Integer, Integer>> apptrafficstart = new SparseArray<Pair<Integer, Integer>>(10);
			SparseArray<Pair<Integer, Integer>> apptrafficstop = new SparseArray<Pair<Integer, Integer>>(10);
			int backoff;
			// Sets how many extra entries to scan at each end. For a span of 20 the backoff is 2,
			// so 3 entries are scanned; for a span of 3 it is 0, so only the end entry itself.
			if ((mLast_index-mFirst_index) > 10){
				backoff = (mLast_index-mFirst_index)/8;
			} else {
				backoff = (mLast_index-mFirst_index)/4;
			}
			// Walks backwards from the last entry, so the first hit per uid is the newest usable
			// counter pair. The break only leaves the inner loop once more than 30 uids are held.
			for(int i = mLast_index; i > (mLast_index-1-backoff); --i){
				BackgroundLogEntry logentry = mBacklog.get(i);
				for(int j = 0; j< logentry.ForegroundApp.size(); ++j){
					int uid = logentry.ForegroundApp.get(j);
					long rxBytes = logentry.ForegroundAppBytes_Rx.get(j);
					long txBytes = logentry.ForegroundAppBytes_Tx.get(j);
					// A counter of -1 is TrafficStats.UNSUPPORTED; such pairs are skipped unless
					// the other direction is readable.
					if (((rxBytes > -1) || (txBytes > -1)) && apptrafficstop.get(uid) == null) { // only if not duplicate UID
						Pair<Integer, Integer> entry = Pair.create(i, j);
						apptrafficstop.put(uid, entry);
					}
					if (apptrafficstop.size() > 30) break;
				}
			}
			// Walks forwards from the first entry, so the earliest usable counter pair per uid is
			// kept.
			for(int i = mFirst_index; i < (mFirst_index+1+backoff); ++i){
				BackgroundLogEntry logentry = mBacklog.get(i);
				for(int j = 0; j< logentry.ForegroundApp.size(); ++j){
					int uid = logentry.ForegroundApp.get(j);
					long rxBytes = logentry.ForegroundAppBytes_Rx.get(j);
					long txBytes = logentry.ForegroundAppBytes_Tx.get(j);
					if (((rxBytes > -1) || (txBytes > -1)) && apptrafficstart.get(uid) == null) { // only if not duplicate UID
						Pair<Integer, Integer> entry = Pair.create(i, j);
						apptrafficstart.put(uid, entry);
					}
					if (apptrafficstart.size() > 30) break;
				}
			}
			// Uids are visited in ascending order; the first one seen at both ends whose share of
			// the dominant direction exceeds 90% wins. For example, mobile rx 1000 kbytes and app
			// rx 950 gives 9500 > 9000, which is accepted. Equal mobile rx and tx match neither
			// branch.
			for(int i = 0 ; i < apptrafficstop.size(); ++i){
				int uid = apptrafficstop.keyAt(i);
				Pair<Integer, Integer> start = apptrafficstart.get(uid);
				if (start != null) {
					Pair<Integer, Integer> stop = apptrafficstop.get(uid);
					SigAppRxBytes_kbytes = (int) ((mBacklog.get(stop.first).ForegroundAppBytes_Rx.get(stop.second) - mBacklog.get(start.first).ForegroundAppBytes_Rx.get(start.second))/1000);
					SigAppTxBytes_kbytes = (int) ((mBacklog.get(stop.first).ForegroundAppBytes_Tx.get(stop.second) - mBacklog.get(start.first).ForegroundAppBytes_Tx.get(start.second))/1000);
					// delta now holds the app's own time span; it is zero when start and stop come
					// from the same entry, and then the app is rejected.
					delta = mBacklog.get(stop.first).TimeStamp - mBacklog.get(start.first).TimeStamp;
					if ((delta > 0) && (((MobileRxBytes_kbytes > MobileTxBytes_kbytes) && ((SigAppRxBytes_kbytes * 10) > (MobileRxBytes_kbytes * 9))) ||
							((MobileRxBytes_kbytes < MobileTxBytes_kbytes) && ((SigAppTxBytes_kbytes * 10) > (MobileTxBytes_kbytes * 9))))){
						SigAppRxSpeed_kbits = (int) (8 * (mBacklog.get(stop.first).ForegroundAppBytes_Rx.get(stop.second) - mBacklog.get(start.first).ForegroundAppBytes_Rx.get(start.second)) / delta);
						SigAppTxSpeed_kbits = (int) (8 * (mBacklog.get(stop.first).ForegroundAppBytes_Tx.get(stop.second) - mBacklog.get(start.first).ForegroundAppBytes_Tx.get(start.second)) / delta);
						SigApp = uid;
						break;
					} else {
						// Resets the fields so that a rejected uid leaves no partial values
						// behind.
						SigApp = -1;
						SigAppRxBytes_kbytes=0;
						SigAppTxBytes_kbytes=0;
						SigAppRxSpeed_kbits=0;
						SigAppTxSpeed_kbits=0;
					}
				}
			}
			// Drops the shared list reference once the result no longer needs it.
			mBacklog=null;
			return SigApp!=-1;
		}
		return false;
	}
}
