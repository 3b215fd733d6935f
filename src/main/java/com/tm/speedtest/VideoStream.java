/*
 * Holds one video stream entry parsed from a line of key=value pairs and picks entries by
 * resolution. parse extracts quality, itag, sig, url (URL-decoded as UTF-8) and fallback_host;
 * getStream finds the first entry whose URL contains the itag for a requested resolution, and
 * getStreamURL appends the signature when one was parsed.
 */
package com.tm.speedtest;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;

public class VideoStream
{
	String Quality;
	String iTag;
	String Signature;
	String URL;
	String Fallback_Host;
	String Type;

	public static final int Res_1080p = 1;
	public static final int Res_720p = 2;
	public static final int Res_360p = 3;
	public static final int Res_240p = 4;
	public static final int Res_144p = 5;

	public String getURL()
	{
		return URL;
	}

	public static VideoStream parse(String line)
	{
		VideoStream vid = new VideoStream();
		vid.Quality = getTagValue("quality=", line);
		vid.iTag = getTagValue("itag=", line);
		vid.Signature = getTagValue("sig=", line);
		vid.URL = getTagValue("url=", line);
		if (vid.URL != null)
		{
			try
			{
				vid.URL = URLDecoder.decode(vid.URL, "UTF-8");
			}
			catch (UnsupportedEncodingException e)
			{
				e.printStackTrace();
			}
		}
		vid.Fallback_Host = getTagValue("fallback_host=", line);

		return vid;
	}



	public String getStreamURL()
	{
		// The signature goes last as an extra query parameter; URL is returned unchanged when no
		// sig= field was found.
		if (Signature != null)
			return URL + "&signature=" + Signature;
		else return URL;

	}

	private static String getTagValue(String tag, String line)
	{
		int index = line.indexOf(tag);
		int index_color = line.indexOf("\\u0026", index);
		int index_comma = line.indexOf(",", index);
		int iNext = -1;
		if ((index_color == -1) && (index_comma == -1))
			iNext = line.length();
		else
		{
			if ((index_color != -1) && ((index_color < index_comma) || (index_comma == -1)))
				iNext = index_color;
			else if (index_comma != -1)
				iNext = index_comma;
		}

		String val = null;

		if ((index > -1) && (iNext > -1) && (index + tag.length() < iNext))
		{
			val = line.substring(index + tag.length(), iNext);

		}

		return val;
	}

	/**
	 * Fields never set are written as the word null.
	 */
	public void dump(BufferedWriter bw)
	{
		try
		{
			bw.write("Quality: " + Quality);
			bw.newLine();

			bw.write("URL: " + URL);
			bw.newLine();

			bw.write("Fallback_Host: " + Fallback_Host);
			bw.newLine();

			bw.write("Type: " + Type);
			bw.newLine();

			bw.write("Signature: " + Signature);
			bw.newLine();

			bw.write("iTag: " + iTag);
			bw.newLine();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	public static VideoStream getStream(List<VideoStream> list, final int res_ID)
	{
		String stream_ID = null;

		// An unknown res_ID leaves stream_ID null, and null is returned without scanning.
		switch (res_ID)
		{
		case Res_1080p:
			stream_ID = "itag=37";
			break;
		case Res_720p:
			stream_ID = "itag=22";
			break;
		case Res_360p:
			stream_ID = "itag=34";
			break;
		case Res_240p:
			stream_ID = "itag=36";
			break;
		case Res_144p:
			stream_ID = "itag=17";
			break;
		}

		if (stream_ID != null)
		{
			for (VideoStream vid : list)
			{
				// Matched as a substring of the decoded URL; the first match in list order wins,
				// and entries without a URL are skipped.
				if (vid.URL != null)
					if (vid.URL.contains(stream_ID))
						return vid;
			}
		}
		return null;
	}

}
