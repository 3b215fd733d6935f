/*
 * Sorts speed-test entries by one criterion fixed at construction, passing the order code
 * (ORDER_BY_NETWORK 0 through ORDER_BY_PING 4) to the entry's own two-argument compareTo.
 */
package com.tm.speedtest;

import java.util.Comparator;

public class SpeedtestComparator implements Comparator<SpeedtestEntry>
{

	public static int ORDER_BY_NETWORK = 0;
	public static int ORDER_BY_DATE = 1;
	public static int ORDER_BY_DOWNLOAD = 2;
	public static int ORDER_BY_UPLOAD = 3;
	public static int ORDER_BY_PING = 4;

	private final int mOrder;

	public SpeedtestComparator(int order)
	{
		mOrder = order;
	}

	/* (non-Javadoc)
	 * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
	 */
	@Override
	public int compare(SpeedtestEntry arg0, SpeedtestEntry arg1)
	{
		return arg0.compareTo(arg1, mOrder);
	}

}
