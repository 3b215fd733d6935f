/*
 * Receives an SMS count together with a numeric warning type code.
 */
package com.tm.monitoring;

public interface TrafficWarningListener {
	void onWarning(long total, int type);
}
