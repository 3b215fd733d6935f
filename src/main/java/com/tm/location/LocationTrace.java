/*
 * Keeps a bounded in-memory trace of location fixes and writes it into an upload message.
 * addLocation filters each fix by accuracy and by elapsed time or accuracy gain since the last
 * appended fix. It attaches Wi-Fi data to network fixes and cell data when a signal snapshot is
 * recent, and records every fix as the latest for its provider. toServerMesssage_locked writes the
 * entries under mLockLocations and can clear them, while callStart and callEnd switch the minimum
 * interval between appended fixes.
 */
package com.tm.location;

import android.content.Context;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.text.format.DateUtils;

import com.tm.monitoring.TMCoreMediator;
import com.tm.signal.SignalStrengthHistogram;
import com.tm.util.Tools;
import com.tm.util.ToolsApi;
import com.tm.wifi.Wifi;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

public class LocationTrace {

    private static final String TAG = "RO.Location";
    // Max. number of kept locations by default (configurable)
    private static final int UPDATE_THRLD_MAX_LOCATIONS = 300;
    // Max. 1km accuracy for tracing
    private static final int UPDATE_THRLD_MIN_ACCURACY = 1000;
    /**
     * A signal snapshot is attached to a fix only when their timestamps are at most two minutes
     * apart.
     */
    private static final int CAPTURE_INTERVAL_SIGNAL_LEVEL_MILLIS = (int) (2L * DateUtils.MINUTE_IN_MILLIS);
    /**
     * Character budgets for the trace, counted from the builder's length at call time; the larger
     * one applies on Wi-Fi.
     */
    private static final int MAX_MESSAGE_LENGTH_CHARS_MOBILE = 10000; 
    private static final int MAX_MESSAGE_LENGTH_CHARS_WIFI = 30000;
    private static final int UPDATE_THRLD_ACCURACY_FACTOR = 2;
    /**
     * Static and non-final, so callStart and callEnd change the interval for every LocationTrace
     * instance at once.
     */
    private static long UPDATE_THRLD_INTERVAL_MILLIS = 55L * DateUtils.SECOND_IN_MILLIS;
    private final SignalStrengthHistogram mSignalStrengthHistogram;
    private final ReentrantLock mLockLocations = new ReentrantLock();
    private final ArrayList<LocationEntry> mLocations;
    private final Wifi mNetworks;
    private GpsStatus latestStatusGPS;
    private Location latestLocationGPS;
    private Location latestLocationNW;
    private Location latestLocationUnknownProvider;
    private Location latestLocationAppended;

    public LocationTrace(SignalStrengthHistogram _signalHist, Wifi _networks) {
        // Preferences
        final int max = getMaxLocations();
        this.mLocations = new ArrayList<>(max);
        this.mSignalStrengthHistogram = _signalHist;
        this.mNetworks = _networks;
    }

    // Preferences
    private static int getMaxLocations() {
        // Reads locationtrace_max_locations from the JSON config, with 300 passed as the default.
        final int max = Tools.getInt(TMCoreMediator.getJSONConfig(), "locationtrace_max_locations",
                LocationTrace.UPDATE_THRLD_MAX_LOCATIONS);
        return max;
    }

    /**
     * Appends "LocT{v{3}", then each entry, then a closing "}". Nothing is written when the
     * builder is null or the trace is empty.
     */
    public void toServerMesssage_locked(StringBuilder _sb, boolean _clearTrace) {

        int maxTotalSize = 0;

        if ((_sb != null) && (this.mLocations != null) && (this.mLocations.size() > 0)) {

            this.mLockLocations.lock();

            try {

                // Get total trace size
                if (ToolsApi.isCurrentConnectionWiFi()) {
                    // The limit is relative: with 500 characters already in the builder on Wi-Fi,
                    // entries stop once its length reaches 30500.
                    maxTotalSize = LocationTrace.MAX_MESSAGE_LENGTH_CHARS_WIFI + _sb.length();
                } else
                {
                    maxTotalSize = LocationTrace.MAX_MESSAGE_LENGTH_CHARS_MOBILE + _sb.length();
                }

                // Upload data only as long as we have sufficient space
                _sb.append("LocT{v{3}");
                for (LocationEntry l : this.mLocations) {
                    l.toServerMesssage(_sb);

                    // Checked after each append, so the entry that crosses the limit is still
                    // written in full.
                    if (_sb.length() >= maxTotalSize) {
                        break;
                    }
                }
            } catch (Exception e) {
				/* Nothing to do here */
            } finally {

                // Placed in finally so the brace is closed and the lock released even when an
                // entry throws.
                _sb.append("}");

                // Clearing drops every entry, including those left out by the size limit.
                if (_clearTrace) {
                    this.mLocations.clear();
                }

                this.mLockLocations.unlock();
            }
        }
    }

    /**
     * Adds the location to the trace if it passes the accuracy and interval filters
     * and remembers it as the latest location of its provider.
     */

