/*
 * Performs one HTTP/1.1 GET over a plain socket and times each phase of it. The request bytes are
 * built once in the constructor. Callers then run connect, sendRequestHeaders,
 * readResponseHeaders, parseResponseHeaders and readContent in that order, each step relying on
 * the socket, buffer, byteCount or headerLength left by the one before. They finish with close and
 * then getResult. Each phase records a start and an end timestamp under a label in the shared
 * times and labels arrays, and getDuration later sums those pairs into the per-phase delays that
 * getMessage reports.
 */
package com.tm.speedtest;

import com.tm.util.ByteValues;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.Date;

import org.apache.http.impl.cookie.DateUtils;

/**
 * implements HTTP methods to enable fine grained control on the HTTP connection.
 * to make use of this use the following method calls one after the other:
 * connect, sendRequestHeaders, readResponseHeaders, parseResponseHeaders, readContent
 */
public final class STHttpConnection
{
	URL												url;
	STHttpHeaders									responseHeaders;
	/**
	 * times and labels are parallel arrays that addTime fills in call order: entry i is timestamp
	 * times[i], recorded under labels[i].
	 */
	long[]											times;
	String[]										labels;
	Socket											socket;
	InputStream										in;
	OutputStream									out;
	/**
	 * Holds the response header and any body bytes that arrived with it. readContent reuses the
	 * buffer from index 0, so body bytes are counted but not kept.
	 */
	byte[]											buffer;
	String											since;
	byte[]											query;
	long											startTs;
	long											finishTs;
	/**
	 * headerLength is the offset where the CRLFCRLF terminator starts, so it excludes the
	 * terminator. byteCount is the total number of response bytes read so far across all reads.
	 */
	int												headerLength;
	int												targetLength;
	int												byteCount;
	int												timeout;
	int												labelCount;
	int												addrIdx;
	int												addrLength;
	byte[]											addrRaw;

	/**
	 * The order of this array fixes the order of the eight durations in the delay{} section of
	 * getMessage.
	 */
	private static final String[]					LABEL_TIMES				= { "connect", "dns lookup", "tcp handshake",
			"send request", "read response header", "parse response header", "read content", "read stream"										};
	private static final String						LABEL_CONNECT			= "connect";
	private static final String						LABEL_DNS_LOOKUP		= "dns lookup";
	private static final String						LABEL_TCP_HANDSHAKE		= "tcp handshake";
	private static final String						LABEL_SEND_REQUEST		= "send request";
	private static final String						LABEL_READ_RESPONE_HEADER
																			= "read response header";
	private static final String						LABEL_PARSE_RESPONE_HEADER
																			= "parse response header";
	private static final String						LABEL_READ_CONTENT		= "read content";
	private static final String						LABEL_READ_STREAM		= "read stream";

	private static final String						CRLF					= "\r\n";

	public STHttpConnection(final URL url)
	{
		this(url, 30000);
	}

	public STHttpConnection(final URL url, final int timeout)
	{
		this.url = url;
		this.timeout = timeout;

		try
		{
			// 48 * 60 * 60 * 1000 is 172800000 ms, so the date is two days before now, formatted
			// as an HTTP date. If formatting throws, since stays null and no If-Modified-Since
			// header is sent.
			since = DateUtils.formatDate(new Date(System.currentTimeMillis() - 48 * 60 * 60 * 1000));
		} catch (Exception e)
		{}
		query = getRequestHeaders(url, since);
		buffer = new byte[8192];
		responseHeaders = new STHttpHeaders();
		times = new long[32];
		labels = new String[32];
	}

