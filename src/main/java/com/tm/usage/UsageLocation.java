package com.tm.usage;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tm.gui.SummaryBarView;
import com.tm.location.LocTrafficMediator;
import com.tm.monitoring.TMCoreMediator;
import com.tm.prefs.local.LocalPreferences;
import com.tm.prefs.local.SettingsActivity;
import com.tm.tracing.Traffic_Entry;
import com.tm.util.Utils;
import com.tm.view.R;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Draws the per-location share of Wifi or mobile traffic for four locations, indices 0 to 3; 1 and
 * 2 are the configurable home and work positions.
 */
public class UsageLocation {
	
	
	public static final int MOBILE = 0;
	public static final int WIFI = 1;
	private LocTrafficMediator mLocTraffic;
	/**
	 * Locale.US fixes the decimal separator to a dot; at most two decimals, e.g. 33.333 prints as
	 * 33.33.
	 */
	private DecimalFormat mformatter = new DecimalFormat("###.##", new DecimalFormatSymbols(Locale.US));
	
	private Context ctx;
	
	/**
	 * Static, so it holds the shares of whichever connection type was drawn last, across all
	 * instances.
	 */
	private static SparseIntArray ScalingForLocation;
	
	/**
	 * Provides the percent value for the given location if available.
	 * Returns 100 for an unknown location and -1 if no values were stored yet.
	 * @param id
	 * @return
	 */
	public static int getScaling(int id){
		// Three outcomes: -1 before any display, the stored share for a drawn location, 100 for
		// any id not stored. After a display with zero total traffic the map is empty, so every id
		// gives 100.
		Integer res = -1;
		if(ScalingForLocation != null){
			res = ScalingForLocation.get(Integer.valueOf(id),Integer.valueOf(100));
		}
		return res.intValue();
	}

	/**
	 * displays the traffic per location
	 * @param parent			view where traffic shall be displayed
	 * @param _mLocTraffic		referenz to location traffic mediator
	 * 							(to avoid repeatedly instances)
	 * @param ConnectionType    0=mobile, 1=wifi
	 */
	public void setViews(RelativeLayout parent, LocTrafficMediator _mLocTraffic, int ConnectionType){
	
		//get the content of the LocationTrafficMediator (all locations)
        ctx = TMCoreMediator.getAppContext();
		// Must be set before the helpers below, which all read mLocTraffic.
		mLocTraffic = _mLocTraffic;
        
        //show message for current location event
        TextView tvCurrentLocation = (TextView) parent.findViewById(R.id.data_current_location);
        //get string array from strings.xml
        Resources res = ctx.getResources();
        // period[getState()] is read before getLocationNames appends to the same array, so the
        // current-location label carries no home or work suffix.
        String [] period = res.getStringArray(R.array.radioopt_loc_traffic);
        tvCurrentLocation.setText("("
        		+ ctx.getString(R.string.radioopt_loc_current_short) + ": " 
        		+ period[mLocTraffic.getState()] + ")");
        
        //set the names of the locations
        String [] locationNames = getLocationNames(period);
        
        //traffic values
        long [] trafficValuesWifi = new long[4];
        // One slot per location index, in the same order that displayingLocations draws the rows.
        long [] trafficValuesMobile = new long[4];
        
        //store the received values in the container
        getTrafficContainer(trafficValuesWifi,trafficValuesMobile);
        
        //get the total traffic
        long totalBytesMobile = getTotalTrafficMobile();
        long totalBytesWifi = getTotalTrafficWifi();
        
	    //show summary bar
        LinearLayout rlt = (LinearLayout) parent.findViewById(R.id.summary_bar_location_traffic);
        SummaryBarView sBF = new SummaryBarView();
        // get summary bar details for mobile traffic
        if (ConnectionType == MOBILE) {       
        		//get summary bar for mobile
            	sBF.getSummaryLocationBarForMobile(trafficValuesMobile, totalBytesMobile, rlt);
            	RelativeLayout ll = (RelativeLayout) parent.findViewById(R.id.locations);
              	int []colorsForSummary = sBF.getColorsForMobileSummary();
            	int []bgcolorsForSummary = sBF.getBackgroundColorsForMobileSummary();
            	displayingLocations(trafficValuesMobile,totalBytesMobile,locationNames,colorsForSummary,bgcolorsForSummary,ll);
        // get summary bar details for wifi traffic
        } else {
        		//get summary bar for wifi
            	sBF.getSummaryLocationBarForWifi(trafficValuesWifi, totalBytesWifi, rlt);
            	RelativeLayout ll = (RelativeLayout) parent.findViewById(R.id.locations);
              	int []colorsForSummary = sBF.getColorsForWifiSummary();
            	int []bgcolorsForSummary = sBF.getBackgroundColorsForWifiSummary();
            	displayingLocations(trafficValuesWifi,totalBytesWifi,locationNames,colorsForSummary,bgcolorsForSummary,ll);
        }
	}
	
