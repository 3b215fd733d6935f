/*
 * Keeps byte-count traces per Linux UID for the device total, Wi-Fi and USB tethering, a manually
 * set traffic offset and every app, and checks daily, weekly, monthly and custom data limits
 * against the total trace. update_locked and update_internal read the device counters, turn them
 * into deltas against stored baselines, and pass them with per-UID counters into the AppTrace
 * objects held in AppTracesPerUID. cleanseAppData rescales app samples whose sum is larger than
 * the matching total sample, and mergeAppTraceEntries then joins neighbouring cleansed samples.
 * serialize hands a cloned table to a background thread and saves counter baselines in
 * preferences; deserialize_locked later uses them to rebuild traffic missed between backup and
 * restore. Public methods ending in _locked take mLockAppTrace, and the private helpers they call
 * take no lock of their own.
 */
package com.tm.tracing;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.TrafficStats;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;

import com.tm.android.AndroidRE;
import com.tm.device.ToolsDeviceTrafficCounter;
import com.tm.device.TrafficCounter;
import com.tm.monitoring.TMCoreMediator;
import com.tm.monitoring.TMMonitor;
import com.tm.monitoring.TMSAppProfile;
import com.tm.prefs.local.LocalPreferences;
import com.tm.util.DataHelper;
import com.tm.util.DateHelper;
import com.tm.util.LOG;
import com.tm.util.SerializationThread;
import com.tm.util.Tools;
import com.tm.util.ToolsApi;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.PriorityQueue;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Owns the trace table, the device counter baselines and the limit state. The constructor reads
 * every setting from LocalPreferences and asks the power manager for the screen state, so
 * TMCoreMediator must already hold an application context when an instance is built.
 */
public class Trace {
    /**
     * Snapshot of the four device-wide byte counters. updateDeviceTrafficCounter refills the
     * single instance kept in mDeviceTrafficCounter in place on every read, so it never
     * accumulates across reads.
     */
    private static class DeviceTrafficCounter {
        long totalRx;
        long totalTx;
        long mobileRx;
        long mobileTx;

        public DeviceTrafficCounter() {
            reset();
        }

        /**
         * Called before each refill, so a counter source that fails partway leaves zeros rather
         * than values from the previous read.
         */
        void reset() {
            totalRx = 0;
            totalTx = 0;
            mobileRx = 0;
            mobileTx = 0;
        }
    }

    protected final static boolean bDetailedLog = false;

    protected final static String TAG = "RO.DataTrace";

    /* UID: specific number to identify traces in list
     * >=9, regular package traces
     * <9, for special tracing
     */

    public final static int UID_THRESHOLD = 9;

    /**
     * Key of the device-wide trace. resetAndInitAppTraces always recreates it, and the day, week
     * and month checks, the cleanse pass, getTotal and setStartTraffic all read it from the table.
     */
    static final int UID_TOTAL_TRAFFIC = 1;

    protected final static int UID_DEBUG_MOBILE_TRAFFIC = 2; // DEBUG ONLY, mobile part for total traffic

    /**
     * Also used as the UID of the summing summary in updateAppTracesSummaries_locked. Its bytes
     * feed the uncategorized line even while debug lines are switched off.
     */
    private final static int UID_DEBUG_APPSUM_TRAFFIC = 3;	// DEBUG ONLY, SUM of all app's traffic

    private final static int UID_DEBUG_DIFF_TRAFFIC = 4;	// DEBUG ONLY, TOTAL - APPS

    /**
     * Fed with the tethering counters only while tethering is active. Otherwise it gets zero-byte
     * updates when the force flag carries bit 0x04, 0x08 or 0x10.
     */
    protected final static int UID_TETHERING_WIFI = 5; // tethering traffic via WiFi

    /**
     * Never stored in AppTracesPerUID. It is only the UID of the computed remainder line that
     * updateAppTracesSummaries_locked appends to the summaries.
     */
    protected final static int UID_UNCATEGORIZED = 6;  // display in UI only

    protected final static int UID_TETHERING_USB = 7; // tethering traffic via USB

    /**
     * Trace holding the manually entered start traffic written by setStartTraffic. The same delta
     * is also added to the total trace.
     */
    protected final static int UID_SET_TRAFFIC = 8;

    /**
     * 1000 * 60 * 5 = 300000 ms. The field is static and not final, so every instance shares one
     * value that can be changed at run time.
     */
    protected static long APP_DATA_TRAFFIC_TIME_THRESHOLD = 1000 * 60 * 5;//5min

    /**
     * Day of month on which the monthly cycle starts. Changing it through setStartDay wipes all
     * traces, while setTrafficStartDay only stores the value.
     */
    private int StartDay = 1;

    /**
     * Compared directly with Calendar.DAY_OF_WEEK values, where Sunday is 1 and Saturday is 7.
     */
    private int StartDayOfWeek = 0;

    private int StartDayCustom = 0;

    /**
     * Day makes the summaries show the current day. Any other value makes them show the cycle that
     * starts on StartDay.
     */
    private Tools.Aggregation_Interval mInterval = Tools.Aggregation_Interval.values()[0];

    /**
     * Decided once in the constructor from the device model. When true, counters come from /proc
     * through mTrafficCounter instead of TrafficStats.
     */
    private boolean bUseProcTrafficCounter = false;
    private TrafficCounter mTrafficCounter = null;
    private DeviceTrafficCounter mDeviceTrafficCounter = null;

    /**
     * -1 means no reading has been taken yet. update_internal then treats the first reading as a
     * baseline and records zero traffic for it.
     */
    private long totalRxLast = -1;
    private long mobileRxLast = -1;
    private long totalTxLast = -1;
    private long mobileTxLast = -1;

    /**
     * Mobile and Wi-Fi bytes added to the total trace since the last serialize. They are written
     * to preferences about once a minute, and deserialize_locked uses them to rebuild traffic lost
     * between a backup and a restore.
     */
    private long mobileRxDelta = 0;
    private long mobileTxDelta = 0;
    private long wifiRxDelta = 0;
    private long wifiTxDelta = 0;
    /**
     * SystemClock.elapsedRealtime of the last time the deltas were written to preferences. It
     * starts at 0, so the first write happens once more than a minute has passed since boot.
     */
    private long rtLastTrafficDeltaBackup = 0;

    private Date dbg_dtLatestDatabaseBackup;							// records time of latest backup of traces in database (shown on UI, info of proof of life)
    private int dbg_iLatestNumberUpdatedUIDs;
    private int dbg_delayLatestDatabaseBackupMillis         = -1;		// total duration of backup, including conversion of data into byte array
    private int dbg_delayLatestDatabaseBackupThreadMillis    = -1;		// duration of backup thread, writing data into database

    private Date dbg_dtLatestDatabaseRestore;							// records time of latest restore trace data from database (shown on UI, info of proof of life)
    private long dbg_delayLatestDatabaseRestoreMillis;

    private int dbg_DBbck_success; 										// number of successful backups since last backup sent to HS
    private int dbg_DBbck_failed; 										// number of failed backups since last backup sent to HS
    private int dbg_DBrst_success; 										// number of successful restores since last backup sent to HS
    private int dbg_DBrst_failed; 										// number of failed restores since last backup sent to HS

    //synchronized HashMap
    private final Hashtable<Integer, AppTrace>   AppTracesPerUID;
    /**
     * Parallel lists: packages.get(i) is the package name shown for AppTracesSummaries.get(i).
     * Both stay null until updateAppTracesSummaries_locked first runs, and each run replaces them
     * with new lists.
     */
    private List<AppTraceSummary> AppTracesSummaries;
    private List<String> packages;
    /**
     * Guards AppTracesPerUID and the traces inside it. It is reentrant, so a _locked method may
     * call code that locks again on the same thread.
     */
    private final ReentrantLock mLockAppTrace = new ReentrantLock();

    /**
     * Passed into every updateEntry call, so each sample records whether the screen was on.
     * setDisplayOn keeps it current after the constructor's first read.
     */
    private boolean displayOn;

    SharedPreferences mSharedPrefs;
    private long mTrafficLimitMonth;
    private boolean mTrafficLimitMonth_enabled;
    private long mTrafficLimitWeek;
    private boolean mTrafficLimitWeek_enabled;
    private long mTrafficLimitDay;
    private boolean mTrafficLimitDay_enabled;
    private long mTrafficLimitCustom;
    private boolean mTrafficLimitCustom_enabled;

    /**
     * Wall-clock time in ms at which each limit was last crossed, or -1 while it is unset or after
     * a cycle change clears it.
     */
    private long mTrafficLimitMonth_reached_ts;
    private long mTrafficLimitWeek_reached_ts;
    private long mTrafficLimitDay_reached_ts;
    private long mTrafficLimitCustom_reached_ts;

    /**
     * Which period a limit was crossed in, or -1 for none. The day check stores a day of month,
     * month and custom store a zero-based Calendar.MONTH, and week stores Calendar.WEEK_OF_YEAR.
     */
    private int mTrafficLimitMonth_reached;
    private int mTrafficLimitWeek_reached;
    private int mTrafficLimitDay_reached;
    private int mTrafficLimitCustom_reached;

    private boolean WarnSpeedtestCellular;

    /**
     * Passed to AppTraceSummaryComparator when the summaries are rebuilt. A new value takes effect
     * only on the next rebuild.
     */
    private int mSortOrder;

