/*
 * Holds rx and tx byte counts and compares their totals.
 */
package com.tm.bgtraffic;

public class CellTraffic
{
	int		rxBytes;
	int		txBytes;
	boolean isGreater(CellTraffic _other)
	{
		return rxBytes+txBytes > _other.rxBytes+_other.txBytes;
	}
}
