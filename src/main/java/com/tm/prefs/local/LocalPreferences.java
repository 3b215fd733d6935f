/*
 * Keeps the app's persisted settings, counters and popup texts in one private SharedPreferences
 * file, reached through the application context that TMCoreMediator supplies. Most public methods
 * are getter/update pairs that pass a fixed key to the private typed helpers, and each helper
 * opens the store and commits at once. A few methods compute from stored values: billing-cycle
 * start timestamps, SIM operator change detection, and app and device restart counting for
 * TMSAppProfile. setDefaultTrafficLimits seeds missing defaults and converts two int-typed entries
 * to strings, so it has to run before the string-parsing getters read those keys. Each key string
 * is the stored name, so renaming one leaves values already on a device unreachable.
 */
package com.tm.prefs.local;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import com.tm.monitoring.TMCoreMediator;
import com.tm.monitoring.TMSAppProfile;
import com.tm.util.LOG;

import java.util.Calendar;

/**
 * Every member is static and the class holds no cached state, so each read goes to the preference
 * store and sees the last committed write from any caller.
 */
public class LocalPreferences {

	/**
	 * File name shared by every key below; a different name would open a separate, empty store and
	 * every getter would fall back to its default.
	 */
	protected static final String PREFS_NAME = "com.radioopt.trafficmonitor.prefs";
	
	/**
	 * Stored as a string: setDefaultTrafficLimits seeds "-1" when absent, and getCallTrigger
	 * parses it with Integer.valueOf.
	 */
	public static final String KEY_CALL_TRIGGER = "KEY_CALL_TRIGGER";
	
	/**
	 * The general popup has text, title and extra strings here, plus a valid-until timestamp and a
	 * show flag further down; the lottery winner and lottery info popups repeat the same five-part
	 * layout under their own keys.
	 */
	private final static String KEY_POPUP_TXT = "KEY_POPUP_TXT";
	private final static String KEY_POPUP_TITLE = "KEY_POPUP_TITLE";
	private final static String KEY_POPUP_EXTRA = "KEY_POPUP_EXTRA";
	
	/**
	 * Lottery winner popup keys; read and written only by the ...LotteryWinner methods, never
	 * shared with the general popup.
	 */
	private final static String KEY_POPUP_LOTTERY_WINNER_TXT = "KEY_POPUP_LOTTERY_WINNER_TXT";
	private final static String KEY_POPUP_LOTTERY_WINNER_TITLE = "KEY_POPUP_LOTTERY_WINNER_TITLE";
	private final static String KEY_POPUP_LOTTERY_WINNER_EXTRA = "KEY_POPUP_LOTTERY_WINNER_EXTRA";
	private final static String KEY_POPUP_LOTTERY_WINNER_VALID = "KEY_POPUP_LOTTERY_WINNER_VALID";
	private final static String KEY_POPUP_LOTTERY_WINNER_SHOW = "KEY_POPUP_LOTTERY_WINNER_SHOW";

	/**
	 * Lottery info popup keys, handled by the ...LotteryInfo methods in the same way.
	 */
	private final static String KEY_POPUP_LOTTERY_INFO_TXT = "KEY_POPUP_LOTTERY_INFO_TXT";
	private final static String KEY_POPUP_LOTTERY_INFO_TITLE = "KEY_POPUP_LOTTERY_INFO_TITLE";
	private final static String KEY_POPUP_LOTTERY_INFO_EXTRA = "KEY_POPUP_LOTTERY_INFO_EXTRA";
	private final static String KEY_POPUP_LOTTERY_INFO_VALID = "KEY_POPUP_LOTTERY_INFO_VALID";
	private final static String KEY_POPUP_LOTTERY_INFO_SHOW = "KEY_POPUP_LOTTERY_INFO_SHOW";
	
	/**
	 * Holds a long timestamp, read with default 0 by getPopUpValidUntil.
	 */
	private final static String KEY_POPUP_VALID = "KEY_POPUP_VALID";
	private final static String KEY_POPUP_SHOW = "KEY_POPUP_SHOW";
	private final static String KEY_WIZZARD_SHOW = "KEY_WIZZARD_SHOW";
	
	public final static String KEY_LAST_VERSION_CODE = "KEY_LAST_VERSION_CODE";
	
	/**
	 * Transmission counters use short dotted key names; getTxCounter reads all four and commitData
	 * writes all four in one commit.
	 */
	private final static String KEY_MESSAGES_SUCCESS = "tx.success";
	private final static String KEY_MESSAGES_FAILED = "tx.failed";
	private final static String KEY_MESSAGES_DROPPED = "tx.dropped";
	private final static String KEY_MESSAGE_NUMBER = "tx.number";
	
	/**
	 * Both takt values read back as 1, not 0, when never written.
	 */
	private final static String KEY_TAKT_FIRST = "KEY_TAKT_FIRST";
	private final static String KEY_TAKT_NEXT = "KEY_TAKT_NEXT";
	
	/**
	 * Severity value and the timestamp of its last update are kept under separate keys and updated
	 * by separate calls.
	 */
	private static final String KEY_SEVERITY_TS = "KEY_SEVERITY_TS";
	private static final String KEY_SEVERITY = "KEY_SEVERITY";
	
	private static final String KEY_SPEEDTEST_TS = "KEY_SPEEDTEST_TS";
	
	/**
	 * Per-network speed test numbers; the COUNT keys below are separate entries with their own
	 * getters and are not derived from these.
	 */
	private static final String KEY_SPEEDTEST_NUM_MOBILE = "KEY_SPEEDTEST_NUM_MOBILE";
	private static final String KEY_SPEEDTEST_NUM_WIFI = "KEY_SPEEDTEST_NUM_WIFI";
	
	private static final String KEY_SPEEDTEST_COUNT_MOBILE = "KEY_SPEEDTEST_COUNT_MOBILE";
	private static final String KEY_SPEEDTEST_COUNT_WIFI = "KEY_SPEEDTEST_COUNT_WIFI";
	
	private static final String KEY_SPEEDTEST_DAY = "KEY_SPEEDTEST_DAY";
	
	private static final String KEY_SPEEDTEST_COUNTER = "KEY_SPEEDTEST_COUNTER";
	private static final String KEY_SPEEDTEST_NUMBER = "KEY_SPEEDTEST_NUMBER";
	/**
	 * Holds the decimal string form of an int, so getSpeedtestTrigger can parse it;
	 * setDefaultTrafficLimits converts an older int-typed entry to this form.
	 */
	public static final String KEY_SPEEDTEST_TRIGGER = "KEY_SPEEDTEST_TRIGGER";

	/**
	 * Stored as a string like the trigger and migrated from int the same way.
	 */
	public static final String KEY_SPEEDTEST_REFERENCEPAGE = "KEY_SPEEDTEST_REFERENCEPAGE";
	
	public static final String KEY_ENABLE_ENGINEERING_MODE = "KEY_ENABLE_ENGINEERING_MODE";
	
	public static final String KEY_ENABLE_FRIENDLYUSER_MODE = "KEY_ENABLE_FRIENDLYUSER_MODE";
	
	/**
	 * Timestamp key for the last aggregated message packing, read by getLastPackAndSendTs with
	 * default 0.
	 */
	public static final String KEY_DT_TX_LAST_AGGREGATED_MESSAGE_PACKING = "tx.l.aggmp";
	
	/**
	 * App profile keys: getAppProfile reads all six and writes back the restart counts and
	 * realtime, while commitData writes all six from a TMSAppProfile.
	 */
	private final static String KEY_TMSPRF_LAST_TX = "prf.lt";
	private final static String KEY_TMSPRF_LAST_REALTIME = "prf.ldrt";
	private final static String KEY_TMSPRF_MEMORY_PRESSURE = "prf.mp";
	private final static String KEY_TMSPRF_UPTIME = "prf.ut";
	private final static String KEY_TMSPRF_RESTARTS_APP = "prf.rsa";
	private final static String KEY_TMSPRF_RESTARTS_DEVICE = "prf.rsd";
	
	public static final String KEY_TMSBCK_MOBILE_RX = "bck.mr";
	public static final String KEY_TMSBCK_MOBILE_TX = "bck.mt";
	
	public static final String KEY_TMSBCK_DELTA_MOBILE_RX = "bck.dmr";
	public static final String KEY_TMSBCK_DELTA_MOBILE_TX = "bck.dmt";
	public static final String KEY_TMSBCK_DELTA_WIFI_RX = "bck.dwr";
	public static final String KEY_TMSBCK_DELTA_WIFI_TX = "bck.dwt";
	
	private static final String KEY_EVENT_TS = "KEY_EVENT_TS";
	
	private static final String KEY_NUM_MESSAGES_TS = "KEY_NUM_MESSAGES_TS";
	private static final String KEY_NUM_MESSAGES = "KEY_NUM_MESSAGES";

	/**
	 * Both ids read back as an empty string until something stores one.
	 */
	private static final String KEY_DEVICE_ID = "KEY_DEVICE_ID";
	private static final String KEY_RANDOM_ID = "KEY_RANDOM_ID";
	
	/**
	 * Defaults to true, so the dialog is wanted until updateShowCompetitionDialog(false) is
	 * stored.
	 */
	private static final String KEY_SPEEDTEST_COMPETITION_SHOW_DIALOG = "KEY_SPEEDTEST_COMPETITION_SHOW_DIALOG";
	public static final String KEY_SPEEDTEST_COMPETITION_TAKE_PART = "KEY_SPEEDTEST_COMPETITION_TAKE_PART";
	public static final String KEY_SPEEDTEST_COMPETITION_WINNING_STATE = "KEY_SPEEDTEST_COMPETITION_WINNING_STATE";

	private static final String KEY_DEVICE_ROOT_STATE = "KEY_DEVICE_ROOT_STATE";
	
	/**
	 * Boolean defaulting to true; isConnectTest and getQosEnabled both read this same key.
	 */
	public static final String KEY_CONNECT_TEST = "KEY_CONNECT_TEST";

	/**
	 * Call settings are stored as strings; the seeding step writes "" for both numbers and "90"
	 * for the duration.
	 */
	public static final String KEY_CALL_NUM_INCOMING = "KEY_CALL_NUM_INCOMING";
	public static final String KEY_CALL_NUM_OUTGOING = "KEY_CALL_NUM_OUTGOING";
	public static final String KEY_CALL_DURATION = "KEY_CALL_DURATION";

	// Startdae for billing cycle
	// ##########################
	public static final String PREFKEY_PREFIX = "PREF_";
	// normal behavier
	public static final String PREFKEY_STARTDAY_MONTH = "PREF_STARTDAY_MONTH";
	/**
	 * Holds a 0-based weekday; getStartBillingTsForWeek adds 1 to get a Calendar DAY_OF_WEEK, so 0
	 * means Sunday (1) and 6 means Saturday (7); seeded as 0.
	 */
	public static final String PREFKEY_STARTDAY_WEEK = "PREF_STARTDAY_WEEK";
	// custom
	public static final String PREFKEY_STARTDAY_CUSTOM = "PREF_STARTDAY_CUSTOM";
	/**
	 * Seeded as 30 days; getNumberDayCustom falls back to 1 if the seed has not run.
	 */
	public static final String PREFKEY_NUMBERDAY_CUSTOM = "PREF_NUMBERDAY_CUSTOM";
	
