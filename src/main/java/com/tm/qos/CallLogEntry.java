/*
 * Holds a call-log record's timestamp, duration, type and number; package code sets the fields
 * directly and the getters only read them.
 */
package com.tm.qos;

public class CallLogEntry {

	long mTs;
	int mDuration;
	int mType;
	String mNumber;

	public long getTs() {
		return mTs;
	}

	public int getDuration() {
		return mDuration;
	}

	public int getType() {
		return mType;
	}

	public String getNumber() {
		return mNumber;
	}
}
