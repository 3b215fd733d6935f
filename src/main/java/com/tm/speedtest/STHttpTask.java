/*
 * Runs one HTTP request as a runnable task and reports the outcome through an Android Handler.
 * run() walks a fixed chain: parse the URL, connect, send and read headers, then read the body.
 * Each stage runs only if every earlier one left error at 0; a failing stage records its own code
 * (501 to 504) and the exception message. When a connection object exists, its result goes out as
 * message 322, and a final message 911 always follows, carrying 0 or 40.
 */
package com.tm.speedtest;

import android.os.Handler;

import java.net.URL;

public class STHttpTask extends STTask {
    private final Handler handler;

    private String url;

    /**
     * Cleared by interrupt() and after a successful request; while false, run() skips the request
     * but still sends message 911.
     */
    private boolean running = true;

    /* --- Constructor --- */

    public STHttpTask(final Handler handler, final String url) {
        this.handler = handler;
        this.url = url;
    }

    /* --- Interface --- */

    @Override
    public void run() {
        int error = 0, statusCode = 0;
        String errMsg = "";
        STHttpConnection conn = null;

        if (running) {
            URL netURL;

            try {
                netURL = new URL(url);
            } catch (final Exception e) {
                error = 501;
                errMsg = e.getMessage();
                netURL = null;
            }

            if (netURL != null) {
                conn = new STHttpConnection(netURL);

                try {
                    conn.connect();
                } catch (final Exception e) {
                    error = 502;
                    errMsg = e.getMessage();
                }

                if (error == 0) {
                    try {
                        conn.sendRequestHeaders();
                        conn.readResponseHeaders();
                        conn.parseResponseHeaders();
                    } catch (final Exception e) {
                        error = 503;
                        errMsg = e.getMessage();
                    }
                }

                if (error == 0) {
                    try {
                        conn.readContent();
                    } catch (final Exception e) {
                        error = 504;
                        errMsg = e.getMessage();
                    }
                }

                if (error == 0) {
                    statusCode = conn.responseHeaders.statusCode;
                    running = false;
                }
            }
        }

        // conn stays null when the task was interrupted first or the URL failed to parse, and then
        // no 322 result is sent.
        if (conn != null) {
            conn.close();

            final STHttpConnectionResult result = conn.getResult(error, errMsg);
            handler.obtainMessage(322, result).sendToTarget();
        }

        final Integer code;

        // Only 200 and 304 count as success. For example, a clean 404 gives error 0 but code 40,
        // and a skipped run (statusCode still 0) also gives 40.
        if (error > 0 || (statusCode != 200 && statusCode != 304)) {
            code = 40;
        } else {
            code = 0;
        }

        this.handler.obtainMessage(911, code).sendToTarget();
    }

    @Override
    public void interrupt() {
        running = false;
    }
}
