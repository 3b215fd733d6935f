/*
 * Downloads one URL with HTTP GET on the calling thread and records the transfer for an
 * STCollector. Before each connection step it takes the device's total received bytes and the
 * elapsed-realtime clock as API samples 0 to 4. It then logs every read's start, end and byte
 * count into its STEntryList until end of stream, interruption, interrupt() or the collector's
 * limit. The loop body always clears running or breaks, so it makes at most one pass. run always
 * ends by reporting an error code (0 on success) and message to collector.decrement.
 */
package com.tm.speedtest;

import android.net.TrafficStats;
import android.os.SystemClock;

public class DLMultiTask extends STTask
{
	private final STCollector collector;
	private final STCollector.STEntryList list;
	private final String url;
	/**
	 * Cleared by interrupt() from another thread, and by run itself when it finishes or fails.
	 */
	private boolean running = true;

	/**
	 * Kept as fields so that interrupt() can close them.
	 */
	private java.io.InputStream is = null;
    private java.net.HttpURLConnection conn = null;

	public DLMultiTask(final STCollector collector, final STCollector.STEntryList list, final String url)
	{
		this.collector = collector;
		this.list = list;
		this.url = url;
	}

	@Override
	public void run()
	{
		int error = 0;
		String errorMsg = "";
		final Thread thread = Thread.currentThread();
		// Each read takes at most 128 KiB.
		final byte[] buffer = new byte[131072];
		long apiCurrTotal = 0;
		
		while (!thread.isInterrupted() && running)
		{

			// starting API sample
			long begin = SystemClock.elapsedRealtime();
			long end = 0;
			int count = 0;
			apiCurrTotal = TrafficStats.getTotalRxBytes();
			/************************************************************
			 * API sample 0
			 * 
			 ***********************************************************/
			collector.apiSamples(0, begin, apiCurrTotal); 
					
			// using try block in case we can't creat URL from String
			java.net.URL netURL; 
			try {
				netURL = new java.net.URL(this.url);
			
				/************************************************************
				 * API sample 1
				 * 
				 ***********************************************************/				
				apiCurrTotal = TrafficStats.getTotalRxBytes();
				begin = SystemClock.elapsedRealtime();
				collector.apiSamples(1, begin, apiCurrTotal); 

			
			} catch (final Exception e) {
				// Error code for MalformedURLException
				error = 501; 
				errorMsg = e.getMessage();
				running = false;
				break;
			}
			
			try {
				
				conn = (java.net.HttpURLConnection) netURL.openConnection();
				conn.setRequestMethod("GET");
	
				/************************************************************
				 * API sample 2
				 * 
				 ***********************************************************/
				apiCurrTotal = TrafficStats.getTotalRxBytes();
				begin = SystemClock.elapsedRealtime();
				collector.apiSamples(2, begin, apiCurrTotal); 

				conn.connect();			
			} catch (Exception e) {
				// Error code for openConnection() / setRequestMethod() / connect()
				error = 502; 
				errorMsg = e.getMessage();
				running = false;
				break;
			}
						
	/************************************************************
	 * API sample 3,4
	 * 
	 ***********************************************************/
			try {
				
				apiCurrTotal = TrafficStats.getTotalRxBytes();
				begin = SystemClock.elapsedRealtime();
				collector.apiSamples(3, begin, apiCurrTotal); 

				is = conn.getInputStream();
			
				apiCurrTotal = TrafficStats.getTotalRxBytes();
				end = SystemClock.elapsedRealtime();
				
				collector.apiSamples(4, end, apiCurrTotal); 

			} catch (final Exception e) {
				// Error code for getInputStream()
				error = 503;
				errorMsg = e.getMessage();
				running = false;
				break;
			}
			// begin recording before initial read time
			begin = SystemClock.elapsedRealtime();
			
			try {
				count = is.read(buffer);
				end = SystemClock.elapsedRealtime();
				list.add(begin, end, count);
				// The first read is logged before this check, and each loop read is logged before
				// the next check, so the final read returning 0 or -1 is also in the list.
				while (count > 0 && !thread.isInterrupted() && running)
				{
					begin = SystemClock.elapsedRealtime();
					count = is.read(buffer);
					end = SystemClock.elapsedRealtime();
					list.add(begin, end, count);
					// Stops early once the collector reports its limit; the stream and connection
					// are still closed below.
					if (collector.isLimitReached())
						break;
				}
			} catch (final Exception e) {
				// Error code for read()
				error = 505;
				errorMsg = e.getMessage();
				running = false;
				break;
			}

			// A failure while closing is ignored; the reads are already recorded.
			try {
				if (is != null)
					is.close();
			} catch (Exception e) {
				}

			if (conn != null)
				conn.disconnect();
			// Ends the outer loop after a single download.
			running = false;
		}

		// Reached on every path, since each failure leaves the loop through break with its code
		// set.
		collector.decrement(error, errorMsg);
	}

	@Override
	public void interrupt()
	{
		// The read loop stops at its next check; the stream and connection are closed here even if
		// run is still using them.
		running = false;
		
		try {
			if (is != null)
				is.close();
		} catch (Exception e) {
		}

		if (conn != null)	
			conn.disconnect();
	}
}
