/*
 * Stand-in for com.google.android.maps.Projection (Google Maps API v1). That add-on library is not
 * served by any registry here, so this type gives just what the TM app calls.
 */
package com.google.android.maps;

import android.graphics.Point;

/**
 * Converts between positions and pixels of a MapView, relative to its top-left corner.
 */
public interface Projection {

	/** Fills out (a new Point if out is null) and returns it. */
	Point toPixels(GeoPoint in, Point out);

	GeoPoint fromPixels(int x, int y);
}
