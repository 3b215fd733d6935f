/*
 * Stand-in for com.google.android.maps.MapActivity (Google Maps API v1). That add-on library is not
 * served by any registry here, so this class gives just what the TM app extends. The real one
 * needed the com.google.android.maps shared library on the device; this one needs nothing.
 */
package com.google.android.maps;

import android.app.Activity;

/**
 * An Activity that shows a MapView.
 */
public abstract class MapActivity extends Activity {

	/** Whether the activity shows route information (the map servers' terms asked for it). */
	protected abstract boolean isRouteDisplayed();
}
