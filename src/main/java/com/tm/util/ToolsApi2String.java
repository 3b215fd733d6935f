package com.tm.util;

import android.app.ActivityManager.RunningAppProcessInfo;
import android.location.GpsStatus;
import android.location.LocationProvider;
import android.os.BatteryManager;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

/**
 * some functions for easy string value output of Android API elements
 */
public class ToolsApi2String {
// CELL
	
	/**
	 * returns a string representing the supplied cell location, "null" for an
	 * empty location, "invalid class" for other invalid objects
	 * @param loc
	 * @return
	 */
	public static String CellLocation2ServerStringS(CellLocation loc)
	{
		// Output is '#'-separated: GSM gives "lac#cid", e.g. LAC 1234 and CID 5678 give
		// "1234#5678". CDMA gives "sid#nid#bsid#lon#lat". The parsing side must expect a field
		// count that depends on the radio.
		final String sRet;
		
		// A null location becomes the literal text "null", so callers always get a non-null
		// string.
		if (null == loc)
			sRet = "null";
		else
		if (loc instanceof GsmCellLocation)
		{
			GsmCellLocation gloc = (GsmCellLocation) loc;	
			// The leading "" keeps the expression string concatenation even if the first operand
			// is reordered, so the ints are never added together.
			sRet ="" + gloc.getLac() + "#" + gloc.getCid();
		}
		else
		if (loc instanceof CdmaCellLocation)
		{
			CdmaCellLocation cloc = (CdmaCellLocation) loc;		
			// Longitude and latitude are printed as the raw ints returned by CdmaCellLocation,
			// with no unit conversion.
			sRet = ""+ cloc.getSystemId() + "#" + cloc.getNetworkId() + "#" + cloc.getBaseStationId() + "#" + cloc.getBaseStationLongitude() + "#" + cloc.getBaseStationLatitude(); 
		}
		else
			sRet = "invalid class"; 
		return sRet;
	}
	
	
// BATTERY	
	
	/**
	 * returns the source the battery is powered from, "invalid value" if value
	 * is outside range of possible values 
	 * @param iBatteryPlugged value of android Intent extra field 
	 * @return human readable string
	 */
	public static String BatteryPlugged2String(int iBatteryPlugged)
	{
		String sRet;
		switch (	iBatteryPlugged)
		{
		case BatteryManager.BATTERY_PLUGGED_AC:
			sRet = "AC charger";
			break;
		case BatteryManager.BATTERY_PLUGGED_USB:
			sRet = "USB port";
			break;
		// A value of 0 means no external source, so the device runs on battery. Any other
		// unmatched value gives "invalid value".
		case 0:
			sRet = "battery";
			break;
		default:
			sRet = "invalid value";
			break;
		}
		
		return sRet;	
	}
	
	
	/**
	 * returns the battery health in human readable String 
	 * @param iBatteryHealth value of android Intent extra field (WARNING: value 2 is "good", other values not)
	 * @return human readable string, above 6 returns "invalid"
	 */
	public static String BatteryHealth2String(int iBatteryHealth)
	{
		String sRet;
		// The cases are matched as literals 1..6, not as BatteryManager constants. Unlike the
		// other methods, these results are Chinese text, so anything comparing or parsing them
		// must use these exact strings.
		switch (	iBatteryHealth)
		{
		case 1:
			sRet = "未知";
			break;
		case 2:
			sRet = "良好";
			break;
		case 3:
			sRet = "过热";
			break;
		case 4:
			sRet = "用尽";
			break;
		case 5:
			sRet = "超压";
			break;
		case 6:
			sRet = "未知失败";
			break;
		// Any value outside 1..6, including 0 and negatives, returns the default text.
		default:
			sRet = "无效值";
			break;
		}
		
		return sRet;		
	}
	
	/**
	 * returns the state of the battery in human readable String 
	 * @param iBatteryState value of android Intent extra field
	 * @return
	 */
	public static String BatteryState2String(int iBatteryState)
	{
		String sRet;
		// The cases are literals 1..5. Every other value returns the default text, which ends with
		// a trailing space.
		switch (	iBatteryState)
		{
		case 1:
			sRet = "未知";
			break;
		case 2:
			sRet = "充电中";
			break;
		case 3:
			sRet = "耗电中";
			break;
		case 4:
			sRet = "未充电";
			break;
		case 5:
			sRet = "充满";
			break;
		default:
			sRet = "无效值 ";
			break;
		}
		
		return sRet;			
	}
	
	
// TELEPHONY MANAGER
	