	public void connect() throws IOException
	{
		final String host = url.getHost();
		// URL.getPort returns -1 when the URL has no port, so port 80 is used.
		final int port = url.getPort() > 0 ? url.getPort() : 80;
		Socket skt = null;
		long cts = 0;
		long dts = 0;
		long ats;
		long ets;
		long vts;

		ats = System.currentTimeMillis();
		startTs = ats;
		final InetAddress[] addrs = InetAddress.getAllByName(host);
		// all means dns has been requested
		ets = System.currentTimeMillis();
		// The connect start is stamped here, but its end is stamped only at the end of this
		// method. So the connect duration covers DNS, every connection attempt and stream setup.
		// The interleaved labels do not disturb the pairing, because getDuration matches entries
		// by label.
		addTime(LABEL_CONNECT, ats);
		addTime(LABEL_DNS_LOOKUP, ats);
		addTime(LABEL_DNS_LOOKUP, ets);

		addrLength = addrs.length;
		// now lets connect to each ip
		for (int i = 0; i < addrLength; i++)
		{
			// Addresses are tried in the order DNS returned them. A failed attempt moves on to the
			// next address, and only the failure on the last address is rethrown, so connect
			// throws only after every address has failed.
			skt = new Socket();
			final InetAddress addr = addrs[i];
			try
			{
				cts = System.currentTimeMillis();
				skt.connect(new InetSocketAddress(addr, port), timeout);
				dts = System.currentTimeMillis();
			} catch (IOException e)
			{
				if (i == addrLength - 1)
				{
					throw e;
				}
				continue;
			}
			// addrIdx and addrRaw record which address answered, for getMessage.
			addrIdx = i;
			addrRaw = addr.getAddress();
			break;
		}
		// Reached only when the loop never ran, that is when zero addresses were returned.
		if (skt == null)
		{
			throw new IOException("Can't establish connection");
		}
		// cts and dts come from the successful attempt only, so the handshake time excludes any
		// failed tries.
		addTime(LABEL_TCP_HANDSHAKE, cts);
		addTime(LABEL_TCP_HANDSHAKE, dts);

		// time to store result and setup
		socket = skt;
		socket.setReceiveBufferSize(8192);
		socket.setKeepAlive(false);
		in = socket.getInputStream();
		out = socket.getOutputStream();
		vts = System.currentTimeMillis();
		addTime(LABEL_CONNECT, vts);
	}

	public void sendRequestHeaders() throws IOException
	{
		long ats;
		long ets;
		ats = System.currentTimeMillis();
		// out is set by connect, so that call must come first.
		out.write(query);
		out.flush();
		// writting to server done
		ets = System.currentTimeMillis();
		addTime(LABEL_SEND_REQUEST, ats);
		addTime(LABEL_SEND_REQUEST, ets);
	}

	public int readResponseHeaders() throws IOException
	{
		int len = buffer.length;
		int off = 0;
		int numBytes;
		int headerEnd = -1;
		long ats;
		long ets;
		ats = System.currentTimeMillis();
		// Each read appends at off into the remaining space len. The search scans every byte read
		// so far from index 0, so a terminator split across two reads is still found. The loop
		// also ends at end of stream (-1), or when the buffer is full, because a read with len 0
		// returns 0.
		for (numBytes = fill(in, buffer, off, len, this); numBytes > 0; numBytes = fill(in, buffer, off, len, this))
		{
			byteCount += numBytes;
			headerEnd = indexOf(buffer, 0, byteCount, ByteValues.CRLFCRLF);
			if (headerEnd >= 0)
			{
				break;
			}
			off += numBytes;
			len -= numBytes;
		}
		// Without a blank line, the code falls back to the first CRLF, which leaves only the
		// status line. It throws if there is no CRLF at all.
		if (headerEnd < 0)
		{
			headerEnd = indexOf(buffer, 0, byteCount, ByteValues.CRLF);
			if (headerEnd < 0)
			{
				throw new IOException("Invalid response headers");
			}
		}
		// For example, "HTTP/1.1 200 OK\r\n\r\n" has CRLFCRLF at 15, so headerLength is 15.
		headerLength = headerEnd;
		ets = System.currentTimeMillis();
		addTime(LABEL_READ_RESPONE_HEADER, ats);
		addTime(LABEL_READ_RESPONE_HEADER, ets);
		return headerEnd;
	}

	public void parseResponseHeaders() throws Exception
	{
		int aFrom;
		int aTo;
		int aPos;
		int aPosE;
		String aKey;
		String aVal;
		String aHttpCode;
		long ats;
		long ets;
		ats = System.currentTimeMillis();

		aFrom = 0;
		// aTo reaches 2 bytes past headerLength. This keeps the last header line's own CRLF in
		// range but not the blank line, so the loop ends after the last header.
		aTo = headerLength + ByteValues.CRLF.length;
		aPosE = indexOf(buffer, aFrom, aTo, ByteValues.CRLF);
		if (aPosE < 0)
		{
			aPosE = aTo;
		}
		// The status code lies between the first and second spaces. For "HTTP/1.1 200 OK" the
		// spaces are at 8 and 12, giving "200". A code that is not numeric makes parseInt throw,
		// and that exception passes out of this method.
		aPos = indexOf(buffer, aFrom, aPosE, (byte) ' ');
		aFrom = aPos + 1;
		aPos = indexOf(buffer, aFrom, aPosE, (byte) ' ');
		aHttpCode = new String(buffer, aFrom, aPos - aFrom);
		responseHeaders.statusCode = Integer.parseInt(aHttpCode);
		aFrom = aPosE + ByteValues.CRLF.length;
		do
		{
			aPosE = indexOf(buffer, aFrom, aTo, ByteValues.CRLF);
			if (aPosE < 0)
			{
				break;
			}
			// The key is the text before the first colon. The value starts two bytes after the
			// colon to skip ": ", and STHttpHeaders.add trims it. A line with no colon is stored
			// with an empty key.
			aPos = indexOf(buffer, aFrom, aPosE, (byte) ':');
			if (aPos > 0)
			{
				aKey = new String(buffer, aFrom, (aPos - aFrom));
				aVal = new String(buffer, aPos + 2, (aPosE - aPos - 2));
			}
			else
			{
				aKey = "";
				aVal = new String(buffer, aFrom, (aPosE - aFrom));
			}
			responseHeaders.add(aKey, aVal);
			aFrom = aPosE + ByteValues.CRLF.length;
		} while (true);
		ets = System.currentTimeMillis();
		addTime(LABEL_PARSE_RESPONE_HEADER, ats);
		addTime(LABEL_PARSE_RESPONE_HEADER, ets);
	}

