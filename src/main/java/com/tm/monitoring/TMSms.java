/*
 * Counts sent and received SMS from the device's message store and records them as CDR entries,
 * one per day. It serializes stored entries into a text message and enforces user-set daily,
 * weekly, monthly and custom-cycle SMS limits. update() walks from lastSmsTs to now in day-sized
 * windows, adds each window's counts to the running inSMS/outSMS records and totals, and then runs
 * the limit checks. Each check counts SMS in its period and marks the period as reached once the
 * count meets the limit. It clears the mark when a new period begins and notifies the monitor and
 * TMCoreMediator.
 */
package com.tm.monitoring;

import android.content.SharedPreferences;

import com.tm.android.AndroidRE;
import com.tm.prefs.local.LocalPreferences;
import com.tm.util.DateHelper;
import com.tm.util.LOG;
import com.tm.util.Tools;
import com.tm.util.ToolsTraffic;

import java.util.Calendar;
import java.util.Date;

public final class TMSms {
	/**
	 * Running records for the current day; value accumulates the window counts from update(long)
	 * and is reset to zero when a new day window starts or after toMessage().
	 */
	final CDRData inSMS = new CDRData(3, 1);
	final CDRData outSMS = new CDRData(3, 0);

	private static final String TAG = "SMS";

	/**
	 * End of the last counted window; the next update(long) reads SMS from this time on.
	 */
	long lastSmsTs; // aktuelles messintervall
	int inSMSTotal; // complete number of received sms
	int outSMSTotal; // complete number of sent sms
	private long mSMSLimitMonth;
	private boolean mSMSLimitMonth_enabled;
	SharedPreferences mSharedPrefs;

/* Application SMS limit */
	private int StartDay = 1;
	private long mSMSLimitMonth_reached_ts;
	/**
	 * Month index (Calendar.MONTH) of the billing month in which the limit was met, or -1 when no
	 * mark is set; the week, day and custom fields hold week of year, day of month and month index
	 * the same way.
	 */
	private int mSMSLimitMonth_reached;
	
	private long mSMSLimitWeek;
	private boolean mSMSLimitWeek_enabled;
	private int StartDayOfWeek = 0;
	private long mSMSLimitWeek_reached_ts;
	private int mSMSLimitWeek_reached;
	
	private long mSMSLimitDay;
	private boolean mSMSLimitDay_enabled;
	private long mSMSLimitDay_reached_ts;
	private int mSMSLimitDay_reached;
	
	private long mSMSLimitCustom;
	private boolean mSMSLimitCustom_enabled;
	private int StartDayCustom = 0;
	/**
	 * Wall-clock time the custom mark was set, or -1; checkLimit_custom clears the mark when this
	 * lies before the current cycle start.
	 */
	private long mSMSLimitCustom_reached_ts;
	private int mSMSLimitCustom_reached;
	private int NumberDayCustom;	
/* Application SMS limit */	
	
