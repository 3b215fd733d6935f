package com.tm.speedtest;

import android.graphics.Bitmap;
import android.os.Handler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * WebViewClient that communicates any events to the given handler
 */
public final class STDefaultWebClient extends WebViewClient
{
	/**
	 * every page event is forwarded as a message, so the handler processes it on its own thread.
	 */
	private final Handler handler;
	
	public STDefaultWebClient(final Handler handler)
	{
		this.handler = handler;
	}
	
	public void onPageStarted(WebView view, String url, Bitmap favicon)
	{
		// the message obj carries the start time as a Long in milliseconds.
		final long start = System.currentTimeMillis();
		// send time back to handler
		handler.obtainMessage(STConstants.WEB_LOAD_INIT, Long.valueOf(start)).sendToTarget();
	}
	
	public void onPageFinished(WebView view, String url)
	{
		// FINISHED carries the end time; DONE is sent 1000 ms later, so it arrives after FINISHED.
		final long end = System.currentTimeMillis();
		// send time back to handler
		handler.obtainMessage(STConstants.WEB_LOAD_FINISHED, Long.valueOf(end)).sendToTarget();
		// send general WEB LOAD finished
		handler.sendEmptyMessageDelayed(STConstants.WEB_LOAD_DONE, 1000);
	}
	
	/**
	 * the error code travels as a String in the message obj.
	 */
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
	{
		// signal general error to handler
		handler.obtainMessage(STConstants.ERROR_WEB_LOAD, String.valueOf(errorCode)).sendToTarget();
	}
}
