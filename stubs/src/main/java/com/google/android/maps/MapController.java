/*
 * Stand-in for com.google.android.maps.MapController (Google Maps API v1). That add-on library is
 * not served by any registry here, so this class gives just what the TM app calls.
 */
package com.google.android.maps;

/**
 * Moves and zooms its MapView.
 */
public class MapController {
	private final MapView mMapView;

	MapController(MapView mapView) {
		mMapView = mapView;
	}

	/** Clamps to 1..getMaxZoomLevel() and returns the zoom level now set. */
	public int setZoom(int zoomLevel) {
		return mMapView.setZoom(zoomLevel);
	}

	/** Centres the map on point at once; there is no animation. */
	public void animateTo(GeoPoint point) {
		mMapView.setCenter(point);
	}
}
