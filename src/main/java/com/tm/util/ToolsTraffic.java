/*
 * Computes call counts, SMS counts, data usage and call success rates for a chosen billing period.
 * getNumOfCalls and getNumOfSMS turn a period code into a start and end timestamp, using start-day
 * preferences and DateHelper, then ask TMMonitor for counts over that range. getDataUsage instead
 * refreshes TotalTraffic and reads its precomputed per-period totals. getCSR derives success
 * percentages from the monitor's counters. Callers pass one of the shared period constants to each
 * method.
 */
package com.tm.util;

import android.content.SharedPreferences;

import com.tm.android.AndroidRE;
import com.tm.monitoring.TMCoreMediator;
import com.tm.monitoring.TMMonitor;
import com.tm.prefs.local.LocalPreferences;
import com.tm.tracing.TotalTraffic;
import com.tm.tracing.Traffic_Entry;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * convenience functions for call, SMS and data usage per billing period
 */
public class ToolsTraffic {
	
	/**
	 * Period codes accepted as nSetPeriod; the "Last" codes address the period before the current
	 * one, and sBillingPeriodCustomLast has no branch of its own in the methods below.
	 */
	public static final int sBillingPeriodMonth = 0;
	public static final int sBillingPeriodWeek = 1;
	public static final int sBillingPeriodDay = 2;
	public static final int sBillingPeriodCustom = 4;
	public static final int sBillingPeriodLastMonth = 5;
	public static final int sBillingPeriodLastWeek = 6;
	public static final int sBillingPeriodYesterday = 7;
	public static final int sBillingPeriodCustomLast = 8;

	/**
	 * Returns TMMonitor's call counts between the period start and end. A code that matches no
	 * branch is handled like sBillingPeriodDay, except sBillingPeriodCustomLast: there fromTs
	 * stays 0 and toTs keeps the construction time, so the range runs from the epoch to now.
	 */
	public static int[] getNumOfCalls(int nSetPeriod)
	{
		long fromTs=0;
		int nValues =0;
		// Starts at the current time; every branch except sBillingPeriodCustomLast overwrites it
		// with the period end.
		Calendar toTs = new GregorianCalendar();
		IClock clock = AndroidRE.getClock();
		
		if(nSetPeriod == sBillingPeriodMonth) {
			// Start day of the monthly voice cycle, 1 when never set; the end is this start plus
			// the cycle length in days from DateHelper.
			int nStartDay = LocalPreferences.getSharedPreferences().getInt("PREF_STARTDAY_MONTH_VOICE", 1);

			fromTs = DateHelper.getMonthStart(clock, nStartDay);
			nValues = DateHelper.getMonthLength(clock, nStartDay);	
	    	toTs.setTimeInMillis(fromTs);
	    	// Adding days through DAY_OF_YEAR lets Calendar roll over month and year ends, so a
	    	// start of 25 December plus 31 days gives 25 January.
	    	toTs.add(Calendar.DAY_OF_YEAR, nValues);			
		}
		else if(nSetPeriod == sBillingPeriodWeek) {
			// The stored week start is incremented before use, so the default stored value 1
			// reaches DateHelper as 2; the same shift is applied in the last-week branch and in
			// getCSR.
			int nStartWeek = LocalPreferences.getSharedPreferences().getInt("PREF_STARTDAY_WEEK_VOICE", 1)+1;

			fromTs = DateHelper.getWeekStart(clock, nStartWeek);
			nValues = DateHelper.getWeekLength(clock, nStartWeek);	
	    	toTs.setTimeInMillis(fromTs);
	    	toTs.add(Calendar.DAY_OF_YEAR, nValues);			
		}
		else if(nSetPeriod == sBillingPeriodDay) {
	    	fromTs = Tools.currentDayTs(clock.currentTimeMillis());
	    	toTs.setTimeInMillis(fromTs);
	    	toTs.add(Calendar.DAY_OF_YEAR, 1);			
		}
		else if(nSetPeriod == sBillingPeriodCustom) {
			final SharedPreferences sp = LocalPreferences.getSharedPreferences();

			int nStartDay = sp.getInt("PREF_STARTDAY_CUSTOM_VOICE", 1);
			int nNumberOfDays = sp.getInt("PREF_NUMBERDAY_CUSTOM_VOICE", 1);
			// The custom cycle comes back as a pair: index 0 is the start and index 1 the end, so
			// no length is added here.
			long []ts = DateHelper.getCustomBillingCycleStartStop(clock, nStartDay, nNumberOfDays);

			fromTs = ts[0];
	    	toTs.setTimeInMillis(ts[1]);
		}
		else if(nSetPeriod==sBillingPeriodLastMonth) {
			int nStartDay = LocalPreferences.getSharedPreferences().getInt("PREF_STARTDAY_MONTH_VOICE", 1);
			
			fromTs = DateHelper.getLastMonthStart(clock, nStartDay);	//Start TS des letzen Monats
			nValues = DateHelper.getLastMonthLength(clock, nStartDay);	
	    	toTs.setTimeInMillis(fromTs);
	    	toTs.add(Calendar.DAY_OF_YEAR, nValues);
		}
		else if(nSetPeriod==sBillingPeriodLastWeek) {
			int nStartWeek = LocalPreferences.getSharedPreferences().getInt("PREF_STARTDAY_WEEK_VOICE", 1)+1;

			fromTs = DateHelper.getLastWeekStart(clock, nStartWeek);	//Start TS der letzen Woche
			// Unlike the other length lookups, the last-week length takes neither the clock nor
			// the start day.
			nValues = DateHelper.getLastWeekLength();
	    	toTs.setTimeInMillis(fromTs);
	    	toTs.add(Calendar.DAY_OF_YEAR, nValues);
		}
		else if(nSetPeriod == sBillingPeriodYesterday) {
			fromTs = DateHelper.getLastDayStart(clock);	//Start TS des letzen Tages
	    	toTs.setTimeInMillis(fromTs);
	    	toTs.add(Calendar.DAY_OF_YEAR, 1);			
		}
		else if(nSetPeriod != sBillingPeriodCustomLast) {
			fromTs = Tools.currentDayTs(clock.currentTimeMillis());
	    	toTs.setTimeInMillis(fromTs);
	    	toTs.add(Calendar.DAY_OF_YEAR, 1);	
		}
		
		
    	
    	TMCoreMediator.getMonitor();
    	
		return TMMonitor.getNumOfCalls(fromTs, toTs.getTimeInMillis());	
	}