	public static final String PREFKEY_STARTDAY_MONTH_SMS = "PREF_STARTDAY_MONTH_SMS";
	public static final String PREFKEY_STARTDAY_WEEK_SMS = "PREF_STARTDAY_WEEK_SMS";
	
	public static final String PREFKEY_STARTDAY_MONTH_VOICE = "PREF_STARTDAY_MONTH_VOICE";
	public static final String PREFKEY_STARTDAY_WEEK_VOICE = "PREF_STARTDAY_WEEK_VOICE";
	
	public static final String PREFKEY_STARTDAY_CUSTOM_SMS = "PREF_STARTDAY_CUSTOM_SMS";
	public static final String PREFKEY_STARTDAY_CUSTOM_VOICE = "PREF_STARTDAY_CUSTOM_VOICE";

	public static final String PREFKEY_NUMBERDAY_CUSTOM_SMS = "PREF_NUMBERDAY_CUSTOM_SMS";
	public static final String PREFKEY_NUMBERDAY_CUSTOM_VOICE = "PREF_NUMBERDAY_CUSTOM_VOICE";
	// customer specific mode
	public static final String KEY_CUSTOMER_ENABLE = "KEY_CUSTOMER_ENABLE";
	/**
	 * Kept apart from KEY_CUSTOMER_ENABLE: getCustomerEnable and updateCustomerEnable use that
	 * other key, not this one.
	 */
	public static final String PREFKEY_CUSTOMER_ENABLE = "PREFKEY_CUSTOMER_ENABLE";
	public static final String PREFKEY_CUSTOMER_SET_DOMAIN = "PREFKEY_CUSTOMER_SET_DOMAIN";

	public static final String PREFKEY_SET_TIMING_INTERVAL = "PREF_SET_TIMING_INTERVAL";

	public static final String PREF_SET_ENABLE_SPEEDTEST = "PREF_SET_ENABLE_SPEEDTEST";

	public static final String PREF_SET_ENABLE_VIDEOTEST = "PREF_SET_ENABLE_VIDEOTEST";
	public static final String PREF_SET_ENABLE_WEBSITETEST = "PREF_SET_ENABLE_WEBSITETEST";
	public static final String PREF_SET_ENABLE_MANUAL_VIDEOTEST = "PREF_SET_ENABLE_MANUAL_VIDEOTEST";

	public static final String PREF_SET_VIDEO_HQ = "PREF_SET_VIDEO_HQ";

	public static final String PREF_SET_VIDEO_RESOLUTION = "PREF_SET_VIDEO_RESOLUTION";

	public static final String PREFKEY_DISPLAY_ON = "PREFKEY_DISPLAY_ON";
	
	public static final String PREFKEY_GENERAL_CATEGORY = "PREFKEY_GENERAL_CATEGORY";
	/**
	 * Holds the same string as PREFKEY_GENERAL_CATEGORY, so both names address one entry.
	 */
	public static final String PREFKEY_GENERAL = PREFKEY_GENERAL_CATEGORY;
	public static final String PREFKEY_TRAFFIC_CATEGORY = "PREFKEY_TRAFFIC_CATEGORY";
	public static final String PREFKEY_VOICE_CATEGORY = "PREFKEY_VOICE_CATEGORY";
	public static final String PREFKEY_SMS_CATEGORY = "PREFKEY_SMS_CATEGORY";
	public static final String PREFKEY_QOS_CATEGORY = "PREFKEY_QOS_CATEGORY";
	public static final String PREFKEY_ENGINEERING = "PREFKEY_ENGINEERING_CATEGORY";
	public static final String PREFKEY_FRIENDLYUSERMODE = "PREFKEY_FRIENDLYUSERMODE_CATEGORY";
	public static final String PREFKEY_SPEEDTEST_CATEGORY = "PREFKEY_SPEEDTEST_CATEGORY";
	public static final String PREFKEY_WIDGET_STYLE = "PREFKEY_WIDGET_STYLE";
	public static final String PREFKEY_SET_OUT = "PREF_SET_OUT";
	public static final String PREFKEY_SET_IN = "PREF_SET_IN";
	public static final String PREFKEY_SET_MT = "PREF_SET_MT";
	public static final String PREFKEY_SET_MO = "PREF_SET_MO";
	public static final String PREFKEY_SET_MOBILE = "PREF_SET_MOBILE_TRAFFIC";
	public static final String PREFKEY_SET_WIFI = "PPREF_SET_WIFI_TRAFFIC";

	public static final String PREFKEY_SET_LOCATION_HOME ="SET_LOCATION_HOME";
	public static final String PREFKEY_SET_LOCATION_WORK ="SET_LOCATION_WORK";

	public static final String KEY_LOC_TRAFFIC_BSSID_HOME = "loctraffic.bssid_home";
	public static final String KEY_LOC_TRAFFIC_BSSID_WORK = "loctraffic.bssid_work";
	
	public static final String KEY_LOC_TRAFFIC_CELLS_HOME = "loctraffic.servingcells_home";
	public static final String KEY_LOC_TRAFFIC_CELLS_WORK = "loctraffic.servingcells_work";

	public static final String KEY_LOC_TRAFFIC_NAME_HOME = "loctraffic.name_home";
	public static final String KEY_LOC_TRAFFIC_NAME_WORK = "loctraffic.name_work";

	/**
	 * These period codes are non-final statics; setDefaultLimitsVoice and
	 * getVoiceAggregationPeriod use VoiceAggPeriod_MONTH, so reassigning it changes both the
	 * seeded value and the fallback.
	 */
	public static String VoiceAggPeriod_MONTH = "0";
	public static String VoiceAggPeriod_DAY = "1";
	public static String SmsAggPeriod_MONTH = "0";
	public static String SmsAggPeriod_DAY = "1";
	
	/**
	 * Triple of package list, mobile and wifi strings for installed apps; the _TOP keys below hold
	 * a second triple chosen by the installed flag.
	 */
	private static final String KEY_APP_FEEDBACK_PKGS = "KEY_APP_FEEDBACK_PKGS";
	private static final String KEY_APP_FEEDBACK_MOBILE = "KEY_APP_FEEDBACK_MOBILE";
	private static final String KEY_APP_FEEDBACK_WIFI = "KEY_APP_FEEDBACK_WIFI";

	private static final String KEY_APP_FEEDBACK_PKGS_TOP = "KEY_APP_FEEDBACK_PKGS_TOP";
	private static final String KEY_APP_FEEDBACK_MOBILE_TOP = "KEY_APP_FEEDBACK_MOBILE_TOP";
	private static final String KEY_APP_FEEDBACK_WIFI_TOP = "KEY_APP_FEEDBACK_WIFI_TOP";

	/**
	 * Single timestamp shared by both feedback triples.
	 */
	private static final String KEY_APP_FEEDBACK_TS = "KEY_APP_FEEDBACK_TS";
	
	// QoS service states
	// ##################
	public static final String KEY_QOS_EMERGENCYONLY = "qos.emergencyonly";
	public static final String KEY_QOS_INSERVICE = "qos.inservice";
	public static final String KEY_QOS_OUTOFSERVICE = "qos.outofservice";
	public static final String KEY_QOS_POWEROFF = "qos.poweroff";
	public static final String KEY_QOS_EMERGENCYONLY_CONNECTTEST = "qos_connect.emergencyonly";
	public static final String KEY_QOS_INSERVICE_CONNECTTEST = "qos_connect.inservice";
	public static final String KEY_QOS_OUTOFSERVICE_CONNECTTEST = "qos_connect.outofservice";
	public static final String KEY_QOS_POWEROFF_CONNECTTEST = "qos_connect.poweroff";

	// SIM card information
	// ####################
	public static final String KEY_SIMCOUNTRYISO = "simcountryiso";
	/**
	 * SIM identity cached by getLatestSimOperator; each field reads back as "empty_pref" until a
	 * current operator has been stored.
	 */
	public static final String KEY_SIMOP = "simop";
	public static final String KEY_SIMOPNAME = "simopname";
	
	// Feedback
	// ####################	
	public static final String KEY_FEEDBACK_ENABLED = "KEY_FEEDBACK_ENABLED";

	// LIMITS START
	// #################################
	public static final String PREFKEY_TRAFFICLIMIT_MONTH = "PREF_TRAFFICLIMIT_MONTH";
	/**
	 * Each of traffic, voice and SMS has month, week, day and custom sets of limit, enabled,
	 * reached and timestamp keys; limit and enabled are seeded when absent, while reached and
	 * timestamp are only written by the update..._reached methods.
	 */
	public static final String PREFKEY_TRAFFICLIMIT_MONTH_ENABLED = "PREF_TRAFFICLIMIT_MONTH_ENABLED";
	public static final String PREFKEY_TRAFFICLIMIT_MONTH_REACHED = "PREF_TRAFFICLIMIT_MONTH_REACHED";
	public static final String PREFKEY_TRAFFICLIMIT_MONTH_TIMESTAMP = "PREF_TRAFFICLIMIT_MONTH_TIMESTAMP";

	public static final String PREFKEY_TRAFFICLIMIT_WEEK = "PREF_TRAFFICLIMIT_WEEK";
	public static final String PREFKEY_TRAFFICLIMIT_WEEK_ENABLED = "PREF_TRAFFICLIMIT_WEEK_ENABLED";
	public static final String PREFKEY_TRAFFICLIMIT_WEEK_REACHED = "PREF_TRAFFICLIMIT_WEEK_REACHED";
	public static final String PREFKEY_TRAFFICLIMIT_WEEK_TIMESTAMP = "PREF_TRAFFICLIMIT_WEEK_TIMESTAMP";

	public static final String PREFKEY_TRAFFICLIMIT_DAY = "PREF_TRAFFICLIMIT_DAY";
	public static final String PREFKEY_TRAFFICLIMIT_DAY_ENABLED = "PREF_TRAFFICLIMIT_DAY_ENABLED";
	public static final String PREFKEY_TRAFFICLIMIT_DAY_REACHED = "PREF_TRAFFICLIMIT_DAY_REACHED";
	public static final String PREFKEY_TRAFFICLIMIT_DAY_TIMESTAMP = "PREF_TRAFFICLIMIT_DAY_TIMESTAMP";
	