	/**
	 * returns the direction of current data activity as human readable String 
	 * @param iDataActivity value of @see TelephonyManager.getDataActivity() 
	 * @return human readable string
	 */
	public static String DataActivity2String(int iDataActivity)
	{
		String sRet;
		switch (iDataActivity)
		{
		case TelephonyManager.DATA_ACTIVITY_IN:
			sRet = "in";
 			break;
 			
		case TelephonyManager.DATA_ACTIVITY_OUT:
			sRet = "out";
 			break;
			
		case TelephonyManager.DATA_ACTIVITY_INOUT:
			sRet = "inout";
 			break;
			
		case TelephonyManager.DATA_ACTIVITY_NONE:
			sRet = "none";
 			break;
			
 		case TelephonyManager.DATA_ACTIVITY_DORMANT:
  			sRet = "dormant";
	  		break;
 		
 		default:
 			sRet="invalid value";
 			break;
		}
		return sRet;
	}
	
	
	/**
	 * returns the state of the data connection as human readable String 
	 * @param iDataState value of @see TelephonyManager.getDataState() 
	 * @return human readable string
	 */
	public static String DataConnectionState2String(int iDataState)
	{
		String sRet;
		switch (iDataState)
		{
		case TelephonyManager.DATA_CONNECTED:
			sRet = "connected";
 			break;
 			
		case TelephonyManager.DATA_CONNECTING:
			sRet = "connecting";
 			break;
			
		case TelephonyManager.DATA_DISCONNECTED:
			sRet = "disconnected";
 			break;
			
 		case TelephonyManager.DATA_SUSPENDED:
 			sRet = "suspended";
 			break;
			
 		default:
 			sRet = "invalid value";
 			break;
		}
		return sRet;
	}
	
	
	/**
	 * returns the call state as human readable String 
	 * @param iCallState value of @see TelephonyManager.getCallState() 
	 * @return human readable string
	 */
	public static String CallState2String(int iCallState)
	{
		String sRet;
		switch (iCallState)
		{
		case TelephonyManager.CALL_STATE_IDLE:
			sRet = "idle";
 			break;
 			
		case TelephonyManager.CALL_STATE_OFFHOOK:
			sRet = "off-hook";
 			break;
			
		case TelephonyManager.CALL_STATE_RINGING:
			sRet = "ringing";
 			break;
			
		default:
			sRet = "invalid value";
			break;
		}
		return sRet;
	}
	
