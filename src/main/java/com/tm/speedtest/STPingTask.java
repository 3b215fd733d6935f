/*
 * Runs the system ping command against one address, collects its standard output and hands the
 * parsed statistics to the handler as message 304. The outer loop body executes at most once,
 * because every path through it sets running to false. Message 302 is sent just before waiting for
 * the process. Failures to start or wait on the process record 506, and stream failures record
 * 503. interrupt() may be called from another thread: it closes the streams and destroys the
 * process, which ends the blocking read, and whatever output was buffered is still parsed and
 * reported.
 */
package com.tm.speedtest;

import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

final class STPingTask extends STTask {
    private final Handler handler;

    private final String address;

    private boolean running = true;

    /**
     * Kept as fields rather than locals so interrupt() can reach the live process and its streams.
     */
    private Process ping = null;
    private InputStream is = null;
    private ByteArrayOutputStream out = null;

    /* --- Constructor --- */

    public STPingTask(final Handler handler, final String addr) {
        this.handler = handler;
        address = addr;
    }

    /* --- Interface --- */

    @Override
    public void run() {
        int error = 0;
        String errorMsg = "";

        final Thread thread = Thread.currentThread();

        while (!thread.isInterrupted() && running) {
            final Runtime rt = Runtime.getRuntime();

            // Execute the ping command and wait for it to finish
            try {
                final String[] cmd = new String[] { "ping", "-c 5", address };
                ping = rt.exec(cmd);

            } catch (final Exception e) {
                error = 506;
                errorMsg = e.getMessage();
                running = false;
                break;
            }

            if (ping != null) {
                try {
                    handler.sendEmptyMessage(302);
                    // The output is read only after the process exits, so the read loop below
                    // drains output that is already complete.
                    ping.waitFor();

                } catch (final Exception e) {
                    error = 506;
                    errorMsg = e.getMessage();
                    running = false;
                    break;
                }
            } else {
                error = 503;
                errorMsg = "Ping failed";
                running = false;
                break;
            }

            // Read data from the input stream
            try {
                is = ping.getInputStream();

            } catch (final Exception e) {
                error = 503;
                errorMsg = e.getMessage();
                running = false;
                break;
            }

            final byte[] buf = new byte[1024];
            int n = 0;
            out = new ByteArrayOutputStream();

            // n starts at 0 so the loop is entered; read returns -1 at end of stream, which ends
            // it, and a zero-length read writes nothing.
            while (n > -1) {
                try {
                    n = is.read(buf);

                    if (n > 0) {
                        out.write(buf, 0, n);
                    }
                } catch (final Exception e) {
                    error = 503;
                    errorMsg = e.getMessage();
                    running = false;
                    break;
                }
            }

            running = false;
        }

        // If the process never started, out is null, and the null response makes parseValues
        // replace the error with 506 and its own message.
        String pingResp = null;

        if (out != null) {
            pingResp = out.toString();
        }

        // Process the output information
        final STPingResult result = STUtils.parseValues(pingResp, address, error,
                errorMsg);

        handler.obtainMessage(304, result).sendToTarget();
    }

    @Override
    public void interrupt() {
        running = false;

        if (is != null) {
            try {
                is.close();
            } catch (final IOException e) {
            }
        }

        if (out != null) {
            try {
                out.close();
            } catch (final IOException e) {
            }
        }

        if (ping != null) {
            ping.destroy();
        }
    }
}
