/*
 * Keeps the network traffic history of one UID as a time-ordered list of fine-grained entries,
 * plus byte totals per day (split by display on/off) and per month, keyed by integer date codes.
 * updateEntry feeds counter samples into the newest entry and starts a new one when a split flag
 * is raised. toServerDataString sums eligible entries per hour into a hex-encoded report and folds
 * each one into the day and month totals through removeEntry, then prunes old totals. The summary
 * and list methods combine those totals with entries still pending, and serialize/deserialize
 * persist both through DataHelper.
 */
package com.tm.tracing;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;

import com.tm.util.DataHelper;
import com.tm.util.LOG;
import com.tm.util.Tools;

import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Formatter;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Several methods treat UIDs specially: UID 1 sends per-interval increments and always appends
 * entries, UIDs below 9 use the stored name for display, and UIDs 5 and 7 count all entries when
 * checking for consumption.
 */
public class AppTrace
{
	public static final int				DB_UPGRADE_DEFAULT_MOBILE_DISPLAY_OFF = 3;
	public static final int				DB_UPGRADE_DEFAULT_WIFI_DISPLAY_OFF = 1;

	/**
	 * Bits OR-ed together by updateEntry into the value it returns; any nonzero value closes the
	 * current entry and starts a new one, for example a display change across an hour boundary
	 * gives 0x20 | 0x04 = 0x24.
	 */
	protected static final int			FLAG_FORCE_NEW_BLOCK_DISABLED = 0;
	protected static final int			FLAG_FORCE_NEW_BLOCK_ACCESS_TECH = 0x00000001;
	protected static final int			FLAG_FORCE_NEW_BLOCK_CLEANSING_PERIOD = 0x00000002;
	protected static final int			FLAG_FORCE_NEW_BLOCK_HOURLY_PERIOD = 0x00000004;
	protected static final int			FLAG_FORCE_NEW_BLOCK_TIME_MISMATCH = 0x00000008;
	protected static final int			FLAG_FORCE_NEW_BLOCK_DROP_LATEST_INTERVAL = 0x00000010;
	protected static final int			FLAG_FORCE_NEW_BLOCK_DISPLAY = 0x00000020;

	private static final CharSequence	Indention = "    ";
	private static final String			TAG = "RO.DataTrace";
	/**
	 * Indices 0 to 3 address traffic by network and display state in the rx/tx arrays of
	 * toServerDataString, and indices 4 to 7 hold dropped bytes there; the value array reuses slot
	 * numbers 0 to 3 for usage time and 4 to 7 for transfer counters, which is why the names come
	 * in pairs with equal numbers.
	 */
	protected static final int			IDX_USAGE_TIME_WIFI_DISPLAY_ON = 0;
	protected static final int			IDX_WIFI_DISPLAY_ON = 0;
	protected static final int			IDX_USAGE_TIME_WIFI_DISPLAY_OFF = 1;
	protected static final int			IDX_USAGE_TIME_MOBILE_DISPLAY_ON = 2;
	
	protected static final int			IDX_MOBILE_DISPLAY_ON = 2;
	protected static final int			IDX_WIFI_DISPLAY_OFF = 1;
	protected static final int			IDX_USAGE_TIME_MOBILE_DISPLAY_OFF = 3;
	protected static final int			IDX_MOBILE_DISPLAY_OFF = 3;
	protected static final int			IDX_TRANSFER_COUNTER_WIFI_DISPLAY_ON = 4;
	
	protected static final int			IDX_DROPPED_WIFI_DISPLAY_ON = 4;
	protected static final int			IDX_TRANSFER_COUNTER_WIFI_DISPLAY_OFF = 5;
	protected static final int			IDX_DROPPED_WIFI_DISPLAY_OFF = 5;
	protected static final int			IDX_TRANSFER_COUNTER_MOBILE_DISPLAY_ON = 6;
	
	protected static final int			IDX_DROPPED_MOBILE_DISPLAY_ON = 6;
	protected static final int			IDX_TRANSFER_COUNTER_MOBILE_DISPLAY_OFF = 7;
	protected static final int			IDX_DROPPED_MOBILE_DISPLAY_OFF = 7;
	
	//Last index in use (but short by one). This means that the maximum entry is IDX_LAST-1
	protected static final int			IDX_LAST = IDX_DROPPED_MOBILE_DISPLAY_OFF+1;
	
	//Upper bound of the indices written to the uc{} block
	protected static final int			IDX_LAST_UC=IDX_LAST;
	
	/**
	 * Stored as the period type column of each aggregation row so deserialize can route a block
	 * back to its table; deserialize has no case for type 3, so such rows are skipped.
	 */
	private static final int			TIME_PERIOD_TYPE_DAY_BACKGROUND = 0;
	private static final int			TIME_PERIOD_TYPE_DAY_FOREGROUND = 1;
	private static final int			TIME_PERIOD_TYPE_MONTH = 2;
	private static final int			TIME_PERIOD_TYPE_YEAR_OBSOLETE = 3;
	
	/**
	 * 86,400,000 ms; the month and year maxima are 31 and 366 of these days.
	 */
	public static final long			MSEC_PER_DAY = (long)24 * (long)60 * (long)60 * (long)1000;
	public static final long			MSEC_PER_MONTH_MAX = MSEC_PER_DAY * 31;
	public static final long			MSEC_PER_YEAR_MAX = MSEC_PER_DAY * 366;
	
	/**
	 * Produces the eight-digit yyyyMMdd day tag in the server report, with a fixed US locale so
	 * the digits do not depend on the device locale.
	 */
	private static final SimpleDateFormat	DF_YYYYMMDD = new SimpleDateFormat( "yyyyMMdd", Locale.US );

	/**
	 * Pending intervals, oldest first; updateEntry only ever reads or changes the last element,
	 * and toServerDataString or removeEntry take elements out once they have been folded into the
	 * totals.
	 */
	private final ArrayList<AppTraceEntry>	Entries;
	/**
	 * Day totals keyed by getKeyDay, filled by removeEntry for entries recorded with the display
	 * on and by incStartTraffic.
	 */
	private final Hashtable<Integer, DataBlock>	DataPerDay_Foreground;
	/**
	 * Day totals keyed by getKeyDay for entries recorded with the display off.
	 */
	private final Hashtable<Integer, DataBlock>	DataPerDay_Background;
	/**
	 * Month totals keyed by getKeyMonth of the billing-period month, so with a start day other
	 * than 1 a key can name the previous calendar month.
	 */
	private final Hashtable<Integer, DataBlock>	DataPerMonth;

	private String						ApplicationName;
	private String						PackageName;
	private int							UID;
	
	/**
	 * These three flags are persisted by serialize; the two validity flags are set to true only by
	 * updateTextData and nothing here resets them.
	 */
	public boolean isDebug;
	public boolean isPackageNameValid;
	public boolean isApplicationNameValid;
	
	
	/**
	 * Builds new containers filled with duplicate() of every entry and clone() of every block
	 * instead of sharing the source's list and tables, so adding or removing entries or keys on
	 * one trace does not affect the other.
	 */
	public AppTrace(final AppTrace _another)
	{
		Entries = new ArrayList<AppTraceEntry>(_another.Entries.size());
		for (final AppTraceEntry entry : _another.Entries)
		{
			final AppTraceEntry dup = entry.duplicate();
			Entries.add(dup);
		}
		DataPerDay_Foreground = new Hashtable<Integer, DataBlock>(_another.DataPerDay_Foreground.size());
		Enumeration<Integer> keys = _another.DataPerDay_Foreground.keys();
		while (keys.hasMoreElements())
		{
			final Integer key = keys.nextElement();
			DataPerDay_Foreground.put(new Integer(key.intValue()), (DataBlock)_another.DataPerDay_Foreground.get(key).clone());
		}
		DataPerDay_Background = new Hashtable<Integer, DataBlock>(_another.DataPerDay_Background.size());
		keys = _another.DataPerDay_Background.keys();
		while (keys.hasMoreElements())
		{
			final Integer key = keys.nextElement();
			DataPerDay_Background.put(new Integer(key.intValue()), (DataBlock)_another.DataPerDay_Background.get(key).clone());
		}
		DataPerMonth = new Hashtable<Integer, DataBlock>(_another.DataPerMonth.size());
		keys = _another.DataPerMonth.keys();
		while (keys.hasMoreElements())
		{
			final Integer key = keys.nextElement();
			DataPerMonth.put(new Integer(key.intValue()), (DataBlock)_another.DataPerMonth.get(key).clone());
		}
		isDebug = _another.isDebug;
		PackageName = _another.PackageName;
		isPackageNameValid = _another.isPackageNameValid;
		ApplicationName = _another.ApplicationName;
		isApplicationNameValid = _another.isApplicationNameValid;
		UID = _another.UID;
	}
	
	/**
	 * UID stays 0 and both names stay empty until another constructor, setAppAndPackageName or
	 * updateTextData fills them.
	 */
	public AppTrace()
	{
		Entries = new ArrayList<AppTraceEntry>(10);
		DataPerDay_Foreground = new Hashtable<Integer, DataBlock>(3);
		DataPerDay_Background = new Hashtable<Integer, DataBlock>(3);
		DataPerMonth = new Hashtable<Integer, DataBlock>(2);
		
		ApplicationName = "";
		PackageName = "";
		isDebug = false;
		isPackageNameValid = false;
		isApplicationNameValid = false;
	}
	
	public AppTrace(final int _UID)
	{
		this();
		UID = _UID;
	}

	/**
	 * The same string serves as package and application name until setAppAndPackageName or
	 * updateTextData replaces them.
	 */
	public AppTrace(final int _UID, final String _sName)
	{
		this(_UID);
		ApplicationName = _sName;
		PackageName = _sName;
	}
	
	protected String getApplicationName()
	{
		return ApplicationName;
	}
	
	public void setAppAndPackageName(final String _pckName, final String _appName)
	{
		PackageName = _pckName;
		ApplicationName = _appName;
	}