    public void addLocation(Location location) {
        // Reread on each call; once the trace holds this many entries, nothing more is appended
        // until toServerMesssage_locked clears it.
        final int max = getMaxLocations();
        final String sProvider = location.getProvider();

        // Location updates when needed (time tdiff is sufficiently large)
        boolean logEnabled = false;

        // Location precision
        // Check if accuracy is available
        if (this.mLocations.size() < max && location.hasAccuracy()) {

            // Fixes without accuracy, or worse than 1000 m, are never appended. Otherwise a fix is
            // appended when the current interval has passed since the last appended fix (in either
            // direction), or when its accuracy beats half the last one. For example, after a 40 m
            // fix a 15 m fix qualifies at once, since 15 < 20.
            final float accuracy = location.getAccuracy();

            // Also limited by min. accuracy
            if (accuracy <= LocationTrace.UPDATE_THRLD_MIN_ACCURACY) {

                // Smart filtering
                if (this.latestLocationAppended != null) {

                    // Check if location update needed:
                    // If current location's accuracy is more than 2-times better than the previous one or if the max time is reached
                    logEnabled = Math.abs(location.getTime() - this.latestLocationAppended.getTime()) >= LocationTrace.UPDATE_THRLD_INTERVAL_MILLIS ||
                            accuracy < (this.latestLocationAppended.getAccuracy() / LocationTrace.UPDATE_THRLD_ACCURACY_FACTOR);
                } else {
                    logEnabled = true;
                }
            }
        }

        // Log location (interval + accuracy was evaluated already)                
        if (logEnabled) {
            StringBuilder wifi_networks = null;

            // Wi-Fi networks are attached only to network-provider fixes; other entries get null.
            if (sProvider.equals(LocationManager.NETWORK_PROVIDER)) {
                wifi_networks = this.mNetworks.getWifi();
            }

            // A snapshot time of 0 or less is treated as no snapshot, so the entry is stored
            // without cell and signal data.
            if ((this.mSignalStrengthHistogram.getLastSnapshotTime() > 0)
                    && (Math.abs(this.mSignalStrengthHistogram.getLastSnapshotTime()
                    - location.getTime()) <= LocationTrace.CAPTURE_INTERVAL_SIGNAL_LEVEL_MILLIS)) {
                this.mLocations.add(new LocationEntry(location, this.mSignalStrengthHistogram
                        .getLastCell(), this.mSignalStrengthHistogram
                        .getLastSignalStrength(), wifi_networks));
            } else {
                this.mLocations.add(new LocationEntry(location, wifi_networks));
            }

            this.latestLocationAppended = location;
        }

        // Runs whether or not the fix was appended, so the per-provider latest fixes follow every
        // update.
        if (sProvider.equals(LocationManager.GPS_PROVIDER)) {
            this.latestLocationGPS = location;
        } else if (sProvider.equals(LocationManager.NETWORK_PROVIDER)) {
            this.latestLocationNW = location;
        } else {
            this.latestLocationUnknownProvider = location;
        }

    }

    /**
     * Only satellite-status events refresh the stored status. The previous GpsStatus object is
     * handed to getGpsStatus to be filled in, and any exception leaves the status null.
     */
    public void onGpsStatusChanged(int _event) {
        switch (_event) {
            case GpsStatus.GPS_EVENT_SATELLITE_STATUS: {
                try {
                    LocationManager lm = (LocationManager) TMCoreMediator.getAppContext()
                            .getSystemService(Context.LOCATION_SERVICE);
                    this.latestStatusGPS = lm.getGpsStatus(this.latestStatusGPS);
                } catch (Exception e) {
                    this.latestStatusGPS = null;
                }
            }
            break;
        }
    }

    public Location getAppendedLocation() {
        return this.latestLocationAppended;
    }

    public Location getLatestLocationNetwork() {
        return latestLocationNW;
    }

    public Location getLatestLocationGPS() {
        return latestLocationGPS;
    }

    public GpsStatus getLatestStatusGPS() {
        return latestStatusGPS;
    }

    /**
     * Returns the newest of the three per-provider fixes by fix time, or null if none exist. The
     * comparison is strict, so ties keep the earlier candidate: unknown and network fixes both at
     * 100 keep the unknown one, and a GPS fix at 200 then wins.
     */
    public Location getLatestLocation() {
        Location loc = null;
        if (null != this.latestLocationUnknownProvider) {
            loc = this.latestLocationUnknownProvider;
        }
        // if newer than unknown
        if (null != this.latestLocationNW) {
            if (null == loc) {
                loc = latestLocationNW;
            } else if (this.latestLocationNW.getTime() > loc.getTime()) {
                loc = latestLocationNW;
            }
        }
        // if newer than network
        if (null != this.latestLocationGPS) {
            if (null == loc) {
                loc = latestLocationGPS;
            } else if (this.latestLocationGPS.getTime() > loc.getTime()) {
                loc = latestLocationGPS;
            }
        }
        return loc;
    }

    public int getSize() {
        return this.mLocations.size();
    }

    // Shorter update interval while a call is active
    public void callStart() {
        // 10 s during a call instead of 55 s, so more fixes pass the interval filter.
        LocationTrace.UPDATE_THRLD_INTERVAL_MILLIS = 10L * DateUtils.SECOND_IN_MILLIS;
    }

    public void callEnd() {
        LocationTrace.UPDATE_THRLD_INTERVAL_MILLIS = 55L * DateUtils.SECOND_IN_MILLIS;
    }
}