	TMSms() {
		super();
		// init() runs before the preferences are read, so totals and timestamps are set from the
		// current store first.
		init();


		mSharedPrefs = LocalPreferences.getSharedPreferences();

/* Application SMS limit */		
		setmSMSLimitMonth(mSharedPrefs.getLong("PREF_SMSLIMIT_MONTH", 0));
		setmSMSLimitMonth_enabled(mSharedPrefs.getBoolean("PREF_SMSLIMIT_MONTH_ENABLED",false));
		setStartDay(mSharedPrefs.getInt("PREF_STARTDAY_MONTH_SMS", 1));	
		setmSMSLimitMonth_reached(mSharedPrefs.getInt("PREF_SMSLIMIT_MONTH_REACHED", -1));
		
		setmSMSLimitWeek(mSharedPrefs.getLong("PREF_SMSLIMIT_WEEK", 0));
		setmSMSLimitWeek_enabled(mSharedPrefs.getBoolean("PREF_SMSLIMIT_WEEK_ENABLED",false));
		// The stored value is shifted by one to match Calendar.DAY_OF_WEEK, where Sunday is 1; a
		// stored 0 gives Sunday and the default 1 gives Monday.
		setStartDayOfWeek(mSharedPrefs.getInt("PREF_STARTDAY_WEEK_SMS", 1) + 1);	
		setmSMSLimitWeek_reached(mSharedPrefs.getInt("PREF_SMSLIMIT_WEEK_REACHED", -1));

		setmSMSLimitDay(mSharedPrefs.getLong("PREF_SMSLIMIT_DAY", 0));
		setmSMSLimitDay_enabled(mSharedPrefs.getBoolean("PREF_SMSLIMIT_DAY_ENABLED",false));
		setmSMSLimitDay_reached(mSharedPrefs.getInt("PREF_SMSLIMIT_DAY_REACHED", -1));
		
		setmSMSLimitCustom(mSharedPrefs.getLong("PREF_SMSLIMIT_CUSTOM", 0));
		setmSMSLimitCustom_enabled(mSharedPrefs.getBoolean("PREF_SMSLIMIT_CUSTOM_ENABLED",false));
		setStartDayCustom(mSharedPrefs.getInt("PREF_STARTDAY_CUSTOM_SMS", 1));	
		setmSMSLimitCustom_reached(mSharedPrefs.getInt("PREF_SMSLIMIT_CUSTOM_REACHED", -1));	
		setNumberOfDaysCustom(mSharedPrefs.getInt("PREF_NUMBERDAY_CUSTOM_SMS", 1));
		
		// Every reached mark and timestamp is set to -1 here, after the loads above, so each
		// period starts unmarked until a check marks it.
		mSMSLimitMonth_reached_ts = -1;	
		mSMSLimitWeek_reached_ts = -1;
		mSMSLimitDay_reached_ts = -1;
		mSMSLimitCustom_reached_ts = -1;
		mSMSLimitMonth_reached = -1;
		mSMSLimitWeek_reached = -1;
		mSMSLimitDay_reached = -1;
		mSMSLimitCustom_reached = -1;
		
	/* Application SMS limit */
	}

	private String toMessage() {
		StringBuilder sb = new StringBuilder();
		// Entries are read from the last packed message time up to now; the codes 3 and 4 match
		// the first constructor argument of the running SMS records and of the failure records
		// built in update(long).
		long ts = TMCoreMediator.sME.tmsAppProfile.lastMessagePacked;
		long tsNow = System.currentTimeMillis();
		// read messages
		CDRData[] es = TMCoreMediator.sME.dataHelper.getCDRValues(ts, tsNow,
				new int[] { 3, 4 });
		int nEs = es.length;
		if (nEs > 0) {
			for (int i = 0; i < nEs; i++) {
				CDRData e = es[i];
				// Each entry becomes e{hex time#type#dir#value}, concatenated with no separator
				// between entries.
				sb.append("e{");
				sb.append(Tools.timeToHex(e.ts));
				sb.append("#");
				sb.append(e.type);
				sb.append("#");
				sb.append(e.dir);
				sb.append("#");
				sb.append(e.value);
				sb.append("}");
			}
		}

		// Resetting the running records to now starts fresh counts after the packed data.
		inSMS.ts = tsNow;
		outSMS.ts = tsNow;
		inSMS.value = 0;
		outSMS.value = 0;
		return sb.toString();
	}

	void appendTo(StringBuilder sb) {
		String ms = toMessage();
		// Nothing is appended when there are no entries, so an empty period adds no sms{} block.
		if (ms.length() > 0) {
			sb.append("sms{v{3}");
			sb.append(ms);
			sb.append("}");
		}
	}

	void init() {
		final long ts = System.currentTimeMillis();
		this.lastSmsTs = ts;
		inSMS.ts = ts;
		outSMS.ts = ts;
		inSMS.value = 0;
		outSMS.value = 0;
		// Index 0 of the result is taken as the sent total and index 1 as the received total.
		int[] values = TMMonitor.getNumOfSMS();
		outSMSTotal = values[0];
		inSMSTotal = values[1];
	}