	public static final String PREFKEY_TRAFFICLIMIT_CUSTOM = "PREF_TRAFFICLIMIT_CUSTOM";
	public static final String PREFKEY_TRAFFICLIMIT_CUSTOM_ENABLED = "PREF_TRAFFICLIMIT_CUSTOM_ENABLED";	
	public static final String PREFKEY_TRAFFICLIMIT_CUSTOM_REACHED = "PREF_TRAFFICLIMIT_CUSTOM_REACHED";
	public static final String PREFKEY_TRAFFICLIMIT_CUSTOM_TIMESTAMP = "PREF_TRAFFICLIMIT_CUSTOM_TIMESTAMP";
	
	/**
	 * Aggregation and sort are stored as strings, seeded "0" and "1" by setDefaultLimitsTraffic.
	 */
	public static final String PREFKEY_TRAFFIC_AGGREGATION = "PREF_TRAFFIC_AGGREGATION";	
	/**
	 * Seeded true and read with default true by isMobileWarning.
	 */
	public static final String PREFKEY_WARN_CELLULAR = "PREF_WARN_CELLULAR";
	public static final String PREFKEY_TRAFFIC_SORT = "PREF_TRAFFIC_SORT";

	public static final String PREFKEY_VOICELIMIT_MONTH = "PREF_VOICELIMIT_MONTH";
	public static final String PREFKEY_VOICELIMIT_MONTH_ENABLED = "PREF_VOICELIMIT_MONTH_ENABLED";
	public static final String PREFKEY_VOICELIMIT_MONTH_REACHED = "PREF_VOICELIMIT_MONTH_REACHED";
	public static final String PREFKEY_VOICELIMIT_MONTH_TIMESTAMP = "PREF_VOICELIMIT_MONTH_TIMESTAMP";

	public static final String PREFKEY_VOICELIMIT_WEEK = "PREF_VOICELIMIT_WEEK";
	public static final String PREFKEY_VOICELIMIT_WEEK_ENABLED = "PREF_VOICELIMIT_WEEK_ENABLED";
	public static final String PREFKEY_VOICELIMIT_WEEK_REACHED = "PREF_VOICELIMIT_WEEK_REACHED";
	public static final String PREFKEY_VOICELIMIT_WEEK_TIMESTAMP = "PREF_VOICELIMIT_WEEK_TIMESTAMP";

	public static final String PREFKEY_VOICELIMIT_DAY = "PREF_VOICELIMIT_DAY";
	public static final String PREFKEY_VOICELIMIT_DAY_ENABLED = "PREF_VOICELIMIT_DAY_ENABLED";
	public static final String PREFKEY_VOICELIMIT_DAY_REACHED = "PREF_VOICELIMIT_DAY_REACHED";
	public static final String PREFKEY_VOICELIMIT_DAY_TIMESTAMP = "PREF_VOICELIMIT_DAY_TIMESTAMP";
	
	public static final String PREFKEY_VOICELIMIT_CUSTOM = "PREF_VOICELIMIT_CUSTOM";
	public static final String PREFKEY_VOICELIMIT_CUSTOM_ENABLED = "PREF_VOICELIMIT_CUSTOM_ENABLED";
	public static final String PREFKEY_VOICELIMIT_CUSTOM_REACHED = "PREF_VOICELIMIT_CUSTOM_REACHED";
	public static final String PREFKEY_VOICELIMIT_CUSTOM_TIMESTAMP = "PREF_VOICELIMIT_CUSTOM_TIMESTAMP";
	
	public static final String PREFKEY_VOICE_AGGREGATION = "PREF_VOICE_AGGREGATION";	
	
	public static final String PREFKEY_SMSLIMIT_MONTH = "PREF_SMSLIMIT_MONTH";
	public static final String PREFKEY_SMSLIMIT_MONTH_ENABLED = "PREF_SMSLIMIT_MONTH_ENABLED";
	public static final String PREFKEY_SMSLIMIT_MONTH_REACHED = "PREF_SMSLIMIT_MONTH_REACHED";
	public static final String PREFKEY_SMSLIMIT_MONTH_TIMESTAMP = "PREF_SMSLIMIT_MONTH_TIMESTAMP";

	public static final String PREFKEY_SMSLIMIT_WEEK = "PREF_SMSLIMIT_WEEK";
	public static final String PREFKEY_SMSLIMIT_WEEK_ENABLED = "PREF_SMSLIMIT_WEEK_ENABLED";
	public static final String PREFKEY_SMSLIMIT_WEEK_REACHED = "PREF_SMSLIMIT_WEEK_REACHED";
	public static final String PREFKEY_SMSLIMIT_WEEK_TIMESTAMP = "PREF_SMSLIMIT_WEEK_TIMESTAMP";

	public static final String PREFKEY_SMSLIMIT_DAY = "PREF_SMSLIMIT_DAY";
	public static final String PREFKEY_SMSLIMIT_DAY_ENABLED = "PREF_SMSLIMIT_DAY_ENABLED";
	public static final String PREFKEY_SMSLIMIT_DAY_REACHED = "PREF_SMSLIMIT_DAY_REACHED";
	public static final String PREFKEY_SMSLIMIT_DAY_TIMESTAMP = "PREF_SMSLIMIT_DAY_TIMESTAMP";
	
	public static final String PREFKEY_SMSLIMIT_CUSTOM = "PREF_SMSLIMIT_CUSTOM";
	public static final String PREFKEY_SMSLIMIT_CUSTOM_ENABLED = "PREF_SMSLIMIT_CUSTOM_ENABLED";
	public static final String PREFKEY_SMSLIMIT_CUSTOM_REACHED = "PREF_SMSLIMIT_CUSTOM_REACHED";
	public static final String PREFKEY_SMSLIMIT_CUSTOM_TIMESTAMP = "PREF_SMSLIMIT_CUSTOM_TIMESTAMP";
	
	public static final String PREFKEY_SMS_AGGREGATION = "PREF_SMS_AGGREGATION";	
	
	// LIMITS END
	// #################################
		 
	//
	//shared preferences
	//
	public static SharedPreferences getSharedPreferences() {
		//private dynamic preferences
		Context config = TMCoreMediator.getAppContext();
		// Needs TMCoreMediator to already hold a context; a null context makes this call throw
		// NullPointerException. Android returns the same SharedPreferences instance for a given
		// name within a process, so repeated calls share one in-memory copy.
		return config.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}
	
	//
	//speedtest
	//
	public static void updateNumOfSpeedTestMobile(int value) {
		updateInt(KEY_SPEEDTEST_NUM_MOBILE,value);
	}
	/**
	 * Reads 0 until updateNumOfSpeedTestMobile has stored a value.
	 */
	public static int getNumOfSpeedTestMobile() {
		return LocalPreferences.getInt(KEY_SPEEDTEST_NUM_MOBILE,0);
	}
	
	public static void updateNumOfSpeedTestWifi(int value) {
		updateInt(KEY_SPEEDTEST_NUM_WIFI,value);
	}
	public static int getNumOfSpeedTestWifi() {
		return LocalPreferences.getInt(KEY_SPEEDTEST_NUM_WIFI,0);
	}
	
	/**
	 * Timestamps are stored as long values, and 0 is what every timestamp getter here returns when
	 * nothing was stored.
	 */
	public static void updateSpeedTestTs(long ts) {
		updateLong(KEY_SPEEDTEST_TS, ts);
	}
	public static long getSpeedTestTs() {
		return LocalPreferences.getLong(KEY_SPEEDTEST_TS, 0L);
	}
	
	public static void updateNumOfMessagesTs(long ts) {
		updateLong(KEY_NUM_MESSAGES_TS, ts);
	}
	public static long getNumOfMessagesTs() {
		return LocalPreferences.getLong(KEY_NUM_MESSAGES_TS, 0L);
	}
	
	/**
	 * Message count paired with the timestamp above; the two are written by separate calls, so
	 * callers update both themselves.
	 */
	public static void updateNumOfMessages(int value) {
		updateInt(KEY_NUM_MESSAGES,value);
	}
	public static int getNumOfMessages() {
		return LocalPreferences.getInt(KEY_NUM_MESSAGES,0);
	}
	
	public static void updateSeverityTs(long ts) {
		updateLong(KEY_SEVERITY_TS, ts);
	}
	public static long getSeverityTs() {
		return LocalPreferences.getLong(KEY_SEVERITY_TS, 0L);
	}
	
	public static void updateSeverity(int value) {
		updateInt(KEY_SEVERITY, value);
	}
	
	public static int getSeverity() {
		return LocalPreferences.getInt(KEY_SEVERITY,0);
	}
	
	/**
	 * The fallback of 1 applies only while the key was never written.
	 */
	public static int getTaktFirst() {
		return LocalPreferences.getInt(KEY_TAKT_FIRST,1);
	}
	
	public static void updateTaktFirst(int value) {
		updateInt(KEY_TAKT_FIRST, value);
	}
	
	public static int getTaktNext() {
		return LocalPreferences.getInt(KEY_TAKT_NEXT,1);
	}
	
	public static void updateTaktNext(int value) {
		updateInt(KEY_TAKT_NEXT, value);
	}

	public static int getSpeedtestTrigger() {
		// Parses the stored string, so a non-numeric value throws NumberFormatException, and an
		// int-typed entry not yet migrated by setDefaultTrafficLimits makes getString throw
		// ClassCastException. With nothing stored it returns -1.
		return Integer.valueOf(LocalPreferences.getString(KEY_SPEEDTEST_TRIGGER, "-1"));
	}
	
	public static void updateSpeedtestTrigger(int value) {
		// Writes the decimal text, for example 5 becomes "5", the same form the migration in
		// setDefaultTrafficLimits produces.
		updateString(KEY_SPEEDTEST_TRIGGER, String.valueOf(value));
	}
	
	public static int getSpeedtestCounterMobile() {
		return LocalPreferences.getInt(KEY_SPEEDTEST_COUNT_MOBILE,0);
	}
	public static void updateSpeedtestCounterMobile(int value) {
		updateInt(KEY_SPEEDTEST_COUNT_MOBILE, value);
	}
	public static int getSpeedtestCounterWifi() {
		return LocalPreferences.getInt(KEY_SPEEDTEST_COUNT_WIFI,0);
	}
	public static void updateSpeedtestCounterWifi(int value) {
		updateInt(KEY_SPEEDTEST_COUNT_WIFI, value);
	}
	
	/**
	 * Stores a plain int day value; 0 is returned before the first update.
	 */
	public static int getDayOfLastSpeedtest() {
		return LocalPreferences.getInt(KEY_SPEEDTEST_DAY, 0);
	}
	public static void updateDayOfLastSpeedtest(int value) {
		updateInt(KEY_SPEEDTEST_DAY, value);
	}
	
	/**
	 * Kept as a long, unlike the int counters above, and defaults to 0.
	 */
	public static long getSpeedtestCounter() {
		return LocalPreferences.getLong(KEY_SPEEDTEST_COUNTER,0);
	}
	
	public static void updateSpeedtestCounter(long value) {
		updateLong(KEY_SPEEDTEST_COUNTER,value);
	}
	
	public static int getNumberOfSpeedtests() {
		return LocalPreferences.getInt(KEY_SPEEDTEST_NUMBER,0);
	}
	
