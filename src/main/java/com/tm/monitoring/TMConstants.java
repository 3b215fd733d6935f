/*
 * Shared constants for the monitoring code: timer intervals and thresholds in milliseconds,
 * retention day counts, integer codes for message types, events and warnings, intent action and
 * extra strings for broadcasts, keys for statistics and JSON fields, and base locations for
 * configuration and tasks. All are compile-time literals except RO_INTENT_ACTION_ALARM_SPEEDTEST,
 * which is computed at run time. Callers use them by implementing the interface or through static
 * references.
 */
package com.tm.monitoring;

/** Container for shared constants
 */
public interface TMConstants
{
	/**
	 * The factors are multiplied in int arithmetic and then widened to long: 60 × 60 × 3 × 1000 =
	 * 10,800,000 ms.
	 */
	final static public long ALARM_MANAGER_INTERVAL = 60 * 60 * 3 * 1000; 			//3 hours
	/**
	 * 43,200,000 ms is four times ALARM_MANAGER_INTERVAL (4 × 10,800,000).
	 */
	final static public long ALARM_MANAGER_THRESHOLD = 43200000; //12 hours
	final static public int ALARM_MANAGER_MODE_DEREGISTER = 0;
	final static public int ALARM_MANAGER_MODE_REGISTER_OR_REFRESH = 1;
	
    /**
     * The three trace delays are in milliseconds: 3,000 for an immediate update, 30,000 for short
     * and 300,000 for long, so the long delay is ten times the short one.
     */
    final static public long TRACE_UPDATE_INTERVAL_SHORT = 30 * 1000;    //30 secs
    final static public long TRACE_UPDATE_INTERVAL_LONG = 300 * 1000;    //5 min
    final static public long TRACE_UPDATE_IMMEDIATE = 3 * 1000;    		//3 secs
    /**
     * These retention values are counts of days, unlike the millisecond intervals around them.
     */
    final static public int CDR_STORE_DAYS = 60;
    final static public int CONN_SETUP_STORE_DAYS = 60;
    /**
     * Held as int: 60 × 60 × 1000 = 3,600,000 ms, which is well inside the int range.
     */
    final static public int CONN_SETUP_INTERVAL = 60 * 60 * 1000;    //1h
    /**
     * The factors multiply in int before widening to long: 60 × 60 × 24 × 1000 = 86,400,000, which
     * fits. A product past 2,147,483,647 would wrap before the conversion.
     */
    final static public long ENG_AUTOM_SPEEDTEST_CHECK_INTERVAL = 60 * 60 * 24 * 1000;    //1day
    final static public int TRAFFIC_SNAPSHOT_INTERVAL = 1000;		//1s
    final static public long SMS_UPDATE_INTERVAL = 30 * 1000;    // 30s
    
    /**
     * 900,000 ms = 15 × 60 × 1000, held as int.
     */
    final static public int APP_TRAFFIC_UPDATE_INTERVAL = 900000; // 15min
    final static public String PREFS_NAME_EULA_ACCEPTED = "20101220";
    
    /**
     * Directory names end in a slash, so a file name can be appended directly.
     */
    final static public String DIR_ANDROID = "android/";
    final static public String DIR_SPEEDTEST = "speedtest/";

    final static public int SERVICE_ZONE_RT = 26200;
    final static public int SERVICE_ZONE_DEFAULT = 0;
    
    final static public int MSG_TYPE_DAILY = 1;
    final static public int MSG_TYPE_ST = 2;
    final static public int MSG_TYPE_AUTO_ST = 3;
    final static public int MSG_TYPE_INCIDIENT = 4;
    final static public int MSG_TYPE_DEBUG = 5;
    /**
     * The event codes 321–323 and 331–332 sit outside the 1–5 message type range, so the two sets
     * don't overlap.
     */
    final static public int CONNECTIVITY_START = 321;
    final static public int CONNECTIVITY_FINISHED = 322;
    final static public int CONNECTIVITY_SAVE = 323;
    
    final static public int APP_FEEDBACK_LOAD = 331;
    final static public int APP_FEEDBACK_STORE = 332;
    final static public long APP_FEEDBACK_INTERVAL = 60 * 60 * 24 * 7 * 1000; // 1 week
    
    final static public String SPEEDTEST_CONFIG_FILENAME = "speed_test_v01";

	
	final static public String TM_PLUS_PKG = "bobi.liuliang.contrn";
    final static public String RO_INTENT_MONITOR_UPDATE = "com.tm.intent.MonitorUpdate";
    final static public String RO_INTENT_SMS_UPDATE = "com.tm.intent.sms.update";
    final static public String RO_INTENT_CALL_UPDATE = "com.tm.intent.call.update";

