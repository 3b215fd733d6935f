/*
 * Runs one HTTP upload on a worker thread and reports its timing to a shared STCollector. run
 * opens an output-enabled, chunked connection to the URL and samples the device-wide transmit byte
 * count with a timestamp after each setup stage. It then streams random data in 1024-byte writes,
 * logging each write's start, end and size into the entry list until the collector reports its
 * limit. Finally it drains the response, closes the connection and calls collector.decrement with
 * an error code, 0 on success. interrupt can be called from another thread to stop early.
 */
package com.tm.speedtest;

import android.net.TrafficStats;
import android.os.SystemClock;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;

public final class ULMultiTask extends STTask
{
	/**
	 * Cleared by interrupt and at the end of the first pass, so the outer while body runs at most
	 * once.
	 */
	private boolean running = true;

	private final STCollector collector;

	private final STCollector.STEntryList list;

	private final String url;

	/**
	 * Fields rather than locals so interrupt can close them from another thread.
	 */
	private OutputStream out = null;
	private InputStream is = null;
	private HttpURLConnection conn = null;

	public ULMultiTask(final STCollector collector, final STCollector.STEntryList list, final String url)
	{
		super();
		this.collector = collector;
		this.list = list;
		this.url = url;
	}

	@Override
	public void run()
	{
		long start_time;

		final Thread thread = Thread.currentThread();

		int errorCode = 0;
		String errorDescription = "";

		// 614400 bytes (600 KiB) of random data, filled once and reused cyclically for every
		// write.
		final byte[] buffer = new byte[614400];

		final Random rnd = new Random(System.currentTimeMillis());
		rnd.nextBytes(buffer);

		while (!thread.isInterrupted() && running)
		{

			SystemClock.elapsedRealtime();

			long totalTxBytes = TrafficStats.getTotalTxBytes();
			long curr_time = SystemClock.elapsedRealtime();
			// Stage markers: 0 at loop start, 1 after URL parsing, 2 after configuring, 3 after
			// connect, 4 after obtaining the output stream.
			collector.apiSamples(0, curr_time, totalTxBytes);

			final URL netURL;
			try
			{
				netURL = new URL(url);
				totalTxBytes = TrafficStats.getTotalTxBytes();
				curr_time = SystemClock.elapsedRealtime();
				collector.apiSamples(1, curr_time, totalTxBytes);
			}
			catch (final Exception e)
			{
				// Each stage has its own code (501 URL, 502 connect, 504 output stream, 505
				// write), handed to collector.decrement after the loop.
				errorCode = 501;
				errorDescription = e.getMessage();
				running = false;
				break;
			}

			try
			{
				conn = (HttpURLConnection) netURL.openConnection();
				conn.setDoOutput(true);
				// Chunk length 0 lets HttpURLConnection use its default chunk size, so the body
				// streams without a known total length.
				conn.setChunkedStreamingMode(0);
				totalTxBytes = TrafficStats.getTotalTxBytes();
				curr_time = SystemClock.elapsedRealtime();
				collector.apiSamples(2, curr_time, totalTxBytes);
				conn.connect();
				totalTxBytes = TrafficStats.getTotalTxBytes();
				curr_time = SystemClock.elapsedRealtime();
				collector.apiSamples(3, curr_time, totalTxBytes);
			}
			catch (final Exception e)
			{
				errorCode = 502;
				errorDescription = e.getMessage();
				running = false;
				break;
			}

			try
			{
				out = conn.getOutputStream();
				totalTxBytes = TrafficStats.getTotalTxBytes();
				curr_time = SystemClock.elapsedRealtime();
				collector.apiSamples(4, curr_time, totalTxBytes);
			}
			catch (final Exception e)
			{
				errorCode = 504;
				errorDescription = e.getMessage();
				running = false;
				break;
			}

			int off = 0;
			int len = 1024;

			try
			{
				start_time = SystemClock.elapsedRealtime();
				// The first chunk is written unconditionally and the do-while checks the limit
				// only after each further write, so even an already reached limit yields two
				// samples unless the task is interrupted.
				out.write(buffer, off, len);
				final long end = SystemClock.elapsedRealtime();

				list.add(start_time, end, len);
				off += len;

				do
				{
					if (thread.isInterrupted() || !running)
						break;

					start_time = SystemClock.elapsedRealtime();
					out.write(buffer, off, len);
					final long end1 = SystemClock.elapsedRealtime();

					list.add(start_time, end1, len);
					off += len;

					// Keeps writes inside the buffer: after a write ending at offset 613376,
					// 613376 + 1024 = 614400 is not below the length, so the next write starts at
					// 0.
					if (off + len >= buffer.length)
						off = 0;
				}
				while (!collector.isLimitReached());
			}
			catch (final Exception e)
			{
				errorCode = 505;
				errorDescription = e.getMessage();
				running = false;
				break;
			}

			try
			{
				is = conn.getInputStream();
				final byte response[] = new byte[10];
				totalTxBytes = TrafficStats.getTotalTxBytes();
				// The two-argument apiSamples overload brackets the response read; failures here
				// set no error code.
				collector.apiSamples(SystemClock.elapsedRealtime(), totalTxBytes);
				while (is.read(response) > 0)
					;
				SystemClock.elapsedRealtime();
				totalTxBytes = TrafficStats.getTotalTxBytes();
				collector.apiSamples(SystemClock.elapsedRealtime(), totalTxBytes);
			}
			catch (final Exception e)
			{
			}

			if (out != null)
			{
				try
				{
					out.close();
				}
				catch (final Exception e)
				{
				}
			}

			if (conn != null)
			{
				conn.disconnect();
			}

			running = false;
		}
		collector.decrement(errorCode, errorDescription);
	}

	@Override
	public void interrupt()
	{
		// Clearing the flag stops the write loop at its next check; closing the streams and
		// disconnecting lets a write or read blocked in run fail out instead of waiting.
		running = false;
		if (out != null)
		{
			try
			{
				out.close();
			}
			catch (final IOException e)
			{
			}
		}
		if (is != null)
		{
			try
			{
				is.close();
			}
			catch (final IOException e)
			{
			}
		}
		if (conn != null)
		{
			conn.disconnect();
		}
	}
}
