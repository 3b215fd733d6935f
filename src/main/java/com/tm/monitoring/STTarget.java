/*
 * Describes a server target: a numeric code split into two parts, a URL containing the SERVER_IDX
 * placeholder, a count of at least 1 and a country code.
 */
package com.tm.monitoring;

public class STTarget {

	final static String SERVER_IDX = "[SERVER_IDX]";
	int low;
	int high;
	String url;
	int max;
	String countryCode;

	public STTarget() {
		this(200299, "http://st-de" + SERVER_IDX + ".server.example", 8, "DE");
	}

	public STTarget(int code, String url, int max, String countryCode) {
		// For example, 200299 gives low 200 and high 299.
		this.low = code / 1000;
		this.high = code % 1000;
		this.url = url;
		this.max = Math.max(1, max);
		this.countryCode = countryCode;
	}

	public STTarget(int code, String url, String countryCode) {
		this(code, url, 1, countryCode);
	}

	public String getCountryCode() {
		return countryCode;
	}

}
