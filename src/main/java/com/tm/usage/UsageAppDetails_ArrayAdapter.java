package com.tm.usage;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tm.monitoring.TMFeedback;
import com.tm.tracing.AppTraceSummary;
import com.tm.tracing.Trace;
import com.tm.tracing.ViewAppTrace_ListElement;
import com.tm.util.LOG;
import com.tm.util.Tools;
import com.tm.view.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Administrator for the array that holds the individual lists for the data
 *  
 */
public class UsageAppDetails_ArrayAdapter extends ArrayAdapter<AppTraceSummary> {

	// Notes:
	//
	// -The combination of Android Threads (onClick()) and Adapters (getView)
	//  is a time bomb. This includes that Threads must terminate as soon as
	//  posible. Do not use while() loops etc. You can also never rely on that
	//  the list has not been changed. Also take care not to carry references
	//  between same list elements; the expanded state is kept in
	//  AppTraceSummary.
	//
	//
	private static final String TAG = "RO.Monitor";
	/**
	 * Layout inflated into every fresh row; it must contain all the ids looked up below, including
	 * the five detail layouts.
	 */
	int resource;
	Context myContext;
	
	TMFeedback _tmf;
	
	boolean hasFeedback = false;

	/**
	 * 
	 * @param context
	 * @param textViewResourceId
	 * @param items
	 * @param tmf
	 */
	public UsageAppDetails_ArrayAdapter(Context context, int textViewResourceId,
			List<AppTraceSummary> items, TMFeedback tmf) {
		super(context, textViewResourceId, items);
		resource = textViewResourceId;
		myContext = context;
		_tmf = tmf;
		
		// Evaluated once here; entries added to tmf later do not turn on the feedback columns for
		// this adapter.
		hasFeedback = ( (tmf!= null) && (tmf.size() > 0) );
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		AppTraceSummary currentTraceSummary = getItem(position);
		RelativeLayout newView;

		// Rows are recycled, so every visibility and text below is set on each bind; anything
		// skipped keeps the value of the item this view showed before.
		if (convertView == null) {
			// Create a new view
			newView = new RelativeLayout(getContext());
			LayoutInflater vi = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// The row root is always this RelativeLayout, which is why convertView can be cast
			// back to it.
			vi.inflate(resource, newView, true);

		} else {
			newView = (RelativeLayout) convertView;
		}
		
		// Set summary values
		setSummaryView(newView, currentTraceSummary);

		// Set detail info
		if (currentTraceSummary.isExpanded() == true) {
			// The expanded state lives in AppTraceSummary, not in the view, so it survives
			// recycling.
			setDetailViewLong(newView, currentTraceSummary);
		} else {
			// Set view model: collapsed
			setDetailViewShort(newView);
		}

		return newView;
	}

	/**
	 * Set view model: collapsed
	 * @param newView
	 */
	private void setDetailViewShort(RelativeLayout newView) {
		// Set Icon state: collapsed
		((ImageView) newView.findViewById(R.id.expanded)).setVisibility(View.INVISIBLE);
		// Set Icon state: expanded
		((ImageView) newView.findViewById(R.id.expand)).setVisibility(View.VISIBLE);
		
		// Disable/hide all detail views and reset/recycle them (important for scrolling)
		initDetailViewLayouts(newView);
	}

