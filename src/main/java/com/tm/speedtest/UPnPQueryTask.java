/*
 * Sends the UPnPQuery request to an address over a plain TCP socket on a worker thread and returns
 * the reply through a Handler as message 99, Base64-encoded without line breaks. The outer loop
 * makes a single attempt.
 */
package com.tm.speedtest;

import android.os.Handler;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public class UPnPQueryTask extends STTask
{

	private boolean running = true;

	private final Handler handler;

	private final String bssid;

	private final String address;

	public UPnPQueryTask(final Handler handler, final String bssid, final String address)
	{
		super();
		this.handler = handler;
		this.bssid = bssid;
		this.address = address;
	}

	@Override
	public void run()
	{
		final int port = UPnPQuery.port(bssid);
		final String query = UPnPQuery.query(bssid, address);
		byte[] buffer;
		int len;
		final ByteArrayOutputStream bao = new ByteArrayOutputStream();

		while (running)
		{

			Socket socket = new Socket();
			InputStream is = null;
			OutputStream os = null;
			try
			{
				// 3 s connect timeout; reading then continues until read returns -1, when the
				// device closes the connection after its reply.
				socket.connect(new InetSocketAddress(address, port), 3000);
				socket.setReceiveBufferSize(8192);
				socket.setKeepAlive(false);
				is = socket.getInputStream();
				os = socket.getOutputStream();
				os.write(query.getBytes());
				os.flush();
				buffer = new byte[1024];
				len = is.read(buffer);
				while (len > 0)
				{
					bao.write(buffer, 0, len);
					len = is.read(buffer);
				}
				running = false;
			}
			catch (final IOException e1)
			{
				// On any socket error the bytes read so far, possibly none, are still posted
				// below.
				running = false;
				break;
			}

			running = false;
		}

		String result = bao.toString();
		// An empty reply is posted as the empty string without encoding; toString on the byte
		// stream never yields null.
		if (result != null && result.length() > 0)
		{
			result = Base64.encodeToString(result.getBytes(), Base64.NO_WRAP);
		}
		handler.obtainMessage(99, result).sendToTarget();
	}

	@Override
	public void interrupt()
	{
		running = false;
	}
}