    /**
     * Reads limits, start days, the aggregation interval, the speed-test warning flag and the sort
     * order from preferences. It then creates the four special traces and takes the current screen
     * state.
     */
    public Trace() {
        // A fixed list of device model prefixes switches counter reading to the /proc parser.
        // Every other device uses TrafficStats.
        if ((Build.MODEL != null) && (Build.MODEL.startsWith("GT-S5570") || Build.MODEL.startsWith("GT-S5660") || Build.MODEL.startsWith("GT-S5670") || Build.MODEL.startsWith("GT-S5830"))) {
            this.bUseProcTrafficCounter = true; // read traffic counters from /proc
            this.mTrafficCounter = new TrafficCounter();
        } else {
            this.bUseProcTrafficCounter = false; // standard device
        }

        this.mDeviceTrafficCounter = new DeviceTrafficCounter();

        // Initial capacity of 30. A Hashtable grows as app UIDs are added, so this only sizes the
        // first allocation.
        this.AppTracesPerUID = new Hashtable<Integer, AppTrace>(30);

        this.mSharedPrefs = LocalPreferences.getSharedPreferences();
        //read from System Prefs
        this.setmTrafficLimitMonth(this.mSharedPrefs.getLong("PREF_TRAFFICLIMIT_MONTH", 0));
        this.setmTrafficLimitMonth_enabled(this.mSharedPrefs.getBoolean("PREF_TRAFFICLIMIT_MONTH_ENABLED", false));
        // Uses setTrafficStartDay rather than setStartDay, so reading the saved start day never
        // triggers the trace wipe that setStartDay performs on a change.
        this.setTrafficStartDay(mSharedPrefs.getInt("PREF_STARTDAY_MONTH", 1));
        this.setmTrafficLimitMonth_reached(mSharedPrefs.getInt("PREF_TRAFFICLIMIT_MONTH_REACHED", -1));
        this.setmTrafficLimitDay(this.mSharedPrefs.getLong("PREF_TRAFFICLIMIT_DAY", 0));
        this.setmTrafficLimitDay_enabled(this.mSharedPrefs.getBoolean("PREF_TRAFFICLIMIT_DAY_ENABLED", false));
        this.setmTrafficLimitDay_reached(mSharedPrefs.getInt("PREF_TRAFFICLIMIT_DAY_REACHED", -1));
        this.setmTrafficLimitWeek(this.mSharedPrefs.getLong("PREF_TRAFFICLIMIT_WEEK", 0));
        this.setmTrafficLimitWeek_enabled(this.mSharedPrefs.getBoolean("PREF_TRAFFICLIMIT_WEEK_ENABLED", false));
        // Shifted by one, so the default pref value 1 gives StartDayOfWeek 2, which is Monday in
        // Calendar.DAY_OF_WEEK, and a value of 0 gives Sunday.
        this.setStartDayOfWeek(this.mSharedPrefs.getInt("PREF_STARTDAY_WEEK", 1) + 1);
        this.setmTrafficLimitWeek_reached(mSharedPrefs.getInt("PREF_TRAFFICLIMIT_WEEK_REACHED", -1));
        this.setmTrafficLimitCustom(this.mSharedPrefs.getLong("PREF_TRAFFICLIMIT_CUSTOM", 0));
        this.setmTrafficLimitCustom_enabled(this.mSharedPrefs.getBoolean("PREF_TRAFFICLIMIT_CUSTOM_ENABLED", false));
        this.setStartDayCustom(mSharedPrefs.getInt("PREF_STARTDAY_CUSTOM", 1));
        this.setmTrafficLimitCustom_reached(mSharedPrefs.getInt("PREF_TRAFFICLIMIT_CUSTOM_REACHED", -1));
        // Every reached timestamp and marker starts each instance at -1. The first check of an
        // enabled limit that is already exceeded therefore raises a warning again.
        this.mTrafficLimitMonth_reached_ts = -1;
        this.mTrafficLimitWeek_reached_ts = -1;
        this.mTrafficLimitDay_reached_ts = -1;
        this.mTrafficLimitCustom_reached_ts = -1;
        this.mTrafficLimitMonth_reached = -1;
        this.mTrafficLimitWeek_reached = -1;
        this.mTrafficLimitDay_reached = -1;
        this.mTrafficLimitCustom_reached = -1;

        // The pref is stored as a string. A number outside the enum range keeps the first
        // interval, while a non-numeric value makes parseInt throw a NumberFormatException out of
        // the constructor.
        final int index = Integer.parseInt(mSharedPrefs.getString("PREF_TRAFFIC_AGGREGATION", "0"));
        if ( (index >= 0) && (index < Tools.Aggregation_Interval.values().length) ){
            this.mInterval = Tools.Aggregation_Interval.values()[index];
        }

        this.WarnSpeedtestCellular = mSharedPrefs.getBoolean("PREF_WARN_CELLULAR", true);

        // Unlike the interval, the sort index is not range-checked here. It goes as it stands to
        // the comparator used when the summaries are built.
        this.mSortOrder = Integer.parseInt(mSharedPrefs.getString("PREF_TRAFFIC_SORT", "0"));

        // init traffic traces
        this.resetAndInitAppTraces();

        // get current display state, will be updated afterwards by screen-on/off receiver
        PowerManager pm = (PowerManager) TMCoreMediator.getAppContext().getSystemService(Context.POWER_SERVICE);
        // The initial screen state. Later changes only arrive through setDisplayOn.
        this.displayOn = pm.isScreenOn();
    }

    /**
     * Stores how long the database write took and counts its outcome. toServerMessage_locked
     * reports the counts and then zeroes them, so they cover the span since the last message.
     */
    public void setDataBaseBackupResult( int _delayMillis, boolean _bSuccess ) {
        dbg_delayLatestDatabaseBackupThreadMillis = _delayMillis;
        if ( _bSuccess ){
            dbg_DBbck_success++;
        } else {
            dbg_DBbck_failed++;
        }
    }

    public boolean isWarnSpeedtestCellular() {
        return WarnSpeedtestCellular;
    }

    public void setWarnSpeedtestCellular(boolean _warning) {
        this.WarnSpeedtestCellular = _warning;
    }

    /**
     * A change of start day discards all collected traffic, because stored samples were aggregated
     * against the old cycle. Passing the current value does nothing.
     */
    public void setStartDay(int _start) {
        if (this.StartDay != _start) {
            // Traces are cleared under the lock before the monitor's app traffic, and only then is
            // the new day stored. An exception from the monitor is logged and does not stop the
            // update.
            this.clear_locked();

            try {
                TMCoreMediator.getMonitor().clearAppTraffic();
            } catch (Exception e) {
                LOG.stackTrace(TAG, e);
            }
            this.StartDay = _start;
        }
    }

    /**
     * Clear all entries (lock internal)
     */
    public void clear_locked() {
        // Resets the table to the four special traces and notifies listeners while the lock is
        // held. Listeners therefore see the emptied state, not a half-reset table.
        this.mLockAppTrace.lock(); // enter critical region -----------
        try {
            this.resetAndInitAppTraces();

            this.updateListeners();
        } finally { // always unlock, even for return or exceptions
            this.mLockAppTrace.unlock();
        }
    }

    public int getStartDay() {
        return this.StartDay;
    }

    /**
     * Runs every limit check once per traffic update, in the order month, day, week, custom. Each
     * one can raise its own warning independently.
     */
    private void check_Limit() {
        checkLimit_month();
        checkLimit_day();
        checkLimit_week();
        checkLimit_custom();
    }

    /**
     * Compares today's mobile bytes of the total trace with the daily limit. It warns with code 1
     * only on the call that first crosses the limit on a given day.
     */
    public void checkLimit_day() {
        AppTrace entry;
        AppTraceSummary sum;
        long Bytes = 0;
        int limit = 0;

        TMMonitor monitor = TMCoreMediator.getMonitor();
        if (monitor != null) {
            // The monitor is refreshed even when the daily limit is disabled. Nothing else happens
            // if no monitor exists yet.
            monitor.updateTrafficLimit_day();

            if (this.mTrafficLimitDay_enabled == true) {
                entry = this.AppTracesPerUID.get(UID_TOTAL_TRAFFIC);
                sum = entry.getSummaryDay(this.StartDay, TMCoreMediator.getAppContext(), false);
                Bytes = sum.getMobileBytes();

                // Triggers only while no day is marked, so later checks on the same day stay
                // silent even though usage remains above the limit.
                if ((Bytes > this.getmTrafficLimitDay())
                        && (this.getmTrafficLimitDay_reached() == -1)) {

                    limit = 1;

                    // Stores the day of month, for example 17, as the marker that the limit has
                    // fired today.
                    this.setmTrafficLimitDay_reached(Calendar.getInstance().get(
                            Calendar.DAY_OF_MONTH));
                    this.mTrafficLimitDay_reached_ts = (new Date()).getTime();
                }

                // Clears the marker once the day of month differs. A marker of 17 is cleared on
                // the 18th, so the limit can fire again that day.
                if ((this.getmTrafficLimitDay_reached() > -1)
                        && (this.getmTrafficLimitDay_reached() != Calendar.getInstance()
                                .get(Calendar.DAY_OF_MONTH))) {
                    this.setmTrafficLimitDay_reached(-1);
                }
                // Called on every enabled check, not only on a crossing, so the monitor always
                // sees the current marker.
                monitor.setTrafficDayLimitReached();
            }
            // limit becomes 1 only on a crossing, so onWarning receives the bytes just once per
            // crossing.
            if ((Bytes > 0) && (limit > 0)) {
                TMCoreMediator.getInstance().onWarning(Bytes, limit);
            }
        }
    }

    /**
     * Compares the mobile bytes of the current billing cycle, which starts on StartDay, with the
     * monthly limit. It warns with code 2 on the first crossing in a cycle.
     */
    public void checkLimit_month() {
        AppTrace entry;
        AppTraceSummary sum;
        long Bytes = 0;
        int limit = 0;

        TMMonitor monitor = TMCoreMediator.getMonitor();
        if (monitor != null) {
            monitor.updateTrafficLimit_month();

            if (this.ismTrafficLimitMonth_enabled() == true) {
                entry = this.AppTracesPerUID.get(UID_TOTAL_TRAFFIC);
                // Summary of the cycle that begins on StartDay. The final false is the flag that
                // updateAppTracesSummaries_locked passes as true.
                sum = entry.getSummary(this.StartDay, TMCoreMediator.getAppContext(), false);
                Bytes = sum.getMobileBytes();

                if ((Bytes > this.getmTrafficLimitMonth())
                        && (this.getmTrafficLimitMonth_reached() == -1)) {

                    limit = 2;

                    Calendar now = Calendar.getInstance();
                    this.mTrafficLimitMonth_reached_ts = (new Date()).getTime();

                    // The marker names the month in which the cycle began. With StartDay 15, a
                    // crossing on 10 March belongs to the cycle from 15 February, so February
                    // (Calendar.MONTH 1) is stored.
                    if (now.get(Calendar.DAY_OF_MONTH) < this.getTrafficStartDay()) {
                        now.add(Calendar.MONTH, -1);
                        this.setmTrafficLimitMonth_reached(now.get(Calendar.MONTH));
                    } else {
                        this.setmTrafficLimitMonth_reached(now.get(Calendar.MONTH));
                    }

                    monitor.setTrafficMonthLimitReached();
                }

                // Clears the marker once the current cycle month differs from the stored one. In
                // the example, on 20 March the cycle month is 2 and the marker is 1, so it is
                // cleared.
                Calendar now = Calendar.getInstance();
                if (now.get(Calendar.DAY_OF_MONTH) < this.getTrafficStartDay()) {
                    now.add(Calendar.MONTH, -1);
                    // Before the start day the marker is compared with last month's number. A
                    // marker of -1 also differs, so the monitor is notified on each such check.
                    if (this.getmTrafficLimitMonth_reached() != now.get(Calendar.MONTH)) {
                        this.setmTrafficLimitMonth_reached(-1);
                        this.mTrafficLimitMonth_reached_ts = -1;

                        monitor.setTrafficMonthLimitReached();
                    }
                } else if ((this.getmTrafficLimitMonth_reached() > -1)
                        && (this.getmTrafficLimitMonth_reached() != now.get(Calendar.MONTH))) {
                    this.setmTrafficLimitMonth_reached(-1);
                    this.mTrafficLimitMonth_reached_ts = -1;

                    monitor.setTrafficMonthLimitReached();
                }
            }
            if ((Bytes > 0) && (limit > 0)) {
                TMCoreMediator.getInstance().onWarning(Bytes, limit);
            }
        }
    }

