/*
 * Fetches a page over HTTP GET on the task's thread, buffers the whole body as text, and scans it
 * for escaped "url" entries whose value contains youtube.com, attaching the quality, fallback_host
 * and type fields found in the same brace-delimited block. The constructor parses the URL, and a
 * failure there clears running so run does no network work. run opens, connects, reads, extracts,
 * closes the stream and connection, then posts message 706 to the handler with the first stream
 * found or null. interrupt closes the stream and connection from outside and clears running. Each
 * failing step stores a numeric code in error and the exception message in errMsg.
 */
package com.tm.speedtest;

import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class VideostreamQuery extends STTask
{
	private final Handler			handler;
	/**
	 * Starts true and is cleared by a bad URL, any failed step or interrupt; run checks it only
	 * once, before opening the connection.
	 */
	private boolean                 running = true;
	private final String url;
	private HttpURLConnection conn = null;
	private InputStream is = null;
	/**
	 * 0 means no failure; codes set here are 501 bad URL, 508 open, 509 method, 502 connect, 511
	 * response code and 503 body read.
	 */
	private int error = 0;
	private URL netURL = null;
	private final byte buffer[];
	/**
	 * Holds the response body once run has read it; extractURLs searches only this text.
	 */
	private StringBuilder result;
	private String errMsg;
	
	public VideostreamQuery(final Handler handler, final String url)
    {
    	this.handler = handler;
    	this.url = url;
    	this.buffer = new byte[128];
    	this.result = new StringBuilder();
    	this.errMsg = "";
    	// Parsing in the constructor means a malformed URL is recorded before run is ever called.
    	init();
    }

    private void init()
    {
    	try
    	{
			this.netURL = new URL(url);
		} catch (MalformedURLException e) 
		{
			this.running = false;
    		this.error = 501;
    		this.errMsg = e.getMessage();
		}
    }

    @Override
	public void run()
    {
    	final Thread thread = Thread.currentThread();
    	final long totalDur = System.currentTimeMillis();
        
    	// If the thread is already interrupted or init failed, run returns without posting any
    	// message to the handler.
    	if (thread != null && !thread.isInterrupted() && this.running)
    	{
    		final long currentTime = System.currentTimeMillis();
    		try
    		{
    			this.conn = (HttpURLConnection)this.netURL.openConnection();
    		} catch (Exception e) {
    			this.running = false;
    			this.error = 508;
    			this.errMsg = e.getMessage();
    		}
    		try
    		{
    			this.conn.setRequestMethod("GET");
    		} catch (Exception e) {
    			this.running = false;
    			this.error = 509;
    			this.errMsg = e.getMessage();
    		}
    		try
    		{
    			this.conn.connect();
    		} catch (Exception e) {
    			this.running = false;
    			this.error = 502;
    			this.errMsg = e.getMessage();
    		}
    		try
    		{
    			// The status is requested here, but its value is not checked, so an error status
    			// only shows up if getInputStream throws below.
    			final int responseCode = this.conn.getResponseCode();
    		} catch (Exception e) {
    			this.running = false;
    			this.error = 511;
    			this.errMsg = e.getMessage();
    		}
    		
    		final long time = System.currentTimeMillis();
    		
    		try 
    		{
    			int len = 0;
    			final ByteArrayOutputStream array = new ByteArrayOutputStream();
    			this.is = this.conn.getInputStream();
    			// read returns -1 at end of stream, so the loop stops there and appends each chunk
    			// in order.
    			int count = this.is.read(buffer);
    			while (count>0)
    			{
    				len += count;
					array.write(buffer, 0, count);
    				count = this.is.read(buffer);
				}
    			array.flush();            
    			// Bytes are decoded with the platform default charset.
    			final String text = array.toString();
    			this.result = new StringBuilder(text);
			} catch (Exception e) {
				this.running = false;
				this.error = 503;
				this.errMsg = e.getMessage();
			}
    		// Extraction runs even after a read failure; with the initial empty result no marker
    		// is found and the array is empty.
    		VideoStream [] vStrings = extractURLs();
    		
    		// Stream and connection are released before the message is posted, so the handler gets
    		// the result after cleanup.
    		if (this.is != null)
    		{
    			try
    			{
    				this.is.close();
    			} catch (Exception e) {
    			} 
    		}
            if (this.conn != null)
            {
            	this.conn.disconnect();
            }
            // Only the first stream in page order is sent; an empty result sends 706 with a null
            // object.
            if(vStrings == null || vStrings.length == 0)
            {
            	this.handler.obtainMessage(706,null).sendToTarget();  			
            }
            else
            {
            	this.handler.obtainMessage(706,vStrings[0]).sendToTarget();
            }
            
    	}    
    	final long dur = System.currentTimeMillis() - totalDur;
    }


    @Override
    public void interrupt()
    {
    	this.running = false;
    	if (this.is != null)
    	{
    		try
    		{
    			this.is.close();
    		} catch (Exception e) {
    		}
    	}
        if (this.conn != null)
        {
        	this.conn.disconnect();
        }
    }

	private VideoStream[] extractURLs()
	{
		VideoStream Stream = null;
		int start_url = this.result.indexOf("\\\"url\\");
		ArrayList<VideoStream> Streams = new ArrayList<VideoStream>();
		int end_url = start_url;
		// Search goes on while a marker is found past index 0, so a marker at the very start of
		// the body is not read.
		while(start_url > 0)
		{			
			end_url = this.result.indexOf(",", start_url);
			String URL = this.result.substring(start_url, end_url);
			// Entries without youtube.com are skipped, and since Stream stays null their quality,
			// host and type are skipped too.
			if(URL.contains("youtube.com"))
			{
				int urlstart = URL.indexOf("\\\"http");
				URL = URL.substring(urlstart + 2, URL.length() - 2);
				URL = URL.replace("\\\\u0026", "&");
				URL = URL.replace("\\", "");
			
				Stream = new VideoStream();
				Stream.URL = URL;
				Streams.add(Stream);
			}
			// A field is attached only when its marker and following comma both lie before the
			// first } after the url value, i.e. inside the same object.
			int closing_bracket = this.result.indexOf("}",end_url);
			// get the quality
			int start_quality = this.result.indexOf("\\\"quality\\", end_url);
			int end_quality = this.result.indexOf(",", start_quality);
			if(start_quality > 0 && end_quality > 0 && start_quality < closing_bracket && end_quality < closing_bracket)
			{
				if(Stream != null)
				{
					String res = this.result.substring(start_quality, end_quality);
					// Example: \"quality\": \"hd720\" splits into two parts and the second,
					// stripped of backslashes, quotes and spaces, gives hd720; a value with
					// further colons gives more parts and is ignored.
					String [] values = res.split(":");
					if(values.length == 2)
					{
						Stream.Quality = values[1].replace("\\", "").replace("\"", "").replace(" ", "");
					}
				}
			}
			// fallback_host\":\"tc.v18.cache2.c.youtube.com
			int start_fallback = this.result.indexOf("\\\"fallback_host\\", end_url);
			int end_fallback = this.result.indexOf(",", start_fallback);
			if(start_fallback > 0 && end_fallback > 0 && start_fallback < closing_bracket && end_fallback < closing_bracket)
			{
				if(Stream != null)
				{
					String res = this.result.substring(start_fallback, end_fallback);
					String [] values = res.split(":");
					if(values.length == 2)
					{
						Stream.Fallback_Host = values[1].replace("\\", "").replace("\"", "").replace(" ", "");
					}
				}
			}

			//\\\"type\\\":\\\"video/mp4;+codecs=\\\\\\\"avc1.42001E,+mp4a.40.2\\\\\\\"\\\"
			int start_type = this.result.indexOf("\\\"type\\", end_url);
			int end_type = this.result.indexOf(",", start_type);
			if(start_type > 0 && end_type > 0 && start_type < closing_bracket && end_type < closing_bracket)
			{
				if(Stream != null)
				{
					String res = this.result.substring(start_type, end_type);
					String [] values = res.split(":");
					if(values.length == 2)
					{
						Stream.Type = values[1].replace("\\", "").replace("\"", "").replace(" ", "");
					}
				}
			}			
			
			// Cleared so fields found on the next pass are not written to this stream.
			Stream = null;
			// The next search starts at the end of this url value, so each entry is visited once.
			start_url = this.result.indexOf("\\\"url\\", end_url);
		}
		
		return Streams.toArray(new VideoStream[Streams.size()]);

	}
    
}
