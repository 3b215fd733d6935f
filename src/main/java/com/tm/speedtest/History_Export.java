/*
 * Writes the speedtest history to a semicolon-separated text file in app-private storage, then
 * hands it to a share intent. startExport names the file by the current timestamp, writes a
 * date/time line, a column header and one row per entry, taking the ping column from getPingMin,
 * which decodes a combined stored value. After closing the stream it attaches the file and starts
 * an ACTION_SEND activity. Any failure is only logged.
 */
package com.tm.speedtest;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.tm.util.LOG;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class History_Export {
	private static final String TAG="History_Export";
	private static String numberFormat = "%.1f";

	// ##########################################################################################
	// start the export
	// ##########################################################################################
	public static void startExport(Context context, SpeedtestEntry[] values) {
		
		try {
			
			// get filename
			SimpleDateFormat sdf_filename = new SimpleDateFormat("yyy-MM-dd HH_mm_ss");
			Date date = new Date();
			// The time in the filename uses underscores, while the rows below use colons.
			String filename = "tm_speedtest_history " + sdf_filename.format(date) + ".txt";
			
			FileOutputStream fstream = context.openFileOutput(filename,	Context.MODE_WORLD_READABLE);
			PrintWriter w = new PrintWriter(fstream);
			
			SimpleDateFormat sdf_comment = new SimpleDateFormat("yyy-MM-dd");		
			w.print("Date: " + sdf_comment.format(date));
			
			sdf_comment = new SimpleDateFormat("HH:mm:ss");		
			w.print("  ;Time: " + sdf_comment.format(date) + "\n");
			
			SimpleDateFormat sdf_data = new SimpleDateFormat("yyy-MM-dd HH:mm:ss");

			w.print("Date;Downloadspeed [kbps];Uploadspeed [kbps];Ping [ms];Website [ms];Latitude;Longitude;\n");

			// Every row ends with a semicolon, as the header does, so both lines have the same
			// fields.
			for (int i = 0; i < values.length; i++) {
				w.print(sdf_data.format(values[i].getTime()) + ";");
				w.print(values[i].getSpeed() + ";");
				w.print(values[i].getSpeedUpload() + ";");
				w.print(getPingMin(values[i])+ ";");
				w.print(values[i].getWebsiteTime() + ";");
				w.print(values[i].getLatitude() + ";");
				w.print(values[i].getLongitude() + ";");
				w.print("\n");
			}
			
			w.println("");
			w.println();
			w.flush();

			// The stream is closed before the intent is built, so the shared file is complete.
			fstream.close();

			// prepare send intent
			Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			
			LOG.dd(TAG, fstream.toString());

			Uri uri = Uri.fromFile(new File("/mnt/sdcard/../.." + context.getFileStreamPath(filename)));

			sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
			sendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,	"Traffic Monitor - Speedtest History");
			sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, "Summary of speedtest history");

			// Starting an activity from a context that is not an Activity requires NEW_TASK.
			sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			context.startActivity(sendIntent);


			return;
		}

		catch (FileNotFoundException e) {
			LOG.dd(TAG, "DumpTrace could not open logfile ");
		}

		catch (IOException e) {
			LOG.dd(TAG, "Command top could not issued");
		}

		catch (Exception e) {
			LOG.stackTrace(TAG, e, "Could not dump to logfile.");
		}

	}
	

	private static String getPingMin(SpeedtestEntry se) {
		
		// the stored value holds the http ping in multiples of 100000 and the icmp ping in the remainder
		double latency = se.getMin();
		
		// For example, a stored 2500012.5 gives http 25 and icmp 12.5.
		int maxPing_http = (int)(latency / 100000);
		double timePing_icmp = latency - maxPing_http * 100000;
		
		boolean showIcmp	= true;

		// A remainder of exactly zero means no icmp result, so the http value is printed even when
		// it is 0.
		if (timePing_icmp == 0){
			showIcmp = false;	// Ping failed
		}
		else if (maxPing_http > 0){
			// With 12.5 the icmp value is shown. A stored 2500030 gives icmp 30, which exceeds 25,
			// so "25.0" is printed.
			if (timePing_icmp > maxPing_http) {
				showIcmp = false;	// http ping has lower value
			}
		}
		
		if (showIcmp == false)
			return String.format(Locale.US, numberFormat, (double) maxPing_http);
			
		else {
			return String.format(Locale.US, numberFormat, timePing_icmp);

		}
	}
}
