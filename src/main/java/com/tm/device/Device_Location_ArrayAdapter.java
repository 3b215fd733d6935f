/*
 * Each list item becomes a titled table of rows. The item ID ID_GPS_STATUS shows one block per
 * satellite from the GPS status, and an ID of 500 or more shows the location at index ID minus
 * 500. getView reuses or inflates the item layout, clears its table, fills it through the
 * inherited addRow helpers, and then appends a blank padding row. The location list and GPS status
 * are fixed at construction and shared by every item.
 */
package com.tm.device;

import android.content.Context;
import android.content.res.Resources;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.tm.util.LOG;
import com.tm.view.R;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class Device_Location_ArrayAdapter extends Device_ArrayAdapter 
{	
	/**
	 * ID GPS status
	 * 
	 * This id is used to show the GPS status page.
	 */
	public static final int				ID_GPS_STATUS	= 101;
	/**
	 * Locations
	 */
	private final List<Location>		myLocations;

	/**
	 * GPS satellites information
	 */
	private final GpsStatus				myGpsStatus;
	
	/**
	 * Constructor
	 * @param _context
	 * @param _viewResourceId
	 * @param items
	 */
	public Device_Location_ArrayAdapter(Context _context, int _viewResourceId, 
										List<Integer> items, List<Location> _locations, GpsStatus _gpsStatus)
	{
		super(_context, _viewResourceId, items);
		// Either value may be null; getView then shows a not-available or no-status row instead of
		// reading it.
		myLocations = _locations;
		myGpsStatus = _gpsStatus;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		RelativeLayout newView;

		// A fresh view is a RelativeLayout wrapper with the resource inflated into it, so the cast
		// in the else branch holds for views this adapter created.
		if (convertView == null)
		{
			// Un-inflated parent, inflate it & get a ref
			newView = new RelativeLayout(getContext());
			String inflater = Context.LAYOUT_INFLATER_SERVICE;
			LayoutInflater vi;
			vi = (LayoutInflater) getContext().getSystemService(inflater);
			vi.inflate(myResourceId, newView, true);
		}
		else
		{
			// Parent already exists, re-use it.
			newView = (RelativeLayout) convertView;
		}

		// Auto-unboxing the Integer item means a null entry in the items list would throw here.
		int currentId = getItem(position);
		
		LOG.dd("CURRENTID", currentId + ""); //$NON-NLS-1$ //$NON-NLS-2$
		LOG.dd("POSITION", position + ""); //$NON-NLS-1$ //$NON-NLS-2$
		
		Resources res = myContext.getResources();
		TextView pName = (TextView) newView.findViewById(R.id.Name);
		TableLayout tl = (TableLayout) newView.findViewById(R.id.Table);
		pName.setTextSize(TEXT_SIZE);
		// A recycled view still holds the previous item's rows, so without this they would pile
		// up.
		tl.removeAllViews();
	
		
		if(currentId == Device_Location_ArrayAdapter.ID_GPS_STATUS)
		{
			pName.setText("GPS status");   //$NON-NLS-1$
			
			if(null == myGpsStatus)
			{
				addRow(tl, res.getString(R.string.radioopt_device_view_location_gps_no_status), ""); //$NON-NLS-1$	
			}
			else
			{
				Iterable<GpsSatellite> mySattelites = myGpsStatus.getSatellites();

				// i counts satellites, numbers each heading row, and stays 0 when the iterable
				// yields nothing.
				int i = 0;
				if(null != mySattelites)
				{
					for(GpsSatellite sat : mySattelites)
					{
						i++;
						int txtcolor = res.getColor(R.color.radioopt_cyan);
						
						// The one-string addRow makes a heading that spans both columns, here
						// tinted cyan.
						addRow(tl, res.getString(R.string.radioopt_device_view_location_gps_satellite) + " " + i, txtcolor); //$NON-NLS-1$
						addRow(tl, res.getString(R.string.radioopt_device_view_location_gps_azimuth), String.valueOf((int)sat.getAzimuth()) + "°"); //$NON-NLS-1$
						addRow(tl, res.getString(R.string.radioopt_device_view_location_gps_elevation), String.valueOf((int)sat.getElevation()) + "°");	//$NON-NLS-1$
						addRow(tl, res.getString(R.string.radioopt_device_view_location_gps_snr), String.valueOf(sat.getSnr()) );
						addRow(tl, res.getString(R.string.radioopt_device_view_location_gps_prn), String.valueOf(sat.getPrn()) );
						addRow(tl, res.getString(R.string.radioopt_device_view_location_gps_has_almanac), String.valueOf(sat.hasAlmanac()) );
						addRow(tl, res.getString(R.string.radioopt_device_view_location_gps_has_ephemeris), String.valueOf(sat.hasEphemeris())  );
					}
					if(0 == i)
					{
						addRow(tl, res.getString(R.string.radioopt_device_view_location_gps_no_satellites), ""); //$NON-NLS-1$	
					}
				}
				else
				{
					// Uses the spanning single-string row with default colour, unlike the
					// two-column empty-iteration case above.
					addRow(tl, res.getString(R.string.radioopt_device_view_location_gps_no_satellites) );	
				}
			}
		}
		else if(currentId >= 500)
		{	
			try
				{
				SimpleDateFormat df = new SimpleDateFormat("dd MMM yyyy HH:mm"); //$NON-NLS-1$
				
				// Seven fixed decimals, e.g. 13.405 becomes "13.4050000"; "0.#" keeps at most one,
				// e.g. 12.34 becomes "12.3".
				DecimalFormat decf7 = new DecimalFormat("0.0000000"); //$NON-NLS-1$
				DecimalFormat decf1 = new DecimalFormat("0.#");  //$NON-NLS-1$
				
				if(null == myLocations)
				{
					addRow(tl, res.getString(R.string.radioopt_device_view_location_notavail), ""); //$NON-NLS-1$
				}
				else
				{
					// Example: ID 502 selects index 2, the third location; an index past the list
					// end throws and is caught below.
					Location loc = myLocations.get(currentId - 500);
				
					if(null == loc)
					{
						addRow(tl, res.getString(R.string.radioopt_device_view_location_notavail), ""); //$NON-NLS-1$	
					}
					else
					{
						
						// The title follows the provider name; a null provider would throw and end
						// this item's table at the outer catch.
						if ( loc.getProvider().equals("network") )  //$NON-NLS-1$
							pName.setText(R.string.radioopt_device_view_location_network); 
						else if ( loc.getProvider().equals("gps")  ) //$NON-NLS-1$
							pName.setText("GPS");   //$NON-NLS-1$
						else
							pName.setText( loc.getProvider()  );
							
						
						// Failures while listing extras are ignored, so the date, coordinates and
						// optional fields are still shown.
						try
						{
							// Get satellites information
							if ( loc.getProvider().equals("gps") )   //$NON-NLS-1$
							{	
								Bundle extras = loc.getExtras();
								if (null != extras) 
								{	
									// Every extras key gets its own row; only "satellites" is
									// given a localized label.
									for( String s : extras.keySet() )
									{
										if (s.equals("satellites") ) //$NON-NLS-1$
										{
											addRow(tl, res.getString(R.string.radioopt_device_view_location_gps_satellites),  extras.get(s).toString()  );

										}
										else 
										{										
											addRow(tl, s,  extras.get(s).toString()  );
										} 
									} 
								} 
							}
						}
						catch (Exception e)
						{
						}
								
						// getTime is milliseconds since the epoch, formatted in the device's
						// default locale and time zone.
						addRow( tl, res.getString(R.string.radioopt_general_date), df.format(new Date(loc.getTime()))   );
						addRow( tl, res.getString(R.string.radioopt_general_longitude), decf7.format(loc.getLongitude())   );
						addRow( tl, res.getString(R.string.radioopt_general_latitude), decf7.format(loc.getLatitude())   );
						// Altitude, accuracy, bearing and speed rows appear only when the fix
						// carries that value.
						if(loc.hasAltitude())
						{
							addRow( tl, res.getString(R.string.radioopt_device_view_location_altitude), decf1.format(loc.getAltitude()) +  " m");  //$NON-NLS-1$
						}
						if( loc.hasAccuracy())
						{
							addRow( tl, res.getString(R.string.radioopt_device_view_location_accuracy), decf1.format(loc.getAccuracy()) +  " m");   //$NON-NLS-1$
						}
						if(loc.hasBearing())
						{
							addRow( tl, res.getString(R.string.radioopt_device_view_location_bearing), decf1.format(loc.getBearing())+ "°"   );  //$NON-NLS-1$
						}
						if(loc.hasSpeed())
						{
							float speed =loc.getSpeed();
							// Speed is in metres per second and is truncated to an int before
							// formatting, so 10 m/s shows "36 km/h" and "22 mi/h" (22.36
							// truncated).
							addRow( tl, res.getString(R.string.radioopt_device_view_location_speed), decf1.format( (int) (speed * 3.6F) ) +  " km/h");  //$NON-NLS-1$
							// The empty label places the mph value under the km/h row as a
							// continuation.
							addRow( tl, "", decf1.format( (int) (speed * 2.236F) ) +  " mi/h");  //$NON-NLS-1$
						}	
					}
				}
				}
				catch(Exception e)
				{
					// Logging keeps the rows already added, and the padding row is still appended.
					LOG.stackTrace(Device_ArrayAdapter.TAG, e);
				}
			}
		
		//-----------------------------------------------------------------------------------------------------------------------------
		// Always add a bottom padding
		//-----------------------------------------------------------------------------------------------------------------------
		addRow(tl, " ", " "); //$NON-NLS-1$ //$NON-NLS-2$
		
		// The padding row is added on every path, including unknown IDs and caught errors.
		return newView;
	}
	
	/**
	 * Click handler; does nothing
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
	}
}
