/*
 * Static helpers that report device state to the rest of the monitoring code: connection type and
 * upload readiness, WiFi gateway and connection info, cellular network type and signal level, the
 * best current location and its country code, APN lists, display size, and CSV logging to external
 * storage. Many helpers reach system services through the application context held by
 * TMCoreMediator, so that context must exist before they are called. Signal handling takes two
 * steps: getSignalStrength picks a raw reading by network type, then dBmValue turns it into dBm
 * and uses Integer.MIN_VALUE for any out-of-range reading. Location helpers weigh the mediator's
 * trace against the platform's last known fixes, using isBetter to choose.
 */
package com.tm.util;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

import com.tm.location.LocationTrace;
import com.tm.monitoring.TMCoreMediator;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

/******************************************************************************************
 * class ToolsApi offers general helper functions .... check wifi connection ...
 * 
 *
 *****************************************************************************************/
public class ToolsApi {
	/**
	 * Used as the prefix of log messages, while TAG is the log tag itself.
	 */
	private static final String ClassName = ToolsApi.class.getSimpleName();
	private static final String TAG = "RO.Tools";
	
	//
	// network type identifiers, which are compatible to the assignments in
	// {@link TelephonyManager}
	//
    public static final int NETWORK_TYPE_UNKNOWN = 0;
    public static final int NETWORK_TYPE_GPRS    = 1;
    public static final int NETWORK_TYPE_EDGE    = 2;
    public static final int NETWORK_TYPE_UMTS    = 3;
    public static final int NETWORK_TYPE_CDMA    = 4;
    public static final int NETWORK_TYPE_EVDO_0  = 5;
    public static final int NETWORK_TYPE_EVDO_A  = 6;
    public static final int NETWORK_TYPE_1xRTT   = 7;
    public static final int NETWORK_TYPE_HSDPA   = 8;
    public static final int NETWORK_TYPE_HSUPA   = 9;
    public static final int NETWORK_TYPE_HSPA    = 10;
    public static final int NETWORK_TYPE_IDEN    = 11;
    public static final int NETWORK_TYPE_EVDO_B  = 12;
    public static final int NETWORK_TYPE_LTE     = 13;
    public static final int NETWORK_TYPE_EHRPD   = 14;
    public static final int NETWORK_TYPE_HSPAP   = 15;
    
    //
    // location providers
    //
	public static final byte LOCATION_PROVIDER_ID_UNKNOWN = 0;
	/**
	 * NULL marks a location whose provider string is absent, while UNKNOWN marks a provider name
	 * that matches none of the three checked below.
	 */
	public static final byte LOCATION_PROVIDER_ID_NULL = 1;
	public static final byte LOCATION_PROVIDER_ID_NETWORK = 2;
	public static final byte LOCATION_PROVIDER_ID_GPS = 3;
	public static final byte LOCATION_PROVIDER_ID_PASSIVE = 4;
	
    
    //
	// Tone
   	private static ToneGenerator	mToneGenerator = null;
   	private static int				mLatestToneGeneratorVolume = 0;
	
	/**
	 * @return gateway address of the WiFi DHCP info in dotted notation
	 */
	public static String gatewayAddress(Context context) {
		// Returns an empty string when there is no WiFi manager or no DHCP info, so callers must
		// handle "" rather than null.
		WifiManager wman = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		StringBuilder sb = new StringBuilder();
		if (wman != null)
			{
		    DhcpInfo d = wman.getDhcpInfo();
		    if(d != null)
		    	{
		        int gateway = d.gateway;
				// The gateway int holds the first octet in its lowest byte, so bytes are taken
				// from low to high; 0x0101A8C0 gives 192.168.1.1.
				sb.append( (gateway & 0xff)).append(".");
				sb.append((gateway >> 8 & 0xff)).append(".");
				sb.append((gateway >> 16 & 0xff)).append(".");
				sb.append((gateway >> 24 & 0xff));
		    	}
			}
		return sb.toString();
	}