	/**
	 * SMS-Updater
	 * 
	 * 
	 */
	int update() {
		final long ts = System.currentTimeMillis();

		// Windows are cut at S = Tools.currentDayTs(lastSmsTs) plus whole days of 86400000 ms.
		// Example: with lastSmsTs between S and S+1d and now a few hours past S+2d, update(long)
		// runs for [lastSmsTs, S+1d), [S+1d, S+2d) and [S+2d, now), and nEvents sums all three.
		long nextDay = Tools.currentDayTs(lastSmsTs);

		long nextTs = Math.min(ts, nextDay + 86400000L);

		int nEvents = 0;
		nEvents += update(nextTs);

		nextDay = nextDay + 86400000L;
		while (nextDay < ts) {

			// Each later day starts new records stamped at the day boundary with zero value, so
			// counts of different days land in separate entries.
			inSMS.ts = nextDay;
			outSMS.ts = nextDay;
			inSMS.value = 0;
			outSMS.value = 0;

			nextTs = Math.min(ts, nextDay + (86400000L));
			nEvents += update(nextTs);
			nextDay = nextDay + 86400000L;
		}

		// An exception in the month, day or week check skips the checks after it;
		// checkLimit_custom catches its own.
		try {
			check_Limit();
		}
		catch (Exception e) {
			LOG.stackTrace("SMS",e);
		}		
		
		return nEvents;
	}

