/*
 * Content provider for tests that records SMS and calls in an in-memory SQLite database. It
 * answers the app's queries with plain SQL built from the caller's projection, selection and sort
 * order. install registers one instance per authority, so the SMS and call-log authorities each
 * own a separate database. The static sms and call helpers insert rows through the application's
 * ContentResolver, as the phone would.
 */
package com.tm.monitoring;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CallLog;
import android.text.TextUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The phone's SMS store (content://sms) and call log (content://call_log/calls), which Robolectric
 * does not have: one SQL table each, queried with the selection as the platform's providers do
 * (wrapped in parentheses).
 */
public class PhoneStore extends ContentProvider {

	public static final Uri SMS = Uri.parse("content://sms");

	/**
	 * Created in onCreate. Each provider instance has its own database, so rows inserted under one
	 * authority are never seen under the other.
	 */
	private SQLiteDatabase db;

	/** puts the SMS store and the call log into the device */
	public static void install() {
		// Must run before sms or call, or the resolver has no provider for their URIs.
		Robolectric.buildContentProvider(PhoneStore.class).create("sms");
		Robolectric.buildContentProvider(PhoneStore.class).create(CallLog.AUTHORITY);
	}

	/** an SMS as the messaging app stores it: type 1 received, 2 sent, 5 failed */
	public static void sms(int type, long date, String body) {
		ContentValues values = new ContentValues();
		values.put("type", type);
		values.put("date", date);
		values.put("body", body);
		values.put("error_code", 0);
		RuntimeEnvironment.getApplication().getContentResolver().insert(SMS, values);
	}

	/** a call as the phone app logs it (CallLog.Calls types) */
	public static void call(int type, long date, long durationSec, String number) {
		ContentValues values = new ContentValues();
		values.put(CallLog.Calls.TYPE, type);
		values.put(CallLog.Calls.DATE, date);
		values.put(CallLog.Calls.DURATION, durationSec);
		values.put(CallLog.Calls.NUMBER, number);
		RuntimeEnvironment.getApplication().getContentResolver().insert(CallLog.Calls.CONTENT_URI, values);
	}

	@Override
	public boolean onCreate() {
		// A null path gives an in-memory database that lives as long as this instance. Both tables
		// are created, though each instance uses only one.
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY, type INTEGER, date INTEGER, body TEXT, error_code INTEGER)");
		db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY, type INTEGER, date INTEGER, duration INTEGER, number TEXT)");
		return true;
	}

	private static String table(Uri uri) {
		// Any authority other than sms, such as the call log's, maps to calls.
		return "sms".equals(uri.getAuthority()) ? "sms" : "calls";
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
		// Projection, selection and sort are pasted into the SQL as given; only the selection
		// arguments are bound as parameters.
		String sql = "SELECT " + (projection == null ? "*" : TextUtils.join(", ", projection)) + " FROM " + table(uri)
				+ (selection == null ? "" : " WHERE (" + selection + ")") + (sort == null ? "" : " ORDER BY " + sort);
		return db.rawQuery(sql, args);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// The new row id from SQLiteDatabase.insert is appended to the URI, or -1 if the insert
		// failed.
		return Uri.withAppendedPath(uri, String.valueOf(db.insert(table(uri), null, values)));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return db.update(table(uri), values, selection, args);
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return db.delete(table(uri), selection, args);
	}

	@Override
	public String getType(Uri uri) {
		// No MIME type is reported for any URI.
		return null;
	}
}