	public static void updateNumberOfSpeedtests(int val) {
		updateInt(KEY_SPEEDTEST_NUMBER, val);
	}
	
	/**
	 * Reads an int and widens it to long on return; the matching update takes an int, so the
	 * stored type stays int.
	 */
	public static long getEngineeringModeState() {
		return LocalPreferences.getInt(KEY_ENABLE_ENGINEERING_MODE, 0);
	}
	
	public static void updateEngineeringModeState(int val) {
		updateInt(KEY_ENABLE_ENGINEERING_MODE, val);
	}
	
	/**
	 * Same int-widened-to-long pattern as the engineering mode state.
	 */
	public static long getFriendlyUserModeState() {
		return LocalPreferences.getInt(KEY_ENABLE_FRIENDLYUSER_MODE, 0);
	}
	
	public static void updateFriendlyUserModeState(int val) {
		updateInt(KEY_ENABLE_FRIENDLYUSER_MODE, val);
	}
	
	public static int getSpeedtestReferencePage() {
		// Parses the stored string with default "0"; same type rules as getSpeedtestTrigger.
		return Integer.valueOf(LocalPreferences.getString(KEY_SPEEDTEST_REFERENCEPAGE, "0"));
	}
	
	public static void updateSpeedtestReferencePage(int value) {
		updateString(KEY_SPEEDTEST_REFERENCEPAGE, String.valueOf(value));
	}
	
	public static int getVideotestResolution() {
		// Default "3" matches the value setDefaultTrafficLimits seeds, so the result is 3 whether
		// or not seeding has run.
		return Integer.valueOf(LocalPreferences.getString(PREF_SET_VIDEO_RESOLUTION, "3"));
	}
	
	public static void updateVideotestResolution(int value) {
		updateString(PREF_SET_VIDEO_RESOLUTION, String.valueOf(value));
	}
	
	public static String getCustomerDomain() {
		// Returns an empty string when no domain was stored.
		return LocalPreferences.getString(PREFKEY_CUSTOMER_SET_DOMAIN, "");
	}
	public static void updateCustomerDomain(String CustomerDomain) {
		updateString(PREFKEY_CUSTOMER_SET_DOMAIN, CustomerDomain);
	}
	
	public static boolean getCustomerEnable() {
		// Uses KEY_CUSTOMER_ENABLE, which is distinct from PREFKEY_CUSTOMER_ENABLE.
		return LocalPreferences.getBoolean(KEY_CUSTOMER_ENABLE, false);
	}
	public static void updateCustomerEnable(boolean Value) {
		updateBoolean(KEY_CUSTOMER_ENABLE, Value);
	}
	
	public static boolean getDisplayState() {
		// Defaults to true when nothing is stored.
		return LocalPreferences.getBoolean(PREFKEY_DISPLAY_ON, true);
	}
	public static void updateDisplayState(boolean val) {
		updateBoolean(PREFKEY_DISPLAY_ON, val);
	}

	public static int getStartDayForCustomBC() {
		// getStartDayCustom and getStartBillingTsCustom read this same key with a fallback of 1
		// rather than 0; once seeding has written 1, all three return the stored value.
		return LocalPreferences.getInt(PREFKEY_STARTDAY_CUSTOM, 0);
	}
	public static void updateStartDayForCustomBC(int val) {
		updateInt(PREFKEY_STARTDAY_CUSTOM, val);
	}
	
	public static int getStartDayForCustomBCVoice() {
		// Voice and SMS custom start days are seeded as 1 by their setDefaultLimits helpers.
		return LocalPreferences.getInt(PREFKEY_STARTDAY_CUSTOM_VOICE, 0);
	}
	public static void updateStartDayForCustomBCVoice(int val) {
		updateInt(PREFKEY_STARTDAY_CUSTOM_VOICE, val);
	}

	public static int getStartDayForCustomBCSMS() {
		return LocalPreferences.getInt(PREFKEY_STARTDAY_CUSTOM_SMS, 0);
	}
	public static void updateStartDayForCustomBCSMS(int val) {
		updateInt(PREFKEY_STARTDAY_CUSTOM_SMS, val);
	}
	public static long getLastPackAndSendTs() {
		// Reads the "tx.l.aggmp" timestamp; 0 means no packing has been recorded.
		return LocalPreferences.getLong(KEY_DT_TX_LAST_AGGREGATED_MESSAGE_PACKING, 0L);
	}
	public static void updateLastPackAndSendTs(long val) {
		updateLong(KEY_DT_TX_LAST_AGGREGATED_MESSAGE_PACKING, val);
	}
	
	public static long getEventTs() {
		return LocalPreferences.getLong(KEY_EVENT_TS, 0L);
	}
	
	public static void updateEventTs(long ts) {
		updateLong(KEY_EVENT_TS, ts);
	}
	
	/**
	 * Returns an empty string until updateDeviceId stores an id.
	 */
	public static String getDeviceId() {
		return LocalPreferences.getString(KEY_DEVICE_ID, "");
	}
	
	public static void updateDeviceId(String strDeviceId) {
		updateString(KEY_DEVICE_ID, strDeviceId);
	}
	
	public static String getRandomId() {
		return LocalPreferences.getString(KEY_RANDOM_ID, "");
	}
	
	public static void updateRandomId(String strRandomId) {
		updateString(KEY_RANDOM_ID, strRandomId);
	}
	
	/**
	 * Stores the home location state as an int under PREFKEY_SET_LOCATION_HOME; this class has no
	 * getter for it.
	 */
	public static void updateLocationTrafficStateHome(int value) {
		updateInt(PREFKEY_SET_LOCATION_HOME, value);
	}
	
	public static void updateLocationTrafficStateWork(int value) {
		updateInt(PREFKEY_SET_LOCATION_WORK, value);
	}
	
	/**
	 * The installed flag selects the key set: true reads the plain triple, false reads the _TOP
	 * triple. Element 0 is the package string, 1 the mobile string and 2 the wifi string, each ""
	 * when absent.
	 */
	public static String[] getAppFeedbackPkgs(boolean installed) {
		SharedPreferences pref = getSharedPreferences();
		if(installed) {
			String[] strResult = new String[3];
			strResult[0] = pref.getString(KEY_APP_FEEDBACK_PKGS, "");
			strResult[1] = pref.getString(KEY_APP_FEEDBACK_MOBILE, "");
			strResult[2] = pref.getString(KEY_APP_FEEDBACK_WIFI, "");
			return strResult;
		} else {
			String[] strResult = new String[3];
			strResult[0] = pref.getString(KEY_APP_FEEDBACK_PKGS_TOP, "");
			strResult[1] = pref.getString(KEY_APP_FEEDBACK_MOBILE_TOP, "");
			strResult[2] = pref.getString(KEY_APP_FEEDBACK_WIFI_TOP, "");
			return strResult;
		}
	}
	
	/**
	 * strArray needs at least three elements, or the put calls throw
	 * ArrayIndexOutOfBoundsException before anything is committed. All three strings go in one
	 * commit, so the triple is replaced as a unit.
	 */
	public static void updateAppFeedbackPkgs(String[] strArray, boolean installed) {
		SharedPreferences pref = getSharedPreferences();
		SharedPreferences.Editor edit = pref.edit();
		if(installed) {
			edit.putString(KEY_APP_FEEDBACK_PKGS, strArray[0]);
			edit.putString(KEY_APP_FEEDBACK_MOBILE, strArray[1]);
			edit.putString(KEY_APP_FEEDBACK_WIFI, strArray[2]);
		} else {
			edit.putString(KEY_APP_FEEDBACK_PKGS_TOP, strArray[0]);
			edit.putString(KEY_APP_FEEDBACK_MOBILE_TOP, strArray[1]);
			edit.putString(KEY_APP_FEEDBACK_WIFI_TOP, strArray[2]);
		}
		edit.commit();
	}
	
	/**
	 * Reads the store directly rather than through getLong, with the same result and default 0.
	 */
	public static long getAppFeedbackTs() {
		SharedPreferences pref = getSharedPreferences();
		return pref.getLong(KEY_APP_FEEDBACK_TS, 0L);
	}
	
	public static void updateAppFeedbackTs(long ts) {
		SharedPreferences pref = getSharedPreferences();
		SharedPreferences.Editor edit = pref.edit();
		edit.putLong(KEY_APP_FEEDBACK_TS, ts);
		edit.commit();
	}

	/**
	 * Default 1 equals the value setDefaultLimitsTraffic seeds for PREFKEY_STARTDAY_MONTH.
	 */
	public static int getStartDay() {
		SharedPreferences sharedPref = getSharedPreferences();
		int startday = sharedPref.getInt(PREFKEY_STARTDAY_MONTH, 1);
		return startday;
	}
	
	/**
	 * Returns the start of the current monthly cycle for the stored start day. If today's day of
	 * month is before the start day, the cycle began last month. Only date fields change, so the
	 * result carries the current time of day.
	 */
	public static long getStartBillingTs() {
		SharedPreferences sharedPref = getSharedPreferences();
		int startday = sharedPref.getInt(PREFKEY_STARTDAY_MONTH, 1);
		Calendar cal = Calendar.getInstance();
		int currentday = cal.get(Calendar.DATE);
		if (currentday < startday) {
			// billing cycle started in the previous month
			cal.set(Calendar.MONTH, cal.get(Calendar.MONTH) - 1); 
		}
		// Example: start day 15 on 10 March moves the month back to February, giving 15 February;
		// on 20 March it stays in March, giving 15 March. In January the month becomes -1, and the
		// default lenient Calendar rolls that into December of the previous year.
		cal.set(Calendar.DATE, startday);
		long tsCurrentStart = cal.getTimeInMillis();
		return tsCurrentStart;
	}
	
	public static int getStartDayCustom() {
		SharedPreferences sharedPref = getSharedPreferences();
		int startday = sharedPref.getInt(PREFKEY_STARTDAY_CUSTOM, 1);
		return startday;
	}
	
	public static int getNumberDayCustom() {
		SharedPreferences sharedPref = getSharedPreferences();
		int numberOfDays = sharedPref.getInt(PREFKEY_NUMBERDAY_CUSTOM, 1);
		return numberOfDays;
	}
	
	/**
	 * Same calculation as getStartBillingTs, using the custom start day; the stored number of days
	 * is not used here.
	 */
	public static long getStartBillingTsCustom() {
		SharedPreferences sharedPref = getSharedPreferences();
		int startday = sharedPref.getInt(PREFKEY_STARTDAY_CUSTOM, 1);
		Calendar cal = Calendar.getInstance();
		int currentday = cal.get(Calendar.DATE);
		if (currentday < startday) {
			// billing cycle started in the previous month
			cal.set(Calendar.MONTH, cal.get(Calendar.MONTH) - 1); 
		}
		cal.set(Calendar.DATE, startday);
		long tsCurrentStart = cal.getTimeInMillis();
		return tsCurrentStart;
	}
	
