/*
 * Builds the plain text pieces of server messages as nested name{...} groups with #-separated
 * fields, appending to a caller's StringBuilder or returning a String. It pulls the device,
 * operator and config values from Build, TelephonyManager and TMCoreMediator. The methods that
 * probe the system catch failures so that a message always stays well formed. exceptionToString
 * masks braces so that free text cannot open or close groups.
 */
package com.tm.util;

import android.content.Context;
import android.location.Location;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Debug;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.tm.location.LocationEntry;
import com.tm.monitoring.TMConfiguration;
import com.tm.monitoring.TMCoreMediator;

import java.util.Date;

/**
 * Writers of the plain text parts of the server messages, in the nested name{v#v} form.
 */
public class MessageWriter {

	private static final String TAG = "RO.MessageWriter";

	/**
	 * Header that leads every report: h{v{1}t{time}app{versionCode#plus}dev{manufacturer#model#sdk}},
	 * the time as hex with its zone offset. The detailed header also has the Android release, the
	 * network and SIM operator with the roaming flag, and the ids of config and task definition;
	 * it goes only into encoded messages, the plain fallback gets the short one.
	 * 
	 * @param _bDetailed
	 *            true for the detailed header
	 * @param _dtCreated
	 *            creation time of the message
	 */
	public static String getMessageHeader(boolean _bDetailed, Date _dtCreated) {
		final StringBuilder sb = new StringBuilder();
		// The outer h group stays open until the final append below; every branch must reach that
		// closing brace.
		sb.append("h{v{1}");
		sb.append("t{").append(Tools.dateToHex(_dtCreated)).append('}');
		// Requires the core configuration to exist already; a failure here is not caught and
		// escapes to the caller.
		final TMConfiguration config = TMCoreMediator.getTMConfiguration();
		sb.append("app{").append(config.getAppVersionCode()).append('#').append(config.isTMPlus() ? 1 : 0).append('}');
		sb.append("dev{").append(Build.MANUFACTURER).append('#').append(Build.MODEL).append('#').append(Build.VERSION.SDK_INT).append('}');
		if (_bDetailed) {
			sb.append("os{").append(Build.VERSION.RELEASE).append('}');
			try {
				// Only the operator part is guarded, so a telephony failure drops op{...} but
				// still writes cfg{...} and closes the header.
				final TelephonyManager tm = (TelephonyManager) TMCoreMediator.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
				sb.append("op{").append(tm.getNetworkOperator()).append('#').append(tm.getSimOperator()).append('#')
						.append(tm.isNetworkRoaming() ? 1 : 0).append('}');
			} catch (Exception e) {
				LOG.stackTrace(TAG, e);
			}
			sb.append("cfg{").append(TMCoreMediator.getConfigId()).append('#').append(TMCoreMediator.getTaskdef()).append('}');
		}
		sb.append('}');
		return sb.toString();
	}

	/**
	 * Appends the environment of a measurement: tag{t{now}SI{..}l{..}nw{operator#networkType#roaming}
	 * c{cell}ws{wifiState}wi{ssid#bssid#rssi#linkSpeed}}. Signal, location and wifi are left out
	 * when not given.
	 */
	public static void dumpEnvironmentInfo(StringBuilder _sb, String _tag, SignalStrength _signal, Date _signalTs,
			Location _loc, WifiManager _wifiMan) {
		// The opening tag is written before the try, so the finally clause always has a matching
		// brace to close.
		_sb.append(_tag).append('{');
		try {
			_sb.append("t{").append(Tools.timeToHex(System.currentTimeMillis())).append('}');
			if (_signal != null) {
				appendSignalStrength(_sb, "SI", _signal, _signalTs);
			}
			if (_loc != null) {
				// LocationEntry appends its own group straight into the same builder.
				new LocationEntry(_loc, null).toServerMesssage(_sb);
			}
			final Context ctx = TMCoreMediator.getAppContext();
			final TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
			// Without a TelephonyManager, both nw{...} and c{...} are left out entirely.
			if (tm != null) {
				_sb.append("nw{").append(tm.getNetworkOperator()).append('#').append(ToolsApi.getNetworkType(ctx)).append('#')
						.append(tm.isNetworkRoaming() ? 1 : 0).append('}');
				final String cell = ToolsApi2String.CellLocation2ServerStringS(tm.getCellLocation());
				_sb.append("c{").append(cell).append('}');
			}
			if (_wifiMan != null) {
				_sb.append("ws{").append(_wifiMan.getWifiState()).append('}');
				final WifiInfo info = _wifiMan.getConnectionInfo();
				// A null connection info leaves only the ws state, with no wi group.
				if (info != null) {
					_sb.append("wi{").append(info.getSSID()).append('#').append(info.getBSSID()).append('#')
							.append(info.getRssi()).append('#').append(info.getLinkSpeed()).append('}');
				}
			}
		} catch (Exception e) {
			LOG.stackTrace(TAG, e);
		} finally {
			// the tag is closed even if a part failed
			_sb.append('}');
		}
	}

