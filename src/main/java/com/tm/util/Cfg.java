package com.tm.util;

/**
 * A central key area for development definitions of the TrafficMeter application
 * This class is for planed modifications of the tm-switch. This class should be final.
 * These values may take effect on your counters after you swtiched the tm-switch.
 * 
 */
public final class Cfg {

	// SPECIFY IF WE ARE IN DEBUG MODE OR NOT
	private static final boolean TM_DebugMode_Enabled = false;

	// DEFINE IF DEBUG MESSAGES WE SHOW OR ARE LOGGED TO AN EXTERNAL LOGFILE
	protected static final boolean TM_DebugMode_LoggingEnabled = true;

	/*
	 * PRODUCT DEBUG mode variation!
	 */
	// LETS US KNOW IF WE ARE IN TRAFFICMETER DEBUG MODE OR NOT!
	public static final boolean isTMDebug = TM_DebugMode_Enabled && false;
	/**
	 * The trailing && false makes isTMDebug always false. As a result,
	 * isRedirectMessagesToDebugLandingZoneEnabled takes this live value and
	 * isTMDebug_AccousticMessagesEnabled is always false.
	 */
	private static final boolean TM_LiveMode_RedirectMessagesToDebugLandingZone_Enabled = false;

	/**
	 * DEBUG MODE: Forward connectivity messaging thru our "testmessenger""landing zone"
	 */
	private static final boolean TM_DebugMode_RedirectMessagesToDebugLandingZone_Enabled = true;

	// Landing Zone Specific Debugging
	public static final boolean isRedirectMessagesToDebugLandingZoneEnabled = isTMDebug ? TM_DebugMode_RedirectMessagesToDebugLandingZone_Enabled
			: TM_LiveMode_RedirectMessagesToDebugLandingZone_Enabled;

	/**
	 * DEBUG MODE: Sending Actual messages or Accousitic Messages!
	 */
	private static final boolean TM_DebugMode_AccousticMessages_Enabled = TM_DebugMode_Enabled && false;

	// Accoustic
	public static final boolean isTMDebug_AccousticMessagesEnabled = isTMDebug ? TM_DebugMode_AccousticMessages_Enabled
			: false;

	/**
	 * Compile-time constants, so code branching on them is fixed at build time.
	 */
	public static final boolean DataBase_DropTablesOnStart = false;
	public static final boolean DataBase_ExternalStorage = false;
}