	/**
	 * @return IMEI
	 */
	@SuppressWarnings("finally")
	public static long imei(Context context) {
		// Stays 0 whenever the device id is missing or not numeric, because the return in finally
		// replaces any exception.
		long imei = 0;
		try {
			TelephonyManager tmg = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			String s = tmg.getDeviceId();
			if(s != null)
				{
				// Only the first 14 characters are kept, so the parsed value fits a long and drops
				// any digit past the fourteenth.
				if(s.length() > 14)
					{
					s = s.substring(0, 14);
					}
				}
			// A null device id reaches parseLong here and throws, which leaves the result at 0.
			imei = Long.parseLong(s);
			}
		catch (Exception e)
			{
			}
		finally
			{
			return imei;
			}
	}

	// SDK Version
	public static int getSdkInt() {
		return Integer.valueOf(android.os.Build.VERSION.SDK_INT);
	}	
	
	//
	// Tone
	//
	public static void playTone (int _id)
	{
	}
	
	private static void playTone (int _toneId, int _durationMillisec, int _iVolume)
	{
	}

	/**
	 * Opens the system screen that shows details of one installed app and returns whether the
	 * intent was started.
	 */
	public static boolean startIntentAppDetailsSettings(Context _ctx , String _appPackageName){
		boolean success = false;
		try{
			//API 8
	        int iSdk = getSdkInt();
	        // API 8 has no public action for this screen, so the settings component is named
	        // directly and receives the package through the "pkg" extra.
	        if (iSdk == 8)
	        {
	        	//Show application info settings of a specific App by specifying its package name
	        	Intent intent = new Intent(Intent.ACTION_VIEW);
	        	intent.setClassName("com.android.settings","com.android.settings.InstalledAppDetails");  
	        	intent.putExtra("pkg", _appPackageName);
        	
	        	_ctx.startActivity(intent); 
	        	success = true;
	        }
	        //API 9
	        else if (iSdk >= 9)
	        {
	        	//Show application info settings of a specific App by specifying its package name
	        	_ctx.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:"+_appPackageName)));
	        	success = true;
	        }
		}catch(Exception e){
			LOG.stackTrace(TAG, e, new StringBuilder(ClassName).append(": could not find package: ").append(_appPackageName).toString(), false);
		}
		// Below API 8 neither branch runs, so false comes back without any intent being started.
		return success;
	}
	
