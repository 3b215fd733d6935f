/*
 * Formats byte arrays as hex text and copies files for the debug screen, using only standard Java
 * I/O.
 */
package com.tm.util;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Helpers of the debug screen.
 */
public class ToolsDebug {

	/**
	 * Writes bytes as hex digits, two per byte.
	 * 
	 * @param _bytes
	 *            bytes to write
	 * @param _maxBytes
	 *            number of bytes to write, -1 for all
	 * @param _bDump
	 *            true gives a dump: bytes separated by blanks, 16 bytes a line; false gives one
	 *            run of digits
	 */
	public static String byteArrayToFormattedString(byte[] _bytes, int _maxBytes, boolean _bDump) {
		// A negative count or one larger than the array is clamped to the length: asking for 100
		// of 20 bytes writes 20.
		final int n = (_maxBytes < 0 || _maxBytes > _bytes.length) ? _bytes.length : _maxBytes;
		final StringBuilder sb = new StringBuilder(n * (_bDump ? 3 : 2));
		for (int i = 0; i < n; i++) {
			if (_bDump && i > 0) {
				// Example: byte 16 starts a new line, and bytes 1 to 15 are each preceded by a
				// blank.
				sb.append(i % 16 == 0 ? '\n' : ' ');
			}
			// Bytes are signed, but the mask keeps the digit right: byte -1 shifts to -1, and &
			// 0x0F gives 15, written as 'f'.
			sb.append(Character.forDigit((_bytes[i] >> 4) & 0x0F, 16));
			sb.append(Character.forDigit(_bytes[i] & 0x0F, 16));
		}
		return sb.toString();
	}

	/**
	 * Copies a file; an existing destination is overwritten.
	 */
	public static void copy(String _src, String _dst) throws IOException {
		final InputStream in = new FileInputStream(_src);
		try {
			final OutputStream out = new FileOutputStream(_dst);
			try {
				final byte[] buffer = new byte[8192];
				int len;
				// Stops when read returns -1 at end of file.
				while ((len = in.read(buffer)) > 0) {
					out.write(buffer, 0, len);
				}
			} finally {
				// The nested finally blocks close the output before the input, and both are closed
				// even when the copy throws.
				out.close();
			}
		} finally {
			in.close();
		}
	}
}
