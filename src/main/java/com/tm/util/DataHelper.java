/*
 * Stores the monitoring data in one SQLite database and reads it back. The data covers app traces,
 * daily traffic totals by category, speed tests, a queue of outgoing messages, connection setup
 * results, per-day QOS seconds, CDR statistics and scheduled tasks. The nested OpenHelper builds
 * the latest schema for a new file and steps older files up one version at a time. The constructor
 * calls reopen, which opens the writable handle and compiles the shared prepared statements that
 * most insert and count methods rebind on every call. Most methods report exceptions to
 * TMCoreMediator and return a sentinel such as -1, 0, false or an empty array instead of throwing.
 * The save methods for per-day maps first delete the stored rows of the same category and then
 * write the whole map back.
 */
package com.tm.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Base64;

import com.tm.monitoring.CDRData;
import com.tm.monitoring.ConnectionSetup;
import com.tm.monitoring.TMCoreMediator;
import com.tm.monitoring.TMScheduledTask;
import com.tm.prefs.local.LocalPreferences;
import com.tm.qos.QOS_Entry;
import com.tm.speedtest.SpeedtestEntry;
import com.tm.tracing.AppTrace;
import com.tm.tracing.AppTraffic_Entry;
import com.tm.tracing.Trace;
import com.tm.tracing.Traffic_Entry;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;

import org.json.JSONObject;

/**
 * Helper class for database operations and direct class access
 */
public class DataHelper {

	private static final String	TAG	= "RO.DataHelper";

	// table names
	private static final String	TABLE_TRACE				= "Trace";
	public static final String	TABLE_TRACE_ENTRIES		= "TraceEntries";
	public static final String	TABLE_TRACE_AGGREGATIONS	= "TraceAggregations";
	private static final String	TABLE_TRACE_APPS	= "TraceApps";
	private static final String	TABLE_SPEEDTEST			= "Speedtest";
	private static final String	TABLE_TX_MESSAGES		= "TxMessages";
	private static final String	TABLE_CONNECT_TEST		= "ConnectTest";
	private static final String	TABLE_QOS				= "QOS";
	private static final String	TABLE_TOTALTRAFFIC		= "TotalTraffic";
	private static final String	TABLE_CDR_STATISTICS	= "CdrStatistics";
	private static final String TABLE_SCHEDULE = "SchedTasks";
	
	/**
	 * The iType values used in the TotalTraffic table. Value 1 holds the overall daily totals.
	 * Values 2 to 5 are the location categories, which getLocationTraffic and saveLocationTraffic
	 * map from caller types 0 to 3. deleteLocationTraffic relies on this contiguous range, because
	 * its clause "iType > 1 and iType < 6" matches exactly 2, 3, 4 and 5.
	 */
	private static final int TOTAL_TRAFFIC = 1;

	private static final int SPENTOUT_TRAFFIC = 2;

	private static final int HOME_TRAFFIC = 3;

	private static final int WORK_TRAFFIC = 4;

	private static final int ROAMING_TRAFFIC = 5;
	// database version (upgrade version number on changes in the schema and add upgrade code in onUpgrade(...)
	private static final int	DATABASE_VERSION	= 17;

	// Database open/upgrade helper
	private static class OpenHelper extends SQLiteOpenHelper {

