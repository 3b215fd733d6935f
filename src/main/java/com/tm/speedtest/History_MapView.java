/*
 * Shows the stored speed tests as coloured markers on a Google map and lets the user tap one to
 * see its summary, share it or delete it. onStart builds the MapView once through configureMapView
 * and then setMapData. setMapData loads up to the newest 100 entries, turns them into GeoPoints,
 * flags near-duplicate points and installs one MapOverlay. The overlay draws from the shared
 * entries, geopoints and invalidEntries lists and handles taps, storing the tapped index in
 * nSpeedtestEntry for the bubble, the share bundle and deletion. Deleting rewrites the store and
 * then runs setMapData again.
 */
package com.tm.speedtest;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.tm.gui.Footerbar;
import com.tm.monitoring.TMCoreMediator;
import com.tm.util.LOG;
import com.tm.view.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class History_MapView extends MapActivity {
	private static final String TAG = "RO.Speedtest.History_MapView";
	private MapController mapControl;
	private MapView mapView;
	private ViewGroup viewgroup;
	private List<GeoPoint> geopoints;
	/**
	 * Indexes into geopoints whose point lies within 5 m of an earlier point; draw skips them. An
	 * index can appear more than once, which is harmless because only contains is used.
	 */
	private List<Integer> invalidEntries;
	/**
	 * Scratch point written by both setMapData and MapOverlay.draw; its value between calls
	 * carries no meaning.
	 */
	private GeoPoint gp;
	Footerbar footerbar;
	/**
	 * Bubble timestamp format, using the default locale for month names.
	 */
	private static final SimpleDateFormat DATE_FORMATER = new SimpleDateFormat(
			"MMM dd  HH:mm");
	/**
	 * Entries now on the map, index for index with geopoints and with the overlay's
	 * nSpeedtestEntry; replaced on every setMapData call.
	 */
	SpeedtestEntry[] entries;
	protected static AlertDialog infoDialog;
	public static View infoLayout;
	private static String numberFormat = "%.1f";
	Intent mySpeeds, tweetIntent;
	Bundle bundle;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_speed_test_mapview);
		footerbar = Footerbar.getInstance(this);
		footerbar.addFooterbar();

		// Switches to the list view of the history and finishes this screen, so Back from the list
		// does not return to the map.
		View startHistory = findViewById(R.id.radioopt_speedtest_history);
		startHistory.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent startIntent = new Intent(getApplicationContext(),
						History.class);
				startActivity(startIntent);
				History_MapView.this.finish();
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The MapView is built on the first start and its data refreshed on later starts.
		// Failures are only logged.
		try {
			setMapView();
		}
		catch (Exception e) {
			LOG.ee(TAG, e.toString());
		}
	}

	@Override
	public void onBackPressed() {
		// Back always goes to SpeedTestActivity and closes the map instead of returning to
		// whatever screen was below.
		Intent startIntent = new Intent(getApplicationContext(),
				SpeedTestActivity.class);
		startActivity(startIntent);
		finish();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// The empty catch lets super.onDestroy still run when viewgroup or mapView is null, for
		// example if setMapView failed in onStart.
		try {
			viewgroup.removeAllViews();
			viewgroup = null;
			mapView.removeAllViews();
			mapView = null;
		}
		catch (Exception e) {
		}
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	private void setMapView() {
		// A MapView still attached to the layout means the screen was only stopped, so only the
		// data is reloaded and the view is not added twice.
		if (mapView != null && mapView.getParent() != null) {
			setMapData();
			return;
		}
		// configureMapView must run before setMapData, which needs mapControl and the MapView's
		// overlay list.
		configureMapView();
		setMapData();
		viewgroup = (ViewGroup) findViewById(R.id.mapViewLayout);
		viewgroup.setClickable(true);
		viewgroup.addView(mapView);
	}

	private void configureMapView() {
		String mapApiKey = TMCoreMediator.getTMConfiguration()
				.getGmapReleaseKey();
		// The Maps API key comes from the shared configuration; MapView cannot load tiles without
		// a valid key.
		mapView = new MapView(this, mapApiKey);
		mapView.setClickable(true);
		mapView.setSatellite(false);
		mapView.setTraffic(false);
		mapView.setBuiltInZoomControls(true);
		mapView.setSatellite(false);
		View toggleMap = findViewById(R.id.togglemap);
		// Toggles between satellite and street tiles and mirrors the mode in the button's selected
		// state.
		toggleMap.setOnClickListener(new View.OnClickListener() {
			MapView _mapView = mapView;

			public void onClick(View v) {
				if (_mapView.isSatellite()) {
					_mapView.setSatellite(false);
					toggleMap.setSelected(false);
				}
				else {
					_mapView.setSatellite(true);
					toggleMap.setSelected(true);
				}
			}
		});
		int maxZoom = mapView.getMaxZoomLevel();
		// Starts four levels below the deepest zoom, so a maximum of 21 gives an initial zoom of
		// 17.
		int initZoom = maxZoom - 4;
		mapControl = mapView.getController();
		mapControl.setZoom(initZoom);
	}

	private boolean setMapData() {
		// Only the newest 100 entries are mapped, which bounds the pairwise distance check below.
		int nNumberOfEntries = 100;
		entries = TMCoreMediator.getInstance().getSpeedtestEntries(0);
		if (entries.length > 0) {
			if (entries.length > nNumberOfEntries) {
				// With 250 stored entries the start index is 150, and entries are fetched again
				// from that index.
				int nStartIndex = entries.length - nNumberOfEntries;
				entries = TMCoreMediator.getInstance().getSpeedtestEntries(
						nStartIndex);
			}
			geopoints = new ArrayList<GeoPoint>();
			invalidEntries = new ArrayList<Integer>();
			int idx;
			for (idx = 0; idx < entries.length; idx++) {
				// GeoPoint takes integer microdegrees, so 48.1234567 becomes 48123456; the cast
				// truncates digits beyond the sixth.
				int latE6_helper = (int) (entries[idx].getLatitude() * 1E6);
				int lonE6_helper = (int) (entries[idx].getLongitude() * 1E6);
				GeoPoint gp_helper = new GeoPoint(latE6_helper, lonE6_helper);
				geopoints.add(gp_helper);
			}
			// points closer than 5 m to an earlier point are not drawn
			float[] results = new float[3];
			// Every pair is compared, so 100 points need 4950 distance calls. The later point of
			// each close pair is the one flagged.
			for (idx = 0; idx < geopoints.size(); idx++) {
				gp = geopoints.get(idx);
				for (int i = idx + 1; i < geopoints.size(); i++) {
					Location.distanceBetween(gp.getLatitudeE6() / 1E6,
							gp.getLongitudeE6() / 1E6,
							geopoints.get(i).getLatitudeE6() / 1E6,
							geopoints.get(i).getLongitudeE6() / 1E6, results);
					if ((int) results[0] < 5) {
						invalidEntries.add(i);
					}
				}
			}
			// A "lat"/"lon" extra centres the map on one test. A missing extra reads as 0, and a
			// zero coordinate makes the map centre on the first entry instead.
			double lat_singlePoint = getIntent().getDoubleExtra("lat", 0) * 1E6;
			double lon_singlePoint = getIntent().getDoubleExtra("lon", 0) * 1E6;
			if (lat_singlePoint == 0 || lon_singlePoint == 0) {
				mapControl.animateTo(geopoints.get(0));
				// A first entry at 0,0 means it has no location, so the user is told instead of
				// being left looking at the ocean.
				if (geopoints.get(0).getLatitudeE6() == 0
						&& geopoints.get(0).getLongitudeE6() == 0)
					Toast.makeText(
							getApplicationContext(),
							getString(R.string.radioopt_speedo_alert_no_location_title)
									+ "\r\n"
									+ getString(R.string.radioopt_speedo_alert_no_location_text), Toast.LENGTH_LONG)
							.show();
			}
			else {
				int latE6_helper = (int) lat_singlePoint;
				int lonE6_helper = (int) lon_singlePoint;
				final GeoPoint gp_single = new GeoPoint(latE6_helper,
						lonE6_helper);
				mapControl.animateTo(gp_single);
			}
			final List<Overlay> listOfOverlays = mapView.getOverlays();
			// Clearing first keeps repeated calls from stacking several overlays that would each
			// draw markers and take taps.
			listOfOverlays.clear();
			MapOverlay mapOverlay = new MapOverlay();
			listOfOverlays.add(mapOverlay);
			mapView.invalidate();
			return true;
		}
		return false;
	}

	/**
	 * Draws one marker per located, non-duplicate entry and turns a short tap into a summary
	 * bubble plus a share and delete panel for the nearest marker.
	 */
	class MapOverlay extends com.google.android.maps.Overlay {
		/**
		 * The bubble and feedback panel from the last tap, replaced on every tap.
		 */
		RelativeLayout ll, ll_feed;
		/**
		 * Time of the last ACTION_DOWN, used to tell a tap from a drag.
		 */
		long initialclicktime = 0;
		/**
		 * Index of the tapped entry, set by getClosestMarker and read by the bubble, the bundle,
		 * the History intent and deletion.
		 */
		int nSpeedtestEntry = 0;

		@Override
		public boolean draw(Canvas canvas, MapView mapView, boolean shadow,
				long when) {
			super.draw(canvas, mapView, shadow);
			// Walking backwards draws index 0 last, so it ends up on top of overlapping markers.
			for (int idx = geopoints.size() - 1; idx >= 0; idx--) {
				gp = geopoints.get(idx);
				// Entries with a zero latitude or longitude have no location and get no marker.
				if (gp.getLatitudeE6() != 0 && gp.getLongitudeE6() != 0) {
					if (!invalidEntries.contains(idx)) {
						Point screenPts = new Point();
						mapView.getProjection().toPixels(gp, screenPts);
						Bitmap bmp = getBitMap(idx);
						// Subtracting the bitmap height puts the marker's bottom-left corner on
						// the point.
						canvas.drawBitmap(bmp, screenPts.x, screenPts.y
								- bmp.getHeight(), null);
					}
				}
			}
			return true;
		}

		/**
		 * Picks the marker image from the sum of the download, upload and ping rankings. Any
		 * ranking of -1 gives the default marker.
		 */
		private Bitmap getBitMap(final int i) {
			Bitmap bmp = null;
			final int nDownloadRanking = SpeedTestUtils.getRanking(
					entries[i].getSpeed(), entries[i].getfbDL(), false);
			final int nUploadRanking = SpeedTestUtils.getRanking(
					entries[i].getSpeedUpload(), entries[i].getfbUL(), false);
			final int nPingRanking = SpeedTestUtils.getRanking((int) getPing(i),
					entries[i].getfbPing(), true);
			final int nSum = nDownloadRanking + nUploadRanking + nPingRanking;

			if (nDownloadRanking == -1 || nUploadRanking == -1
					|| nPingRanking == -1) {
				bmp = BitmapFactory.decodeResource(getResources(),
						R.drawable.marker_default);
			}
			else {
				// A sum up to 2 is red, 3 to 6 yellow, above 6 green; for example rankings 1, 1
				// and 2 sum to 4 and give yellow.
				if (nSum <= 2) {
					bmp = BitmapFactory.decodeResource(getResources(),
							R.drawable.marker_red);
				}
				else if (nSum <= 6 && nSum > 2) {
					bmp = BitmapFactory.decodeResource(getResources(),
							R.drawable.marker_yellow);
				}
				else if (nSum > 6) {
					bmp = BitmapFactory.decodeResource(getResources(),
							R.drawable.marker_green);
				}
			}
			return bmp;
		}

		private double getPing(final int i) {

			final double avg = entries[i].getAvg();
			final double max = entries[i].getMax();
			final double min = entries[i].getMin();

			// min holds the HTTP ping in multiples of 100000 plus the plain ping value
			final int httpPingMin = (int) (min / 100000);
			final double pingMin = min - 100000 * httpPingMin;
			// For min = 2500030 the HTTP ping is 25 and the plain ping 30; since 30 > 25, 25 is
			// returned. For min = 30 the HTTP part is 0, so 30 is returned. For min = 2500000 the
			// plain part is 0, so 25 is returned.
			final boolean usePingValue = (pingMin != 0 && (httpPingMin <= 0 || pingMin <= httpPingMin));
			final double stddev = entries[i].getStddev();
			final double ping = usePingValue ? pingMin : httpPingMin;
			return ping;
		}

		/**
		 * Returns the nearest point within 1000 m of p, or null, and records its index in
		 * nSpeedtestEntry. Index 0 is taken when in range without checking invalidEntries. A
		 * flagged point still lowers the running minimum, so a farther valid point cannot win
		 * after it.
		 */
		private GeoPoint getClosestMarker(GeoPoint p, List<GeoPoint> geopoints) {
			GeoPoint gp = null;
			float[] results = new float[3];
			Location.distanceBetween(p.getLatitudeE6() / 1E6, p.getLongitudeE6()
					/ 1E6, geopoints.get(0).getLatitudeE6() / 1E6,
					geopoints.get(0).getLongitudeE6() / 1E6, results);
			int fMinDistance;
			fMinDistance = (int) results[0];
			// A first point 1000 m or more away sets no result but still becomes the distance
			// every later point must beat.
			if (fMinDistance < 1000) {
				nSpeedtestEntry = 0;
				gp = geopoints.get(0);
			}
			for (int i = 1; i < geopoints.size(); i++) {
				Location.distanceBetween(p.getLatitudeE6() / 1E6,
						p.getLongitudeE6() / 1E6,
						geopoints.get(i).getLatitudeE6() / 1E6,
						geopoints.get(i).getLongitudeE6() / 1E6, results);
				if (results[0] < fMinDistance) {
					fMinDistance = (int) results[0];
					if (fMinDistance < 1000) {
						if (!invalidEntries.contains(i)) {
							nSpeedtestEntry = 0;
							nSpeedtestEntry = i;
							gp = geopoints.get(i);
						}
					}
				}
			}
			return gp;
		}

		public boolean onTouchEvent(MotionEvent event, MapView mapView) {
			// Action 0 is ACTION_DOWN: the press time is noted and the previous bubble and panel
			// are removed. The catch covers ll being null before the first tap.
			if (event.getAction() == 0) {

				initialclicktime = System.currentTimeMillis();
				try {
					ll.setOnClickListener(null);
				}
				catch (final Exception e) {
				}
				mapView.removeAllViews();
			}
			if (event.getAction() == 1) {
				// Action 1 is ACTION_UP; less than 200 ms after the press counts as a tap, and
				// anything slower is left to map panning.
				if (System.currentTimeMillis() - initialclicktime < 200) {
					GeoPoint p = mapView.getProjection().fromPixels(
							(int) event.getX(), (int) event.getY());
					final LayoutInflater inflater = (LayoutInflater) getApplicationContext()
							.getSystemService(
									Context.LAYOUT_INFLATER_SERVICE);
					ll = (RelativeLayout) inflater.inflate(
							R.layout.elem_speedtest_mapview_overlay, null);
					ll_feed = (RelativeLayout) inflater
							.inflate(
									R.layout.elem_speedtest_mapview_overlay_feedback,
									null);

					// A null result means no marker lies within 1000 m, and then nothing is shown.
					GeoPoint targetPoint = getClosestMarker(p, geopoints);
					if (targetPoint != null) {
						if (targetPoint.getLatitudeE6() != 0
								&& targetPoint.getLongitudeE6() != 0) {
							// setBubbleSummary reads nSpeedtestEntry, so it must run after
							// getClosestMarker.
							setBubbleSummary(ll);
							// The bubble is anchored to the marker's point and shifted vertically
							// by a density-based offset, and the feedback panel by its own pair of
							// offsets, so the two do not overlap.
							int verticalOffset = SpeedTestUtils
									.getDisplayDensity();
							MapView.LayoutParams lp = new MapView.LayoutParams(
									MapView.LayoutParams.WRAP_CONTENT,
									MapView.LayoutParams.WRAP_CONTENT, targetPoint, 0,
									verticalOffset,
									17);
							mapView.addView(ll, lp);

							final int[] nOffsets = SpeedTestUtils
									.getDisplayDensityForFeedback();
							MapView.LayoutParams lp1 = new MapView.LayoutParams(
									MapView.LayoutParams.WRAP_CONTENT,
									MapView.LayoutParams.WRAP_CONTENT, targetPoint,
									nOffsets[0], nOffsets[1],
									17);
							mapView.addView(ll_feed, lp1);
							// The bundle carries the tapped test's values for the Facebook and
							// Twitter share actions.
							bundle = new Bundle();
							bundle.putInt("ul.speed",
									entries[nSpeedtestEntry].getSpeedUpload());
							bundle.putInt("dl.speed",
									entries[nSpeedtestEntry].getSpeed());
							bundle.putInt("ping.min",
									((int) getPing(nSpeedtestEntry)));
							bundle.putLong("st.time",
									entries[nSpeedtestEntry].time);
							bundle.putInt("dl.average",
									entries[nSpeedtestEntry].getfbDL());
							bundle.putInt("ul.average",
									entries[nSpeedtestEntry].getfbUL());
							bundle.putInt("ping.average",
									entries[nSpeedtestEntry].getfbPing());
							bundle.putDouble("lat",
									entries[nSpeedtestEntry].getLatitude());
							bundle.putDouble("lon",
									entries[nSpeedtestEntry].getLongitude());
							bundle.putString(
									"networkinfo",
									SpeedTestUtils
											.getNetworkOperator(entries[nSpeedtestEntry]));

							final SpeedTestFeedback feedBack = new SpeedTestFeedback(
									bundle);
							final ImageView ivfacebook = (ImageView) ll_feed
									.findViewById(R.id.facebook_icon);
							feedBack.addFacebookFeed(ivfacebook,
									History_MapView.this);
							final ImageView ivtwitter = (ImageView) ll_feed
									.findViewById(R.id.twitter_icon);
							feedBack.addTwitterFeed(ivtwitter);
							final ImageView ivDelete = (ImageView) ll_feed
									.findViewById(R.id.trash_icon);
							ivDelete.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									deleteEntries();
								}
							});

							// Tapping the bubble opens the History list at the tapped entry's
							// index.
							ll.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									final Intent startIntent = new Intent(
											getApplicationContext(),
											History.class);
									startIntent.putExtra("position",
											nSpeedtestEntry);
									startIntent.putExtra("toogle", true);
									startActivity(startIntent);
								}

							});
						}
						else {
							Toast.makeText(
									getApplicationContext(),
									getString(R.string.radioopt_speedo_alert_no_location_title)
											+ "\r\n"
											+ getString(R.string.radioopt_speedo_alert_no_location_text), Toast.LENGTH_LONG)
									.show();
						}
						// The map is centred on the chosen point even when it has no location,
						// which moves to 0,0.
						mapControl.animateTo(targetPoint);
					}
					initialclicktime = 0;
				}
				else {
					initialclicktime = 0;
				}
			}
			// Returning false leaves the touch to the MapView, so panning and zooming keep
			// working.
			return false;
		}

		void deleteEntries() {
			showWarning();
		}

		/**
		 * Builds a confirmation dialog. OK removes the tapped entry from the store and redraws the
		 * map, and Cancel only closes the dialog.
		 */
		private void showWarning() {
			AlertDialog.Builder adb = new AlertDialog.Builder(
					History_MapView.this);
			LayoutInflater inflater = (LayoutInflater) getSystemService(
					LAYOUT_INFLATER_SERVICE);
			View infoLayout = inflater.inflate(
					R.layout.dialog_speed_history_warning,
					(ViewGroup) findViewById(R.id.layout_root));
			final AlertDialog infoDialog = adb.create();
			infoDialog.setView(infoLayout, 0, 0, 0, 0);
			final View.OnClickListener okListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The store is cleared and every stored entry except the tapped one is saved
					// again, in reverse array order. Both arrays run from the newest entry, so the
					// tapped index is the same in both.
					List<SpeedtestEntry> selectedItems = new ArrayList<SpeedtestEntry>();
					SpeedtestEntry[] allEntries = TMCoreMediator.getInstance().getSpeedtestEntries(0);
					for (int i = 0; i < allEntries.length; i++) {
						if (i != nSpeedtestEntry)
							selectedItems.add(allEntries[i]);
					}
					Collections.reverse(selectedItems);
					TMCoreMediator.getInstance().clearSpeedTest();
					for (int z = 0; z < selectedItems.size(); z++) {
						TMCoreMediator.getInstance().saveSpeedTest(
								selectedItems.get(z));
					}
					try {
						mapView.removeAllViews();
						// setMapData returns false once no entries remain; the map is then
						// detached and mapView nulled, so the next onStart builds a fresh one.
						final boolean test = setMapData();
						if (test == false) {
							try {
								viewgroup.removeAllViews();
								viewgroup = null;
								mapView.removeAllViews();
								mapView = null;
							}
							catch (final Exception e1) {
							}
						}
					}
					catch (final Exception e) {
						LOG.stackTrace(TAG, e);
					}
					infoDialog.dismiss();
				}
			};
			final Button btnOk = (Button) infoLayout.findViewById(R.id.info_ok);
			btnOk.setOnClickListener(okListener);

			final TextView infoText = (TextView) infoLayout
					.findViewById(R.id.info_txt);
			infoText.setText(getString(R.string.radioopt_speedo_history_clear_confirm));

			final View.OnClickListener cancelListener = new CancelDialog_Listener(
					infoDialog);
			final Button btnCancel = (Button) infoLayout
					.findViewById(R.id.info_cancel);
			btnCancel.setOnClickListener(cancelListener);
			infoDialog.show();

		}

		private void setBubbleSummary(RelativeLayout ll) {
			final long time = entries[nSpeedtestEntry].getTime();
			final String strTime = DATE_FORMATER.format(new Date(time));

			TextView tv = (TextView) ll.findViewById(R.id.date_map);
			tv.setText(strTime);

			final String strNetwork = SpeedTestUtils.getNetworkOperator(entries[nSpeedtestEntry]);
			tv = (TextView) ll.findViewById(R.id.network_map);
			tv.setText(strNetwork);

			final String strDownload = String
					.valueOf(entries[nSpeedtestEntry].getSpeed());
			tv = (TextView) ll.findViewById(R.id.speed_map);
			tv.setText(strDownload);
			tv.setBackgroundColor(SpeedTestUtils.getBackgroundColor(
					entries[nSpeedtestEntry].getSpeed(),
					entries[nSpeedtestEntry].getfbDL(), false));

			final String strUpload = String
					.valueOf(entries[nSpeedtestEntry].getSpeedUpload());
			tv = (TextView) ll.findViewById(R.id.speed_upload_map);
			tv.setText(strUpload);
			tv.setBackgroundColor(SpeedTestUtils.getBackgroundColor(
					entries[nSpeedtestEntry].getSpeedUpload(),
					entries[nSpeedtestEntry].getfbUL(), false));

			final double pingMin = getPing(nSpeedtestEntry);
			// Locale.US keeps the decimal point a dot whatever the device locale, for example
			// 25.0.
			final String strPingMax = String.format(Locale.US,
					History_MapView.numberFormat, pingMin);

			tv = (TextView) ll.findViewById(R.id.pingmax_map);
			tv.setText(strPingMax);
			tv.setBackgroundColor(SpeedTestUtils.getBackgroundColor(
					(int) pingMin, entries[nSpeedtestEntry].getfbPing(), true));
		}
	}

	/**
	 * Cancels the dialog given at construction; shared so the Cancel button does not need its own
	 * anonymous listener.
	 */
	class CancelDialog_Listener implements View.OnClickListener {
		private final AlertDialog mDialog;

		public CancelDialog_Listener(AlertDialog dialog) {
			mDialog = dialog;
		}

		public void onClick(View v) {
			mDialog.cancel();
		}
	}
}
