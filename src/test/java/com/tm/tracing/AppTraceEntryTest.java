package com.tm.tracing;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** How the per-app trace folds an entry into the one before it. */
public class AppTraceEntryTest {

	/** a transfer that runs on across the border of two adjoining entries is counted once */
	@Test
	public void mergeCountsATransferAcrossAdjoiningEntriesOnce() {
		AppTraceEntry first = new AppTraceEntry(0, 1000, 10, 10, 1, 1, 6, 0, 2, true);
		first.mergeWith(new AppTraceEntry(1000, 2000, 20, 30, 2, 3, 6, 0, 3, true));
		assertEquals(4, first.transferCounter);
		assertEquals(2000, first.stop);

		first.mergeWith(new AppTraceEntry(5000, 6000, 20, 50, 2, 5, 6, 0, 3, true));
		assertEquals(7, first.transferCounter);
		assertEquals(50, first.countRxBytes);
	}
}