    /**
     * Compares the mobile bytes of the current week, which begins on StartDayOfWeek, with the
     * weekly limit. It warns with code 3 on the first crossing in a week.
     */
    public void checkLimit_week() {
        AppTrace entry;
        AppTraceSummary sum;
        long Bytes = 0;
        int limit = 0;

        TMMonitor monitor = TMCoreMediator.getMonitor();
        if (monitor != null) {
            monitor.updateTrafficLimit_week();

            if (this.mTrafficLimitWeek_enabled == true) {
                entry = this.AppTracesPerUID.get(UID_TOTAL_TRAFFIC);
                sum = entry.getSummaryWeek(this.StartDayOfWeek, TMCoreMediator.getAppContext(),
                        false);
                Bytes = sum.getMobileBytes();

                LOG.dd("Weeklimit", Bytes + "");

                if ((Bytes > this.getmTrafficLimitWeek())
                        && (this.getmTrafficLimitWeek_reached() == -1)) {

                    limit = 3;

                    Calendar now = Calendar.getInstance();
                    this.mTrafficLimitWeek_reached_ts = (new Date()).getTime();
                    // Weeks are numbered with Sunday as their first day, so WEEK_OF_YEAR values
                    // stored here and compared below agree.
                    now.setFirstDayOfWeek(Calendar.SUNDAY);

                    // Days before the start day belong to the previous week. With StartDayOfWeek 2
                    // (Monday), a crossing on a Sunday (1) stores the previous week's number.
                    if (now.get(Calendar.DAY_OF_WEEK) < this.getStartDayOfWeek()) {
                        now.add(Calendar.WEEK_OF_YEAR, -1);
                        this.setmTrafficLimitWeek_reached(now.get(Calendar.WEEK_OF_YEAR));
                    } else {
                        this.setmTrafficLimitWeek_reached(now.get(Calendar.WEEK_OF_YEAR));
                    }

                    monitor.setTrafficWeekLimitReached();
                }

                Calendar now = Calendar.getInstance();
                now.setFirstDayOfWeek(Calendar.SUNDAY);

                LOG.dd("mTrafficLimitWeek_reached", this.mTrafficLimitWeek_reached + "");
                LOG.dd("Startdayofweek", this.StartDayOfWeek + "");
                LOG.dd("now.get()", now.get(Calendar.DAY_OF_WEEK) + "");

                // The same previous-week rule decides which week number a live marker must match.
                // A mismatch clears it and its timestamp.
                if (now.get(Calendar.DAY_OF_WEEK) < this.getStartDayOfWeek()) {
                    now.add(Calendar.WEEK_OF_YEAR, -1);
                    if (this.getmTrafficLimitWeek_reached() != now.get(Calendar.WEEK_OF_YEAR)) {
                        this.setmTrafficLimitWeek_reached(-1);
                        this.mTrafficLimitWeek_reached_ts = -1;

                        monitor.setTrafficWeekLimitReached();
                    }
                } else if ((this.mTrafficLimitWeek_reached > -1)
                        && (this.mTrafficLimitWeek_reached != now.get(Calendar.WEEK_OF_YEAR))) {
                    this.setmTrafficLimitWeek_reached(-1);
                    this.mTrafficLimitWeek_reached_ts = -1;

                    monitor.setTrafficWeekLimitReached();
                }

            }
            if ((Bytes > 0) && (limit > 0)) {
                TMCoreMediator.getInstance().onWarning(Bytes, limit);
            }
        }
    }

    /**
     * Checks mobile bytes of the custom billing period kept by TotalTraffic and warns with code 4.
     * Any exception is caught and logged, so a failure here does not stop the other limit checks.
     */
    public void checkLimit_custom() {
        try {

            long Bytes = 0;
            int limit = 0;

            TMMonitor monitor = TMCoreMediator.getMonitor();
            if (monitor != null) {
                monitor.updateTrafficLimit_custom();

                if (this.mTrafficLimitCustom_enabled == true) {
                    // TotalTraffic is updated first, so the custom total includes the latest
                    // samples.
                    TotalTraffic mTotalTraffic = TMCoreMediator.getInstance().getTotalTraffic();
                    mTotalTraffic.update();

                    Traffic_Entry entry = mTotalTraffic.getTotal_custom();

                    Bytes = entry.mobileRxBytes + entry.mobileTxBytes;

                    // Clears the mark when it was set before the current custom cycle began.
                    long cycleStart = DateHelper.getCustomBillingCycleStartStop(AndroidRE.getClock(), this.getStartDayCustom(),
                            LocalPreferences.getNumberDayCustom())[0];
                    // Element 0 of the returned pair is the start of the current custom cycle. A
                    // crossing recorded before that start belongs to an earlier cycle and is
                    // cleared first, so it can fire again in this one.
                    if ((this.getmTrafficLimitCustom_reached() > -1) && (this.mTrafficLimitCustom_reached_ts < cycleStart)) {
                        this.setmTrafficLimitCustom_reached(-1);
                        this.mTrafficLimitCustom_reached_ts = -1;

                        monitor.setTrafficCustomLimitReached();
                    }

                    // Triggers only with no live marker, after the cycle-start reset above.
                    if ((Bytes > this.getmTrafficLimitCustom())
                            && (this.getmTrafficLimitCustom_reached() == -1)) {

                        limit = 4;

                        Calendar now = Calendar.getInstance();
                        this.mTrafficLimitCustom_reached_ts = (new Date()).getTime();

                        // Same month rule as the monthly check, but keyed on StartDayCustom. With
                        // StartDayCustom 5, a crossing on the 3rd stores last month's number.
                        if (now.get(Calendar.DAY_OF_MONTH) < this.getStartDayCustom()) {
                            now.add(Calendar.MONTH, -1);
                            this.setmTrafficLimitCustom_reached(now.get(Calendar.MONTH));
                        } else {
                            this.setmTrafficLimitCustom_reached(now.get(Calendar.MONTH));
                        }
                        monitor.setTrafficCustomLimitReached();
                    }

                    Calendar now = Calendar.getInstance();

                    // Clears the marker when the month it names no longer matches the current
                    // custom month.
                    if (now.get(Calendar.DAY_OF_MONTH) < this.getStartDayCustom()) {
                        now.add(Calendar.MONTH, -1);
                        if (this.getmTrafficLimitCustom_reached() != now.get(Calendar.MONTH)) {
                            this.setmTrafficLimitCustom_reached(-1);
                            this.mTrafficLimitCustom_reached_ts = -1;

                            monitor.setTrafficCustomLimitReached();
                        }
                    } else if ((this.getmTrafficLimitCustom_reached() > -1)
                            && (this.getmTrafficLimitCustom_reached() != now.get(Calendar.MONTH))) {
                        this.setmTrafficLimitCustom_reached(-1);
                        this.mTrafficLimitCustom_reached_ts = -1;

                        monitor.setTrafficCustomLimitReached();
                    }

                }
                if ((Bytes > 0) && (limit > 0)) {
                    TMCoreMediator.getInstance().onWarning(Bytes, limit);
                }
            }
        } catch (Exception e) {
            LOG.stackTrace(TAG + ".CheckCustomLimit", e);
        }
    }

    /**
     * Clears all traces and puts the special traces (total, tethering, set traffic) into AppTraces
     */
    private void resetAndInitAppTraces() {
        // Empties the table and recreates the total, both tethering and set-traffic traces. All
        // app traces and their history are dropped.
        this.AppTracesPerUID.clear();

        AppTrace entry;

        entry = new AppTrace(UID_TOTAL_TRAFFIC, "Total Traffic");
        entry.isDebug = false;
        this.AppTracesPerUID.put(new Integer(entry.getUID()), entry);

        entry = new AppTrace(UID_TETHERING_WIFI, "Tethering Traffic (WiFi Hotspot)");
        entry.isDebug = false;
        this.AppTracesPerUID.put(new Integer(entry.getUID()), entry);

        entry = new AppTrace(UID_TETHERING_USB, "Tethering Traffic (USB)");
        entry.isDebug = false;
        this.AppTracesPerUID.put(new Integer(entry.getUID()), entry);

        // Flagged isDebug, so updateAppTracesSummaries_locked skips this trace while debug lines
        // are off.
        entry = new AppTrace(UID_SET_TRAFFIC, "DEBUG ONLY: SET_TRAFFIC");
        entry.isDebug = true;
        this.AppTracesPerUID.put(new Integer(entry.getUID()), entry);
    }

    public int getSize() {
        // The table is final and created in the constructor, so this is the number of traces
        // currently held.
        return (this.AppTracesPerUID == null) ? 0 : this.AppTracesPerUID.size();
    }

    /**
     * Appends a block of the form AppData{v{2}lim{..}UIDs{..}...payload dl{..}}, with debug
     * counters in front of each trace's own data. Nothing is appended when sb is null or no trace
     * produced payload.
     */
    public void toServerMessage_locked(StringBuilder sb) {
        if (sb != null) {
            this.mLockAppTrace.lock(); //-----------
            try {
                long lStart = SystemClock.elapsedRealtime();
                // Traces of UIDs without a package are dropped and samples are cleansed before the
                // payload is built, so the server gets rescaled app data.
                this.removeUnassignedUIDs();
                this.cleanseAppData();

                // perform package manager lookup only once
                final PackageManager pckMgr = TMCoreMediator.getAppContext().getPackageManager();

                StringBuilder sbPayload = new StringBuilder();
                for (AppTrace entries: this.AppTracesPerUID.values()) {
                    entries.toServerDataString(sbPayload, this.StartDay, pckMgr);
                }
                // The header is written only after the payload is known to be non-empty. An idle
                // period therefore sends no block and leaves the debug counters untouched.
                if (sbPayload.length() > 0) {
                    sb.append( "AppData" + "{v{2}" ); // adding version = 2

                    // Only the monthly limit is reported. The day, week and custom limits are not
                    // part of the message.
                    sb.append( "lim{" + mTrafficLimitMonth + "}");

                    // mark start of debugging meta data
                    if (this.AppTracesPerUID != null) {
                        sb.append("UIDs{" + this.AppTracesPerUID.size() + "}");
                    }
                    if (this.AppTracesSummaries != null) {
                        sb.append("UIDsVis{" + this.AppTracesSummaries.size() + "}");
                    }
                    sb.append("UIDsReg{" + dbg_iLatestNumberUpdatedUIDs + "}");

                    sb.append("dtDBbck{" + Tools.dateToHex(this.dbg_dtLatestDatabaseBackup) + "}");
                    sb.append("dtDBrst{" + Tools.dateToHex(this.dbg_dtLatestDatabaseRestore) + "}");
                    sb.append("dlDBbck{" + this.dbg_delayLatestDatabaseBackupMillis + "}");
                    sb.append("dlDBbckT{" + this.dbg_delayLatestDatabaseBackupThreadMillis + "}");
                    sb.append("dlDBrst{" + this.dbg_delayLatestDatabaseRestoreMillis + "}");
                    sb.append("DBstats{" + dbg_DBbck_success + "#" + dbg_DBbck_failed + "#" + dbg_DBrst_success + "#" + dbg_DBrst_failed + "}");

                    // Counters and delays are reset after being appended, so each message reports
                    // what happened since the previous one. -1 marks a delay not measured since
                    // then.
                    dbg_DBbck_failed = 0;
                    dbg_DBbck_success = 0;
                    dbg_DBrst_failed = 0;
                    dbg_DBrst_success = 0;

                    dbg_delayLatestDatabaseBackupMillis = -1;
                    dbg_delayLatestDatabaseBackupThreadMillis = -1;
                    dbg_delayLatestDatabaseRestoreMillis = -1;

                    sb.append(sbPayload.toString());
                    // Time in ms spent building this message, measured with elapsedRealtime.
                    sb.append("dl{" + (SystemClock.elapsedRealtime() - lStart) + "}");
                    sb.append("}");
                }
            } catch (Exception e) {
                TMCoreMediator.getInstance().onException(e);
                // The block is closed with an exception marker so the message stays bracketed even
                // if it failed mid-way.
                sb.append("}exception{" + e.getMessage() + "}");
                LOG.stackTrace(TAG, e);
            } finally {
                this.mLockAppTrace.unlock();
            }
        }
    }