	/**
	 * this functions adds the specified configured positions to the given
	 * names for each location
	 * @param period	location names
	 * @return extended location names
	 */
	private String[] getLocationNames(String [] period) {
		if( mLocTraffic.isHOME() ) {
			// Appends in place, so period and the returned array are the same object.
			period[1] += " ["+mLocTraffic.getHOME()+"]";
		}
		else
			period[1] += " - "+ctx.getString(R.string.radioopt_loc_not_configured);
		if(mLocTraffic.isWORK() ) {
			period[2] += " ["+mLocTraffic.getWORK()+"]";
		}
		else
			period[2] += " - "+ctx.getString(R.string.radioopt_loc_not_configured);
		return period;
	}
	
	/**
	 * Collects the traffic to use it by the view more easily
	 * @param trafficValuesWifi		array for total traffic in wifi mode
	 * @param trafficValuesMobile	array for total traffic in mobile mode
	 */
	private void getTrafficContainer(long[] trafficValuesWifi,long[] trafficValuesMobile ) {
		//get the traffic
        Traffic_Entry traffic = getTraffic(0);
        //sum up Rx and Tx for Wifi and mobile
        trafficValuesWifi[0] = (traffic.wifiRxBytes + traffic.wifiTxBytes);
        // Each slot holds Rx plus Tx bytes for that location.
        trafficValuesMobile[0] = (traffic.mobileRxBytes + traffic.mobileTxBytes);
        
        //get the traffic
        traffic = getTraffic(1);
        //sum up Rx and Tx for Wifi and mobile
        trafficValuesWifi[1] = (traffic.wifiRxBytes + traffic.wifiTxBytes);
        trafficValuesMobile[1] = (traffic.mobileRxBytes + traffic.mobileTxBytes);
        
        //get the traffic
        traffic = getTraffic(2);
        //sum up Rx and Tx for Wifi and mobile
        trafficValuesWifi[2] = (traffic.wifiRxBytes + traffic.wifiTxBytes);
        trafficValuesMobile[2] = (traffic.mobileRxBytes + traffic.mobileTxBytes);
        
        //get the traffic
        traffic = getTraffic(3);
        //sum up Rx and Tx for Wifi and mobile
        trafficValuesWifi[3] = (traffic.wifiRxBytes + traffic.wifiTxBytes);
        trafficValuesMobile[3] = (traffic.mobileRxBytes + traffic.mobileTxBytes);
	}
	
	/**
	 * gets the summarized values for all locations for Wifi
	 * 
	 * @return	the total received bytes
	 */
	private long getTotalTrafficWifi() {
		//get the traffic
        Traffic_Entry traffic = getTraffic(0);
        //sum up Rx and Tx for Wifi
        long totalTraffic = (traffic.wifiRxBytes + traffic.wifiTxBytes);
        
        //get the traffic
        traffic = getTraffic(1);
        //sum up Rx and Tx for Wifi
        totalTraffic = traffic.wifiRxBytes + totalTraffic+traffic.wifiTxBytes;

        //get the traffic
        traffic = getTraffic(2);
        //sum up Rx and Tx for Wifi
        totalTraffic = traffic.wifiRxBytes + totalTraffic+traffic.wifiTxBytes;

        //get the traffic
        traffic = getTraffic(3);
        //sum up Rx and Tx for Wifi
        totalTraffic = traffic.wifiRxBytes + totalTraffic+traffic.wifiTxBytes;
        
        //no location traffic: fall back to the summary bar total
        if(totalTraffic==0) {
        	// If all four locations are zero, the SummaryBarView total is used instead; a positive
        	// fallback still draws four rows at 0 %, while a zero total draws nothing.
        	SummaryBarView sBf = new SummaryBarView();
        	totalTraffic = sBf.getTotalBytesWifi();
        }

        return totalTraffic;
	}
	
