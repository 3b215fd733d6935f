/*
 * Fetches a single fix from a chosen provider. request registers this listener; the first non-null
 * fix is stored, added to the monitor's location trace, and then the listener unregisters itself.
 * getLocation returns that fix, or null until one arrives.
 */
package com.tm.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.tm.monitoring.TMCoreMediator;
import com.tm.monitoring.TMMonitor;

/**
 * Single location listening
 */
public class SingleLocationListener implements LocationListener {

    private final Context context;
    private Location received;

    public SingleLocationListener(Context context) {
        this.context = context;
    }

    public Location getLocation() {
        return this.received;
    }

    @SuppressWarnings("deprecation")
    @SuppressLint("WrongConstant")
    public void request(String provider) {
        // Cleared first so a fix from an earlier request is never returned for this one.
        this.received = null;
        try {
            final LocationManager man = (LocationManager) this.context
                    .getSystemService(Context.LOCATION_SERVICE);
            // Nothing is registered when the manager is missing or the provider is disabled. Any
            // exception is swallowed, so the caller simply sees no fix.
            if (null != man && man.isProviderEnabled(provider)) {
                // Zero minimum time and distance ask for updates as soon as they are available;
                // only the first one is used.
                man.requestLocationUpdates(provider, 0, 0, this);
            }
        } catch (Exception e) {
            /* nothing to do here */
        }
    }

    public void remove() {
        try {
            final LocationManager man = (LocationManager) this.context
                    .getSystemService(Context.LOCATION_SERVICE);
            if (null != man) {
                man.removeUpdates(this);
            }
        } catch (Exception e) {
			/* nothing to do here */
        }
    }

    @Override
    public void onLocationChanged(Location received) {
        if (null != received) {
            // Stored before forwarding, so getLocation already returns it while the trace
            // processes it.
            this.received = received;

            // add to location trace for upload/server notification
            TMMonitor monitor = TMCoreMediator.getMonitor();
            if (null != monitor) {
                LocationTrace locTrace = monitor.getLocationTrace();
                if (null != locTrace) {
                    locTrace.addLocation(this.received);
                }
            }

            // Only a single update is wanted: stop listening after the first fix
            this.remove();
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
        // nothing to do here
    }

    @Override
    public void onProviderEnabled(String provider) {
        // nothing to do here
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        // nothing to do here
    }
}