	protected ArrayList<AppTraceEntry> getEntries()
	{
		return Entries;
	}

	public int getUID()
	{
		return UID;
	}

	/**
	 * Writes placeholder names first and then overwrites them step by step; if a lookup throws,
	 * the names reached so far remain and the error is only logged.
	 */
	protected void updateTextData(final Context _context)
	{
		try
		{
			final PackageManager manager = _context.getPackageManager();

			PackageName = "Package name unknown";
			ApplicationName = "[UID=" + UID +"] Application name unknown";
			
			// getPackagesForUid returns null when no package owns the UID, which leaves the
			// placeholders in place.
			final String pkgname[] = manager.getPackagesForUid(UID);
			
			if (pkgname != null)
			{
				// When several packages share the UID only the first one is used for both names.
				PackageName = pkgname[ 0 ];
				isPackageNameValid = true;
				
				// getApplicationInfo throws when the package is not installed; the catch below
				// then keeps the package name but the placeholder application name.
				final ApplicationInfo info = manager.getApplicationInfo(pkgname[ 0 ], PackageManager.GET_META_DATA);
				if (info != null)
				{
					final CharSequence csApplicationLabel = manager.getApplicationLabel(info);
					if (csApplicationLabel != null)
					{
						ApplicationName = csApplicationLabel.toString();
						isApplicationNameValid = true;
					}					
				}
            }
		}
		catch ( final Exception e )
		{
			LOG.ee ("RO.DataTrace", "updateTextData: " + e.toString() );
		}
	}

	/**
	 * We differ between system applications and user applications. System applications are
	 * delivered with the OS and provide the mapping between raw UIDs and package names and
	 * general application names. To be able to display "nice" application names we evaluate the
	 * traffic generating applications in the following way:
	 * 1) Get package name for UID --> package name;
	 * 2) Get application info for package name --> ApplicationInfo
	 * 3) Get application label for ApplicationInfo --> nicely formatted application name.
	 * 
	 * @param _context Pointer to the application's context
	 * @return Structure containing package name and display name
	 */
	protected AppDisplayInfo getAppDisplayInfo( final Context _context)
	{
		// Returns null only if the outer lookup throws; callers such as getSummary pass the result
		// straight into AppTraceSummary.
		AppDisplayInfo info = null;
		// UIDs 0 to 8 are answered from the stored name without asking the PackageManager.
		if (UID < 9)
		{
			info = new AppDisplayInfo(ApplicationName);
		}
		else
		{
			try
			{
				final PackageManager manager = _context.getPackageManager(); 
				try
				{
					/*
					 * This may either be a user application (if there is only
					 * one package name for this UID) or if there are multiple
					 * package names we have shared user IDs.
					 */
					final String[] pkgnames = manager.getPackagesForUid(UID);
					// Only a UID owned by exactly one package gets an icon and label; a shared
					// UID, or a single-package lookup that fails, falls through to getNameForUid
					// below.
					if (pkgnames != null && pkgnames.length == 1)
					{
						final ApplicationInfo _info = manager.getApplicationInfo(pkgnames[0], PackageManager.GET_META_DATA);
						if (_info != null)
						{
							final Drawable AppIcon = manager.getApplicationIcon(_info);
							final CharSequence csApplicationLabel = manager.getApplicationLabel(_info);
							if (csApplicationLabel != null)
							{
								String AppName = csApplicationLabel.toString();
								return new AppDisplayInfo(AppName, AppIcon, pkgnames[0]);
							}
						}
					}
				}
				catch ( Exception e )
				{
					LOG.ee ( TAG, "getAppDisplayName (1): " + e.toString() );
				}
					
				//If more than one application is associated with the UID we just
				//return the Uid name
				final String sUidName = manager.getNameForUid(UID);
				if (sUidName != null)
				{
					info = new AppDisplayInfo(sUidName);
				}
				else
				{
				//Otherwise we return the package name and application name
				//that we stored initially
				info =  new AppDisplayInfo(ApplicationName, null, PackageName);
				}				
			}
			catch(Exception e)
			{
				LOG.ee( TAG, "getAppDisplayName (2): " + e.toString() ); 
			}
		}
		
		return info;
	}

	protected AppTraceEntry getLastEntry()
	{
		// Returns null for an empty list so callers must check before reading the entry.
		return ((Entries != null) && (Entries.size()>0)) ? Entries.get(Entries.size()-1) : null;
	}
	
	protected void addEntry(final AppTraceEntry _entry)
	{
		// Entries for UIDs other than 1 are dropped without notice; those UIDs get entries only
		// through updateEntry.
		if (Entries != null)
		{
			// only the tethering UID takes externally built entries
			if (UID == 1)
			{
				Entries.add(_entry);
			}
		}
	}

	
	/**
	 * Adds the provided traffic counts (rx/tx Bytes) to the latest entry or starts a new entry.
	 * For UID 1 the counts are increments; for all other UIDs they are cumulative counters.
	 * 
	 * @return the flags that forced a new block
	 */
	protected int updateEntry(final long _time, final boolean _isMobile, final long _rxBytes, final long _txBytes, 
			final boolean _displayOn, int _iFlagStartNewBlock, final CharSequence sLogId)
	{
		// For UID 1 the inputs are already increments; for other UIDs the delta is the new counter
		// minus the entry's stop counter, e.g. stopRxBytes 1000 and _rxBytes 1500 add 500 to
		// countRxBytes and set stopRxBytes to 1500.
		long rxBytes = _rxBytes;
		long txBytes = _txBytes;
		int iFlagStartNewBlock = _iFlagStartNewBlock;
		
		int currentIdx = Entries.size() - 1;
		try
		{
			// The first sample only creates an entry that records the counters as its baseline; no
			// delta is counted for it.
			if (currentIdx < 0)
			{
				Entries.add(new AppTraceEntry(_time, rxBytes, txBytes, _isMobile, _displayOn));
			}
			else
			{
				AppTraceEntry currentEntry = Entries.get( currentIdx );
				long deltaRxBytes, deltaTxBytes;

				if ( UID == 1 )
				{
					/*
					 * The provided counts are already the increments of this
					 * interval.
					 */
					deltaRxBytes = rxBytes;
					deltaTxBytes = txBytes;
	
					/*
					 * Starting with the block nothing is added to either the rx
					 * or tx bytes so we initialize them to zero for
					 * consistency.
					 */
					rxBytes = 0;
					txBytes = 0;
					
					// Only UID 1 computes its own split reasons here; other UIDs split only on the
					// flags passed in by the caller.
					if ( _isMobile != currentEntry.isMobile )
					{
						iFlagStartNewBlock |= FLAG_FORCE_NEW_BLOCK_ACCESS_TECH;
					}
					if ( _displayOn != currentEntry.getDisplay() )
					{
						iFlagStartNewBlock |= FLAG_FORCE_NEW_BLOCK_DISPLAY;
					}
					
					// Split by hours...
					{
						// Whole hours since the epoch, in UTC: a stop at 7,199,999 ms gives hour 1
						// and a sample at 7,200,000 ms gives hour 2, which raises the hourly flag.
						// The threshold and negative-time checks below run only when both times
						// fall in the same hour.
						final int hours = (int) (currentEntry.stop / 3600000L);
						final int lhsHours = (int) (_time / 3600000L);
						
						if ( lhsHours != hours )
						{
							iFlagStartNewBlock |= FLAG_FORCE_NEW_BLOCK_HOURLY_PERIOD;
						}
						else if ( ( _time - currentEntry.start ) > Trace.APP_DATA_TRAFFIC_TIME_THRESHOLD )
						{
							iFlagStartNewBlock |= FLAG_FORCE_NEW_BLOCK_CLEANSING_PERIOD;
						}
						else if ( ( _time - currentEntry.start ) < 0 )
						{
							iFlagStartNewBlock |= FLAG_FORCE_NEW_BLOCK_TIME_MISMATCH;
						}						
					}
					
					// A cleansed latest entry also gets the drop flag, which stops the final delta
					// from being credited to it below; a caller may pass this flag as well.
					if ( currentEntry != null && currentEntry.isCleansed() )
					{
						iFlagStartNewBlock |= FLAG_FORCE_NEW_BLOCK_DROP_LATEST_INTERVAL;
					}
				}
				else
				{
					deltaRxBytes = rxBytes - currentEntry.stopRxBytes;
					deltaTxBytes = txBytes - currentEntry.stopTxBytes;
				}

				// Both deltas are zeroed even if only one is negative, so rx -10 with tx +300
				// counts neither; stop counters are still moved to the new values below, so the
				// next delta starts from there.
				if ( deltaRxBytes < 0 || deltaTxBytes < 0 )
				{
					/*
					 * Negative deltas are discarded
					 */
					deltaRxBytes = deltaTxBytes = 0;
				}

				if ( iFlagStartNewBlock != 0 )
				{
					/*
					 * Adapt the latest value of the current interval to the
					 * latest counts unless the latest interval is to be dropped.
					 */
					if ( !currentEntry.isCleansed() )
					{
						// Credits the last delta to the closing entry unless it is cleansed or the
						// drop flag is set. Usage time grows by the gap since the last sample,
						// capped at 300,000 ms: a gap of 60,000 adds 60,000, a gap of 420,000 adds
						// 300,000.
						if ( ( deltaRxBytes > 0 || deltaTxBytes > 0 )
								&& !( ( iFlagStartNewBlock & FLAG_FORCE_NEW_BLOCK_DROP_LATEST_INTERVAL ) != FLAG_FORCE_NEW_BLOCK_DISABLED ) )
						{
							final long delta_time = _time - currentEntry.stop;
							if(delta_time < 300000L){
								currentEntry.usagetime += delta_time;
							} else {
								currentEntry.usagetime += 300000L;
							}
							currentEntry.stop = _time;
							currentEntry.countRxBytes += deltaRxBytes;
							currentEntry.countTxBytes += deltaTxBytes;
							currentEntry.stopRxBytes = rxBytes;
							currentEntry.stopTxBytes = txBytes;
							
							// transferCounter counts runs of samples with traffic: it grows only
							// when the previous sample had none, so deltas 5, 0, 7, 9 after a
							// quiet sample raise it twice.
							if(!currentEntry.lastTransfer) {
								currentEntry.transferCounter++;
							}
							currentEntry.lastTransfer = true;
						}
						else if ( UID == 1 )
						{
							currentEntry.stop = _time;			
						}
					}
					/*
					 * Create the next entry
					 */
					final AppTraceEntry newEntry = new AppTraceEntry(_time, rxBytes, txBytes, _isMobile, _displayOn);

					/*
					 * An entry without any data is overwritten, except for
					 * tethered traffic; otherwise the new entry is appended.
					 */
					if ( !currentEntry.didConsumeData() && UID != 1 )
					{
						Entries.set( currentIdx, newEntry);
					}
					else
					{
						Entries.add(newEntry);
					}
				}
				else if ( currentEntry.isCleansed() )
				{
					/*
					 * A cleansed entry is not continued; we start a new entry
					 * that will be gradually filled with the next samples.
					 */
					final AppTraceEntry newEntry = new AppTraceEntry(_time, rxBytes, txBytes, _isMobile, _displayOn);

					/*
					 * Same replacement rule as described above.
					 */
					if ( UID != 1 && !currentEntry.didConsumeData() )
					{
						Entries.set( currentIdx, newEntry);
					}
					else
					{
						Entries.add( newEntry );
					}
				}
				else
				{ //just update the latest values;
					// Moves the start of a still-empty entry up to its last sample, e.g. start 0
					// and stop 60,000 become start 60,000 before stop moves to _time, so an idle
					// stretch is not counted as part of the interval.
					if ( !currentEntry.didConsumeData() && UID != 1)
					{
						currentEntry.start = currentEntry.stop;
					}
					if(deltaRxBytes > 0 || deltaTxBytes > 0){
						final long delta_time = _time - currentEntry.stop;
						if(delta_time < 300000L){
							currentEntry.usagetime += delta_time;
						} else {
							currentEntry.usagetime += 300000L;
						}
						
						if(!currentEntry.lastTransfer) {
							currentEntry.transferCounter++;
						}
						currentEntry.lastTransfer = true;
						
					} else {
						// A quiet sample ends the current run so the next sample with traffic
						// increments transferCounter again.
						currentEntry.lastTransfer = false;
					}
					currentEntry.stop = _time;
					currentEntry.countRxBytes += deltaRxBytes;
					currentEntry.countTxBytes += deltaTxBytes;
					currentEntry.stopRxBytes = rxBytes;
					currentEntry.stopTxBytes = txBytes;
				}
			}
		}
		catch ( final Exception e )
		{
			// On any exception the list may be left half updated; the flags gathered so far are
			// still returned.
			LOG.stackTrace(TAG, e, getClass().getSimpleName() +
					".updateEntry: currentIdx=" + currentIdx + ", Entries.size=" + Entries.size() + ", UID=" + UID );
		}
		
		// The result holds both the caller's flags and any added here, so the caller learns why a
		// new entry was started.
		return iFlagStartNewBlock;
	}
	
