/*
 * Passes each IClock time query straight to Android's SystemClock or to System.
 */
package com.tm.util;

import android.os.SystemClock;

/**
 * The clock of the device, as AndroidRE hands it out.
 */
public class Clock implements IClock {

	public long elapsedRealtime() {
		return SystemClock.elapsedRealtime();
	}

	public long currentTimeMillis() {
		return System.currentTimeMillis();
	}

	/**
	 * CPU time of the calling thread, not wall time.
	 */
	public long currentThreadTimeMillis() {
		return SystemClock.currentThreadTimeMillis();
	}
}
