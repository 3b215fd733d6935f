/*
 * Stand-in server for the TM app's servers (test code, JDK only): one report message as the
 * report store received it, decoded as far as the format allows without the server's private key
 * (MessageEncoder.finalizeMessage): header, unscrambled TLV prefix with its CRC checked, and the
 * message text after Base64 and gunzip when it was not encrypted.
 */
package stubserver;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class Report {

	/** Port and path the message was posted to, and the Host header. */
	public final int port;
	public final String path;
	public final String host;
	/** The request body as received (after any HTTP Content-Encoding). */
	public final String body;

	/** 16 hex digits "00E6<scheme 8>[gzip][enc]A2", or null when the body is not that format. */
	public final String header;
	public final int schemeId;
	public final boolean gzip;
	/** '0' plain, '1' symmetric, '2' RSA+AES; 0 when there is no header. */
	public final char encryption;
	/** TLV prefix, tag to value (both hex), unscrambled; empty when there is no header. */
	public final Map<String, String> tlv;
	/** The CRC64 after the prefix matches the unscrambled prefix. */
	public final boolean crcValid;
	/** TLV 10: 1 daily, 2 speed test, 3 automatic speed test, 4 incident, 5 debug; -1 if absent. */
	public final int type;
	/** The Base64 part decoded (and gunzipped when not encrypted); null without a header. */
	public final byte[] payload;
	/**
	 * The message text: the decoded payload, or for a body in another form (the plain fallback
	 * "payload=00E00B0000...", a debug post) the text after "payload=" or the whole body. Null
	 * when the payload is encrypted.
	 */
	public final String text;

	Report(final int port, final String path, final String host, final String body) {
		this.port = port;
		this.path = path;
		this.host = host;
		this.body = body;

		String value = body;
		if (value.startsWith("payload="))
			value = value.substring("payload=".length());
		// the app writes the Base64 as is; a percent sign only appears if it was url-encoded
		if (value.indexOf('%') >= 0) {
			try {
				value = URLDecoder.decode(value, "UTF-8");
			} catch (final Exception e) {
			}
		}

		String hdr = null;
		int scheme = 0;
		boolean gz = false;
		char enc = 0;
		final Map<String, String> tags = new LinkedHashMap<String, String>();
		boolean crcOk = false;
		int msgType = -1;
		byte[] data = null;
		String txt = value;

		if (value.length() >= 20 && value.startsWith("00E6") && value.startsWith("A2", 14)) {
			try {
				hdr = value.substring(0, 16);
				scheme = (int) Long.parseLong(hdr.substring(4, 12), 16);
				gz = hdr.charAt(12) == '1';
				enc = hdr.charAt(13);
				final int len = Integer.parseInt(value.substring(16, 20), 16);
				int pos = 20;
				final byte[] prefix = Codec.hexToBytes(value.substring(pos, pos + 2 * len));
				pos += 2 * len;
				final long crc = Long.parseUnsignedLong(value.substring(pos, pos + 16), 16);
				pos += 16;

				// the prefix is scrambled with the CRC of the plain header + length + prefix
				Codec.scramble(prefix, 0, prefix.length, crc);
				final byte[] headLen = Codec.hexToBytes(value.substring(0, 20));
				final byte[] plain = new byte[headLen.length + prefix.length];
				System.arraycopy(headLen, 0, plain, 0, headLen.length);
				System.arraycopy(prefix, 0, plain, headLen.length, prefix.length);
				crcOk = Codec.crc64(plain) == crc;

				for (int i = 0; i + 2 <= prefix.length;) {
					final int tag = prefix[i] & 0xff;
					final int tlen = prefix[i + 1] & 0xff;
					final byte[] v = new byte[Math.min(tlen, prefix.length - i - 2)];
					System.arraycopy(prefix, i + 2, v, 0, v.length);
					tags.put(String.format("%02X", tag), Codec.bytesToHex(v));
					i += 2 + tlen;
				}
				if (tags.containsKey("10"))
					msgType = Integer.parseInt(tags.get("10"), 16);

				// UTF-8 text -> gzip (if flagged) -> encryption (if flagged) -> Base64
				data = Base64.getDecoder().decode(value.substring(pos).trim());
				if (enc == '0') {
					if (gz)
						data = Codec.gunzip(data);
					txt = new String(data, StandardCharsets.UTF_8);
				} else {
					txt = null;
				}
			} catch (final Exception e) {
				txt = value;
			}
		}

		this.header = hdr;
		this.schemeId = scheme;
		this.gzip = gz;
		this.encryption = enc;
		this.tlv = Collections.unmodifiableMap(tags);
		this.crcValid = crcOk;
		this.type = msgType;
		this.payload = data;
		this.text = txt;
	}

	@Override
	public String toString() {
		return "Report{port=" + port + " path=" + path + " type=" + type + " header=" + header + " crc="
				+ crcValid + " tlv=" + tlv + " text=" + (text == null ? "<encrypted " + (payload == null ? 0 : payload.length) + " bytes>" : text) + "}";
	}
}
