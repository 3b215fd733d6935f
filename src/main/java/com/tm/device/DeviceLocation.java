/*
 * Fills an already inflated location panel. The single public method reads the location trace from
 * TMCoreMediator and hands the latest GPS fix, network fix and GPS status to three fillers. Each
 * filler finds TextViews by id under one row view and writes formatted text. When its input is
 * null, it blanks every field and puts a not-available text in the first one. Any exception is
 * logged, which can leave the panel partly filled.
 */
package com.tm.device;

import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.view.View;
import android.widget.TextView;

import com.tm.location.LocationTrace;
import com.tm.monitoring.TMCoreMediator;
import com.tm.util.LOG;
import com.tm.view.R;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Fills the location panel of the device screen (elem_device_location) from the location trace:
 * the latest GPS fix, the latest network location and the satellites of the latest GPS status,
 * formatted as Device_Location_ArrayAdapter formats them.
 */
public class DeviceLocation {

	private static final String TAG = "RO.DeviceLocation";

	/**
	 * Satellite rows in display order. The array length caps how many satellites are shown.
	 */
	private static final int[] SAT_IDS = { R.id.Sat1, R.id.Sat2, R.id.Sat3, R.id.Sat4, R.id.Sat5, R.id.Sat6, R.id.Sat7,
			R.id.Sat8, R.id.Sat9, R.id.Sat10, R.id.Sat11, R.id.Sat12 };

	/**
	 * @param root
	 *            the location panel (R.id.device_location)
	 */
	public static void getDeviceLocationView(View root) {
		try {
			final LocationTrace trace = TMCoreMediator.getInstance().getLocationTrace();
			setGPS(root.findViewById(R.id.GPS_Item), trace.getLatestLocationGPS());
			setNetwork(root.findViewById(R.id.Network_Item), trace.getLatestLocationNetwork());
			setSatellites(root, trace.getLatestStatusGPS());
		} catch (Exception e) {
			// One catch covers all three fillers, so a failure in one skips those that follow it.
			LOG.stackTrace(TAG, e);
		}
	}

	private static void setGPS(View item, Location loc) {
		if (loc == null) {
			setNotAvailable(item, R.id.txtGPSDate, R.id.txtGPSLatitude, R.id.txtGPSLongitude, R.id.txtGPSAltitude,
					R.id.txtGPSAccuracy, R.id.txtGPSSpeedKmH, R.id.txtGPSSpeedmH);
			return;
		}
		// "0.#" prints at most one decimal and no trailing zero: 12.34 becomes 12.3, and 12.0
		// becomes 12.
		final DecimalFormat decf1 = new DecimalFormat("0.#");
		// Uses the device's default locale and time zone.
		setText(item, R.id.txtGPSDate, new SimpleDateFormat("dd MMM yyyy HH:mm").format(new Date(loc.getTime())));
		// Seven decimals, for example 48.1234567.
		setText(item, R.id.txtGPSLatitude, new DecimalFormat("0.0000000").format(loc.getLatitude()));
		setText(item, R.id.txtGPSLongitude, new DecimalFormat("0.0000000").format(loc.getLongitude()));
		// A missing altitude or accuracy leaves the field empty rather than showing 0.
		setText(item, R.id.txtGPSAltitude, loc.hasAltitude() ? decf1.format(loc.getAltitude()) + " m" : "");
		setText(item, R.id.txtGPSAccuracy, loc.hasAccuracy() ? decf1.format(loc.getAccuracy()) + " m" : "");
		// m/s to km/h and mi/h, truncated
		final float speed = loc.getSpeed();
		// Example: 10 m/s gives 36.0, cast to 36, shown as "36 km/h". The same speed times 2.236
		// gives 22.36, shown as "22 mi/h". After the int cast, "0.#" never prints a decimal.
		setText(item, R.id.txtGPSSpeedKmH, loc.hasSpeed() ? decf1.format((int) (speed * 3.6F)) + " km/h" : "");
		setText(item, R.id.txtGPSSpeedmH, loc.hasSpeed() ? decf1.format((int) (speed * 2.236F)) + " mi/h" : "");
	}

	private static void setNetwork(View item, Location loc) {
		if (loc == null) {
			// With no network fix, the date field shows the not-available text and the other
			// fields are cleared.
			setNotAvailable(item, R.id.txtDate, R.id.txtLatitude, R.id.txtLongitude, R.id.txtAccuracy);
			return;
		}
		setText(item, R.id.txtDate, new SimpleDateFormat("dd MMM yyyy HH:mm").format(new Date(loc.getTime())));
		setText(item, R.id.txtLatitude, new DecimalFormat("0.0000000").format(loc.getLatitude()));
		setText(item, R.id.txtLongitude, new DecimalFormat("0.0000000").format(loc.getLongitude()));
		setText(item, R.id.txtAccuracy, loc.hasAccuracy() ? new DecimalFormat("0.#").format(loc.getAccuracy()) + " m" : "");
	}

	/**
	 * Shows the first twelve satellites and hides the other rows; the satellite part is hidden
	 * without satellites.
	 */
	private static void setSatellites(View root, GpsStatus status) {
		int i = 0;
		// A null status or a null satellite list counts as zero satellites.
		if (status != null && status.getSatellites() != null) {
			for (GpsSatellite sat : status.getSatellites()) {
				// Stops after twelve satellites; any further ones are not shown.
				if (i >= SAT_IDS.length) {
					break;
				}
				// i++ both picks the row and counts the rows used, and that count drives the
				// hiding below.
				final View item = root.findViewById(SAT_IDS[i++]);
				item.setVisibility(View.VISIBLE);
				setText(item, R.id.txtPrn, String.valueOf(sat.getPrn()));
				setText(item, R.id.txtSNR, String.valueOf(sat.getSnr()));
				// Angles are cut to whole degrees, so 123.7 shows as 123°.
				setText(item, R.id.txtAzimut, String.valueOf((int) sat.getAzimuth()) + "°");
				setText(item, R.id.txtElevation, String.valueOf((int) sat.getElevation()) + "°");
				setText(item, R.id.txtAlmanach, String.valueOf(sat.hasAlmanac()));
				setText(item, R.id.txtEphemerides, String.valueOf(sat.hasEphemeris()));
			}
		}
		// Example: with 5 satellites the section stays visible and rows 6 to 12 are hidden. With
		// none, the section is gone and all twelve rows are hidden.
		root.findViewById(R.id.Sat_Item).setVisibility(i == 0 ? View.GONE : View.VISIBLE);
		for (int n = i; n < SAT_IDS.length; n++) {
			root.findViewById(SAT_IDS[n]).setVisibility(View.GONE);
		}
	}

	/**
	 * The first field tells that there is no location, the others are cleared.
	 */
	private static void setNotAvailable(View item, int... ids) {
		// Every id is cleared first, then the first one gets the message. ids must not be empty,
		// or ids[0] throws.
		for (int id : ids) {
			setText(item, id, "");
		}
		setText(item, ids[0], item.getContext().getString(R.string.radioopt_device_view_location_notavail));
	}

	/**
	 * A missing id or a view that is not a TextView throws here; getDeviceLocationView catches it.
	 */
	private static void setText(View item, int id, String text) {
		((TextView) item.findViewById(id)).setText(text);
	}
}
