/*
 * Forwards WebView page-load events to a handler. The start time goes out as message 402, the
 * finish time as message 403 followed one second later by an empty 400, and load errors as 507
 * with the error code as a string. Timestamps are wall-clock milliseconds.
 */
package com.tm.speedtest;

import android.graphics.Bitmap;
import android.os.Handler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

final class STWebClient extends WebViewClient {
    private final Handler handler;

    /* --- Constructor --- */

    public STWebClient(final Handler handler) {
        this.handler = handler;
    }

    /* --- Interface --- */

    @Override
    public void onPageStarted(final WebView view, final String url,
            final Bitmap favicon) {
        final long start = System.currentTimeMillis();

        handler.obtainMessage(402, Long.valueOf(start))
                .sendToTarget();
    }

    @Override
    public void onPageFinished(final WebView view, final String url) {
        final long end = System.currentTimeMillis();

        // Report the end time, then send a delayed tick message
        handler.obtainMessage(403, Long.valueOf(end))
                .sendToTarget();
        // Sent with a 1000 ms delay after 403, so the receiver gets the end time before this
        // delayed message.
        handler.sendEmptyMessageDelayed(400,
                1 * 1000);
    }

    @Override
    public void onReceivedError(final WebView view, final int errorCode,
            final String description, final String failingUrl) {
        handler.obtainMessage(507,
                String.valueOf(errorCode)).sendToTarget();
    }
}