	/**
	 * Finds the most recent occurrence of the configured weekday, including today. DAY_OF_WEEK
	 * runs from 1 (Sunday) to 7 (Saturday), and the stored 0-based value is shifted by one to
	 * match.
	 */
	public static long getStartBillingTsForWeek() {
		SharedPreferences sharedPref = getSharedPreferences();
		int startday = sharedPref.getInt(PREFKEY_STARTDAY_WEEK, 1);
		int realStartday = startday + 1;
		LOG.dd("LOCALPREFERENCES_STARTDAY", String.valueOf(realStartday));
		Calendar cal = Calendar.getInstance();
		int currentday = cal.get(Calendar.DAY_OF_WEEK);
		LOG.dd("LOCALPREFERENCES_CURRENTDAY", String.valueOf(currentday));
		// Example with realStartday 3 (Tuesday): on Wednesday (4) the result is Tuesday of this
		// week, on Tuesday it is today. On Monday the else branch gives Tuesday of the week before.
		if (currentday > realStartday) {
			// With a Sunday start, the week is stepped back before setting Sunday. Calendar
			// resolves DAY_OF_WEEK inside the current week, so the outcome depends on the locale's
			// first day of week; in a week that begins on Monday, setting Sunday alone would land
			// on the coming Sunday.
			if(realStartday == 1) {
				cal.set(Calendar.WEEK_OF_YEAR, cal.get(Calendar.WEEK_OF_YEAR) -1);
			}
			// Calendar.set is applied lazily; this get forces the time to be recomputed, so the
			// week change is fixed before DAY_OF_WEEK is set.
			cal.get(Calendar.WEEK_OF_YEAR);
			cal.set(Calendar.DAY_OF_WEEK, realStartday);
		} else if (currentday == realStartday) {
			// the week starts today
		} else {
			// Today is before the start weekday, so the start lies in the previous week: step back
			// one week, then set the weekday.
			cal.set(Calendar.WEEK_OF_YEAR, cal.get(Calendar.WEEK_OF_YEAR) -1);
			cal.get(Calendar.WEEK_OF_YEAR);
			cal.set(Calendar.DAY_OF_WEEK, realStartday);
		}
		// Debug logging of the computed start; like the other dates here, it keeps the current
		// time of day.
		LOG.dd("LOCALPREFERENCES_STARTTIME", String.valueOf(cal.getTime().toString()));
		long tsCurrentStart = cal.getTimeInMillis();
		return tsCurrentStart;
	}
	
	/**
	 * Defaults to true; getQosEnabled reads the same key with the same default.
	 */
	public static boolean isConnectTest() {
		SharedPreferences sharedPref = LocalPreferences.getSharedPreferences();
		return sharedPref.getBoolean(KEY_CONNECT_TEST, true);
	}
	
	/**
	 * Commits right away, so a later isConnectTest or getQosEnabled call sees the new value.
	 */
	public static void updateConnectTest(boolean connectTest) {
		SharedPreferences sharedPref = LocalPreferences.getSharedPreferences();
		Editor edit = sharedPref.edit();
		edit.putBoolean(KEY_CONNECT_TEST, connectTest);
		edit.commit();
	}
	
	/**
	 * Defaults to true, so feedback counts as enabled until it is explicitly stored as false.
	 */
	public static boolean isFeedbackEnabled() {
		SharedPreferences sharedPref = LocalPreferences.getSharedPreferences();
		return sharedPref.getBoolean(KEY_FEEDBACK_ENABLED, true);
	}
	
	public static void updateFeedbackEnabled(boolean feedbackEnabled) {
		SharedPreferences sharedPref = LocalPreferences.getSharedPreferences();
		Editor edit = sharedPref.edit();
		edit.putBoolean(KEY_FEEDBACK_ENABLED, feedbackEnabled);
		edit.commit();
	}

	/**
	 * Reads PREFKEY_WARN_CELLULAR with default true, the same value setDefaultTrafficLimits seeds.
	 */
	public static boolean isMobileWarning() {
		SharedPreferences sharedPref = LocalPreferences.getSharedPreferences();
		return sharedPref.getBoolean(PREFKEY_WARN_CELLULAR, true);
	}
	
	public static void updateMobileWarning(boolean mobileWarning) {
		SharedPreferences sharedPref = LocalPreferences.getSharedPreferences();
		Editor edit = sharedPref.edit();
		edit.putBoolean(PREFKEY_WARN_CELLULAR, mobileWarning);
		edit.commit();
	}
	
	/**
	 * Writes the REACHED key, the same entry updateVoiceLimitMonth_reached writes;
	 * updateSMSLimitMonth below does the same for SMS.
	 */
	public static void updateVoiceLimitMonth(int value) {
		updateInt(PREFKEY_VOICELIMIT_MONTH_REACHED, value);
	}
	public static void updateSMSLimitMonth(int value) {
		updateInt(PREFKEY_SMSLIMIT_MONTH_REACHED, value);
	}
	/**
	 * Falls back to VoiceAggPeriod_MONTH ("0") when the key is absent.
	 */
	public static String getVoiceAggregationPeriod() {
		return LocalPreferences.getString(PREFKEY_VOICE_AGGREGATION, VoiceAggPeriod_MONTH);
	}
	/**
	 * Falls back to the literal "0", equal to SmsAggPeriod_MONTH.
	 */
	public static String getSMSAggregationPeriod() {
		return LocalPreferences.getString(PREFKEY_SMS_AGGREGATION, "0");
	}
	/**
	 * Each reached flag is an int and each reached timestamp a long, written separately; a caller
	 * recording a limit hit stores both.
	 */
	public static void updateSMSLimitMonth_reached(int val) {
		updateInt(LocalPreferences.PREFKEY_SMSLIMIT_MONTH_REACHED, val);
	}
	public static void updateSMSLimitMonth_reached_ts(long val) {
		updateLong(LocalPreferences.PREFKEY_SMSLIMIT_MONTH_TIMESTAMP, val);
	}
	public static void updateSMSLimitWeek_reached(int val) {
		updateInt(LocalPreferences.PREFKEY_SMSLIMIT_WEEK_REACHED, val);
	}
	public static void updateSMSLimitWeek_reached_ts(long val) {
		updateLong(LocalPreferences.PREFKEY_SMSLIMIT_WEEK_TIMESTAMP, val);
	}
	public static void updateSMSLimitDay_reached(int val) {
		updateInt(LocalPreferences.PREFKEY_SMSLIMIT_DAY_REACHED, val);
	}
	public static void updateSMSLimitDay_reached_ts(long val) {
		updateLong(LocalPreferences.PREFKEY_SMSLIMIT_DAY_TIMESTAMP, val);
	}
	public static void updateSMSLimitCustom_reached(int val) {
		updateInt(LocalPreferences.PREFKEY_SMSLIMIT_CUSTOM_REACHED, val);
	}
	public static void updateSMSLimitCustom_reached_ts(long val) {
		updateLong(LocalPreferences.PREFKEY_SMSLIMIT_CUSTOM_TIMESTAMP, val);
	}
	public static void updateVoiceLimitMonth_reached(int val) {
		updateInt(LocalPreferences.PREFKEY_VOICELIMIT_MONTH_REACHED, val);
	}
	public static void updateVoiceLimitMonth_reached_ts(long val) {
		updateLong(LocalPreferences.PREFKEY_VOICELIMIT_MONTH_TIMESTAMP, val);
	}
	public static void updateVoiceLimitWeek_reached(int val) {
		updateInt(LocalPreferences.PREFKEY_VOICELIMIT_WEEK_REACHED, val);
	}
	public static void updateVoiceLimitWeek_reached_ts(long val) {
		updateLong(LocalPreferences.PREFKEY_VOICELIMIT_WEEK_TIMESTAMP, val);
	}
	public static void updateVoiceLimitDay_reached(int val) {
		updateInt(LocalPreferences.PREFKEY_VOICELIMIT_DAY_REACHED, val);
	}
	public static void updateVoiceLimitDay_reached_ts(long val) {
		updateLong(LocalPreferences.PREFKEY_VOICELIMIT_DAY_TIMESTAMP, val);
	}
	public static void updateVoiceLimitCustom_reached(int val) {
		updateInt(LocalPreferences.PREFKEY_VOICELIMIT_CUSTOM_REACHED, val);
	}
	public static void updateVoiceLimitCustom_reached_ts(long val) {
		updateLong(LocalPreferences.PREFKEY_VOICELIMIT_CUSTOM_TIMESTAMP, val);
	}
	/**
	 * The traffic limit reached methods follow the same int flag and long timestamp pattern as the
	 * SMS and voice ones above.
	 */
	public static void updateTrafficLimitMonth_reached(int val) {
		updateInt(LocalPreferences.PREFKEY_TRAFFICLIMIT_MONTH_REACHED, val);
	}
	public static void updateTrafficLimitMonth_reached_ts(long val) {
		updateLong(LocalPreferences.PREFKEY_TRAFFICLIMIT_MONTH_TIMESTAMP, val);
	}
	public static void updateTrafficLimitWeek_reached(int val) {
		updateInt(LocalPreferences.PREFKEY_TRAFFICLIMIT_WEEK_REACHED, val);
	}
	public static void updateTrafficLimitWeek_reached_ts(long val) {
		updateLong(LocalPreferences.PREFKEY_TRAFFICLIMIT_WEEK_TIMESTAMP, val);
	}
	public static void updateTrafficLimitDay_reached(int val) {
		updateInt(LocalPreferences.PREFKEY_TRAFFICLIMIT_DAY_REACHED, val);
	}
	public static void updateTrafficLimitDay_reached_ts(long val) {
		updateLong(LocalPreferences.PREFKEY_TRAFFICLIMIT_DAY_TIMESTAMP, val);
	}
	public static void updateTrafficLimitCustom_reached(int val) {
		updateInt(LocalPreferences.PREFKEY_TRAFFICLIMIT_CUSTOM_REACHED, val);
	}
	public static void updateTrafficLimitCustom_reached_ts(long val) {
		updateLong(LocalPreferences.PREFKEY_TRAFFICLIMIT_CUSTOM_TIMESTAMP, val);
	}
	
	/**
	 * Defaults to true, so the competition dialog is shown until it is turned off.
	 */
	public static boolean showCompetitionDialog() {
		return LocalPreferences.getBoolean(KEY_SPEEDTEST_COMPETITION_SHOW_DIALOG, true);
	}
	
	public static void updateShowCompetitionDialog(boolean val) {
		updateBoolean(KEY_SPEEDTEST_COMPETITION_SHOW_DIALOG, val);
	}
	
	/**
	 * Participation and winning state both default to false.
	 */
	public static boolean takePartOnCompetition() {
		return LocalPreferences.getBoolean(KEY_SPEEDTEST_COMPETITION_TAKE_PART, false);
	}
	
	public static void updateTakePartOnCompetition(boolean val) {
		updateBoolean(KEY_SPEEDTEST_COMPETITION_TAKE_PART, val);
	}
	