	/* Intents to be used for broadcasts */
	public final static String RO_INTENT_ACTION_UPDATE = "com.tm.widget.SrvUpdate";
	public final static String RO_INTENT_ACTION_SNAPSHOT = "com.tm.widget.Snapshot";
	public final static String RO_INTENT_ACTION_ALARM_BROADCAST  = "com.tm.widget.AMBroadcast";
	/**
	 * This is not a compile-time constant. It is built from TMCoreMediator.getPackageName() when
	 * the interface is initialized, so it carries the running package as its prefix, and reading
	 * it triggers that initialization.
	 */
	public final static String RO_INTENT_ACTION_ALARM_SPEEDTEST = TMCoreMediator.getPackageName() + ".AMSpeedtest";
	public final static String RO_INTENT_EXTRA_KEY_ID = "com.tm.widget.idIntent";
	public final static String RO_INTENT_EXTRA_ID_ALARM = "RO.AMTick";
	public static final String RO_INTENT_EXTRA_ID_START_SERVICE = "RO.StartService";
    public final static String RO_INTENT_STYLE_UPDATE = "com.tm.intent.style.update";
    
    public final static String RO_INTENT_ACTION_START_CALL = "com.tm.qos.Callgenerator.start";
	public final static String RO_INTENT_ACTION_STOP_CALL = "com.tm.qos.Callgenerator.stop";
	
    /* ...for network statistic header */
    public final static String RX_TX_W = "RxTxW";
    public final static String RX_TX_M = "RxTxM";
    public final static String RX_W = "RxW";
    public final static String RX_M = "RxM";
    public final static String TX_W = "TxW";
    public final static String TX_M = "TxM";
    
    /* ...for sms type data */
    public final static String SMS_COUNT_IN = "sms_count_in";
    public final static String SMS_COUNT_OUT = "sms_count_out";
    
    /* ...for call duration data */
    public final static String CALL_DUR_IN = "call_dur_in";
    public final static String CALL_DUR_OUT = "call_dur_out";
    public final static String CALL_COUNT_IN = "call_cnt_in";
    public final static String CALL_COUNT_OUT = "call_cnt_out";
    
    public final static int NOTIFY_CALL_END = 15;
    
    /* ...alerts */
  	public final static int WARNING_TRAFFIC_DAILY = 1;
    /**
     * Alert codes start at 1. Traffic, voice and SMS each take four consecutive values in the
     * order daily, monthly, weekly, custom; 13 and 14 follow, and NOTIFY_CALL_END uses 15, so no
     * alert code repeats within this file.
     */
    public final static int WARNING_TRAFFIC_MONTHLY = 2;
    public final static int WARNING_TRAFFIC_WEEKLY = 3;
    public final static int WARNING_TRAFFIC_CUSTOM = 4;
    public final static int WARNING_VOICE_DAILY = 5;
    public final static int WARNING_VOICE_MONTHLY = 6;
    public final static int WARNING_VOICE_WEEKLY = 7;
    public final static int WARNING_VOICE_CUSTOM = 8;
    public static final int WARNING_SMS_DAILY = 9;
    public static final int WARNING_SMS_MONTHLY = 10;
    public static final int WARNING_SMS_WEEKLY = 11;
    public static final int WARNING_SMS_CUSTOM = 12;
    public static final int WARNING_AUTO_SPEEDTEST_DISABLED = 13;
    public static final int LOTTERY_WINNING = 14;
    
    public final static String JSON_RT_MESSAGES = "tm_rt_messages";
    public final static String JSON_CONFIG_ID = "config_id";
    public final static String JSON_CONNECTION_TEST_RATIO = "connection_test_detail_ratio";
    public final static String JSON_MAX_LOCATIONS = "locationtrace_max_locations";
    public final static String JSON_MAX_BACKGROUND_LOGS = "backgroundtraffic_max_background_logs";
    public final static String JSON_SPEEDTEST_SERVERS = "speedtest_server_url";
    
    /**
     * Each D/E pair holds the same string, so comparing against either value matches the same
     * input.
     */
    public final static String ENGINEERINGMODE_D = "47/11";
    public final static String ENGINEERINGMODE_E = "47/11";
    public final static String FRIENDLYUSERMODE_D = "47/12";
    public final static String FRIENDLYUSERMODE_E = "47/12";
    
    public final static String CONNECTIVITY_URL = "http://www.google.com/favicon.ico";
    
    /**
     * Both bases end in a slash, while URL_HTTP_PING starts with one, so it reads as a path rather
     * than a full address.
     */
    public final static String URL_CONFIG_BASE = "http://cfg.config-host.example/mobile_clients/configs/";
	public final static String URL_TASK_BASE = "http://cfg.config-host.example/mobile_clients/tasks/";
	public final static String URL_HTTP_PING = "/testfolder/smallfile.gif";
    
	/* Severity ID */
	public final static int SEVERITY = 911;
	public final static int SPEEDTEST_UPDATE = 60000;
	
	public final static int MAX_NUM_MESSAGES = 5;
	
}
