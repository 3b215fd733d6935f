/*
 * Adapter that turns SpeedtestEntry records into list rows, each a RelativeLayout holding the
 * inflated entry layout. getView fills the fields every row shows: date, network, download speed
 * and upload speed. Then, by the entry's expanded flag, it calls setShort to hide the rest, or
 * calls setLong and fills in file sizes, ping statistics, website figures and coordinates. Rows
 * are recycled, so each pass sets visibility both ways instead of relying on the row's earlier
 * state. Zero or missing values show as "N/A", and tapping the location block of an expanded row
 * opens History_MapView for that entry.
 */
package com.tm.speedtest;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tm.monitoring.TMCoreMediator;
import com.tm.util.LOG;
import com.tm.view.R;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

final class History_ArrayAdapter extends ArrayAdapter<SpeedtestEntry> {

	/**
	 * Four decimals and a dot separator whatever the device locale, e.g. 8.5 becomes "8.5000".
	 */
	private static DecimalFormat formatLongLat = new DecimalFormat("###.0000",new DecimalFormatSymbols(Locale.US));

	private static final String TAG = "History_ArrayAdapter";
	
	/**
	 * One decimal for ping figures, used with Locale.US so the separator is always a dot.
	 */
	private static String numberFormat = "%.1f";
	
	/**
	 * Month names follow the device's default locale; one instance is shared by every adapter.
	 */
	private static final SimpleDateFormat DATE_FORMATER = new SimpleDateFormat("MMM dd  HH:mm");

	private final int resource;
	
	private Context _ctx;
	