		/**
		 * The database name comes from the TM configuration, so that configuration must be
		 * available before the first DataHelper is built. SQLiteOpenHelper compares the stored
		 * version with DATABASE_VERSION and calls onCreate for a new file, or onUpgrade when the
		 * stored version is lower.
		 */
		OpenHelper(final Context _context) {
			super(_context, TMCoreMediator.getTMConfiguration().getDBName(), null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(final SQLiteDatabase db) {
			LOG.ii(TAG, "create data base tables");
			// onCreate writes the newest schema in one go, so every table here must match the
			// result of running all onUpgrade steps. IF NOT EXISTS keeps the statements from
			// failing when a table is already present.
			db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_TRACE
					+ "(id INTEGER PRIMARY KEY, uid INTEGER, packagename TEXT, applicationname TEXT, iFlags INTEGER)");
			db.execSQL("CREATE TABLE IF NOT EXISTS "
					+ TABLE_TRACE_ENTRIES
					+ "(id INTEGER PRIMARY KEY, uid INTEGER, start LONG, stop LONG, startrxbytes LONG, stoprxbytes LONG, starttxbytes LONG, stoptxbytes LONG, ismobile BOOLEAN, type INTEGER, usagetime LONG, transfercounter INTEGER, lasttransfer BOOLEAN)");
			db.execSQL("CREATE TABLE IF NOT EXISTS "
					+ TABLE_TRACE_AGGREGATIONS
					+ "(id INTEGER PRIMARY KEY, uid INTEGER, timeperiodtype INTEGER, timeperiodkey INTEGER, rxbytesmobile LONG, txbytesmobile LONG, rxbyteswifi LONG, txbyteswifi LONG)");
			db.execSQL("CREATE TABLE IF NOT EXISTS "
					+ TABLE_SPEEDTEST
					+ "(id INTEGER PRIMARY KEY, filesize INTEGER, speed INTEGER, network STRING, date LONG, min REAL, avg REAL, max REAL, stddev REAL, longitude REAL, latitude REAL, filesize_upload INTEGER, speed_upload INTEGER, website STRING, website_size INTEGER, website_time INTEGER, feedback_dl INTEGER, feedback_ul INTEGER, feedback_ping INTEGER, networkdetail STRING)");
			db.execSQL("CREATE TABLE IF NOT EXISTS "
					+ TABLE_TX_MESSAGES
					+ "(id INTEGER PRIMARY KEY, dtCreated LONG, iTxFlags INTEGER, iIdService INTEGER, sMessageGzipped STRING, iZone INTEGER, iType INTEGER)");
			String stmt = "CREATE TABLE IF NOT EXISTS "
					+ TABLE_CONNECT_TEST
					+ "(id INTEGER PRIMARY KEY, dtTs LONG, sNwOp STRING, iNwType INTEGER, sCell STRING, iLoc LONG, iSignal INTEGER, iDelay INTEGER)";
			db.execSQL(stmt);

			stmt = "CREATE TABLE IF NOT EXISTS " + TABLE_QOS
					+ "(id INTEGER PRIMARY KEY, dtDay INTEGER, iInService INTEGER, iOutofService INTEGER, iEmergencyOnly INTEGER, iPowerOff Integer)";
			db.execSQL(stmt);
			
			// The composite primary key (iDay, iType) allows one row per day for each traffic
			// category. The save methods therefore delete a category before re-inserting it.
			stmt = "CREATE TABLE IF NOT EXISTS "
					+ TABLE_TOTALTRAFFIC
					+ "(iDay INTEGER ,rxmobile LONG, txmobile LONG, rxwifi LONG, txwifi LONG, iType INTEGER,  PRIMARY KEY (iDay,iType))";
			db.execSQL(stmt);
			
			// The primary key (dtTs, iType, iDir) allows only one value per timestamp, type and
			// direction. This is why insertCDR tries an update before it inserts.
			stmt = "CREATE TABLE IF NOT EXISTS "
					+ TABLE_CDR_STATISTICS	
					+ "(dtTs LONG, iType INTEGER, iDir INTEGER, iValue INTEGER, PRIMARY KEY (dtTs, iType, iDir))";
			db.execSQL(stmt);
			
			stmt = "CREATE TABLE IF NOT EXISTS "
					+ TABLE_TRACE_APPS
					+ "(id INTEGER PRIMARY KEY , iDay INTEGER , pkgName STRING, totalmobile LONG, totalwifi LONG)";
			db.execSQL(stmt);
			stmt = "CREATE TABLE IF NOT EXISTS "
					+ TABLE_SCHEDULE
					+ "(id INTEGER PRIMARY KEY, sType STRING, sName STRING, sIdentifier STRING, dtStart LONG, dtEnd LONG, sData STRING)";
			db.execSQL(stmt);

		}

		@Override
		public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
			LOG.logGlobal(TAG, "Upgraded database from Version " + oldVersion);

			String stmt;
			// Each case performs only the step from oldVersion to oldVersion + 1 and then breaks
			// to the recursive call below. For example, starting at 14 runs case 14, then 15, then
			// 16, and version 17 reaches default and returns. Recursion stops only at default, not
			// when newVersion is reached, so a future schema step needs a new case ahead of
			// default.
			switch (oldVersion) {
			case 1:
				// Upgrading from version 1 (upload columns for speedtests)
				db.execSQL("ALTER TABLE Speedtest ADD COLUMN filesize_upload INTEGER DEFAULT 0");
				db.execSQL("ALTER TABLE Speedtest ADD COLUMN speed_upload INTEGER DEFAULT 0");
				break;
			case 2:
				// Upgrading from version 2 (txmessage queue)
				db.execSQL("CREATE TABLE IF NOT EXISTS TxMessages(id INTEGER PRIMARY KEY, dtCreated LONG, iTxFlags INTEGER, iIdService INTEGER, sMessageGzipped STRING)");
				break;
			case 3:
				// Upgrading from version 3 (add 'type' column to 'TraceEntries' table)
				db.execSQL("ALTER TABLE TraceEntries ADD COLUMN type INTEGER DEFAULT 0");
				// Existing rows take their type from the old ismobile column. A stored text of
				// 'false' becomes type 1 and 'true' becomes type 3. Any other value keeps the
				// default 0.
				db.execSQL("UPDATE TraceEntries SET type = 1 WHERE ismobile = 'false'");
				db.execSQL("UPDATE TraceEntries SET type = 3 WHERE ismobile = 'true'");

				break;
			case 4:
				// Version 4 moves three settings from the old Configuration table into shared
				// preferences and then drops that table.
				SharedPreferences mSharedPref = LocalPreferences.getSharedPreferences();
				SharedPreferences.Editor editor = mSharedPref.edit();

				// Upgrading from version 4 (move monthly traffic limit to preferences)
				long mTrafficLimitMonth = 5368709120L; // default value in bytes (5 GB)
				// Each setting is read in its own try block, so a missing table, a missing row or
				// an unparsable value leaves the default in place. The finally block writes the
				// value to the editor in every case.
				try {
					final Cursor cursor = db.rawQuery(
							"SELECT sValue FROM Configuration WHERE sParameter = 'Traffic_Limit'", null);

					if (cursor.moveToFirst()) {
						final String result = cursor.getString(0);
						cursor.close();
						mTrafficLimitMonth = Long.parseLong(result);
					}
				} catch (Exception e) {
				} finally {
					editor.putLong("PREF_TRAFFICLIMIT_MONTH", mTrafficLimitMonth);
				}

				// start day of the monthly traffic period
				int mStartdday = 1; // default value
				try {
					final Cursor cursor = db.rawQuery("SELECT sValue FROM Configuration WHERE sParameter = 'Start_Day'",
							null);

					if (cursor.moveToFirst()) {
						final String result = cursor.getString(0);
						cursor.close();
						mStartdday = Integer.parseInt(result);
					}
				} catch (Exception e) {
				} finally {
					editor.putInt("PREF_STARTDAY_MONTH", mStartdday);
				}

				// display warning for measurement in cellular network
				boolean mWarnCellular = true; // default value
				try {
					final Cursor cursor = db.rawQuery(
							"SELECT sValue FROM Configuration WHERE sParameter = 'WarnSpeedtestCellular'", null);

					if (cursor.moveToFirst()) {
						final String result = cursor.getString(0);
						cursor.close();
						mWarnCellular = Boolean.parseBoolean(result);
					}
				} catch (Exception e) {
				} finally {
					editor.putBoolean("PREF_WARN_CELLULAR",
							mWarnCellular);
				}

				// write config
				editor.commit();
				
				db.execSQL("DROP TABLE IF EXISTS Configuration");

				break;
			case 5:
				// Upgrading from version 5 (extend speedtest measurements with website loading)
				db.execSQL("ALTER TABLE Speedtest ADD COLUMN website STRING");
				db.execSQL("ALTER TABLE Speedtest ADD COLUMN website_size INTEGER DEFAULT 0");
				db.execSQL("ALTER TABLE Speedtest ADD COLUMN website_time INTEGER DEFAULT 0");
				break;
			case 6:
				// Upgrading from version 6 (usage time and transfer counters for trace entries)
				db.execSQL("ALTER TABLE TraceEntries ADD COLUMN usagetime LONG DEFAULT -1");
				db.execSQL("ALTER TABLE TraceEntries ADD COLUMN transfercounter INTEGER DEFAULT 0");
				db.execSQL("ALTER TABLE TraceEntries ADD COLUMN lasttransfer BOOLEAN DEFAULT false");
				break;
			case 7:
				// Upgrading from version 7 (connection test table)
				stmt = "CREATE TABLE IF NOT EXISTS "
						+ TABLE_CONNECT_TEST
						+ "(id INTEGER PRIMARY KEY, dtTs LONG, sNwOp STRING, iNwType INTEGER, sCell STRING, iLoc LONG, iSignal INTEGER, iDelay INTEGER)";
				db.execSQL(stmt);

				break;
			case 8:
				// Upgrading from version 8 (QOS table)
				stmt = "CREATE TABLE IF NOT EXISTS "
						+ TABLE_QOS
						+ "(id INTEGER PRIMARY KEY, dtDay INTEGER, iInService INTEGER, iOutofService INTEGER, iEmergencyOnly INTEGER)";
				db.execSQL(stmt);
				break;
			case 9:
				// Upgrading from version 9
				// add power off to ph state
				stmt = "ALTER TABLE " + TABLE_QOS
						+ " ADD COLUMN iPowerOff INTEGER DEFAULT 0";
				db.execSQL(stmt);
				break;
				
			case 10:
				// Upgrading from version 10 to 11 (total traffic table)
				stmt = "CREATE TABLE IF NOT EXISTS "
						+ TABLE_TOTALTRAFFIC
						+ "(iDay INTEGER PRIMARY KEY, rxmobile LONG, txmobile LONG, rxwifi LONG, txwifi LONG)";
				db.execSQL(stmt);
				break;
			case 11:
				// Upgrading from version 11 (traffic type in TotalTraffic table)
				stmt = "ALTER TABLE "+TABLE_TOTALTRAFFIC+
						" ADD COLUMN iType INTEGER DEFAULT 1; ";
				db.execSQL(stmt);

				stmt =  "CREATE TABLE "+TABLE_TOTALTRAFFIC+"_temp "+
						"(iDay INTEGER, "+
						 "rxmobile LONG, "+
						 "txmobile LONG, "+
						 "rxwifi LONG, "+
						 "txwifi LONG, "+
						 "iType INTEGER,  "+ 
						 "PRIMARY KEY (iDay,"+
						 "iType"+
						 ")); ";
				db.execSQL(stmt);
				
				// SELECT * copies the columns by position. This works only because the temp table
				// lists iDay, the four byte counters and iType in the same order as the altered
				// table.
				stmt="INSERT INTO "+TABLE_TOTALTRAFFIC+"_temp"+
						" SELECT * FROM "+TABLE_TOTALTRAFFIC+";";
				db.execSQL(stmt);

				stmt="DROP TABLE "+TABLE_TOTALTRAFFIC+";";
				db.execSQL(stmt);

				stmt="CREATE TABLE "+TABLE_TOTALTRAFFIC+" "+
						"(iDay INTEGER, "+
						 "rxmobile LONG, "+
						 "txmobile LONG, "+
						 "rxwifi LONG, "+
						 "txwifi LONG, "+
						 "iType INTEGER, "+
						 "PRIMARY KEY("+
						 "iDay,"+
						 "iType"+
						"));";
				db.execSQL(stmt);
				
				stmt="INSERT INTO "+TABLE_TOTALTRAFFIC+
						" SELECT * FROM "+TABLE_TOTALTRAFFIC+"_temp;"; 
				db.execSQL(stmt);
				stmt="DROP TABLE "+TABLE_TOTALTRAFFIC+"_temp;";
				db.execSQL(stmt);

				break;
			case 12:
				// Upgrading from version 12 (CDR table)
				
				stmt = "CREATE TABLE IF NOT EXISTS "
						+ TABLE_CDR_STATISTICS	
						+ "(dtTs LONG, iType INTEGER, iDir INTEGER, iValue INTEGER, PRIMARY KEY (dtTs, iType, iDir))";
				db.execSQL(stmt);
				break;

			case 13:
				// Upgrading from version 13 (speedtest feedback and network detail)
				db.execSQL("ALTER TABLE Speedtest ADD COLUMN feedback_dl INTEGER DEFAULT 0");
				db.execSQL("ALTER TABLE Speedtest ADD COLUMN feedback_ul INTEGER DEFAULT 0");
				db.execSQL("ALTER TABLE Speedtest ADD COLUMN feedback_ping INTEGER DEFAULT 0");
				db.execSQL("ALTER TABLE Speedtest ADD COLUMN networkdetail STRING");
				break;
			case 14:
				// Upgrading from version 14 (zone and type of tx messages)
				db.execSQL("ALTER TABLE TxMessages ADD COLUMN iZone INTEGER");
				db.execSQL("ALTER TABLE TxMessages ADD COLUMN iType INTEGER");
				break;
				
			case 15:
				// Upgrading from version 15 (app traffic table)
				stmt = "CREATE TABLE IF NOT EXISTS "
					+ TABLE_TRACE_APPS
					+ "(id INTEGER PRIMARY KEY , iDay INTEGER , pkgName STRING, totalmobile LONG, totalwifi LONG)";
				
				db.execSQL(stmt);
				break;
			
			case 16:
				// Upgrading from version 16 (scheduled tasks table, remove internal traffic uids from app traffic)
				stmt = "CREATE TABLE IF NOT EXISTS "
					+ TABLE_SCHEDULE
					+ "(id INTEGER PRIMARY KEY, sType STRING, sName STRING, sIdentifier STRING, dtStart LONG, dtEnd LONG, sData STRING)";
				db.execSQL(stmt);
				
				// Deletes app traffic rows whose pkgName equals the decimal string of one of the
				// internal uids supplied by Trace. Failures are swallowed so that the upgrade
				// chain still continues to the next version.
				try{
						String[] strpkgToDelete = {Integer.toString(Trace.getUidTotalTraffic()),
																		Integer.toString(Trace.getUidDebugSetTraffic()),
																		Integer.toString(Trace.getUidDebugMobileTraffic()),
																		Integer.toString(Trace.getUidDebugDiffTraffic()),
																		Integer.toString(Trace.getUidDebugAppsumTraffic())};
					    String whereClause = "pkgName = ? or pkgName = ? or pkgName = ? or pkgName = ? or pkgName = ?";
						db.delete(TABLE_TRACE_APPS, whereClause, strpkgToDelete);
						}
						catch(Exception e){}
					
				break;

			default:
				return;
			}

			// upgrade to next version
			onUpgrade(db, oldVersion + 1, newVersion);

			// This line runs once per completed step as the recursive calls unwind, so a
			// multi-step upgrade logs it several times.
			LOG.logGlobal(TAG, "Database upgrade finished");
		}
	}

	// Database instance
	private SQLiteDatabase	db;

	/**
	 * Opens the database and compiles all shared statements immediately, so a new instance is
	 * ready for use.
	 */
	public DataHelper() {
		reopen();
	}
	
	/**
	 * Completes the transaction successfully. This committed only if no error occurred within the running transaction creation.
	 */
		public void setTransactionSuccessful(){
		// Thin wrappers over the database transaction. The caller should call beginTransaction, do
		// the work, call setTransactionSuccessful, and call endTransaction in a finally block.
		// Ending without the success mark rolls the work back.
		db.setTransactionSuccessful();
	}
	