	public static boolean winningState() {
		return LocalPreferences.getBoolean(KEY_SPEEDTEST_COMPETITION_WINNING_STATE, false);
	}
	
	public static void updateWinningState(boolean val) {
		updateBoolean(KEY_SPEEDTEST_COMPETITION_WINNING_STATE, val);
	}
	
	/**
	 * Stores the root state as a boolean; getDeviceRootState returns false until a value is
	 * stored.
	 */
	public static void updateDeviceRootState(boolean val) {
		updateBoolean(KEY_DEVICE_ROOT_STATE, val);
	}
	
	public static boolean getDeviceRootState() {
		return LocalPreferences.getBoolean(KEY_DEVICE_ROOT_STATE, false);
	}

	/**
	 * Returned as the raw string, "0" when absent; this class does not parse it.
	 */
	public static String getWidgetStyle() {
		return LocalPreferences.getString(PREFKEY_WIDGET_STYLE, "0");
	}
	
	/**
	 * Popup strings all default to "", so callers can tell an unset popup by an empty text or
	 * title.
	 */
	public static String getPopUpExtra() {
		return LocalPreferences.getString(KEY_POPUP_EXTRA, "");
	}
	
	public static void updatePopUpExtra(String popupExtra) {
		updateString(KEY_POPUP_EXTRA, popupExtra);
	}
	
	public static String getPopUpTxt() {
		return LocalPreferences.getString(KEY_POPUP_TXT, "");
	}
	
	public static void updatePopUpTxt(String popupTxt) {
		updateString(KEY_POPUP_TXT, popupTxt);
	}
	
	public static String getPopUpTitle() {
		return LocalPreferences.getString(KEY_POPUP_TITLE, "");
	}
	
	public static void updatePopUpTitle(String popupTitle) {
		updateString(KEY_POPUP_TITLE, popupTitle);
	}
	
	public static String getPopUpExtraLotteryWinner() {
		return LocalPreferences.getString(KEY_POPUP_LOTTERY_WINNER_EXTRA, "");
	}
	
	public static void updatePopUpExtraLotteryWinner(String popupExtra) {
		updateString(KEY_POPUP_LOTTERY_WINNER_EXTRA, popupExtra);
	}
	
	public static String getPopUpTxtLotteryWinner() {
		return LocalPreferences.getString(KEY_POPUP_LOTTERY_WINNER_TXT, "");
	}
	
	public static void updatePopUpTxtLotteryWinner(String popupTxt) {
		updateString(KEY_POPUP_LOTTERY_WINNER_TXT, popupTxt);
	}
	
	public static String getPopUpTitleLotteryWinner() {
		return LocalPreferences.getString(KEY_POPUP_LOTTERY_WINNER_TITLE, "");
	}
	
	public static void updatePopUpTitleLotteryWinner(String popupTitle) {
		updateString(KEY_POPUP_LOTTERY_WINNER_TITLE, popupTitle);
	}
	
	public static String getPopUpExtraLotteryInfo() {
		return LocalPreferences.getString(KEY_POPUP_LOTTERY_INFO_EXTRA, "");
	}
	
	public static void updatePopUpExtraLotteryInfo(String popupExtra) {
		updateString(KEY_POPUP_LOTTERY_INFO_EXTRA, popupExtra);
	}
	
	public static String getPopUpTxtLotteryInfo() {
		return LocalPreferences.getString(KEY_POPUP_LOTTERY_INFO_TXT, "");
	}
	
	public static void updatePopUpTxtLotteryInfo(String popupTxt) {
		updateString(KEY_POPUP_LOTTERY_INFO_TXT, popupTxt);
	}
	
	public static String getPopUpTitleLotteryInfo() {
		return LocalPreferences.getString(KEY_POPUP_LOTTERY_INFO_TITLE, "");
	}
	
	public static void updatePopUpTitleLotteryInfo(String popupTitle) {
		updateString(KEY_POPUP_LOTTERY_INFO_TITLE, popupTitle);
	}
	
	/**
	 * Show flags for all three popups default to false, so no popup is shown until a show flag is
	 * stored as true.
	 */
	public static boolean getShowPopUpOnViewState() {
		return LocalPreferences.getBoolean(KEY_POPUP_SHOW, false);
	}
	
	public static void updateShowPopUpOnViewState(boolean popupShow) {
		updateBoolean(KEY_POPUP_SHOW, popupShow);
	}
	
	public static boolean getShowPopUpOnViewStateLotteryWinner() {
		return LocalPreferences.getBoolean(KEY_POPUP_LOTTERY_WINNER_SHOW, false);
	}
	
	public static void updateShowPopUpOnViewStateLotteryWinner(boolean popUpShow) {
		updateBoolean(KEY_POPUP_LOTTERY_WINNER_SHOW, popUpShow);
	}
	
	public static boolean getShowPopUpOnViewStateLotteryInfo() {
		return LocalPreferences.getBoolean(KEY_POPUP_LOTTERY_INFO_SHOW, false);
	}
	
	public static void updateShowPopUpOnViewStateLotteryInfo(boolean popUpShow) {
		updateBoolean(KEY_POPUP_LOTTERY_INFO_SHOW, popUpShow);
	}
	
	/**
	 * Valid-until values are long timestamps with default 0.
	 */
	public static long getPopUpValidUntil() {
		return LocalPreferences.getLong(KEY_POPUP_VALID, 0L);
	}
	
	public static void updatePopUpValidUntil(long popupValid) {
		updateLong(KEY_POPUP_VALID, popupValid);
	}
	
	public static long getPopUpValidUntilLotteryWinner() {
		return LocalPreferences.getLong(KEY_POPUP_LOTTERY_WINNER_VALID, 0L);
	}
	
	public static void updatePopUpValidUntilLotteryWinner(long popUpValid) {
		updateLong(KEY_POPUP_LOTTERY_WINNER_VALID, popUpValid);
	}
	
	public static long getPopUpValidUntilLotteryInfo() {
		return LocalPreferences.getLong(KEY_POPUP_LOTTERY_INFO_VALID, 0L);
	}
	
	public static void updatePopUpValidUntilLotteryInfo(long popUpValid) {
		updateLong(KEY_POPUP_LOTTERY_INFO_VALID, popUpValid);
	}
	
	/**
	 * The wizard flag defaults to false.
	 */
	public static boolean getShowWizzard() {
		return LocalPreferences.getBoolean(KEY_WIZZARD_SHOW, false);
	}
	
	public static void updateShowWizzard(boolean wizzardShow) {
		updateBoolean(KEY_WIZZARD_SHOW, wizzardShow);
	}

	/**
	 * Returns 0 until a version code has been stored, so any real version code compares as newer.
	 */
	public static int getLastVersionCode() {
		return LocalPreferences.getInt(KEY_LAST_VERSION_CODE, 0);
	}
	public static void updateLastVersionCode(int version) {
		updateInt(KEY_LAST_VERSION_CODE, version);
	}
	
	/**
	 * SharedPreferences.getInt throws ClassCastException if the key holds a value of another type;
	 * the other typed getters below behave the same way.
	 */
	private static int getInt(String key, int defaultValue) {
		//private dynamic preferences
		SharedPreferences sharedPref = getSharedPreferences();
		int i = sharedPref.getInt(key, defaultValue);
		return i;
	}

	/**
	 * Uses commit, which writes to disk synchronously on the calling thread; the success result is
	 * ignored. Each update helper below does the same.
	 */
	private static void updateInt(String key, int value) {
		SharedPreferences sharedPref = getSharedPreferences();
		Editor edit = sharedPref.edit();
		edit.putInt(key, value);
		edit.commit();
	}

	/**
	 * Long counterpart of getInt; a key written with putInt cannot be read back here.
	 */
	private static long getLong(String key, long defaultValue) {
		//private dynamic preferences
		SharedPreferences sharedPref = getSharedPreferences();
		long l = sharedPref.getLong(key, defaultValue);
		return l;
	}

	private static void updateLong(String key, long value) {
		SharedPreferences sharedPref = getSharedPreferences();
		Editor edit = sharedPref.edit();
		edit.putLong(key, value);
		edit.commit();
	}

	/**
	 * Reads a string entry; the speed test keys need the int-to-string migration before this can
	 * read them.
	 */
	private static String getString(String key, String defaultValue) {
		//private dynamic preferences
		SharedPreferences sharedPref = getSharedPreferences();
		String s = sharedPref.getString(key, defaultValue);
		return s;
	}

	private static void updateString(String key, String value) {
		SharedPreferences sharedPref = getSharedPreferences();
		Editor edit = sharedPref.edit();
		edit.putString(key, value);
		edit.commit();
	}

	private static boolean getBoolean(String key, boolean defaultValue) {
		//private dynamic preferences
		SharedPreferences sharedPref = getSharedPreferences();
		boolean b = sharedPref.getBoolean(key, defaultValue);
		return b;
	}

	private static void updateBoolean(String key, boolean value) {
		SharedPreferences sharedPref = getSharedPreferences();
		Editor edit = sharedPref.edit();
		edit.putBoolean(key, value);
		edit.commit();
	}

	//
	// SIM Operator
	//
	public static SimOperator getLatestSimOperator(TelephonyManager _tm) {
		// Starts from the cached SIM identity, with "empty_pref" for any field never stored.
		SimOperator simOpStored = new SimOperator();
		final SharedPreferences config = getSharedPreferences();
		simOpStored.sSimOp = config.getString(KEY_SIMOP, "empty_pref");
		simOpStored.sSimOpName = config.getString(KEY_SIMOPNAME, "empty_pref");
		simOpStored.sSimCountryIso = config.getString(KEY_SIMCOUNTRYISO, "empty_pref");

		//check, is the stored one still valid
		if (_tm != null) {
			SimOperator simOpCurrent = new SimOperator();
			simOpCurrent.sSimOp = _tm.getSimOperator();
			simOpCurrent.sSimOpName = _tm.getSimOperatorName();
			simOpCurrent.sSimCountryIso = _tm.getSimCountryIso();

			// An empty or null current operator code means no usable SIM data, so the cached
			// identity is kept rather than overwritten.
			if ((simOpCurrent.sSimOp != null) && (simOpCurrent.sSimOp.length() > 0)) {
				//stored is not valid anymore or differs from current -> use the current instead
				if (simOpCurrent.isEqual(simOpStored) == false) {
					//save for later access
					final Editor edit = config.edit();
					// All three fields are written in one commit, so the cache never mixes old and
					// new operator data.
					edit.putString(KEY_SIMOP, simOpCurrent.sSimOp);
					edit.putString(KEY_SIMOPNAME, simOpCurrent.sSimOpName);
					edit.putString(KEY_SIMCOUNTRYISO, simOpCurrent.sSimCountryIso);
					edit.commit();
					// A changed SIM returns the freshly read object, which now matches what was
					// just cached.
					return simOpCurrent;
				}
			}
		}
		// Reached when there is no TelephonyManager, no current operator code, or isEqual reports
		// no difference.
		return simOpStored;
	}

