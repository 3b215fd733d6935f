/*
 * Replaces android.net.TrafficStats under Robolectric with fixed counters. A test calls set to
 * load the device's mobile and total counters and one app's received and sent bytes. The app under
 * test then reads them through the usual TrafficStats calls. reset empties the per-app map and
 * restores the inherited defaults.
 */
package com.tm.monitoring;

import android.net.TrafficStats;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowTrafficStats;

import java.util.HashMap;
import java.util.Map;

/** Robolectric's TrafficStats with per-app counters, which its own shadow reports as unsupported. */
@Implements(TrafficStats.class)
public class UidTrafficStats extends ShadowTrafficStats {

	/**
	 * Keyed by uid. Each value is {rx, tx}, which is the order getUidRxBytes and getUidTxBytes
	 * index into.
	 */
	private static final Map<Integer, long[]> UIDS = new HashMap<Integer, long[]>();

	/** the counters since boot: mobile and total for the device, rx/tx for one app */
	public static void set(int mobileRx, int mobileTx, int uid, long uidRx, long uidTx) {
		setMobileRxBytes(mobileRx);
		setMobileTxBytes(mobileTx);
		// The totals equal the mobile counters, so the device shows no Wi-Fi traffic at all.
		setTotalRxBytes(mobileRx);
		setTotalTxBytes(mobileTx);
		UIDS.put(uid, new long[] { uidRx, uidTx });
	}

	@Implementation
	protected static long getUidRxBytes(int uid) {
		long[] bytes = UIDS.get(uid);
		return bytes == null ? TrafficStats.UNSUPPORTED : bytes[0];
	}

	@Implementation
	protected static long getUidTxBytes(int uid) {
		long[] bytes = UIDS.get(uid);
		return bytes == null ? TrafficStats.UNSUPPORTED : bytes[1];
	}

	@Resetter
	public static void reset() {
		UIDS.clear();
		restoreDefaults();
	}
}