	/**
	 * returns the phone type as human readable String 
	 * @param iPhoneType value of @see TelephonyManager.getPhoneType() 
	 * @return human readable string
	 */
	public static String PhoneType2String(int iPhoneType)
	{
		String sRet;
		switch (iPhoneType)
		{
		case TelephonyManager.PHONE_TYPE_GSM:
			sRet = "GSM";
			break;
			
		case TelephonyManager.PHONE_TYPE_CDMA: 
			sRet = "CDMA";
 			break;
 			
		case TelephonyManager.PHONE_TYPE_NONE:
			sRet = "none";
			break;
			
		default:
			sRet = "invalid value";
			break;
		}
		return sRet;		
	}
	
	
	/**
	 * returns the status of the SIM as human readable String 
	 * @param iSimState value of @see TelephonyManager.getSimState() 
	 * @return human readable string
	 */
	public static String SimState2String(int iSimState)
	{
		String sRet;
		switch (iSimState)
		{
		case TelephonyManager.SIM_STATE_ABSENT:
			sRet = "absent";
			break;
		case TelephonyManager.SIM_STATE_PIN_REQUIRED:
			sRet = "PIN required";
			break;
		case TelephonyManager.SIM_STATE_PUK_REQUIRED:
			sRet = "PUK required";
			break;
		case TelephonyManager.SIM_STATE_NETWORK_LOCKED:
			sRet = "network locked";
			break;
		case TelephonyManager.SIM_STATE_READY:
			sRet = "ready";
			break;
		case TelephonyManager.SIM_STATE_UNKNOWN:
			sRet = "unknown";
            break;
		default:
			sRet = "invalid value";
			break;
		}
		return sRet;		
	}
	
	
	/**
	 * returns current neighbour measurement information as human readable String,
	 * interpreted as GSM or UMTS value depending on the network type
	 * @param iSignalStrength signal strength 
	 * @param iNetworkType	android network type
	 * @return human readable string
	 */
	public static String NeighborSignalStrength2String(int iSignalStrength, int iNetworkType)
	{
		String sRet;
		// GPRS and EDGE values are read as GSM ASU, and UMTS and HSxPA values as UMTS levels. Any
		// type not listed, LTE included, returns "invalid network type".
		switch (	iNetworkType)
		{
		case TelephonyManager.NETWORK_TYPE_GPRS:
			sRet = GsmSignalStrength2String(iSignalStrength);
			break;
			
		case TelephonyManager.NETWORK_TYPE_EDGE:
			sRet = GsmSignalStrength2String(iSignalStrength);
			break;
			
		case TelephonyManager.NETWORK_TYPE_UMTS:
			sRet = UmtsSignalStrength2String(iSignalStrength);
			break;
			
		case TelephonyManager.NETWORK_TYPE_HSDPA:
			sRet = UmtsSignalStrength2String(iSignalStrength);
			break;
			
		case TelephonyManager.NETWORK_TYPE_HSPA:
			sRet = UmtsSignalStrength2String(iSignalStrength);
			break;
			
		case TelephonyManager.NETWORK_TYPE_HSUPA:
			sRet = UmtsSignalStrength2String(iSignalStrength);
			break;
			
		// The literals 0 and 4..7 are the platform's unknown and CDMA-family network types. They
		// have no conversion here, so they are reported as "unknown".
		case 0:
			sRet = "unknown";
			break;
			
		case 4:
			sRet = "unknown";
			break;
			
		case 5:
			sRet = "unknown";
	        break;
			
		case 6:
			sRet = "unknown";
	        break;
		case 7:
			sRet = "unknown";
			break;

		default:
				sRet = "invalid network type";
				break;		
		}
		return sRet;		
	}	
	
	
// ActivityManager

	/**
	 * returns the importance of a running app process as human readable String
	 * @param iImportance value of RunningAppProcessInfo.importance
	 * @return human readable string
	 */
	public static String ActivityManager_RunningAppProcessInfo_Importance2String(int iImportance)
	{
		String sRet;
		
		switch (	iImportance)
		{
		case RunningAppProcessInfo.IMPORTANCE_BACKGROUND:
			sRet = "background";
			break;
		case RunningAppProcessInfo.IMPORTANCE_EMPTY:
			sRet = "empty";
			break;
		case RunningAppProcessInfo.IMPORTANCE_FOREGROUND:
			sRet = "foreground";
			break;
		case RunningAppProcessInfo.IMPORTANCE_PERCEPTIBLE:
			sRet = "perceptible";
			break;
		case RunningAppProcessInfo.IMPORTANCE_VISIBLE:
			sRet = "visible";
			break;
		case RunningAppProcessInfo.IMPORTANCE_SERVICE:
			sRet = "service";
			break;
		// Unlike the sibling methods, an unmatched importance gives "unknown" rather than "invalid
		// value".
		default:
			sRet = "unknown";
			break;
		}
		
		return sRet;	
	}
	
	/**
	 * Maps RunningAppProcessInfo.importanceReasonCode to text. Any unmatched code gives "invalid
	 * value".
	 */
	public static String ActivityManager_RunningAppProcessInfo_ImportanceReasonCode2String(int iImportanceReasonCode)
	{
		String sRet;
		
		switch (	iImportanceReasonCode)
		{
		case RunningAppProcessInfo.REASON_PROVIDER_IN_USE:
			sRet = "provider in use";
			break;
		case RunningAppProcessInfo.REASON_SERVICE_IN_USE:
			sRet = "service in use";
			break;
		case RunningAppProcessInfo.REASON_UNKNOWN:
			sRet = "unknown";
			break;
		default:
			sRet = "invalid value";
			break;
		}
		
		return sRet;	
	}
	
	
	
// signal strength 
	