	/**
	 * gets the summarized values for all locations for mobile
	 * 
	 * @return	the total received bytes
	 */
	private long getTotalTrafficMobile() {
		//get the traffic
        Traffic_Entry traffic = getTraffic(0);
        //sum up Rx and Tx for mobile
        long totalTraffic = traffic.mobileRxBytes + traffic.mobileTxBytes;
        
        //get the traffic
        traffic = getTraffic(1);
        //sum up Rx and Tx for mobile
        totalTraffic = traffic.mobileRxBytes + totalTraffic+traffic.mobileTxBytes;
        
        //get the traffic
        traffic = getTraffic(2);
        //sum up Rx and Tx for mobile
        totalTraffic = traffic.mobileRxBytes + totalTraffic+traffic.mobileTxBytes;
        
        //get the traffic
        traffic = getTraffic(3);
        //sum up Rx and Tx for mobile
        totalTraffic = traffic.mobileRxBytes + totalTraffic+traffic.mobileTxBytes;
        
        //no location traffic: fall back to the summary bar total
        if(totalTraffic==0) {
        	SummaryBarView sBf = new SummaryBarView();
        	totalTraffic = sBf.getTotalBytesMobile();
        }
        
        return totalTraffic;
	}
	
	/**
	 * gets the traffic of the given location for
	 * specified mode of aggregation (daily,weekly,monthly)
	 * 
	 * @param _type		location index (0-3)
	 * @return			aggregated traffic values of the location
	 */
	private Traffic_Entry getTraffic(int _type) {
        // Preferences are reread on every call: "0" (the default) is monthly, "1" daily, anything
        // else weekly. The weekly start day is stored as 0 to 6 and passed shifted by one, e.g.
        // stored 0 passes 1.
        final SharedPreferences prefs = LocalPreferences.getSharedPreferences();
        //get aggregation type
     	String value = prefs.getString("PREF_TRAFFIC_AGGREGATION","0");
     	Traffic_Entry traffic = new Traffic_Entry();
     	//monthly aggregation
     	if (value.equals("0")) {
			//get preferences for day 0 - maxdays (specified, by default 1st day)
    		int startday = prefs.getInt("PREF_STARTDAY_MONTH",0);
			//get current traffic (summarized)
			traffic =  mLocTraffic.get_currentMonth(startday,_type);			
		}
		//daily aggregation
		else if (value.equals("1")) {
			//get current traffic (summarized)
			traffic = mLocTraffic.getTotal_Today(_type);
				
		}
		//weekly aggregation
		else{
			//get preferences for day 1 - 7
			//increment with 1, because of java (0-6) !
			int startday = prefs.getInt("PREF_STARTDAY_WEEK",0)+ 1;
			//get current traffic (summarized)
			traffic = mLocTraffic.getTotal_Week(startday,_type);
		}
		return traffic;
	}
	
