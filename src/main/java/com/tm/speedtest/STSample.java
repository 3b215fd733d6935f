/*
 * Holds byte counts, elapsed time and per-entry begin and end timestamps for a measurement.
 */
package com.tm.speedtest;

public final class STSample {
    int apiBytes;

    int bytes;

    int count;

    int elapsed;

    long[] begins;

    long[] ends;

    /* --- Constructors --- */

    public STSample(final int count) {
        begins = new long[count];
        ends = new long[count];
    }
}
