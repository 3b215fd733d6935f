/*
 * Hosts the failed-connection map screen. onCreate sets the layout. The first onStart builds the
 * map view, wires the map/satellite toggle, and attaches a QualityMapOverlayDataServices. Later
 * starts replace that overlay with a new one, so it reloads its data. onDestroy detaches the
 * views.
 */
package com.tm.quality;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.tm.gui.Footerbar;
import com.tm.monitoring.TMConfiguration;
import com.tm.monitoring.TMCoreMediator;
import com.tm.view.R;

import java.util.List;

public class QualityMapView extends MapActivity {
	private MapView mapView;
	private ViewGroup viewgroup;
	
	protected final String TAG = "RO.QualityMapView";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_quality_mapview);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// mapView is created only once, because setMapView also adds it to the layout container.
		if (mapView == null) {
			setMapView();
		} else {
			// A later start keeps the map view and reloads its data.
			mapView.removeAllViews();
			List<com.google.android.maps.Overlay> listOfOverlays = mapView.getOverlays();
			listOfOverlays.clear();
			listOfOverlays.add(new QualityMapOverlayDataServices(mapView.getController()));
			mapView.invalidate();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		Footerbar footerbar = Footerbar.getInstance(this);
		footerbar.addFooterbar();
	}

	@Override
	protected boolean isRouteDisplayed() {
		// No routes are shown on this map.
		return false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Any exception here, for example from fields that are already null, is ignored.
		try {
			viewgroup.removeAllViews();
			viewgroup = null;
			mapView.removeAllViews();
			mapView = null;
		} catch (Exception e) {
		}
	}

	private void setMapView() {
		TMConfiguration mConfig = TMCoreMediator.getTMConfiguration();
		String mapApiKey = mConfig.getGmapReleaseKey();
		
		mapView = new MapView(this, mapApiKey);
		mapView.setClickable(true);
		mapView.setSatellite(false);
		mapView.setTraffic(false);
		mapView.setBuiltInZoomControls(true);

		// zoomSimple is 0, so satellite mode stays off at the start, and the toggle then switches
		// it.
		final int zoomSimple = 0;
		mapView.setSatellite(zoomSimple != 0);

		// Setup clickable Map toggle button
		View toggleMap = findViewById(R.id.togglemap);
		toggleMap.setOnClickListener(new android.view.View.OnClickListener() {
			MapView _mapView = mapView;

			public void onClick(View v) {
				if (_mapView.isSatellite()) {
					_mapView.setSatellite(false);
					toggleMap.setSelected(false);
				} else {
					_mapView.setSatellite(true);
					toggleMap.setSelected(true);
				}
			}
		});

		int maxZoom = mapView.getMaxZoomLevel();
		// Starts four levels below the most detailed zoom, for example at 17 when the maximum is
		// 21.
		int initZoom = maxZoom - 4;

		MapController mapControl = mapView.getController();
		mapControl.setZoom(initZoom);

		List<com.google.android.maps.Overlay> listOfOverlays = mapView.getOverlays();
		listOfOverlays.clear();

		QualityMapOverlayDataServices mapOverlayDataServices = new QualityMapOverlayDataServices(mapControl);
		listOfOverlays.add(mapOverlayDataServices);

		mapView.invalidate();

		viewgroup = (ViewGroup) findViewById(R.id.mapViewLayout);
		viewgroup.setClickable(true);
		viewgroup.addView(mapView);
	}
}
