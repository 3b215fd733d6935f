/*
 * Stand-in for com.google.android.maps.Overlay (Google Maps API v1). That add-on library is not
 * served by any registry here, so this class gives just what the TM app calls and overrides.
 */
package com.google.android.maps;

import android.graphics.Canvas;
import android.view.MotionEvent;

/**
 * A layer drawn over the map. MapView draws every overlay with shadow true, then every overlay
 * with shadow false, and offers touches to them from the top one down.
 */
public abstract class Overlay {

	/** Draws nothing; subclasses draw their layer. */
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	/**
	 * True asked the real map to draw again soon (an animation); this MapView draws only when
	 * invalidated, so the result is not used.
	 */
	public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
		draw(canvas, mapView, shadow);
		return false;
	}

	/** Returns true if the overlay handled the touch, which then goes no further. */
	public boolean onTouchEvent(MotionEvent e, MapView mapView) {
		return false;
	}
}
