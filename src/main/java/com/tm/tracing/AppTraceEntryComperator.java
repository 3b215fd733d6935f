/*
 * Wraps AppTraceEntry's ascending comparisons in a Comparator. TOTAL, the no-argument default,
 * compares received plus sent bytes, and RX and TX compare one direction each. Any other type
 * treats all entries as equal.
 */
package com.tm.tracing;

import java.util.Comparator;

public class AppTraceEntryComperator implements Comparator<AppTraceEntry> {

	public static int TOTAL = 0;
	public static int RX = 1;
	public static int TX = 2;

	private int type = 0;
	
	public AppTraceEntryComperator() {
		this.type = TOTAL;
	}
	
	public AppTraceEntryComperator(int _type) {
		this.type = _type;
	}
	
	@Override
	public int compare(AppTraceEntry first, AppTraceEntry second) {
		return this.type == TOTAL ? first.compareTo(second) : 
			this.type == RX ? first.compareToRX(second) :
			this.type == TX ? first.compareToTX(second) : 0;
	}

}