	/**
	 * returns the signal strength as human readable String 
	 * @param iSignalStrength value of @see TelephonyManager.getGsmSignalStrength() 
	 * @return human readable string
	 */
	public static String GsmSignalStrength2String(int iSignalStrength)
	{
		String sRet;
		// The input is an ASU level: 0..31 is valid and 99 means not known. Anything else,
		// negatives included, is "value out of range".
		if (iSignalStrength == 99)
			sRet = "unknown";
		else if (iSignalStrength == 0)
			sRet = "-113 dBm or less";
		else if (iSignalStrength == 31)
			sRet = " -51 dBm or greater";
		else if (iSignalStrength > 0 && iSignalStrength < 31 )
		{
			// Each ASU step is 2 dB above -113, e.g. ASU 15 gives 2*15-113 = -83.
			int idBm = (2*iSignalStrength)-113;
			// "% 4d" pads to width 4 and prints a space instead of a sign for non-negatives, so
			// -83 becomes " -83".
			String sSigStrength = String.format("% 4d", idBm);
			sRet = sSigStrength + " dBm"; 
		}
		else
			sRet = "value out of range";
			
		return sRet;		
	}
	
	
	/**
	 * returns the UMTS signal strength as human readable String 
	 * @param iSignalStrength UMTS signal strength value (-5..91, 99 = unknown)
	 * @return human readable string
	 */
	public static String UmtsSignalStrength2String(int iSignalStrength)
	{
		String sRet;
		// The input is a UMTS level from -5 to 91, with 99 meaning not known. Both ends are
		// open-ended bounds.
		if (iSignalStrength == 99)
			sRet = "unknown";
		else if (iSignalStrength == -5)
			sRet = "-120dBm or less";
		else if (iSignalStrength == 91)
			sRet = "-25dBm or greater";
		else if (iSignalStrength  > -5 && iSignalStrength < 91 )
		{
			// The level maps to dBm as level-115, and ".5" is appended to the text. For example,
			// level 20 gives -95 and prints " -95.5 dBm". Inside the open range the result always
			// lies between -119 and -25, so it is always negative.
			int idBm = iSignalStrength -115;
			String sSigStrength = String.format("% 4d", idBm);
			sRet = sSigStrength + ".5 dBm"; 			
		}
		else
			sRet = "value out of range";
			
		return sRet;		
	}	
	
	
	/**
	 * Maps the GSM bit error rate class 0..7 to its percentage band. Anything else is "value out
	 * of range".
	 */
	public static String GsmBER2String(int iBER)
	{
		String sRet;
		switch(iBER)
		{
		// Each band doubles the last. The "assumed" value is the geometric mean of the bounds,
		// e.g. sqrt(0.2*0.4) = 0.28. The open ends use a factor of sqrt(2): 0.2/1.41 = 0.14 and
		// 12.8*1.41 = 18.10.
		case 0:
			sRet = "BER < 0.2% (assumed: 0.14%)";
			break;
		case 1:
			sRet = "0.2% < BER < 0.4% (assumed: 0.28%)";
			break;
		case 2:
			sRet = "0.4% < BER < 0.8% (assumed: 0.57%)";
			break;
		case 3:
			sRet = "0.8% < BER < 1.6% (assumed: 1.13%)";
			break;
		case 4:	
			sRet = "1.6% < BER < 3.2% (assumed: 2.26%)";
			break;
		case 5:
			sRet = "3.2% < BER < 6.4% (assumed: 4.53%)";
			break;
		case 6:
			sRet = "6.4% < BER < 12.8% (assumed: 9.05%)";
			break;
		case 7:
			sRet = "12.8% < BER (assumed: 18.10%)";
			break;
		default:
			sRet = "value out of range";
			break;
		}
		return sRet;		
	}
	
	
	/**
	 * returns the service state as human readable String 
	 * @param iServiceState value of @see ServiceState.getState() 
	 * @return human readable string
	 */
	public static String ServiceState2String(int iServiceState)
	{
		String sRet;
		switch (iServiceState)
		{
		// The literals 0..3 follow the order of the ServiceState STATE_* constants: in service,
		// out of service, emergency only, power off. Unmatched values give "unknown".
		case 0:
			sRet = "in service";
			break;
		case 1:
			sRet = "out of service";
			break;
		case 2:
			sRet = "emergency only";
			break;
		case 3:
			sRet = "power off";
            break;
			
		default:
			sRet = "unknown";
			break;
		}
		return sRet;		
	}	
	
// END TELEPHONY MANAGER	
	
// NETWORK
	