	public void readContent() throws IOException
	{
		final InputStream is = in;
		final int cl;
		int len;
		long ats;
		long ets;
		ats = System.currentTimeMillis();

		// getContentLength also caches the value in responseHeaders.contentLength, which getResult
		// reads directly.
		cl = responseHeaders.getContentLength();
		if (cl >= 0)
		{
			// targetLength is the size of the whole response: header, plus 4, plus body. For
			// example, headerLength 200 and Content-Length 1000 give 1204; if the header read
			// already brought 1024 bytes, 180 remain. Without a Content-Length, cl is -1,
			// targetLength stays 0 and no further reads happen.
			targetLength = headerLength + ByteValues.CRLFCRLF.length + cl;
		}
		// Body bytes are read into the buffer from index 0, overwriting earlier data, and are only
		// counted. Nothing is decoded, so byteCount is the number of bytes as received.
		while (byteCount < targetLength)
		{
			len = fill(is, buffer, 0, buffer.length, this);
			if (len <= 0)
			{
				break;
			}
			byteCount += len;
		}
		ets = System.currentTimeMillis();
		addTime(LABEL_READ_CONTENT, ats);
		addTime(LABEL_READ_CONTENT, ets);
	}

	public void close()
	{
		// finishTs ends the total delay that getResult and getMessage compute as finishTs -
		// startTs, so close must run before them.
		finishTs = System.currentTimeMillis();

		// Each close sits in its own try block, so a failure on one stream still lets the others
		// close.
		try
		{
			if (in != null)
			{
				in.close();
			}
		} catch (Exception e)
		{}
		try
		{
			if (out != null)
			{
				out.close();
			}
		} catch (Exception e)
		{}
		try
		{
			if (socket != null)
			{
				socket.close();
			}
		} catch (Exception e)
		{}
	}

	private void addTime(String label, long time)
	{
		// Once 32 entries are stored, further stamps are dropped silently. fill adds two stamps
		// per read, so a long body can push out the read content pair, which is added after its
		// loop, and its duration then reads 0.
		if (labelCount >= 0 && labelCount < labels.length)
		{
			times[labelCount] = time;
			labels[labelCount] = label;
			labelCount++;
		}
	}

	public STHttpConnectionResult getResult(int error, String errorMsg)
	{
		final STHttpConnectionResult r = new STHttpConnectionResult();
		// A null errorMsg becomes "" so that getMessage can call replace on it.
		errorMsg = errorMsg == null ? "" : errorMsg;
		r.msg = getMessage(error, errorMsg);
		r.delay = (int) (finishTs - startTs);
		r.handshakeDelay = getDuration(LABEL_TCP_HANDSHAKE);
		// This reads the raw field, which stays -1 unless getContentLength found a header earlier;
		// readContent calls getContentLength.
		r.contentLength = responseHeaders.contentLength;
		r.httpCode = responseHeaders.statusCode;
		r.headerLength = headerLength;
		r.byteCount = byteCount;
		r.errorCode = error;
		r.errorMsg = errorMsg;
		return r;
	}

