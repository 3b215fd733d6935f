/*
 * Downloads a JSON speed test server configuration and passes it to updateSTTargets when it looks
 * valid. run() sends message 1001 as progress around each stage and 1000 at the end. Every failure
 * goes to onException instead of being thrown. A valid config needs a "speedtest_server_url" array
 * in which every entry has at least four semicolon-separated fields. interrupt() does nothing, so
 * a started run always completes.
 */
package com.tm.speedtest;

import android.os.Handler;

import com.tm.monitoring.TMCoreMediator;
import com.tm.monitoring.TMMonitor;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServerConfigTask extends STTask {
	private final Handler handler;
	TMCoreMediator sME;
	TMMonitor monitor;

	public ServerConfigTask(final Handler handler) {
		this.handler = handler;
		this.sME = TMCoreMediator.getInstance();
	}

	/* --- Interface --- */
	public void run() {
		final String url = "http://config.example/mobile_clients/configs/speedtest/speed_test_v01.txt";

		handler.sendEmptyMessage(1001);

		final byte[] buffer = httpRequest(url);

		handler.sendEmptyMessage(1001);

		// httpRequest returns an empty array on any failure, because it swallows the exception
		// after reporting it; that case is reported here once more.
		if (buffer.length == 0) {
			sME.onException(new Exception(
					"Invalid speedtest server config length."));

		} else {
			try {
				final JSONObject jsonObj = sME.decodeJSON(buffer);

				if (jsonObj.has("speedtest_server_url")) {
					// If the entries fail the format check, the targets are left unchanged and no
					// error is reported here.
					if (checkJSONFormat(jsonObj)) {
						sME.updateSTTargets(jsonObj);
					}

					handler.sendEmptyMessage(1001);

				} else {
					sME.onException(new Exception(
							"Can't update speedtest server config."));
					handler.sendEmptyMessage(1001);
				}

			} catch (final Exception e) {
				sME.onException(e);
			}
		}

		handler.sendEmptyMessage(1000);

	}

	/* --- Private Methods --- */
	private boolean checkJSONFormat(final JSONObject jsonObj) {

		// An empty array returns false. Example: "a;b;c;d" passes and "a;b;c" fails; split drops
		// trailing empty strings, so "a;b;;" counts as only two fields.
		final String[] val;
		try {
			JSONArray array = jsonObj.getJSONArray("speedtest_server_url");

			int len = array.length();
			val = new String[len];

			for (int idx = 0; idx < len; idx++) {
				val[idx] = array.getString(idx);
			}

			if (val != null && val.length != 0) {
				try {
					for (int idx = 0; idx < val.length; idx++) {
						final String[] parts = val[idx].split(";");

						if (parts == null || parts.length == 0
								|| parts.length < 4) {
							return false;
						}
					}

					return true;

				} catch (final Exception e) {
					sME.onException(e);
				}
			}
		} catch (final Exception e) {
			sME.onException(e);
		}

		return false;
	}

	private byte[] httpRequest(final String url) {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();

		try {
			final URL netURL = new URL(url);

			// Both the connect and the read time out after five seconds, and a timeout ends up in
			// the catch below.
			final int timeoutMillis = 5000;

			final HttpURLConnection conn = (HttpURLConnection) netURL
					.openConnection();

			conn.setConnectTimeout(timeoutMillis);
			conn.setReadTimeout(timeoutMillis);
			conn.setRequestMethod("GET");

			conn.connect();

			final InputStream in = conn.getInputStream();
			final byte[] buffer = new byte[1024];
			int len = in.read(buffer);

			// read returns -1 at end of stream, and a zero return also ends the loop.
			while (len > 0) {
				out.write(buffer, 0, len);

				len = in.read(buffer);
			}

			conn.disconnect();
			in.close();
			out.flush();
		} catch (final Exception e) {
			sME.onException(e);
			// Sends 1000 early on failure; run() sends it again when it finishes.
			handler.sendEmptyMessage(1000);
		}

		return out.toByteArray();
	}

	@Override
	public void interrupt() {

	}
}
