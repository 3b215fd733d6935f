/*
 * Accumulates one app's traffic, keyed by uid, into received and sent byte totals split between
 * mobile and Wi-Fi. Totals arrive from trace entries (routed by their mobile flag), from other
 * summaries, or from a DataBlock. They can also be overwritten or subtracted, then clamped at
 * zero. The totals drive sorting through AppTraceSummaryComparator and are turned into text by
 * Tools.ToDataUnitString. Display data comes from an optional AppDisplayInfo, and print_file
 * writes the optional aggregated list as semicolon-separated rows.
 */
package com.tm.tracing;

import android.graphics.drawable.Drawable;

import com.tm.util.Tools;

import java.io.PrintWriter;
import java.util.List;

public class AppTraceSummary {
	
	private final int UID;
	
	private final boolean isDebug;
	
	private final AppDisplayInfo mAppDisplayInfo;
	
	/**
	 * Null when built with the three-argument constructor, in which case print_file writes
	 * nothing.
	 */
	private final List<ViewAppTrace_ListElement> mAggregatedTraces;
	
	boolean expanded = false;

	private long RxBytes_Mobile = 0;

	private long TxBytes_Mobile = 0;

	private long RxBytes_Wifi = 0;

	private long TxBytes_Wifi = 0;

	
	public AppTraceSummary(int _uid, boolean _isDebug, AppDisplayInfo _appDisplayInfo, List<ViewAppTrace_ListElement> _aggregatedTraces) {
		UID = _uid;
		isDebug = _isDebug;
		mAppDisplayInfo = _appDisplayInfo;
		mAggregatedTraces = _aggregatedTraces;
	}
	
	public AppTraceSummary(int _uid, boolean _isDebug, AppDisplayInfo _appDisplayInfo) {
		this(_uid, _isDebug, _appDisplayInfo, null);
	}

	public int getUID() {
		return UID;
	}

	public boolean isDebug() {
		return isDebug;
	}
	
	public List<ViewAppTrace_ListElement> getAggregatedTimePeriods() {
		return mAggregatedTraces;
	}

	/**
	 * Returns null when no display info was given; the package name and icon getters behave the
	 * same way.
	 */
	public String getDisplayName() {
		return mAppDisplayInfo != null ? mAppDisplayInfo.getName() : null;
	}

	public String getPackageName() {
		return mAppDisplayInfo != null ? mAppDisplayInfo.getPackageName() : null;
	}
	
	public Drawable getDisplayIcon() {
		return mAppDisplayInfo != null ? mAppDisplayInfo.getIcon() : null;
	}
	
	/**
	 * Adds the clamped deltas, so a negative count adds nothing on that side; only the mobile flag
	 * chooses the bucket.
	 */
	public void addBytes(AppTraceEntry _entry) {
		if (_entry.isMobile) {
			RxBytes_Mobile += _entry.getDeltaRxBytes();
			TxBytes_Mobile += _entry.getDeltaTxBytes();
		} else {
			RxBytes_Wifi += _entry.getDeltaRxBytes();
			TxBytes_Wifi += _entry.getDeltaTxBytes();
		}
	}
	
	/**
	 * Replaces all four totals, whereas addBytes and subtractBytes adjust them.
	 */
	public void setBytes(AppTraceSummary _sum) {
		RxBytes_Mobile = _sum.RxBytes_Mobile;
		TxBytes_Mobile = _sum.TxBytes_Mobile;
		RxBytes_Wifi = _sum.RxBytes_Wifi;
		TxBytes_Wifi = _sum.TxBytes_Wifi;
	}

	public void addBytes(AppTraceSummary _sum) {
		RxBytes_Mobile += _sum.RxBytes_Mobile;
		TxBytes_Mobile += _sum.TxBytes_Mobile;
		RxBytes_Wifi += _sum.RxBytes_Wifi;
		TxBytes_Wifi += _sum.TxBytes_Wifi;
	}
	
	/**
	 * Can push totals below zero, for example 100 minus 250 gives -150, which
	 * lowerBoundAllBytesToZero then clamps.
	 */
	public void subtractBytes(AppTraceSummary _sum) {
		RxBytes_Mobile -= _sum.RxBytes_Mobile;
		TxBytes_Mobile -= _sum.TxBytes_Mobile;
		RxBytes_Wifi -= _sum.RxBytes_Wifi;
		TxBytes_Wifi -= _sum.TxBytes_Wifi;
	}

	public void addBytes(DataBlock _block) {
		RxBytes_Mobile += _block.RxBytesMobile;
		TxBytes_Mobile += _block.TxBytesMobile;
		RxBytes_Wifi += _block.RxBytesWifi;
		TxBytes_Wifi += _block.TxBytesWifi;
	}

	// Clamps each negative byte counter to zero.
	public void lowerBoundAllBytesToZero() {
		if (RxBytes_Mobile < 0) RxBytes_Mobile = 0;
		if (TxBytes_Mobile < 0) TxBytes_Mobile = 0;
		if (RxBytes_Wifi < 0) RxBytes_Wifi = 0;
		if (TxBytes_Wifi < 0) TxBytes_Wifi = 0;
	}
	
