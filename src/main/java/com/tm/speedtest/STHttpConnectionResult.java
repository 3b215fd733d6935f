package com.tm.speedtest;

/**
 * simple pojo that carries result data of a HTTP run back to the caller
 */
public class STHttpConnectionResult
{
	/**
	 * filled only by STHttpConnection.getResult; delay is close time minus connect start in ms,
	 * and contentLength is -1 without a Content-Length header.
	 */
	String	msg;
	int		delay;
	int		handshakeDelay;
	int		httpCode;
	int		contentLength;
	int		errorCode;
	String	errorMsg;
	int		headerLength;
	int		byteCount;

	public String getMessage()
	{
		return msg;
	}

	public int getDelay()
	{
		return delay;
	}

	public int getHttpCode()
	{
		return httpCode;
	}

	public int getContentLength()
	{
		return contentLength;
	}

	public int getErrorCode()
	{
		return errorCode;
	}

	public String getErrorMessage()
	{
		return errorMsg;
	}
}