	/**
	 * Text of an exception for b{exception{..}}: tag#message#exception|frame|frame..., with the
	 * braces turned into parentheses so the text cannot break the message structure.
	 */
	public static String exceptionToString(String _tag, Exception _e, String _msg) {
		final StringBuilder sb = new StringBuilder();
		sb.append(_tag).append('#');
		// A null message leaves an empty field between the two # signs, so the field positions
		// stay fixed.
		if (_msg != null) {
			sb.append(_msg);
		}
		sb.append('#').append(_e.toString());
		for (StackTraceElement element : _e.getStackTrace()) {
			sb.append('|').append(element.toString());
		}
		// Only the direct cause's text is added, without its stack frames.
		if (_e.getCause() != null) {
			sb.append("#cause:").append(_e.getCause().toString());
		}
		// Example: an exception text "Map{a=1}" is sent as "Map(a=1)".
		return sb.toString().replace('{', '(').replace('}', ')');
	}

	/**
	 * Appends prefix + mem{usedJavaHeap#maxJavaHeap#nativeHeap}, all in kB.
	 */
	public static void appendCurrentMemoryConsumption(StringBuilder _sb, String _prefix) {
		final Runtime rt = Runtime.getRuntime();
		_sb.append(_prefix).append("mem{");
		// Used Java heap is the allocated heap minus its free part, not the heap limit.
		_sb.append((rt.totalMemory() - rt.freeMemory()) / 1024).append('#');
		_sb.append(rt.maxMemory() / 1024).append('#');
		// Bytes currently allocated in the native heap, reported as whole kB.
		_sb.append(Debug.getNativeHeapAllocatedSize() / 1024).append('}');
	}

	/**
	 * Appends tag{time#isGsm#gsm#ber#cdmaDbm#cdmaEcio#evdoDbm#evdoEcio#evdoSnr#level}, the time
	 * being the one of the signal strength reading.
	 */
	public static void appendSignalStrength(StringBuilder _sb, String _tag, SignalStrength _signal, Date _ts) {
		_sb.append(_tag).append('{');
		_sb.append(Tools.dateToHex(_ts)).append('#');
		_sb.append(_signal.isGsm() ? 1 : 0).append('#');
		_sb.append(_signal.getGsmSignalStrength()).append('#');
		_sb.append(_signal.getGsmBitErrorRate()).append('#');
		_sb.append(_signal.getCdmaDbm()).append('#');
		_sb.append(_signal.getCdmaEcio()).append('#');
		_sb.append(_signal.getEvdoDbm()).append('#');
		_sb.append(_signal.getEvdoEcio()).append('#');
		_sb.append(_signal.getEvdoSnr()).append('#');
		_sb.append(_signal.getLevel());
		_sb.append('}');
	}

	/**
	 * Compact signal entry of a handover: secs#gsm#cdmaDbm#evdoDbm, secs being the time of the
	 * reading since call start. Nothing is appended without a reading.
	 */
	public static void appendSignalStrength2(StringBuilder _sb, SignalStrength _signal, int _secsSinceCallStart) {
		// No leading separator is written; the caller must put the separators between entries.
		if (_signal != null) {
			_sb.append(_secsSinceCallStart).append('#');
			_sb.append(_signal.getGsmSignalStrength()).append('#');
			_sb.append(_signal.getCdmaDbm()).append('#');
			_sb.append(_signal.getEvdoDbm());
		}
	}
}