	/**
	 * In order to exclude unnecessary parameters only the relevant 
	 * parameters are used. Like that an inflation is made for all 
	 * locations. 
	 * @param trafficValues	array to draw the summary bar
	 * 						(values are relative to totalBytes)
	 * @param totalTraffic	needed in order to display a location bar 
	 * 						with zero value correctly
	 * @param locationNames	names of the locations 
	 * @param colors		colors for XML image file
	 * @param bgColors		background color as XML file
	 * @param ll			relative layout (for alignment) 
	 */
	private void displayingLocations(long[] trafficValues, 
						long totalTraffic, 
						String[]locationNames,
						int[] colors, 
						int [] bgColors, 
						RelativeLayout ll) {
		
		View view;
		
		float scaledDensity  = ctx.getResources().getDisplayMetrics().scaledDensity;
		
		// Reset on each display so getScaling only reports the rows drawn now.
		if(ScalingForLocation== null){
			ScalingForLocation = new SparseIntArray(4);
		}else{
			ScalingForLocation.clear();
		}
		
		//only display locations if there is any traffic
		if (totalTraffic > 0) {
		       
			//loop through the four different locations
			for (int i = 0; i < trafficValues.length; i++) {
				
				//create a new view
				view = LayoutInflater.from(ctx).inflate(
							R.layout.elem_usage_location_bar_entry, ll, false);

				//add the settings click handler or hide the settings icon
				addSettings(ll, i, view);
				
				//display a title of a location (custom view)
				TextView tv1 = (TextView)view.findViewById(R.id.txt_usage_bar1);
				tv1.setText(locationNames[i]);
				
				//display the percentage of each location (custom view)
				TextView tv2 = (TextView)view.findViewById(R.id.txt_usage_bar2);
				
				// Share of the total: 250 of 1000 bytes gives 25.0, shown as "25 % ".
				double percent = trafficValues[i]* 100.0/totalTraffic;
				tv2.setText(mformatter.format(percent)
						+ " % ");
				
				//display the percentage bar (custom view)
				View bar = view.findViewById(R.id.usage_bar_location);
				bar.setBackgroundColor(colors[i]);
				Integer tag = Integer.valueOf(i);
				bar.setTag(tag);
				// Stored truncated to int, e.g. 33.33 becomes 33, under the same index used as the
				// bar's tag.
				ScalingForLocation.put(tag, Integer.valueOf((int) percent));
				
				//display the background of the percentage bar (custom view)
				View barBackground = view.findViewById(R.id.usage_bar_background);
				barBackground.setBackgroundColor(bgColors[i]);	
				// Ids start at 1 because RelativeLayout treats an anchor id of 0 as no rule; row i
				// is placed below id i, the previous row.
				view.setId(i+1);
				int displayHeigthPx;
				RelativeLayout.LayoutParams lparams;
				
				//if the text contains more than 40 characters
				if(tv1.getText().length()>40){
					//apply a higher view (location bar)
					displayHeigthPx = (int) Utils.getHeightInPx(60);
					lparams =  new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, displayHeigthPx);
				}
				else{
					//apply a smaller view (location bar)
					displayHeigthPx = (int) Utils.getHeightInPx(30);
					lparams =  new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, displayHeigthPx);
				}
					
				//relative placement of all locations in terms of top to bottom (obliviously)
				if( i != 0 ) {
					lparams.addRule(RelativeLayout.BELOW, view.getId() - 1);
					// The top margin scales with font density, e.g. 10 * 2.0 = 20 px.
					lparams.setMargins( 0, (int) (10 * scaledDensity) , 0, 0);
					ll.addView(view, lparams);
				} 
				else
				{
					lparams.setMargins( 0, (int) (10 * scaledDensity) , 0, 0);
					ll.addView(view, lparams);
				}
			}
	    }
	}
	
	/**
	 * adds (displays) the settings of the locations
	 * (opens the location settings on click)
	 * @param ll		the summary location view (relative layout)
	 * @param i			position identifier to add a click listener
	 * @param view		current view where the settings will be displayed
	 */
	private void addSettings(RelativeLayout ll, final int i, View view) {
		// Only home (1) and work (2) have a position to configure; the other rows hide the
		// settings icon.
		if(i==0 || i == 3){
			//hide the settings button
			ImageView settings = ((ImageView) view
					.findViewById(R.id.settings));
			settings.setVisibility(View.GONE);
		} else {
			ll.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					//go to config (parent)
					Intent startIntent = new Intent(ctx, SettingsActivity.class);
					startIntent.putExtra(SettingsActivity.sIntentPreferenceExtra, "PREFKEY_TRAFFIC_CATEGORY");
					// ctx is the application context, and starting an activity from outside an
					// activity needs FLAG_ACTIVITY_NEW_TASK.
					startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					ctx.startActivity(startIntent);
				}
			});
		}
	}
	
}