	/**
	 * UIDs below 9 other than 5 and 7 always count as consuming. Otherwise we return true if any
	 * relevant entry provides traffic or if we have aggregated data for either this or the last month.
	 * @return true if data was consumed
	 */
	protected boolean didConsumeDataInMaxViewPeriod()
	{
		// UIDs 0 to 8 other than 5 and 7 always report consumption; for other UIDs only cleansed
		// entries are checked, while UIDs 5 and 7 check every entry.
		if (UID < 9 && UID != 5 && UID != 7)
		{
			return true;
		}

		// check entries
		for (final AppTraceEntry e : Entries)
		{
			if (e.isCleansed() || UID == 5 || UID == 7)
			{
				if (e.didConsumeData())
				{
					return true;
				}
			}
		}

		// The month keys below use plain calendar months, not the start-day shift used by the
		// summary methods.
		final Calendar cal = new GregorianCalendar();

		final Integer keyMonth = getKeyMonth(cal);
		if (DataPerMonth.containsKey(keyMonth))
		{
			if (DataPerMonth.get(keyMonth).hasData())
			{
				return true;
			}
		}

		// Calendar.add rolls the year back when the current month is January.
		cal.add(Calendar.MONTH, -1);  // Get last months data
		final Integer keyMonth_lastMonth = getKeyMonth(cal);
		if (DataPerMonth.containsKey(keyMonth_lastMonth))
		{
			if (DataPerMonth.get(keyMonth_lastMonth).hasData())
			{
				return true;
			}
		}

		return false;
	}

	public void dbgPrint(final PrintWriter pw)
	{
		// One line per entry; uncleansed byte counts are appended only for cleansed entries.
		final Iterator<AppTraceEntry> it = Entries.iterator();

		while (it.hasNext())
		{
			final AppTraceEntry entry = it.next();
			if (entry.isMobile)
			{
				pw.print("   Mobile Traffic --");
			}
			else
			{
				pw.print("   Wifi Traffic --");
			}
			pw.print("   StartTime: " + new Date(entry.start));
			pw.print("   StopTime: " + new Date(entry.stop));
			pw.print("   RxBytes: " + entry.countRxBytes);
			pw.print("   TxBytes: " + entry.countTxBytes);
			pw.print("   StopRxBytes: " + entry.stopRxBytes);
			pw.print("   StopTxBytes: " + entry.stopTxBytes);
			pw.print("   Cleansed: " + entry.isCleansed());
			if (entry.isCleansed())
			{
				pw.print(" RxUncleansed: " + entry.getRxBytesUncleansed() + " TxUncleansed: " + entry.getTxBytesUncleansed());
			}
			pw.println();
		}
	}

	public void dbgPrintcsv(final PrintWriter pw)
	{
		final Iterator<AppTraceEntry> it = Entries.iterator();

		while (it.hasNext())
		{
			final AppTraceEntry entry = it.next();
			
			// Columns are name, UID, network, cleansed, display, not-mergeable, start, stop,
			// duration in seconds, duration as HH:mm:ss, counts, stop counters, uncleansed counts,
			// usage time and transfer counter, each ending in a semicolon.
			pw.print(ApplicationName + ";" + UID + ";");
				
			if(entry.isMobile)
					pw.print("Mobile;");
			else
				pw.print("Wifi;");
			
			pw.print(""+entry.isCleansed + ";");
			pw.print(""+entry.displayOn + ";");
			pw.print(""+entry.isNotMergeable + ";");
			pw.print(new Date(entry.start) +";");
			pw.print(new Date(entry.stop) +";");
			
			// Formatting a millisecond span as a UTC time of day prints it as hours, minutes and
			// seconds; spans of a day or more wrap, e.g. 90,061,000 ms prints as 01:01:01 while
			// the seconds column shows 90061.
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
			
			final long duration  = entry.stop - entry.start;
			pw.print(duration / 1000 +";");
			pw.print(sdf.format(new Date(duration))+";");
			pw.print(entry.countRxBytes + ";");
			pw.print(entry.countTxBytes + ";");
			pw.print(entry.stopRxBytes + ";");
			pw.print(entry.stopTxBytes + ";");
			pw.print(entry.getRxBytesUncleansed() + ";");
			pw.print(entry.getTxBytesUncleansed() + ";");
			pw.print(sdf.format(new Date(entry.usagetime))+";");
			pw.print(entry.transferCounter + ";");
			pw.println();
		}
	}
	
	public String dbgShortDescription()
	{
		// Gives "package.application (uid)".
		return PackageName + "." + ApplicationName + " (" + UID + ")";
	}
		
	@Override
	public String toString()
	{
		// Returns an empty string when there are no entries; each entry ends in a newline.
		String res = "";
		final Iterator<AppTraceEntry> it = Entries.iterator();
		while (it.hasNext())
		{
			final AppTraceEntry entry = it.next();
			// write type (mobile/wifi)
			if (entry.isMobile)
			{
				res += "   Mobile Traffic --";
			}
			else
			{
				res += "   Wifi Traffic --";
			}
			
			// write start time
			res += "   StartTime: " + new Date(entry.start);
			
			// write stop time
			res += "   StopTime: " + new Date(entry.stop);
			
			// write rx bytes
			res += "   RxBytes: " + entry.countRxBytes;
			
			// write tx bytes
			res += "   TxBytes: " + entry.countTxBytes;
			
			res += "   isCleaned: " + entry.isCleansed();
			
			res += "   rxBytesUncleansed: " + entry.getRxBytesUncleansed();
			res += "   txBytesUncleansed: " + entry.getTxBytesUncleansed();

			res += "\n";
		}

		return res;
	}
	
	public String dbgToTextView()
	{
		String res = "";
		// Uses the device's default time zone and locale, unlike dbgPrintcsv which formats in UTC.
		final SimpleDateFormat df = new SimpleDateFormat( "HH:mm:ss" );
		
		final Iterator<AppTraceEntry> it = Entries.iterator();
		while (it.hasNext())
		{
			final AppTraceEntry entry = it.next();
			// write type (mobile/wifi)
			if (entry.isMobile)
			{
				res += "Mobile Traffic --";
			}
			else
			{
				res += "Wifi Traffic --";
			}
			
			// write start time
			res += "\n  Start: " + df.format( new Date(entry.start) );
			
			// write stop time
			res += "|Stop: " + df.format( new Date(entry.stop) );
			
			// write rx bytes
			res += "\n  RxBytes: " + entry.countRxBytes;
			
			// write tx bytes
			res += "|TxBytes: " + entry.countTxBytes;
			
			res += "\n";
		}
				
		return res;
	}
	
