/*
 * Converts raw mobile signal readings into dBm plus a network-type label and hands them to one
 * process-wide callback. An instance registers an inner PhoneStateListener with the
 * TelephonyManager. Each signal update is reduced to a single number via ToolsApi. That number
 * goes, with the network type captured at registration, to the static signalStrengthChanged, which
 * maps it and calls whatever OnVariableChangeListener was last set. Because the callback and the
 * mapping are static, readings from every instance reach the same receiver.
 */
package com.tm.signal;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.tm.monitoring.TMCoreMediator;
import com.tm.util.LOG;
import com.tm.util.ToolsApi;

public class MobileSignalStrengthMeter {
	private static final String TAG = "RO.MobileSignalStrengthMeter";
    /**
     * Receives the converted dBm value, the raw reading and the label; the label is null for types
     * that reach the default branch.
     */
    public static interface OnVariableChangeListener {
    	public void onVariableChange(int signalStrengthDbm, int signalStrength, String networkType);
    }
    
    /**
     * Holds -1 until the first signal callback stores a reading.
     */
    protected int mSignalStrength = -1;
    /**
     * Read from the TelephonyManager only in enableListener, so every later reading is labelled
     * with the type current at registration; 0 before that.
     */
    protected int nNetworkType = 0;
    
    
    protected Listener mListener = new Listener();
    
    /**
     * Shared by all instances and replaced, not added to, by each setOnVariableChangeListener
     * call; setting null stops forwarding.
     */
    private static OnVariableChangeListener mOnVariableChangeListener;  
    
	/**
	 * Types 1, 2, 3, 8, 9 and 10 go through the GSM formula; CDMA, EVDO and LTE pass the raw value
	 * through as dBm; 0, 11, 14 and any unlisted type yield 0 dBm. For example a UMTS reading of
	 * 15 gives (2 * 15) - 113 = -83 dBm. Without a callback set, only logging happens.
	 */
	public static void signalStrengthChanged(int nSignalStrength, int nNetworkType) {
		int nSignalStrength_dBm = 0;
		// stays null for network types not handled below
		String strNetworkType = null;
		switch(nNetworkType) {
		case 1: // GPRS
			nSignalStrength_dBm = getGSMSignalStrengthDbm(nSignalStrength);
			strNetworkType = "GPRS";
			LOG.dd(TAG, strNetworkType + ": " + nSignalStrength_dBm + " plain:" + nSignalStrength);			
			break;
		case 2: // EDGE
			nSignalStrength_dBm = getGSMSignalStrengthDbm(nSignalStrength);
			strNetworkType = "EDGE";
			LOG.dd(TAG, strNetworkType + ": " + nSignalStrength_dBm + " plain:" + nSignalStrength);			
			break;
		case 3: // UMTS
			nSignalStrength_dBm = getGSMSignalStrengthDbm(nSignalStrength);
			strNetworkType = "UMTS";
			LOG.dd(TAG, strNetworkType + ": " + nSignalStrength_dBm + " plain:" + nSignalStrength);			
			break;
		case 4: // CDMA
		case 7: // CDMA (1xRTT)
			nSignalStrength_dBm = nSignalStrength;
			strNetworkType = "CDMA";
			LOG.dd(TAG, strNetworkType + ": " + nSignalStrength_dBm + " plain:" + nSignalStrength);			
			
			break;
		case 5: // EVDO_0
		case 6: // EVDO_A
		case 12: // EVDO_B
			nSignalStrength_dBm = nSignalStrength;
			strNetworkType = "EVDO";
			LOG.dd(TAG, strNetworkType + ": " + nSignalStrength_dBm + " plain:" + nSignalStrength);			
			
			break;
		case 8: // HSDPA
			nSignalStrength_dBm = getGSMSignalStrengthDbm(nSignalStrength);
			strNetworkType = "HSDPA";
			LOG.dd(TAG, strNetworkType + ": " + nSignalStrength_dBm + " plain:" + nSignalStrength);			
			
			break;
		case 9: // HSUPA
			nSignalStrength_dBm = getGSMSignalStrengthDbm(nSignalStrength);
			strNetworkType = "HSUPA";
			LOG.dd(TAG, strNetworkType + ": " + nSignalStrength_dBm + " plain:" + nSignalStrength);			
			
			break;
		case 10: // HSPA
			nSignalStrength_dBm = getGSMSignalStrengthDbm(nSignalStrength);
			strNetworkType = "HSPA";
			LOG.dd(TAG, strNetworkType + ": " + nSignalStrength_dBm + " plain:" + nSignalStrength);			
			
			break;
		case 13: // LTE
			// TODO: calculate LTE signalstrength_db
			strNetworkType = "LTE";
			LOG.dd(TAG,strNetworkType + ": " + nSignalStrength_dBm + " plain:" + nSignalStrength);
			nSignalStrength_dBm = nSignalStrength;
			break;
		case 0: // UNKNOWN
		case 11: // IDEN
		case 14: // EHRPD
			strNetworkType = "UNKNOWN";
			LOG.dd(TAG,strNetworkType + ": " + nSignalStrength_dBm + " plain:" + nSignalStrength);
			nSignalStrength_dBm = 0;
			break;
		// Unlisted types leave the label null, unlike 0, 11 and 14, which report "UNKNOWN".
		default:
			nSignalStrength_dBm = 0;
			break;
		}

		if(mOnVariableChangeListener != null) {
			mOnVariableChangeListener.onVariableChange(nSignalStrength_dBm, nSignalStrength, strNetworkType);
		}
	}	   
	
	
	/**
	 * Linear map in which each raw step adds 2 dB: 0 gives -113 and 31 gives -51.
	 */
	private static int getGSMSignalStrengthDbm(int nSignalStrength) {
		int nDbm = nSignalStrength;
		nDbm = (2 * nDbm)-113;
		return nDbm;
	}

	private static int getUMTSSignalStrengthDbm(int nSignalStrength) {
		return nSignalStrength - 116;
	}
	

    /**
     * Also captures the network type used to interpret every later reading from this instance.
     */
    public void enableListener() {
    	TelephonyManager tm = (TelephonyManager) TMCoreMediator.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
        tm.listen(mListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
        LOG.dd(TAG,"Registered Signal Strength Listener ");
        nNetworkType = tm.getNetworkType();
    }
    
    
    /**
     * Stops callbacks to the inner listener; the static callback stays set.
     */
    public void disableListener() {
    	TelephonyManager tm = (TelephonyManager) TMCoreMediator.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
        tm.listen(mListener, PhoneStateListener.LISTEN_NONE); 
        LOG.dd(TAG,"Deregistered Signal Strength Listener ");
    }    

    public static void setOnVariableChangeListener(OnVariableChangeListener onVariableChangeListener) {
        mOnVariableChangeListener = onVariableChangeListener;       
    }
    
    /**
     * Stores each reduced reading in the outer instance before forwarding it, so mSignalStrength
     * holds the latest value.
     */
    private class Listener extends PhoneStateListener {
    	
    	@Override
		public void onSignalStrengthsChanged(SignalStrength _signalStrength) {    
			mSignalStrength = ToolsApi.getSignalStrength(_signalStrength, nNetworkType);
			MobileSignalStrengthMeter.signalStrengthChanged(mSignalStrength, nNetworkType);

		}
    };

}
