/*
 * Static helpers shared across the monitoring code: lenient JSON field readers with fallback
 * defaults, parsing of semicolon-separated target specs into STTarget objects, duration,
 * time-span, byte-size and traffic-limit formatting, and hex encodings of timestamps and sizes. It
 * also holds a CRC16 check, a CRC64 whose polynomial and seed drive a bit-level scrambler plus an
 * equivalent table-driven one, and packing of coordinates into one long. The two scramblers and
 * getCRC64/getLongCRC64 all depend on the static tables and constants at the bottom, which the
 * static block fills once at class load. Nothing else is shared, and every method is static.
 */
package com.tm.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.tm.monitoring.STTarget;
import com.tm.monitoring.TMCoreMediator;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Formatter;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Tools {

	/**
	 * Aggregation interval
	 */
	public enum Aggregation_Interval {

		Month, Day;
	}

	public enum DayOfWeek {

		Sun, Mo, Tue, Wed, Thu, Fri, Sat;
	}

	public enum Format {
		INTEGER,
		DECIMAL;
	}

	/**
	 * The declaration order B, KB, MB, GB matters: getTraffic_Limit_Unit steps to the next larger
	 * unit through ordinal() + 1, so reordering or inserting values changes its results.
	 */
	public enum Unit {
		B, KB, MB, GB;
	}

	protected static final String TAG = "RO.Tools";

	/**
	 * Turns each entry of the form "type;target;period;csm" into an STTarget at the same index.
	 * The result keeps the input length, so entries without a usable target leave a null slot.
	 * Null or empty input yields a one-element array holding a default STTarget.
	 */
	public static STTarget[] getSTTargets(String[] aTargetArr) {
		STTarget[] staTargetArr;
		if ((aTargetArr != null) && (aTargetArr.length != 0)) {
			staTargetArr = new STTarget[aTargetArr.length];

			for (int i = 0; i < aTargetArr.length; i++) {
				// An entry with no ';' gives one field, so strTarget stays null and that slot is
				// left null.
				String[] subStr = aTargetArr[i].split(";");
				if ((subStr != null) && (subStr.length > 0)) {
					int nType = 0;
					int nPeriod = 0;
					String strTarget = null;
					String strCSM = null;
					int nModel = subStr.length;
					try {
						if (nModel > 1) {
							try {
								// A non-numeric type keeps 0, and the target is still read.
								nType = Integer.parseInt(subStr[0]);
							} catch (Exception ex) {
								// keep the default type
							}
							strTarget = subStr[1];
						}
						try {
							// A missing, empty or non-numeric period falls back to 0 rather than
							// failing the entry.
							if ((nModel > 2) && (subStr[2] != null) && (subStr[2].length() > 0)) {
								nPeriod = Integer.parseInt(subStr[2]);
							} else {
								nPeriod = 0;
							}
						} catch (Exception ex) {
							nPeriod = 0;
						}
						if (nModel > 3) {
							strCSM = subStr[3];
						}
						if ((strTarget != null) && (strTarget.length() > 0)) {
							staTargetArr[i] = new STTarget(nType, strTarget, nPeriod, strCSM);
						}
					} catch (Exception ex) {
						// A failure in one entry is reported to the mediator, leaves its slot
						// null, and the loop goes on with the next entry.
						TMCoreMediator.getInstance().onException(ex);
					}
				}
			}
		} else {
			staTargetArr = new STTarget[1];
			staTargetArr[0] = new STTarget();
		}
		return staTargetArr;
	}

	/**
	 * Returns a new array copied from the JSON array under _key. If the key is missing or the
	 * object is null, the caller's default is returned. If any element fails to convert, the whole
	 * default is returned, never a partly filled array.
	 */
	public static String[] getStringArray(JSONObject _aJSONObj, String _key, String[] _defaultVal) {
		String[] defaultVal = _defaultVal;
		if (_aJSONObj != null) {
			try {
				if (_aJSONObj.has(_key)) {
					JSONArray JA_Tmp = _aJSONObj.getJSONArray(_key);
					defaultVal = new String[JA_Tmp.length()];
					for (int i = 0; i < defaultVal.length; i++) {
						String act = JA_Tmp.getString(i);
						defaultVal[i] = act;
					}
				}
			} catch (Exception e) {
				defaultVal = _defaultVal;
			}
		}
		return defaultVal;
	}

	/**
	 * Like the other getters below, falls back to the default when the object is null, the key is
	 * absent, or the JSONObject getter throws because the value cannot be converted.
	 */
	public static String getString(JSONObject _aJSONObj, String _key, String _defaultVal) {
		String defaultVal = _defaultVal;
		if ((_aJSONObj != null) && _aJSONObj.has(_key)) {
			try {
				String a = _aJSONObj.getString(_key);
				defaultVal = a;
			} catch (Exception e) {
				defaultVal = _defaultVal;
			}
		}
		return defaultVal;
	}

	public static boolean getBoolean(JSONObject _aJSONObj, String _key, boolean _defaultVal) {
		boolean defaultVal = _defaultVal;
		if ((_aJSONObj != null) && _aJSONObj.has(_key)) {
			try {
				boolean a = _aJSONObj.getBoolean(_key);
				defaultVal = a;
			} catch (Exception e) {
				defaultVal = _defaultVal;
			}
		}
		return defaultVal;
	}

	public static double getDouble(JSONObject _aJSONObj, String _key, double _defaultVal) {
		double defaultVal = _defaultVal;
		if ((_aJSONObj != null) && _aJSONObj.has(_key)) {
			try {
				double a = _aJSONObj.getDouble(_key);
				defaultVal = a;
			} catch (Exception e) {
				defaultVal = _defaultVal;
			}
		}
		return defaultVal;
	}

	public static long getLong(JSONObject _aJSONObj, String _key, long _defaultVal) {
		long defaultVal = _defaultVal;
		if ((_aJSONObj != null) && _aJSONObj.has(_key)) {
			try {
				long a = _aJSONObj.getLong(_key);
				defaultVal = a;
			} catch (Exception e) {
				defaultVal = _defaultVal;
			}
		}
		return defaultVal;
	}

	public static int getInt(JSONObject _aJSONObj, String _key, final int _nDefaultVal) {
		int nDefaultVal = _nDefaultVal;
		if ((_aJSONObj != null) && _aJSONObj.has(_key)) {
			try {
				int nTmpVal = _aJSONObj.getInt(_key);
				nDefaultVal = nTmpVal;
			} catch (Exception e) {
				nDefaultVal = _nDefaultVal;
			}
		}
		return nDefaultVal;
	}

	/**
	 * Rounds a value up to a billing-style duration: at least firstMin, and beyond that whole
	 * steps of nextMin. Example: value 70, firstMin 60, nextMin 30 gives rest 10, so 70 + 20 = 90.
	 * Both minimums are clamped to 1 so the modulo never divides by zero.
	 */
	public static int duration(int _value, int _firstMin, int _nextMin) {
		int firstMin = Math.max(_firstMin, 1);
		int nextMin = Math.max(_nextMin, 1);

		int retval = firstMin;

		if (_value > firstMin) {
			retval = _value;
			int rest = (_value - firstMin) % nextMin;
			if (rest > 0) {
				retval += nextMin - rest;
			}
		}

		return retval;
	}

	/**
	 * Formats seconds as [HH:]MM:SS, with the hour field only when at least one hour is present.
	 * Example: 3725 gives "01:02:05" and 125 gives "02:05". Fractions of a second are dropped by
	 * floor.
	 */
	public static String formattedDuration(double _dblTime) {
		String strLabel = "";

		int nHours = (int) Math.floor(_dblTime / 3600);
		int nMins = (int) Math.floor((_dblTime % 3600) / 60);
		int nSecs = (int) Math.floor(((_dblTime % 3600) % 60));

		if (nHours > 0) {
			strLabel += get2Dec(nHours) + ":";
		}
		if (nMins <= 0)
			strLabel += "00:";
		else
			strLabel += get2Dec(nMins) + ":";

		if (nSecs <= 0)
			strLabel += "00";
		else
			strLabel += get2Dec(nSecs);
		return strLabel;
	}

	/**
	 * Zero-pads values below 10 to two digits; larger values, such as hours of 100 or more, are
	 * printed in full.
	 */
	private static String get2Dec(int nValue) {
		if (nValue < 10)
			return new String("0" + nValue);
		else
			return nValue + "";
	}

	/**
	 * Hashes the key with SHA-1 and returns the bytes of the string ByteBuilder.asHex makes from
	 * the 20-byte digest, encoded in the default charset. Any exception yields an empty array.
	 */
	public static byte[] randomKey(byte[] aKey) {
		byte[] digestRet;
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-1");
			digest.update(aKey);
			byte[] digestByte = digest.digest();
			String calKey = ByteBuilder.asHex(digestByte);
			digestRet = calKey.getBytes();
		} catch (Exception e) {
			digestRet = new byte[0];
		}
		return digestRet;
	}

	/**
	 * Returns the UTC millisecond timestamp of local midnight for the day containing _ts. The zone
	 * offset is added so the modulo truncates in local time, then removed again. The offset is
	 * taken at _ts itself, not at midnight.
	 */
	public static long currentDayTs(final long _ts) {
		long value = _ts;
		TimeZone tz = TimeZone.getDefault();
		int offset = tz.getOffset(_ts);
		value += offset;
		// truncate to the start of the local day
		value -= value % 86400000L;
		return value - offset;
	}

	/**
	 * Encodes a timestamp as "<millis in hex>#<offset in hex>". Integer.toHexString prints a
	 * negative offset as eight two's-complement digits, for example -3600000 becomes "ffc91380".
	 */
	public static String timeToHex(final long _ts, final int _offset) {
		return new StringBuilder()
				.append(Long.toHexString(_ts))
				.append("#")
				.append(Integer.toHexString(_offset))
				.toString();
	}

	/**
	 * Same encoding, with the offset of the default time zone at _ts.
	 */
	public static String timeToHex(final long _ts) {
		TimeZone tz = TimeZone.getDefault();
		int offset = tz.getOffset(_ts);
		return new StringBuilder()
				.append(Long.toHexString(_ts))
				.append("#")
				.append(Integer.toHexString(offset))
				.toString();
	}

	/**
	 * Returns the literal text "null" for a null date. Otherwise the date is wrapped in a calendar
	 * in the default zone and encoded by the Calendar overload.
	 */
	public static String dateToHex(final Date _dtTimeStamp) {
		String strRet = "null";
		if (_dtTimeStamp == null) {
			return strRet;
		}
		Calendar cal = new GregorianCalendar();
		cal.setTime(_dtTimeStamp);
		strRet = dateToHex(cal);
		return strRet;
	}

	/**
	 * Uses the calendar's own zone, so a calendar set to another zone encodes that zone's offset
	 * rather than the device default.
	 */
	public static String dateToHex(final Calendar _cal) {

		String strRet = "null";
		if (_cal == null) {
			return strRet;
		}
		long timeMillis = _cal.getTimeInMillis();

		strRet = new StringBuilder()
				.append(Long.toHexString(timeMillis))
				.append("#")
				.append(Integer.toHexString(_cal.getTimeZone().getOffset(timeMillis)))
				.toString();
		return strRet;
	}

	/**
	 * Renders a span as [d.][hh:][mm:]s[.mmm], printing each larger field only once a non-zero one
	 * has appeared. Example: 90061001 ms gives days 1, hours 1, minutes 1, secs 1, msecs 1, so
	 * "1.01:01:01.001" with millis. 65000 gives "01:05", and 5000 gives just "5".
	 */
	public static String timeSpanToString(final long _millis, final boolean _bAppendMillis) {
		String res = "";
		long secs = _millis / 1000;
		int msecs = (int) (_millis - 1000l * secs);

		int hours = 0;
		int minutes = 0;
		int days = 0;

		days = (int) (secs / (3600 * 24));
		if (days != 0) {
			secs -= days * 24L * 3600L;
		}

		hours = (int) (secs / 3600);
		if (hours != 0) {
			secs -= hours * 3600;
		}

		minutes = (int) (secs / 60);
		if (minutes != 0) {
			secs -= minutes * 60;
		}
		boolean bStarted = false;

		if (days != 0) {
			bStarted = true;
			res += days + ".";
		}

		if (bStarted || hours != 0) {
			if (hours < 10) {
				res += "0" + hours + ":";
			} else {
				res += hours + ":";
			}
			bStarted = true;
		}

		if (bStarted || minutes != 0) {
			if (minutes < 10) {
				res += "0" + minutes + ":";
			} else {
				res += minutes + ":";
			}
			bStarted = true;
		}

		// Seconds are zero-padded only when a larger field precedes them, so a bare seconds value
		// stays unpadded.
		if ((secs < 10) && bStarted) {
			res += "0" + secs;
		} else {
			res += secs;
		}

		if (_bAppendMillis) {
			// The US symbols and "000" pattern always give three ASCII digits, for example 7
			// becomes "007".
			DecimalFormat tmpF = new DecimalFormat("000", new DecimalFormatSymbols(Locale.US));
			res += "." + tmpF.format(msecs);
		}

		return res;
	}

	/**
	 * Merges two lists without duplicates. The longer list (the first on a tie) keeps its order
	 * first, and elements of the other list not already present are appended. Both lists null
	 * gives null. With exactly one null, the other is deduplicated through removeDuplicates, which
	 * alters that argument.
	 */
	public static <T> List<T> joinLists(List<T> _l1, List<T> _l2) {
		List<T> newList = null;

		if ((_l1 == null) && (_l2 == null)) {
			newList = null;
		} else if (_l1 == null) {
			newList = Tools.removeDuplicates(_l2);
		} else if (_l2 == null) {
			newList = Tools.removeDuplicates(_l1);
		} else {
			// Copying into a fresh ArrayList here keeps both arguments unchanged when both are
			// non-null.
			List<T> newList2 = new ArrayList<T>();
			List<T> auxList = null;
			if (_l1.size() >= _l2.size()) {
				newList2.addAll(_l1);
				auxList = _l2;
			} else {
				newList2.addAll(_l2);
				auxList = _l1;
			}
			newList = Tools.removeDuplicates(newList2);
			for (T x : auxList) {
				if (!newList.contains(x)) {
					newList.add(x);
				}
			}
		}
		return newList;
	}

	/**
	 * Keeps only the first occurrence of each element, comparing with equals; each pass calls
	 * lastIndexOf, so the cost grows quadratically. Null input returns null.
	 */
	public static <T> List<T> removeDuplicates(List<T> _obj) {
		if (_obj != null) {
			// subList covering the whole list is a view, so the removals go straight into the
			// caller's list and the returned list is backed by it. A list that does not support
			// remove throws here.
			List<T> _objNew = _obj.subList(0, _obj.size());

			T o;
			for (int idx = 0; idx < _objNew.size();) {
				o = _objNew.get(idx);
				int idxLast;
				// Removes later copies from the end until the last index of o is its first one,
				// then moves on.
				while ((idxLast = _objNew.lastIndexOf(o)) != idx) {
					_objNew.remove(idxLast);
				}
				idx++;
			}
			return _objNew;
		}
		return null;
	}

	/**
	 * Opens the platform chooser with a prefilled support e-mail listing build fingerprint,
	 * device, OS and app version, for the user to send.
	 */
	public static void sendEmail(Context _ctx) {
		PackageManager packageManager = _ctx.getPackageManager();
		String version = "";
		try {
			// If the package lookup fails, the version stays empty and the subject shows "(v)".
			PackageInfo pi = packageManager.getPackageInfo(_ctx.getPackageName(), 0);
			version = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		Intent i = new Intent(Intent.ACTION_SEND);
		i.setType("message/rfc822");

		i.putExtra(Intent.EXTRA_EMAIL, new String[] {
				"support@vendor.example"
		});
		// The subject text depends on the isTMPlus flag of the shared configuration.
		if (TMCoreMediator.getTMConfiguration().isTMPlus()) {
			i.putExtra(Intent.EXTRA_SUBJECT, "Traffic Monitor Plus for Android (v" + version + ")");
		} else {
			i.putExtra(Intent.EXTRA_SUBJECT, "Traffic Monitor for Android (v" + version + ")");
		}

		StringBuilder sb = new StringBuilder(1000);
		sb.append("The following information may help our support team in answering your questions:\r\n");
		sb.append("  " + Build.FINGERPRINT + "\r\n");
		sb.append("  product=" + Build.PRODUCT);
		sb.append(", device=" + Build.DEVICE);
		sb.append(", display=" + Build.DISPLAY);
		sb.append(", id=" + Build.ID);
		sb.append(", radio=" + Build.RADIO + "\r\n");
		sb.append("  " + Build.MANUFACTURER + " " + Build.MODEL + "\r\n");
		sb.append("  v" + version + "\r\n");
		sb.append("  os=" + Build.VERSION.RELEASE + " (" + Build.VERSION.SDK_INT + ")");
		sb.append(", brand=" + Build.BRAND + "\r\n");
		sb.append("  ");
		sb.append("\r\nPlease type your comments here:\r\n\r\n");
		i.putExtra(Intent.EXTRA_TEXT, sb.toString());
		_ctx.startActivity(Intent.createChooser(i, "Select email application."));
	}

	/**
	 * Formats with a thousands separator and no decimals; this formatter uses the default locale's
	 * symbols, unlike the US-fixed ones below.
	 */
	public static String ToNumberString(final int _number) {
		String res = "";
		res = theDecimalFormatIntegerThousandSep.format(_number);
		return res;
	}

	/**
	 * Doubles are rounded to an integer by DecimalFormat's default half-even rule, for example
	 * 1234.5 becomes "1,234".
	 */
	public static String ToNumberString(final double _number) {
		String res = "";
		res = theDecimalFormatIntegerThousandSep.format(_number);
		return res;
	}

	public static String ToDataUnitString(final double _dataBytes) {
		return ToDataUnitString(_dataBytes, Format.DECIMAL);
	}

	/**
	 * Picks the largest binary unit below the absolute value, so negative sizes scale the same
	 * way. Example: 1536 falls in the KB band and gives 1.5 formatted by _format, then _spaceTxt,
	 * then "KB".
	 */
	public static String ToDataUnitString(final double _dataBytes, final DecimalFormat _format, final String _spaceTxt) {
		String res = null;

		final double dDataBytesAbs = Math.abs(_dataBytes);
		double dDataBytes;
		Unit myUnit;
		if (dDataBytesAbs < 1024) {
			dDataBytes = _dataBytes;
			myUnit = Unit.B;
		} else if (dDataBytesAbs < 1048576) {
			dDataBytes = _dataBytes / 1024.0;
			myUnit = Unit.KB;
		} else if (dDataBytesAbs < 1073741824) {
			dDataBytes = _dataBytes / 1048576.0;
			myUnit = Unit.MB;
		} else {
			dDataBytes = _dataBytes / 1073741824.0;
			myUnit = Unit.GB;
		}

		res = new StringBuilder()
				.append(_format.format(dDataBytes))
				.append(_spaceTxt)
				.append(myUnit.name())
				.toString();
		return res;
	}

	/**
	 * DECIMAL prints up to two fraction digits ("#####.##"). INTEGER prints whole numbers, except
	 * that scaled values under 10 in KB, MB or GB keep one digit. Example: 1536 gives "1.5 KB"
	 * both ways, and 20480 gives "20 KB".
	 */
	public static String ToDataUnitString(final double _dataBytes, final Format _myFormat) {
		String res = null;

		final double dDataBytesAbs = Math.abs(_dataBytes);
		double dDataBytes;
		Unit myUnit;
		boolean dbOnlyInteger = false;
		if (dDataBytesAbs < 1024) {
			dDataBytes = _dataBytes;
			myUnit = Unit.B;
			dbOnlyInteger = true;
		} else if (dDataBytesAbs < 1048576) {
			dDataBytes = _dataBytes / 1024.0;
			myUnit = Unit.KB;
		} else if (dDataBytesAbs < 1073741824) {
			dDataBytes = _dataBytes / 1048576.0;
			myUnit = Unit.MB;
		} else {
			dDataBytes = _dataBytes / 1073741824.0;
			myUnit = Unit.GB;
		}
		if (_myFormat == Format.DECIMAL) {
			res = theDecimalFormat.format(dDataBytes);
		} else {
			if (!dbOnlyInteger && dDataBytes < 10) {
				res = theDecimalFormatS2.format(dDataBytes);
			} else {
				res = theDecimalFormatS.format(dDataBytes);
			}
		}
		res = new StringBuilder()
				.append(res)
				.append(" ")
				.append(myUnit.name())
				.toString();
		return res;
	}

	/**
	 * Appends _val as 4, 8 or 16 lowercase hex digits to the formatter and returns the flag
	 * shifted left by two with a 2-bit size code (1, 2, 3) in the low bits. Zero writes nothing
	 * and adds code 0; negative values are written as Long.MAX_VALUE. Example: flag 1, value 300
	 * gives flag 5 and "012c".
	 */
	public static byte writeString(Formatter _fmValues, long _val, byte _bFlag) {
		byte bFlag = _bFlag;
		long val = _val;
		if (val < 0) {
			val = Long.MAX_VALUE;
		}

		// Because the flag shifts by two each call, one byte can carry the codes of four
		// successive values; older codes fall off the top.
		bFlag = (byte) (bFlag << 2);
		if (val > 0) {
			if (val <= MAX_USHORT) {
				bFlag |= 1;
				_fmValues.format("%04x", val);
			} else if (val <= MAX_UINT) {
				bFlag |= 2;
				_fmValues.format("%08x", val);
			} else {
				bFlag |= 3;
				_fmValues.format("%016x", val);
			}
		}

		return bFlag;
	}

	/**
	 * Scales a byte limit to a whole number for display together with getTraffic_Limit_Unit.
	 * Example: 5242880 is above 9999 but not above 9999*1024, so it becomes 5120 KB. Since 5120 %
	 * 1024 is 0, it becomes 5 and the unit moves up to MB.
	 */
	public static int getTraffic_Limit_Scaled(long _Traffic_Limit) {
		long res = _Traffic_Limit;
		if (_Traffic_Limit > 9999L * 1024 * 1024) {
			res = (int) (_Traffic_Limit / (1024 * 1024 * 1024));
		} else {
			if (_Traffic_Limit > 9999 * 1024) {
				res = (int) (_Traffic_Limit / (1024 * 1024));
			} else if (_Traffic_Limit > 9999) {
				res = (int) (_Traffic_Limit / (1024));
			}
			// This extra division by 1024 and the ordinal step in getTraffic_Limit_Unit must stay
			// in step, or value and unit disagree.
			if (res % 1024 == 0) {
				res /= 1024;
			}
		}
		return (int) res;
	}

	/**
	 * Mirrors the thresholds of getTraffic_Limit_Scaled to choose the unit. Values above 9999 MB
	 * are always GB, which is never stepped up.
	 */
	public static Unit getTraffic_Limit_Unit(long _Traffic_Limit) {
		long temp = _Traffic_Limit;
		Unit res = Unit.B;
		if (_Traffic_Limit > 9999L * 1024 * 1024) {
			res = Unit.GB;
			temp = (int) (_Traffic_Limit / (1024 * 1024 * 1024));
		} else {
			if (_Traffic_Limit > 9999 * 1024) {
				res = Unit.MB;
				temp = (int) (_Traffic_Limit / (1024 * 1024));
			} else if (_Traffic_Limit > 9999) {
				res = Unit.KB;
				temp = (int) (_Traffic_Limit / (1024));
			}
			if (temp % 1024 == 0 && res != Unit.GB) {
				res = Unit.values()[res.ordinal() + 1];
			}
		}
		return res;
	}

	/**
	 * Joins the scaled value and unit with two spaces, for example 5242880 gives "5  MB".
	 */
	public static String getTraffic_Limit(long _Traffic_Limit) {
		Integer value = new Integer(getTraffic_Limit_Scaled(_Traffic_Limit));
		String sUnit = getTraffic_Limit_Unit(_Traffic_Limit).toString();
		return value + "  " + sUnit;
	}

	/**
	 * Inverse of the scaling above: multiplies in long arithmetic, so 5 with MB gives 5242880, and
	 * 5 GB does not overflow. Unit.B returns the value unchanged.
	 */
	public static long getTraffic_Limit(int _Traffic_Limit, Unit _unit) {
		long res = _Traffic_Limit;
		if (_unit == Unit.GB) {
			res *= (1024 * 1024 * 1024);
		} else if (_unit == Unit.MB) {
			res *= (1024 * 1024);
		} else if (_unit == Unit.KB) {
			res *= (1024);
		}
		return res;
	}

	/**
	 * Performs the standard CRC16 CCITT check.
	 * 
	 * @param strBase
	 *            the bytes as a hex string
	 * @return the CRC as a 4-digit hex string
	 */
	public static String getCRC16(final String strBase) {
		int crc = 0xFFFF; // initial value
		int polynomial = 0x1021; // 0001 0000 0010 0001 (0, 5, 12)

		byte[] bytes = hexStringToByteArray(strBase);
		for (int i = 0; i < bytes.length; i++) {
			for (int index = 0; index < 8; index++) {
				// Bits are fed most significant first, and the register is masked to 16 bits only
				// at the end, which is enough since only bit 15 is tested.
				boolean bit = ((bytes[i] >> (7 - index) & 1) == 1);
				boolean c15 = ((crc >> 15 & 1) == 1);
				crc <<= 1;
				if (c15 ^ bit)
					crc ^= polynomial;
			}
		}

		crc &= 0xffff;

		String strCRC = String.format("%04X", crc);
		return strCRC;
	}

	/**
	 * Computes the CRC64 of the buffer.
	 * 
	 * @param _buffer
	 *            the array of bytes
	 * @return the CRC as a 16-digit hex string
	 */
	public static String getCRC64(final byte[] _buffer) {
		// Runs an MSB-first CRC over the whole buffer, with all ones as the start value and no
		// final XOR.
		final int _idxStart = 0;
		final int _length = _buffer.length;
		long acc = CRC64_SEED;
		final int idxEnd = _idxStart + _length;

		for (int i = _idxStart; i < idxEnd; i++) {
			byte bInput = _buffer[i];

			for (int index = 0; index < 8; index++) {
				final boolean bit = ((bInput & 0x80) != 0);
				bInput <<= 1;
				final boolean c63 = ((MASK_MSB64 & acc) != 0);
				acc <<= 1;

				if (c63 ^ bit)
					acc ^= CRC64_POLY;
			}
		}

		// %016x prints the full 64-bit pattern in lowercase, including when the sign bit is set.
		String strCRC = String.format("%016x", acc);
		return strCRC;
	}

	/**
	 * Computes the CRC64 of a string.
	 * 
	 * @param _nEncoding
	 *            0 = hex string, 1 = UTF-8 text, otherwise default charset
	 * @return the CRC as a 16-digit hex string
	 */
	public static String getCRC64(final String strBase, final int _nEncoding) {
		// Encoding 0 expects an even-length hex string, 1 takes the UTF-8 bytes of the text, and
		// any other value uses the platform default charset.
		byte[] _buffer;
		if (_nEncoding == 0) {
			_buffer = hexStringToByteArray(strBase);
		} else if (_nEncoding == 1) {
			try {
				_buffer = strBase.getBytes("utf-8");
			} catch (UnsupportedEncodingException ex) {
				_buffer = strBase.getBytes();
			}
		} else {
			_buffer = strBase.getBytes();
		}
		return getCRC64(_buffer);
	}

	/**
	 * Same CRC as getCRC64 over hex-decoded input, returned as the raw long instead of text. This
	 * form suits passing as the seed of ScrambleBitwise.
	 */
	public static long getLongCRC64(final String _strBase) {
		byte[] _buffer = Tools.hexStringToByteArray(_strBase);
		final int _idxStart = 0;
		final int _length = _buffer.length;
		long acc = CRC64_SEED;
		final int idxEnd = _idxStart + _length;

		for (int i = _idxStart; i < idxEnd; i++) {
			byte bInput = _buffer[i];

			for (int index = 0; index < 8; index++) {
				final boolean bit = ((bInput & 0x80) != 0);
				bInput <<= 1;
				final boolean c63 = ((MASK_MSB64 & acc) != 0);
				acc <<= 1;

				if (c63 ^ bit)
					acc ^= CRC64_POLY;
			}
		}

		return Long.valueOf(acc);
	}

	/**
	 * Expects an even number of hex digits: an odd length reads past the end and throws. The first
	 * character of each pair is the high nibble, for example "1f" becomes 0x1F.
	 */
	public static byte[] hexStringToByteArray(String s) {
		int len = s.length();
		byte[] data = new byte[len / 2];
		for (int i = 0; i < len; i += 2) {
			data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character.digit(s.charAt(i + 1), 16));
		}
		return data;
	}

	/**
	 * Uppercase digit table indexed by nibble value in getHex.
	 */
	static final String HEXES = "0123456789ABCDEF";

	/**
	 * Scramble bitwise.
	 * 
	 * @param strBody
	 *            the data as a hex string
	 * @param strCRC64
	 *            the seed
	 * @return the scrambled data as a hex string
	 */
	public static String ScrambleBitwise(String strBody, long strCRC64) {
		// Hex-decodes the body, XORs it with the keystream from the seed, and returns uppercase
		// hex.
		byte[] buffer;
		buffer = hexStringToByteArray(strBody);

		final int idxStart = 0;
		final int length = buffer.length;
		long seed = strCRC64;

		Tools.ScrambleBitwise(buffer, idxStart, length, seed);

		return getHex(buffer);
	}

	/**
	 * Scramble bitwise.
	 * 
	 * @param _buffer
	 *            the _buffer
	 * @param _idxStart
	 *            the _idx start
	 * @param _length
	 *            the _length
	 * @param _seed
	 *            the _seed
	 */
	public static void ScrambleBitwise(final byte[] _buffer, final int _idxStart, final int _length, final long _seed) {
		// Runs the same shift-and-XOR register as the CRC but with no input bits. Each step emits
		// the register's top bit and feeds back the polynomial when that bit is set, giving one
		// keystream byte per eight steps.
		long acc = _seed;
		final int idxEnd = _idxStart + _length;

		for (int i = _idxStart; i < idxEnd; i++) {
			byte bOutput = 0;

			for (int index = 0; index < 8; index++) {
				final boolean c63 = ((MASK_MSB64 & acc) != 0);

				if (c63) {
					acc = ((acc << 1) ^ CRC64_POLY);
					bOutput = (byte) ((bOutput << 1) | 1);
				} else {
					acc <<= 1;
					bOutput <<= 1;
				}
			}

			// XORing with the keystream makes the operation its own inverse: scrambling the result
			// again with the same seed restores the data.
			_buffer[i] ^= bOutput;
		}
	}

	/**
	 * Emits two uppercase hex digits per byte, high nibble first; null gives null, an empty array
	 * gives "".
	 */
	public static String getHex(byte[] raw) {
		if (raw == null) {
			return null;
		}
		final StringBuilder hex = new StringBuilder(2 * raw.length);
		for (final byte b : raw) {
			hex.append(HEXES.charAt((b & 0xF0) >> 4)).append(HEXES.charAt((b & 0x0F)));
		}
		return hex.toString();
	}

	/**
	 * The CRC register start value, all 64 bits set.
	 */
	private static long CRC64_SEED = 0xffffffffffffffffl;
	private static long CRC64_POLY = 0x42f0e1eba9ea3693l;

	private static long MASK_MSB64 = 0x8000000000000000l;
	/**
	 * Indexed by the register's top byte: TableScrambler holds the register after eight steps
	 * started from that byte alone, and TableScramblerOutput holds the eight bits emitted on the
	 * way.
	 */
	private static long[] TableScrambler = new long[256];
	private static byte[] TableScramblerOutput = new byte[256];
	static {
		for (int idxInput2 = 0; idxInput2 < 256; idxInput2++) {
			long acc = ((long) idxInput2 << 56);
			byte output = 0;
			for (int index = 0; index < 8; index++) {
				output <<= 1;
				if ((MASK_MSB64 & acc) != 0) {
					output |= 1;
					acc = ((acc << 1) ^ CRC64_POLY);
				} else {
					acc <<= 1;
				}
			}
			TableScrambler[idxInput2] = acc;
			TableScramblerOutput[idxInput2] = output;
		}
	}

	/**
	 * Table-driven version of ScrambleBitwise that produces the same bytes for the same seed. In
	 * eight steps the low 56 bits only shift and never reach the top bit, so the feedback depends
	 * only on the top byte. That lets one lookup and XOR replace eight single-bit steps.
	 */
	public static void scrambleTable64(final byte[] _buffer, final int _idxStart, final int _length, final long _seed) {
		long acc = _seed;
		// The end is clamped to the buffer length, so an overlong _length stops at the array's
		// end.
		final int idxEnd = Math.min(_buffer.length, _idxStart + _length);

		for (int i = _idxStart; i < idxEnd; i++) {
			final int index = (int) (acc >> 56) & 0xff;
			acc = ((acc << 8) ^ TableScrambler[index]);
			_buffer[i] ^= TableScramblerOutput[index];
		}
	}

	private static final long MAX_UINT = 4294967295L;
	private static final long MAX_USHORT = 65535;
	/**
	 * Fixed US symbols make the decimal point a '.' whatever the device locale.
	 */
	private static DecimalFormat theDecimalFormat = new DecimalFormat("#####.##", new DecimalFormatSymbols(Locale.US));
	private static DecimalFormat theDecimalFormatS = new DecimalFormat("###", new DecimalFormatSymbols(Locale.US));
	private static DecimalFormat theDecimalFormatS2 = new DecimalFormat("##.#", new DecimalFormatSymbols(Locale.US));
	private static DecimalFormat theDecimalFormatIntegerThousandSep = new DecimalFormat("#,###");

	/**
	 * Converts degrees to microdegrees, truncating toward zero, for example 48.5 gives 48500000,
	 * then packs them.
	 */
	public static long encodeGeoLoc(final double lat, final double lon) {
		final int iLat = (int) (lat * 1e6);
		final int iLon = (int) (lon * 1e6);
		return encodeGeoLoc(iLat, iLon);
	}

	public static long encodeGeoLoc(final int lat, final int lon) {
		// Longitude goes in the high 32 bits and latitude in the low 32. The mask keeps a negative
		// latitude from sign-extending over the longitude half.
		final long geoLoc = (((long) lon << 32) | (lat & 0xFFFFFFFFL));
		return geoLoc;
	}

	/**
	 * The int cast keeps the low 32 bits, recovering the signed microdegree latitude.
	 */
	public static double decodeLat(final long latlon) {
		final int lat = (int) latlon;
		return ((double) lat / 1e6);
	}

	/**
	 * The arithmetic shift brings the high half down, recovering the signed longitude.
	 */
	public static double decodeLon(final long latlon) {
		final int lon = (int) (latlon >> 32);
		return ((double) lon / 1e6);
	}

}