	/**
	 * For the byte orders, the larger total sorts first: this at 500 against another at 300 gives
	 * -1. ALPHABETIC compares display names ascending, ignoring case, and needs both names to be
	 * non-null. Any other order code leaves both sums at 0 and returns 0.
	 */
	protected int compareTo(AppTraceSummary other, int _order) {
		long sum0 = 0;
		long sum1 = 0;
		
		if (AppTraceSummaryComparator.MOBILE == _order) {
			sum0 = RxBytes_Mobile + TxBytes_Mobile;
			sum1 = other.RxBytes_Mobile + other.TxBytes_Mobile;
		} else if (AppTraceSummaryComparator.WIFI == _order) {
			sum0 = RxBytes_Wifi + TxBytes_Wifi;
			sum1 = other.RxBytes_Wifi + other.TxBytes_Wifi;
		} else if (AppTraceSummaryComparator.WIFI_AND_MOBILE == _order) {
			sum0 = RxBytes_Wifi + RxBytes_Mobile + TxBytes_Wifi + TxBytes_Mobile;
			sum1 = other.RxBytes_Wifi + other.RxBytes_Mobile + other.TxBytes_Wifi + other.TxBytes_Mobile;
		} else if (AppTraceSummaryComparator.ALPHABETIC == _order) {
			return getDisplayName().compareToIgnoreCase(other.getDisplayName());
		}
		return sum0 > sum1 ? -1 : sum0 == sum1 ? 0 : 1;
	}

	public long getRxBytes_Mobile() {
		return RxBytes_Mobile;
	}

	public void addRxBytes_Mobile(long _bytes) {
		this.RxBytes_Mobile += _bytes;
	}

	public long getTxBytes_Mobile() {
		return TxBytes_Mobile;
	}

	public void addTxBytes_Mobile(long _bytes) {
		this.TxBytes_Mobile += _bytes;
	}

	public long getRxBytes_Wifi() {
		return RxBytes_Wifi;
	}

	public void addRxBytes_Wifi(long _bytes) {
		this.RxBytes_Wifi += _bytes;
	}

	public long getTxBytes_Wifi() {
		return TxBytes_Wifi;
	}

	public void addTxBytes_Wifi(long _bytes) {
		this.TxBytes_Wifi += _bytes;
	}

	public String getRxBytes_Mobile_txt() {
		return Tools.ToDataUnitString(RxBytes_Mobile);
	}

	public String getTxBytes_Mobile_txt() {
		return Tools.ToDataUnitString(TxBytes_Mobile);
	}

	public String getRxTxBytes_Mobile_txt() {
		return Tools.ToDataUnitString(RxBytes_Mobile + TxBytes_Mobile);
	}

	public String getRxBytes_Wifi_txt() {
		return Tools.ToDataUnitString(RxBytes_Wifi);
	}

	public String getTxBytes_Wifi_txt() {
		return Tools.ToDataUnitString(TxBytes_Wifi);
	}

	public String getRxTxBytes_Wifi_txt() {
		return Tools.ToDataUnitString(RxBytes_Wifi + TxBytes_Wifi);
	}

	/**
	 * These txtI variants pass Tools.Format.INTEGER to the same formatter.
	 */
	public String getRxBytes_Mobile_txtI() {
		return Tools.ToDataUnitString(RxBytes_Mobile, Tools.Format.INTEGER);
	}

	public String getTxBytes_Mobile_txtI() {
		return Tools.ToDataUnitString(TxBytes_Mobile, Tools.Format.INTEGER);
	}

	public String getRxTxBytes_Mobile_txtI() {
		return Tools.ToDataUnitString(RxBytes_Mobile + TxBytes_Mobile, Tools.Format.INTEGER);
	}

	public String getRxBytes_Wifi_txtI() {
		return Tools.ToDataUnitString(RxBytes_Wifi, Tools.Format.INTEGER);
	}

	public String getTxBytes_Wifi_txtI() {
		return Tools.ToDataUnitString(TxBytes_Wifi, Tools.Format.INTEGER);
	}

	public String getRxTxBytes_Wifi_txtI() {
		return Tools.ToDataUnitString(RxBytes_Wifi + TxBytes_Wifi, Tools.Format.INTEGER);
	}

	public long getMobileBytes() {
		return RxBytes_Mobile + TxBytes_Mobile;
	}
	
	public String getMobileBytes_txt() {
		final long Bytes_Mobile = RxBytes_Mobile + TxBytes_Mobile;
		return Tools.ToDataUnitString(Bytes_Mobile);
	}

	/**
	 * Writes a header of display name then package name, each followed by ';' and left empty when
	 * null, so a missing name gives ";a.b;". Then one line follows per aggregated element: two
	 * empty fields, the timespan, Wi-Fi total, received and sent, then mobile total, received and
	 * sent. It reads mAppDisplayInfo directly, so display info must be present whenever the list
	 * is set.
	 */
	public void print_file(PrintWriter pw) {
		if (mAggregatedTraces != null) {
			String result = mAppDisplayInfo.getName();
			if (result != null) {
				pw.print(result + ";");
			} else {
				pw.print(";");
			}
			result = mAppDisplayInfo.getPackageName();
			if (result != null) {
				pw.print(result + ";");
			} else {
				pw.print(";");
			}
			
			for (ViewAppTrace_ListElement elem : mAggregatedTraces) {
				pw.print("\n;;"+elem.Timespan +";"+elem.getTotalBytesWifi()+";"+elem.getRxBytesWifi()+";"+elem.getTxBytesWifi()+";"+elem.getTotalBytesMobile()+";"+elem.getRxBytesMobile()+";"+elem.getTxBytesMobile()+";");
			}
			pw.print("\n");
		}
	}
	
	public boolean isExpanded() {
		return expanded;
	}

	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
	}

	/**
	 * Flips the expanded flag, so two calls restore the original state.
	 */
	public void toogle() {
		this.expanded = !this.expanded;
	}

}