	/**
	 * Set view model: expanded
	 * @param newView
	 * @param currentTraceSummary
	 */
	private void setDetailViewLong( RelativeLayout newView,
			                        AppTraceSummary currentTraceSummary ) {

		// Set Icon state: collapsed
		ImageView expander = (ImageView) newView.findViewById(R.id.expanded);
		expander.setVisibility(View.VISIBLE);
		// Set Icon state: expanded
		((ImageView) newView.findViewById(R.id.expand)).setVisibility(View.INVISIBLE);

		// Disable/hide all detail views and reset/recycle them (important for scrolling)
		List<LinearLayout> llList = initDetailViewLayouts(newView);

		
		if ( (currentTraceSummary != null) &&
			 (currentTraceSummary.getAggregatedTimePeriods() != null) ){
			
			List<ViewAppTrace_ListElement> trafficPerUid = new ArrayList<ViewAppTrace_ListElement>();
			trafficPerUid = currentTraceSummary.getAggregatedTimePeriods();
			
			// Periods go into llList by position, not by their time span name.
			setDetailedView(llList, trafficPerUid);
			
		} else {
			// Disable daily or monthly traffic view if not available,
			// create default string view and add system traffic hint...
			//
			LinearLayout ll_default = llList.get(llList.size()-1);

			// The default layout is the last entry of llList, and initDetailViewLayouts empties
			// it, so the hint below is added once per bind.
			ll_default.setPadding(10, 10, 10, 10);
			ll_default.setVisibility(View.VISIBLE);
			
			TextView tvHint = new TextView(myContext);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				      LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			lp.setMargins(10, 10, 10, 10);
			tvHint.setLayoutParams(lp);

			
			// The uncategorized uid gets the system traffic explanation; any other uid means no
			// package name was found.
			int UID = currentTraceSummary.getUID();
			//
			// Decision criteria for particular error hint...
			//
			if (UID == Trace.getUidUncategorized()) {
				tvHint.setText("System Traffic\r\n\r\n"
				              +"The \"System Traffic\" category summarizes system internal traffic as e.g. Youtube streams transferred by the media server, "
				              +"since a per-application analysis of such traffic is not available on most Android platforms.\r\n\r\n"
				              +"Aggregations over different time periods are not supported for this category.");
			} else {			
				tvHint.setText("Could not resolve package name for uid " +UID+".");			
			}
			
			ll_default.addView(tvHint);
		}
	}

	/**
	 * Set summary
	 * @param newView
	 * @param currentTraceSummary
	 */
	@SuppressWarnings("deprecation")
	private void setSummaryView(RelativeLayout newView, AppTraceSummary currentTraceSummary) {
		
		// Set application description
		TextView pName = (TextView) newView.findViewById(R.id.ProcessName);
		String sName = currentTraceSummary.getDisplayName();
		Resources res = myContext.getResources();
		// Debug entries get their uid appended, e.g. "Name (10123)"; system and other apps
		// currently share one color.
		if (currentTraceSummary.isDebug()) {
            int color1 = res.getColor(R.color.text_debug_apps);
            pName.setTextColor(color1);
            sName += " ("+String.valueOf(currentTraceSummary.getUID())+")";
        } else if ( Trace.isSystem(currentTraceSummary.getUID()) ) {
            int color1 = res.getColor(R.color.radioopt_cyan);
            pName.setTextColor(color1);
        } else {
            int color1 = res.getColor(R.color.radioopt_cyan);
            pName.setTextColor(color1);         
        }

		currentTraceSummary.getUID();
		
		pName.setText(sName);

		// Set application icon
		try {
			ImageView image = (ImageView) newView.findViewById(R.id.ApplicationImage);
			image.setAdjustViewBounds(true);
			// Icon failures are only logged, so the rest of the row is still filled.
			image.setImageDrawable(currentTraceSummary.getDisplayIcon());
		} catch (Exception e1) {
			LOG.ii(TAG, this.getClass().getSimpleName() + ".onCreate: "
					+ e1.toString());
			// Do nothing here for the moment.
		}

		// Set total traffic+hint
		TextView tv = (TextView) newView.findViewById(R.id.txtRxTxW);
		tv.setText(currentTraceSummary.getRxTxBytes_Wifi_txt());
		TextView tv1 = (TextView) newView.findViewById(R.id.txtRxTxM);
		tv1.setText(currentTraceSummary.getRxTxBytes_Mobile_txt());

		// Set Rx/Tx relations
		TextView tv2 = (TextView) newView.findViewById(R.id.txtRxW);
		long downloadWifi = 0;
		try {
			// Share of Wifi bytes that were received, truncated: 300 Rx and 100 Tx give
			// 100*300/400 = 75. Multiplying by 100L first matters; dividing first would give 0 for
			// every share below 100 %. With no Wifi traffic the long division by zero throws
			// ArithmeticException and the row shows 0 %.
			downloadWifi = 100L * currentTraceSummary.getRxBytes_Wifi() / (currentTraceSummary.getRxBytes_Wifi() + currentTraceSummary.getTxBytes_Wifi());
		} catch (ArithmeticException e) {}
		tv2.setText(downloadWifi+" %");
		TextView tv3 = (TextView) newView.findViewById(R.id.txtRxM);
		long downloadMobile = 0;
		try {
			// Same calculation for mobile traffic.
			downloadMobile = 100L * currentTraceSummary.getRxBytes_Mobile() / (currentTraceSummary.getRxBytes_Mobile() + currentTraceSummary.getTxBytes_Mobile());
		} catch (ArithmeticException e) {}
		tv3.setText(downloadMobile+" %");

		// We always set those once again as this code is multi-purposed.
		TextView tv4 = (TextView) newView.findViewById(R.id.symbTxW);
		// A recycled row may have these hidden by an earlier item without feedback values, so they
		// are made visible again before deciding.
		tv4.setVisibility(View.VISIBLE);
		TextView tv5 = (TextView) newView.findViewById(R.id.symbTxM);
		tv5.setVisibility(View.VISIBLE);
		TextView tv6 = (TextView) newView.findViewById(R.id.txtTxW);
		tv6.setVisibility(View.VISIBLE);
		TextView tv7 = (TextView) newView.findViewById(R.id.txtTxM);
		tv7.setVisibility(View.VISIBLE);
		
		// Set values from Feedback,
		// if there is a feedback connector available..
		
		boolean hasValue = false;
		
		
		if (hasFeedback) {
			String pkg = currentTraceSummary.getPackageName();
			String txtTxW = "-";
			int value = -1;
		    if (pkg != null) {
		    	try {
			    	value = _tmf.getWifiValue(pkg);
			    	// Only positive values count; zero, negative results or an exception leave "-"
			    	// in place.
			    	if (value > 0) {
    					// The value is scaled by 1024 before formatting; the double cast keeps
    					// large values from overflowing int, e.g. 3,000,000 * 1024 is above
    					// Integer.MAX_VALUE.
    					txtTxW = Tools.ToDataUnitString((double)value*1024);
    					hasValue = true;
			    	}
		    	}catch(Exception ex) { }
		    }
		    
			String txtTxM = "-";
		    if (pkg != null) {
		    	try {
			    	 value = _tmf.getMobileValue(pkg);
			    	if (value > 0) {
    					txtTxM = Tools.ToDataUnitString((double)value*1024);
    					hasValue = true;
			    	}
		    	}catch(Exception ex) { }
		    }

			TextView tv8 = (TextView) newView.findViewById(R.id.txtTxW);
			tv8.setText(txtTxW);
			TextView tv9 = (TextView) newView.findViewById(R.id.txtTxM);
			tv9.setText(txtTxM);
		}
		// Both Tx columns and their symbols are hidden only if neither Wifi nor mobile had a
		// positive feedback value.
		if (!hasValue) {
			TextView tv8 = (TextView) newView.findViewById(R.id.symbTxW);
			tv8.setVisibility(View.GONE);
			TextView tv9 = (TextView) newView.findViewById(R.id.symbTxM);
			tv9.setVisibility(View.GONE);
			TextView tv10 = (TextView) newView.findViewById(R.id.txtTxW);
			tv10.setVisibility(View.GONE);
			TextView tv11 = (TextView) newView.findViewById(R.id.txtTxM);
			tv11.setVisibility(View.GONE);
		}
		
	}

