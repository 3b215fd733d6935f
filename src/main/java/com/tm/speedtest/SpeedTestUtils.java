/*
 * Static helpers for the speed-test screens. They map the display density to fixed offsets, rank
 * and colour a measure against an average, build a network label from an entry and the telephony
 * service, and format throughput. getRanking and getBackgroundColor apply the same 120% and 80%
 * thresholds as SpeedTestSummary.getTextValue, treating a higher value as better except for ping.
 */
package com.tm.speedtest;

import android.content.Context;
import android.graphics.Color;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.tm.monitoring.TMCoreMediator;

public class SpeedTestUtils {
	/**
	 * Returns -67, -90 or -135 for low, medium or high density; every other density, including
	 * higher ones, gets -180.
	 */
	public static int getDisplayDensity() {
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager)TMCoreMediator.getAppContext().getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(metrics);
		int density = metrics.densityDpi;
		switch (density) {
		case DisplayMetrics.DENSITY_LOW:
			density = -67;
			break;
		case DisplayMetrics.DENSITY_MEDIUM:
			density = -90;		
			break;
		case DisplayMetrics.DENSITY_HIGH:
			density = -135;
			break;
		default:
			density = -180;
			break;
		}
		return density;
	}
	/**
	 * To Calculate Offset for Facebook Feedback dialog.
	 */
	
	public static int[] getDisplayDensityForFeedback() {
		int[] nOffsets = new int[2];
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager)TMCoreMediator.getAppContext().getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(metrics);
		int density = metrics.densityDpi;
		switch (density) {
		case DisplayMetrics.DENSITY_LOW:
			nOffsets[0] = 67;
			nOffsets[1] = 19;
			break;
		case DisplayMetrics.DENSITY_MEDIUM:
			nOffsets[0] = 90;
			nOffsets[1] = 25;
			break;
		case DisplayMetrics.DENSITY_HIGH:
			nOffsets[0] = 135;
			nOffsets[1] = 38;
			break;
		default:
			nOffsets[0] = 180;
			nOffsets[1] = 50;
			break;
		}
		return nOffsets;
		
	}

	/**
	 * Returns -1 when the average is 0, otherwise 0, 1 or 3; e.g. a ping of 50 against an average
	 * of 40 reaches the 48 threshold and ranks 0, while a throughput of 50 against 40 ranks 3.
	 */
	static int getRanking(int measure, int average, boolean isPing) {
		int nRanking = -1;
		if (average != 0) {
			if(isPing){
				if (measure >= average * 1.2) {
					nRanking =  0;
				} else if (measure < average * 0.8) {
					nRanking =  3;
				} else {
					nRanking = 1;
				}
			}else {
				
				if(measure>=average*1.2){
					nRanking =  3;
				}else if (measure < average * 0.8) {
					nRanking =  0;
				} else {
					nRanking = 1;
				}
			}
					
	
		} return nRanking;
	
	}

	static int getBackgroundColor(int measure, int average, boolean isPing) {
		// Transparent is kept when the average is 0, so a test with no reference is drawn without
		// a colour.
		int nColor = TMCoreMediator.getAppContext().getResources().getColor(android.R.color.transparent);
		if (average != 0) {
			if(isPing){
				// The colour for a ping that is too slow matches the colour for throughput that is
				// too low, so each colour means worse, comparable or better in both modes.
				if (measure >= average * 1.2) {
					nColor = Color.parseColor("#cf1b1b");
				} else if (measure < average * 0.8) {
					nColor = Color.parseColor("#62bd3e");
				} else {
					nColor = Color.parseColor("#e8d635");
				}
			}else {
				
				if(measure>=average*1.2){
					nColor = Color.parseColor("#62bd3e");
				}else if (measure < average * 0.8) {
					nColor = Color.parseColor("#cf1b1b");
				} else {
					nColor = Color.parseColor("#e8d635");
				}
			}
	
		} return nColor;
	}

	static String getNetworkOperator(SpeedtestEntry entry) {
		String strNetwork = entry.getNetwork();
		// Only mobile entries with a non-empty detail are relabelled, e.g. network "mobile" with
		// detail "LTE" becomes "<operator name> (LTE)".
		if(entry.getNetworkDetail() != null && entry.getNetworkDetail().length()>0 && entry.getNetwork().contains("mobile")) {
			String sNwName = entry.getNetwork();
			TelephonyManager tm = null;
			try {
				tm = (TelephonyManager)TMCoreMediator.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
			} catch (Exception e) {
				TMCoreMediator.getInstance().onException(e);
			}
							
			if (tm != null) {
				String sTmp = tm.getNetworkOperatorName();
				// Falls back to the entry's own network name when the service is missing or
				// reports an empty operator.
				if(sTmp!=null && sTmp.length()>0)
				sNwName = sTmp;
			}
			strNetwork = sNwName + " (" + entry.getNetworkDetail() + ")";
		}
		return strNetwork;
	}

	/**
	 * Values below 1000 keep float formatting, e.g. 850 gives "850.0kbps"; 2560 gives "2.56Mbps".
	 * Only NaN fails both comparisons and returns the empty string.
	 */
	public static String getmeasurevalue(float nmeasurevaluedisplay) {
		if(nmeasurevaluedisplay < 1000) {
			return nmeasurevaluedisplay + "kbps";
		} else if (nmeasurevaluedisplay >= 1000) {
			return roundScale2(nmeasurevaluedisplay/1000) + "Mbps";
		} else {
			return "";
		}
		
	}
	
	/**
	 * Rounds to two decimals with rint, which rounds exact halves to the even neighbour.
	 */
	private static double roundScale2(double d) {
		  return Math.rint(d * 100) / 100;
	}
}
