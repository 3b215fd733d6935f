/*
 * Preference with no dialog of its own: a click writes the mediator's SMS records to a
 * semicolon-separated text file in app-private storage and offers it through a share chooser. The
 * constructor installs the inner listener, which keeps the context for opening the file and
 * starting the chooser. The file holds one date and time line, a column header, one line per
 * record, and then two blank lines.
 */
package com.tm.prefs.local;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;
import android.util.AttributeSet;

import com.tm.monitoring.CDRData;
import com.tm.monitoring.TMCoreMediator;
import com.tm.util.LOG;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ExportSMSDialog extends Preference {

	/** tag for error log */
	protected final static String TAG = "ExportdataDialog";

	protected OnPreferenceClickListenerImpl onPreferenceClick;

	public ExportSMSDialog(Context context, AttributeSet attrs) {
		super(context, attrs);

		onPreferenceClick = new OnPreferenceClickListenerImpl(context);
		setOnPreferenceClickListener(onPreferenceClick);

	}

	private class OnPreferenceClickListenerImpl implements
			Preference.OnPreferenceClickListener {

		/**
		 * Used for openFileOutput, getFileStreamPath and startActivity.
		 */
		private final Context mcontext;

		public OnPreferenceClickListenerImpl(Context _context) {
			this.mcontext = _context;
		}

		public boolean onPreferenceClick(Preference preference) {

			try {
				TMCoreMediator core = TMCoreMediator.getInstance();
				CDRData[] Entries = core.getSMSEntries();
				SimpleDateFormat df = new SimpleDateFormat(
						"_dd_MM_yyy_HH_mm_ss");
				Date timestamp = new Date();
				String filename = "SMS_summary" + df.format(timestamp) + ".txt";
				FileOutputStream stream = mcontext.openFileOutput(filename,
						Context.MODE_WORLD_READABLE);
				PrintWriter pw = new PrintWriter(stream);

				df = new SimpleDateFormat("MM.dd.yyyy");
				pw.print("Date: " + df.format(timestamp));

				df = new SimpleDateFormat("HH:mm:ss");
				pw.print("  ;Time: " + df.format(timestamp) + "\n");

				pw.print("Date [ms];" + "State ;" + "Direction ;"
						+ "Count [n];" + "\n");

				// An empty array writes only the two header lines; a null array throws here, the
				// generic catch logs it, and nothing is shared.
				for (int i = 0; i < Entries.length; i++) {

					pw.print(Entries[i].getTs() + ";");

					String strtype = "";
					// Type 3 maps to OK and 4 to Failed; any other code leaves the State column
					// empty, and direction codes other than 0 and 1 leave Direction empty.
					// Example: ts 1000, type 3, dir 0, value 2 gives "1000;OK;sent;2;".
					if (Entries[i].getType() == 3) {
						strtype = "OK";
					}
					if (Entries[i].getType() == 4) {
						strtype = "Failed";
					}

					String strDir = "";
					if (Entries[i].getDir() == 1) {
						strDir = "received";
					}
					if (Entries[i].getDir() == 0) {
						strDir = "sent";
					}

					pw.print(strtype + ";");
					pw.print(strDir + ";");
					pw.print(Entries[i].getValue() + ";" + "\n");
				}

				// These trailing lines end with the platform line separator, while the rows above
				// end with "\n".
				pw.println("");
				pw.println();
				pw.flush();
				stream.close();

				Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				LOG.dd(TAG, stream.toString());
				// The shared file URI is the absolute internal file path with "/mnt/sdcard/../.."
				// put in front of it.
				Uri uri = Uri.fromFile(new File("/mnt/sdcard/../.."
						+ mcontext.getFileStreamPath(filename)));

				sendIntent.putExtra(Intent.EXTRA_STREAM, uri);

				sendIntent.putExtra(Intent.EXTRA_SUBJECT,
						"Traffic Monitor - SMS History");
				sendIntent.putExtra(Intent.EXTRA_TEXT,
						"Summary of the SMS history");
				 mcontext.startActivity(Intent.createChooser(sendIntent,
				 "Email:"));

				// Every path returns true, so the click is always consumed, even when the export
				// fails and only a log line records it.
				return true;
			} catch (FileNotFoundException e) {
				LOG.dd(TAG, "DumpTrace could not open logfile ");
			} catch (IOException e) {
				LOG.dd(TAG, "Command top could not issued");
			} catch (Exception e) {
				LOG.stackTrace(TAG, e, "Could not dump to logfile.");
			}

			return true;
		}
	}

}