	/**
	 * Hides all five detail layouts and returns them in fixed order: today, yesterday, month, last
	 * month, default. setDetailedView fills them by position, and the fallback in
	 * setDetailViewLong takes the last one.
	 */
	private List<LinearLayout> initDetailViewLayouts(RelativeLayout newView) {
		List<LinearLayout> llList = new ArrayList<LinearLayout>();
		
		LinearLayout ll = (LinearLayout) newView.findViewById(R.id.detailedInfo_today);
		ll.setVisibility(View.GONE);
		llList.add(ll);
		
		LinearLayout ll1 = (LinearLayout) newView.findViewById(R.id.detailedInfo_yesterday);
		ll1.setVisibility(View.GONE);		
		llList.add(ll1);
		
		LinearLayout ll2 = (LinearLayout) newView.findViewById(R.id.detailedInfo_month);
		ll2.setVisibility(View.GONE);		
		llList.add(ll2);
		
		LinearLayout ll3 = (LinearLayout) newView.findViewById(R.id.detailedInfo_last_month);
		ll3.setVisibility(View.GONE);
		llList.add(ll3);
		
		LinearLayout ll4 = (LinearLayout) newView.findViewById(R.id.detailedInfo_default);
		ll4.setVisibility(View.GONE);		
		// There should be just one - but cleanup just to be sure..
		ll4.removeAllViews();
		llList.add(ll4);
		
		return llList;
	}