	/**
	 * Mirrors getNumOfCalls step for step but reads the _SMS preference keys and queries
	 * TMMonitor.getNumOfSMS, so period handling changed in one should be matched in the other.
	 */
	public static int[] getNumOfSMS(int nSetPeriod)
	{
		long fromTs=0;
		int nValues =0;
		Calendar toTs = new GregorianCalendar();
		IClock clock = AndroidRE.getClock();
		
		if(nSetPeriod == sBillingPeriodMonth) {
			int nStartDay = LocalPreferences.getSharedPreferences().getInt("PREF_STARTDAY_MONTH_SMS", 1);

			fromTs = DateHelper.getMonthStart(clock, nStartDay);
			nValues = DateHelper.getMonthLength(clock, nStartDay);	
	    	toTs.setTimeInMillis(fromTs);
	    	toTs.add(Calendar.DAY_OF_YEAR, nValues);
		}
		else if(nSetPeriod == sBillingPeriodWeek) {
			int nStartWeek = LocalPreferences.getSharedPreferences().getInt("PREF_STARTDAY_WEEK_SMS", 1)+1;

			fromTs = DateHelper.getWeekStart(clock, nStartWeek);
			nValues = DateHelper.getWeekLength(clock, nStartWeek);	
	    	toTs.setTimeInMillis(fromTs);
	    	toTs.add(Calendar.DAY_OF_YEAR, nValues);
		}
		else if(nSetPeriod == sBillingPeriodDay) {
	    	fromTs = Tools.currentDayTs(clock.currentTimeMillis());
	    	toTs.setTimeInMillis(fromTs);
	    	toTs.add(Calendar.DAY_OF_YEAR, 1);
		}
		else if(nSetPeriod == sBillingPeriodCustom) {
			final SharedPreferences sp = LocalPreferences.getSharedPreferences();
			
			int nStartDay = sp.getInt("PREF_STARTDAY_CUSTOM_SMS", 1);
			int nNumberOfDays = sp.getInt("PREF_NUMBERDAY_CUSTOM_SMS", 1);
			long []ts = DateHelper.getCustomBillingCycleStartStop(clock, nStartDay, nNumberOfDays);

			fromTs = ts[0];
	    	toTs.setTimeInMillis(ts[1]);
		}
		else if(nSetPeriod==sBillingPeriodLastMonth) {
			int nBillingPeriod = LocalPreferences.getSharedPreferences().getInt("PREF_STARTDAY_MONTH_SMS", 1);
			
			fromTs = DateHelper.getLastMonthStart(clock, nBillingPeriod);
			nValues = DateHelper.getLastMonthLength(clock, nBillingPeriod);	
	    	toTs.setTimeInMillis(fromTs);
	    	toTs.add(Calendar.DAY_OF_YEAR, nValues);
		}
		else if(nSetPeriod==sBillingPeriodLastWeek) {
			int nStartWeek = LocalPreferences.getSharedPreferences().getInt("PREF_STARTDAY_WEEK_SMS", 1)+1;
			
			fromTs = DateHelper.getLastWeekStart(clock, nStartWeek);
			nValues = DateHelper.getLastWeekLength();
	    	toTs.setTimeInMillis(fromTs);
	    	toTs.add(Calendar.DAY_OF_YEAR, nValues);
		}
		else if(nSetPeriod == sBillingPeriodYesterday) {
			fromTs = DateHelper.getLastDayStart(clock);	//Start TS des letzen Tages
	    	toTs.setTimeInMillis(fromTs);
	    	toTs.add(Calendar.DAY_OF_YEAR, 1);			
		}
		else if(nSetPeriod != sBillingPeriodCustomLast) {
			fromTs = Tools.currentDayTs(clock.currentTimeMillis());
	    	toTs.setTimeInMillis(fromTs);
	    	toTs.add(Calendar.DAY_OF_YEAR, 1);
		}
		
		
    	
    	TMCoreMediator.getMonitor();
    	
		return TMMonitor.getNumOfSMS(fromTs, toTs.getTimeInMillis());		
	}
	/**
	 * Returns a pair with Wi-Fi bytes at index 0 and mobile bytes at index 1, each the sum of
	 * received and sent bytes for the period. For sBillingPeriodCustomLast both stay 0; other
	 * unmatched codes fall back to the current day.
	 */
	public static long[] getDataUsage(int nSetPeriod) 
    {
    	long mobTrafficTotal = 0;
    	long wifiTrafficTotal = 0;
    	
    	// App trace summaries and the traffic totals are refreshed before any total is read.
    	TMCoreMediator.getInstance().updateAppTraceSummaries();	//update
		TotalTraffic mTotalTraffic;		
		mTotalTraffic = TMCoreMediator.getInstance().getTotalTraffic();
		mTotalTraffic.update();
		
		if(nSetPeriod == sBillingPeriodMonth) {
	    	Traffic_Entry Rx = mTotalTraffic.getTotal_currentMonth();
	    	// Example: wifiRx 3000 and wifiTx 1000 add 4000 to the Wi-Fi total.
	    	wifiTrafficTotal += (Rx.wifiRxBytes + Rx.wifiTxBytes);
	    	mobTrafficTotal += (Rx.mobileRxBytes + Rx.mobileTxBytes);	    	
		}
		else if(nSetPeriod == sBillingPeriodWeek) {
	    	Traffic_Entry Rx = mTotalTraffic.getTotal_currentWeek();
	    	wifiTrafficTotal += (Rx.wifiRxBytes + Rx.wifiTxBytes);
	    	mobTrafficTotal += (Rx.mobileRxBytes + Rx.mobileTxBytes);	    	
		}
		else if(nSetPeriod == sBillingPeriodDay) {
	    	Traffic_Entry Rx = mTotalTraffic.getTotal_currentDay();
	    	wifiTrafficTotal += (Rx.wifiRxBytes + Rx.wifiTxBytes);
	    	mobTrafficTotal += (Rx.mobileRxBytes + Rx.mobileTxBytes);	    	
		}
		else if(nSetPeriod == sBillingPeriodCustom) {
			Traffic_Entry Rx = mTotalTraffic.getTotal_custom();
	    	wifiTrafficTotal += (Rx.wifiRxBytes + Rx.wifiTxBytes);
	    	mobTrafficTotal += (Rx.mobileRxBytes + Rx.mobileTxBytes);	    	
		}
		else if(nSetPeriod == sBillingPeriodLastMonth) {
			Traffic_Entry Rx = mTotalTraffic.getTotal_lastMonth();
	    	wifiTrafficTotal += (Rx.wifiRxBytes + Rx.wifiTxBytes);
	    	mobTrafficTotal += (Rx.mobileRxBytes + Rx.mobileTxBytes);	    	
		}
		else if(nSetPeriod == sBillingPeriodLastWeek) {
	    	Traffic_Entry Rx = mTotalTraffic.getTotal_lastWeek();
	    	wifiTrafficTotal += (Rx.wifiRxBytes + Rx.wifiTxBytes);
	    	mobTrafficTotal += (Rx.mobileRxBytes + Rx.mobileTxBytes);	    	
		}
		else if(nSetPeriod == sBillingPeriodYesterday) {
	    	Traffic_Entry Rx = mTotalTraffic.getTotal_yesterDay();
	    	wifiTrafficTotal += (Rx.wifiRxBytes + Rx.wifiTxBytes);
	    	mobTrafficTotal += (Rx.mobileRxBytes + Rx.mobileTxBytes);	    	
		}
		else if(nSetPeriod != sBillingPeriodCustomLast) {
	    	Traffic_Entry Rx = mTotalTraffic.getTotal_currentDay();
	    	wifiTrafficTotal += (Rx.wifiRxBytes + Rx.wifiTxBytes);
	    	mobTrafficTotal += (Rx.mobileRxBytes + Rx.mobileTxBytes);	    	
		}    	
	    
		// Order is Wi-Fi then mobile, the reverse of the declaration order above; callers index
		// the array by position.
		return new long[]{wifiTrafficTotal,mobTrafficTotal};
	}
	
