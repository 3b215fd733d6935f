/*
 * Exports per-app traffic summaries to a timestamped text file in the app's private file area,
 * then offers that file for sending. A click on the preference runs the inner listener. The
 * listener writes a date/time line and a semicolon-separated column header, then lets each
 * AppTraceSummary print its own rows. It then closes the stream and opens a chooser for an
 * ACTION_SEND intent that carries the file's URI. Any failure is only logged, and the click is
 * always reported as handled.
 */
package com.tm.prefs.local;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;
import android.util.AttributeSet;

import com.tm.monitoring.TMCoreMediator;
import com.tm.tracing.AppTraceSummary;
import com.tm.util.LOG;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class ExportdataDialog extends Preference {
	protected static final String TAG = "ExportdataDialog";
	/**
	 * Created and registered in the constructor, so every instance handles its own clicks with the
	 * context it was built with.
	 */
	protected ExportdataDialog.OnPreferenceClickListenerImpl onPreferenceClick;
	
	/**
	 * ExportdataDialog constructor
	 * @param context The context of the application
	 */
	public ExportdataDialog(Context context, AttributeSet paramAttributeSet) {
		super(context, paramAttributeSet);
		this.onPreferenceClick = new ExportdataDialog.OnPreferenceClickListenerImpl(context);
		this.setOnPreferenceClickListener(this.onPreferenceClick);
	}
	
	
	private class OnPreferenceClickListenerImpl implements OnPreferenceClickListener {
		private final Context mcontext;
		
		public OnPreferenceClickListenerImpl(Context _context){
			super();
			this.mcontext = _context;
		}
		
		public boolean onPreferenceClick(Preference preference) {
			//	Read the summary from Trace
	    	try{			
			//Write into file		
				SimpleDateFormat df = new SimpleDateFormat("_dd_MM_yyy_HH_mm_ss");
				// The same Date instance feeds the file name and the header, so both show the same
				// moment.
				Date timestamp = new Date();
				// Create a file
				String filename = "traffic_summary" + df.format(timestamp) + ".txt";
				FileOutputStream stream = mcontext.openFileOutput(filename, Context.MODE_WORLD_READABLE);
				PrintWriter pw = new PrintWriter(stream);		
				
				//Gets the data according to the summary
				List<AppTraceSummary> summary = TMCoreMediator.getInstance().getAppTraceSummaries();
							
				// Print Date and Time
				SimpleDateFormat df1 = new SimpleDateFormat("MM.dd.yyyy");
				pw.print("Date: " + df1.format(timestamp));
				SimpleDateFormat df2 = new SimpleDateFormat("HH:mm:ss");		
				pw.print("  ;Time: " + df2.format(timestamp) +"\n");
				pw.print("App Name;Package Name;Period;");
				pw.print("TotalWifi;DownloadWifi;UploadWifi;");
				pw.print("TotalMobile;DownloadMobile;UploadMobile\n");
							
				//Fill the file with information
				for ( AppTraceSummary entry : summary) {
					// Row layout comes from AppTraceSummary.print_file, which must match the nine
					// columns named in the header above.
					entry.print_file(pw);
				}		
				pw.println("");
				pw.println();		
				// The writer is flushed before the stream is closed so its buffered text reaches
				// the file.
				pw.flush();
				stream.close();		
						
						
				//Send the file
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				
				LOG.dd(TAG, stream.toString());
				// The URI path is the prefix string joined with the absolute path of the file just
				// written.
				Uri uri = Uri.fromFile(new File("/mnt/sdcard/../.." + mcontext.getFileStreamPath(filename) ));
				sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
				sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Traffic status");
				sendIntent.putExtra(Intent.EXTRA_TEXT, "Summary of the traffic stat");
				mcontext.startActivity(Intent.createChooser(sendIntent, "Email:"));
		    	}
		    	catch(FileNotFoundException e) {
		    		LOG.dd(TAG, "DumpTrace could not open logfile ");		
		    	}
		    	catch(IOException e) {
		    		LOG.dd(TAG, "Command top could not issued");
		    	}
		    	catch (Exception e) {
		    		LOG.stackTrace(TAG, e, "Could not dump to logfile.");
		    	}
			// Returns true whatever happened above, so the preference click counts as handled even
			// when the export failed.
			return true;
		}
	}
	
}