	private int update(long nextTs) {
		// All three reads use the same half-open window [lastSmsTs, nextTs).
		int sent = TMSmsReader.getNumOfSent(lastSmsTs, nextTs);
		int received = TMSmsReader.getNumOfReceived(lastSmsTs, nextTs);
		int[] failures = TMSmsReader.getSentFailures(lastSmsTs, nextTs);
		if (sent > 0) {
			outSMSTotal += sent;
			// value keeps the running sum for the day, so each insertCDR call passes the day's
			// total so far, not only this window's count.
			outSMS.value = outSMS.value + sent;
			TMCoreMediator.sME.dataHelper.insertCDR(outSMS);
		}
		if (received > 0) {
			inSMSTotal += received;
			inSMS.value = inSMS.value + received;
			TMCoreMediator.sME.dataHelper.insertCDR(inSMS);
		}
		// Failures come as flat pairs (error code, count); each pair with a positive count becomes
		// its own record stamped at the window start.
		if (failures.length > 0) {
			// pairs of (error code, count)
			for (int i = 0; i < failures.length; i = i + 2) {
				int type = failures[i];
				int numOfSMS = failures[i + 1];
				if (numOfSMS > 0) {
					CDRData outSMSF;
					outSMSF = new CDRData(4, type);
					outSMSF.ts = lastSmsTs;
					outSMSF.value = numOfSMS;
					TMCoreMediator.sME.dataHelper.insertCDR(outSMSF);
				}
			}
		}
		// Advanced only after all reads, so the window start used above and for failure timestamps
		// is still the old value.
		lastSmsTs = nextTs;
		// Failures are not included in the returned event count.
		return sent + received;
	}
    
/* Application SMS limit */		
    private void check_Limit() {
    	/* Do all checks */
    	checkLimit_month();
    	checkLimit_day();
    	checkLimit_week();
    	checkLimit_custom();
    }
    
/**
* Check the custom period SMS limit.
* 
*/	
    public void checkLimit_custom() {
    	try {
    		long Value = 0;
    		int value = 0;
	    	TMMonitor Monitor = TMCoreMediator.getMonitor();
	    	if (Monitor != null) {
	    		Monitor.updateSMSLimit_custom();
	    		if (mSMSLimitCustom_enabled) {
	    			// The cycle bounds come from DateHelper as [start, end]; only the first
	    			// element of the count result is compared with the limit.
	    			long[] timestamps = DateHelper.getCustomBillingCycleStartStop(AndroidRE.getClock(), StartDayCustom, NumberDayCustom);	
	    			long startTimestamp = timestamps[0];
		    		long endTimestamp = timestamps[1];
	    			int[] trafficCustomMonth = TMMonitor.getNumOfSMS(startTimestamp, endTimestamp);
	    			
	    			Value = trafficCustomMonth[0];
	    			// Clears the mark when it was set before the current custom cycle began.
	    			if ((getmSMSLimitCustom_reached() > -1) && mSMSLimitCustom_reached_ts < startTimestamp) {
	    				setmSMSLimitCustom_reached(-1);
	    				mSMSLimitCustom_reached_ts = -1;
	    				Monitor.setCustomLimitReached();
	    			}
	    			/* Check the limit */
	    			if (Value >= getmSMSLimitCustom()) {
	    				// The mark is set and warning code 12 chosen only on the first check that
	    				// finds the limit met, so the warning fires once per marked cycle.
	    				if (getmSMSLimitCustom_reached() == -1) {
	    					value = 12;
	    					Calendar cal = Calendar.getInstance();	
	    					mSMSLimitCustom_reached_ts = new Date().getTime();
	    					// The mark holds the month in which the cycle began by calendar day.
	    					// Example: StartDayCustom 20 on the 5th of March moves back to
	    					// February, so Calendar.MONTH 1 is stored.
	    					if (cal.get(Calendar.DAY_OF_MONTH) < getStartDayCustom()) {
	    	    				cal.add(Calendar.MONTH, -1);
	    						setmSMSLimitCustom_reached(cal.get(Calendar.MONTH));
	    					}
	    					else {
	    						setmSMSLimitCustom_reached(cal.get(Calendar.MONTH));	
	    					}
	    					Monitor.setCustomLimitReached();
	    				}
	    			}

	    			// This second reset compares the mark with the month computed the same way;
	    			// when today is before the start day the branch has no -1 guard, so it also
	    			// runs with no mark set and calls setCustomLimitReached again.
	    			Calendar cal = Calendar.getInstance();	
	    			if (cal.get(Calendar.DAY_OF_MONTH) < getStartDayCustom()) {
		    			cal.add(Calendar.MONTH, -1);
	    				if (getmSMSLimitCustom_reached() != cal.get(Calendar.MONTH)) {
	    					setmSMSLimitCustom_reached(-1);
	    					mSMSLimitCustom_reached_ts = -1;
	    					Monitor.setCustomLimitReached();
	    				}
	    			}
	    			else {
	    				if ((getmSMSLimitCustom_reached() > -1) && getmSMSLimitCustom_reached() != cal.get(Calendar.MONTH)) {
		    				setmSMSLimitCustom_reached(-1);
		    				mSMSLimitCustom_reached_ts = -1;
		    				Monitor.setCustomLimitReached();		    				
		    			}
	    			}
	    		}
				// A warning is sent only when this call set the mark and the count is positive; a
				// limit of 0 with no SMS sets the mark without a warning.
				if ((Value>0) && (value > 0)) {
					TMCoreMediator.getInstance().onWarning(Value, value);
				}	    		
	    	}
		} 
		catch (Exception e) {
			LOG.stackTrace("SMS.CheckCustomLimit",e);
		}    	
    }		
	
/**
* Check the weekly SMS limit.
* 
*/	    
    public void checkLimit_week() {
    	long Value = 0;
    	int value = 0;
    	TMMonitor Monitor = TMCoreMediator.getMonitor();
    	if (Monitor != null) {
    		Monitor.updateSMSLimit_week();
    		if (mSMSLimitWeek_enabled) {
    			// The count runs from DateHelper.getWeekStart for StartDayOfWeek up to now.
    			long startTimestamp = DateHelper.getWeekStart(AndroidRE.getClock(), StartDayOfWeek);
	    		long endTimestamp = AndroidRE.getClock().currentTimeMillis();

    			int[] trafficWeek = TMMonitor.getNumOfSMS(startTimestamp, endTimestamp);
    			
    			Value = trafficWeek[0];
    			/* Check the limit */
    			if (Value >= getmSMSLimitWeek()) {
    				// Code 11; the mark is WEEK_OF_YEAR with Sunday as first day, taken from the
    				// previous week when today's DAY_OF_WEEK is below StartDayOfWeek. Example:
    				// StartDayOfWeek 2 (Monday) on a Sunday (1) stores last week's number.
    				if (getmSMSLimitWeek_reached() == -1) {
    					value = 11;
    					Calendar cal = Calendar.getInstance();
    					mSMSLimitWeek_reached_ts = new Date().getTime();
    					cal.setFirstDayOfWeek(Calendar.SUNDAY);
    					if (cal.get(Calendar.DAY_OF_WEEK) < StartDayOfWeek) {
    	    				cal.add(Calendar.WEEK_OF_YEAR, -1);
    						setmSMSLimitWeek_reached(cal.get(Calendar.WEEK_OF_YEAR));
    					}
    					else {
    						setmSMSLimitWeek_reached(cal.get(Calendar.WEEK_OF_YEAR));	
    					}
    					Monitor.setWeekLimitReached();
    				}
    			}

    			Calendar cal = Calendar.getInstance();            			
    			// Same reset rule as the month check, using week of year instead of month index.
    			if (cal.get(Calendar.DAY_OF_WEEK) < StartDayOfWeek) {
	    			cal.add(Calendar.WEEK_OF_YEAR, -1);
	    			
    				cal.setFirstDayOfWeek(Calendar.SUNDAY);
    				if (getmSMSLimitWeek_reached() != cal.get(Calendar.WEEK_OF_YEAR)) {
    					setmSMSLimitWeek_reached(-1);
    					mSMSLimitWeek_reached_ts = -1;
    					Monitor.setWeekLimitReached();
    				}
    			}
    			else {
    				cal.setFirstDayOfWeek(Calendar.SUNDAY);
    				if ((getmSMSLimitWeek_reached() > -1) && getmSMSLimitWeek_reached() != cal.get(Calendar.WEEK_OF_YEAR)) {
	    				setmSMSLimitWeek_reached(-1);
	    				mSMSLimitWeek_reached_ts = -1;
	    				Monitor.setWeekLimitReached();		    				
	    			}
    			}
    		} 
			if ((Value>0) && (value > 0)) {
				TMCoreMediator.getInstance().onWarning(Value, value);
			}    		
    	}
    }		    

/**
* Check the daily SMS limit.
* 
*/		
    public void checkLimit_day() {
    	long Value = 0;
    	int value = 0;
    	TMMonitor Monitor = TMCoreMediator.getMonitor();
    	if (Monitor != null) {
    		Monitor.updateSMSLimit_day();
    		if (mSMSLimitDay_enabled) {
	    		// The count runs from the start of today up to now.
	    		long startTimestamp = DateHelper.getDayStart(AndroidRE.getClock());
	    		long endTimestamp = AndroidRE.getClock().currentTimeMillis();
				int[] trafficDay = TMMonitor.getNumOfSMS(startTimestamp, endTimestamp);
				
				Value = trafficDay[0];

	    		/* Check the limit */
				if (Value >= getmSMSLimitDay()) {
					if (getmSMSLimitDay_reached() == -1) {
						// Code 9; the mark is today's DAY_OF_MONTH, so it matches only on the same
						// calendar day.
						value = 9;
						Calendar cal = Calendar.getInstance();	
						setmSMSLimitDay_reached(cal.get(Calendar.DAY_OF_MONTH));
						mSMSLimitDay_reached_ts = new Date().getTime();
					}
				}

				/* Reset the daily limit if needed */
				if ((getmSMSLimitDay_reached() > -1) && getmSMSLimitDay_reached() != Calendar.getInstance().get(Calendar.DAY_OF_MONTH)) {
					// Clears the mark once the day of month differs from it; the reached timestamp
					// is left unchanged here.
					setmSMSLimitDay_reached(-1);
				}
				// setDayLimitReached runs on every enabled check, whether or not the mark changed.
				Monitor.setDayLimitReached();				

    		} 
			if ((Value>0) && (value > 0)) {
				TMCoreMediator.getInstance().onWarning(Value, value);
			}    		
    	}
    }		    
    
/**
* Check the monthly SMS limit.
* 
*/		
    public void checkLimit_month() {
    	long Value = 0;
    	int value = 0;
    	TMMonitor Monitor = TMCoreMediator.getMonitor();
    	if (Monitor != null) {
    		Monitor.updateSMSLimit_month();
    		if (ismSMSLimitMonth_enabled()) {
	    		// The count runs from the billing-month start for StartDay up to now.
	    		long startTimestamp = DateHelper.getMonthStart(AndroidRE.getClock(), getStartDay());
	    		long endTimestamp = AndroidRE.getClock().currentTimeMillis();
				int[] trafficDay = TMMonitor.getNumOfSMS(startTimestamp, endTimestamp);
				
				Value = trafficDay[0];
				/* Check the limit */
				if (Value >= getmSMSLimitMonth()) {
					if (getmSMSLimitMonth_reached() == -1) {
						// Code 10; marked as in the custom check. Example: StartDay 15 on the 10th
						// of March stores February, Calendar.MONTH 1.
						value = 10;
						Calendar cal = Calendar.getInstance();	
						mSMSLimitMonth_reached_ts = new Date().getTime();
						if (cal.get(Calendar.DAY_OF_MONTH) < getStartDay()) {
		    				cal.add(Calendar.MONTH, -1);
							setmSMSLimitMonth_reached(cal.get(Calendar.MONTH));
						}
						else {
							setmSMSLimitMonth_reached(cal.get(Calendar.MONTH));	
						}
						Monitor.setMonthLimitReached();
					}
				}

				/* Reset the monthly limit if needed */
    			Calendar cal = Calendar.getInstance();	
    			// Before StartDay the mark must equal the previous month, and with no -1 guard
    			// this branch also runs when unmarked, calling setMonthLimitReached again; on or
    			// after StartDay a set mark must equal the current month.
    			if (cal.get(Calendar.DAY_OF_MONTH) < getStartDay()) {
	    			cal.add(Calendar.MONTH, -1);
					if (getmSMSLimitMonth_reached() != cal.get(Calendar.MONTH)) {
						setmSMSLimitMonth_reached(-1);
						mSMSLimitMonth_reached_ts = -1;
						Monitor.setMonthLimitReached();
					}
    			}
    			else {
    				if ((getmSMSLimitMonth_reached() > -1) && getmSMSLimitMonth_reached() != cal.get(Calendar.MONTH)) {
	    				setmSMSLimitMonth_reached(-1);
	    				mSMSLimitMonth_reached_ts = -1;
	    				Monitor.setMonthLimitReached();		    				
	    			}
    			}

    		} 
			if ((Value>0) && (value > 0)) {
				TMCoreMediator.getInstance().onWarning(Value, value);
			}    		
    	}
    }	    
    
