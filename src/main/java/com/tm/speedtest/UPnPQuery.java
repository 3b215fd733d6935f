/*
 * Recognises a device by its 48-bit hex identifier falling in one of a fixed set of ranges, and
 * supplies the port and raw HTTP/SOAP request used to ask it for WAN link properties. port and
 * query ignore the identifier: every device gets port 49000 and the same GetCommonLinkProperties
 * request.
 */
package com.tm.speedtest;

public class UPnPQuery
{

	/**
	 * Number of ranges; AVM_START[i] and AVM_END[i] bound one inclusive range, so both arrays must
	 * keep this length and stay in step.
	 */
	private static final int AVM_LEN = 14;
	private static final long[] AVM_START =
	{ 17414750208l, 90395639808l, 112994549760l,
			121500598272l, 134200950784l, 158880235520l, 6731270717440l,
			6755950002176l, 40016495509504l, 172381297442816l,
			178143482609664l, 206730784931840l, 211265246986240l,
			217862316752896l };
	private static final long[] AVM_END =
	{ 17431527423l, 90412417023l, 113011326975l,
			121517375487l, 134217727999l, 158897012735l, 6731287494655l,
			6755966779391l, 40016512286719l, 172381314220031l,
			178143499386879l, 206730801709055l, 211265263763455l,
			217862333530111l };

	public static boolean isQueryEnabled(final String deviceId)
	{
		return isAVM(deviceId);
	}

	public static int port(final String deviceId)
	{
		return 49000;
	}

	public static String query(final String deviceId, final String serverName)
	{
		return avmQuery(serverName);
	}

	private static String avmQuery(final String serverName)
	{
		final StringBuilder sb = new StringBuilder();
		sb.append("POST /upnp/control/WANCommonIFC1 HTTP/1.1\r\n");
		sb.append("Host: ").append(serverName).append(":49000\r\n");
		// Connection: close makes the device close the socket after replying, which is how
		// UPnPQueryTask detects the end of the response.
		sb.append("Connection: close\r\n");
		sb.append("Content-Length: 250\r\n");
		sb.append("SOAPAction: urn:schemas-upnp-org:service:WANCommonInterfaceConfig:1#GetCommonLinkProperties\r\n");
		sb.append("Content-Type: text/xml; charset=\"utf-8\"\r\n");
		sb.append("Accept: */*\r\n");
		sb.append("\r\n");
		sb.append("<s:Envelope s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\">");
		sb.append("<s:Body><u:GetCommonLinkProperties xmlns:u=\"urn:schemas-upnp-org:service:WANCommonInterfaceConfig:1\"/></s:Body></s:Envelope>\r\n");
		return sb.toString();
	}

	private static boolean isAVM(final String deviceId)
	{
		if (deviceId == null)
			return false;

		// E.g. " 00:11:22:33:44:55 " becomes 001122334455 and parses as 0x001122334455; anything
		// not exactly 12 characters after stripping, or not hex, returns false.
		final String mac = deviceId.trim().replace(":", "");
		if (mac.length() != 12)
			return false;

		long bssid;
		try
		{
			bssid = Long.parseLong(mac, 16);
		}
		catch (final Exception e)
		{
			return false;
		}

		for (int i = 0; i < AVM_LEN; i++)
			if (bssid >= AVM_START[i] && AVM_END[i] >= bssid)
				return true;

		return false;
	}

}
