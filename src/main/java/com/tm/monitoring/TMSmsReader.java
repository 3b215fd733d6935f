/*
 * Counts rows in the Android SMS content provider by type and time range, and groups failed rows
 * by error code. Any exception goes to TMCoreMediator.onException, and the method then returns its
 * initial value, 0 or an empty array.
 */
package com.tm.monitoring;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public class TMSmsReader {

	static final private Uri SMS_CONTENT_URI = Uri.parse("content://sms");

	private static int getNumOfSMS(long accountingStart, long now, int type) {
		int nSMS = 0;
		try {
			final Context context = TMCoreMediator.getAppContext();
			final ContentResolver reader = context.getContentResolver();
			// The range is half-open, date >= start and date < now, so adjacent windows never
			// count a message twice.
			String whereClause = "type = " + type + " AND " + "date >= " + accountingStart + " AND " + "date < "
					+ now;

			Cursor result = reader.query(SMS_CONTENT_URI, new String[] { "ifnull(length(body), 0)" }, whereClause,
					null, null);
			// Each row first counts as one SMS, and the loop adds parts for long bodies. Example:
			// 350 characters leave 190 past the first 160, 190/160 = 1 plus 1 for the rest of 30,
			// giving 3; 160 characters give 1 and 161 give 2.
			int count = result.getCount();

			nSMS = count;

			if (count > 0 && result.moveToFirst()) {
				// each further 160 characters count as an additional SMS
				do {
					int snr = result.getInt(0);
					snr = snr - 160;
					if (snr > 0) {
						nSMS = nSMS + (snr / 160);
						int rest = snr % 160;
						if (rest > 0) {
							nSMS++;
						}
					}
				} while (result.moveToNext());
			}
			result.close();

		} catch (Exception e) {
			TMCoreMediator.getInstance().onException(e);
		}

		return nSMS;
	}

	public static int getNumOfSent(long accountingStart, long now) {
		return getNumOfSMS(accountingStart, now, 2);
	}

	public static int getNumOfReceived(long accountingStart, long now) {
		return getNumOfSMS(accountingStart, now, 1);
	}

	public static int getNumOfSentFailed(long accountingStart, long now) {
		return getNumOfSMS(accountingStart, now, 5);
	}

	public static int[] getSentFailures(long accountingStart, long now) {
		int[] numOfSMS = new int[0];

		try {
			final Context context = TMCoreMediator.getAppContext();
			final ContentResolver reader = context.getContentResolver();
			String[] cols = new String[] { "error_code", "COUNT(*)" };
			// The unbalanced parentheses rely on the selection being wrapped in parentheses when
			// the query is built, so it filters type 5 and date and then groups by error_code, one
			// row per code with its count.
			String whereClause = "type = 5) AND (date >= " + accountingStart + " AND " + "date < " + now
					+ ") GROUP BY (error_code";

			Cursor result = reader.query(SMS_CONTENT_URI, cols, whereClause, null, null);
			int count = result.getCount();

			if (count > 0 && result.moveToFirst()) {
				// The result is flat: each code sits at an even index and its count at the next
				// odd one.
				numOfSMS = new int[count * 2];
				int i = 0;
				do {
					numOfSMS[i] = result.getInt(0);
					numOfSMS[i + 1] = result.getInt(1);
					i = i + 2;
				} while (result.moveToNext());
			}
			result.close();

		} catch (Exception e) {
			TMCoreMediator.getInstance().onException(e);
		}

		return numOfSMS;
	}
}