	public List<ViewTraceEntries_ListElement> dbgToListView()
	{
		// Entries are turned into elements oldest first and the list is reversed at the end, so
		// the newest interval comes first.
		final ArrayList<ViewTraceEntries_ListElement> list = new ArrayList<ViewTraceEntries_ListElement>();

		final Iterator<AppTraceEntry> it = Entries.iterator();
		AppTraceEntry lastEntry = null;
		
		LOG.dd(TAG, "dump UID " + UID + " with " + Entries.size() + " TraceEntries");
		while (it.hasNext())
		{
			final AppTraceEntry entry = it.next();
				
			SimpleDateFormat df = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" );
			LOG.dd(TAG, "  - " + df.format( new Date(entry.start) ) + " => " + df.format( new Date(entry.stop) ) + ": rx=" + entry.countRxBytes +", tx=" + entry.countTxBytes);
			
			// write type (mobile/wifi)
			final ViewTraceEntries_ListElement lvEntry = new ViewTraceEntries_ListElement();
			if (entry.isMobile)
			{
				lvEntry.Network = "Mobile";
			}
			else
			{
				lvEntry.Network = "Wifi";
			}
			
			// write start time
			lvEntry.setStartTime(new Date(entry.start));
			
			// write stop time
			lvEntry.setStopTime(new Date(entry.stop));
			
			// write rx bytes
			lvEntry.setRxBytes(entry.countRxBytes);
			
			// write tx bytes
			lvEntry.setTxBytes(entry.countTxBytes);
			
			lvEntry.setCleansed(entry.isCleansed());
			lvEntry.mergeProcessed = entry.isNotMergeable;
			
			lvEntry.setDisplayOn(entry.getDisplay());
			
			lvEntry.setRxBytesUncleansed(entry.getRxBytesUncleansed());
			lvEntry.setTxBytesUncleansed(entry.getTxBytesUncleansed());
			
			lvEntry.setUsageTime(entry.getUsageTime());
			lvEntry.setTransferCounter(entry.transferCounter);
			
			/*
			 * Provide time span
			 */
			if ( UID == 1 && lastEntry != null )
			{
				long millis = entry.start - lastEntry.stop;

				if ( millis != 0 )
				{
					if ( lvEntry.Comment == null )
					{
						lvEntry.Comment = "";
					}
					final String s = lvEntry.Comment;
					lvEntry.Comment = s + "TT: " + Tools.timeSpanToString( millis, true );
				}
			}
			
			lastEntry = entry;
			list.add(lvEntry);
		}
	
		Collections.reverse(list);
		
		return list;
	}
	
	private void dbgDebugLogOutput()
	{
		Integer key;
		
		LOG.vv( TAG, "Aggregated entries:" );
		Enumeration<Integer> en = DataPerDay_Foreground.keys();
		while (en.hasMoreElements())
		{
			key = en.nextElement();
			LOG.vv( TAG, "  key=" + key + ", val=" + DataPerDay_Foreground.get(key));
		}
		en = DataPerDay_Background.keys();
		while (en.hasMoreElements())
		{
			key = en.nextElement();
			LOG.vv( TAG, "  key=" + key + ", val=" + DataPerDay_Background.get(key));
		}
		en = DataPerMonth.keys();
		while (en.hasMoreElements())
		{
			key = en.nextElement();
			LOG.vv( TAG, "  key=" + key + ", val=" + DataPerMonth.get(key));
		}
	}
	
	public List<ViewAppTrace_ListElement> toAggregatedListView( final int _startday )
	{
		// Builds four rows (today, yesterday, current and last billing month) from the stored
		// totals plus pending entries; the four foreground/background elements are only used to
		// compute the foreground ratios of the two day rows.
		final ArrayList<ViewAppTrace_ListElement> list = new ArrayList<ViewAppTrace_ListElement>();
		final ViewAppTrace_ListElement lvEntry_cday = new ViewAppTrace_ListElement();
		lvEntry_cday.Timespan = ViewAppTrace_ListElement.TimeSpan.TODAY;
		final ViewAppTrace_ListElement lvEntry_lday = new ViewAppTrace_ListElement();
		lvEntry_lday.Timespan = ViewAppTrace_ListElement.TimeSpan.YESTERDAY;
		final ViewAppTrace_ListElement lvEntry_cmonth = new ViewAppTrace_ListElement();
		lvEntry_cmonth.Timespan = ViewAppTrace_ListElement.TimeSpan.CURRENTMONTH;
		final ViewAppTrace_ListElement lvEntry_lmonth = new ViewAppTrace_ListElement();
		lvEntry_lmonth.Timespan = ViewAppTrace_ListElement.TimeSpan.LASTMONTH;
		
		final ViewAppTrace_ListElement lvEntry_foregroundday = new ViewAppTrace_ListElement();
		final ViewAppTrace_ListElement lvEntry_backgroundday = new ViewAppTrace_ListElement();
		final ViewAppTrace_ListElement lvEntry_foregroundyesterday = new ViewAppTrace_ListElement();
		final ViewAppTrace_ListElement lvEntry_backgroundyesterday = new ViewAppTrace_ListElement();
		
		final GregorianCalendar calNow = new GregorianCalendar();
		GregorianCalendar calRelevant = new GregorianCalendar();
		
		//////////
		// process aggregated information
		//////////
		
		// day
		int			key_cday = getKeyDay(calRelevant);
		Integer 	key = key_cday;
		if (DataPerDay_Foreground.containsKey(key))
		{
			lvEntry_cday.addBytes(DataPerDay_Foreground.get(key));
			lvEntry_foregroundday.addBytes(DataPerDay_Foreground.get(key));
		}
		if (DataPerDay_Background.containsKey(key))
		{
			lvEntry_cday.addBytes(DataPerDay_Background.get(key));
			lvEntry_backgroundday.addBytes(DataPerDay_Background.get(key));
		}
		
		// yesterday
		calRelevant.setTimeInMillis(calRelevant.getTimeInMillis()-86400000);
		int			key_lday = getKeyDay(calRelevant);
		key = key_lday;
		if (DataPerDay_Foreground.containsKey(key))
		{
			lvEntry_lday.addBytes(DataPerDay_Foreground.get(key));
			lvEntry_foregroundyesterday.addBytes(DataPerDay_Foreground.get(key));
		}
		if (DataPerDay_Background.containsKey(key))
		{
			lvEntry_lday.addBytes(DataPerDay_Background.get(key));
			lvEntry_backgroundyesterday.addBytes(DataPerDay_Background.get(key));
		}
		
		// current month
		if (calNow.get(Calendar.DAY_OF_MONTH) < _startday)
		{
			// adjust current date, otherwise use current month for aggregation
			calNow.add(Calendar.MONTH, -1);
		}
		int cY = calNow.get(Calendar.YEAR);
		int cM = calNow.get(Calendar.MONTH);
		int key_cmonth = getKeyMonth(calNow);
		key = key_cmonth;
		if (DataPerMonth.containsKey(key))
		{
			lvEntry_cmonth.addBytes(DataPerMonth.get(key));
		}
		
		// last month
		cM--;
		if (cM < 0)
		{
			cM = 11;
			cY--;
		}
		int key_lmonth = getKeyMonth(new GregorianCalendar(cY, cM, 1));
		key = key_lmonth;
		if (DataPerMonth.containsKey(key))
		{
			lvEntry_lmonth.addBytes(DataPerMonth.get(key));
		}
		
		//////////
		// process granular information
		//////////
		for(int i = Entries.size()-1; i >= 0; --i)
		{
			final AppTraceEntry entry = Entries.get(i);
			final long deltaRx = entry.getDeltaRxBytes();
			final long deltaTx = entry.getDeltaTxBytes();
			
			int keyDay, keyMonth;
			
			// determine date for this entry
			calRelevant = entry.getRelevantDate(calRelevant);
			keyDay = getKeyDay(calRelevant);
			
			// determine date for monthly aggregation
			if (calRelevant.get(Calendar.DAY_OF_MONTH) < _startday)
			{
				calRelevant.add(Calendar.MONTH, -1);
			}
			keyMonth = getKeyMonth(calRelevant);
			
			// check entry date to be in the aggregation for today
			if (keyDay == key_cday)
			{
				lvEntry_cday.addBytes(deltaRx, deltaTx, entry.isMobile);

				if (entry.displayOn)
					lvEntry_foregroundday.addBytes(deltaRx, deltaTx, entry.isMobile);
				else
					lvEntry_backgroundday.addBytes(deltaRx, deltaTx, entry.isMobile);
			}
			// check to be in the aggregation for yesterday
			else if (keyDay == key_lday)
			{
				lvEntry_lday.addBytes(deltaRx, deltaTx, entry.isMobile);
				
				if (entry.displayOn)
					lvEntry_foregroundyesterday.addBytes(deltaRx, deltaTx, entry.isMobile);
				else
					lvEntry_backgroundyesterday.addBytes(deltaRx, deltaTx, entry.isMobile);
			}
			
			// check to be in the aggregation for current month
			if (keyMonth == key_cmonth)
			{
				lvEntry_cmonth.addBytes(deltaRx, deltaTx, entry.isMobile);
			}
			// check to be in the aggregation for last month
			else if (keyMonth == key_lmonth)
			{
				lvEntry_lmonth.addBytes(deltaRx, deltaTx, entry.isMobile);
			}
		}
		
		list.add(lvEntry_cday);
		list.add(lvEntry_lday);
		list.add(lvEntry_cmonth);
		list.add(lvEntry_lmonth);
		
		// Foreground share as a truncated percentage, e.g. 750 of 1000 bytes gives 75 and 999 of
		// 1000 gives 99; -1 marks a network with no traffic that day.
		double wifi_day = lvEntry_cday.getTotalBytesWifi_d();
		double mobile_day = lvEntry_cday.getTotalBytesMobile_d();
		if (wifi_day > 0)
			lvEntry_cday.setRatioForegroundWifi((int) (lvEntry_foregroundday.getTotalBytesWifi_d() / wifi_day*100));
		else
			lvEntry_cday.setRatioForegroundWifi(-1);
		if (mobile_day > 0)
			lvEntry_cday.setRatioForegroundMobile((int) (lvEntry_foregroundday.getTotalBytesMobile_d() / mobile_day*100));
		else
			lvEntry_cday.setRatioForegroundMobile(-1);
		
		wifi_day = lvEntry_lday.getTotalBytesWifi_d();
		mobile_day = lvEntry_lday.getTotalBytesMobile_d();
		if (wifi_day > 0)
			lvEntry_lday.setRatioForegroundWifi((int) (lvEntry_foregroundyesterday.getTotalBytesWifi_d() / wifi_day*100));
		else
			lvEntry_lday.setRatioForegroundWifi(-1);
		if (mobile_day > 0)
			lvEntry_lday.setRatioForegroundMobile((int) (lvEntry_foregroundyesterday.getTotalBytesMobile_d() / mobile_day*100));
		else
			lvEntry_lday.setRatioForegroundMobile(-1);
		
		return list;
	}
	