    /**
     * Runs with no registered UID list. The inner method then does work only when
     * _iFlagForceNewBlock is non-zero.
     */
    private void update_internal(long time, boolean _isMobileTraffic, int _iFlagForceNewBlock) {
        this.update_internal(null, time, _isMobileTraffic, _iFlagForceNewBlock);
    }

    /**
     * Regular update entry point, run under the lock. A null UID list with force flag 0 does
     * nothing.
     */
    public void update_locked(ArrayList<Integer> _registeredUIDs, long time, boolean _isMobileTraffic) {
        this.mLockAppTrace.lock(); // enter critical region -----------
        try {
            // Remembers how many UIDs the caller registered, reported later as UIDsReg in the
            // server message.
            if ( null != _registeredUIDs ){
                dbg_iLatestNumberUpdatedUIDs = _registeredUIDs.size();
            }
            this.update_internal(_registeredUIDs, time, _isMobileTraffic, 0);
        } finally { // always unlock, even for return or exceptions
            this.mLockAppTrace.unlock();
        }
    }

    /**
     * Fills the snapshot either from TrafficStats or by parsing /proc into mTrafficCounter. Both
     * paths set all four fields.
     */
    private void updateDeviceTrafficCounter( DeviceTrafficCounter _dtc ){
        _dtc.reset();
        if ( !bUseProcTrafficCounter ) {
            _dtc.totalRx = TrafficStats.getTotalRxBytes();
            _dtc.mobileRx = TrafficStats.getMobileRxBytes();
            _dtc.totalTx = TrafficStats.getTotalTxBytes();
            _dtc.mobileTx = TrafficStats.getMobileTxBytes();
        } else {
            ToolsDeviceTrafficCounter.evaluateTrafficCounterFromProc(this.mTrafficCounter);
            _dtc.totalRx = this.mTrafficCounter.getTotalRxBytes();
            _dtc.mobileRx = this.mTrafficCounter.getMobileRxBytes();
            _dtc.totalTx = this.mTrafficCounter.getTotalTxBytes();
            _dtc.mobileTx = this.mTrafficCounter.getMobileTxBytes();
        }
    }

    /**
     * Turns device counter readings into deltas for the total trace, updates each listed or known
     * app trace with its absolute UID counters, and updates both tethering traces. It then runs
     * the limit checks and notifies listeners. Exceptions are reported to TMCoreMediator and not
     * rethrown.
     */
    private void update_internal(ArrayList<Integer> _registeredUIDs, long time, boolean _isMobileTraffic, int _iFlagForceNewBlock) {
        // Skips everything unless the caller named UIDs or forces a new block. deserialize_locked
        // uses flag 16 and cleanseAppData uses flag 2.
        if ( (null != _registeredUIDs) || (0 != _iFlagForceNewBlock) ) {
            try {
                ArrayList<Integer> currentUIDs = _registeredUIDs;

                long tmp_totalRxDelta = -1;
                long tmp_mobileRxDelta = -1;
                long tmp_totalTxDelta = -1;
                long tmp_mobileTxDelta = -1;

                this.updateDeviceTrafficCounter(this.mDeviceTrafficCounter);

                // A delta stays -1 while no baseline exists, which sends it to the reset below.
                if ( (this.totalRxLast >= 0) && (this.totalTxLast >= 0) ) {
                    tmp_totalRxDelta = this.mDeviceTrafficCounter.totalRx - this.totalRxLast;
                    tmp_totalTxDelta = this.mDeviceTrafficCounter.totalTx - this.totalTxLast;
                }

                if ( (this.mobileRxLast >= 0) && (this.mobileTxLast >= 0) ) {
                    tmp_mobileRxDelta = this.mDeviceTrafficCounter.mobileRx - this.mobileRxLast;
                    tmp_mobileTxDelta = this.mDeviceTrafficCounter.mobileTx - this.mobileTxLast;
                }

                // A missing baseline or a counter lower than the baseline, as after a counter
                // reset, makes the current reading the new baseline with zero delta. For example,
                // a last value of 9000 and a reading of 200 record 0 bytes, and the baseline
                // becomes 200.
                if ( (tmp_totalRxDelta < 0) || (tmp_totalTxDelta < 0) ) {
                    this.totalRxLast = this.mDeviceTrafficCounter.totalRx;
                    this.totalTxLast = this.mDeviceTrafficCounter.totalTx;
                    tmp_totalRxDelta = 0;
                    tmp_totalTxDelta = 0;
                }

                if ( (tmp_mobileRxDelta < 0) || (tmp_mobileTxDelta < 0) ) {
                    this.mobileRxLast = this.mDeviceTrafficCounter.mobileRx;
                    this.mobileTxLast = this.mDeviceTrafficCounter.mobileTx;
                    tmp_mobileRxDelta = 0;
                    tmp_mobileTxDelta = 0;
                }

                AppTrace entry;
                AppTraceEntry lastTotalDetailedEntry;

                entry = this.AppTracesPerUID.get(UID_TOTAL_TRAFFIC);
                if (entry != null) {
                    // An empty trace has no last entry, so the current connection type decides
                    // which counters to use.
                    lastTotalDetailedEntry = entry.getLastEntry(); // might be NULL!!!

                    boolean lastEntryIsMobile;
                    if (null != lastTotalDetailedEntry) {
                        lastEntryIsMobile = lastTotalDetailedEntry.isMobile;
                    } else {
                        lastEntryIsMobile = _isMobileTraffic;
                    }

                    // The counter pair follows the network of the previous sample. Mobile counters
                    // feed a mobile stretch and total counters feed a Wi-Fi stretch. The mobile
                    // baseline advances only in this branch, so mobile counter growth during a
                    // Wi-Fi stretch lands in the next mobile update.
                    if (lastEntryIsMobile == true) {
                        // updateEntry returns the flag passed on to every app and tethering trace
                        // below, so a block opened on the total trace is opened on all of them.
                        _iFlagForceNewBlock = entry.updateEntry(time, _isMobileTraffic, tmp_mobileRxDelta, tmp_mobileTxDelta, this.displayOn, _iFlagForceNewBlock, "total traffic");
                        this.mobileRxLast = this.mDeviceTrafficCounter.mobileRx;
                        this.mobileTxLast = this.mDeviceTrafficCounter.mobileTx;
                        this.mobileRxDelta += tmp_mobileRxDelta;
                        this.mobileTxDelta += tmp_mobileTxDelta;
                    } else {
                        _iFlagForceNewBlock = entry.updateEntry(time, _isMobileTraffic, tmp_totalRxDelta, tmp_totalTxDelta, this.displayOn, _iFlagForceNewBlock, "total traffic");
                        this.wifiRxDelta += tmp_totalRxDelta;
                        this.wifiTxDelta += tmp_totalTxDelta;
                    }

                    // The total baseline advances on every pass, whichever branch ran.
                    this.totalRxLast = this.mDeviceTrafficCounter.totalRx;
                    this.totalTxLast = this.mDeviceTrafficCounter.totalTx;
                } else {
                    LOG.ee(TAG, this.getClass().getSimpleName() + ": missing for " +  "total traffic");
                }

                // create a copy array of registered apps
                if ( null == currentUIDs ) {
                    currentUIDs = new ArrayList<Integer>(this.AppTracesPerUID.size());
                }
                // A non-zero flag extends the list with every UID already in the table, so each
                // existing trace also gets its new block.
                if ( 0 != _iFlagForceNewBlock ) {
                    Enumeration<Integer> en = this.AppTracesPerUID.keys();
                    Integer key;
                    while (en.hasMoreElements()) {
                        key = en.nextElement();
                        if (!currentUIDs.contains(key)) {
                            currentUIDs.add(key);
                        }
                    }

                }

                // update traffic traces per application (UID)
                try {
                    Iterator<Integer> it = currentUIDs.iterator();
                    while (it.hasNext()) {
                        int myUID = it.next();

                        // App traces receive absolute UID counters, while the total trace receives
                        // deltas.
                        long rxBytes = TrafficStats.getUidRxBytes(myUID);
                        long txBytes = TrafficStats.getUidTxBytes(myUID);

                        // TrafficStats returns -1 for both directions when it has no data for the
                        // UID. Such UIDs get no trace and no update.
                        if ((rxBytes == -1) && (txBytes == -1)) {
                            // no traffic statistics available for this UID
                            continue;
                        }

                        try {
                            entry = this.AppTracesPerUID.get(myUID);
                        } catch (Exception e) {
                            TMCoreMediator.getInstance().onException(e);
                            LOG.ee(TAG, "Trace.update (inner3): " + e.toString());
                            continue;
                        }

                        // The first counters seen for a UID create its trace, fill its display
                        // text, record the first sample and only then store it. A failure in these
                        // steps leaves the UID out of the table.
                        if (entry == null) {
                            try {
                                entry = new AppTrace(myUID);
                                entry.updateTextData(TMCoreMediator.getAppContext());
                                entry.updateEntry(time, _isMobileTraffic, rxBytes, txBytes, this.displayOn, _iFlagForceNewBlock, null);
                                this.AppTracesPerUID.put(myUID, entry);
                                LOG.ii(TAG, "started trace: " + entry.dbgShortDescription());
                            } catch (Exception e) {
                                TMCoreMediator.getInstance().onException(e);
                                LOG.ee(TAG, "Trace.update (inner6): " + e.toString());
                            }
                        } else {
                            entry.updateEntry(time, _isMobileTraffic, rxBytes, txBytes, this.displayOn, _iFlagForceNewBlock, null);
                        }
                    }
                } catch (Exception e) {
                    TMCoreMediator.getInstance().onException(e);
                    LOG.ee(TAG,  "Trace.update (inner): " + e.toString());
                }

                // Wi-Fi tethering is always recorded as mobile traffic. Its counters are read only
                // while tethering is active.
                entry = this.AppTracesPerUID.get(UID_TETHERING_WIFI);
                if (entry != null) {
                    if (ToolsDeviceTrafficCounter.doesTethering()) {
                        entry.updateEntry(time, true, ToolsDeviceTrafficCounter.txBytesTethering(), ToolsDeviceTrafficCounter.rxBytesTethering(), this.displayOn, _iFlagForceNewBlock, "tethering traffic");
                    } else if ( (0 != (_iFlagForceNewBlock & 0x04)) || (0 != (_iFlagForceNewBlock & 0x08)) || (0 != (_iFlagForceNewBlock & 0x10)) ){
                        entry.updateEntry(time, true, 0, 0, this.displayOn, _iFlagForceNewBlock, "tethering traffic");
                    }
                }

                // USB tethering is updated on every pass and uses the current network type, unlike
                // the Wi-Fi trace.
                entry = this.AppTracesPerUID.get(UID_TETHERING_USB);
                if (entry != null) {
                    entry.updateEntry(time, _isMobileTraffic, ToolsDeviceTrafficCounter.txBytesTetheringUSB(), ToolsDeviceTrafficCounter.rxBytesTetheringUSB(), this.displayOn, _iFlagForceNewBlock, "usb tethering traffic");
                }

                // Limits are checked after all traces are updated, so the totals they read include
                // this pass.
                this.check_Limit();
                this.updateListeners();

                long rtNow = SystemClock.elapsedRealtime();
                // Deltas are saved at most about once a minute, so a crash loses less than a
                // minute of the figures deserialize_locked needs. Math.abs also lets a stored time
                // later than now pass the test.
                if (Math.abs(rtNow - this.rtLastTrafficDeltaBackup) > (1000 * 60)) { // every minute

                    this.rtLastTrafficDeltaBackup = rtNow;

                    try {
                        SharedPreferences sp = LocalPreferences.getSharedPreferences();
                        if ( sp != null ) {
                            SharedPreferences.Editor edit = sp.edit();

                            edit.putLong("bck.dmr", this.mobileRxDelta);
                            edit.putLong("bck.dmt", this.mobileTxDelta);
                            edit.putLong("bck.dwr", this.wifiRxDelta);
                            edit.putLong("bck.dwt", this.wifiTxDelta);

                            // commit writes synchronously while the caller still holds the trace
                            // lock.
                            edit.commit();
                        }
                    } catch (Exception e) {
                        TMCoreMediator.getInstance().onException(e);
                    }
                }

            } catch (Exception e) {
                TMCoreMediator.getInstance().onException(e);
            }
        }
    }