	public static String NetworkType2String(int iNetworktype)
	{
		String sRet;
		switch (iNetworktype)
		{
		case TelephonyManager.NETWORK_TYPE_1xRTT:
			sRet = "1xRTT";
			break;
		case TelephonyManager.NETWORK_TYPE_UMTS:
			sRet = "UMTS";
			break;
		case TelephonyManager.NETWORK_TYPE_CDMA:
			sRet = "CDMA";
			break;
		case TelephonyManager.NETWORK_TYPE_EDGE:
			sRet = "EDGE";
			break;
		case TelephonyManager.NETWORK_TYPE_EVDO_0:
			sRet = "EVDO 0";
			break;
		case TelephonyManager.NETWORK_TYPE_EVDO_A:
			sRet = "EVDO A";
			break;
		case TelephonyManager.NETWORK_TYPE_GPRS:
			sRet = "GPRS";
			break;
		case TelephonyManager.NETWORK_TYPE_HSDPA:
			sRet = "HSDPA";
			break;
		case TelephonyManager.NETWORK_TYPE_HSPA:
			sRet = "HSPA";
			break;
		case TelephonyManager.NETWORK_TYPE_HSUPA:
			sRet = "HSUPA";
			break;
		case TelephonyManager.NETWORK_TYPE_UNKNOWN:
			sRet = "unknown";
			break;
		case TelephonyManager.NETWORK_TYPE_IDEN:
			sRet = "IDEN";
			break;
		case TelephonyManager.NETWORK_TYPE_EVDO_B:
			sRet = "EVDO B";
			break;
		case TelephonyManager.NETWORK_TYPE_LTE:
			sRet = "LTE";
			break;
		case TelephonyManager.NETWORK_TYPE_EHRPD:
			sRet = "eHRPD";
			break;
		default:
			sRet = "invalid network type";
			break;
		
		}
		return sRet;		
	}
	
// END NETWORK	
	
// LOCATION	
	public static String LocationStatus2String(int iLocationStatus)
	{
		String sRet;
		switch (iLocationStatus)
		{
		case LocationProvider.OUT_OF_SERVICE:
			sRet = "out of service";
			break;
		case LocationProvider.TEMPORARILY_UNAVAILABLE:
			sRet = "temporarily unavailable";
			break;
		case LocationProvider.AVAILABLE:
			sRet = "available";
			break;
		default:
			sRet = "invalid location status";
			break;			
		}
		
		return sRet;		
	}
	
// GPS	
	
	public static String GpsStatusEvent2String(int iGpsStatusEvent)
	{
		String sRet;
		switch (iGpsStatusEvent)
		{
		case GpsStatus.GPS_EVENT_FIRST_FIX:
			sRet = "GPS first fix";
			break;
		case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
			sRet = "GPS satellite status";
			break;
		case GpsStatus.GPS_EVENT_STARTED:
			sRet = "GPS started";
			break;
		case GpsStatus.GPS_EVENT_STOPPED:
			sRet = "GPS stopped";
			break;
		default:
			sRet = "invalid GPS status event";
			break;
		}		
		return sRet;		
	}	
	
	public static String SensorType2String(int _type) {
		String s;
	    switch (_type) {
        case 1:
        	s = "TYPE_ACCELEROMETER"; break;
        case 2: 
        	s = "TYPE_MAGNETIC_FIELD"; break;
        case 3: 
        	s = "TYPE_ORIENTATION"; break;
        case 4: 
        	s = "TYPE_GYROSCOPE"; break;
        case 5: 
        	s = "TYPE_LIGHT"; break;
        case 6: 
        	s = "TYPE_PRESSURE"; break;
        case 7: 
        	s = "TYPE_TEMPERATURE"; break;
        case 8: 
        	s = "TYPE_PROXIMITY"; break;
        default:
        	// An unlisted sensor type prints as its number, e.g. 9 gives "TYPE 9".
        	s = "TYPE " + ((Integer)_type).toString();
        }
	    return s;
	}

	
//END GPS
}