	public Traffic_Entry getTraffic(final Calendar _day)
	{
		// Adds the stored day totals for _day and then the raw counts of every pending entry whose
		// start has the same day of month; that match is decided on the day-of-month field alone.
		final Traffic_Entry entry = new Traffic_Entry();
		
		final Integer key = getKeyDay(_day);
		if (DataPerDay_Foreground.containsKey(key))
		{
			final DataBlock block = DataPerDay_Foreground.get(key);
			entry.mobileRxBytes += block.RxBytesMobile;
			entry.mobileTxBytes += block.TxBytesMobile;
			entry.wifiRxBytes += block.RxBytesWifi;
			entry.wifiTxBytes += block.TxBytesWifi;
		}
		if (DataPerDay_Background.containsKey(key))
		{
			final DataBlock block = DataPerDay_Background.get(key);
			entry.mobileRxBytes += block.RxBytesMobile;
			entry.mobileTxBytes += block.TxBytesMobile;
			entry.wifiRxBytes += block.RxBytesWifi;
			entry.wifiTxBytes += block.TxBytesWifi;
		}
		
		final Calendar temp = new GregorianCalendar();
		
		for(int i = Entries.size()-1; i >= 0; --i)
		{
			final AppTraceEntry appentry = Entries.get(i);
			
			// extract the relevant date
			temp.setTimeInMillis(appentry.start);
			
			final boolean sameday = (temp.get(Calendar.DAY_OF_MONTH) == _day.get(Calendar.DAY_OF_MONTH));
			if (sameday && appentry.isMobile)
			{
				entry.mobileRxBytes += appentry.countRxBytes;
				entry.mobileTxBytes += appentry.countTxBytes;
			}
			else if (sameday)
			{
				entry.wifiRxBytes += appentry.countRxBytes;
				entry.wifiTxBytes += appentry.countTxBytes;
			}
		}
		
		return entry;
	}
	
	public AppTraffic_Entry getAppTraffic(final Calendar _day)
	{
		// Same selection as getTraffic, but rx and tx are summed into one total per network.
		final AppTraffic_Entry entry = new AppTraffic_Entry();
		
		//add bytes from aggregated data
		final Integer key = getKeyDay(_day);
		if (DataPerDay_Foreground.containsKey(key))
		{
			final DataBlock block = DataPerDay_Foreground.get(key);
			entry.mobileTotalBytes += block.RxBytesMobile+block.TxBytesMobile;
			entry.wifiTotalBytes += block.RxBytesWifi+block.TxBytesWifi;
		}
		if (DataPerDay_Background.containsKey(key))
		{
			final DataBlock block = DataPerDay_Background.get(key);
			entry.mobileTotalBytes += block.RxBytesMobile+block.TxBytesMobile;
			entry.wifiTotalBytes += block.RxBytesWifi+block.TxBytesWifi;
		}
		
		//add more bytes from non consolidated traffic entries
		
		final Calendar temp = new GregorianCalendar();
		
		for(int i = Entries.size()-1; i >= 0; --i)
		{
			final AppTraceEntry appentry = Entries.get(i);
			
			// extract the relevant date
			temp.setTimeInMillis(appentry.start);
			
			final boolean sameday = (temp.get(Calendar.DAY_OF_MONTH) == _day.get(Calendar.DAY_OF_MONTH));
			if (sameday && appentry.isMobile)
			{
				entry.mobileTotalBytes += appentry.countRxBytes + appentry.countTxBytes;
			}
			else if (sameday)
			{
				entry.wifiTotalBytes += appentry.countRxBytes + appentry.countTxBytes;
			}
		}
		
		return entry;
	}
	
	public String dbgGetLast()
	{
		// Returns null when there is no entry or when the last entry consumed data; only an entry
		// without consumed data yields the text.
		String dump = "";
		String s = null;

		if (Entries != null && Entries.size() != 0)
		{
			final AppTraceEntry lastEntry = Entries.get(Entries.size() - 1);

			if(lastEntry.isMobile)
				dump += "|Mobile";
			else dump += "|Wifi";

			if(!lastEntry.didConsumeData()){
			dump += "|Rx:" + lastEntry.countRxBytes + "[Bytes]";
			dump += "|Tx:" + lastEntry.countTxBytes + "[Bytes]";
			s = dump;
			}
		}
		
		return s;
	}
	
	public AppTraceSummary getSummary(final int _startday, final Context _ctxt, final boolean _bAppendAggreatedTimePeriods)
	{
		// Pending entries inside the current billing month are added first, then the stored month
		// total for the billing-month key.
		final AppDisplayInfo appDispInfo = getAppDisplayInfo( _ctxt);
		Calendar calNow = new GregorianCalendar();
		final Calendar calRelevant = new GregorianCalendar();
		final AppTraceSummary sum;
		if (_bAppendAggreatedTimePeriods)
		{
			sum = new AppTraceSummary(UID, isDebug, appDispInfo, toAggregatedListView(_startday));
		}
		else
		{
			sum = new AppTraceSummary(UID, isDebug, appDispInfo);
		}
		
		//add bytes from entries in the current monthly period
		for (final AppTraceEntry entry : Entries)
		{
			if (entry.isInCurrentMonthlyPeriod(_startday, calNow, calRelevant) == true)
				sum.addBytes(entry);
		}
		// A fresh calendar is taken so the month key comes from the current time, independent of
		// the calendar handed to the per-entry checks.
		calNow = new GregorianCalendar();
		if (calNow.get(Calendar.DAY_OF_MONTH) < _startday)
		{
			// adjust current date, otherwise use current month for aggregation
			calNow.add(Calendar.MONTH, -1);
		}
		final Integer keyCurrentMonth = getKeyMonth(calNow);
		if (DataPerMonth.containsKey(keyCurrentMonth))
		{
			sum.addBytes(DataPerMonth.get(keyCurrentMonth));
		}

		return sum;
	}

	public AppTraceSummary getSummaryWeek(final int _startday, final Context _ctxt, final boolean _bAppendAggreatedTimePeriods)
	{
		// Here _startday is compared with Calendar.DAY_OF_WEEK, where Sunday is 1 and Saturday is
		// 7.
		final AppDisplayInfo appDispInfo = getAppDisplayInfo( _ctxt);
		Calendar calNow = new GregorianCalendar();
		Calendar calRelevant = new GregorianCalendar();
		final AppTraceSummary sum;
		if (_bAppendAggreatedTimePeriods)
		{
			sum = new AppTraceSummary(UID, isDebug, appDispInfo, toAggregatedListView(_startday));
		}
		else
		{
			sum = new AppTraceSummary(UID, isDebug, appDispInfo);
		}

		//add bytes from entries in the current weekly period
		for (final AppTraceEntry entry : Entries)
		{
			if (entry.isInCurrentWeeklyPeriod(_startday, calNow, calRelevant) == true)
				sum.addBytes(entry);
		}
		
		// Number of days back to the week start: on a Wednesday (4) with start 2 it is 2; on a
		// Sunday (1) with start 2 it is 7 - 2 + 1 = 6.
		int setback;
		calNow = new GregorianCalendar();
		if(calNow.get(Calendar.DAY_OF_WEEK)<_startday) {
			setback = 7-_startday+calNow.get(Calendar.DAY_OF_WEEK);
		} else {
		setback = calNow.get(Calendar.DAY_OF_WEEK)-_startday;
		}
		// Created after calNow, so after setback steps it reaches the current day at a time no
		// earlier than calNow and before() stops the loop; the day totals added are those from the
		// week start up to yesterday.
		calRelevant = new GregorianCalendar();
		calRelevant.add(Calendar.DAY_OF_YEAR, -setback);
		
		while(calRelevant.before(calNow)){
			final Integer keyDay = getKeyDay(calRelevant);
			if (DataPerDay_Foreground.containsKey(keyDay))
			{
				sum.addBytes(DataPerDay_Foreground.get(keyDay));
			}
			if (DataPerDay_Background.containsKey(keyDay))
			{
				sum.addBytes(DataPerDay_Background.get(keyDay));
			}
			calRelevant.add(Calendar.DAY_OF_YEAR, 1);
		}

		return sum;
	}
	
	
	
	public AppTraceSummary getSummaryDay(final int _startday, final Context _ctxt, final boolean _bAppendAggreatedTimePeriods)
	{
		// Adds the pending entries whose relevant day is today and both of today's stored day
		// totals; _startday only affects the optional aggregated rows.
		final AppDisplayInfo appDispInfo = getAppDisplayInfo( _ctxt);
		final GregorianCalendar calendar = new GregorianCalendar();
		new AppTraceSummary(UID, isDebug, appDispInfo);
		final AppTraceSummary sum;
		if (_bAppendAggreatedTimePeriods)
		{
			sum = new AppTraceSummary(UID, isDebug, appDispInfo, toAggregatedListView(_startday));
		}
		else
		{
			sum = new AppTraceSummary(UID, isDebug, appDispInfo);
		}
		
		int key_cday = getKeyDay(new GregorianCalendar());
		
		for (final AppTraceEntry entry : Entries)
		{
			// determine date for this entry
			if (key_cday == getKeyDay(entry.getRelevantDate(calendar)))
			{
				sum.addBytes(entry);
			}
		}
		
		
		Integer keyCurrentDay = key_cday;
		if (DataPerDay_Foreground.containsKey(keyCurrentDay))
		{
			sum.addBytes(DataPerDay_Foreground.get(keyCurrentDay));
		}
		if (DataPerDay_Background.containsKey(keyCurrentDay))
		{
			sum.addBytes(DataPerDay_Background.get(keyCurrentDay));
		}

		return sum;
	}
	
