/*
 * Fetches one URL over HTTP up to loop times, keeping one result per completed exchange, and
 * reports the results through a Handler. The constructor posts message 311 at once. run posts 313
 * with the result list and then 310 after 100 ms. interrupt clears the running flag, which is
 * checked before each round. Any failed step ends the loop early, but results gathered so far are
 * still sent.
 */
package com.tm.speedtest;

import android.os.Handler;

import java.net.URL;
import java.util.ArrayList;

public final class HttpPingTask extends STTask {

	private final String url;
	private final int loop;
	private final Handler handler;
	private boolean running = true;

	public HttpPingTask(final Handler handler, final String url, final int loop) {
		this.handler = handler;
		this.url = url;
		this.loop = loop;
		handler.sendEmptyMessage(311);
	}

	@Override
	public void run() {
		final int error = 0;
		final String errMsg = "";

		final ArrayList<STHttpConnectionResult> list = new ArrayList<STHttpConnectionResult>(5);
		for (int i = 0; running && i < loop; ++i) {
			final URL netURL;
			try {
				netURL = new URL(url);
			} catch (final Exception e) {
				e.getMessage();
				break;
			}

			final STHttpConnection conn = new STHttpConnection(netURL);
			try {
				conn.connect();
			} catch (final Exception e) {
				e.getMessage();
				break;
			}

			try {
				conn.sendRequestHeaders();
				conn.readResponseHeaders();
				conn.parseResponseHeaders();
			} catch (final Exception e) {
				e.getMessage();
				conn.close();
				break;
			}

			try {
				conn.readContent();
			} catch (final Exception e) {
				e.getMessage();
				conn.close();
				break;
			}

			conn.close();
			// Error code 0 and an empty message are passed for every stored result, since failed
			// rounds are never added.
			final STHttpConnectionResult result = conn.getResult(error, errMsg);
			list.add(result);
		}


		handler.obtainMessage(313, list).sendToTarget();
		handler.sendEmptyMessageDelayed(310, 100);

	}


	@Override
	public void interrupt() {
		running = false;
	}
}
