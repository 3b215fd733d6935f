/*
 * Implements ITrafficStats by calling the static platform TrafficStats mobile byte counters; the
 * class keeps no state.
 */
package com.tm.android;

import android.net.TrafficStats;

public class TrafficStatsRO implements ITrafficStats {

	@Override
	public long getMobileRxBytes() {
		return TrafficStats.getMobileRxBytes();
	}

	@Override
	public long getMobileTxBytes() {
		return TrafficStats.getMobileTxBytes();
	}

}