	/**
	 * Ends the transaction successful or not. Rollbacks the transaction if not successful;
	 */
	public void endTransaction(){
		db.endTransaction();
	}
	
	/**
	 * Starts a new transaction.
	 */
       public void beginTransaction(){
		db.beginTransaction();
	}

	public void reopen() {
		// Acts only when there is no handle or the handle is closed. The statements are then
		// compiled again, because a compiled statement belongs to the handle it was compiled on
		// and cannot survive a close.
		if (db == null || !db.isOpen()) {
			open();

			TraceEntriesSizeStmt = db.compileStatement(TRACEENTRIES_SIZE_SMT);
			TraceEntriesInsertStmt = db.compileStatement(TRACEENTRIES_INSERT_STMT);
			TraceAggregationsInsertStmt = db.compileStatement(TRACEAGGREGATIONS_INSERT_STMT);
			TraceSizeStmt = db.compileStatement(TRACE_SIZE_STMT);
			TraceInsertStmt = db.compileStatement(TRACE_INSERT_STMT);
			TracePackageNameStmt = db.compileStatement(TRACE_PACKAGE_NAME_STMT);
			TraceApplicationNameStmt = db.compileStatement(TRACE_APPLICATION_NAME_STMT);
			TraceFlagsStmt = db.compileStatement(TRACE_FLAGS_STMT);
			TraceUidStmt = db.compileStatement(TRACE_UID_STMT);
			// The 19 placeholders follow the column list. saveSpeedTest binds indices 1 to 19 in
			// exactly this order.
			setSpeedTestStmt	= db.compileStatement("INSERT INTO "+TABLE_SPEEDTEST+
					"(filesize,speed,network, date, min, avg, max, stddev, longitude, latitude,filesize_upload,speed_upload,website,website_size,website_time,feedback_dl, feedback_ul, feedback_ping, networkdetail"+
						") values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
			countSpeedTestStmt = db.compileStatement("select count(*) from "+TABLE_SPEEDTEST);
			TxMessagesSizeStmt = db.compileStatement("SELECT COUNT(id) FROM TxMessages");
			
			TxMessagesInsertStmt = db.compileStatement("insert into TxMessages(dtCreated, iTxFlags, iIdService, sMessageGzipped, iZone, iType) values (?,?,?,?,?,?)");
			insertConnSetupStmt = db.compileStatement("insert into ConnectTest(dtTs, sNwOp, iNwType, sCell, iLoc, iSignal, iDelay) values (?,?,?,?,?,?,?)");
			insertQOSStmt = db.compileStatement("insert into QOS(dtday, iInService, iOutofService, iEmergencyOnly, iPowerOff) values (?,?,?,?,?)");
			
			// Shared by saveTotalTraffic and saveLocationTraffic. Parameter 6 carries the traffic
			// category.
			insertTotalTraffic = db.compileStatement("insert into TotalTraffic(iDay, rxmobile, txmobile, rxwifi, txwifi, iType) values (?,?,?,?,?,?)");
			insertAppTraffic = db.compileStatement("insert into TraceApps(iDay, pkgName, totalmobile, totalwifi) values (?,?,?,?)");
		}
	}

	/**
	 * opens the database for read/write access
	 */
	public void open() {
		LOG.ii(TAG, "open database");
		try {
			// Calling open repeatedly is harmless: an already open handle is kept. Failures are
			// reported rather than thrown, so db can remain null afterwards.
			if (db != null && db.isOpen()) {
				LOG.ii(TAG, "db already open => exit method.");
			} else {
				final OpenHelper openHelper = new OpenHelper(TMCoreMediator.getAppContext());
				db = openHelper.getWritableDatabase();
			}
		} catch (Exception e) {
			TMCoreMediator.getInstance().onException(e);
			LOG.ee(TAG, "open(): " + e.toString());
		}
	}

	/**
	 * close the database
	 */
	public void close() {
		LOG.ii(TAG, "close database");
		try {
			db.close();
		} catch (Exception e) {
			TMCoreMediator.getInstance().onException(e);
			LOG.stackTrace(TAG, e);
		}
	}

	public boolean isReady() {
		// True only when a handle exists and it is writable. The delete methods apply the same
		// check before touching tables.
		return db != null && !db.isReadOnly();
	}

	/**
	 * sets the database version of a new database
	 */
	public void create() {
		try {
			LOG.ww(TAG, "Creating Database " + db.getPath());

			// Only stamps the version number. No tables are created here.
			db.setVersion(DATABASE_VERSION);

		} catch (Exception e) {
			TMCoreMediator.getInstance().onException(e);
			LOG.stackTrace(TAG, e);
		}
	}

	/**
	 * upgrades the database
	 */
	public void upgrade() {
		try {
			LOG.ww(TAG, "Upgrading database " + db.getPath() + " from version " + db.getVersion() + " to "
					+ DATABASE_VERSION + ", which will destroy all old data");

			// Calls create, which sets the stored version to DATABASE_VERSION without running any
			// onUpgrade step.
			create();
		} catch (Exception e) {
			TMCoreMediator.getInstance().onException(e);
			LOG.stackTrace(TAG, e);
		}
	}

	/**
	 * query for table
	 * 
	 * @param table
	 * @param columns
	 * @param selection
	 * @param selectionArgs
	 * @param groupBy
	 * @param having
	 * @param orderBy
	 * @param limit
	 * @return cursor
	 */
	public Cursor dbQuery(final String table, final String[] columns, final String selection,
			final String[] selectionArgs, final String groupBy, final String having, final String orderBy,
			final String limit) {
		// Passes the arguments straight to SQLiteDatabase.query, where null means no restriction.
		// The caller owns the returned cursor and must close it.
		return db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
	}

	private SQLiteStatement	TraceEntriesSizeStmt;
	/**
	 * Counts the trace entries of one uid. getTraceEntriesSize binds the uid as a long.
	 */
	private static final String	TRACEENTRIES_SIZE_SMT	= "SELECT COUNT(*) FROM " + TABLE_TRACE_ENTRIES
																+ " where uid = ?";
	/**
	 * Public and not private. Other code binds its 11 parameters in the column order of the string
	 * below. The ismobile column is not part of this insert.
	 */
	public SQLiteStatement	TraceEntriesInsertStmt;

	private static final String	TRACEENTRIES_INSERT_STMT	= "insert into "
																		+ TABLE_TRACE_ENTRIES
																		+ "(uid,start,stop,startrxbytes,stoprxbytes,starttxbytes,stoptxbytes,type,usagetime,transfercounter,lasttransfer) values (?,?,?,?,?,?,?,?,?,?,?)";

	/**
	 * Public. Its 7 parameters follow the column list in TRACEAGGREGATIONS_INSERT_STMT.
	 */
	public SQLiteStatement	TraceAggregationsInsertStmt;

	private static final String	TRACEAGGREGATIONS_INSERT_STMT	= "insert into "
																		+ TABLE_TRACE_AGGREGATIONS
																		+ "(uid,timeperiodtype,timeperiodkey,rxbytesmobile,txbytesmobile,rxbyteswifi,txbyteswifi) values (?,?,?,?,?,?,?)";

	private SQLiteStatement	TraceSizeStmt;

	private SQLiteStatement	TraceInsertStmt;

	private SQLiteStatement	TracePackageNameStmt;

	private SQLiteStatement	TraceApplicationNameStmt;

	private SQLiteStatement	TraceFlagsStmt;

	private SQLiteStatement	TraceUidStmt;

	private static final String	TRACE_SIZE_STMT					= "SELECT COUNT(id) FROM " + TABLE_TRACE;

	/**
	 * SQLite matches column names case-insensitively, so PackageName and ApplicationName address
	 * the lowercase columns created in onCreate.
	 */
	private static final String	TRACE_INSERT_STMT				= "insert into "
																		+ TABLE_TRACE
																		+ "(uid, PackageName, ApplicationName, iFlags) values (?,?,?,?)";

	private static final String	TRACE_PACKAGE_NAME_STMT			= "SELECT PackageName FROM " + TABLE_TRACE
																		+ " where id = ?";

	private static final String	TRACE_APPLICATION_NAME_STMT		= "SELECT ApplicationName FROM " + TABLE_TRACE
																		+ " where id = ?";

	private static final String	TRACE_FLAGS_STMT				= "SELECT iFlags FROM " + TABLE_TRACE
																		+ " where id = ?";

	private static final String	TRACE_UID_STMT					= "SELECT uid FROM " + TABLE_TRACE + " where id = ?";

	/**
	 * The uid and flags are bound as strings, and SQLite stores them as numbers through the
	 * INTEGER column affinity. Returns the new row id, or -1 when binding or the insert fails.
	 */
	public long insertTrace(final int uid, final String packagename, final String applicationname,
			final boolean _isDebug, final boolean _isPackageNamevalid, final boolean _isApplicationNamevalid) {
		long rowID = -1;
		try {
			TraceInsertStmt.bindString(1, Integer.toString(uid));
			TraceInsertStmt.bindString(2, packagename);
			TraceInsertStmt.bindString(3, applicationname);
			// Bit 1 marks debug, bit 2 a valid package name and bit 4 a valid application name.
			// For example, debug plus a valid package name stores 3.
			int iFlags = 0;
			if (_isDebug) {
				iFlags |= 1;
			}
			if (_isPackageNamevalid) {
				iFlags |= 2;
			}
			if (_isApplicationNamevalid) {
				iFlags |= 4;
			}
			TraceInsertStmt.bindString(4, Integer.toString(iFlags));
			rowID = TraceInsertStmt.executeInsert();
		} catch (Exception e) {
			TMCoreMediator.getInstance().onException(e);
			LOG.stackTrace(TAG, e);
		}
		return rowID;
	}

	/**
	 * query for application and package name and flags of a trace row
	 * 
	 * @param id
	 *            trace row id
	 * @return application uid or -1 if not found
	 */
	public int getTraceEntries(AppTrace entry, final int id) {

		// Runs four single-value queries for the same row id and fills entry. For example, stored
		// flags 3 give isDebug true, isPackageNameValid true and isApplicationNameValid false.
		// Returns the stored uid. If there is no row, the first simpleQuery throws, -1 is returned
		// and entry stays untouched. A failure in a later query leaves entry partly filled.
		int rc = -1;
		try {
			final String sId = Integer.toString(id);
			TracePackageNameStmt.bindString(1, sId);
			final String sPckName = TracePackageNameStmt.simpleQueryForString();
			TraceApplicationNameStmt.bindString(1, sId);
			final String sAppName = TraceApplicationNameStmt.simpleQueryForString();
			entry.setAppAndPackageName(sPckName, sAppName);

			TraceFlagsStmt.bindString(1, sId);
			int iFlags = Integer.parseInt(TraceFlagsStmt.simpleQueryForString());
			entry.isDebug = (iFlags & 1) != 0;
			entry.isPackageNameValid = (iFlags & 2) != 0;
			entry.isApplicationNameValid = (iFlags & 4) != 0;

			TraceUidStmt.bindString(1, sId);
			rc = (int) TraceUidStmt.simpleQueryForLong();

		} catch (Exception e) {
			TMCoreMediator.getInstance().onException(e);
			LOG.stackTrace(TAG, e);
		}

		return rc;
	}

	/**
	 * query for trace size
	 * 
	 * @return trace size
	 */
	public int getTraceSize() {
		int rc = -1;
		try {
			// Counts all rows in Trace. Returns -1 if the query throws.
			final long result = TraceSizeStmt.simpleQueryForLong();
			rc = (int) result;
		} catch (Exception e) {
			TMCoreMediator.getInstance().onException(e);
			LOG.stackTrace(TAG, e);
		}
		return rc;
	}

	/**
	 * @return amount of trace entries of the uid or -1 on error
	 */
	public int getTraceEntriesSize(int _uid) {
		int rc = -1;
		try {
			// Returns the number of TraceEntries rows for this uid, or -1 when the query fails.
			TraceEntriesSizeStmt.bindLong(1, _uid);
			long result = TraceEntriesSizeStmt.simpleQueryForLong();
			rc = (int) result;
		} catch (Exception e) {
			TMCoreMediator.getInstance().onException(e);
			LOG.stackTrace(TAG, e);
		}
		return rc;
	}

	/**
	 * drops database tables
	 */
	private void dropAllTables() {
		try {
			// When the handle is missing or read-only, nothing is dropped and the call only logs.
			if (db != null && !db.isReadOnly()) {
				LOG.ii(TAG, "dropAllTables: start ...");
                
				db.execSQL("DROP TABLE IF EXISTS "+TABLE_TRACE);
				db.execSQL("DROP TABLE IF EXISTS "+TABLE_TRACE_ENTRIES);
				db.execSQL("DROP TABLE IF EXISTS "+TABLE_TRACE_AGGREGATIONS);
				db.execSQL("DROP TABLE IF EXISTS "+TABLE_SPEEDTEST);
				db.execSQL("DROP TABLE IF EXISTS "+TABLE_TX_MESSAGES);
				db.execSQL("DROP TABLE IF EXISTS "+TABLE_CONNECT_TEST);
				db.execSQL("DROP TABLE IF EXISTS "+TABLE_QOS);
				db.execSQL("DROP TABLE IF EXISTS "+TABLE_TOTALTRAFFIC);
				db.execSQL("DROP TABLE IF EXISTS"+TABLE_TRACE_APPS);

				LOG.ii(TAG, "... done");
			
			} else {
				LOG.ii(TAG, "dropAllTables: db is null or read only");
			}
		} catch (Exception e) {
			TMCoreMediator.getInstance().onException(e);
			LOG.stackTrace(TAG, e, "dropAllTables");
		}
	}

	/**
	 * deletes database entries
	 */
	public void deleteEntries() {
		try {
			if (db != null && !db.isReadOnly()) {
				// Clears only the three trace tables. Traffic, speed test, message, CDR and task
				// data stay.
				db.delete(TABLE_TRACE, null, null);
				db.delete(TABLE_TRACE_ENTRIES, null, null);
				db.delete(TABLE_TRACE_AGGREGATIONS, null, null);
			}
		} catch (Exception e) {
			TMCoreMediator.getInstance().onException(e);
			LOG.stackTrace(TAG, e, "deleteEntries");
		}
	}

	public void deleteTotalTraffic() {
		try {
			if (db != null && !db.isReadOnly()) {
				// Removes only the overall-total rows (iType 1). The location category rows 2 to 5
				// are kept.
				db.delete(TABLE_TOTALTRAFFIC, "iType = " + String.valueOf(TOTAL_TRAFFIC), null);
			}
		} catch (Exception e) {
			TMCoreMediator.getInstance().onException(e);
			LOG.stackTrace(TAG, e, "delete Total Traffic");
		}
	}
	
	public void deleteVoiceData() {
		try {
			if (db != null && !db.isReadOnly()) {
				// The same type list that getVoiceEntries reads: 0 to 13 except 3 and 4, which
				// deleteSMSData handles.
				db.delete(TABLE_CDR_STATISTICS,
						"iType = 0 or iType = 1 or iType = 2 or iType = 5 or iType = 11 or iType = 8" +
						" or iType = 6 or iType = 12 or iType = 9 or iType = 7 or iType = 13 or iType = 10",null);
			}
		} catch (Exception e) {
			TMCoreMediator.getInstance().onException(e);
			LOG.stackTrace(TAG, e, "delete Total Call");
		}
	}

	public void deleteSMSData() {
		try {
			if (db != null && !db.isReadOnly()) {
				db.delete(TABLE_CDR_STATISTICS,
						"iType = 3 or iType = 4",null);
			}
		} catch (Exception e) {
			TMCoreMediator.getInstance().onException(e);
			LOG.stackTrace(TAG, e, "delete Total SMS");
		}
	}
	
	public void deleteLocationTraffic() {
		try {
			if (db != null && !db.isReadOnly()) {
				// Removes the location categories 2 to 5 (spent-out, home, work and roaming) and
				// keeps the overall totals.
				db.delete(TABLE_TOTALTRAFFIC, "iType > 1 and iType < 6", null);
			}
		} catch (Exception e) {
			TMCoreMediator.getInstance().onException(e);
			LOG.stackTrace(TAG, e, "delete Total Traffic");
		}
	}

	/**
	 * removes all speedtest entries from database
	 */
	public void clearSpeedTest() {
		try {
			if (db != null && !db.isReadOnly()) {
				db.delete(TABLE_SPEEDTEST, null, null);
			}
		} catch (Exception e) {
			TMCoreMediator.getInstance().onException(e);
			LOG.stackTrace(TAG, e);
		}
	}

	private SQLiteStatement	setSpeedTestStmt;

	private SQLiteStatement countSpeedTestStmt;

	/**
	 * return icount of speedtests in DB
	 * @return count of speedtests
	 */
	private int getSpeedTestCount() {
		int rc = -1;
		try {
			// Returns the row count of Speedtest, or -1 on error. A result of -1 never triggers a
			// purge.
			long result = countSpeedTestStmt.simpleQueryForLong();
			rc = (int) result;
		} catch (Exception e) {
			TMCoreMediator.getInstance().onException(e);
			LOG.stackTrace(TAG, e);
		}
		return rc;
	}
	
	/**
	 * delete old speedtests to keep only a defined count of last speedtests
	 * speedtests will be deleted based on their id
	 * @return number of deleted rows
	 */
	private int purgeSpeedTests(){
		// The configured size is used only when it lies between 5 and 500; otherwise the limit is
		// 100. Purging starts once the table reaches the limit plus 10 rows, and it keeps the rows
		// with the highest ids. For example, a configured size of 50 waits until 60 rows exist and
		// then deletes 10 of them, so a delete runs at most once every ten inserts.
		int iCountRowsDeleted = 0;
		final int iSpeedTestLimitPurgeTo_DEFAULT = 100;
		final int iSpeedTestLimitStartPurge_DEFAULT = iSpeedTestLimitPurgeTo_DEFAULT + 10;
		int iSpeedTestLimitPurgeTo = iSpeedTestLimitPurgeTo_DEFAULT;
		int iSpeedTestLimitStartPurge = iSpeedTestLimitStartPurge_DEFAULT;
		try {
			int iCount = TMCoreMediator.getTMConfiguration().getSpeedTestDBSize();
			if((iCount < 5) || (iCount > 500)){
				iSpeedTestLimitPurgeTo = iSpeedTestLimitPurgeTo_DEFAULT;
				iSpeedTestLimitStartPurge = iSpeedTestLimitStartPurge_DEFAULT;
			}else{
				iSpeedTestLimitPurgeTo = iCount;
				iSpeedTestLimitStartPurge = iSpeedTestLimitPurgeTo + 10;
			}
			
			final int iSpeedtestCount = getSpeedTestCount();
			if ( iSpeedtestCount >= iSpeedTestLimitStartPurge){
				// Keeps the newest rows by id through a subquery with a bound LIMIT and deletes
				// everything else. Returns the number of rows removed.
				String sSql =  "id not in ( select id from " + TABLE_SPEEDTEST + " order by id " + "desc limit ? )";
				iCountRowsDeleted += db.delete(TABLE_SPEEDTEST, sSql, new String[] { String.valueOf(iSpeedTestLimitPurgeTo) });
				LOG.ii(TAG, "Deleted " + iCountRowsDeleted + " rows from table " + TABLE_SPEEDTEST + ".");
			}
		} catch (Exception e) {
			TMCoreMediator.getInstance().onException(e);
			LOG.stackTrace(TAG, e);
		}
		return iCountRowsDeleted;
	}

	/**
	 * saves speedtest to database
	 * 
	 * @param entry
	 *            speedtest entry
	 */
	public void saveSpeedTest(final SpeedtestEntry entry) {
		// The numeric values are bound as strings into INTEGER columns. bindString rejects null,
		// so a null network, website URL or network detail makes the insert fail and be reported.
		// purgeSpeedTests runs afterwards whether or not the insert worked.
		try {
			setSpeedTestStmt.bindString(1, String.valueOf(entry.getFilesize()));
			setSpeedTestStmt.bindString(2, String.valueOf(entry.getSpeed()));
			setSpeedTestStmt.bindString(3, entry.getNetwork());
			setSpeedTestStmt.bindLong(4, entry.getTime());
			setSpeedTestStmt.bindDouble(5, entry.getMin());
			setSpeedTestStmt.bindDouble(6, entry.getAvg());
			setSpeedTestStmt.bindDouble(7, entry.getMax());
			setSpeedTestStmt.bindDouble(8, entry.getStddev());
			setSpeedTestStmt.bindDouble(9, entry.getLongitude());
			setSpeedTestStmt.bindDouble(10, entry.getLatitude());
			setSpeedTestStmt.bindString(11, String.valueOf(entry.getFilesizeUpload()));
			setSpeedTestStmt.bindString(12, String.valueOf(entry.getSpeedUpload()));
			setSpeedTestStmt.bindString(13, entry.getWebsiteUrl());
			setSpeedTestStmt.bindString(14, String.valueOf(entry.getWebsiteSize()));
			setSpeedTestStmt.bindString(15, String.valueOf(entry.getWebsiteTime()));
			setSpeedTestStmt.bindString(16, String.valueOf(entry.getfbDL()));
			setSpeedTestStmt.bindString(17, String.valueOf(entry.getfbUL()));
			setSpeedTestStmt.bindString(18, String.valueOf(entry.getfbPing()));
			setSpeedTestStmt.bindString(19, entry.getNetworkDetail());

			setSpeedTestStmt.executeInsert();
		} catch (Exception e) {
			TMCoreMediator.getInstance().onException(e);
			LOG.stackTrace(TAG, e);
		}
		purgeSpeedTests();
	}
	
	private SQLiteStatement	TxMessagesSizeStmt;
	public int qTxMessagesGetSize() {
		int rc = -1;
		try {
			// Returns the number of queued tx messages, or -1 on error.
			long result = TxMessagesSizeStmt.simpleQueryForLong();
			rc = (int) result;
		} catch (Exception e) {
			TMCoreMediator.getInstance().onException(e);
			LOG.stackTrace(TAG, e);
		}
		
		return rc;
	}
	
	private SQLiteStatement TxMessagesInsertStmt;

	/**
	 * deletes a tx message
	 * 
	 * @param _iPrimaryKey
	 *            row id of the message
	 * @return true if no error occurred
	 */
	public boolean qTxMessagesDeleteRow(final int _iPrimaryKey){
		boolean rc = false;
		try {
			// Returns true even when no row had this id. false means only that the delete threw.
			db.delete(TABLE_TX_MESSAGES, "id="+_iPrimaryKey, null);
			rc = true;
		} catch (Exception e) {
			TMCoreMediator.getInstance().onException(e);
			LOG.stackTrace(TAG, e);
		}
		return rc;
	}
	
	/**
	 * updates the transmission flags of a tx message
	 * 
	 * @param _iPrimaryKey
	 *            row id of the message
	 * @param _txFlags
	 *            new flags
	 * @return true if no error occurred
	 */
	public boolean qTxMessagesSetTxFlags(final int _iPrimaryKey, final int _txFlags){
		boolean rc = false;
		try {
			ContentValues myUpdates = new ContentValues();
			myUpdates.put("iTxFlags", _txFlags);
			// Sets iTxFlags of the row with this id. As with the delete, true does not mean that a
			// row matched.
			db.update(TABLE_TX_MESSAGES, myUpdates, "id="+_iPrimaryKey , null);
			rc = true;
		} catch (Exception e) {
			TMCoreMediator.getInstance().onException(e);
			LOG.stackTrace(TAG, e);
		}
		return rc;
	}
	
	/**
	 * deletes tx messages created too far in the past or in the future
	 * 
	 * @param maxTimeDiffInMillis
	 *            allowed distance from now
	 * @return number of deleted rows or -1 on error
	 */
	public int qTxMessagesDeleteOutdated(final long maxTimeDiffInMillis){
		int rc = 0;
		try {
			// Keeps only messages whose dtCreated lies within maxTimeDiffInMillis of now. For
			// example, with a window of 86400000 ms, rows more than one day old and rows more than
			// one day in the future are both deleted. Rows exactly on a boundary are kept. The two
			// delete counts are added, and -1 is returned on error.
			final long dtNow = (new Date()).getTime();
			
			rc += db.delete(TABLE_TX_MESSAGES, "dtCreated < "+(dtNow - maxTimeDiffInMillis), null);
			rc += db.delete(TABLE_TX_MESSAGES, "dtCreated > "+(dtNow + maxTimeDiffInMillis), null);
			
		} catch (Exception e) {
			TMCoreMediator.getInstance().onException(e);
			rc = -1;
			LOG.stackTrace(TAG, e);
		}
		return rc;
	}
	
	/**
	 * reads the first tx message into the given data object
	 * 
	 * @return true if an entry was found
	 */
	public boolean qTxMessagesGetFirstEntry(TransmitThread.TxMessageData _data) {
		boolean boolEntryFound = false;
		String table = TABLE_TX_MESSAGES;
		String[] columns = null;
		String selection = null;
		String[] selectionArgs = null;
		String groupBy = null;
		String having = null;
		String orderBy = null;
		String limit = "1";
		
		// No orderBy is given, so the row returned is whichever one SQLite yields first.
		// Exceptions from the query are not caught here and reach the caller.
		Cursor cursor = dbQuery(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
		
		if (cursor.moveToFirst()) {
			// Columns are read by position in the onCreate order: id, dtCreated, iTxFlags,
			// iIdService, sMessageGzipped, iZone, iType.
			_data.iId = cursor.getInt(0);
			_data.dtCreated = cursor.getLong(1);
			_data.iTxFlags = cursor.getInt(2);
			_data.iIdService = cursor.getInt(3);
			_data.sMessage = cursor.getString(4);
			_data.iZone = cursor.getInt(5);
			_data.iType = cursor.getInt(6);
			
			boolEntryFound = true;
		}
		
		cursor.close();
		
		return boolEntryFound;
	}

	/**
	 * inserts a tx message
	 * 
	 * @return row id or -1 on error
	 */
	public long qTxMessagesInsertRow(TransmitThread.TxMessageData _data) {
		long rowID = -1;
		try {
			// All fields are bound as strings. A null message makes bindString throw, and the
			// method then returns -1.
			TxMessagesInsertStmt.bindString(1, Long.toString(_data.dtCreated));
			TxMessagesInsertStmt.bindString(2, Integer.toString(_data.iTxFlags));
			TxMessagesInsertStmt.bindString(3, Integer.toString(_data.iIdService));
			TxMessagesInsertStmt.bindString(4, _data.sMessage);
			TxMessagesInsertStmt.bindString(5, Integer.toString(_data.iZone));
			TxMessagesInsertStmt.bindString(6, Integer.toString(_data.iType));
			
			rowID = TxMessagesInsertStmt.executeInsert();
		} catch (Exception e) {
			TMCoreMediator.getInstance().onException(e);
			LOG.stackTrace(TAG, e);
		}
		return rowID;
	}

	/**
	 * loads speedtests from database
	 * 
	 * @param nStartIndex
	 * @return speedtestEntries
	 */
	public SpeedtestEntry[] getSpeedtestEntries(final int nStartIndex) {
		SpeedtestEntry[] entries = new SpeedtestEntry[0];

		Cursor cursor = null;
		String strSelection = null; 
		// A positive nStartIndex restricts the result to rows with a larger id. Zero or a negative
		// value loads every speed test.
		if(nStartIndex > 0){
			strSelection="id > " + String.valueOf(nStartIndex);
		}
		try {
			cursor = dbQuery(TABLE_SPEEDTEST, null, strSelection, null, null, null, null, null);

			final int count = cursor.getCount();

			if (count > 0) {
				entries = new SpeedtestEntry[count];
				cursor.moveToFirst();

				// load cursor
				int row = count-1;
				// Column 0 (id) is skipped. The array is filled from its last slot backwards, so
				// it holds the rows in reverse cursor order. For example, cursor rows with ids 5,
				// 6 and 7 give [7, 6, 5]. An empty result or an error returns an empty array.
				do {
					SpeedtestEntry entry = new SpeedtestEntry();
					entry.setFilesize(cursor.getInt(1));
					entry.setSpeed(cursor.getInt(2));
					entry.setNetwork(cursor.getString(3));
					entry.setTime(cursor.getLong(4));
					entry.setMin(cursor.getDouble(5));
					entry.setAvg(cursor.getDouble(6));
					entry.setMax(cursor.getDouble(7));
					entry.setStddev(cursor.getDouble(8));
					entry.setLongitude(cursor.getDouble(9));
					entry.setLatitude(cursor.getDouble(10));
					entry.setFilesizeUpload(cursor.getInt(11));
					entry.setSpeedUpload(cursor.getInt(12));
					entry.setWebsiteUrl(cursor.getString(13));
					entry.setWebsiteSize(cursor.getInt(14));
					entry.setWebsiteTime(cursor.getInt(15));
					entry.setfbDL(cursor.getInt(16));
					entry.setfbUL(cursor.getInt(17));
					entry.setfbPing(cursor.getInt(18));
					entry.setNetworkDetail(cursor.getString(19));
					
					entries[row--] = entry;
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			TMCoreMediator.getInstance().onException(e);
			LOG.stackTrace(TAG, e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return entries;
	}
	
	
	/**
	 * loads sms from database
	 * 
	 * @return smsEntries
	 */
	public CDRData[] getSMSEntries() {
		CDRData[] entries = new CDRData[0];

		Cursor cursor = null;
		try {
			// Types 3 and 4 are the SMS rows, the same set that deleteSMSData removes. As with
			// speed tests, the result array is filled in reverse cursor order.
			cursor = dbQuery(TABLE_CDR_STATISTICS, null,"iType = 3 or iType = 4" , null, null, null, null, null);

			final int count = cursor.getCount();

			if (count > 0) {
				entries = new CDRData[count];
				cursor.moveToFirst();

				// load cursor
				int row = count-1;
				do {
					CDRData entry = new CDRData();
					
					entry.setTs(cursor.getLong(0));
					entry.setType(cursor.getInt(1));
					entry.setDir(cursor.getInt(2));
					entry.setValue(cursor.getInt(3));
					
					entries[row--] = entry;
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			TMCoreMediator.getInstance().onException(e);
			LOG.stackTrace(TAG, e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return entries;
	}
	
	
	/**
	 * loads voicecalls from database
	 * 
	 * @return voiceEntries
	 */
	public CDRData[] getVoiceEntries() {
		CDRData[] entries = new CDRData[0];

		Cursor cursor = null;
		try {
			// Reads the voice types: every type from 0 to 13 except the SMS types 3 and 4. The
			// result is returned in reverse cursor order.
			cursor = dbQuery(TABLE_CDR_STATISTICS,
					null,
					"iType = 0 or iType = 1 or iType = 2 or iType = 5 or iType = 11 or iType = 8" +
					" or iType = 6 or iType = 12 or iType = 9 or iType = 7 or iType = 13 or iType = 10",null, null, null, null, null);

			final int count = cursor.getCount();

			if (count > 0) {
				entries = new CDRData[count];
				cursor.moveToFirst();

				// load cursor
				int row = count-1;
				do {
					CDRData entry = new CDRData();
					
					entry.setTs(cursor.getLong(0));
					entry.setType(cursor.getInt(1));
					entry.setDir(cursor.getInt(2));
					entry.setValue(cursor.getInt(3));
					
					entries[row--] = entry;
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			TMCoreMediator.getInstance().onException(e);
			LOG.stackTrace(TAG, e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return entries;
	}
	
	/**
	 * loads QOS from database
	 */
	public void getQOS(final TreeMap<Integer,QOS_Entry> _qos_perday){
		// Adds to the caller's map without clearing it, keyed by dtDay (column 1). A day that is
		// already present is replaced. Columns 2 to 5 hold the in-service, out-of-service,
		// emergency-only and power-off seconds.
		Cursor cursor = null;
		try {
			cursor = dbQuery(TABLE_QOS,null, null, null,null, null, null, null);
			final int count = cursor.getCount();
			if (count > 0) {
				cursor.moveToFirst();

				// load cursor
				do {
					QOS_Entry entry = new QOS_Entry();
					entry.setIn_service_sec(cursor.getInt(2));
					entry.setOutof_service_sec(cursor.getInt(3));
					entry.setEmergency_only_sec(cursor.getInt(4));
					entry.setPowerOff_sec(cursor.getInt(5));
					Integer day = cursor.getInt(1);
					_qos_perday.put(day,entry);
				}while (cursor.moveToNext());
			}

		} catch (Exception e) {
			TMCoreMediator.getInstance().onException(e);
			LOG.stackTrace(TAG, e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
	
	/**
	 *  save QOS into database
	 */
	private SQLiteStatement insertQOSStmt;
	/**
	 * A null map leaves the table untouched. Otherwise all QOS rows are deleted and the map is
	 * written back one row at a time, without a transaction. A failing row is reported and
	 * skipped, while the delete itself is not guarded by the try.
	 */
	public void saveQOS(TreeMap <Integer,QOS_Entry> _qos_perday){
		if (_qos_perday != null){
			db.delete(TABLE_QOS, null, null);
			Set<Map.Entry<Integer, QOS_Entry>> entrySet = _qos_perday.entrySet();
			for (Iterator<Map.Entry<Integer, QOS_Entry>> iterator = entrySet.iterator(); iterator.hasNext();){
				Map.Entry<Integer, QOS_Entry> entry = iterator.next();
				QOS_Entry qosEntry = entry.getValue();
				try{
					insertQOSStmt.bindLong(1, entry.getKey());
					insertQOSStmt.bindLong(2, qosEntry.getIn_service_sec());
					insertQOSStmt.bindLong(3, qosEntry.getOutof_service_sec());
					insertQOSStmt.bindLong(4, qosEntry.getEmergency_only_sec());
					insertQOSStmt.bindLong(5, qosEntry.getPowerOff_sec());
					insertQOSStmt.execute();
				}catch(Exception e){
					TMCoreMediator.getInstance().onException(e);
					LOG.stackTrace(TAG, e);
				}
			}	
		}
	}
	
	/**
	 *  read past Total Traffic 
	 */
	public void getTotalTraffic(final TreeMap<Integer,Traffic_Entry> _totaltraffic_perday){
		Cursor cursor = null;
		Integer day = 0;
		try {
			// Reads only the overall-total rows (iType 1) into the caller's map, keyed by iDay.
			// Existing keys are overwritten and the map is never cleared.
			cursor = dbQuery(TABLE_TOTALTRAFFIC,null, "iType = 1", null,null, null, null, null);
			final int count = cursor.getCount();
			
			if (count > 0) {

				cursor.moveToFirst();
				// load cursor
				do {

					day = cursor.getInt(0);

					Traffic_Entry entry = new Traffic_Entry();
					entry.mobileRxBytes = cursor.getLong(1);
					entry.mobileTxBytes = cursor.getLong(2);
					entry.wifiRxBytes = cursor.getLong(3);
					entry.wifiTxBytes = cursor.getLong(4);
					
					_totaltraffic_perday.put(day,entry);
				}while (cursor.moveToNext());
			}

		} catch (Exception e) {
			TMCoreMediator.getInstance().onException(e);
			LOG.stackTrace(TAG, e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
	
	/**
	 *  saves Total Traffic into database
	 */
	private SQLiteStatement insertTotalTraffic;
	/**
	 * Replaces all stored iType 1 rows with the map's contents. Each map key appears once, so the
	 * (iDay, iType) primary key cannot clash. The day is bound as a string and stored numerically
	 * by SQLite. A null map changes nothing.
	 */
	public void saveTotalTraffic(final TreeMap <Integer,Traffic_Entry> _totaltraffic_perday){
		if ( _totaltraffic_perday != null ){
			db.delete(TABLE_TOTALTRAFFIC, "iType = " + String.valueOf(TOTAL_TRAFFIC), null);
			Set<Map.Entry<Integer, Traffic_Entry>> entrySet = _totaltraffic_perday.entrySet();
			for (Iterator<Map.Entry<Integer, Traffic_Entry>> iterator = entrySet.iterator(); iterator.hasNext();){
				Map.Entry<Integer, Traffic_Entry> entry = iterator.next();
				Traffic_Entry Totalentry = entry.getValue();
				try{
					insertTotalTraffic.bindString(1, entry.getKey().toString());
					insertTotalTraffic.bindLong(2, Totalentry.mobileRxBytes);
					insertTotalTraffic.bindLong(3, Totalentry.mobileTxBytes);
					insertTotalTraffic.bindLong(4, Totalentry.wifiRxBytes);
					insertTotalTraffic.bindLong(5, Totalentry.wifiTxBytes);
					insertTotalTraffic.bindLong(6, TOTAL_TRAFFIC);
					insertTotalTraffic.execute();
				}catch(Exception e){
					TMCoreMediator.getInstance().onException(e);
					LOG.stackTrace(TAG, e);
				}
			}	
		}
	}
	
	/**
	 *  read AppTraffic Entries 
	 */
	public void getAppTraffic(final ArrayList<AppTraffic_Entry> _apptraffic_perday){
		// Appends one entry per row to the caller's list without clearing it. Column 0 (id) is
		// skipped.
		Cursor cursor = null;
		Integer day = 0;
		try {
			cursor = dbQuery(TABLE_TRACE_APPS,null, null, null,null, null, null, null);
			final int count = cursor.getCount();
			
			if (count > 0) {

				cursor.moveToFirst();
				// load cursor
				do {

					AppTraffic_Entry entry = new AppTraffic_Entry();
					entry.day = cursor.getInt(1);
					entry.pkgName = cursor.getString(2);
					entry.mobileTotalBytes = cursor.getLong(3);
					entry.wifiTotalBytes = cursor.getLong(4);
					
					_apptraffic_perday.add(entry);
					
				}while (cursor.moveToNext());
			}

		} catch (Exception e) {
			TMCoreMediator.getInstance().onException(e);
			LOG.stackTrace(TAG, e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
	
	/**
	 *  saves AppTraffic into database
	 */
	private SQLiteStatement insertAppTraffic;
	public void saveAppTraffic(final ArrayList <AppTraffic_Entry> _apptraffic_perday){
	
		// Every app traffic row is deleted first, so the list passed in becomes the whole table
		// content. Rows that fail to insert are reported and left out.
		db.delete(TABLE_TRACE_APPS, null,null);
		
		for (Iterator<AppTraffic_Entry> iterator = _apptraffic_perday.iterator(); iterator.hasNext();){
			AppTraffic_Entry Appentry = iterator.next();
			try{
				
				insertAppTraffic.bindString(1, Integer.toString(Appentry.day));
				insertAppTraffic.bindString(2, Appentry.pkgName);
				insertAppTraffic.bindLong(3, Appentry.mobileTotalBytes);
				insertAppTraffic.bindLong(4, Appentry.wifiTotalBytes);
				insertAppTraffic.execute();
				}catch(Exception e){
				LOG.stackTrace(TAG, e);
				TMCoreMediator.getInstance().onException(e);
				}
			}	
	}
	 
	/**
	 * Delete all entries from TraceApps deleting its content
	 */
	
	public void clearAppTraffic() {
		try {
			if (db != null && !db.isReadOnly()) {
				db.delete(TABLE_TRACE_APPS, null, null);
			}
		} catch (Exception e) {
			TMCoreMediator.getInstance().onException(e);
			LOG.stackTrace(TAG, e);
		}
	}

	
	/**
	 *  read past location traffic 
	 */
	public void getLocationTraffic(final TreeMap<Integer,Traffic_Entry> _traffic_perday , int _Type ){
		Cursor cursor = null;
		Integer day = 0;
		String where_clause=""; 

		// Caller types 0 to 3 map to the stored categories 2 to 5. For example, 1 selects
		// HOME_TRAFFIC, giving "iType = 3". Any other value returns without touching the map.
		switch (_Type) {
		case 0: where_clause = "iType = " +  String.valueOf(SPENTOUT_TRAFFIC);
		break;
		case 1: where_clause = "iType = " +  String.valueOf(HOME_TRAFFIC);
		break;
		case 2: where_clause = "iType = " +  String.valueOf(WORK_TRAFFIC);
		break;
		case 3: where_clause = "iType = " +  String.valueOf(ROAMING_TRAFFIC);
		break;
		default:return;
		}
		try {
			cursor = dbQuery(TABLE_TOTALTRAFFIC,null, where_clause , null,null, null, null, null);
			final int count = cursor.getCount();
			
			if (count > 0) {

				cursor.moveToFirst();
				// load cursor
				do {
					day = cursor.getInt(0);
					Traffic_Entry entry = new Traffic_Entry();
					entry.mobileRxBytes = cursor.getLong(1);
					entry.mobileTxBytes = cursor.getLong(2);
					entry.wifiRxBytes = cursor.getLong(3);
					entry.wifiTxBytes = cursor.getLong(4);
					
					_traffic_perday.put(day,entry);
				}while (cursor.moveToNext());
			}

		} catch (Exception e) {
			TMCoreMediator.getInstance().onException(e);
			LOG.stackTrace(TAG, e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
	
	/**
	 *  saves location traffic into database
	 */
	
	public void saveLocationTraffic(final TreeMap <Integer,Traffic_Entry> _traffic_perday , final int _Type ){
		if ( _traffic_perday != null ){
			String where_clause = "";
			int dbType = 0;

			// Uses the same 0 to 3 mapping as getLocationTraffic. An unknown type returns before
			// anything is deleted.
			switch (_Type) {
			case 0:where_clause = "iType = " +  String.valueOf(SPENTOUT_TRAFFIC);dbType = SPENTOUT_TRAFFIC;
			break;
			case 1: where_clause = "iType = " + String.valueOf(HOME_TRAFFIC); dbType = HOME_TRAFFIC;
			break;
			case 2: where_clause = "iType = " + String.valueOf(WORK_TRAFFIC); dbType = WORK_TRAFFIC;
			break;
			case 3: where_clause = "iType = " + String.valueOf(ROAMING_TRAFFIC); dbType = ROAMING_TRAFFIC;
			break;
			default: return;
			}

			// The delete runs before and outside the transaction below. Only the inserts are
			// grouped together.
			db.delete(TABLE_TOTALTRAFFIC, where_clause, null);
			Set<Map.Entry<Integer, Traffic_Entry>> entrySet = _traffic_perday.entrySet();
			Iterator<Map.Entry<Integer, Traffic_Entry>> iterator = entrySet.iterator();

			try	{
				db.beginTransaction();
				
				while (iterator.hasNext()){
					Map.Entry<Integer, Traffic_Entry> entry = iterator.next();
					Traffic_Entry Totalentry = entry.getValue();

					// A failing row is caught inside the loop, so the transaction is still marked
					// successful and the other rows are committed.
					try{
						insertTotalTraffic.bindString(1, entry.getKey().toString());
						insertTotalTraffic.bindLong(2, Totalentry.mobileRxBytes);
						insertTotalTraffic.bindLong(3, Totalentry.mobileTxBytes);
						insertTotalTraffic.bindLong(4, Totalentry.wifiRxBytes);
						insertTotalTraffic.bindLong(5, Totalentry.wifiTxBytes);
						insertTotalTraffic.bindLong(6, dbType);
						insertTotalTraffic.execute();
					}catch(Exception e){
						TMCoreMediator.getInstance().onException(e);
						LOG.stackTrace(TAG, e);
					}
				}	
				db.setTransactionSuccessful();
			} catch (Exception e) {
				TMCoreMediator.getInstance().onException(e);
				LOG.stackTrace(TAG, e);
			} finally {
				db.endTransaction();
			}
		}
	}
	
	//*****************************************************************************
	// database-functions regarding connection setups
	//*****************************************************************************
	
	private SQLiteStatement insertConnSetupStmt;
	public void saveConnSetup (final ConnectionSetup conn){
		try{
			
			// The cell is stored as its toString text. A null network operator makes bindString
			// throw, and that setup is then reported and not stored.
			insertConnSetupStmt.bindLong(1, conn.getTs());
			insertConnSetupStmt.bindString(2, conn.getNetworkOperator());
			insertConnSetupStmt.bindLong(3, conn.getNetworkType());
			insertConnSetupStmt.bindString(4, conn.getCell().toString());
			insertConnSetupStmt.bindLong(5, conn.getGeoLocation());
			insertConnSetupStmt.bindLong(6, conn.getSignalStrength());
			insertConnSetupStmt.bindLong(7, conn.getDelay());
			insertConnSetupStmt.executeInsert();
		}catch(Exception e){
			TMCoreMediator.getInstance().onException(e);
			LOG.stackTrace(TAG, e);
		}
	}

	public List<ConnectionSetup> getConnSetupsFailed(final long fromTs) {
		final List<ConnectionSetup> setups = new ArrayList<ConnectionSetup>();
		Cursor cursor = null;
		try {
			// A failed setup is one with a negative iDelay, and only rows strictly after fromTs
			// count. The columns are then read by position in the onCreate order.
			final String query = "select * from " + TABLE_CONNECT_TEST
					+ " where dtTs > " + fromTs + " AND iDelay < 0";

			cursor = db.rawQuery(query, null);
			int count = cursor.getCount();

			if (count > 0 && cursor.moveToFirst()) {

				do {
					final ConnectionSetup setup = new ConnectionSetup();

					final long ts = cursor.getLong(1); //dtTs
					final String nwOp = cursor.getString(2); //sNwOp
					final int nwType = cursor.getInt(3); //iNwType
					final String cell = cursor.getString(4); //sCell
					final long loc = cursor.getLong(5); //iLoc
					final int sign = cursor.getInt(6); //iSignal
					final int delay = cursor.getInt(7); //iDelay

					setup.setTs(ts);
					setup.setNetworkOperator(nwOp);
					setup.setNetworkType(nwType);
					setup.setGeoLocation(loc);
					setup.setSignalStrength(sign);
					setup.setDelay(delay);
					
					setups.add(setup);
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			TMCoreMediator.getInstance().onException(e);
			LOG.stackTrace(TAG, e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return setups;
	}
	
	public int getNumOfConnSetupFailed (final long fromTs){
		long failed = 0;
		try {
			final String query = "select count(*) from " + TABLE_CONNECT_TEST + " where dtTs > ? AND iDelay < ?";
			// Compiles a fresh statement for each call and closes it afterwards. count(*) always
			// yields one row, and SQLiteDoneException, which means no row, is mapped to 0.
			final SQLiteStatement stmt = db.compileStatement(query);
			stmt.bindLong(1, fromTs);
			stmt.bindLong(2, 0);

			failed = stmt.simpleQueryForLong();

			stmt.close();
		} catch (SQLiteDoneException e) {
			failed = 0;
		} catch (Exception e) {
			TMCoreMediator.getInstance().onException(e);
			LOG.stackTrace(TAG, e);
		}
		return (int)failed;
	}
	
	public int getNumOfConnSetups (final long fromTs){
		long count = 0;
		try {
			// Counts all setups strictly after fromTs, whatever their delay. Returns 0 when the
			// query fails.
			final String query = "select count(*) from " + TABLE_CONNECT_TEST + " where dtTs > ?";
			final SQLiteStatement stmt = db.compileStatement(query);
			stmt.bindLong(1, fromTs);

			count = stmt.simpleQueryForLong();

			stmt.close();
		} catch (SQLiteDoneException e) {
			count = 0;
		} catch (Exception e) {
			TMCoreMediator.getInstance().onException(e);
			LOG.stackTrace(TAG, e);
		}
		return (int)count;
	}
	
	/**
	 * Remove connection setups from db that older then he give number of days
	 * 
	 * @param days
	 *            age in days the entries should be
	 * @return number of entries deleted
	 */
	public int removeConnSetups(final int days) {
		int iCount = 0;
		try {
			// The cutoff is the start of the current local day. It is computed as now plus the
			// time zone offset, rounded down to a whole multiple of 86400000 ms, then moved back
			// days times 86400000 ms. For example, days = 0 removes everything before that
			// boundary. The string argument is compared as a number because the LONG column has
			// numeric affinity.
			long dayTs = System.currentTimeMillis();
			TimeZone tz = TimeZone.getDefault();
			int offset = tz.getOffset(dayTs);
			dayTs = dayTs + offset;
			dayTs = dayTs - (dayTs % 86400000L);
			// days is widened to long before the multiplication, so large day counts do not
			// overflow int.
			dayTs -= days * 86400000L;
			iCount += db.delete(TABLE_CONNECT_TEST, "dtTs < ? ",
					new String[] { String.valueOf(dayTs) });
		} catch (Exception e) {
			TMCoreMediator.getInstance().onException(e);
			iCount = -1;
			LOG.stackTrace(TAG, e);
		}
		return iCount;
	}
	
	public void insertCDR(CDRData[] cdrs){
		// A null or empty array is ignored. Each CDR with a value of zero or less is skipped, so
		// only positive counts are stored.
		if(cdrs == null || cdrs.length == 0){
			return;
		}
		
		for(final CDRData cdr:cdrs){
			if(cdr.getValue() > 0){
				insertCDR(cdr);
			}
		}
	}
	
	public int updateCDR(CDRData cdr){
		final ContentValues values = new ContentValues(1);
		// Overwrites iValue of the row with the same (dtTs, iType, iDir) key and returns how many
		// rows changed: 0 or 1, given the primary key. Exceptions are not caught here.
		values.put("iValue", (long) cdr.getValue());
		final String where = "dtTs = ? AND iType = ? AND iDir = ?";
		final String [] whereArgs = new String[] { String.valueOf(cdr.getTs()), String.valueOf(cdr.getType()), String.valueOf(cdr.getDir()) };
		final int count = db.update(TABLE_CDR_STATISTICS, values, where, whereArgs);
		return count;
	}
	
	public void insertCDR(CDRData cdr){
		// Updates first and inserts only when no row matched, so a repeated key replaces the value
		// instead of adding to it. For example, storing 3 and then 5 for the same key leaves 5.
		final int count = updateCDR(cdr);
		if(count > 0){
			return;
		}

		final ContentValues values = new ContentValues(4);
		values.put("dtTs", cdr.getTs());
		values.put("iType", cdr.getType());
		values.put("iDir", cdr.getDir());
		values.put("iValue", cdr.getValue());
		try {
			db.insert(TABLE_CDR_STATISTICS, null, values);
		} catch (Exception e) {
			TMCoreMediator.getInstance().onException(e);
			LOG.stackTrace(TAG, e);
		}
		
	}
	
	public int getCDRValue(long fromTs, long toTs, int[] types, int dir) {
		int value = 0;
		SQLiteStatement stmt = null;
		try {
			// Adds one "iType = ?" placeholder per type. For example, types {0, 1, 2} end with "(
			// iType = ? OR iType = ? OR iType = ?)". The time range is [fromTs, toTs), and only
			// the given direction is summed. An empty types array makes types[0] throw, which is
			// reported, and 0 is returned.
			String query = "select sum(iValue) from " + TABLE_CDR_STATISTICS + " where dtTs >= ? AND dtTs < ? AND iDir = ? AND ( iType = ?";
			
			if(types.length > 1){
				for(int i = 1; i < types.length; i++){
					query += " OR iType = ?";
				}
			}
			
			query += ")";
			stmt = db.compileStatement(query);
			stmt.bindLong(1, fromTs);
			stmt.bindLong(2, toTs);
			stmt.bindLong(3, dir);
			stmt.bindLong(4, types[0]);
			
			if(types.length > 1){
				for(int i = 1; i < types.length; i++){
					// Parameters 1 to 3 hold the range and direction, so type i goes to parameter
					// 4 + i. For three types, the indices are 4, 5 and 6.
					stmt.bindLong(4+i, types[i]);
				}
			}

			value = (int) stmt.simpleQueryForLong();
		} catch (Exception e) {
			TMCoreMediator.getInstance().onException(e);
			LOG.stackTrace(TAG, e);
		} finally {
			if (stmt != null) {
				stmt.close();
			}
		}
		return value;
	}
	
	public CDRData[] getCDRValues(long fromTs, long toTs, int[] types) {
		CDRData[] values = new CDRData[0];
		StringBuilder sbTypes = new StringBuilder();
		for(int type:types){
			sbTypes.append(type);
			sbTypes.append(",");
		}
		
		//delete last ","
		int len = sbTypes.length();
		if(len > 1){
			sbTypes.setLength(len-1);
		}
		
		String inclause = sbTypes.toString();
		
		Cursor cursor = null;
		try {
			// Returns rows in cursor order, unlike getSMSEntries, and does not filter by
			// direction. The range is [fromTs, toTs).
			String query = "SELECT * FROM CdrStatistics WHERE dtTs >= " + fromTs + " AND dtTs < " + toTs + " AND iType IN  (" + inclause + ")";
			cursor = db.rawQuery(query, null);
			
			final int count = cursor.getCount();
			
			if (count > 0 && cursor.moveToFirst()) {
				values = new CDRData[count];
				int idx  = 0;
				do {
					final long ts = cursor.getLong(0); //dtTs
					final int type = cursor.getInt(1); //iType
					final int dir = cursor.getInt(2); //iDir
					final int value = cursor.getInt(3); //iValue

					values[idx] = new CDRData(ts, type, dir, value);
					
					idx++;
				} while (cursor.moveToNext());
				
			}
		} catch (Exception e) {
			TMCoreMediator.getInstance().onException(e);
			LOG.stackTrace(TAG, e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		return values;
	}
	
	public long getLastCDRTs(long fromTs, int[] types) {
		long ts = 0;
		StringBuilder sb = new StringBuilder();
		for (int type : types) {
			sb.append(type);
			sb.append(",");
		}
		int len = sb.length();
		if (len > 1) {
			sb.setLength(len - 1);
		}
		String types2 = sb.toString();
		
		try {
			// the type list consists of integers only, so it is placed into the IN clause directly
			String query = "select max(dtTs) from " + TABLE_CDR_STATISTICS + " where dtTs > ? AND  iType IN (" + types2 + ")";
			SQLiteStatement stmt = db.compileStatement(query);
			stmt.bindLong(1, fromTs);
			ts = stmt.simpleQueryForLong();
			stmt.close();
		} catch (Exception e) {
			TMCoreMediator.getInstance().onException(e);
			LOG.stackTrace(TAG, e);
		}
		return ts;
	}
	
	public int removeCDRs(int days){
		int iCount = 0;
		try {
			// Uses the same local-day cutoff as removeConnSetups and deletes CDR rows before it.
			// Returns the number of rows deleted, or -1 on error.
			long dayTs = System.currentTimeMillis();
			TimeZone tz = TimeZone.getDefault();
			int offset = tz.getOffset(dayTs);
			dayTs = dayTs + offset;
			dayTs = dayTs - (dayTs % 86400000L);
			dayTs -= days * 86400000L;
			iCount += db.delete(TABLE_CDR_STATISTICS, "dtTs < ? ",new String[] { String.valueOf(dayTs) });
		} catch (Exception e) {
			TMCoreMediator.getInstance().onException(e);
			iCount = -1;
			LOG.stackTrace(TAG, e);
		}
		return iCount;
		
	}
	
	public TMScheduledTask[] getTasks(final long from, final long to){
		TMScheduledTask[] values = new TMScheduledTask[0];
		Cursor cursor = null;
		try {
			// Selects the tasks whose [dtStart, dtEnd] overlaps [from, to). For example, a task
			// from 10 to 20 matches a query from 15 to 30, and also one from 20 to 30, because
			// dtEnd >= from. It does not match a query from 0 to 10, because dtStart must be below
			// to.
			String sqlQuery = "SELECT * FROM " + TABLE_SCHEDULE + " WHERE dtEnd >= " + from + " AND dtStart < " + to;

			cursor = db.rawQuery(sqlQuery, null);

			final int count = cursor.getCount();

			if (count > 0 && cursor.moveToFirst()) {
				values = new TMScheduledTask[count];
				int idx  = 0;
				do {
					// task data is stored base64 encoded and scrambled
					final String base64Data = cursor.getString(6);
					// sData (column 6) is Base64-decoded, and the bytes are passed in place
					// through Tools.scrambleTable64 with the constant shown. The result is read as
					// JSON with the platform default charset. If any row throws, the loop stops,
					// and the array is returned with its remaining slots null.
					byte[] data = Base64.decode(base64Data.getBytes(), Base64.NO_WRAP);
					Tools.scrambleTable64(data, 0, data.length, -8526607216885045059L);
					String dataString = new String(data);
					JSONObject json = new JSONObject(dataString);
					values[idx] = new TMScheduledTask(json);
					
					idx++;
				} while (cursor.moveToNext());
				
			}
			
		} catch (Exception e) {
			TMCoreMediator.getInstance().onException(e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		return values;
	}

	public void removeTask(String identifier) {
		try {
			// Deletes every task row that carries this identifier.
			db.delete(TABLE_SCHEDULE, "sIdentifier = ?", new String[] { identifier });
		} catch (Exception e) {
			TMCoreMediator.getInstance().onException(e);
		}
	}
	
	/**
	 * Works as an upsert keyed by identifier: it updates the matching rows, and inserts only if
	 * none changed or the update threw. data is stored as given, so it must already be in the
	 * encoded form that getTasks decodes.
	 */
	public void insertTask(String type, String name, String identifier, long start, long end, String data){
		final ContentValues values = new ContentValues(6);
		values.put("sType", type);
		values.put("sName", name);
		values.put("sIdentifier", identifier);
		values.put("dtStart", start);
		values.put("dtEnd", end);
		values.put("sData", data);
		int updated = 0;
		try {
			updated = updateTask(identifier, values);
		} catch (Exception e) {
			TMCoreMediator.getInstance().onException(e);
		}
		if(updated <= 0){
			try {
				db.insert(TABLE_SCHEDULE, null, values);
			} catch (Exception e) {
				TMCoreMediator.getInstance().onException(e);
			}
		}
	}
	
	
	public int updateTask(String identifier, ContentValues values) {
		// Updates every row with this identifier and returns the count. Exceptions are not caught
		// here.
		final int count = db.update(TABLE_SCHEDULE, values, "sIdentifier = ?", new String[] { identifier });
		return count;
	}
	
	/**
	 * 
	 * @param untilTs
	 *            tasks ending before this timestamp are removed
	 * @return number of entries deleted
	 */
	public int removeTasks(long untilTs) {
		int iCount = 0;
		try {
			// Removes tasks whose dtEnd is strictly before untilTs. Returns the number of rows
			// removed, or 0 when the delete throws.
			iCount += db.delete(TABLE_SCHEDULE, "dtEnd < ? ", new String[] { String.valueOf(untilTs) });
		} catch (Exception e) {
			TMCoreMediator.getInstance().onException(e);
		}
		return iCount;
	}
}
