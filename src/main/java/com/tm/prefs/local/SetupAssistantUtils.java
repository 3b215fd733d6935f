/*
 * Builds the summary text, text color and checked state shown for data, voice and SMS usage
 * limits, and asks the monitor to recheck a limit when it is enabled. Public entry points take a
 * type (1 data, 2 voice, 3 SMS) and a period (0 month, 1 week, 2 day, 3 custom), which select a
 * fixed set of SharedPreferences keys. Values are read from those keys on every call, so results
 * reflect whatever was last saved. The unit shown in a summary comes from the dialog number given
 * to the constructor, not from the type passed per call.
 */
package com.tm.prefs.local;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.tm.monitoring.TMCoreMediator;
import com.tm.monitoring.TMMonitor;
import com.tm.util.Tools;
import com.tm.view.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SetupAssistantUtils {
	private SharedPreferences mSharedPrefs;
	private Context mContext;
	private TMMonitor monitor;

	/**
	 * Picks the unit format in formatSummary: 1 formats through Tools.getTraffic_Limit, 2 appends
	 * " min", 3 prints the raw count, and any other value leaves the limit value out of the
	 * summary.
	 */
	private int mCurrentDialog;



	public SetupAssistantUtils(SharedPreferences _mSharedPrefs,Context ctx, int _mCurrentDialog){
		mSharedPrefs=_mSharedPrefs;
		mContext=ctx;
		mCurrentDialog=_mCurrentDialog;

		// The monitor is fetched once here; if it is null, every check...Limit_ method below does
		// nothing.
		monitor = TMCoreMediator.getMonitor();

	}

	/**
	 * Returns an empty string when type is not 1, 2 or 3, or when the period is not 0 to 3.
	 */
	public String getSummary(int type,int period){
		//1 is Data
		//2 is Voice
		//3 is SMS
		String summary="";

		if(type == 1){
			summary=getSummaryData(period);
		}else if (type == 2){
			summary=getSummaryVoice(period);
		}else if (type == 3){
			summary=getSummarySMS(period);
		}
		return summary;
	}


	//0 is month
	//1 is week
	//2 is day
	//3 is custom

	private String getSummaryData(int period){
		String summary="";

		if(period == 0){
			summary=formatSummary("PREF_TRAFFICLIMIT_MONTH","PREF_TRAFFICLIMIT_MONTH_ENABLED","PREF_STARTDAY_MONTH",null,"PREF_TRAFFICLIMIT_MONTH_TIMESTAMP");

		}else if (period == 1){
			summary=formatSummary("PREF_TRAFFICLIMIT_WEEK","PREF_TRAFFICLIMIT_WEEK_ENABLED","PREF_STARTDAY_WEEK",null,"PREF_TRAFFICLIMIT_WEEK_TIMESTAMP");

		}else if (period == 2){
			// The day period passes neither a start-day key nor a day-count key, so its summary
			// has only the limit and its state.
			summary=formatSummary("PREF_TRAFFICLIMIT_DAY","PREF_TRAFFICLIMIT_DAY_ENABLED",null,null,"PREF_TRAFFICLIMIT_DAY_TIMESTAMP");

		}else if (period == 3){
			// Only the custom period passes a day-count key, so only its summary ends with the
			// number of days.
			summary=formatSummary("PREF_TRAFFICLIMIT_CUSTOM","PREF_TRAFFICLIMIT_CUSTOM_ENABLED","PREF_STARTDAY_CUSTOM","PREF_NUMBERDAY_CUSTOM","PREF_TRAFFICLIMIT_CUSTOM_TIMESTAMP");

		}

		return summary;
	}
	private String getSummaryVoice(int period){
		String summary="";

		if(period == 0){
			// Voice start-day keys carry a _VOICE suffix, and formatSummary matches the week key
			// by its exact name to decide whether to print a weekday.
			summary=formatSummary("PREF_VOICELIMIT_MONTH","PREF_VOICELIMIT_MONTH_ENABLED","PREF_STARTDAY_MONTH_VOICE",null,"PREF_VOICELIMIT_MONTH_TIMESTAMP");

		}else if (period == 1){
			summary=formatSummary("PREF_VOICELIMIT_WEEK","PREF_VOICELIMIT_WEEK_ENABLED","PREF_STARTDAY_WEEK_VOICE",null,"PREF_VOICELIMIT_WEEK_TIMESTAMP");

		}else if (period == 2){
			summary=formatSummary("PREF_VOICELIMIT_DAY","PREF_VOICELIMIT_DAY_ENABLED",null,null,"PREF_VOICELIMIT_DAY_TIMESTAMP");

		}else if (period == 3){
			summary=formatSummary("PREF_VOICELIMIT_CUSTOM","PREF_VOICELIMIT_CUSTOM_ENABLED","PREF_STARTDAY_CUSTOM_VOICE","PREF_NUMBERDAY_CUSTOM_VOICE","PREF_VOICELIMIT_CUSTOM_TIMESTAMP");
		}

		return summary;
	}
	private String getSummarySMS(int period){
		String summary="";


		if(period == 0){
			summary=formatSummary("PREF_SMSLIMIT_MONTH","PREF_SMSLIMIT_MONTH_ENABLED","PREF_STARTDAY_MONTH_SMS",null,"PREF_SMSLIMIT_MONTH_TIMESTAMP");

		}else if (period == 1){
			summary=formatSummary("PREF_SMSLIMIT_WEEK","PREF_SMSLIMIT_WEEK_ENABLED","PREF_STARTDAY_WEEK_SMS",null,"PREF_SMSLIMIT_WEEK_TIMESTAMP");

		}else if (period == 2){
			summary=formatSummary("PREF_SMSLIMIT_DAY","PREF_SMSLIMIT_DAY_ENABLED",null,null,"PREF_SMSLIMIT_DAY_TIMESTAMP");

		}else if (period == 3){
			summary=formatSummary("PREF_SMSLIMIT_CUSTOM","PREF_SMSLIMIT_CUSTOM_ENABLED","PREF_STARTDAY_CUSTOM_SMS","PREF_NUMBERDAY_CUSTOM_SMS","PREF_SMSLIMIT_CUSTOM_TIMESTAMP");

		}

		return summary;
	}

	/**
	 * Composes one summary line from the five keys; the start-day and day-count keys may be null
	 * to skip those parts. When the limit is enabled and a reached timestamp is stored, the line
	 * shows only the reached text and the formatted time. Otherwise it shows the limit value and
	 * the enabled or disabled label, and enabled limits also get the start day and day count.
	 * Example: with mCurrentDialog 2, a stored limit of 300, enabled, not reached, and monthly
	 * start day 5, the result is "300 min  <enabled>;  <start day> 5; ".
	 */
	private String formatSummary(String trafficLimit,String limitEnabled,String limitStartday,String limitNumberOfDays,String limitReachedTs){
		String summary="";
		String limitperiod;
		Resources res = mContext.getResources();

		final long traffic_limit = mSharedPrefs.getLong(trafficLimit, 0);
		// A missing enabled flag counts as enabled, the same default used by the getEnabledState
		// methods and the check methods.
		final boolean enabled = mSharedPrefs.getBoolean(limitEnabled, true);

		if(enabled==true){
			limitperiod=res.getString(R.string.radioopt_general_enabled);
			// -1 is the default meaning no reached time is stored; any value of 0 or more is
			// treated as milliseconds since the epoch.
			final long limitmonth_timestamp = mSharedPrefs.getLong(limitReachedTs, -1);

			if(limitmonth_timestamp>-1){
				final Date timestamp = new Date(limitmonth_timestamp);
				// With no pattern given, SimpleDateFormat uses the default date and time pattern
				// of the default locale.
				final SimpleDateFormat fm = new SimpleDateFormat();
				summary=res.getString(R.string.radioopt_config_trafficlimit_reached)+": "+fm.format(timestamp);
			}else{
				if(mCurrentDialog==1){
					summary=Tools.getTraffic_Limit(traffic_limit)+"   "+limitperiod+";  ";
				}else if(mCurrentDialog==2){
					summary=traffic_limit+" min  "+limitperiod+";  ";
				}else if(mCurrentDialog==3){
					summary=traffic_limit+"    "+limitperiod+";  ";
				}

				if(limitStartday != null){
					// Only the three week keys go through SettingsActivity.addDayToSummary;
					// monthly and custom start days are printed as the stored integer.
					if(limitStartday.equals("PREF_STARTDAY_WEEK")||limitStartday.equals("PREF_STARTDAY_WEEK_VOICE")||limitStartday.equals("PREF_STARTDAY_WEEK_SMS")){

						summary+= res.getString(R.string.radioopt_limit_start_day)+" "+ SettingsActivity.addDayToSummary(mSharedPrefs.getInt(limitStartday, 0))+"; ";
					}else{
						summary+= res.getString(R.string.radioopt_limit_start_day)+" "+ mSharedPrefs.getInt(limitStartday, 0)+"; ";
					}

				}
				if(limitNumberOfDays != null){
					summary+=res.getString(R.string.radioopt_traffic_alarm_custom)+": "+mSharedPrefs.getInt(limitNumberOfDays, 0);
				}


			}
		}else{
			// Disabled limits show only the value and the disabled label, with no reached time,
			// start day or day count.
			limitperiod=res.getString(R.string.radioopt_general_disabled);

			if(mCurrentDialog==1){
				summary=Tools.getTraffic_Limit(traffic_limit)+"   "+limitperiod;
			}else if(mCurrentDialog==2){
				summary=traffic_limit+" min  "+limitperiod;
			}else if(mCurrentDialog==3){
				summary=traffic_limit+"    "+limitperiod;
			}

		}

		return summary;
	}

	/**
	 * Starts from grey, turns white when the limit is enabled and not reached, and red when it is
	 * enabled and reached. A disabled limit, an unknown type or an unknown period stays grey. The
	 * two conditions exclude each other, so at most one of them changes the color.
	 */
	public int getTextColor(int type,int period){
		int color = mContext.getResources().getColor(R.color.grey);
		int white = mContext.getResources().getColor(R.color.white);
		int red =mContext.getResources().getColor(R.color.red);

		if(type == 1){

			if(getEnabledStateData(period) && !getLimitReachedStateData(period)){
				color=(white);
			}
			if(getEnabledStateData(period) && getLimitReachedStateData(period)){
				color=(red);
			}

		}else if (type == 2){
			if(getEnabledStateVoice(period) && !getLimitReachedStateVoice(period)){
				color=(white);
			}
			if(getEnabledStateVoice(period) && getLimitReachedStateVoice(period)){
				color=(red);
			}

		}else if (type == 3){

			if(getEnabledStateSMS(period) && !getLimitReachedStateSMS(period)){
				color=(white);
			}
			if(getEnabledStateSMS(period) && getLimitReachedStateSMS(period)){
				color=(red);
			}
		}

		return color;

	}
	/**
	 * Returns true only if the stored timestamp for the period is above -1; an unknown period
	 * keeps -1 and returns false, so the initial true is always overwritten.
	 */
	private boolean getLimitReachedStateData(int period){
		boolean reached=true;
		long limitmonth_timestamp=-1;

		if(period == 0){
			limitmonth_timestamp = mSharedPrefs.getLong("PREF_TRAFFICLIMIT_MONTH_TIMESTAMP", -1);

		}else if (period == 1){
			limitmonth_timestamp = mSharedPrefs.getLong("PREF_TRAFFICLIMIT_WEEK_TIMESTAMP", -1);

		}else if (period == 2){
			limitmonth_timestamp = mSharedPrefs.getLong("PREF_TRAFFICLIMIT_DAY_TIMESTAMP", -1);

		}else if (period == 3){
			limitmonth_timestamp = mSharedPrefs.getLong("PREF_TRAFFICLIMIT_CUSTOM_TIMESTAMP", -1);

		}
		if(limitmonth_timestamp > -1)
			reached = true;
		else reached =false;

		return reached;
	}

	/**
	 * Same rule as getLimitReachedStateData, applied to the voice timestamp keys.
	 */
	private boolean getLimitReachedStateVoice(int period){
		boolean reached=true;
		long limitmonth_timestamp=-1;

		if(period == 0){
			limitmonth_timestamp = mSharedPrefs.getLong("PREF_VOICELIMIT_MONTH_TIMESTAMP", -1);

		}else if (period == 1){
			limitmonth_timestamp = mSharedPrefs.getLong("PREF_VOICELIMIT_WEEK_TIMESTAMP", -1);

		}else if (period == 2){
			limitmonth_timestamp = mSharedPrefs.getLong("PREF_VOICELIMIT_DAY_TIMESTAMP", -1);

		}else if (period == 3){
			limitmonth_timestamp = mSharedPrefs.getLong("PREF_VOICELIMIT_CUSTOM_TIMESTAMP", -1);

		}
		if(limitmonth_timestamp > -1)
			reached = true;
		else reached =false;

		return reached;
	}

	/**
	 * Same rule as getLimitReachedStateData, applied to the SMS timestamp keys.
	 */
	private boolean getLimitReachedStateSMS(int period){
		boolean reached=true;
		long limitmonth_timestamp=-1;

		if(period == 0){
			limitmonth_timestamp = mSharedPrefs.getLong("PREF_SMSLIMIT_MONTH_TIMESTAMP", -1);

		}else if (period == 1){
			limitmonth_timestamp = mSharedPrefs.getLong("PREF_SMSLIMIT_WEEK_TIMESTAMP", -1);

		}else if (period == 2){
			limitmonth_timestamp = mSharedPrefs.getLong("PREF_SMSLIMIT_DAY_TIMESTAMP", -1);

		}else if (period == 3){
			limitmonth_timestamp = mSharedPrefs.getLong("PREF_SMSLIMIT_CUSTOM_TIMESTAMP", -1);

		}
		if(limitmonth_timestamp > -1)
			reached = true;
		else reached =false;

		return reached;
	}
	
	/**
	 * A missing key counts as enabled, but a period outside 0 to 3 returns false.
	 */
	private boolean getEnabledStateData(int period){
		boolean enabled=false;
		if(period == 0){
			enabled = mSharedPrefs.getBoolean("PREF_TRAFFICLIMIT_MONTH_ENABLED", true);

		}else if (period == 1){
			enabled = mSharedPrefs.getBoolean("PREF_TRAFFICLIMIT_WEEK_ENABLED", true);

		}else if (period == 2){
			enabled = mSharedPrefs.getBoolean("PREF_TRAFFICLIMIT_DAY_ENABLED", true);

		}else if (period == 3){
			enabled = mSharedPrefs.getBoolean("PREF_TRAFFICLIMIT_CUSTOM_ENABLED", true);

		}
		return enabled;
	}
	private boolean getEnabledStateVoice(int period){
		boolean enabled=false;
		if(period == 0){
			enabled = mSharedPrefs.getBoolean("PREF_VOICELIMIT_MONTH_ENABLED", true);

		}else if (period == 1){
			enabled = mSharedPrefs.getBoolean("PREF_VOICELIMIT_WEEK_ENABLED", true);

		}else if (period == 2){
			enabled = mSharedPrefs.getBoolean("PREF_VOICELIMIT_DAY_ENABLED", true);

		}else if (period == 3){
			enabled = mSharedPrefs.getBoolean("PREF_VOICELIMIT_CUSTOM_ENABLED", true);

		}
		return enabled;
	}
	private boolean getEnabledStateSMS(int period){
		boolean enabled=false;
		if(period == 0){
			enabled = mSharedPrefs.getBoolean("PREF_SMSLIMIT_MONTH_ENABLED", true);

		}else if (period == 1){
			enabled = mSharedPrefs.getBoolean("PREF_SMSLIMIT_WEEK_ENABLED", true);

		}else if (period == 2){
			enabled = mSharedPrefs.getBoolean("PREF_SMSLIMIT_DAY_ENABLED", true);

		}else if (period == 3){
			enabled = mSharedPrefs.getBoolean("PREF_SMSLIMIT_CUSTOM_ENABLED", true);

		}
		return enabled;
	}
	/**
	 * Returns false when viewType is not 1, 2 or 3, otherwise the enabled flag for that type and
	 * period.
	 */
	public boolean getCheckedState(int viewType, int period) {
		boolean enabled=false;
		if(viewType == 1){
			enabled=getEnabledStateData(period);
		}else if(viewType == 2){
			enabled=getEnabledStateVoice(period);
		}else if(viewType == 3){
			enabled=getEnabledStateSMS(period);
		}
		return enabled;
	}



	/**
	 * Each check method reads its own enabled flag, which defaults to true, and calls the matching
	 * monitor method only when the flag is set and the monitor is not null.
	 */
	public void checkMonthLimit_SMS(){
		boolean enabled = mSharedPrefs.getBoolean("PREF_SMSLIMIT_MONTH_ENABLED", true);
		if(enabled==true && monitor!=null)monitor.SMS_checkLimitMonth();
	}
	public void checkWeekLimit_SMS(){
		boolean enabled = mSharedPrefs.getBoolean("PREF_SMSLIMIT_WEEK_ENABLED", true);
		if(enabled==true && monitor!=null)monitor.SMS_checkLimitWeek();
	}
	public void checkDayLimit_SMS(){
		boolean enabled = mSharedPrefs.getBoolean("PREF_SMSLIMIT_DAY_ENABLED", true);
		if(enabled==true && monitor!=null)monitor.SMS_checkLimitDay();
	}
	public void checkCustomLimit_SMS(){
		boolean enabled = mSharedPrefs.getBoolean("PREF_SMSLIMIT_CUSTOM_ENABLED", true);
		if(enabled==true && monitor!=null)monitor.SMS_checkLimitCustom();
	}

	public void checkMonthLimit_Voice(){
		boolean enabled = mSharedPrefs.getBoolean("PREF_VOICELIMIT_MONTH_ENABLED", true);
		if(enabled==true && monitor!=null)monitor.Voice_checkLimitMonth();
	}
	public void checkWeekLimit_Voice(){
		boolean enabled = mSharedPrefs.getBoolean("PREF_VOICELIMIT_WEEK_ENABLED", true);
		if(enabled==true && monitor!=null)monitor.Voice_checkLimitWeek();
	}
	public void checkDayLimit_Voice(){
		boolean enabled = mSharedPrefs.getBoolean("PREF_VOICELIMIT_DAY_ENABLED", true);
		if(enabled==true && monitor!=null)monitor.Voice_checkLimitDay();
	}
	public void checkCustomLimit_Voice(){
		boolean enabled = mSharedPrefs.getBoolean("PREF_VOICELIMIT_CUSTOM_ENABLED", true);
		if(enabled==true && monitor!=null)monitor.Voice_checkLimitCustom();
	}

	public void checkMonthLimit_Traffic(){
		boolean enabled = mSharedPrefs.getBoolean("PREF_TRAFFICLIMIT_MONTH_ENABLED", true);
		if(enabled==true && monitor!=null)monitor.Traffic_checkLimitMonth();
	}
	public void checkWeekLimit_Traffic(){
		boolean enabled = mSharedPrefs.getBoolean("PREF_TRAFFICLIMIT_WEEK_ENABLED", true);
		if(enabled==true && monitor!=null)monitor.Traffic_checkLimitWeek();
	}
	public void checkDayLimit_Traffic(){
		boolean enabled = mSharedPrefs.getBoolean("PREF_TRAFFICLIMIT_DAY_ENABLED", true);
		if(enabled==true && monitor!=null)monitor.Traffic_checkLimitDay();
	}
	public void checkCustomLimit_Traffic(){
		boolean enabled = mSharedPrefs.getBoolean("PREF_TRAFFICLIMIT_CUSTOM_ENABLED", true);
		if(enabled==true && monitor!=null)monitor.Traffic_checkLimitCustom();
	}

}
