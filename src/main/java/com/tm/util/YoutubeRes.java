/*
 * Holds a lazily created, single shared table that maps itag numbers to Resolution entries.
 * getCodec pulls the itag value out of a URI's query and returns the matching entry's text form,
 * or an empty string when there is no URI, no query, no usable itag or no entry.
 */
package com.tm.util;

import android.net.Uri;

import java.util.HashMap;

public final class YoutubeRes extends HashMap<Integer, Resolution> {

	private static final long serialVersionUID = 1L;

	static YoutubeRes _instance = null;

	private YoutubeRes() {
		put(5, new Resolution(320, 240, "FLV", "MP3", "H.263"));
		put(17, new Resolution(176, 144, "3GPP", "AAC", "MPEG"));
		put(18, new Resolution(640, 360, "MP4", "AAC", "H.264"));
		put(22, new Resolution(1280, 720, "MP4", "AAC", "H.264"));
		put(34, new Resolution(640, 360, "FLV", "AAC", "H.264"));
		put(35, new Resolution(854, 480, "FLV", "AAC", "H.264"));
		put(36, new Resolution(320, 240, "3GPP", "AAC", "MPEG-4"));
		put(37, new Resolution(1920, 1080, "MP4", "AAC", "H.264"));
		put(38, new Resolution(2048, 1536, "MP4", "AAC", "H.264"));
		put(43, new Resolution(640, 360, "WebM", "Vorbis", "VP8"));
		put(44, new Resolution(854, 480, "WebM", "Vorbis", "VP8"));
		put(45, new Resolution(1280, 720, "WebM", "Vorbis", "VP8"));
		put(46, new Resolution(1920, 1080, "WebM", "Vorbis", "VP8"));
		put(82, new Resolution(640, 360, "MP4", "AAC", "H.264"));
		put(83, new Resolution(854, 480, "MP4", "AAC", "H.264"));
		put(84, new Resolution(1280, 720, "MP4", "AAC", "H.264"));
		put(85, new Resolution(1920, 1080, "MP4", "AAC", "H.264"));
		put(100, new Resolution(640, 360, "WebM", "Vorbis", "VP8"));
		put(101, new Resolution(854, 480, "WebM", "Vorbis", "VP8"));
		put(102, new Resolution(1280, 720, "WebM", "Vorbis", "VP8"));
	}

	/**
	 * Creates the table on first use and returns the same instance afterward.
	 */
	private static YoutubeRes getResolution() {
		if (_instance == null) {
			_instance = new YoutubeRes();
		}

		return _instance;
	}

	public static String getCodec(Uri uri) {
		if( uri==null )
			return "";
		
		String url = uri.getQuery();

		if( url==null )
			return "";
		
		// For query "itag=22&x=1", start is 0 and stop is 7, so the substring "itag=22" splits
		// into "itag" and "22", and entry 22 is used.
		int start = url.indexOf("itag=");
		int stop = url.indexOf("&", start);

		// Requires an & after the itag, so a query where itag is the last parameter returns an
		// empty string.
		if ((start > -1) && (stop > -1) && (stop > start)	&& (stop <= url.length())) {
			String[] values = url.substring(start, stop).split("=");
			if (values.length == 2) {
				Integer itag_value = Integer.parseInt(values[1]);
				Resolution res = getResolution().get(itag_value);
				if (res != null) {
					return res.toString();
				}
			}
		}
		
		return "";
	}
}