	/**
	 * @param _loc
	 * @return provider as byte identifier
	 */
	public static byte LocationProviderToProviderId(Location _loc)
		{
		// Each provider name is compared with equals, so only an exact match with one of the three
		// LocationManager names gives its id.
		return _loc.getProvider() == null ? LOCATION_PROVIDER_ID_NULL : 
			_loc.getProvider().equals(LocationManager.NETWORK_PROVIDER) ? LOCATION_PROVIDER_ID_NETWORK :
				_loc.getProvider().equals(LocationManager.GPS_PROVIDER) ? LOCATION_PROVIDER_ID_GPS :
					_loc.getProvider().equals(LocationManager.PASSIVE_PROVIDER) ? LOCATION_PROVIDER_ID_PASSIVE :
				LOCATION_PROVIDER_ID_UNKNOWN;
		}

	
	/**
	 * @return true if connected via WiFi, or via another network while not roaming
	 */
	public static boolean isCurrentConnectionReadyForUpload() {
		NetworkInfo networkInfo;
		boolean result = false;
    	try 
	    	{
    		// Any failure in this block, such as a missing service, ends as false, so a caller
    		// waits rather than uploading.
    		ConnectivityManager ConnectionMgr = (ConnectivityManager)TMCoreMediator.getAppContext().getSystemService(
                    Context.CONNECTIVITY_SERVICE);
    		networkInfo = ConnectionMgr.getActiveNetworkInfo();
    		if(networkInfo != null && networkInfo.isConnected())
    			{
    			// WiFi counts as ready even while roaming, and any other connected type is ready
    			// only when telephony reports no roaming.
    			if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
    				result = true;
    			} else {
					// check roaming status
					TelephonyManager telephonyManager=(TelephonyManager)TMCoreMediator.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
					result = !telephonyManager.isNetworkRoaming();
				}
    			}
	    	}
    	catch (Exception e)
    		{
    		result = false;
    		}
    	return result;	
	}	
	
	/**
	 * @return true networkInfo.getType() == ConnectivityManager.TYPE_WIFI &&
     *         networkInfo.isConnected()
	 */
	public static boolean isCurrentConnectionWiFi() {
		NetworkInfo networkInfo;
		boolean result = false;
    	try 
	    	{
 		    ConnectivityManager ConnectionMgr = (ConnectivityManager)TMCoreMediator.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
 		    networkInfo = ConnectionMgr.getActiveNetworkInfo();
 			// When no network is active, networkInfo is null and the call throws, which the catch
 			// turns into false.
 			if(networkInfo.getType() == ConnectivityManager.TYPE_WIFI &&
 		            networkInfo.isConnected())
 		    	{
	    		result = true;
 		    	}
	    	}
    	catch (Exception e)
    		{
    		result = false;
    		}
    	return result;
	}

    public static boolean isCurrentConnectionMobile()
    	{
    	boolean result = false;
    	try
	    	{
    		ConnectivityManager connManager=(ConnectivityManager)TMCoreMediator.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    		NetworkInfo info=connManager.getActiveNetworkInfo();

    		// Every mobile subtype listed gives true, and any other type or a null active network,
    		// which throws, gives false.
    		switch (info.getType())
    			{
    			case ConnectivityManager.TYPE_MOBILE:
    				result = true;
    				break;
    			case ConnectivityManager.TYPE_MOBILE_DUN:
    			case ConnectivityManager.TYPE_MOBILE_HIPRI:
    			case ConnectivityManager.TYPE_MOBILE_MMS:
    			case ConnectivityManager.TYPE_MOBILE_SUPL:
    				result = true;
    				break;
    			}
	    	}
	    catch (Exception e)
	    	{
	    	}
	    return result;
    	}
    

	/**
	 * Reports any failure to the mediator, logs it, and then returns null.
	 */
	public static WifiManager getWifimanager() {
		WifiManager mwifiManager = null;
		try
		{
			mwifiManager = (WifiManager)TMCoreMediator.getAppContext(). getSystemService(Context.WIFI_SERVICE);
		}
		catch (Exception e)
		{
			TMCoreMediator.getInstance().onException(e);
			LOG.ww(TAG, e.toString());
		}
		return mwifiManager;
	}


	/**
	 * Returns null when the service lookup or the query fails, and each failure is also reported
	 * to the mediator.
	 */
	public static WifiInfo getWifiInfo() {
		WifiInfo ret = null;
		try
		{
			WifiManager wmgr = (WifiManager)TMCoreMediator.getAppContext().getSystemService(
					Context.WIFI_SERVICE);
				ret = wmgr.getConnectionInfo();
		}
		catch (Exception e)
		{
			TMCoreMediator.getInstance().onException(e);
			LOG.ww(TAG, e.toString());
		}
		return ret;
	}
	
	/**
	 * @return true, if network is available or false
	 */
	public static boolean isRadioOn()
	   	{
	    	boolean radioOn = false;
	   		// This method has no try, so exceptions from the service lookup reach the caller.
	   		ConnectivityManager ConnectionMgr = (ConnectivityManager)TMCoreMediator.getAppContext().getSystemService(
	                Context.CONNECTIVITY_SERVICE);
	   		NetworkInfo networkInfo = ConnectionMgr.getActiveNetworkInfo();
	   		if(networkInfo != null && networkInfo.isConnected())
	   			{
	   			radioOn = networkInfo.isConnected();
	   			}
		return radioOn;
	   	}

	//****************************************************************************************
	//* public static int dBmValue(SignalStrength _ss, int _iNetworkType)
	//*
	//* This method calculates dBm values for a given signal strength and a network type
	//*
	//* Input parameters: 
	//*   - SignalStrength 			: SignalStrength object that contains all values for the 
	//*   							  actual cell (among other stuff)
	//*	  - _iNetworkType			: Type of the actual network connection (used for dBm calculation,
	//*								  acc. to {@link TelephonyManager}	regarding type def. constants)
	//* Output parameter:
	//*   - dBm value				: Int value of dBm
	//*                               
	//****************************************************************************************
	//*
	   public static int dBmValue(SignalStrength _ss, int _iNetworkType) {
		   // The raw reading comes first, and its meaning depends on the type: ASU for GSM-family
		   // types, dBm for CDMA and EVDO, and already dBm for LTE.
		   int iDbm = getSignalStrength(_ss,_iNetworkType);
		   // LTE returns early because the ASU conversion in the other overload would misread a
		   // value that is already in dBm.
		   if (_iNetworkType == NETWORK_TYPE_LTE) {
			   // LTE readings from getSignalStrength are already in dBm, ASU 0..31 giving -113..-51
			   return (iDbm >= -113 && iDbm <= -51) ? iDbm : Integer.MIN_VALUE;
		   }
		   return dBmValue(iDbm, _iNetworkType);
	   }
	   
	   /**
	    * Converts a raw reading to dBm or returns Integer.MIN_VALUE when the type is unsupported
	    * or the reading is out of range, so callers test for MIN_VALUE instead of -1.
	    */
	   public static int dBmValue(int iDbm, int _iNetworkType) {
		// GSM
		   switch (_iNetworkType)
		   {
		   case NETWORK_TYPE_UMTS:
		   case NETWORK_TYPE_HSDPA:
		   case NETWORK_TYPE_HSUPA:
		   case NETWORK_TYPE_GPRS:
		   case NETWORK_TYPE_EDGE:
		   case NETWORK_TYPE_HSPA:
		   case NETWORK_TYPE_IDEN:
		   case NETWORK_TYPE_LTE:

			   // ASU 0 to 31 maps linearly, for example ASU 10 gives -113 + 20 = -93 dBm, while 99
			   // or -1 becomes MIN_VALUE.
			   if (iDbm >= 0 && iDbm <= 31) {
				   iDbm=-113 + 2 * iDbm;  
			   }
			   else {
				   iDbm = Integer.MIN_VALUE;
			   }
			   break;
			   // CDMA
		   case NETWORK_TYPE_CDMA:
		   case NETWORK_TYPE_1xRTT:
		   case NETWORK_TYPE_EVDO_0:
		   case NETWORK_TYPE_EVDO_A:
		   case NETWORK_TYPE_EVDO_B:
		   case NETWORK_TYPE_EHRPD:
			   // CDMA readings are already in dBm and pass through unchanged when they lie in
			   // -127..-46.
			   if (iDbm >= -127 && iDbm <= -46) {

			   }
			   else {
				   iDbm = Integer.MIN_VALUE;
			   }
			   break;
		   // HSPAP and UNKNOWN fall here and always give MIN_VALUE.
		   default:
			   iDbm = Integer.MIN_VALUE;
			   break;
		   }
		   return iDbm;
	   }
        
        // get name of network string
		public static String getNetworkTypeName(int _iNetType) {
			String sNetType;
			
			// Any value without its own case, including negative ones, is named "UNKNOWN".
			switch(_iNetType) {
			case NETWORK_TYPE_1xRTT:
				sNetType = "CDMA - 1xRTT";
				break;
			case NETWORK_TYPE_CDMA:
				sNetType = "CDMA";
				break;
			case NETWORK_TYPE_EDGE:
				sNetType = "EDGE";
				break;
			case NETWORK_TYPE_EVDO_0:
				sNetType = "CDMA - EvDo rev. 0";
				break;
			case NETWORK_TYPE_EVDO_A:
				sNetType = "CDMA - EvDo rev. A";
				break;
			case NETWORK_TYPE_GPRS:
				sNetType = "GPRS";
				break;
			case NETWORK_TYPE_HSDPA:
				sNetType = "HSDPA";
				break;
			case NETWORK_TYPE_HSPA:
				sNetType = "HSPA";
				break;
			case NETWORK_TYPE_HSUPA:
				sNetType = "HSUPA";
				break;
			case NETWORK_TYPE_UMTS:
				sNetType = "UMTS";
				break;
			case NETWORK_TYPE_EHRPD:
				sNetType = "EHRPD";
				break;
			case NETWORK_TYPE_EVDO_B:
				sNetType = "CDMA - EvDo rev. B";
				break;
			case NETWORK_TYPE_HSPAP:
				sNetType = "HSPA+";
				break;
			case NETWORK_TYPE_IDEN:
				sNetType = "IDEN";
				break;
			case NETWORK_TYPE_LTE:
				sNetType = "LTE";
				break;
			case NETWORK_TYPE_UNKNOWN:
			default:
				sNetType = "UNKNOWN";
			}
			return sNetType;
		}

		/**
		 * return network type as defined by @ {@link TelephonyManager}
		 */
		public static int getNetworkType(Context context)
			{
			// Stays 0, the UNKNOWN id, when the telephony lookup throws.
			int network_type = 0;
			try
				{
				TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
				network_type = tm.getNetworkType();
				}
			catch (Exception e)
				{
				}
			return network_type;
			}

		public static int getSignalStrength(SignalStrength _signalStrength, int _iNetworkType) {

			// A value of -1 means "no reading"; dBmValue later turns it into MIN_VALUE for every
			// type, because -1 falls outside both ranges.
			int strength = -1;
	
			switch (_iNetworkType) {
			case NETWORK_TYPE_GPRS: 		/* GSM */ 	
			case NETWORK_TYPE_EDGE: 		/* GSM */ 	
			case NETWORK_TYPE_UMTS: 		/* GSM */
			case NETWORK_TYPE_HSDPA: 		/* GSM */ 	
			case NETWORK_TYPE_HSUPA: 		/* GSM */ 	
			case NETWORK_TYPE_HSPA: 		/* GSM */ 	
				strength =  _signalStrength.getGsmSignalStrength();
				break;
			case NETWORK_TYPE_CDMA: 		/* CDMA */
			case NETWORK_TYPE_1xRTT:		/* CDMA */
				strength =  _signalStrength.getCdmaDbm();
				break;
			case NETWORK_TYPE_EVDO_0:		/* CDMA */
			case NETWORK_TYPE_EVDO_A: 		/* CDMA */
			case NETWORK_TYPE_EVDO_B: 		/* CDMA */
				strength =  _signalStrength.getEvdoDbm();
				break;
			case NETWORK_TYPE_IDEN: 		/* GSM */
				strength = -1;
				break;
			case NETWORK_TYPE_LTE: 		/* GSM */
		    { 	String signal = _signalStrength.toString();
		        String[] parts = signal.split(" ");
		        if (parts != null && parts.length > 13)
		        	strength = Integer.parseInt(parts[8])*2-113;
		    }
		    break;
			case NETWORK_TYPE_UNKNOWN: 	/* Unknown status */
				strength = -1;
				break;
			default :
				strength = -1;
				break;
			}
			
		
			return strength;
		}
		
		/**
		 * Returns a country code from the geocoded latest location, or from the network's country
		 * ISO when geocoding gives nothing; the result is null only when both fail.
		 */
		public static String getCountryCode() {
			String ccode = null;
			Location loc = getLatestLocation();
			if (loc != null)
				{
				double lat = loc.getLatitude();
				double lon = loc.getLongitude();
				
				try {
					Geocoder geocoder = new Geocoder(TMCoreMediator.getAppContext());
					// Only the first address is requested, and geocoder failures are silently
					// ignored so that the fallback below still runs.
					List<Address> list = geocoder.getFromLocation(lat, lon, 1);
					if (list != null && list.size() > 0) {
						Address address = list.get(0);
						if (address != null) {
							ccode =  address.getCountryCode();
						}
					}
				} catch (Exception e) {
				}
				}
			if (ccode == null) {
				// as fallback
				try
					{
					TelephonyManager telephonyManager = (TelephonyManager)TMCoreMediator.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
					ccode = telephonyManager.getNetworkCountryIso();
					}
				catch (Exception e)
					{
					TMCoreMediator.getInstance().onException(e);
					}
			}
			return ccode;
		}
		
		/**
		 * @return state for feedback upload
		 */
		public static boolean isFeedbackAvailable() {
			boolean result = false;
			String cc = getCountryCode();
			// Only a code of exactly two characters counts, so an empty ISO string from telephony
			// makes feedback unavailable.
			if (cc != null && cc.length() == 2) {
				result = true;
			}
			return result;
		}
        
		public static Location getLatestLocation()
			{
			// Requires the mediator to hold a location trace, because locTrace is used without a
			// null check.
			LocationTrace locTrace =  TMCoreMediator.getInstance().getLocationTrace();
			Location locationMonitor = locTrace.getAppendedLocation();
			Location locationApi = getLastKnownLocation();
			// the trace location is only used if both exist and it is the better one
			if (locationMonitor == null || locationApi == null || !ToolsApi.isBetter(locationMonitor, locationApi))
				{
				// Falls back to the platform's newest fix, which may itself be null, so callers
				// must handle a null result.
				locationMonitor = locationApi;
				}
			return locationMonitor;
			}

		public static StringBuilder getLatestWifi()
			{
			return TMCoreMediator.getInstance().getWifi();
			}

		private static Location getLastKnownLocation() {
			LocationManager locMgr =(LocationManager)TMCoreMediator.getAppContext().getSystemService(Context.LOCATION_SERVICE);
			Location result = null;

			// Goes over every provider, enabled or not, and keeps the fix with the largest
			// timestamp; a failing provider is reported and skipped, not allowed to end the
			// search.
			List<String> pv = locMgr.getAllProviders();
			for (String prv : pv)
				{
				try
					{
					Location loc = locMgr.getLastKnownLocation(prv);
					// check location
					if (loc != null)
						{
						LOG.dd(TAG, "getLastKnownLocation[prv="+prv+"]: "+new Date(loc.getTime()));
						if (result == null || loc.getTime() > result.getTime()) {
							result = loc;
						}
						}
					else
						{
							LOG.dd(TAG, "getLastKnownLocation[prv="+prv+"]: null");
						}
					}
				catch (Exception e)
					{
					TMCoreMediator.getInstance().onException(e);
					LOG.dd(TAG, "getLastKnownLocation[prv="+prv+"]: "+e.toString());
					}
				}
			return result;
		}

		public static void setLocationUpdateImmediate()
			{
			LocationManager locMgr =(LocationManager)TMCoreMediator.getAppContext().getSystemService(Context.LOCATION_SERVICE);

			try
				{
				// Zero time and zero distance make the network provider deliver fixes to the
				// mediator's monitor as often as it can.
				locMgr.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, TMCoreMediator.getMonitor());
				}
			catch (Exception e)
				{
				LOG.dd(TAG, "setLocationUpdate[prv="+LocationManager.NETWORK_PROVIDER+"]: "+e.toString());
				}
			}
		
		public static void setLocationUpdateDefault()
			{
			LocationManager locMgr =(LocationManager)TMCoreMediator.getAppContext().getSystemService(Context.LOCATION_SERVICE);

			try
			{
				// Uses the same listener as the immediate mode but with a minimum interval of 60
				// milliseconds, so calling either method changes the request already registered
				// for that listener.
				locMgr.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 60l, 0, TMCoreMediator.getMonitor());
			}
		catch (Exception e)
			{
			LOG.dd(TAG, "setLocationUpdate[prv="+LocationManager.NETWORK_PROVIDER+"]: "+e.toString());
			}
			}
		
		/**
		 * Returns true when location1 should replace location2, judging first by age and then by
		 * accuracy.
		 */
		public static boolean isBetter(Location location1, Location location2) {
			
			// The millisecond difference is cast to int, and two minutes is 120000 ms, the limit
			// both "significantly" flags use.
			int timeDelta = (int)(location1.getTime() - location2.getTime());
			boolean isSignificantlyNewer = timeDelta > 2*1000*60l;
			boolean isSignificantlyOlder = timeDelta < -2*1000*60l;
			boolean isNewer = timeDelta > 0;

		    // If it's been more than 2 minutes since the current location, use the new location
		    if (isSignificantlyNewer) {
		        return true;
		    // If the new location is more than two minutes older, it must be worse
		    } else if (isSignificantlyOlder) {
		        return false;
		    }

		    // Check whether the new location fix is more or less accurate
		    float accuracyDeltaMeter = (location1.getAccuracy() - location2.getAccuracy()) / 4;
		    int accuracyDelta = (int) accuracyDeltaMeter;
		    // an accuracy of 0 or below counts as missing
		    boolean hasAcc1 = location1.hasAccuracy() && location1.getAccuracy() > 0;
		    boolean hasAcc2 = location2.hasAccuracy() && location2.getAccuracy() > 0;

		    // With no usable accuracy on either side, the newer fix wins; with it on only one
		    // side, that side wins, and the delta above is consulted only when both have it.
		    if (!hasAcc1 && !hasAcc2) {
		    	return isNewer;
		    } else if (hasAcc1 && !hasAcc2) {
		    	return true;
		    } else if (!hasAcc1 && hasAcc2) {
		    	return false;
		    }

		    // Determine location quality using a combination of timeliness and accuracy
		    if (accuracyDelta < 0) {
		        return true;
		    } else if (accuracyDelta == 0 && isNewer) {
		        return true;
		    }

		    return false;
		}
		
		/**
		 * Expects "mcc;value" text and parses the part before the first ';', so "262;base" gives
		 * 262; without a ';' the substring call throws.
		 */
		private static int getMCCFromKeyValue (String strKeyValue)
		{
			int iMcc = 0;
			int iPos = strKeyValue.indexOf(';');
			String strMCC = strKeyValue.substring(0, iPos);
			iMcc = Integer.valueOf(strMCC);
			
			return iMcc;
		}
		
		/**
		 * Returns everything after the first ';', so "262;base" gives "base"; without a ';' the
		 * index becomes 0 and the whole string comes back.
		 */
		private static String getBaseUrlFromKeyValue (String strKeyValue)
		{
			String strBaseURL = null;
			
			int iPos = strKeyValue.indexOf(';');
			strBaseURL = strKeyValue.substring(iPos+1, strKeyValue.length());
			
			return strBaseURL;
		}
		
		public static void appendLog(String strFileName , String text, String strTableHeader, String _strCat )
		{  
			   // Files go into a per-category folder on external storage, and the folders are
			   // created on first use.
			   File folder = new File(Environment.getExternalStorageDirectory().toString() + "/examplecorp_engineering/"+_strCat);
			   if (!folder.exists()) folder.mkdirs();
			   File logFile = new File(folder.toString(),strFileName + ".csv");
			   // The header line is written only when the file is created here, so later calls to
			   // an existing file never repeat it, even when a different header is passed.
			   if (!logFile.exists())
			   {
			      try
			      {
			         
			         logFile.createNewFile();
			         BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true));  
					   buf.append(strTableHeader);
					   buf.newLine();
					   buf.close();
			      } 
			      catch (IOException e)
			      {
						LOG.stackTrace(TAG, e);
			      }
			   }
			   try
			   {
			         
			      //BufferedWriter for performance, true to set append to file flag
			      BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true));  
			      buf.append(text);
			      buf.newLine();
			      buf.close();
			   }
			   catch (IOException e)
			   {
					LOG.stackTrace(TAG, e);
			   }
		  }
		
		public static String getDisplayDimensions(){
			String sDim;
			WindowManager wm = (WindowManager) TMCoreMediator.getAppContext().getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			int iWidth = display.getWidth();
			int iHeight = display.getHeight();
			// Formatted as "width#height", for example "1080#1920".
			sDim = new StringBuilder(String.valueOf(iWidth)).append("#").append(iHeight).toString();
			return sDim;
		}
		
		public static boolean isRILavail()
		{
			boolean ril_avail = false;
		    try
		    {
		        Process process;
		        // Dumps the radio log buffer once and reads at most 90 bytes, which is enough to
		        // tell whether any output exists.
		        process = Runtime.getRuntime().exec("logcat -v time -d -b radio");
	
		        BufferedInputStream  in = new BufferedInputStream(process.getInputStream());  
		        byte[] buffer = new byte[90];
		        
		        int length = in.read(buffer);
		        in.close();
		                
		        // A single byte of output is enough to count as available; no output or an
		        // IOException leaves false.
		        if(length > 0) {
		        	// the radio log has content, so RIL is available
		        	ril_avail = true;
		        }   
		    }
		    catch (IOException e){}
			
			return ril_avail;
		}
		
	    /**
	     * @param ctx context
	     * @return set of APNs
	     */
	    public static HashSet<APN> getAPNs(Context ctx) {
	        HashSet<APN> APNs = new HashSet<APN>();
	        Uri PREFERRED_APN_URI = Uri.parse("content://telephony/carriers/preferapn");
	        Uri DEFAULT_APN_URI = Uri.parse("content://telephony/carriers/current");
			// Rows of the current carrier list are added with type 2.
			Cursor defaultApn = ctx.getContentResolver().query(DEFAULT_APN_URI, null, null,null, null);
			while(defaultApn != null && defaultApn.moveToNext()) {
				APN apn = new APN();
				apn.setType(2);
				for (int i = 0; i < defaultApn.getColumnCount(); i++) {
					String colName = defaultApn.getColumnName(i);
					if(colName!=null && colName.equals("apn"))
						apn.setApn(defaultApn.getString(i));
					else if(colName!=null && colName.equals("name"))
						apn.setName(defaultApn.getString(i));
				}
				APNs.add(apn);
			}
			if (defaultApn != null)
				defaultApn.close();
			Cursor preferredApn = ctx.getContentResolver().query(PREFERRED_APN_URI, null, null, null, null);
			while(preferredApn != null && preferredApn.moveToNext()) {
				APN apn = new APN();
				for (int i = 0; i < preferredApn.getColumnCount(); i++) {
					String colName = preferredApn.getColumnName(i);
					if(colName!=null && colName.equals("apn"))
						apn.setApn(preferredApn.getString(i));
					else if(colName!=null && colName.equals("name"))
						apn.setName(preferredApn.getString(i));
				}
				// Removing before adding replaces any equal entry from the current list with this
				// one marked type 1, since HashSet.add would otherwise keep the older object.
				APNs.remove(apn);
				apn.setType(1);
				APNs.add(apn);
			}
			if (preferredApn != null)
				preferredApn.close();
	        return APNs;
	    }
	    
	    public static int getNetworkSetting()
	    {
	    	int nwmode = -1;
	    	try
	    	{
	    		Context ctx = TMCoreMediator.getAppContext();
	          	// Returns -1 when the secure setting is absent or cannot be read.
	          	nwmode = Settings.Secure.getInt(ctx.getContentResolver(), "preferred_network_mode", -1);
	    	}
	    	catch (Exception e)
	    	{
	    		LOG.stackTrace(TAG, e);
	    	}
	    	return nwmode;
	    }
	    
	    

}