    /**
     * Picks the ToolsTraffic.getNumOfSMS argument from the aggregation period in LocalPreferences:
     * 2 for the day period, 0 for any other.
     */
    public static int[] getSMSValuesForPeriod() {
	   	int[] sms_values;
	   	String smsPeriod = LocalPreferences.getSMSAggregationPeriod();
    	if (smsPeriod.equals(LocalPreferences.SmsAggPeriod_DAY)) {
    		sms_values = ToolsTraffic.getNumOfSMS(2);
    	}
    	else {
    		sms_values = ToolsTraffic.getNumOfSMS(0);	
    	}
    	return sms_values;
    }    
    
    /**
	* Set application SMS time stamp monthly limit was reached.
	*
	*/	
	public void setSMSLimitMonth_reached_ts(long lTs) {
		mSMSLimitMonth_reached_ts = lTs;
	}	
	
/**
* Get application SMS time stamp monthly limit was reached.
* 
*/	
	public long getSMSLimitMonth_reached_ts() {
		return mSMSLimitMonth_reached_ts;
	}	
	
	public long getmSMSLimitMonth() {
		return mSMSLimitMonth;
	}

	public void setmSMSLimitMonth(long mSMSLimitMonth) {
		this.mSMSLimitMonth = mSMSLimitMonth;
	}

