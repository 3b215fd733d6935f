/*
 * Holds one sample of mobile byte counters and radio context, plus per-app counters kept in three
 * parallel lists where the same index refers to one uid.
 */
package com.tm.bgtraffic;

import android.app.ActivityManager;
import android.net.TrafficStats;

import com.tm.util.CellLocationContainer;
import com.tm.util.ToolsApi2String;

import java.util.ArrayList;
import java.util.List;

public class BackgroundLogEntry
{

	long TimeStamp;
	long MobileRxBytes;
	long MobileTxBytes;
	CellLocationContainer ServingCell = null;
	boolean Roaming = false;
	int NetworkType = 0;
	String NetworkOperator = "";
	int SignalStrength;
	long SignalStrengthTimestamp;
	ArrayList<Integer> ForegroundApp = new ArrayList<Integer>(5);
	ArrayList<Long> ForegroundAppBytes_Rx = new ArrayList<Long>(5);
	ArrayList<Long> ForegroundAppBytes_Tx = new ArrayList<Long>(5);

	public BackgroundLogEntry()
	{
		ServingCell = new CellLocationContainer();
	}

	/**
	 * Appends only processes with foreground importance, reading their uid counters from
	 * TrafficStats; a null list adds nothing, and repeated calls append duplicates.
	 */
	public void setForegroundApps(StringBuilder _log, List<ActivityManager.RunningAppProcessInfo> _apps)
	{
		if (_apps != null)
		{
			for (ActivityManager.RunningAppProcessInfo appInfo : _apps)
			{
				if (appInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND )
				{
					ForegroundApp.add(appInfo.uid);
					ForegroundAppBytes_Rx.add(TrafficStats.getUidRxBytes(appInfo.uid));
					ForegroundAppBytes_Tx.add(TrafficStats.getUidTxBytes(appInfo.uid));
				}
			}
		}
	}

	public String getNetworkType()
	{
		return ToolsApi2String.NetworkType2String(NetworkType);
	}

}