	private static int _position;
	
	
	

	
	public History_ArrayAdapter(final Context _context, final int textViewResourceId) {
		super(_context, textViewResourceId);
		resource = textViewResourceId;
		_ctx = _context;
	}
	

	
	@Override
	public View getView(final int position, View convertView, final ViewGroup parent)
	{
		
		_position = position;
		
		final SpeedtestEntry item = getItem(position);
		RelativeLayout newView;

		// A recycled row is reused as it is; its earlier texts and visibilities stay until
		// overwritten below.
		if (convertView == null)
		{
			newView = new RelativeLayout(getContext());
			final String inflater = Context.LAYOUT_INFLATER_SERVICE;
			final LayoutInflater vi = (LayoutInflater)getContext().getSystemService(inflater);
			vi.inflate(resource, newView, true);
		}
		else
		{
			newView = (RelativeLayout)convertView;
		}
		
		TextView text = null;

		//******************* Shared Views ****************//

		//Setting date
		text = (TextView) newView.findViewById(R.id.date);
		final long time = item.getTime();
		final String strTime = DATE_FORMATER.format(new Date(time));	
		text.setText(strTime);

		//Setting Network type
		text = (TextView) newView.findViewById(R.id.network);
		text.setText(item.getNetwork());
		
		text = (TextView) newView.findViewById(R.id.network_detail);
		// Null or empty detail hides the field, but the non-empty branch does not show it again;
		// setLong re-shows every child and repeats this check.
		if(item.getNetworkDetail() == null)
		{
			text.setVisibility(View.GONE);
		}
		else
		{	
			if (item.getNetworkDetail().length() == 0){
				text.setVisibility(View.GONE);
			}
			else {
				text.setText(item.getNetworkDetail());
			}		
		}
		
		
		//Setting Download Speed
		text = (TextView) newView.findViewById(R.id.speed);
		text.setText(String.valueOf(item.getSpeed()));
			
		//Setting Upload Speed
		text = (TextView) newView.findViewById(R.id.speed_upload);
		text.setText(String.valueOf(item.getSpeedUpload()));

		
		// Provide an arrow for expand the view to more details
		final ImageView expand = (ImageView) newView.findViewById(R.id.expand);
		
		// Provide an arrow for hide the extended view
		final ImageView expanded = (ImageView) newView.findViewById(R.id.expanded);
		
	
		if (item.isExpanded())
		{
			setLong(newView, item);
			expanded.setVisibility(View.VISIBLE);
			expand.setVisibility(View.GONE);
			

			//******************* Detailed View ****************//
			

			/** Filesize*/

			text = (TextView) newView.findViewById(R.id.filesize);
			// Byte counts appear as whole KiB, truncated: 1536000 bytes give 1500.
			text.setText(String.valueOf((int)(item.getFilesize() / 1024.0)));
			/** Upload Filesize */
			text = (TextView) newView.findViewById(R.id.filesize_upload);
			text.setText(String.valueOf((int)(item.getFilesizeUpload() / 1024.0)));

			
			
			/** Ping: multiples of 100000 hold the http ping, the remainder the ping */
			double dval = item.getAvg();
			// E.g. a stored 2300045.5 gives 23 as the http part and 45.5 as the remainder.
			int i_ping_avg = (int) (dval / 100000.0);
			double ping_avg = dval - (100000 * i_ping_avg);
			
			dval = item.getMax();
			int i_ping_max = (int) (dval / 100000.0);
			double ping_max = dval - (100000 * i_ping_max);
			
			dval = item.getMin();
			int i_ping_min = (int) (dval / 100000.0);
			double ping_min = dval - (100000 * i_ping_min);
			
			
			/** Use http ping instead if ping is 0 or above the http ping */
			boolean usePing = true;

			// Decided from the minimum alone but applied to all four figures. E.g. ping min 60.0
			// against http min 23 switches every value to its http part, and so does a ping min of
			// 0.
			if(ping_min == 0.0 || (i_ping_min > 0 && ping_min > i_ping_min))
				usePing = false;
			
			dval = item.getStddev();
			int i_ping_stddev = (int) (dval / 100000.0);
			double ping_stddev = dval - (100000 * i_ping_stddev);
			
			
			if(!usePing)
			{
				ping_avg 	 = i_ping_avg;
				ping_min 	 = i_ping_min;
				ping_max 	 = i_ping_max;
				ping_stddev  = i_ping_stddev;
			}

			
			text = (TextView) newView.findViewById(R.id.pingmin);
			// A value that is 0 after this choice is shown as N/A.
			if (ping_min != 0.0)
				text.setText(String.format(Locale.US, numberFormat, ping_min));
			else
				text.setText("N/A");

			text = (TextView) newView.findViewById(R.id.pingavg);
			if (ping_avg != 0.0)
				text.setText(String.format(Locale.US, numberFormat, ping_avg));
			else
				text.setText("N/A");

			text = (TextView) newView.findViewById(R.id.pingmax);
			if (ping_max != 0.0)
				text.setText(String.format(Locale.US, numberFormat, ping_max));
			else
				text.setText("N/A");
			
			text = (TextView) newView.findViewById(R.id.pingstddev);
			if (ping_stddev != 0.0)
				text.setText(String.format(Locale.US, numberFormat, ping_stddev));
			else
				text.setText("N/A");
			
			

			/** Url */
			String website = item.getWebsiteUrl();
			
			text = (TextView) newView.findViewById(R.id.website);
			if(website != null && !website.equals(""))
				text.setText(website.replace("http://", ""));
			else
				text.setText("N/A");
						
			/** Bytes */
			int website_val = item.getWebsiteSize();
			text = (TextView) newView.findViewById(R.id.website_size);
			
			// A size of 0, like a time of 0 below, is shown as N/A.
			if(website_val != 0){
				text.setText(String.valueOf(website_val));
			}
			else{
				text.setText("N/A");
			}
			
			/** milliseconds */
			website_val = item.getWebsiteTime();
			text = (TextView) newView.findViewById(R.id.website_time);
			if(website_val != 0){
				text.setText(String.valueOf(website_val));
			}
			else{
				text.setText("N/A");
			}
			
			/** get (long, lat)  **/
			final double value_long = item.getLongitude();
			final double value_lat = item.getLatitude();

			
			// The position counts as missing only when both values are exactly 0; then both fields
			// show white N/A, otherwise underlined cyan values in the location block.
			if(value_long == 0.0 && value_lat == 0.0)
			{
				TextView text1 = (TextView) newView.findViewById(R.id.longitude);
				text1.setText("N/A");
				text1.setTextColor(Color.WHITE);
				
				text1 = (TextView) newView.findViewById(R.id.latitude);
				text1.setText("N/A");
				text1.setTextColor(Color.WHITE);
 			}
			else{
				//first longitude
				TextView text1 = (TextView) newView.findViewById(R.id.longitude);
				final SpannableString textspan = new SpannableString(formatLongLat.format(value_long));
				textspan.setSpan( new UnderlineSpan(), 0, textspan.length(), 0 );
				text1.setText(textspan);
				text1.setTextColor( _ctx.getResources().getColor(R.color.radioopt_cyan));
				
				//second latitude
				text1 = (TextView) newView.findViewById(R.id.latitude);
				final SpannableString textspan1 = new SpannableString(formatLongLat.format(value_lat));
				textspan1.setSpan( new UnderlineSpan(), 0, textspan1.length(), 0 );
				text1.setText(textspan1);
				text1.setTextColor( _ctx.getResources().getColor(R.color.radioopt_cyan));
			}
		}
		else
		{
			setShort(newView);
			expanded.setVisibility(View.GONE);
			expand.setVisibility(View.VISIBLE);
		}

		return newView;
	}
	



	
	/****************************************************************
	 * 
	 * Defines the short view of the list entry
	 * 
	 ****************************************************************/
	private static void setShort(final RelativeLayout _row)
	{
		// Hides the location block and every child of SpeedtestEntry2, then re-shows eight views:
		// date, network, download and upload speed, each with its view whose id ends in 1. Hiding
		// everything first clears detail fields left visible by a recycled expanded row.
		int i = 0;
		final View view = _row.findViewById(R.id.LocationEntry);
		ViewGroup sub_view ;
		
		
		view.setVisibility(View.GONE);
		
		sub_view = (ViewGroup) _row.findViewById(R.id.SpeedtestEntry2);
		
		for (i = 0; i < sub_view.getChildCount(); i++)
		{
			sub_view.getChildAt(i).setVisibility(View.GONE);
		}
		
		/** Defines back the visible ones of the inner relative layout */
		sub_view.findViewById(R.id.date).setVisibility(View.VISIBLE);
		sub_view.findViewById(R.id.date1).setVisibility(View.VISIBLE);
		sub_view.findViewById(R.id.network).setVisibility(View.VISIBLE);
		sub_view.findViewById(R.id.network1).setVisibility(View.VISIBLE);
		sub_view.findViewById(R.id.speed).setVisibility(View.VISIBLE);
		sub_view.findViewById(R.id.speed1).setVisibility(View.VISIBLE);
		sub_view.findViewById(R.id.speed_upload).setVisibility(View.VISIBLE);
		sub_view.findViewById(R.id.speed_upload1).setVisibility(View.VISIBLE);
	}
	
