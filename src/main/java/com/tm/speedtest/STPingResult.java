/*
 * Plain holder of one ping run's outcome; fields are filled one by one and keep Java defaults
 * (zero, null) until set.
 */
package com.tm.speedtest;

/**
 * Result of one ICMP ping run as parsed by STUtils.parseValues: the raw ping output, the address
 * pinged, an error code (0 = none) with its text, and the min/avg/max/mdev round trip times in ms
 * from the summary line.
 */
public class STPingResult {

	public String response;

	public String url;

	public int error;

	public String errorMsg;

	public double min;

	public double avg;

	public double max;

	public double stddev;
}