	/**
	 * Key is (year - 1900) * 10000 + month * 100 + day with a 0-based month, so December 31 adds
	 * 1131; since month and day stay below 10000, larger keys are always later days, which the <=
	 * pruning in clearAggregatedData relies on.
	 */
	private static int getKeyDay(final Calendar _cal)
	{
		int key;
		key = getKeyYear(_cal)*10000+_cal.get(Calendar.MONTH)*100+_cal.get(Calendar.DAY_OF_MONTH); 
		return key;
	}
	
	/**
	 * Key is (year - 1900) * 100 + month with month 0 to 11, so keys also order by time.
	 */
	private static int getKeyMonth(final Calendar _cal)
	{
		int key;
		key = getKeyYear(_cal)*100+_cal.get(Calendar.MONTH);
		return key;
	}
	
	/**
	 * Years before 1900 collapse to 0, which makes their keys smaller than any later year's.
	 */
	private static int getKeyYear(final Calendar _cal)
	{
		int iYear = _cal.get(Calendar.YEAR);
		if (iYear < 1900)
		{
			// if we receive an invalid year return 0
			iYear = 0;
		}
		else
		{
			iYear -= 1900;
		}
		return iYear;
	}
	
	private void clearAggregatedData(final int _startday)
	{
		// The reference time is moved back by _startday days before the retention windows are
		// applied.
		long currentTime = new Date().getTime();
		currentTime -= ((long) _startday) * MSEC_PER_DAY;
		
		// relevant time periods
		final Calendar
			calDay = new GregorianCalendar(),
			calMonth = new GregorianCalendar();
		final int
			thrldDay;

		// CHECKSTYLE IGNORE MagicNumber FOR NEXT 4 LINES
		calDay.setTime( new Date( currentTime - (long) 8 * MSEC_PER_DAY ) );
		calMonth.setTime( new Date( currentTime - (long) (31 * 6) * MSEC_PER_DAY ) );

		// compute time period limits
		thrldDay = getKeyDay(calDay);
		
		final int thrldMonth = getKeyMonth(calMonth);
		
		// remove data falling in timeframe to be removed
		Integer key;
		Enumeration<Integer> i;
		
		i = DataPerDay_Foreground.keys();
		while(i.hasMoreElements())
		{
			key = i.nextElement();
			
			if (key <= thrldDay)
			{
				DataPerDay_Foreground.remove(key);
			}
		}
		
		i = DataPerDay_Background.keys();
		while(i.hasMoreElements())
		{
			key = i.nextElement();
			
			if (key <= thrldDay)
			{
				DataPerDay_Background.remove(key);
			}
		}
		
		i = DataPerMonth.keys();
		while(i.hasMoreElements())
		{
			key = i.nextElement();
			
			if (key <= thrldMonth)
			{
				DataPerMonth.remove(key);
			}
		}
	}
	
	private void removeEntry(int _idx, final int _startday )
	{
		// Both deltas start at 0 and are set only for cleansed entries, so an entry that is not
		// cleansed leaves existing blocks unchanged and creates empty ones where none existed.
		long				diffRx = 0;
		long				diffTx = 0;
		GregorianCalendar	calRel = new GregorianCalendar();
		
		// An index outside the list returns without any change.
		if (_idx < 0 || _idx >= Entries.size())
		{
			// invalid index
			return;
		}
		
		{
			// remove entry
			AppTraceEntry entry;
			try
			{
				entry  = Entries.get(_idx);
				if (entry.didConsumeData())
				{
					// aggregate data --> separate aggregation for each day
					calRel = entry.getRelevantDate(calRel); 
					Integer keyDay = getKeyDay(calRel);
					// The second lookup passes the start day so the month key follows the billing
					// period, as in the summary methods.
					calRel = entry.getRelevantDate(_startday, calRel); // send settings to extractor method to get the correct Month as key-value!
					Integer keyMonth = getKeyMonth(calRel);
					DataBlock dbDay, dbMonth;
					boolean displayOn = entry.displayOn; 
					// The day block goes to the foreground or background table by the entry's
					// display state; a new block is created when that table has no entry for the
					// day.
					if (displayOn && DataPerDay_Foreground.containsKey(keyDay))
					{
						dbDay = DataPerDay_Foreground.get(keyDay);
					}
					else if (!displayOn && DataPerDay_Background.containsKey(keyDay))
					{
						dbDay = DataPerDay_Background.get(keyDay);
					}
					else
					{
						dbDay = new DataBlock();
					}
					
					if (DataPerMonth.containsKey(keyMonth))
					{
						dbMonth = DataPerMonth.get(keyMonth);
					}
					else
					{
						dbMonth = new DataBlock();
					}
					
					if (entry.isCleansed())
					{
						diffRx = entry.getDeltaRxBytes();
						diffTx = entry.getDeltaTxBytes();				
					}
					
					dbDay.addBytes(diffRx, diffTx, entry.isMobile);
					dbMonth.addBytes(diffRx, diffTx, entry.isMobile);
					
					if (displayOn)
					{
						DataPerDay_Foreground.put(keyDay, dbDay);
					}
					else
					{
						DataPerDay_Background.put(keyDay, dbDay);
					}
					DataPerMonth.put(keyMonth, dbMonth);
				}
			}
			catch (final Exception e)
			{
				LOG.stackTrace(TAG, e, "TraceEntries.removeEntry - aggregate data");
			}
			
			// The entry is removed even if the aggregation step threw, so it cannot be reported
			// twice.
			try
			{
				Entries.remove(_idx);
			}
			catch (final Exception e)
			{
				LOG.stackTrace(TAG, e, "TraceEntries.removeEntry");
			}
		}
	}