	/****************************************************************
	 * 
	 * Defines the detailed view of the list entry
	 * 
	 ****************************************************************/
	private static void setLong(final RelativeLayout _row, final SpeedtestEntry item)
	{
		final View view = _row.findViewById(R.id.LocationEntry);
		view.setVisibility(View.VISIBLE);
		
		
		final View.OnClickListener clickListener = new View.OnClickListener() {
			
			@Override
			public void onClick(final View v){
				try{
					
					// Opens the map only when both latitude and longitude are nonzero, so a row
					// with a single zero coordinate does not react to taps.
					if(item.getLatitude() != 0.0 && item.getLongitude() != 0.0)
					{
						final DecimalFormat formatter = new DecimalFormat("###.#######",new DecimalFormatSymbols(Locale.US));
						
						final String mlat = formatter.format(item.getLatitude());
						final String mlong = formatter.format(item.getLongitude());
						
						@SuppressWarnings("unused")
						final String marker = mlat+","+mlong;
						
						// The intent carries lat, lon and the entry time as date, and is started
						// through a PendingIntent built on the application context.
						final Intent mapIntent = new Intent(TMCoreMediator.getAppContext(), History_MapView.class);
						mapIntent.putExtra("lat", item.getLatitude());
					    mapIntent.putExtra("lon", item.getLongitude());
					    mapIntent.putExtra("date", item.getTime());
						
						final PendingIntent myPendingIntent = PendingIntent.getActivity(TMCoreMediator
						        .getAppContext(), 0, mapIntent, 0); 
						
						myPendingIntent.send();
						// Cancelling right after send means the next tap's getActivity, with the
						// same request code 0, creates a new PendingIntent holding the new extras
						// rather than reusing the old ones.
						myPendingIntent.cancel();
					}
					
				} catch(Exception e){
					// Any failure while launching is logged and the tap has no other effect.
					LOG.stackTrace(TAG, e);
				}
				
			}};
		view.setOnClickListener(clickListener);
		
		TextView text = null;
		
		final ViewGroup sub_view = (ViewGroup) _row.findViewById(R.id.SpeedtestEntry2);
		// Every child is made visible first, so network_detail is checked again below because this
		// loop has just shown it.
		for (int i = 0; i < sub_view.getChildCount(); i++)
		{
			sub_view.getChildAt(i).setVisibility(View.VISIBLE);
		}
		
		text = (TextView) sub_view.findViewById(R.id.network_detail);
		if(item.getNetworkDetail() == null)
		{
			text.setVisibility(View.GONE);
		}
		else
		{	
			if (item.getNetworkDetail().length() == 0){
				text.setVisibility(View.GONE);
			}
			else {
				text.setText(item.getNetworkDetail());
			}		
		}
	}	
}
