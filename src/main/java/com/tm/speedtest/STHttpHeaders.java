/*
 * Keeps parsed header lines as alternating key and trimmed-value entries in one list.
 * Content-Length and Content-Type are derived from that list on first request and cached in fields
 * that STHttpConnection also reads directly.
 */
package com.tm.speedtest;

import java.util.ArrayList;

public final class STHttpHeaders
{
	ArrayList<String>							lines;
	int											statusCode;
	int											contentLength;
	String										contentType;

	private static final String					CONTENT_LENGTH	= "Content-Length";
	private static final String					CONTENT_TYPE	= "Content-Type";

	public STHttpHeaders()
	{
		lines = new ArrayList<String>();
		contentLength = -1;
		contentType = null;
	}

	public void add(String key, String value)
	{
		lines.add(key);
		lines.add(value.trim());
	}

	public String getContentType()
	{
		if (contentType == null)
		{
			ArrayList<String> aList = lines;
			String aKey;
			String aVal;
			// size is one less than the list size, so i + 1 always indexes a value. The first key
			// matching case-insensitively wins. When there is no match, "" is cached, so later add
			// calls do not change the result.
			for (int i = 0, size = aList.size() - 1; i < size; i += 2)
			{
				aKey = aList.get(i);
				aVal = aList.get(i + 1);
				if (CONTENT_TYPE.equalsIgnoreCase(aKey))
				{
					contentType = aVal;
					break;
				}
			}
			if (contentType == null)
			{
				contentType = "";
			}
		}
		return contentType;
	}

	public int getContentLength()
	{
		if (contentLength < 0)
		{
			ArrayList<String> aList = lines;
			String aKey;
			String aVal;
			for (int i = 0, size = aList.size() - 1; i < size; i += 2)
			{
				aKey = aList.get(i);
				aVal = aList.get(i + 1);

				if (CONTENT_LENGTH.equalsIgnoreCase(aKey))
				{
					try
					{
						int len = Integer.parseInt(aVal);
						contentLength = len;
						break;
					} catch (Exception e)
					{
						contentLength = 0;
					}
				}
			}
		}
		return contentLength;
	}
}