	/*
	 * Fills one detail layout per aggregated time period.
	 */
	private void setDetailedView(List<LinearLayout> llList, List<ViewAppTrace_ListElement> trafficPerUid) {
		try {
			int i = 0;
			Iterator<ViewAppTrace_ListElement> listIt = trafficPerUid.iterator();
			while (listIt.hasNext()){
				ViewAppTrace_ListElement currentTimePeriod = new ViewAppTrace_ListElement();
				currentTimePeriod = listIt.next();
				
				// The i-th period goes into the i-th layout whatever its span. A sixth period
				// throws IndexOutOfBoundsException, caught below, leaving the earlier layouts
				// filled.
				LinearLayout ll = llList.get(i);

				ll.setVisibility(View.VISIBLE);
				int iText = 0;
				i++;
				String sText = currentTimePeriod.getTimeSpan();
				// Uppercased so span names match regardless of case; an unrecognised name leaves
				// iText at 0.
				sText=sText.toUpperCase();
				
			    // hide private data on default
			    ((TextView) ll.findViewById(R.id.txtForegroundTraffic)).setVisibility(View.GONE);
			    ((TextView) ll.findViewById(R.id.txtForegroundTraffic_wifi)).setVisibility(View.GONE);
			    ((TextView) ll.findViewById(R.id.txtForegroundTraffic_mobile)).setVisibility(View.GONE);
				
				// Determine line headline 
			    if (sText.equals("CURRENTMONTH")) {
					iText = R.string.radioopt_app_history_traffic_current_month;
				} else if (sText.equals("LASTMONTH")) {	
					iText = R.string.radioopt_app_history_traffic_last_month;
				} else if (sText.equals("YESTERDAY")) {				
					iText = R.string.radioopt_app_history_traffic_yesterday;
				} else if (sText.equals("TODAY")) {				
					iText = R.string.radioopt_app_history_traffic_today;
				}
				
				// show private data if available only...
				if ( (sText.equals("TODAY")) || (sText.equals("YESTERDAY")) ) {
				    ((TextView) ll.findViewById(R.id.txtForegroundTraffic)).setVisibility(View.VISIBLE);
                    TextView item = (TextView) ll.findViewById(R.id.txtForegroundTraffic_wifi);
                    item.setVisibility(View.VISIBLE);
                    int value = currentTimePeriod.getRatioForegroundWifi();
                    // A ratio below 0 marks it as unavailable and shows "-".
                    if (value > -1) { 
                        item.setText(Integer.toString(value) + " [%]");
                    } else {
                        item.setText("-");
                    }
                    item = (TextView) ll.findViewById(R.id.txtForegroundTraffic_mobile);
                    item.setVisibility(View.VISIBLE);
                    value = currentTimePeriod.getRatioForegroundMobile();
                    if (value > -1) { 
                        item.setText(Integer.toString(value) + " [%]");
                    } else {
                        item.setText("-");
                    }
				}	
				// Set headline for line
				TextView item = (TextView) ll.findViewById(R.id.Timespan);				
				// iText is a string resource id, so this overload loads the localized headline.
				item.setText(iText);
				
				// Set Tx / Tx total for line
				item = (TextView) ll.findViewById(R.id.txtRxTxW);
				item.setText(currentTimePeriod.getTotalBytesWifi());
				
				item = (TextView) ll.findViewById(R.id.txtRxTxM);
				item.setText(currentTimePeriod.getTotalBytesMobile());
				
				// Set Rx / Tx for line
				item = (TextView) ll.findViewById(R.id.txtRxW);
				item.setText(currentTimePeriod.getRxBytesWifi());
				
				item = (TextView) ll.findViewById(R.id.txtTxW);
				item.setText(currentTimePeriod.getTxBytesWifi());
				
				item = (TextView) ll.findViewById(R.id.txtRxM);
				item.setText(currentTimePeriod.getRxBytesMobile());
				
				item = (TextView) ll.findViewById(R.id.txtTxM);
				item.setText(currentTimePeriod.getTxBytesMobile());
			}
						
		} catch (Exception e) {
			// Any failure stops filling further periods; layouts already filled keep their values.
			LOG.ee(TAG, this.getClass().getSimpleName() + ".setDetailedView: "+e.toString());
		}
	}
	

	//
	//    #### Note ####
	//
	//    Gesture callbacks have to be registered in the host context.
	//    
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// This is called from the event handler in the Activity
	}
}
