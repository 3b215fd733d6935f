package com.tm.prefs.local;

/**
 * Counters for sent, failed, successful and dropped messages.
 */
public class TxCounter {

	/**
	 * All four counters start at zero in each new instance.
	 */
	public TxCounter() {
		iMessageNumber = 0;
		iMessagesFailed = 0;
		iMessagesSuccess = 0;
		iMessagesDropped = 0;
	}

	public int iMessageNumber;

	public int iMessagesFailed;

	public int iMessagesSuccess;

	public int iMessagesDropped;
}
