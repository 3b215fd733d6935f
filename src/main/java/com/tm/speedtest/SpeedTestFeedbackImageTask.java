/*
 * Fetches one image over a URL connection on the AsyncTask background thread and decodes it into a
 * Bitmap, logging and swallowing any failure.
 */
package com.tm.speedtest;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.tm.util.LOG;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Loads the result picture of the feedback dialog from the feedback server. The URL is the only
 * parameter; the result is null if the picture cannot be loaded or decoded.
 */
public class SpeedTestFeedbackImageTask extends AsyncTask<String, Void, Bitmap> {

	private static final String TAG = "RO.SpeedTestFeedbackImageTask";

	@Override
	protected Bitmap doInBackground(String... urls) {
		Bitmap bmp = null;
		InputStream in = null;
		try {
			// Only the first URL is used; an empty argument array throws inside the try and so
			// yields null.
			final URLConnection conn = new URL(urls[0]).openConnection();
			conn.setDoInput(true);
			conn.connect();
			in = conn.getInputStream();
			bmp = BitmapFactory.decodeStream(in);
		} catch (Exception e) {
			LOG.stackTrace(TAG, e);
		} finally {
			// A failed close is ignored, because the decoded bitmap is already in hand and is
			// still returned.
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
				}
			}
		}
		return bmp;
	}
}
