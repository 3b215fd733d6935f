/*
 * Fetches a page over HTTP GET while identifying as a desktop browser, then reads the
 * url_encoded_fmt_stream_map section of the body as a series of chunks, each beginning at a
 * "quality" key. Each chunk goes to VideoStream.parse, and VideoStream.getStream chooses one from
 * the list using the stored video test resolution preference. run posts that choice as message 706
 * to the handler. Failures set error and errMsg as in VideostreamQuery, and interrupt closes the
 * stream and connection from outside.
 */
package com.tm.speedtest;

import android.os.Environment;
import android.os.Handler;

import com.tm.prefs.local.LocalPreferences;
import com.tm.util.LOG;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class VideostreamQuery_Engineering extends STTask
{
	private final Handler			handler;
	private boolean                 running = true;
	private final String url;
	private HttpURLConnection conn = null;
	private InputStream is = null;
	private int error = 0;
	private URL netURL = null;
	private final byte buffer[];
	private StringBuilder result;
	private String errMsg;
	
	public VideostreamQuery_Engineering(final Handler handler, final String url)
    {
    	this.handler = handler;
    	this.url = url;
    	this.buffer = new byte[128];
    	this.result = new StringBuilder();
    	this.errMsg = "";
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
    		// request as a desktop browser
    		try
    		{
      			this.conn.setRequestProperty( "User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.31 (KHTML, like Gecko) Chrome/26.0.1410.64 Safari/537.31");
      		} catch (Exception e) {
    			this.running = false;
    			// A header failure uses code 502, the same as a connect failure, so error alone
    			// cannot tell the two apart.
    			this.error = 502;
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
    			int count = this.is.read(buffer);
    			while (count>0)
    			{
    				len += count;
					array.write(buffer, 0, count);
    				count = this.is.read(buffer);
				}
    			array.flush();            
    			final String text = array.toString();
    			this.result = new StringBuilder(text);
			} catch (Exception e) {
				this.running = false;
				this.error = 503;
				this.errMsg = e.getMessage();
			}
    		List<VideoStream> vStrings = extractURLs();
    		// The message is posted with whatever getStream returns for this list, including when
    		// extraction found nothing.
    		VideoStream qual = VideoStream.getStream(vStrings, LocalPreferences.getVideotestResolution());
    		
            this.handler.obtainMessage(706 ,qual).sendToTarget();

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

	/**
	 * Example: a map value quality=hd720&url=A,quality=medium&url=B" yields the chunks
	 * quality=hd720&url=A, and quality=medium&url=B, the last ending at the closing double quote;
	 * if no quality key is found start is -1 and the list comes back empty.
	 */
	private List<VideoStream> extractURLs()
	{
		Environment.getExternalStorageDirectory();

		VideoStream Stream = null;
		List <VideoStream> streams = new ArrayList<VideoStream>();
		int start = this.result.indexOf("url_encoded_fmt_stream_map");
		start = this.result.indexOf("quality", start);
		// end is the first double quote at least 10 characters past the first quality key and
		// bounds the loop.
		int end = this.result.indexOf("\"", start + 10);
		int temp =-1;
		while ((start < end) &&  (start != -1))
		{
			// Searching from start + 10 skips past the current quality= key (8 characters), so the
			// next key is found rather than this one.
			temp = this.result.indexOf("quality=", start + 10);
			String value = null;

			if(temp>-1)
				value =this.result.substring(start, temp);
			else
				value =this.result.substring(start, end);
			
			Stream =  VideoStream.parse(value);
			streams.add(Stream);
		    // If the next key lies beyond end, this chunk runs past the quote and the loop stops
		    // because start is no longer below end.
		    start = temp;

			//if start -1 
			if(start == -1)
			{
				break;
			}
			}
		LOG.dd("EXTRACT", "finished");
		return streams;
	}

}
