/*
 * Keeps one process-wide AndroidRE that holds the context and the telephony, Wi-Fi,
 * traffic-counter and clock implementations, which other classes fetch through the static getters.
 * createInstance wraps the platform services the first time it runs and afterwards returns the
 * same object unchanged. The createInstance_Test variants inject the given implementations
 * instead, and on an existing instance they overwrite only the fields they receive. One factory
 * must run before any getter, because the getters read sARE directly.
 */
package com.tm.android;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.tm.util.Clock;
import com.tm.util.IClock;

/**
 * AndroidRE is a very simple gateway to access the Android API.
 * The test factories allow replacing the Android services by other implementations.
 */
public final class AndroidRE {
	final Context context;
	IWifiManager mWifiManager;
	ITelephonyManager mTelManager;
	ITrafficStats mTrafficStats;
	IClock mclock;
	
	/**
	 * Set once by the first factory call and never reset, so later calls work on the instance
	 * built first, including its context.
	 */
	static AndroidRE sARE;
	
	/**
	 * The given context is used only when no instance exists yet; otherwise it is ignored.
	 */
	public static AndroidRE createInstance(Context _apiBase){
		if(sARE==null){
			sARE = new AndroidRE(_apiBase);		
		}
		return sARE;
	}
	
	/**
	 * On an existing instance the context stays as first set, since the field is final, and the
	 * traffic counters are left untouched.
	 */
	public static AndroidRE createInstance_Test(Context _apiBase,ITelephonyManager _telManager ,IWifiManager _wifiManager, IClock _clock){
		if(sARE==null){
			sARE = new AndroidRE(_apiBase, _telManager, _wifiManager,_clock);		
		}else {
			sARE.mTelManager = _telManager;
			sARE.mWifiManager = _wifiManager;
			sARE.mclock = _clock;
		}
		
		return sARE;
	}
	
	public static AndroidRE createInstance_Test(Context _apiBase,ITelephonyManager _telManager , IClock _clock){
		if(sARE==null){
			sARE = new AndroidRE(_apiBase, _telManager, _clock);		
		}else {
			sARE.mTelManager = _telManager;
			sARE.mclock = _clock;
		}
		
		return sARE;
	}
	
	/**
	 * Only the clock is replaced here; a new instance starts with null telephony, Wi-Fi and
	 * traffic-counter fields.
	 */
	public static AndroidRE createInstance_Test(Context _apiBase, IClock _clock){
		if(sARE==null){
			sARE = new AndroidRE(_apiBase, _clock);		
		}else {
			sARE.mclock = _clock;
		}
		
		return sARE;
	}
	
	public static AndroidRE createInstance_Test(Context _apiBase, ITelephonyManager _telManager ,IClock _clock, ITrafficStats _TrafficStats){
		if(sARE==null){
			sARE = new AndroidRE(_apiBase, _telManager, _clock, _TrafficStats);		
		}else {
			sARE.mTelManager = _telManager;
			sARE.mclock = _clock;
			sARE.mTrafficStats = _TrafficStats;
		}
		
		return sARE;
	}
	
	/**
	 * Looks up the system telephony and Wi-Fi services and wraps them; the traffic counters and
	 * the clock get their default implementations.
	 */
	private AndroidRE(Context _apiBase) {
		context = _apiBase;
		
		TelephonyManager tmanager = (TelephonyManager)_apiBase.getSystemService(Context.TELEPHONY_SERVICE);
		mTelManager = new TelephonyManagerRO(tmanager);
		
		WifiManager wmanager = (WifiManager) _apiBase.getSystemService(Context.WIFI_SERVICE);
		mWifiManager = new WifiManagerRO(wmanager);
		
		mclock = new Clock();
		
		mTrafficStats = new TrafficStatsRO();
	}
	
	private AndroidRE(Context _apiBase,ITelephonyManager _telManager ,IWifiManager _wifiManager, IClock _clock) {
		context = _apiBase;
		mTelManager = _telManager;
		mWifiManager = _wifiManager;
		mclock = _clock;
	}
	
	private AndroidRE(Context _apiBase, IClock _clock) {
		context = _apiBase;
		mTelManager = null;
		mWifiManager = null;
		mclock = _clock;
	}
	
	private AndroidRE(Context _apiBase,ITelephonyManager _telManager , IClock _clock){
		context = _apiBase;
		mTelManager = _telManager;
		mWifiManager = null;
		mclock = _clock;		
	}
	
	private AndroidRE(Context _apiBase,ITelephonyManager _telManager , IClock _clock, ITrafficStats _TrafficStats){
		context = _apiBase;
		mTelManager = _telManager;
		mWifiManager = null;
		mclock = _clock;		
		mTrafficStats = _TrafficStats;
	}
	
	public static IClock getClock(){
		return sARE.mclock;
	}
	
	public static ITelephonyManager getTelephonyManager(){
		return sARE.mTelManager;
	}
	
	public static IWifiManager getWifiManager(){
		return sARE.mWifiManager;
	}
	
	public static ITrafficStats getTrafficStats(){
		return sARE.mTrafficStats;
	}
	
}