    /**
     * Notifies TMCoreMediator that trace data changed. It is called after clears, updates and
     * restores.
     */
    public void updateListeners() {
        TMCoreMediator.getInstance().onTraceChanged();
    }

    /**
     * checks whether Android system trace (1000er UID) or regular package
     */
    public static boolean isSystem(int _UID) {
        // True for UIDs 10 through 9999. For example, 1000 gives true, while 5 (a special trace)
        // and 10050 (an app) give false.
        return ( (_UID > UID_THRESHOLD) && (_UID < 10000) );
    }

    public List<AppTraceSummary> getAppTracesSummaries() {
        return this.AppTracesSummaries;
    }

    public List<String> getPackages() {
        return this.packages;
    }

    /**
     * Drops traces of UIDs above 9 for which the package manager knows no name. Removing during
     * the loop works because Hashtable's key Enumeration is not fail-fast. Nothing is removed if
     * no PackageManager is available.
     */
    private void removeUnassignedUIDs() {
        final PackageManager pckMgr = TMCoreMediator.getAppContext().getPackageManager();

        if ( pckMgr != null ) {
            Enumeration<Integer> keys = this.AppTracesPerUID.keys();
            while ( keys.hasMoreElements() ) {
                Integer key_value = keys.nextElement();
                if ( ( key_value > 9 ) && (null == pckMgr.getNameForUid(key_value)) ) {
                    this.AppTracesPerUID.remove(key_value);
                }
            }

        }
    }

    /**
     * Rebuilds the summaries and package lists under the lock. Special traces are added directly,
     * app summaries are collected in a priority queue, and a remainder line for uncategorized
     * traffic is computed. Sorted apps are appended last, after the lock is released.
     */
    public void updateAppTracesSummaries_locked() {
        Integer key_value;
        AppTrace entry;
        AppTraceSummary sum;
        String pkgName;

        PriorityQueue<AppTraceSummary> appQueue = null;

        this.mLockAppTrace.lock(); // enter critical region -----------
        try {
            // Cleansing first updates the traces, so the summaries use current, rescaled data.
            this.cleanseAppData();

            AppTraceSummary dbg_app_sum = new AppTraceSummary(UID_DEBUG_APPSUM_TRAFFIC, true, new AppDisplayInfo("DEBUG ONLY: AppSum Traffic"));
            AppTraceSummary dbg_diff;

            this.removeUnassignedUIDs();
            // Apps are ordered by the comparator for the current sort order. The queue capacity is
            // only a hint; a table with more entries still fits.
            appQueue = new PriorityQueue<AppTraceSummary>(this.AppTracesPerUID.size(), new AppTraceSummaryComparator(this.getSortOrder()));

            AppTraceSummary sumTotal = null;
            AppTraceSummary sumTethering = null;
            AppTraceSummary sumTetheringUSB = null;
            AppTraceSummary traffic_uncategorized;
            AppTraceSummary setBytesTotal = null;

            int size = this.AppTracesPerUID.size();
            // New list objects replace the old ones, so a caller still holding the previous lists
            // keeps a complete old snapshot.
            this.AppTracesSummaries = new ArrayList<AppTraceSummary>(size);
            this.packages = new ArrayList<String>(size);

            // debug lines are disabled
            boolean bAddDebugLines = false;

            Enumeration<Integer> keys = this.AppTracesPerUID.keys();
            while (keys.hasMoreElements() == true) {
                key_value = keys.nextElement();

                entry = this.AppTracesPerUID.get( key_value );

                // bAddDebugLines is fixed to false, so every trace flagged isDebug is skipped.
                if ( !bAddDebugLines && entry.isDebug ){ // limit debug data to available cases
                    continue;
                }

                // skip apps without data consumption within the max view period
                if ( !entry.didConsumeDataInMaxViewPeriod() ) {
                    continue;
                }

                // The aggregation setting picks today's figures or the figures of the current
                // cycle that starts on StartDay.
                if (this.mInterval == Tools.Aggregation_Interval.Day) {
                    sum = entry.getSummaryDay(this.StartDay, TMCoreMediator.getAppContext(), true);
                } else {
                    sum = entry.getSummary(this.StartDay, TMCoreMediator.getAppContext(), true);
                }

                // regular apps are queued for sorting, special traces are added directly
                if (entry.getUID() >= UID_THRESHOLD) {
                    // App summaries are not added here. They wait in the queue until the sorted
                    // loop at the end.
                    appQueue.add(sum);

                    // Every app's bytes also go into the running sum used for the uncategorized
                    // line.
                    dbg_app_sum.addBytes( sum );
                    continue;
                } else if (entry.getUID() == UID_TOTAL_TRAFFIC) {
                    sumTotal = sum;
                } else if (entry.getUID() == UID_TETHERING_WIFI) {
                    sumTethering = sum;
                } else if (entry.getUID() == UID_TETHERING_USB) {
                    sumTetheringUSB = sum;
                } else if (entry.getUID() == UID_SET_TRAFFIC) {
                    setBytesTotal = sum;
                }

                this.AppTracesSummaries.add(sum);

                pkgName = sum.getPackageName();
                if ( null == pkgName ) {
                    pkgName = "Package name unknown";
                }
                this.packages.add( pkgName );
            }

            // The uncategorized line is the total minus all apps, both tethering traces and set
            // traffic. For example, 10 MB total, 7 MB apps and 2 MB tethering leave 1 MB. Without
            // a total summary no such line is added.
            if (sumTotal != null) {
                traffic_uncategorized = new AppTraceSummary(UID_UNCATEGORIZED, false, new AppDisplayInfo("系统流量"));
                traffic_uncategorized.setBytes(sumTotal);
                traffic_uncategorized.subtractBytes(dbg_app_sum);
                if (sumTethering != null) {
                    traffic_uncategorized.subtractBytes( sumTethering );
                }
                if (sumTetheringUSB != null) {
                    traffic_uncategorized.subtractBytes( sumTetheringUSB );
                }
                if (setBytesTotal != null) {
                    traffic_uncategorized.subtractBytes( setBytesTotal );
                }

                // The subtraction can go below zero when app counters add up to more than the
                // device total. This call runs before the line is listed.
                traffic_uncategorized.lowerBoundAllBytesToZero();
                this.AppTracesSummaries.add(traffic_uncategorized);
                pkgName = traffic_uncategorized.getPackageName();
                if ( null == pkgName ) {
                    pkgName = "Package name unknown";
                }
                this.packages.add( pkgName );

                if (bAddDebugLines) {
                    // add dbg information of aggregation of apps
                    this.AppTracesSummaries.add( dbg_app_sum );
                    this.packages.add("Package name unknown");

                    // add dbg information of differences (total traffic device - app traffic - tethering)
                    dbg_diff = new AppTraceSummary(UID_DEBUG_DIFF_TRAFFIC, true, new AppDisplayInfo("DEBUG ONLY: Diff = (Total - AppSum - Tethering)"));
                    dbg_diff.setBytes( sumTotal );
                    dbg_diff.subtractBytes( dbg_app_sum ); // difference between system traffic counter and app traffic counter
                    if ( null != sumTethering ) {
                        dbg_diff.subtractBytes( sumTethering );
                    }
                    if (sumTetheringUSB != null) {
                        dbg_diff.subtractBytes( sumTetheringUSB );
                    }
                    if (setBytesTotal != null) {
                        dbg_diff.subtractBytes( setBytesTotal );
                    }
                    this.AppTracesSummaries.add(dbg_diff);
                    this.packages.add("Package name unknown");
                }
            }
        } catch (Exception e) {
            TMCoreMediator.getInstance().onException(e);
        } finally { // always unlock, even for return or exceptions
            this.mLockAppTrace.unlock();
        }

        // The queue is local to this call, so draining it after the lock is released only touches
        // the new lists. Apps therefore always appear after the special and uncategorized lines.
        while ((appQueue != null) && (appQueue.size() != 0)) {
            sum = appQueue.remove();
            this.AppTracesSummaries.add(sum);
            pkgName = sum.getPackageName();
            if ( null == pkgName ) {
                pkgName = "Package name unknown";
            }
            this.packages.add( pkgName );
        }
    }

    // returns a copy of all traces, or NULL in case of error
    private Hashtable<Integer, AppTrace> cloneAppTraces_locked() {

        // Returns a deep copy of the table so the database write can run without holding the lock.
        // Returns null when copying fails.
        LOG.ii(TAG, "Start copy Trace");

        this.mLockAppTrace.lock(); // enter critical region -----------
        try {
            Integer key;
            AppTrace entries;

            // Unassigned UIDs are removed and samples are cleansed before copying, so the backup
            // holds the same processed data the server sees.
            this.removeUnassignedUIDs();
            this.cleanseAppData();

            Hashtable<Integer, AppTrace> clonedAppTraces = new Hashtable<Integer, AppTrace>(this.AppTracesPerUID.size());

            Enumeration<Integer> keys = this.AppTracesPerUID.keys();
            while (keys.hasMoreElements()) {
                key = keys.nextElement();
                entries = this.AppTracesPerUID.get(key);

                // The copy constructor gives the serializer its own AppTrace objects, detached
                // from the live table.
                AppTrace copy = new AppTrace(entries);
                clonedAppTraces.put(key, copy);
            }
            return clonedAppTraces;
        } catch (Exception e) {
        } finally { // always unlock, even for return or exceptions
            this.mLockAppTrace.unlock();

            LOG.ii(TAG, "End copy Trace");
        }
        return null;
    }