	public boolean ismSMSLimitMonth_enabled() {
		return mSMSLimitMonth_enabled;
	}

	public void setmSMSLimitMonth_enabled(boolean mSMSLimitMonth_enabled) {
		this.mSMSLimitMonth_enabled = mSMSLimitMonth_enabled;
	}		
	
    public int getStartDay() {
    	return StartDay;
    }     
    
    public void setStartDay(int StartDay) {
    	this.StartDay = StartDay;
    }     
    
    public int getmSMSLimitMonth_reached() {
		return this.mSMSLimitMonth_reached;
	}

	public void setmSMSLimitMonth_reached(int mSMSLimitMonth_reached) {
		this.mSMSLimitMonth_reached = mSMSLimitMonth_reached;
	}
	
    /****************************************
    *
    * Weekly SMS limit
    * 
    ******************************************/       	
	
	/**
	* Set application SMS time stamp weekly limit was reached.
	*
	*/	
	public void setSMSLimitWeek_reached_ts(long lTs) {
		mSMSLimitWeek_reached_ts = lTs;
	}	
	
/**
* Get application SMS time stamp weekly limit was reached.
* 
*/	
	public long getSMSLimitWeek_reached_ts() {
		return mSMSLimitWeek_reached_ts;
	}	
	
	public long getmSMSLimitWeek() { 
		return mSMSLimitWeek;
	}