	private String getMessage(int error, String errorMsg)
	{
		final StringBuilder sb = new StringBuilder();
		int l;

		// The output has the form
		// delay{d1#...#d8#total}val{status#length#type#headerLength#byteCount#addrLength#addrIdx#address},
		// followed by err{code#msg} when error is greater than 0.
		sb.append("delay{");
		for (String label : LABEL_TIMES)
		{
			int dur = getDuration(label);
			sb.append(dur);
			sb.append("#");
		}
		l = (int) (finishTs - startTs);
		sb.append(l);
		sb.append("}");
		sb.append("val{");
		sb.append(responseHeaders.statusCode);
		sb.append("#");
		sb.append(responseHeaders.getContentLength());
		sb.append("#");
		sb.append(responseHeaders.getContentType());
		sb.append("#");
		sb.append(headerLength);
		sb.append("#");
		sb.append(byteCount);
		sb.append("#");
		sb.append(addrLength);
		sb.append("#");
		sb.append(addrIdx);
		sb.append("#");
		if (addrRaw != null)
		{
			for (int i = 0; i < addrRaw.length; i++)
			{
				// Masking with & 0xff prints each byte as unsigned, so byte -64 prints as 192. The
				// bytes are joined with dots.
				sb.append(((int) addrRaw[i]) & 0xff);
				if (i < addrRaw.length - 1)
				{
					sb.append(".");
				}
			}
		}
		sb.append("}");
		if (error > 0)
		{
			// Braces are removed from errorMsg so it cannot break the {} sections.
			sb.append("err{").append(error).append("#").append(errorMsg.replace("{", "").replace("}", "")).append("}");
		}
		return sb.toString();
	}

	private int getDuration(String label)
	{
		// repeat holds the index of an unmatched start entry. The next entry with the same label
		// closes the pair and adds the difference. For example, read stream stamps at 100, 130,
		// 140 and 190 give (130-100)+(190-140)=80. A trailing start with no end adds nothing.
		int repeat = -1;
		int dur = 0;

		for (int i = 0; i < labelCount; i++)
		{
			if (label.equals(labels[i]))
			{
				if (repeat < 0)
				{
					repeat = i;
					continue;
				}
				dur += times[i] - times[repeat];
				repeat = -1;
			}
		}
		return dur;
	}

	private static int fill(final InputStream in, byte[] buffer, final int off, final int len,
			final STHttpConnection conn) throws IOException
	{
		final int res;
		long ats;
		long ets;
		ats = System.currentTimeMillis();
		// The read result is passed back unchanged: -1 at end of stream, otherwise the number of
		// bytes read.
		res = in.read(buffer, off, len);
		ets = System.currentTimeMillis();

		conn.addTime(LABEL_READ_STREAM, ats);
		conn.addTime(LABEL_READ_STREAM, ets);
		return res;
	}

	private static int indexOf(final byte[] buffer, final int from, final int to, byte val)
	{
		// Checks that from and to lie within the buffer, then returns the first index in [from,
		// to) that holds val, or -1.
		if (from < 0 || from > buffer.length || to < 0 || to > buffer.length)
		{
			throw new IndexOutOfBoundsException();
		}
		for (int i = from; i < to; i++)
		{
			if (buffer[i] == val)
			{
				return i;
			}
		}
		return -1;
	}

	private static int indexOf(final byte[] buffer, final int from, final int to, final byte[] forSearch)
	{
		if (from < 0 || from > buffer.length || to < 0 || to > buffer.length)
		{
			throw new IndexOutOfBoundsException();
		}

		int len = forSearch.length;
		// last = to - len, so a match must end before to. i is set to each candidate start and
		// reset to -1 at the first mismatching byte. The outer loop stops at the first full match
		// and returns its start.
		final int last = to - len;
		int i = -1;
		for (int j = from; j <= last && i < 0; j++)
		{
			i = j;
			for (int k = 0; k < forSearch.length; k++)
			{
				if (forSearch[k] != buffer[j + k])
				{
					i = -1;
					break;
				}
			}
		}
		return i;
	}

	public static byte[] getRequestHeaders(final URL url, final String since)
	{
		final String host = url.getHost();
		// an empty path requests the root
		final String path = url.getPath().isEmpty() ? "/" : url.getPath();

		final StringBuilder query = new StringBuilder();
		query.append("GET ").append(path).append(" HTTP/1.1").append(CRLF);
		query.append("Accept-Encoding").append(":").append("gzip,deflate").append(CRLF);
		// Asks the server to end the stream after its response.
		query.append("Connection").append(":").append("close").append(CRLF);
		query.append("Accept").append(":").append("*/*").append(CRLF);
		query.append("Host").append(":").append(host).append(CRLF);
		if (since != null)
		{
			query.append("If-Modified-Since").append(":").append(since).append(CRLF);
		}
		query.append(CRLF);
		// getBytes uses the platform default charset.
		return query.toString().getBytes();
	}
}