    /**
     * Copies the traces under the lock, starts a background thread that writes the copy through
     * helper, and stores the counter baselines in preferences. It records start time and duration
     * for the debug report.
     */
    public void serialize(DataHelper helper) {
        this.dbg_dtLatestDatabaseBackup = new Date();
        final long lStart = System.nanoTime();

        // copy all tracers to new Hashtable, then process inside peer thread
        // do NOT lock access to the traces during database access, use "cloned" copies from traces instead
        Hashtable<Integer, AppTrace> clonedAppTraces = this.cloneAppTraces_locked();

        // If cloning failed, the deltas are kept and nothing is started, so the next backup still
        // carries them.
        if (null != clonedAppTraces) {
            // reset deltas
            this.mobileRxDelta = 0;
            // Deltas restart at zero because the traffic they cover is now part of the copy being
            // written.
            this.mobileTxDelta = 0;
            this.wifiRxDelta = 0;
            this.wifiTxDelta = 0;

            // The write runs on a new thread, so this method returns before the database write
            // finishes.
            new Thread(
                    new SerializationThread(this, helper, clonedAppTraces)
            ).start();

            try {
                SharedPreferences sp = LocalPreferences.getSharedPreferences();
                if ( sp != null ) {
                    SharedPreferences.Editor edit = sp.edit();

                    // The mobile baselines are stored with the zeroed deltas. deserialize_locked
                    // compares these baselines with fresh counter readings to estimate mobile
                    // traffic after this point.
                    edit.putLong("bck.mr", this.mobileRxLast);
                    edit.putLong("bck.mt", this.mobileTxLast);
                    edit.putLong("bck.dmr", this.mobileRxDelta);
                    edit.putLong("bck.dmt", this.mobileTxDelta);
                    edit.putLong("bck.dwr", this.wifiRxDelta);
                    edit.putLong("bck.dwt", this.wifiTxDelta);

                    edit.commit();
                }
            } catch (Exception e) {
                TMCoreMediator.getInstance().onException(e);
            }
        }
        // Elapsed nanoseconds are divided by 1e6 to give ms. For example, 42500000 ns gives 42 ms
        // after the cast truncates.
        this.dbg_delayLatestDatabaseBackupMillis = (int) ((System.nanoTime() - lStart) / 1e6); // ns --> ms
    }

    /**
     * Rebuilds the table from the database under the lock. It rebuilds Wi-Fi and mobile traffic
     * missed since the last backup as extra cleansed entries on the total trace, then forces a new
     * block on all traces. Success or failure is counted and reported to the app profile.
     */
    public void deserialize_locked(DataHelper helper) {
        long start = System.currentTimeMillis();
        final long lStart = System.nanoTime();
        boolean bSuccess = true;
        this.dbg_dtLatestDatabaseRestore = new Date();
        this.mLockAppTrace.lock(); // enter critical region -----------
        try {
            // The table is reset first, so the special traces exist even when the database is
            // empty. Stored traces with the same UID replace them in the loop below.
            this.resetAndInitAppTraces();

            AppTraceEntry fakeEntryMobile = null;
            AppTraceEntry fakeEntryWifi = null;

            try {
                AppTrace entry = this.AppTracesPerUID.get(UID_TOTAL_TRAFFIC);
                if (entry != null) {

                    long mobileRxDelta_restored = 0;
                    long mobileTxDelta_restored = 0;

                    SharedPreferences sp = LocalPreferences.getSharedPreferences();
                    if ( sp != null ) {
                        // These deltas were written about once a minute by update_internal and
                        // zeroed by each serialize, so they hold traffic counted after the last
                        // backup.
                        this.mobileRxDelta = sp.getLong("bck.dmr", 0);
                        this.mobileTxDelta = sp.getLong("bck.dmt", 0);
                        this.wifiRxDelta = sp.getLong("bck.dwr", 0);
                        this.wifiTxDelta = sp.getLong("bck.dwt", 0);
                        long aux_mobileRxLast = sp.getLong("bck.mr", -1);
                        long aux_mobileTxLast = sp.getLong("bck.mt", -1);

                        // sanity checks for corrupted prefs
                        if (this.wifiRxDelta < 0) {
                            // A negative saved value is treated as no traffic.
                            this.wifiRxDelta = 0;
                        }
                        if (this.wifiTxDelta < 0) {
                            this.wifiTxDelta = 0;
                        }

                        // wifi traffic counter constructed as delta from last measured value for intermediate period to restoring failure
                        if ((this.wifiRxDelta > 0) || (this.wifiTxDelta > 0)) {
                            // Saved Wi-Fi bytes become one entry dated at the restore time. It is
                            // marked cleansed so the cleanse pass leaves it alone.
                            fakeEntryWifi = new AppTraceEntry(this.dbg_dtLatestDatabaseRestore.getTime(), 0, 0, false, false);
                            fakeEntryWifi.countRxBytes = this.wifiRxDelta;
                            fakeEntryWifi.countTxBytes = this.wifiTxDelta;
                            fakeEntryWifi.setCleansed(true);
                        }

                        // A fresh counter read is needed to compare with the mobile baselines
                        // saved at the last backup.
                        this.updateDeviceTrafficCounter(this.mDeviceTrafficCounter);

                        // attempt to recover mobile traffic as delta from last measured value for intermediate period
                        if ((aux_mobileRxLast >= 0) && (aux_mobileTxLast >= 0)) {
                            // For example, saved baselines of 5000 Rx and 1000 Tx with current
                            // counters of 8000 and 1500 give 3000 and 500 bytes since the backup.
                            mobileRxDelta_restored = this.mDeviceTrafficCounter.mobileRx - aux_mobileRxLast;
                            mobileTxDelta_restored = this.mDeviceTrafficCounter.mobileTx - aux_mobileTxLast;
                        }

                        // take either traffic delta accumulated via traffic counter or the one left after app traffic, whatever is larger
                        if ((mobileRxDelta_restored + mobileTxDelta_restored) < (this.mobileRxDelta + this.mobileTxDelta)) {
                            // The larger sum wins. In the example, 3500 beats saved deltas of 200
                            // + 100. After a reboot, counters of 100 and 50 give a negative sum,
                            // so the saved 200 and 100 are used.
                            mobileRxDelta_restored = this.mobileRxDelta;
                            mobileTxDelta_restored = this.mobileTxDelta;
                        }

                        // sanity checks for corrupted prefs (saved apps traffic larger than last delta?)
                        if (mobileRxDelta_restored < 0) {
                            // Clamped because a difference against baselines from before a counter
                            // reset can still be negative in one direction.
                            mobileRxDelta_restored = 0;
                        }
                        if (mobileTxDelta_restored < 0) {
                            mobileTxDelta_restored = 0;
                        }

                        // mobile traffic counter constructed as delta from last measured value for intermediate period to restoring failure
                        if ((mobileRxDelta_restored > 0) || (mobileTxDelta_restored > 0)) {
                            // The mobile estimate also becomes one cleansed entry at restore time.
                            // Nothing is added when both directions are zero.
                            fakeEntryMobile = new AppTraceEntry(this.dbg_dtLatestDatabaseRestore.getTime(), 0, 0, true, false);
                            fakeEntryMobile.countRxBytes = mobileRxDelta_restored;
                            fakeEntryMobile.countTxBytes = mobileTxDelta_restored;
                            fakeEntryMobile.isCleansed = true;
                        }
                    }
                }
            } catch (Exception e) { }

            // Traces are read by one-based index, so the loop passes i+1. Each read returns the
            // UID under which the trace is stored.
            int size = helper.getTraceSize();
            for (int i = 0; i < size; i++) {
                AppTrace entries = new AppTrace();
                int uid =  entries.deserialize(helper, i+1);
                this.AppTracesPerUID.put(uid, entries);
            }

            // Key 1 is UID_TOTAL_TRAFFIC. The rebuilt entries are appended only if the database
            // restored a total trace or the reset one is still there.
            AppTrace totalTraffic = this.AppTracesPerUID.get(1);

            if (totalTraffic != null) {
                if (fakeEntryWifi != null) {
                    totalTraffic.addEntry(fakeEntryWifi);
                }

                if (fakeEntryMobile != null) {
                    totalTraffic.addEntry(fakeEntryMobile);
                }
            }

            long time = System.currentTimeMillis();
            // Flag 16 (bit 0x10) forces a new block on every trace, including a zero sample on the
            // Wi-Fi tethering trace, so restored data is not merged with the first live sample.
            this.update_internal(time, ToolsApi.isCurrentConnectionMobile(), 16);

            this.updateListeners();
        } catch (Exception e) {
            TMCoreMediator.getInstance().onException(e);
            bSuccess = false;
            // A failed restore plays tone 3, and the lock is still released in finally.
            ToolsApi.playTone(3);
        } finally { // always unlock, even for return or exceptions
            this.mLockAppTrace.unlock();
        }

        // Outcome counters feed the next server message and the restore info string.
        if ( bSuccess ) {
            this.dbg_DBrst_success++;
        } else {
            this.dbg_DBrst_failed++;
        }

        this.dbg_delayLatestDatabaseRestoreMillis = (int) ((System.nanoTime() - lStart) / 1e6); // ns --> ms

        // Wall-clock start and duration go to the app profile, and a failure also increments its
        // failure count.
        int delay = (int) (System.currentTimeMillis() - start);
        TMSAppProfile prof = TMCoreMediator.getTMSAppProfile();
        prof.setLastRestore(start);
        prof.setLastRestoreDelay(delay);
        if (!bSuccess) {
            prof.restoreFailedInc();
        }
    }

