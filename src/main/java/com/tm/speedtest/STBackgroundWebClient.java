/*
 * Reports WebView page events to a handler: message 402 with the start time in epoch milliseconds,
 * 403 with the finish time followed by 400 one second later, and 507 with the error code as a
 * string.
 */
package com.tm.speedtest;

import android.graphics.Bitmap;
import android.os.Handler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

final class STBackgroundWebClient extends WebViewClient {

	private final Handler handler;

	public STBackgroundWebClient(Handler handler) {
		this.handler = handler;
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		long time = System.currentTimeMillis();
		handler.obtainMessage(402, Long.valueOf(time)).sendToTarget();
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		long time = System.currentTimeMillis();
		handler.obtainMessage(403, Long.valueOf(time)).sendToTarget();
		handler.sendEmptyMessageDelayed(400, 1000);
	}

	@Override
	public void onReceivedError(WebView view, int error, String desc, String url) {
		handler.obtainMessage(507, String.valueOf(error)).sendToTarget();
	}
}
