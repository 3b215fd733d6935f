/*
 * Builds a map overlay of failed data connection setups. At construction it loads the failed
 * setups, merges entries that lie within 2 m of an earlier one into a single marker with an
 * occurrence count, and moves the map to the last kept entry. draw places a marker bitmap for each
 * kept entry. A touch-up finds the nearest kept marker within 1000 m and stores its position in
 * index. setBubbleSummary then reads the entry and count at that same index to fill the bubble.
 * The kept setups and the counts are parallel lists, and both must stay the same length and order.
 */
package com.tm.quality;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.tm.monitoring.ConnectionSetup;
import com.tm.monitoring.TMCoreMediator;
import com.tm.monitoring.TMMonitor;
import com.tm.speedtest.SpeedTestUtils;
import com.tm.util.LOG;
import com.tm.util.Tools;
import com.tm.view.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class QualityMapOverlayDataServices extends Overlay {

	/**
	 * Position of the last marker picked by getClosestMarker. It indexes both cleared lists and
	 * keeps its old value when a tap finds no marker within range.
	 */
	public int index = 0;

	private Context mCtx = TMCoreMediator.getAppContext();

	private static final String TAG = "RO.Quality.MapViewOverlayDataServices";
	/**
	 * Formats the failure time in the bubble, for example as month, day, hours and minutes.
	 */
	private static final SimpleDateFormat DATE_FORMATER = new SimpleDateFormat("MMM dd  HH:mm");

	/**
	 * Stays null when there were no failed setups at construction, and draw and getClosestMarker
	 * handle that null.
	 */
	private List<ConnectionSetup> mClearedConnectionSetups;
	private List<Integer> mNumOfOccurence;

	/**
	 * The data is read only here, so showing fresh data needs a new overlay instance.
	 */
	QualityMapOverlayDataServices(MapController mapControl) {
		setMapData(mapControl);
	}

	public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
		super.draw(canvas, mapView, shadow);
		List<ConnectionSetup> setups = getClearedConnectionSetups();
		
		if (setups != null) {
			GeoPoint gp;
			Point screenPts;
			
			int latE6_helper;
			int lonE6_helper;
			
			Iterator<ConnectionSetup> it = setups.iterator();
			
			while (it.hasNext()) {
				ConnectionSetup setup_helper = (ConnectionSetup) it.next();
				long geolocationEncoded = setup_helper.getGeoLocation();
				
				latE6_helper = (int) (Tools.decodeLat(geolocationEncoded) * 1E6);
				lonE6_helper = (int) (Tools.decodeLon(geolocationEncoded) * 1E6);
				
				gp = new GeoPoint(latE6_helper, lonE6_helper);
				// Entries with a zero latitude or a zero longitude are treated as having no
				// location and get no marker.
				if (gp.getLatitudeE6() == 0 || gp.getLongitudeE6() == 0)
					continue;
				
				screenPts = new Point();
				mapView.getProjection().toPixels(gp, screenPts);
				
				Bitmap bmp = getBitMap();
				// Subtracting the bitmap height puts its bottom-left corner on the location point.
				canvas.drawBitmap(bmp, screenPts.x, screenPts.y - bmp.getHeight(), null);
			}
		}

		// Returning true asks the map to draw this overlay again.
		return true;
	}

	public boolean onTouchEvent(MotionEvent event, MapView mapView) {
		// A press removes any open bubble from the map view before a new one may be added on
		// release.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			long currentTime_helper = System.currentTimeMillis();
			RelativeLayout rlt = null;
			
			try {
				rlt.setOnClickListener(null);
			} catch (Exception e) {
			}
			
			// remove old bubble from map
			mapView.removeAllViews();
		}
		// Action 1 is ACTION_UP, so the bubble appears when the finger lifts.
		if (event.getAction() == 1) {
			GeoPoint p = mapView.getProjection().fromPixels((int) event.getX(), (int) event.getY());
			LayoutInflater inflater = (LayoutInflater) mCtx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			RelativeLayout rlt = (RelativeLayout) inflater.inflate(R.layout.elem_quality_mapview_overlay, null);
			GeoPoint targetPoint = getClosestMarker(p, getClearedConnectionSetups());
			
			if (targetPoint != null) {
				if (targetPoint.getLatitudeE6() != 0 && targetPoint.getLongitudeE6() != 0) {
					setBubbleSummary(rlt);
					// the display density is used as vertical offset of the bubble
					MapView.LayoutParams lp;
					int verticalOffset = SpeedTestUtils.getDisplayDensity();
					// The bubble is anchored at the marker point and is shifted vertically by the
					// density value.
					lp = new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT, MapView.LayoutParams.WRAP_CONTENT, targetPoint, 0, verticalOffset, MapView.LayoutParams.CENTER);
					mapView.addView(rlt, lp);
				} else {
					Toast toast = Toast.makeText(mCtx, mCtx.getString(R.string.radioopt_speedo_alert_no_location_title) + "\r\n"
							+ mCtx.getString(R.string.radioopt_speedo_alert_no_location_text), Toast.LENGTH_LONG);
					toast.show();
				}
				// Move the selected marker int the center of the screen
				mapView.getController().animateTo(targetPoint);
			}
		}
		// Returning false leaves the touch for the map's own panning and zooming.
		return false;

	}

	private void setBubbleSummary(RelativeLayout rlt) {
		// Relies on getClosestMarker having just set index, so the entry and its count describe
		// the tapped marker.
		ConnectionSetup setup = getClearedConnectionSetups().get(index);
		long time = setup.getTs();
		String strTime = DATE_FORMATER.format(new Date(time));

		int nNumOfOccurence = getNumOfOccurence().get(index);

		TextView tv = (TextView) rlt.findViewById(R.id.title);
		tv.setText(mCtx.getString(R.string.radioopt_quality_localized_data_failures));

		TextView tv1 = (TextView) rlt.findViewById(R.id.countTxt);
		tv1.setText(nNumOfOccurence + "");

		TextView tv2 = (TextView) rlt.findViewById(R.id.dateTxt);
		tv2.setText(strTime);
	}

	private GeoPoint getClosestMarker(GeoPoint p, List<ConnectionSetup> setups) {
		GeoPoint gp = null;
		
		// no markers on the map
		if (setups == null || setups.isEmpty())
			return null;
		
		// check distance with first entry
		ConnectionSetup setup_helper = setups.get(0);
		long geolocationEncoded = setup_helper.getGeoLocation();
		
		int latE6_helper = (int) (Tools.decodeLat(geolocationEncoded) * 1E6);
		int lonE6_helper = (int) (Tools.decodeLon(geolocationEncoded) * 1E6);		
		
		float[] results = new float[3];
		
		Location.distanceBetween(p.getLatitudeE6() / 1E6, p.getLongitudeE6() / 1E6, latE6_helper / 1E6, lonE6_helper / 1E6, results);
		
		// The first entry sets the starting minimum even when it is 1000 m or more away, and the
		// distance is truncated to whole metres. For example, distances of 1500, 800 and 900 m
		// give a minimum of 1500, then 800, which is picked with index 1, and 900 does not beat
		// it.
		int fMinDistance = (int) results[0];
		if (fMinDistance < 1000) {
			gp = new GeoPoint(latE6_helper, lonE6_helper);
			index = 0;
		}
		
		// check distance for all point in the dataset
		
		for (int i = 1; i < setups.size(); i++) {
			
			long geolocationEncodedNext = setups.get(i).getGeoLocation();
			
			int latE6_helper_next = (int) (Tools.decodeLat(geolocationEncodedNext) * 1E6);
			int lonE6_helper_next = (int) (Tools.decodeLon(geolocationEncodedNext) * 1E6);
			
			Location.distanceBetween(p.getLatitudeE6() / 1E6, p.getLongitudeE6() / 1E6, latE6_helper_next / 1E6, lonE6_helper_next / 1E6, results);
			
			// A point replaces the current pick only if it is nearer than the running minimum and
			// also under 1000 m, so null comes back when every marker is farther away.
			if (results[0] < fMinDistance) {
				fMinDistance = (int) results[0];
				if (fMinDistance < 1000) {
					gp = new GeoPoint(latE6_helper_next, lonE6_helper_next);
					index = i;
				}
			}
		}
		return gp;
	}

	private Bitmap getBitMap() {
		Resources res = mCtx.getResources();
		return BitmapFactory.decodeResource(res, R.drawable.marker_default);
	}

	private void setMapData(MapController mapControl) {
		List<ConnectionSetup> setups = getDataForMapView();
		
		if (setups != null && setups.size() > 0) {

			List<ConnectionSetup> setupsCleared = new ArrayList<ConnectionSetup>();
			List<Integer> numOfOccurence = new ArrayList<Integer>();
			List<Integer> numOfOccurenceCleared = new ArrayList<Integer>();

			List<Integer> InvalidEntries = new ArrayList<Integer>();

			float[] results = { 0, 0, 0 };
			
			// Each pair is compared once. A later entry under 2 m from an earlier one is marked
			// invalid and adds to the earlier entry's count. For example, with A, B 1 m from A and
			// C far away, the counts are 2, 1 and 1, B is dropped, and the result is [A, C] with
			// [2, 1].
			for (int i = 0; i < setups.size(); i++) {
				
				int count = 1;
				long geolocationEncoded = setups.get(i).getGeoLocation();
				
				int lat_helper = (int) (Tools.decodeLat(geolocationEncoded) * 1E6);
				int lon_helper = (int) (Tools.decodeLon(geolocationEncoded) * 1E6);
				
				for (int idx = i + 1; idx < setups.size(); idx++) {
					
					long nextGeolocationEncoded = setups.get(idx).getGeoLocation();
					
					int nextlat_helper = (int) (Tools.decodeLat(nextGeolocationEncoded) * 1E6);
					int nextlon_helper = (int) (Tools.decodeLon(nextGeolocationEncoded) * 1E6);
					
					Location.distanceBetween(lat_helper / 1E6, lon_helper / 1E6, nextlat_helper / 1E6, nextlon_helper / 1E6, results);
					
					if ((int) results[0] < 2) {
						if (!InvalidEntries.contains(idx))
							InvalidEntries.add(idx);
						count++;
					}
				}
				numOfOccurence.add(count);
			}
			int i = 0;
			try {
				while (i < setups.size()) {
					if (!InvalidEntries.contains(i)) {
						numOfOccurenceCleared.add(numOfOccurence.get(i));
						setupsCleared.add(setups.get(i));
					}
					i++;
				}
			} catch (Exception e) {
				LOG.stackTrace(TAG, e);
			}
			setClearedConnectionSetups(setupsCleared);
			setNumOfOccurence(numOfOccurenceCleared);

			// At least one entry always survives, because the first entry is never marked invalid,
			// so the last element exists.
			long geolocationEncoded = setupsCleared.get(setupsCleared.size() - 1).getGeoLocation();
			
			int latE6_helper = (int) (Tools.decodeLat(geolocationEncoded) * 1E6);
			int lonE6_helper = (int) (Tools.decodeLon(geolocationEncoded) * 1E6);
			
			GeoPoint gp_helper = new GeoPoint(latE6_helper, lonE6_helper);
			
			mapControl.animateTo(gp_helper);
			
			// Unlike draw, this warns only when both coordinates are zero.
			if (gp_helper.getLatitudeE6() == 0 && gp_helper.getLongitudeE6() == 0) {
				Toast.makeText(
						mCtx,
						mCtx.getString(R.string.radioopt_speedo_alert_no_location_title) + "\r\n"
								+ mCtx.getString(R.string.radioopt_speedo_alert_no_location_text), Toast.LENGTH_LONG).show();
			}
		}
	}

	public List<Integer> getNumOfOccurence() {
		return mNumOfOccurence;
	}

	public void setNumOfOccurence(List<Integer> _mNumOfOccurence) {
		mNumOfOccurence = _mNumOfOccurence;
	}

	public List<ConnectionSetup> getClearedConnectionSetups() {
		return mClearedConnectionSetups;
	}

	public void setClearedConnectionSetups(List<ConnectionSetup> _mClearedConnectionSetups) {
		mClearedConnectionSetups = _mClearedConnectionSetups;
	}

	private List<ConnectionSetup> getDataForMapView() {
		return TMMonitor.getConnSetupsFailed();
	}
}
