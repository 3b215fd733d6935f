/*
 * Holds a SIM operator code, name and country ISO with a fixed one-hour save interval, and
 * compares two instances field by field.
 */
package com.tm.prefs.local;

public class SimOperator {

	public SimOperator() {
		// 60 * 60 * 1000 ms is 3,600,000 ms, or one hour.
		lSaveInterval = 60 * 60 * 1000;
	}

	protected boolean isEqual(SimOperator _rhs) {
		boolean bRet = true;

		if (sSimOp.compareTo(_rhs.sSimOp) != 0) {
			bRet = false;
		} else if (sSimOpName.compareTo(_rhs.sSimOpName) != 0) {
			bRet = false;
		} else if (sSimCountryIso.compareTo(_rhs.sSimCountryIso) != 0) {
			bRet = false;
		}

		return bRet;
	}

	/**
	 * var SimOperator
	 */
	public String sSimOp;

	/**
	 * var SimOperatorName
	 */
	public String sSimOpName;

	/**
	 * var SimCountryIso
	 */
	public String sSimCountryIso;

	/**
	 * var Save interval in ms
	 */
	public final long lSaveInterval;
}