	//
	// application specific profile data
	//
	public static TMSAppProfile getAppProfile() {
		// Each call counts as one app start: the app restart count is always incremented and
		// saved. Calling it twice in one run counts two restarts.
		TMSAppProfile prf = new TMSAppProfile();
		final SharedPreferences config = getSharedPreferences();
		//current data
		prf.dtLastAppProfileTransmission = config.getLong(KEY_TMSPRF_LAST_TX, 0);
		prf.iTmsUpTime = config.getInt(KEY_TMSPRF_UPTIME, 0);
		prf.iTmsRestarts = config.getInt(KEY_TMSPRF_RESTARTS_APP, 0);
		prf.iDeviceRestarts = config.getInt(KEY_TMSPRF_RESTARTS_DEVICE, 0);
		prf.iMemoryPressureEvents = config.getInt(KEY_TMSPRF_MEMORY_PRESSURE, 0);

		prf.rtLastSystemRealtime = config.getLong(KEY_TMSPRF_LAST_REALTIME, 0);
		// elapsedRealtime counts milliseconds since boot and resets on reboot, so a value below
		// the stored one shows the device restarted.
		long iRealtimeNow = SystemClock.elapsedRealtime();
		// Example: stored 500000 and now 12000, so 12000 < 500000 and iDeviceRestarts goes up by
		// one; stored 12000 and now 500000 leaves it unchanged.
		if (iRealtimeNow < prf.rtLastSystemRealtime) {
			//we have a device restart
			prf.iDeviceRestarts++;
		}
		prf.rtLastSystemRealtime = iRealtimeNow;
		prf.iTmsRestarts++;

		//write started case
		final Editor edit = config.edit();
		// Only restart counts and realtime are saved here; uptime, last transmission and memory
		// pressure are saved when commitData is given this profile.
		edit.putInt(KEY_TMSPRF_RESTARTS_APP, prf.iTmsRestarts);
		edit.putInt(KEY_TMSPRF_RESTARTS_DEVICE, prf.iDeviceRestarts);
		edit.putLong(KEY_TMSPRF_LAST_REALTIME, prf.rtLastSystemRealtime);
		edit.commit();

		return prf;
	}

	//
	// transmission counters
	//
	public static TxCounter getTxCounter() {
		// Builds a fresh TxCounter from the four stored ints, each 0 when absent; changes reach
		// the store only through commitData.
		TxCounter txCounter = new TxCounter();
		final SharedPreferences config = getSharedPreferences();
		txCounter.iMessageNumber = config.getInt(KEY_MESSAGE_NUMBER, 0);
		txCounter.iMessagesSuccess = config.getInt(KEY_MESSAGES_SUCCESS, 0);
		txCounter.iMessagesFailed = config.getInt(KEY_MESSAGES_FAILED, 0);
		txCounter.iMessagesDropped = config.getInt(KEY_MESSAGES_DROPPED, 0);
		return txCounter;
	}


	//
	// store the counters
	//
	public static void commitData(TxCounter _txCounter, TMSAppProfile _prf) {

		// With both arguments null, nothing is opened or written. Otherwise each non-null object
		// is written, and both go in one commit.
		if ((_txCounter != null) || (_prf != null)) {
			final SharedPreferences config = getSharedPreferences();
			final Editor edit = config.edit();

			if (_txCounter != null) {
				edit.putInt(KEY_MESSAGE_NUMBER, _txCounter.iMessageNumber);
				edit.putInt(KEY_MESSAGES_SUCCESS, _txCounter.iMessagesSuccess);
				edit.putInt(KEY_MESSAGES_FAILED, _txCounter.iMessagesFailed);
				edit.putInt(KEY_MESSAGES_DROPPED, _txCounter.iMessagesDropped);
			}

			if (_prf != null) {
				edit.putLong(KEY_TMSPRF_LAST_TX, _prf.dtLastAppProfileTransmission);
				edit.putLong(KEY_TMSPRF_LAST_REALTIME, _prf.rtLastSystemRealtime);
				edit.putInt(KEY_TMSPRF_UPTIME, _prf.iTmsUpTime);
				edit.putInt(KEY_TMSPRF_RESTARTS_APP, _prf.iTmsRestarts);
				edit.putInt(KEY_TMSPRF_RESTARTS_DEVICE, _prf.iDeviceRestarts);
				edit.putInt(KEY_TMSPRF_MEMORY_PRESSURE, _prf.iMemoryPressureEvents);
			}

			edit.commit();
		}
	}
	
	/**
	 * Seeds every missing default and converts the speed test reference page and trigger from int
	 * to string storage. Existing values are left as they are, so repeated calls change nothing
	 * after the first run.
	 */
	public static void setDefaultTrafficLimits(){
		SharedPreferences mSharedPref = getSharedPreferences();
		Editor editor = mSharedPref.edit();
		
		// One editor collects the traffic, voice and SMS defaults, so all of them land in the
		// first commit.
		setDefaultLimitsTraffic(mSharedPref, editor);
		
		setDefaultLimitsVoice(mSharedPref, editor);
		
		setDefaultLimitsSMS(mSharedPref, editor);
		
		if (!mSharedPref.contains(PREFKEY_WARN_CELLULAR)){
			editor.putBoolean(PREFKEY_WARN_CELLULAR, true);
		}
		if (!mSharedPref.contains(KEY_CONNECT_TEST)){
			editor.putBoolean(KEY_CONNECT_TEST, true);
		}
		if (!mSharedPref.contains(KEY_CALL_TRIGGER)){
			editor.putString(KEY_CALL_TRIGGER, "-1");
		}
		if (!mSharedPref.contains(KEY_CALL_DURATION)){
			editor.putString(KEY_CALL_DURATION, "90");
		}
		if (!mSharedPref.contains(KEY_CALL_NUM_INCOMING)){
			editor.putString(KEY_CALL_NUM_INCOMING, "");
		}
		if (!mSharedPref.contains(KEY_CALL_NUM_OUTGOING)){
			editor.putString(KEY_CALL_NUM_OUTGOING, "");
		}
		// Stay null unless an int-typed entry was found; a non-null value means its string form
		// must be written after the removal is committed.
		String stRefPage = null;
		String stTrigger = null;
		if (!mSharedPref.contains(KEY_SPEEDTEST_REFERENCEPAGE)){
			editor.putString(KEY_SPEEDTEST_REFERENCEPAGE, "0");
		} else {
			// migrate a value stored as int to its string form
			try {
			    // getInt succeeds only when the entry is an int. A string entry throws
			    // ClassCastException, which the empty catch absorbs, leaving stRefPage null and
			    // the entry as it was.
			    int value = mSharedPref.getInt(KEY_SPEEDTEST_REFERENCEPAGE, 0);
			    // Removal is queued only after the int read succeeded, so already migrated string
			    // values are never removed.
			    editor.remove(KEY_SPEEDTEST_REFERENCEPAGE);
				stRefPage = String.valueOf(value);
			} catch (Exception e) {
			}
		}
		if (!mSharedPref.contains(PREF_SET_VIDEO_RESOLUTION)){
			editor.putString(PREF_SET_VIDEO_RESOLUTION, "3");
		}
		if (!mSharedPref.contains(KEY_SPEEDTEST_TRIGGER)){
			editor.putString(KEY_SPEEDTEST_TRIGGER, "-1");
		} else {
			try {
			    // Same migration for the trigger: an int entry is read with fallback -1, queued
			    // for removal and its string kept in stTrigger.
			    int value = mSharedPref.getInt(KEY_SPEEDTEST_TRIGGER, -1);
			    editor.remove(KEY_SPEEDTEST_TRIGGER);
				stTrigger = String.valueOf(value);
			} catch (Exception e) {
			}
		}

		// First commit writes the defaults and removes any int-typed entries; the editor is then
		// reused for a second batch.
		editor.commit();
		boolean bOnechanged = false;
		//delete old settings
		if (mSharedPref.contains("KEY_TRACE_LISTENERS")){
			editor.remove("KEY_TRACE_LISTENERS");
			bOnechanged = true;
		}
		if (mSharedPref.contains("KEY_CALL_LISTENERS")){
			editor.remove("KEY_CALL_LISTENERS");
			bOnechanged = true;
		}
		if (mSharedPref.contains("KEY_SMS_LISTENERS")){
			editor.remove("KEY_SMS_LISTENERS");
			bOnechanged = true;
		}
		// Writes the converted strings under the keys whose int entries were removed in the first
		// commit, so each ends up holding only the string form.
		if ((stRefPage != null) || (stTrigger != null)) {
			if (stRefPage != null) {
				editor.putString(KEY_SPEEDTEST_REFERENCEPAGE, stRefPage);
				bOnechanged = true;
			}
			if (stTrigger != null) {
				editor.putString(KEY_SPEEDTEST_TRIGGER, stTrigger);
				bOnechanged = true;
			}
		}
		// Skips the second commit when no obsolete key or migrated value was found.
		if (bOnechanged) {
			editor.commit();
		}
	}

	/**
	 * Puts each missing voice default into the caller's editor without committing;
	 * setDefaultTrafficLimits commits them.
	 */
	private static void setDefaultLimitsVoice(SharedPreferences mSharedPref, Editor editor) {
		if (!mSharedPref.contains(PREFKEY_VOICE_AGGREGATION)){
			editor.putString(PREFKEY_VOICE_AGGREGATION, VoiceAggPeriod_MONTH);
		}

		if (!mSharedPref.contains(PREFKEY_VOICELIMIT_MONTH)){
			// Month, day, week and custom voice limits each start at 120, disabled, with the
			// custom cycle starting on day 1 and lasting 30 days.
			editor.putLong(PREFKEY_VOICELIMIT_MONTH, 120L);
		}
		if (!mSharedPref.contains(PREFKEY_STARTDAY_MONTH_VOICE)){
			editor.putInt(PREFKEY_STARTDAY_MONTH_VOICE, 1);
		}
		if (!mSharedPref.contains(PREFKEY_VOICELIMIT_MONTH_ENABLED)){
			editor.putBoolean(PREFKEY_VOICELIMIT_MONTH_ENABLED, false);
		}
		
		if (!mSharedPref.contains(PREFKEY_VOICELIMIT_DAY)){
			editor.putLong(PREFKEY_VOICELIMIT_DAY, 120L);
		}
		if (!mSharedPref.contains(PREFKEY_VOICELIMIT_DAY_ENABLED)){
			editor.putBoolean(PREFKEY_VOICELIMIT_DAY_ENABLED, false);
		}
		
		if (!mSharedPref.contains(PREFKEY_STARTDAY_WEEK_VOICE)){
			// The voice week start is seeded as 0, the same 0-based weekday the traffic week key
			// uses.
			editor.putInt(PREFKEY_STARTDAY_WEEK_VOICE, 0);
		}
		if (!mSharedPref.contains(PREFKEY_VOICELIMIT_WEEK)){
			editor.putLong(PREFKEY_VOICELIMIT_WEEK, 120L);
		}
		if (!mSharedPref.contains(PREFKEY_VOICELIMIT_WEEK_ENABLED)){
			editor.putBoolean(PREFKEY_VOICELIMIT_WEEK_ENABLED, false);
		}
		
		if (!mSharedPref.contains(PREFKEY_VOICELIMIT_CUSTOM)){
			editor.putLong(PREFKEY_VOICELIMIT_CUSTOM, 120L);
		}
		if (!mSharedPref.contains(PREFKEY_STARTDAY_CUSTOM_VOICE)){
			editor.putInt(PREFKEY_STARTDAY_CUSTOM_VOICE, 1);
		}
		if (!mSharedPref.contains(PREFKEY_NUMBERDAY_CUSTOM_VOICE)){
			editor.putInt(PREFKEY_NUMBERDAY_CUSTOM_VOICE, 30);
		}
		if (!mSharedPref.contains(PREFKEY_VOICELIMIT_CUSTOM_ENABLED)){
			editor.putBoolean(PREFKEY_VOICELIMIT_CUSTOM_ENABLED, false);
		}
	}