	/**
	 * Returns call success percentages as {current period, today}, each -1 when no calls were
	 * counted; both are -1 when no monitor is available.
	 */
	public static int[] getCSR() {
		int[] nCount;
		Calendar temp_time_current = new GregorianCalendar();
		Calendar temp_time_next = new GregorianCalendar();
		
		TMMonitor monitor = TMCoreMediator.getMonitor();
		
		if (monitor == null) 
			return new int[] {-1,-1};
		
		SharedPreferences sp = LocalPreferences.getSharedPreferences();
		// Uses the voice month and week start days, with the week value shifted by one as in
		// getNumOfCalls.
		int nStartDayMonthVoice = sp.getInt("PREF_STARTDAY_MONTH_VOICE", 1);
		int nStartDayWeekVoice = sp.getInt("PREF_STARTDAY_WEEK_VOICE", 1)+1;
		
        //Anruferanzahl
	    nCount = monitor.getCount(0,temp_time_current,temp_time_next,nStartDayMonthVoice,nStartDayWeekVoice);
		
		int[] nCSRValues = new int[2];
		
		// As read here, the counter array holds attempts for the period in indices 0 and 1,
		// attempts today in 2 and 3, failures for the period in 4 and 5, and failures today in 6
		// and 7.
		int nCallsCountPeriod = nCount[0]+nCount[1];
		int nCallsFailPeriod = nCount[4]+nCount[5];
		int nCallsCountToday = nCount[2]+nCount[3];
		int nCallsFailToday = nCount[6]+nCount[7];
		
		// A zero attempt count yields -1 instead of dividing by zero.
		if(nCallsCountPeriod == 0) {
			nCSRValues[0] = -1;
		}
		else
		{
			// Integer division truncates the failure percentage before it is subtracted: 3
			// failures out of 7 calls gives 300 / 7 = 42, so the success rate is 58.
			nCSRValues[0] = 100 - (nCallsFailPeriod*100/nCallsCountPeriod);
		}
		
		if(nCallsCountToday == 0) {
			nCSRValues[1] = -1;
		}
		else
		{
			nCSRValues[1] = 100 - (nCallsFailToday*100/nCallsCountToday);
		}
		
		return nCSRValues;
	}
	
}