    /**
     * Cleanses data (user-owned data only)
     */
    public void cleanseAppData() {

        // For every finished sample of the total trace, compares the sum of app and tethering
        // samples starting inside it with the total. When apps claim more, the largest ones are
        // rescaled. Finally merges cleansed samples. It takes no lock itself; the callers in this
        // class hold mLockAppTrace.
        AppTrace total = this.AppTracesPerUID.get(UID_TOTAL_TRAFFIC);

        long TotalTrafficRx;
        long TotalTrafficTx;

        long SumTrafficRx = 0;
        long SumTrafficTx = 0;

        long AppCumTrafficRx = 0;
        long AppCumTrafficTx = 0;

        // The update with flag 2 just before cleansing closes the current samples, so the pass
        // works on fresh data.
        long time = System.currentTimeMillis();
        // update traffic
        this.update_internal(time, ToolsApi.isCurrentConnectionMobile(), 2);

        // queues to sort cleansing for apps
        PriorityQueue<AppTraceEntry> appsRx = new PriorityQueue<AppTraceEntry>(10, new AppTraceEntryComperator(AppTraceEntryComperator.RX));
        // Two queues over the same entries let Rx and Tx be processed in the order each comparator
        // gives.
        PriorityQueue<AppTraceEntry> appsTx = new PriorityQueue<AppTraceEntry>(10, new AppTraceEntryComperator(AppTraceEntryComperator.TX));

        Iterator<AppTraceEntry> itAppEntries;

        ArrayList<AppTraceEntry> totalEntries = total.getEntries();
        AppTraceEntry totalEntry;
        AppTraceEntry appEntry;

        Enumeration<Integer> enumAppTrace;
        Integer key;

        boolean cleanse; // comparison of samples for cleansing required

        // The last total sample is skipped because it is still open, and is cleansed on a later
        // pass.
        for (int i = 0; i < totalEntries.size()-1; i++) {
            totalEntry = totalEntries.get(i);

            //check if cleansed: do only if not cleaned
            if (!totalEntry.isCleansed() ) {

                // iterate traces for all apps and tethering to sort mobile app entries into heaps
                enumAppTrace = this.AppTracesPerUID.keys();
                while (enumAppTrace.hasMoreElements()) {
                    key = enumAppTrace.nextElement();
                    int iKey = key.intValue();

                    // special traces other than tethering are not cleansed
                    if ((iKey < UID_THRESHOLD) && (UID_TETHERING_WIFI != iKey) && (UID_TETHERING_USB != iKey)) {
                        // The debug mobile trace is not rescaled. Its samples that start before
                        // the end of this total sample are just marked cleansed.
                        if (UID_DEBUG_MOBILE_TRAFFIC == iKey) {
                            itAppEntries = this.AppTracesPerUID.get(key).getEntries().iterator();

                            while (itAppEntries.hasNext()) {
                                appEntry = itAppEntries.next();
                                // Only this check against stop applies here, unlike the start
                                // window used for app entries.
                                if ((!appEntry.isCleansed()) && (appEntry.start < totalEntry.stop)) {
                                    appEntry.setCleansed(true);
                                }
                            }
                        }
                        continue;
                    }

                    // go through all user-owned and tethering traffic ...
                    itAppEntries = this.AppTracesPerUID.get(key).getEntries().iterator();

                    while ((itAppEntries.hasNext()) ) {
                        appEntry = itAppEntries.next();

                        //...but only those which are not previously cleansed
                        // AND happened during suitable time interval
                        if ((!appEntry.isCleansed()) && (appEntry.start >= totalEntry.start) && (appEntry.start < totalEntry.stop) ) {
                            // An app sample belongs to a total sample when it starts inside
                            // [start, stop) and is not already cleansed. The same entry goes into
                            // both queues.
                            appsRx.add(appEntry);
                            appsTx.add(appEntry);

                            // count impacted communication
                            SumTrafficRx += appEntry.getDeltaRxBytes();
                            SumTrafficTx += appEntry.getDeltaTxBytes();
                        }
                    }
                }

                // The total sample is marked before the rescale, so it is never processed twice,
                // even if the queues are empty.
                totalEntry.setCleansed(true); //don't cleanse again

                // sorting done, starting actual cleansing of affecting samples
                TotalTrafficRx = totalEntry.getDeltaRxBytes();
                TotalTrafficTx = totalEntry.getDeltaTxBytes();

                // make sure each app is cleansed with min 50% of traffic allocation within sample interval
                long RxThreshold = TotalTrafficRx / 2;
                // Samples are rescaled only once they, together with samples already passed over,
                // exceed half the total sample, so small samples keep their bytes.
                long TxThreshold = TotalTrafficTx / 2;

                // don't cleanse if sum below total traffic
                cleanse = (SumTrafficRx > TotalTrafficRx);

                // For example, a total of 1000 Rx with app samples of 300, 400 and 800 (sum 1500)
                // gives a threshold of 500. If 300 comes out first, 300 > 500 fails and it is
                // kept. 400 + 300 > 500, so it gets ratio (1500 - 300) / (1000 - 300) ≈ 1.71, and
                // so does 800, because only kept samples grow the running sum.
                while (appsRx.size() > 0) {
                    appEntry = appsRx.poll();

                    // With cleanse false, because the apps do not exceed the total, every sample
                    // is kept as it is and only marked cleansed.
                    if ( cleanse && (appEntry.getDeltaRxBytes() + AppCumTrafficRx > RxThreshold) ) {
                        // cleanse communication
                        double ratioRxAppTotal = ((double)(SumTrafficRx - AppCumTrafficRx)) / ((double)(TotalTrafficRx - AppCumTrafficRx));
                        appEntry.cleanseRx(ratioRxAppTotal);
                    } else {
                        // Kept samples grow AppCumTrafficRx, which takes their bytes out of both
                        // sides of later ratios.
                        AppCumTrafficRx += appEntry.getDeltaRxBytes();
                    }

                    // Each polled sample is marked cleansed whether it was rescaled or not, so it
                    // never joins another total sample.
                    appEntry.setCleansed(true);
                }

                // Tx is judged independently of Rx with the same threshold and ratio rule.
                cleanse = (SumTrafficTx > TotalTrafficTx); // compare to total traffic

                while (appsTx.size() > 0) {
                    appEntry = appsTx.poll();

                    if ( cleanse && (appEntry.getDeltaTxBytes() + AppCumTrafficTx > TxThreshold) ) {
                        // cleanse communication
                        double ratioTxAppTotal = ((double)(SumTrafficTx - AppCumTrafficTx)) / ((double)(TotalTrafficTx - AppCumTrafficTx));
                        appEntry.cleanseTx(ratioTxAppTotal);
                    } else {
                        AppCumTrafficTx += appEntry.getDeltaTxBytes();
                    }

                    appEntry.setCleansed(true);
                }

                // clear queue for new round of appsRx
                appsRx.clear();
                // Queues and sums restart for each total sample, so no bytes carry over between
                // samples.
                appsTx.clear();
                SumTrafficRx = 0;
                SumTrafficTx = 0;
                AppCumTrafficRx = 0;
                AppCumTrafficTx = 0;
            }
        }

        // Merging runs after every cleanse pass, joining the samples that have just been cleansed.
        this.mergeAppTraceEntries();
    }

    /**
     * Merges consecutive entries of same network state
     */
    private void mergeAppTraceEntries() {
        // Two calendars are swapped as the walk steps back, so no new objects are created per
        // entry.
        Calendar calA = new GregorianCalendar();
        Calendar calB = new GregorianCalendar();

        Enumeration<Integer> enumAppTrace = this.AppTracesPerUID.keys();
        while ( enumAppTrace.hasMoreElements() ) {
            Integer key = enumAppTrace.nextElement();
            AppTrace appTrace = this.AppTracesPerUID.get(key);

            if ( appTrace != null ) {
                int size = 0;
                ArrayList<AppTraceEntry> entries = appTrace.getEntries();

                if ( entries != null )
                    size = entries.size();

                // A trace needs at least two entries to merge anything.
                if ( (entries != null) && size >= 2 ) {
                    AppTraceEntry appEntryA;
                    AppTraceEntry appEntryB = entries.get( size - 1 );

                    // A last entry already marked not mergeable means a boundary was found there
                    // before, so the trace is skipped.
                    if ( !appEntryB.isNotMergeable ) {
                        calB.setTimeInMillis( appEntryB.start );

                        // Walks from the second-to-last entry back to the first. B is always the
                        // entry just after A, or the result of the last merge.
                        for (int i = entries.size() - 2; i >= 0; i--) {
                            appEntryA = entries.get( i );
                            calA.setTimeInMillis( appEntryA.start );

                            // Two entries merge only when both are cleansed, have the same network
                            // state, start less than an hour apart and fall in the same hour of
                            // day. For example, 10:05, 10:20 and 10:40 become one entry, while
                            // 10:50 and 11:10 stay apart.
                            if ( appEntryA.isCleansed() && appEntryB.isCleansed() ) { // encountered cleansed entries
                                if ( appEntryA.stateEqual( appEntryB ) // network state equal for both entries
                                        && Math.abs( calB.getTimeInMillis() - calA.getTimeInMillis() ) < 60 * 60 * 1000 // less than one hour apart
                                        && calB.get( Calendar.HOUR_OF_DAY ) == calA.get( Calendar.HOUR_OF_DAY ) ) { // avoid time jumps due to daylight saving
                                    appEntryA.mergeWith( appEntryB );
                                    // The later entry is removed after its data is merged into A.
                                    // The walk goes on with A, so a chain can fold into one entry.
                                    entries.remove( i + 1 );
                                } else {
                                    appEntryB.isNotMergeable = true; // mark entry as not mergeable
                                }
                            }

                            // An earlier entry marked not mergeable ends the walk, so later passes
                            // only look at the newest, unmerged part of each trace.
                            if ( appEntryA.isNotMergeable ) { // is set
                                break; // do not attempt at broadening any further
                            }

                            // stash old appEntryA
                            Calendar calTemp = calB;
                            // A becomes the new B and the calendars swap, so calB always holds the
                            // start of the current B.
                            appEntryB = appEntryA;
                            calB = calA;
                            calA = calTemp;
                        }
                    }
                }
            }
        }
    }

    // debug only
    public List<ViewTraceEntries_ListElement> dbgGetAppDump_ListView(Integer uid) {
        return null;
    }

    protected int dbgCountDetailedTraceEntries() {
        return 0;
    }

    /**
     * Writes each trace's application name followed by its own dump, in the table's enumeration
     * order.
     */
    public void dbgPrint(PrintWriter pw) {
        Integer key_value;
        Enumeration<Integer> key = AppTracesPerUID.keys();
        while (key.hasMoreElements()) {
            key_value = key.nextElement();
            AppTrace entry = this.AppTracesPerUID.get(key_value);
            pw.println("App Name: " + entry.getApplicationName());
            entry.dbgPrint(pw);
        }
    }

    /**
     * Prints the four device counters from TrafficStats before the per-trace dumps, with each
     * trace's UID added to its heading.
     */
    public void dbgPrint(PrintWriter pw, Context theContext) {
        Integer key_value;
        pw.println("getMobileRxBytes: " + TrafficStats.getMobileRxBytes());
        pw.println("getMobileTxBytes: " + TrafficStats.getMobileTxBytes());
        pw.println("getTotalRxBytes: " + TrafficStats.getTotalRxBytes());
        pw.println("getTotalTxByte: " + TrafficStats.getTotalTxBytes());
        Enumeration<Integer> keys = AppTracesPerUID.keys();
        while (keys.hasMoreElements()) {
            key_value = keys.nextElement();
            AppTrace entry = this.AppTracesPerUID.get(key_value);
            pw.print("App Name: " + entry.getApplicationName() + "  UID:" + key_value);
            pw.println();
            entry.dbgPrint(pw);
        }
    }


    /**
     * The header row lists the CSV columns that each trace's dbgPrintcsv is expected to write. The
     * device counters come first, each ending in a semicolon.
     */
    public void dbgPrintCsv(PrintWriter pw) {
        Integer key_value;
        pw.println("getMobileRxBytes: " + TrafficStats.getMobileRxBytes() + ";");
        pw.println("getMobileTxBytes: " + TrafficStats.getMobileTxBytes() + ";");
        pw.println("getTotalRxBytes: " + TrafficStats.getTotalRxBytes() + ";");
        pw.println("getTotalTxByte: " + TrafficStats.getTotalTxBytes() + ";");
        Enumeration<Integer> keys = AppTracesPerUID.keys();
        pw.println("App Name; UID;Network;isCleansed;isDisplayOn;isNotMergeable;StartTime;StopTime;Duration[sec];Duration;CountRxBytes;CountTxBytes;StopRxBytes;StopTxBytes;RxBytesUncleansed;TxBytesUncleansed;Usage Time; Transfer Counter;");
        while (keys.hasMoreElements()) {
            key_value = keys.nextElement();
            AppTrace entry = this.AppTracesPerUID.get(key_value);
            entry.dbgPrintcsv(pw);
            pw.println();
        }
    }


    /**
     * Builds the same text as dbgPrint by string concatenation, with one block per trace, and
     * returns it.
     */
    public String toString(Context theContext) {
        String res = "";
        Integer key_value;
        res += "getMobileRxBytes: " + TrafficStats.getMobileRxBytes() + "\n";
        res += "getMobileTxBytes: " + TrafficStats.getMobileTxBytes() + "\n";
        res += "getTotalRxBytes: " + TrafficStats.getTotalRxBytes() + "\n";
        res += "getTotalTxByte: " + TrafficStats.getTotalTxBytes() + "\n";
        Enumeration<Integer> key = AppTracesPerUID.keys();
        while (key.hasMoreElements()) {
            key_value = key.nextElement();
            AppTrace entry = this.AppTracesPerUID.get(key_value);
            res += "App Name: " + entry.getApplicationName() + " UID: " + key_value + "\n";
            res += entry.toString();
        }
        return res;
    }

