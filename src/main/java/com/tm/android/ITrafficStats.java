/*
 * Mobile receive and transmit byte counters behind an interface that AndroidRE can replace.
 */
package com.tm.android;

public interface ITrafficStats {

	long getMobileRxBytes();

	long getMobileTxBytes();

}
