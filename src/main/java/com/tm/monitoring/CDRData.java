/*
 * Holds one call or SMS record: a timestamp, a type code from the CDR_TYPE constants, a direction
 * from the CDR_DIR constants and an int value, with plain getters and setters.
 */
package com.tm.monitoring;

public final class CDRData {

	/**
	 * Types 0 to 4 are the base call and SMS kinds. 5 to 7, 8 to 10 and 11 to 13 repeat attempt,
	 * duration and failure for the home, work and roaming variants.
	 */
	public final static int CDR_TYPE_CALL_ATTEMPT = 0;
	public final static int CDR_TYPE_CALL_DUR = 1;
	public final static int CDR_TYPE_CALL_FAILURE = 2;
	public final static int CDR_TYPE_SMS = 3;
	public final static int CDR_TYPE_SMS_FAILURE = 4;
	
	public final static int CDR_TYPE_CALL_ATTEMPT_HOME = 5;
	public final static int CDR_TYPE_CALL_DUR_HOME = 6;
	public final static int CDR_TYPE_CALL_FAILURE_HOME = 7;
	
	public final static int CDR_TYPE_CALL_ATTEMPT_WORK = 8;
	public final static int CDR_TYPE_CALL_DUR_WORK = 9;
	public final static int CDR_TYPE_CALL_FAILURE_WORK = 10;
	
	public final static int CDR_TYPE_CALL_ATTEMPT_ROAMING = 11;
	public final static int CDR_TYPE_CALL_DUR_ROAMING = 12;
	public final static int CDR_TYPE_CALL_FAILURE_ROAMING = 13;
	
	public final static int CDR_DIR_OUT = 0;
	public final static int CDR_DIR_IN = 1;

	long ts;
	int type;
	int dir;
	int value;

	public CDRData() {
		super();
	}

	/**
	 * ts and value stay 0 until they are set.
	 */
	public CDRData(int type, int dir) {
		super();
		this.type = type;
		this.dir = dir;
	}

	public CDRData(long ts, int type, int dir, int value) {
		super();
		this.ts = ts;
		this.type = type;
		this.dir = dir;
		this.value = value;
	}

	public long getTs() {
		return ts;
	}

	public void setTs(long Ts) {
		this.ts = Ts;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getDir() {
		return dir;
	}

	public void setDir(int dir) {
		this.dir = dir;
	}

	public int getValue() {
		return value;
	}

	public void setValue(int value) {
		this.value = value;
	}

}