	public void toServerDataString( final StringBuilder _sb, final int _startday, final PackageManager _pckMgr )
	{
		// Elapsed nanoseconds are turned into the dl{} milliseconds at the end by dividing by
		// 1E06.
		final long lStart = System.nanoTime();
		final GregorianCalendar calNow = new GregorianCalendar();
		final GregorianCalendar tmpcal = new GregorianCalendar();
		// Local midnight today; cleansed entries, and any entries older than this, are reported,
		// while today's uncleansed entries stay for later.
		final long ltThreshold = new GregorianCalendar( calNow.get( Calendar.YEAR ), calNow.get( Calendar.MONTH ), calNow.get( Calendar.DAY_OF_MONTH ), 0, 0 ).getTimeInMillis();
		boolean bAppEntryStarted = false;
		GregorianCalendar calCurrentStart = null;
		// Per-hour accumulators and formatters, cleared at the start of every hour.
		final long[] rxBytes = new long[IDX_LAST];
		final long[] txBytes = new long[IDX_LAST];
		final long[] value = new long[IDX_LAST];
		final byte[] bFlag = new byte[IDX_LAST];
		final byte[] bFlag_uc = new byte[IDX_LAST];
		final Formatter[] formatter = new Formatter[IDX_LAST];
		final Formatter[] formatter_uc = new Formatter[IDX_LAST];
		StringBuilder _sb_ucmessage = new StringBuilder();
		// Recorded for the M{} field so the report shows how many entries there were before this
		// call.
		final int iCountEntriesBeforeWrapUp;
		int iIteration = 0;

        /*
         * Remember how many entries we had before wrapping up.
         */
		if ( Entries == null )
		{
			iCountEntriesBeforeWrapUp = 0;
		}
		else
		{
			iCountEntriesBeforeWrapUp = Entries.size();
		}

		
		/*
		 * Go over all trace entries
		 */
 		while ( true )
		{
			/*
			 * Protect against infinite loops
			 */
			if ( ++iIteration > 100 )
			{
				LOG.ee( TAG, "toServerDataString: forced loop exit" );
				break;
			}
			
			/*
			 * Find next interval
			 */
			calCurrentStart = null;
			// The relevant date of the first eligible entry picks the day for this pass; it is
			// cloned because tmpcal is reused for every lookup.
			for (final AppTraceEntry tmpEntry : Entries)
			{
				if ( tmpEntry.isCleansed() || ( tmpEntry.getRelevantDate( tmpcal ).getTimeInMillis() < ltThreshold ) )
				{
					calCurrentStart = (GregorianCalendar) tmpcal.clone();
					break;
				}
			}
			if ( calCurrentStart == null )
			{
				/*
				 * There are no more cleansed packets left --> we are done
				 */
				break;
			}

			boolean bDayEntryStarted = false;
			final GregorianCalendar calCurrentStart1 = new GregorianCalendar( calCurrentStart.get( Calendar.YEAR ), calCurrentStart.get( Calendar.MONTH ), calCurrentStart
					.get( Calendar.DAY_OF_MONTH ) );
			
			// End of the chosen day, taken as midnight plus 24 hours.
			final long ltCurrentStop = calCurrentStart1.getTimeInMillis() + MSEC_PER_DAY;
			
			// Hours run from 23 down to 0 and each hour takes every remaining entry between the
			// hour's start and the end of the day, so an entry lands in the hour it falls in: one
			// at 14:30 is missed by hours 23 to 15 and taken and removed at hour 14.
			for ( byte h = 23; h >= 0; h-- )
			{
				for ( int i = 0; i < IDX_LAST; i++ )
				{
					rxBytes[i] = txBytes[i] = 0;
					bFlag[i] = 0;
				}
				for ( int i = 0; i < IDX_LAST; i++ )
				{
					value[i] = 0;
					bFlag_uc[i] = 0;
				}

				calCurrentStart1.set( Calendar.HOUR_OF_DAY, h );
				final long ltCurrentStart = calCurrentStart1.getTimeInMillis();

				// Skips an hour whose computed start is not before the day end.
				if ( ltCurrentStart >= ltCurrentStop )
				{
					/*
					 * We have reached the new day. Proceed the next day.
					 */
					continue;
				}

				// Walking backwards keeps the indices still to be visited valid when removeEntry
				// shrinks the list.
				for ( int idx = Entries.size() - 1; idx >= 0; --idx )
				{
					final AppTraceEntry entry = Entries.get( idx );
					final long ltEntry = entry.getRelevantDate( tmpcal ).getTimeInMillis();

					if ( ltEntry >= ltCurrentStart && ltEntry < ltCurrentStop && ( entry.isCleansed() || ltEntry < ltThreshold ) )
					{
						if ( entry.isMobile )
						{
							if ( entry.getDisplay() )
							{
								rxBytes[IDX_MOBILE_DISPLAY_ON] += entry.getDeltaRxBytes();
								txBytes[IDX_MOBILE_DISPLAY_ON] += entry.getDeltaTxBytes();
								value[IDX_USAGE_TIME_MOBILE_DISPLAY_ON] += entry.usagetime;
								value[IDX_TRANSFER_COUNTER_MOBILE_DISPLAY_ON] += entry.transferCounter;
								
								rxBytes[IDX_DROPPED_MOBILE_DISPLAY_ON] += entry.getDroppedRxBytes();
								txBytes[IDX_DROPPED_MOBILE_DISPLAY_ON] += entry.getDroppedTxBytes();
							}
							else
							{
								rxBytes[IDX_MOBILE_DISPLAY_OFF] += entry.getDeltaRxBytes();
								txBytes[IDX_MOBILE_DISPLAY_OFF] += entry.getDeltaTxBytes();
								value[IDX_USAGE_TIME_MOBILE_DISPLAY_OFF] += entry.usagetime;
								value[IDX_TRANSFER_COUNTER_MOBILE_DISPLAY_OFF] += entry.transferCounter;
								
								rxBytes[IDX_DROPPED_MOBILE_DISPLAY_OFF] += entry.getDroppedRxBytes();
								txBytes[IDX_DROPPED_MOBILE_DISPLAY_OFF] += entry.getDroppedTxBytes();
							}
						}
						else
						{
							if ( entry.getDisplay() )
							{
								rxBytes[IDX_WIFI_DISPLAY_ON] += entry.getDeltaRxBytes();
								txBytes[IDX_WIFI_DISPLAY_ON] += entry.getDeltaTxBytes();
								value[IDX_USAGE_TIME_WIFI_DISPLAY_ON] += entry.usagetime;
								value[IDX_TRANSFER_COUNTER_WIFI_DISPLAY_ON] += entry.transferCounter;
								
								rxBytes[IDX_DROPPED_WIFI_DISPLAY_ON] += entry.getDroppedRxBytes();
								txBytes[IDX_DROPPED_WIFI_DISPLAY_ON] += entry.getDroppedTxBytes();
							}
							else
							{
								rxBytes[IDX_WIFI_DISPLAY_OFF] += entry.getDeltaRxBytes();
								txBytes[IDX_WIFI_DISPLAY_OFF] += entry.getDeltaTxBytes();
								value[IDX_USAGE_TIME_WIFI_DISPLAY_OFF] += entry.usagetime;
								value[IDX_TRANSFER_COUNTER_WIFI_DISPLAY_OFF] += entry.transferCounter;
							
								rxBytes[IDX_DROPPED_WIFI_DISPLAY_OFF] += entry.getDroppedRxBytes();
								txBytes[IDX_DROPPED_WIFI_DISPLAY_OFF] += entry.getDroppedTxBytes();
							}
						}

						// Folds the entry into the day and month totals and takes it out of the
						// list, so later hours and passes do not see it again.
						removeEntry( idx, _startday );
					}
				}

				/*
				 * Check if there is something to report. If so we start a new line item
				 */
				byte length = 0;
				// Each slot with traffic gets its own formatter holding rx then tx, with the flag
				// returned by Tools.writeString carried from the first call into the second;
				// length counts those slots.
				for ( int index = 0; index < IDX_LAST; index++ )
				{
					if ( rxBytes[index] != 0 || txBytes[index] != 0 )
					{
						formatter[index] = new Formatter();
						bFlag[index] = Tools.writeString( formatter[index], rxBytes[index], bFlag[index] );
						bFlag[index] = Tools.writeString( formatter[index], txBytes[index], bFlag[index] );
						length++;
					}
				}
				// Usage time goes from milliseconds to whole seconds before encoding, e.g. 61,500
				// becomes 61; slots 4 to 7 hold transfer counters and stay as they are.
				value[IDX_USAGE_TIME_WIFI_DISPLAY_ON] /= 1000;
				value[IDX_USAGE_TIME_WIFI_DISPLAY_OFF] /= 1000;
				value[IDX_USAGE_TIME_MOBILE_DISPLAY_ON] /= 1000;
				value[IDX_USAGE_TIME_MOBILE_DISPLAY_OFF] /= 1000;
				
				byte length_uc = 0;
				for (int index = 0; index < IDX_LAST_UC; index++)
				{
					if (value[index] != 0)
					{
						formatter_uc[index] = new Formatter();
						bFlag_uc[index] = Tools.writeString(formatter_uc[index], value[index], bFlag_uc[index]);
						length_uc++;
					}
				}

				if ( length > 0 || length_uc > 0 )
				{
					// The trace header is written once per call, before the first day with data;
					// uidN{} is added only for UIDs above 9 whose UID name differs from the
					// package name.
					if ( !bAppEntryStarted )
					{
						bAppEntryStarted = true;
						_sb.append( "trace{name{" + ApplicationName + "}pck{" + PackageName + "}uid{" + UID + "}" );

						// Inject actual UID name if different from package name
						if ( UID > 9 )
						{
							String sNameForUid = _pckMgr.getNameForUid( UID );
							if ( sNameForUid == null )
							{
								sNameForUid = "null";
							}
							if ( !PackageName.equals( sNameForUid ) )
							{
								_sb.append( "uidN{" + sNameForUid + "}" );
							}
						}
					}

					if ( !bDayEntryStarted )
					{
						bDayEntryStarted = true;
						// The rxtx{} part goes straight into _sb while the matching uc{} part is
						// built in its own buffer and appended after rxtx{} when the day is
						// closed.
						_sb.append( "day{" + DF_YYYYMMDD.format( calCurrentStart1.getTime() ) + "}rxtx{" );
						_sb_ucmessage.append( "uc{" );
					}

					if ( length > 0 )
					{
						final Formatter fmHeader = new Formatter( _sb );

						// Each hour record starts with the hour and the slot count as two hex
						// digits each, e.g. hour 14 with 2 slots gives "0e02", followed per slot
						// by a two-digit index, a one-digit flag and the formatted values.
						fmHeader.format("%02x", h);
						fmHeader.format("%02x", length);

						for ( int index = 0; index < IDX_LAST; index++ )
						{
							if ( bFlag[index] != 0 )
							{
								fmHeader.format("%02x", (byte) index );
								fmHeader.format("%01x", bFlag[index]);
								fmHeader.flush();
								_sb.append( formatter[index].toString() );
								formatter[index].close();
							}
						}
						fmHeader.close();
					}
					if (length_uc > 0)
					{
						final Formatter fmHeader_uc = new Formatter(_sb_ucmessage);
						fmHeader_uc.format("%02x", h);
						fmHeader_uc.format("%02x", length_uc);
						for (int index = 0; index < IDX_LAST_UC; index++)
						{
							if (bFlag_uc[index] != 0)
							{
								// The uc record packs index and flag into one byte as index << 2 |
								// flag, e.g. index 5 with flag 2 gives 0x16, written as "16".
								fmHeader_uc.format("%02x", (byte)(index << 2 | bFlag_uc[index]));
								fmHeader_uc.flush();
								_sb_ucmessage.append(formatter_uc[index].toString());
								formatter_uc[index].close();
							}
						}
						fmHeader_uc.close();
					}
				}
			}

			/*
			 * If we have written something down we complete this block
			 */
			if ( bDayEntryStarted )
			{
				_sb.append( "}" );
				_sb_ucmessage.append( "}" );
				_sb.append( _sb_ucmessage );
				_sb_ucmessage = new StringBuilder();
			}
		}
 		
 		/*
 		 * All non-cleansed intervals that occurred before today have been
 		 * contributed to the daily sum. We can safely clear other
 		 * accumulators, too.
 		 */
 		clearAggregatedData( _startday );

 		/*
 		 * All non-cleansed values that occurred today remain in the
 		 * trace-structure for later processing.
 		 * 
 		 * Remaining cleansed entries and entries older than today are
 		 * removed to prevent them from being reported erroneously.
 		 */
		for ( int i = Entries.size() - 1; i >= 0; i-- )
		{
			final AppTraceEntry entry = Entries.get( i );
			
			if ( entry.isCleansed() || ( entry.getRelevantDate( tmpcal ).getTimeInMillis() < ltThreshold ) )
			{
				removeEntry( i, _startday );
				LOG.ee( TAG, "This should never occur: clean up entries: delete all entries older than today" );
			}
		}

		/*
		 * Dump the number of entries contributing to the report for debugging purposes.
		 */ 
		if ( bAppEntryStarted )
		{
			_sb.append( "dl{" + (int) ( ( System.nanoTime() - lStart ) / 1E06 ) + "}" );
			_sb.append( "M{" + iCountEntriesBeforeWrapUp + "}" );
			_sb.append( "N{" + Entries.size() + "}}" );
		}
	}
	