	/**
	 * Same pattern for SMS: every missing key goes into the caller's editor, with aggregation "0"
	 * and each limit 100, disabled.
	 */
	private static void setDefaultLimitsSMS(SharedPreferences mSharedPref, Editor editor) {
		if (!mSharedPref.contains(PREFKEY_SMS_AGGREGATION)){
			editor.putString(PREFKEY_SMS_AGGREGATION, "0");
		}
		
		if (!mSharedPref.contains(PREFKEY_SMSLIMIT_MONTH)){
			editor.putLong(PREFKEY_SMSLIMIT_MONTH, 100L);
		}
		if (!mSharedPref.contains(PREFKEY_STARTDAY_MONTH_SMS)){
			editor.putInt(PREFKEY_STARTDAY_MONTH_SMS, 1);
		}
		if (!mSharedPref.contains(PREFKEY_SMSLIMIT_MONTH_ENABLED)){
			editor.putBoolean(PREFKEY_SMSLIMIT_MONTH_ENABLED, false);
		}
		
		if (!mSharedPref.contains(PREFKEY_SMSLIMIT_DAY)){
			editor.putLong(PREFKEY_SMSLIMIT_DAY, 100L);
		}
		if (!mSharedPref.contains(PREFKEY_SMSLIMIT_DAY_ENABLED)){
			editor.putBoolean(PREFKEY_SMSLIMIT_DAY_ENABLED, false);
		}
		
		if (!mSharedPref.contains(PREFKEY_STARTDAY_WEEK_SMS)){
			editor.putInt(PREFKEY_STARTDAY_WEEK_SMS, 0);
		}
		if (!mSharedPref.contains(PREFKEY_SMSLIMIT_WEEK)){
			editor.putLong(PREFKEY_SMSLIMIT_WEEK, 100L);
		}
		if (!mSharedPref.contains(PREFKEY_SMSLIMIT_WEEK_ENABLED)){
			editor.putBoolean(PREFKEY_SMSLIMIT_WEEK_ENABLED, false);
		}
		
		if (!mSharedPref.contains(PREFKEY_SMSLIMIT_CUSTOM)){
			editor.putLong(PREFKEY_SMSLIMIT_CUSTOM, 100L);
		}
		if (!mSharedPref.contains(PREFKEY_STARTDAY_CUSTOM_SMS)){
			editor.putInt(PREFKEY_STARTDAY_CUSTOM_SMS, 1);
		}
		if (!mSharedPref.contains(PREFKEY_NUMBERDAY_CUSTOM_SMS)){
			editor.putInt(PREFKEY_NUMBERDAY_CUSTOM_SMS, 30);
		}
		if (!mSharedPref.contains(PREFKEY_SMSLIMIT_CUSTOM_ENABLED)){
			editor.putBoolean(PREFKEY_SMSLIMIT_CUSTOM_ENABLED, false);
		}
	}

	/**
	 * Traffic defaults go into the caller's editor: aggregation "0", all four limits disabled, a
	 * month start day of 1, week start 0, and a custom cycle from day 1 lasting 30 days.
	 */
	private static void setDefaultLimitsTraffic(SharedPreferences mSharedPref, Editor editor) {
		if (!mSharedPref.contains(PREFKEY_TRAFFIC_AGGREGATION)) {
			editor.putString(PREFKEY_TRAFFIC_AGGREGATION, "0");
		}
		if (!mSharedPref.contains(PREFKEY_TRAFFICLIMIT_MONTH)){
			// Evaluated left to right: 5 * 1024 * 1024 = 5242880 as an int, then * 1024L promotes
			// to long, giving 5368709120 bytes (5 GiB); with no L the int product would overflow.
			editor.putLong(PREFKEY_TRAFFICLIMIT_MONTH, 5 * 1024 * 1024 * 1024L);
		}
		if (!mSharedPref.contains(PREFKEY_STARTDAY_MONTH)){
			editor.putInt(PREFKEY_STARTDAY_MONTH, 1);
		}
		if (!mSharedPref.contains(PREFKEY_TRAFFICLIMIT_MONTH_ENABLED)){
			editor.putBoolean(PREFKEY_TRAFFICLIMIT_MONTH_ENABLED, false);
		}
		
		if (!mSharedPref.contains(PREFKEY_TRAFFICLIMIT_DAY)){
			editor.putLong(PREFKEY_TRAFFICLIMIT_DAY, 5 * 1024 * 1024 * 1024L);
		}
		if (!mSharedPref.contains(PREFKEY_TRAFFICLIMIT_DAY_ENABLED)){
			editor.putBoolean(PREFKEY_TRAFFICLIMIT_DAY_ENABLED, false);
		}
		
		if (!mSharedPref.contains(PREFKEY_STARTDAY_WEEK)){
			editor.putInt(PREFKEY_STARTDAY_WEEK, 0);
		}
		if (!mSharedPref.contains(PREFKEY_TRAFFICLIMIT_WEEK)){
			editor.putLong(PREFKEY_TRAFFICLIMIT_WEEK, 5 * 1024 * 1024 * 1024L);
		}
		if (!mSharedPref.contains(PREFKEY_TRAFFICLIMIT_WEEK_ENABLED)){
			editor.putBoolean(PREFKEY_TRAFFICLIMIT_WEEK_ENABLED, false);
		}
		
		if (!mSharedPref.contains(PREFKEY_TRAFFICLIMIT_CUSTOM)){
			editor.putLong(PREFKEY_TRAFFICLIMIT_CUSTOM, 5 * 1024 * 1024 * 1024L);
		}
		if (!mSharedPref.contains(PREFKEY_STARTDAY_CUSTOM)){
			editor.putInt(PREFKEY_STARTDAY_CUSTOM, 1);
		}
		if (!mSharedPref.contains(PREFKEY_NUMBERDAY_CUSTOM)){
			editor.putInt(PREFKEY_NUMBERDAY_CUSTOM, 30);
		}
		if (!mSharedPref.contains(PREFKEY_TRAFFICLIMIT_CUSTOM_ENABLED)){
			editor.putBoolean(PREFKEY_TRAFFICLIMIT_CUSTOM_ENABLED, false);
		}
		
		// The sort order is stored as a string, "1" by default.
		if (!mSharedPref.contains(PREFKEY_TRAFFIC_SORT)){
			editor.putString(PREFKEY_TRAFFIC_SORT, "1");
		}
	}
	
	/**
	 * Reads through getBoolean with default true; the earlier getSharedPreferences result is not
	 * used.
	 */
	public static boolean getSpeedtest_enabled(){
		getSharedPreferences();
		return getBoolean(PREF_SET_ENABLE_SPEEDTEST, true);
	}
	
	/**
	 * The website, video, manual video and HQ flags each default to true when absent.
	 */
	public static boolean getWebsitetest_enabled(){
		SharedPreferences mSharedPref = getSharedPreferences();
		return mSharedPref.getBoolean(LocalPreferences.PREF_SET_ENABLE_WEBSITETEST, true);

	}
	
	public static boolean getVideotest_enabled(){
		SharedPreferences mSharedPref = getSharedPreferences();
		return mSharedPref.getBoolean(LocalPreferences.PREF_SET_ENABLE_VIDEOTEST, true);
	}
	
	public static boolean getManualVideotest_enabled(){
		SharedPreferences mSharedPref = getSharedPreferences();
		return mSharedPref.getBoolean(LocalPreferences.PREF_SET_ENABLE_MANUAL_VIDEOTEST, true);
	}

	public static boolean getVideo_isHQ(){
		SharedPreferences mSharedPref = getSharedPreferences();
		return mSharedPref.getBoolean(LocalPreferences.PREF_SET_VIDEO_HQ, true);
	}
	
	/**
	 * Both call numbers default to "", the same value that seeding writes.
	 */
	public static String getCallNum_ingoing(){
		SharedPreferences mSharedPref = getSharedPreferences();
		return mSharedPref.getString(KEY_CALL_NUM_INCOMING, "");
	}
	
	public static String getCallNum_outgoing(){
		SharedPreferences mSharedPref = getSharedPreferences();
		return mSharedPref.getString(KEY_CALL_NUM_OUTGOING, "");
	}

	public static int getCallDuration(){
		SharedPreferences mSharedPref = getSharedPreferences();
		// Parses the stored string; seeding writes "90", so "1" is used only when the key is
		// missing. A non-numeric value throws NumberFormatException.
		return Integer.valueOf(mSharedPref.getString(KEY_CALL_DURATION, "1"));
	}

	public static int getCallTrigger(){
		SharedPreferences mSharedPref = getSharedPreferences();
		// Seeding writes "-1"; the fallback "1" applies only when the key is absent.
		return Integer.valueOf(mSharedPref.getString(KEY_CALL_TRIGGER, "1"));
	}

	/**
	 * SMS and voice monthly start days default to 1, the same value their setDefaultLimits helpers
	 * seed.
	 */
	public static int getStartDaySMS() {
		SharedPreferences sharedPref = getSharedPreferences();
		int startdaysms = sharedPref.getInt(PREFKEY_STARTDAY_MONTH_SMS, 1);
		return startdaysms;
	}
	
	public static int getStartDayVoice() {
		SharedPreferences sharedPref = getSharedPreferences();
		int startdayvoice = sharedPref.getInt(PREFKEY_STARTDAY_MONTH_VOICE, 1);
		return startdayvoice;
	}
	
	/**
	 * Same key and default as isConnectTest, so the two always return the same value.
	 */
	public static boolean getQosEnabled(){
		SharedPreferences sharedPref = LocalPreferences.getSharedPreferences();
		return sharedPref.getBoolean(LocalPreferences.KEY_CONNECT_TEST, true);
	}
		
}