	public void setmSMSLimitWeek(long mSMSLimitWeek) {
		this.mSMSLimitWeek = mSMSLimitWeek;
	}

	public boolean ismSMSLimitWeek_enabled() {
		return mSMSLimitWeek_enabled;
	}

	public void setmSMSLimitWeek_enabled(boolean mSMSLimitWeek_enabled) {
		this.mSMSLimitWeek_enabled = mSMSLimitWeek_enabled;
	}	
	
    public int getStartDayOfWeek() {
    	return StartDayOfWeek;
    }     
    
    public void setStartDayOfWeek(int StartDay) {
    	this.StartDayOfWeek = StartDay;
    }  	
    
    public int getmSMSLimitWeek_reached() {
		return this.mSMSLimitWeek_reached;
	}

	public void setmSMSLimitWeek_reached(int mSMSLimitWeek_reached) {
		this.mSMSLimitWeek_reached = mSMSLimitWeek_reached;
	}
	
    /****************************************
    *
    * Daily SMS limit
    * 
    ******************************************/  
	
	/**
	* Set application SMS time stamp daily limit was reached.
	*
	*/	
	public void setSMSLimitDay_reached_ts(long lTs) {
		mSMSLimitDay_reached_ts = lTs;
	}	
	
/**
* Get application SMS time stamp daily limit was reached.
* 
*/	
	public long getSMSLimitDay_reached_ts() {
		return mSMSLimitDay_reached_ts;
	}	
	
	public long getmSMSLimitDay() { 
		return mSMSLimitDay;
	}

	public void setmSMSLimitDay(long mSMSLimitDay) {
		this.mSMSLimitDay = mSMSLimitDay;
	}

	public boolean ismSMSLimitDay_enabled() {
		return mSMSLimitDay_enabled;
	}

	public void setmSMSLimitDay_enabled(boolean mSMSLimitDay_enabled) {
		this.mSMSLimitDay_enabled = mSMSLimitDay_enabled;
	}
	
    public int getmSMSLimitDay_reached() {
		return this.mSMSLimitDay_reached;
	}

	public void setmSMSLimitDay_reached(int mSMSLimitDay_reached) {
		this.mSMSLimitDay_reached = mSMSLimitDay_reached;
	}			
	
    /****************************************
    *
    * Custom SMS limit
    * 
    ******************************************/  
	
	/**
	* Set application SMS time stamp custom period limit was reached.
	*
	*/	
	public void setSMSLimitCustom_reached_ts(long lTs) {
		mSMSLimitCustom_reached_ts = lTs;
	}	
	
/**
* Get application SMS time stamp custom period limit was reached.
* 
*/	
	public long getSMSLimitCustom_reached_ts() {
		return mSMSLimitCustom_reached_ts;
	}	
	
	public long getmSMSLimitCustom() {
		return mSMSLimitCustom;
	}

	public void setmSMSLimitCustom(long mSMSLimitCustom) {
		this.mSMSLimitCustom = mSMSLimitCustom;
	}

	public boolean ismSMSLimitCustom_enabled() {
		return mSMSLimitCustom_enabled;
	}

	public void setmSMSLimitCustom_enabled(boolean mSMSLimitCustom_enabled) {
		this.mSMSLimitCustom_enabled = mSMSLimitCustom_enabled;
	}		
	
    public int getStartDayCustom() {
    	return StartDayCustom;
    }     
    
    public void setStartDayCustom(int StartDay) {
    	this.StartDayCustom = StartDay;
    }     
    
    public int getmSMSLimitCustom_reached() {
		return this.mSMSLimitCustom_reached;
	}

	public void setmSMSLimitCustom_reached(int mSMSLimitCustom_reached) {
		this.mSMSLimitCustom_reached = mSMSLimitCustom_reached;
	}	
	
    public int getNumberOfDaysCustom() {
    	return NumberDayCustom;
    }     
    
    public void setNumberOfDaysCustom(int NumberOfDays) {
    	this.NumberDayCustom = NumberOfDays;
    }    	
	/* Application SMS limit */
}