	public void serialize(final DataHelper helper)
	{
		// The trace row is inserted before the try block, so it is written even if inserting the
		// aggregates or entries fails; an exception stops the remaining rows.
		helper.insertTrace(UID, PackageName, ApplicationName, isDebug, isPackageNameValid, isApplicationNameValid);

		try
		{
			if (DataPerDay_Foreground != null)
			{
				for (Enumeration<Integer> en = DataPerDay_Foreground.keys(); en.hasMoreElements();)
				{
					// store data in DB
					Integer keyTimePeriod = en.nextElement();
					serializeDataBlock(helper, TIME_PERIOD_TYPE_DAY_FOREGROUND, keyTimePeriod, DataPerDay_Foreground.get(keyTimePeriod));
				}	
			}
			
			if (DataPerDay_Background != null)
			{
				for (Enumeration<Integer> en = DataPerDay_Background.keys(); en.hasMoreElements();)
				{
					// store data in DB
					Integer keyTimePeriod = en.nextElement();
					serializeDataBlock(helper, TIME_PERIOD_TYPE_DAY_BACKGROUND, keyTimePeriod, DataPerDay_Background.get(keyTimePeriod));
				}	
			}
			
			if (DataPerMonth != null)
			{
				for (Enumeration<Integer> en = DataPerMonth.keys(); en.hasMoreElements();)
				{
					// store data in DB
					Integer keyTimePeriod = en.nextElement();
					serializeDataBlock(helper, TIME_PERIOD_TYPE_MONTH, keyTimePeriod, DataPerMonth.get(keyTimePeriod));
				}	
			}
			
			for(AppTraceEntry entry : Entries)
			{
				helper.TraceEntriesInsertStmt.bindString(1, Integer.toString(UID));
				helper.TraceEntriesInsertStmt.bindLong(2, entry.start);
				helper.TraceEntriesInsertStmt.bindLong(3, entry.stop);
				// The start counter is stored as stop minus count, e.g. stopRxBytes 5000 and
				// countRxBytes 1200 store 3800; deserialize turns it back into a count of 1200.
				helper.TraceEntriesInsertStmt.bindLong(4, entry.stopRxBytes - entry.countRxBytes);
				helper.TraceEntriesInsertStmt.bindLong(5, entry.stopRxBytes);
				helper.TraceEntriesInsertStmt.bindLong(6, entry.stopTxBytes - entry.countTxBytes);
				helper.TraceEntriesInsertStmt.bindLong(7, entry.stopTxBytes);
				helper.TraceEntriesInsertStmt.bindString(8, Integer.toString(entry.getType()));
				helper.TraceEntriesInsertStmt.bindLong(9, entry.usagetime);
				helper.TraceEntriesInsertStmt.bindString(10, Integer.toString(entry.transferCounter));
				helper.TraceEntriesInsertStmt.bindString(11, Boolean.toString(entry.lastTransfer));
				
				helper.TraceEntriesInsertStmt.executeInsert();
			}
		}
		catch(Exception e)
		{
			LOG.stackTrace(TAG, e, "serialize failed on UID " + UID);
		}
	}
	

	/**
	 * Binds UID, period type, period key and the four byte counts as parameters 1 to 7 of the
	 * shared prepared statement and inserts one row per block.
	 */
	private void serializeDataBlock(final DataHelper helper, int _timePeriodType, int _timePeriodKey, DataBlock _block)
	{
		helper.TraceAggregationsInsertStmt.bindString(1, Integer.toString(UID));
		helper.TraceAggregationsInsertStmt.bindLong(2, _timePeriodType);
		helper.TraceAggregationsInsertStmt.bindLong(3, _timePeriodKey);
		helper.TraceAggregationsInsertStmt.bindLong(4, _block.RxBytesMobile);
		helper.TraceAggregationsInsertStmt.bindLong(5, _block.TxBytesMobile);
		helper.TraceAggregationsInsertStmt.bindLong(6, _block.RxBytesWifi);
		helper.TraceAggregationsInsertStmt.bindLong(7, _block.TxBytesWifi);
		
		helper.TraceAggregationsInsertStmt.executeInsert();
	}
	
	
	protected int deserialize(final DataHelper helper, int id)
	{
		// The UID comes back from helper.getTraceEntries and then selects this trace's entry and
		// aggregation rows.
		UID = helper.getTraceEntries(this, id);
		
		final String selection = "uid = ?";
		final String[] selectionArgs = { new Integer(UID).toString() };
		final String[] columns = { "start", "stop", "startrxbytes", "stoprxbytes", "starttxbytes", "stoptxbytes", "type", "usagetime", "transfercounter", "lasttransfer" };
		
		
		try
		{
			final Cursor cursor = helper.dbQuery("TraceEntries", columns, selection, selectionArgs, null, null, null, null);
			
			if(cursor.moveToFirst())
			{
				do
				{
					// Cursor positions follow the columns array: 2 and 3 are the start and stop rx
					// counters, 4 and 5 the tx ones, and each count is rebuilt as stop minus
					// start.
					final long RxBytes = cursor.getLong(2);
					final long StopRxBytes = cursor.getLong(3);
					
					final long TxBytes = cursor.getLong(4);
					final long StopTxBytes = cursor.getLong(5);
					
					final long usagetime = cursor.getLong(7);
					final int transfercounter = cursor.getInt(8);
					final boolean lasttransfer = Boolean.parseBoolean(cursor.getString(9));
					
					final AppTraceEntry entry = new AppTraceEntry(cursor.getLong(0), cursor.getLong(1),
							(StopRxBytes - RxBytes), StopRxBytes, (StopTxBytes - TxBytes), StopTxBytes, cursor.getInt(6), usagetime, transfercounter, lasttransfer);
					
					Entries.add(entry);
				} while(cursor.moveToNext());
			}
			
			cursor.close();
		}
		catch(Exception e)
		{
			LOG.stackTrace(TAG, e, "TraceEntries.deserialize failed on UID " + UID);
		}
		
		try
		{
			// A null column list selects every column; positions 2 to 7 are then read as type, key
			// and the four byte counts, in the order serializeDataBlock binds them.
			final String[] columns_agg = null;
			final Cursor cursor = helper.dbQuery("TraceAggregations", columns_agg, selection, selectionArgs, null, null, null, null);
			
			if(cursor.moveToFirst())
			{
				do
				{
					int timePeriodType = (int)cursor.getLong(2);
					Integer timePeriodKey = (int)cursor.getLong(3);
					final DataBlock block = new DataBlock(cursor.getLong(4), cursor.getLong(5), cursor.getLong(6), cursor.getLong(7));
					
					switch(timePeriodType)
					{
						case TIME_PERIOD_TYPE_DAY_BACKGROUND:
						{
							DataPerDay_Background.put(timePeriodKey, block);
							break;
						}
						case TIME_PERIOD_TYPE_DAY_FOREGROUND:
						{
							DataPerDay_Foreground.put(timePeriodKey, block);
							break;
						}
						case TIME_PERIOD_TYPE_MONTH:
						{
							DataPerMonth.put(timePeriodKey, block);
							break;
						}
					}
				} while(cursor.moveToNext());
			}
			
			cursor.close();
		}
		catch(Exception e)
		{
			LOG.stackTrace(TAG, e, "TraceEntries.deserialize of data aggreations failed on UID " + UID);
		}
		
		return UID;
	}


	public void incStartTraffic(final DataBlock _increment, final int _startday)
	{
		// Adds the increment to today's foreground day block and to the billing-month block,
		// creating a new block with the increment's values when a key is missing rather than
		// storing _increment itself.
		final Calendar calNow = new GregorianCalendar();
		final int key_cday = getKeyDay(calNow);
		
		final DataBlock current_traffic = DataPerDay_Foreground.get(key_cday);
		if (current_traffic != null)
		{
			current_traffic.RxBytesMobile += _increment.RxBytesMobile;
			current_traffic.TxBytesMobile += _increment.TxBytesMobile;
			current_traffic.RxBytesWifi += _increment.RxBytesWifi;
			current_traffic.TxBytesWifi += _increment.TxBytesWifi;
		}
		else
		{
			final DataBlock block = new DataBlock();
			block.RxBytesMobile = _increment.RxBytesMobile;
			block.TxBytesMobile = _increment.TxBytesMobile;
			block.RxBytesWifi = _increment.RxBytesWifi;
			block.TxBytesWifi = _increment.TxBytesWifi;
			
			DataPerDay_Foreground.put(key_cday, block);
		}
		
		// Same start-day shift as in toAggregatedListView, so the increment lands in the billing
		// period that is current.
		if (calNow.get(Calendar.DAY_OF_MONTH) < _startday)
		{
			// adjust current date, otherwise use current month for aggregation
			calNow.add(Calendar.MONTH, -1);
		}
		final int key_cmonth = getKeyMonth(calNow);
		final DataBlock current_traffic1 = DataPerMonth.get(key_cmonth);
		if (current_traffic1 != null)
		{
			current_traffic1.RxBytesMobile += _increment.RxBytesMobile;
			current_traffic1.TxBytesMobile += _increment.TxBytesMobile;
			current_traffic1.RxBytesWifi += _increment.RxBytesWifi;
			current_traffic1.TxBytesWifi += _increment.TxBytesWifi;
		}
		else
		{
			final DataBlock block = new DataBlock();
			block.RxBytesMobile = _increment.RxBytesMobile;
			block.TxBytesMobile = _increment.TxBytesMobile;
			block.RxBytesWifi = _increment.RxBytesWifi;
			block.TxBytesWifi = _increment.TxBytesWifi;
			
			DataPerMonth.put(key_cmonth, block);
		}
	}
	
	public DataBlock getStartTraffic()
	{
		// Returns the stored block itself when today's foreground total exists, so changes to it
		// alter the stored total; otherwise a new empty block that is not stored.
		final DataBlock block;
		final Integer key_cday = getKeyDay(new GregorianCalendar());
		if (DataPerDay_Foreground.containsKey(key_cday))
			block = DataPerDay_Foreground.get(key_cday);
		else
			block = new DataBlock();
		
		return block;
	}
}
