package com.tm.location;

import android.location.Location;
import android.telephony.SignalStrength;

import com.tm.util.ToolsApi;

/**
 * Contains all information we need for the Location Based Services
 *
 */
public class LocationEntry {

    protected short Speed;
    protected short Accuracy;
    protected StringBuilder wifiscan;
    protected byte ProviderId;
    protected long Time;
    protected int Longitude;
    protected int Latitude;
    
    // Values that need to be sent as plain text
    protected CharSequence csCell;
    protected CharSequence csSignalLevel;
    
    private static final short SHORT_UNKNOWN = -1;
    

    /**
     * Converts Location to low-overhead storage class.
     *
     * @param _loc            Location to convert
     * @param _wifiscan       Encoded wifi scan result
     */
    public LocationEntry(Location _loc, StringBuilder _wifiscan) {
        // Degrees are stored as micro-degrees in an int, truncated toward zero, e.g. 48.137154
        // becomes 48137154. ±180 degrees fits easily.
        Longitude = double2Int(_loc.getLongitude() * 1E6);
        Latitude  = double2Int(_loc.getLatitude()  * 1E6);
        Time      = _loc.getTime();

        wifiscan = _wifiscan;

        if (_loc.hasAccuracy()) {
            // -1 (SHORT_UNKNOWN) marks a missing value. double2Short never yields -1 for a real
            // value.
            Accuracy = double2Short(_loc.getAccuracy());
        } else {
            Accuracy = SHORT_UNKNOWN;
        }

        if (_loc.hasSpeed()) {
            Speed = double2Short(_loc.getSpeed());
        } else {
            Speed = SHORT_UNKNOWN;
        }

        ProviderId = ToolsApi.LocationProviderToProviderId(_loc);
    	}

    /**
     * Converts Location and SignalStrength to low-overhead storage class.
     *
     * @param _loc               Location to convert
     * @param _sCell             Cell information as a ready-to encode string
     * @param _sigStrength       Signal level as reported by SignalStrength listener
     * @param _wifiscan          Encoded wifi scan result
     */
    public LocationEntry(Location _loc,
                         String _sCell,
                         SignalStrength _sigStrength,
                         StringBuilder _wifiscan) {
        this(_loc, _wifiscan);

        // Append plain text
        csCell = _sCell;

        // Append signal strength
        csSignalLevel = null;
        if (_sigStrength != null) {
            if (_sigStrength.isGsm()) {
                final int iGsmSig = _sigStrength.getGsmSignalStrength();
                // 99 is the platform's "unknown" GSM signal value. Like -1, it produces no signal
                // text.
                if (iGsmSig != -1 && iGsmSig != 99)
                	csSignalLevel = "sg{" + iGsmSig + "}";
            } else {
                final int cdmaDbm = _sigStrength.getCdmaDbm();
                final int evdoDbm = _sigStrength.getEvdoDbm();
                // Written if either CDMA or EVDO has a value. The other may still be -1.
                if (cdmaDbm != -1 || evdoDbm != -1)
                    csSignalLevel = "s1{" + cdmaDbm + '#' + evdoDbm + "}";
            }
        }
    }

    /**
     * Encodes the item in a storable format.
     *
     * @param _sb    String buffer to append the result to; nothing happens if null
     */
    public void toServerMesssage(StringBuilder _sb) {
        // Output: l{x{lon#lat#time#provider#accuracy[#speed]} then optional cell, signal and wifi
        // text}. Coordinates and time are hex, so -1 is written as ffffffff.
        if (_sb != null) {
            try {
                _sb.append("l{");
                // Append packed values
                _sb.append(
                    "x{" + Integer.toHexString(Longitude) +
                    '#' + Integer.toHexString(Latitude) +
                    '#' + Long.toHexString(Time) +
                    '#' + ProviderId);
                // An unknown accuracy leaves an empty field, keeping speed in the sixth position.
                if (Accuracy != SHORT_UNKNOWN){
                	_sb.append("#" + Accuracy);
                }else{
                	_sb.append('#');
                }
                // An unknown speed is the last field, so it is left out entirely.
                if (Speed != SHORT_UNKNOWN){
                	_sb.append("#" + Speed);
                }

                _sb.append('}');

                // Append plain text
                if (csCell != null && csCell.length() > 0) {
                	_sb.append("c{" + csCell + '}');
                }

                if (csSignalLevel != null){
                	_sb.append(csSignalLevel);
                }

                if(wifiscan!=null && wifiscan.length()>1){
                	_sb.append(wifiscan);
                }
                
            } catch (Exception e) {
                // Some text cannot be formed...
            } finally {
            	// Always closes the l{ block, even after an exception part way through.
            	_sb.append('}');
            }
        }
    }

    /**
     * Converts a double to int without exception, clipping at maximum and minimum value.
     * @param _d    Original double value
     * @return      Resulting int value, never an exception
     */
    private static int double2Int(final double _d) {
        // NaN fails both comparisons and the cast turns it into 0.
        return (_d >= Integer.MAX_VALUE) ?
            Integer.MAX_VALUE :
            ((_d <= Integer.MIN_VALUE) ? Integer.MIN_VALUE : (int) _d
            );
    }

    /**
     * Converts a double to short without exception, clipping at maximum and minimum value.
     * @param _d    Original double value
     * @return      Resulting short value, never an exception
     */
    private static short double2Short(final double _d) {
        // A truncated -1 becomes -2 so it can't be read as SHORT_UNKNOWN, e.g. -1.5 gives -2. NaN
        // gives 0.
        return (_d >= Short.MAX_VALUE) ?
            Short.MAX_VALUE :
            ((_d <= Short.MIN_VALUE) ? Short.MIN_VALUE : (short)((int) _d == -1 ? -2 : (int) _d)
            );
    }
}