    /**
     * The argument is a UID in decimal. A non-numeric string or an unknown UID leaves the result
     * as an empty string.
     */
    public String dbgGetAppDump(String app) {
        String dump = "";

        try {
            Integer key = Integer.valueOf(app);
            AppTrace entries = this.AppTracesPerUID.get(key);
            dump += app + "\n\n" + entries.dbgToTextView();
        } catch (Exception e) {
        }
        return dump;
    }

    public Date dbgGetTimeLatestDataBaseBackup() {
        return this.dbg_dtLatestDatabaseBackup;
    }

    public Date dbgGetTimeLatestDataBaseRestore() {
        return this.dbg_dtLatestDatabaseRestore;
    }

    /**
     * Returns null until the first backup. Otherwise it gives text such as "delay: 40ms / 35ms, [5
     * ok]", and appends " / 2 ERR" only when failures were counted.
     */
    public String dbgGetInfoLatestDataBaseBackup() {
        String s = null;
        if ( null != this.dbg_dtLatestDatabaseBackup ) {
            s = "delay: " + this.dbg_delayLatestDatabaseBackupMillis + "ms / " + this.dbg_delayLatestDatabaseBackupThreadMillis + "ms, [" + this.dbg_DBbck_success + " ok";
            if ( 0 != this.dbg_DBbck_failed ) {
                s += " / " + this.dbg_DBbck_failed + " ERR]";
            } else {
                s += "]";
            }
        }
        return s;
    }

    /**
     * Returns null until a restore has happened with a positive measured delay. The delay is reset
     * to -1 after each server message, so the text then disappears until the next restore.
     */
    public String dbgGetInfoLatestDataBaseRestore() {
        String s = null;
        if ( (null != this.dbg_dtLatestDatabaseRestore) &&
                ( this.dbg_delayLatestDatabaseRestoreMillis > 0 ) ) {
            s = "delay: " + this.dbg_delayLatestDatabaseRestoreMillis + "ms, [" + this.dbg_DBrst_success + " ok";
            if ( 0 != this.dbg_DBrst_failed ) {
                s += " / " + this.dbg_DBrst_failed + " ERR]";
            } else {
                s += "]";
            }
        }
        return s;
    }

	/**
	 * Only updates the flag. Samples recorded from the next update on carry the new state.
	 */
	public void setDisplayOn(boolean _displayOn) {
		this.displayOn = _displayOn;
	}

    /**
     * Delegates to the total trace for the given day. The total trace always exists after a reset.
     */
    public Traffic_Entry getTotal(Calendar _day) {
        AppTrace totalTraffic = this.AppTracesPerUID.get(UID_TOTAL_TRAFFIC);
        Traffic_Entry entry = totalTraffic.getTraffic(_day);

        return entry;
    }

    /**
     * An unknown UID has no trace, so the get returns null and the call on it throws
     * NullPointerException.
     */
    public AppTraffic_Entry getAppTraffic(Calendar _day, int uid) {
        AppTrace appTraffic = this.AppTracesPerUID.get(uid);
        AppTraffic_Entry entry = appTraffic.getAppTraffic(_day);
        return entry;
    }

    /**
     * Sets the manual start traffic for mobile or Wi-Fi to _value by adding the difference from
     * the current value, split evenly between Rx and Tx. For example, 1000 over a current 400 adds
     * 300 Rx and 300 Tx. With an odd difference such as 1001, integer division gives 500 each.
     */
    public void setStartTraffic(long _value, boolean _ismobile) {

        AppTrace setTraffic = this.AppTracesPerUID.get(UID_SET_TRAFFIC);
        DataBlock traffic = setTraffic.getStartTraffic();

        long old_value;
        if (_ismobile) {
            old_value = traffic.RxBytesMobile + traffic.TxBytesMobile;
        } else {
            old_value = traffic.RxBytesWifi + traffic.TxBytesWifi;
        }

        long delta = _value - old_value;
        DataBlock blockdelta = new DataBlock();

        if (_ismobile) {
            blockdelta.RxBytesMobile = delta / 2;
            blockdelta.TxBytesMobile = delta / 2;
        } else {
            blockdelta.RxBytesWifi = delta / 2;
            blockdelta.TxBytesWifi = delta / 2;
        }

        // The same delta goes to the set-traffic trace and the total trace, so the total includes
        // the manual offset.
        setTraffic.incStartTraffic(blockdelta, this.StartDay);

        AppTrace totalTraffic = this.AppTracesPerUID.get(UID_TOTAL_TRAFFIC);

        totalTraffic.getStartTraffic();
        totalTraffic.incStartTraffic(blockdelta, this.StartDay);
    }

    /**
     * Sum of the Rx and Tx start bytes for the chosen network on the set-traffic trace.
     */
    public long getStartTraffic(boolean _ismobile) {
        AppTrace setTraffic = this.AppTracesPerUID.get(UID_SET_TRAFFIC);
        DataBlock traffic = setTraffic.getStartTraffic();

        long result = 0;

        if (_ismobile) {
            result = traffic.RxBytesMobile + traffic.TxBytesMobile;
        } else {
            result = traffic.RxBytesWifi + traffic.TxBytesWifi;
        }
        return result;
    }

    public void setTrafficLimitMonth_reached_ts(long lTs) {
        this.mTrafficLimitMonth_reached_ts = lTs;
    }

    public long getTrafficLimitMonth_reached_ts() {
        return mTrafficLimitMonth_reached_ts;
    }

    public long getmTrafficLimitMonth() {
        return mTrafficLimitMonth;
    }

    public void setmTrafficLimitMonth(long mTrafficLimitMonth) {
        this.mTrafficLimitMonth = mTrafficLimitMonth;
    }

    public boolean ismTrafficLimitMonth_enabled() {
        return mTrafficLimitMonth_enabled;
    }

    public void setmTrafficLimitMonth_enabled(boolean mTrafficLimitMonth_enabled) {
        this.mTrafficLimitMonth_enabled = mTrafficLimitMonth_enabled;
    }

    /**
     * Returns the same field as getStartDay.
     */
    public int getTrafficStartDay() {
        return this.StartDay;
    }

    /**
     * Stores the day without clearing traces, unlike setStartDay.
     */
    public void setTrafficStartDay(int startDay) {
        this.StartDay = startDay;
    }

    public int getmTrafficLimitMonth_reached() {
        return mTrafficLimitMonth_reached;
    }

    public void setmTrafficLimitMonth_reached(int mTrafficLimitMonth_reached) {
        this.mTrafficLimitMonth_reached = mTrafficLimitMonth_reached;
    }

    public void setTrafficLimitWeek_reached_ts(long lTs) {
        this.mTrafficLimitWeek_reached_ts = lTs;
    }

    public long getTrafficLimitWeek_reached_ts() {
        return mTrafficLimitWeek_reached_ts;
    }

    public long getmTrafficLimitWeek() {
        return mTrafficLimitWeek;
    }

    public void setmTrafficLimitWeek(long mTrafficLimitWeek) {
        this.mTrafficLimitWeek = mTrafficLimitWeek;
    }

    public boolean ismTrafficLimitWeek_enabled() {
        return mTrafficLimitWeek_enabled;
    }

    public void setmTrafficLimitWeek_enabled(boolean mTrafficLimitWeek_enabled) {
        this.mTrafficLimitWeek_enabled = mTrafficLimitWeek_enabled;
    }

    public int getStartDayOfWeek() {
        return StartDayOfWeek;
    }

    /**
     * Expects a Calendar.DAY_OF_WEEK value. The constructor adds one to the pref before calling
     * this.
     */
    public void setStartDayOfWeek(int startDay) {
        this.StartDayOfWeek = startDay;
    }

    public int getmTrafficLimitWeek_reached() {
        return mTrafficLimitWeek_reached;
    }

    public void setmTrafficLimitWeek_reached(int mTrafficLimitWeek_reached) {
        this.mTrafficLimitWeek_reached = mTrafficLimitWeek_reached;
    }

    public void setTrafficLimitDay_reached_ts(long lTs) {
        this.mTrafficLimitDay_reached_ts = lTs;
    }

    public long getTrafficLimitDay_reached_ts() {
        return mTrafficLimitDay_reached_ts;
    }

    public long getmTrafficLimitDay() {
        return mTrafficLimitDay;
    }

    public void setmTrafficLimitDay(long mTrafficLimitDay) {
        this.mTrafficLimitDay = mTrafficLimitDay;
    }

    public boolean ismTrafficLimitDay_enabled() {
        return mTrafficLimitDay_enabled;
    }

    public void setmTrafficLimitDay_enabled(boolean mTrafficLimitDay_enabled) {
        this.mTrafficLimitDay_enabled = mTrafficLimitDay_enabled;
    }

    public int getmTrafficLimitDay_reached() {
        return mTrafficLimitDay_reached;
    }

    public void setmTrafficLimitDay_reached(int mTrafficLimitDay_reached) {
        this.mTrafficLimitDay_reached = mTrafficLimitDay_reached;
    }

    public void setTrafficLimitCustom_reached_ts(long lTs) {
        this.mTrafficLimitCustom_reached_ts = lTs;
    }

    public long getTrafficLimitCustom_reached_ts() {
        return mTrafficLimitCustom_reached_ts;
    }

    public long getmTrafficLimitCustom() {
        return mTrafficLimitCustom;
    }

    public void setmTrafficLimitCustom(long mTrafficLimitCustom) {
        this.mTrafficLimitCustom = mTrafficLimitCustom;
    }

    public boolean ismTrafficLimitCustom_enabled() {
        return mTrafficLimitCustom_enabled;
    }

    public void setmTrafficLimitCustom_enabled(boolean mTrafficLimitCustom_enabled) {
        this.mTrafficLimitCustom_enabled = mTrafficLimitCustom_enabled;
    }

    public int getStartDayCustom() {
        return StartDayCustom;
    }

    public void setStartDayCustom(int startDay) {
        this.StartDayCustom = startDay;
    }

    public int getmTrafficLimitCustom_reached() {
        return mTrafficLimitCustom_reached;
    }

    public void setmTrafficLimitCustom_reached(int mTrafficLimitCustom_reached) {
        this.mTrafficLimitCustom_reached = mTrafficLimitCustom_reached;
    }

    /**
     * Takes effect on the next updateAppTracesSummaries_locked, which builds a new comparator from
     * it.
     */
    public void setSortOrder(int order) {
        this.mSortOrder = order;
    }

    public int getSortOrder() {
        return this.mSortOrder;
    }

    /**
     * Static accessors expose the special-trace UIDs so other classes can recognise these entries
     * in the summaries.
     */
    public static int getUidUncategorized() {
        return UID_UNCATEGORIZED;
    }

    public static int getUidTotalTraffic() {
        return UID_TOTAL_TRAFFIC;
    }

    public static int getUidDebugMobileTraffic() {
        return UID_DEBUG_MOBILE_TRAFFIC;
    }

    public static int getUidDebugAppsumTraffic() {
        return UID_DEBUG_APPSUM_TRAFFIC;
    }

    public static int getUidDebugDiffTraffic() {
        return UID_DEBUG_DIFF_TRAFFIC;
    }

    public static int getUidDebugSetTraffic() {
        return UID_SET_TRAFFIC;
    }

    public static int getUidTetheringUSB() {
        return UID_TETHERING_USB;
    }

    public static int getUidTetheringWifi() {
        return UID_TETHERING_WIFI;
    }
}
