package com.tm.util;

public class ByteBuilder {

	/**
	 * Returns an integer from a byte array representation
	 * @param text byte array
	 * @return int value
	 */
	public final static int intValue(byte[] text) {
		return intValue(text, 0, text.length);
	}

	/**
	 * Returns an integer from a byte array representation
	 * @param text source byte array
	 * @param off offset
	 * @param len length in chars
	 * @return int value
	 */
	public final static int intValue(byte[] text, int off, int len) {
		// The last two checks also catch off + len overflowing past Integer.MAX_VALUE into a
		// negative sum.
		if (off < 0 || off > text.length || len < 0
				|| off + len > text.length || off + len < 0) {
			throw new IndexOutOfBoundsException();
		}

		int result = 0;
		if (len != 0) {
			int factor = 1;
			// Digits are read right to left, each byte minus 48 ('0') times a growing power of
			// ten. A leading '-' is not added but negates the sum. Example: "-42" gives 2, then 2
			// + 40 = 42, then -42.
			for (int i = len - 1; i >= 0; --i) {
				int n = ((int) text[off + i]) - 48;
				if (i == 0 && text[off] == '-') {
					result = 0 - result;
				} else {
					result += n * factor;
					factor *= 10;
				}
			}
		}
		return result;
	}

	/**
	 * Returns a long from a byte array representation
	 * @param text byte array
	 * @return long value
	 */
	public final static long longValue(byte[] text) {
		return longValue(text, 0, text.length);
	}

	/**
	 * Returns a long from a byte array representation
	 * @param text source byte array
	 * @param off offset
	 * @param len length in chars
	 * @return long value
	 */
	public final static long longValue(byte[] text, int off, int len) {
		if (off < 0 || off > text.length || len < 0
				|| off + len > text.length || off + len < 0) {
			throw new IndexOutOfBoundsException();
		}
		long result = 0;
		if (len != 0) {
			long factor = 1;
			for (int i = len - 1; i >= 0; --i) {
				// Same scheme as intValue, with a long accumulator and factor.
				int n = ((int) text[off + i]) - 48;
				if (i == 0 && text[off] == '-') {
					result = 0 - result;
				} else {
					result += n * factor;
					factor *= 10;
				}
			}
		}
		return result;
	}

	/**
	 * Returns a byte array of the given length from an integer with padded
	 * zeros in front. It is save to use the return byte array unbuffered.
	 * 
	 * @param value the integer value to return as string
	 * @param bytes the amount of bytes to pad the integer with zeros.
	 * @return the value as byte array padded with leading zeros.
	 */
	public final static byte[] bytes(int value, int bytes) {
		// Fills from the right, one decimal digit per byte, and digits beyond the requested width
		// are dropped. Example: bytes(42, 4) gives "0042" and bytes(12345, 3) gives "345".
		byte[] result = new byte[bytes];
		for (int i = bytes - 1, n = 10, m; i >= 0; --i) {
			m = value % n;
			value /= n;
			result[i] = (byte) (m + 48);
		}
		return result;
	}

	/**
	 * Appends a byte array onto another byte array.
	 * @param to target byte array
	 * @param newcontent new bytes
	 * @param size number of bytes from newcontent to add
	 * @return new byte array
	 */
	public final static byte[] append(byte[] to, byte[] newcontent, int size) {
		// Only the first size bytes of newcontent are taken, so size must not exceed
		// newcontent.length.
		byte[] tmp = new byte[to.length + size];
		System.arraycopy(to, 0, tmp, 0, to.length);
		System.arraycopy(newcontent, 0, tmp, to.length, size);
		return tmp;
	}

	/**
	 * Inserts the byte array newcontent within byte array to.
	 * @param to target byte array to the beginning of this array
	 * @param newcontent new bytes
	 * @return new byte array
	 */
	public final static byte[] insert(byte[] to, byte[] newcontent) {
		return insert(to, newcontent, 0, newcontent.length);
	}

	/**
	 * Inserts the byte array newcontent within byte array to.
	 * @param to target byte array to the beginning of this array
	 * @param newcontent new bytes
	 * @param where where to insert
	 * @param size number of bytes from newcontent to add
	 * @return new byte array
	 */
	public final static byte[] insert(byte[] to, byte[] newcontent, int where,
			int size) {
		// The tail of to is shifted right by size, then newcontent fills the gap. Example:
		// inserting "XY" at 1 into "abc" gives "aXYbc".
		byte[] tmp = new byte[to.length + size];
		System.arraycopy(to, 0, tmp, 0, where);
		System.arraycopy(to, where, tmp, where + size, to.length - where);
		System.arraycopy(newcontent, 0, tmp, where, size);
		return tmp;
	}

	/**
	 * Removes a range of bytes from a byte array.
	 * @param from source byte array
	 * @param where start of the range
	 * @param size number of bytes to remove
	 * @return new byte array
	 */
	public final static byte[] delete(byte[] from, int where, int size) {
		// Example: delete("abcde", 1, 2) gives "ade". where + size must not exceed from.length.
		byte[] tmp = new byte[from.length - size];
		System.arraycopy(from, 0, tmp, 0, where);
		System.arraycopy(from, where + size, tmp, where, from.length - where - size);
		return tmp;
	}

	/**
	 * 
	 * @param src byte array source
	 * @param target bytes to compare
	 * @param off offset within target
	 * @param size number of bytes to compare.
	 * @return true if both arrays are matching
	 */
	public final static boolean equals(byte[] src, byte[] target, int off,
			int size) {
		boolean result = false;
		// Matches only when src has exactly size bytes and they equal target[off .. off + size).
		if (src.length == size) {
			int i = 0;
			while (i < size && src[i] == target[off + i]) i++;
			result = i == size;
		}
		return result;
	}

	/**
	 * Compares the byte-array src to the first bytes in target.
	 * @param src bytes to be compared.
	 * @param target target byte array containing bytes.
	 * @return true if both arrays are matching
	 */
	public final static boolean equals(byte[] src, byte[] target) {
		// Uses src.length as size, so src matches when it equals the leading bytes of target.
		return src.length <= target.length && equals(src, target, 0, src.length);
	}

	/**
	 * Returns a tag for an xml document; e.g. <foo> for tag "foo".
	 * @param tag tag name
	 * @return tag bytes
	 */
	public static byte[] beginTag(String tag) {
		// Sizes come from String.length(), so the tag must encode to one byte per char in the
		// platform default charset.
		byte[] result = new byte[tag.length() + 2];
		result[0] = ByteValues.LESSTHAN;
		result[result.length - 1] = ByteValues.GREATER;
		System.arraycopy(tag.getBytes(), 0, result, 1, tag.length());
		return result;
	}

	/**
	 * Returns a tag for an xml document; e.g. <foo bar="baz"> for tag "foo", attr "bar="baz""
	 * @param tag tag name
	 * @param attr attribute text
	 * @return tag bytes
	 */
	public static byte[] beginTag(String tag, String attr) {
		// Layout is '<' tag ' ' attr '>', hence the 3 extra bytes.
		byte[] result = new byte[3 + tag.length() + attr.length()];
		result[0] = ByteValues.LESSTHAN;
		result[result.length - 1] = ByteValues.GREATER;
		System.arraycopy(tag.getBytes(), 0, result, 1, tag.length());
		result[tag.length() + 1] = ByteValues.SPACE;
		System.arraycopy(attr.getBytes(), 0, result, tag.length() + 2,
				attr.length());
		return result;
	}

	/**
	 * Returns the position where search was found in the text array
	 * @param text 
	 * @param off offset in bytes
	 * @param search byte to be found
	 * @return position in text, -1 if not found
	 */
	public static int indexOf(byte[] text, int off, byte search) {
		// off must be non-negative. An off at or past the end returns -1.
		final int max = text.length;
		for (int i = off; i < max; i++)
			if (text[i] == search) return i;
		return -1;
	}

	/**
	 * Replaces any occurences of a byte
	 * @param text
	 * @param from this character will be replaced
	 * @param to this character array will replace from in text
	 * @return a new byte array if from was found in text, the
	 * same array otherwise
	 */
	public static byte[] replace(byte[] text, byte from, byte[] to) {
		// The first pass counts matches so the result can be sized exactly.
		int c = 0;
		final int l = text.length;
		for (int i = 0; i < l; i++) {
			if (text[i] == from) c++;
		}
		byte[] result;
		// Each match grows the text by to.length - 1 bytes. Example: "a<b" with '<' replaced by lt
		// (4 bytes) gives 3 + 4 - 1 = 6 bytes. With no match the input array itself is returned,
		// not a copy.
		if (c > 0) {
			// Create a new array.
			final int size = (l + c * to.length - c);
			result = new byte[size];
			int j = 0;
			for (byte s : text) {
				if (s == from) {
					System.arraycopy(to, 0, result, j, to.length);
					j += to.length;
				} else {
					result[j++] = s;
				}
			}
		} else {
			// No replacements
			result = text;
		}
		return result;
	}

	/**
	 * Converts a byte array into it's hex representation and returns a string
	 * 
	 * @param stream array to convert.
	 * @return a String object of the calling array.
	 */
	public static String asHex(byte[] stream) {
		final StringBuilder strbuf = new StringBuilder(stream.length * 2);
		for (int i = 0; i < stream.length; i++) {
			// Masking with 0xFF reads the byte as unsigned, and values below 0x10 get a leading
			// zero so every byte yields two chars. Example: -1 gives "ff" and 5 gives "05".
			if ((stream[i] & 0x00FF) < 0x10) {
				strbuf.append("0"); //$NON-NLS-1$
			}
			strbuf.append(Long.toString(stream[i] & 0x00FF, 16));
		}
		return strbuf.toString();
	}

	/**
	 * Converts a hex byte array to a usual byte array.
	 * 
	 * @param hextext hex string to convert
	 * @return byte array respresentation of the given array
	 */
	public static byte[] hexToByte(byte[] hextext) {
		// Two hex chars make one byte, high nibble first. An odd trailing char is ignored.
		byte[] stream = new byte[hextext.length >> 1];
		for (int i = 0; i < stream.length; i++) {
			final byte b1 = hexToByte(hextext[i * 2]);
			final byte b2 = hexToByte(hextext[i * 2 + 1]);
			stream[i] = (byte) (b1 << 4 | b2);
		}
		return stream;
	}

	/**
	 * Accepts 0-9, a-f and A-F. Any other byte throws IllegalArgumentException.
	 */
	public static byte hexToByte(final byte hex) {
		byte result;
		if (hex >= '0' && hex <= '9') {
			result = (byte) (hex - '0');
		} else if (hex >= 'a' && hex <= 'f') {
			result = (byte) (hex - 'a' + 10);
		} else if ('A' <= hex && hex <= 'F') {
			result = (byte) (hex - 'A' + 10);
		} else {
			throw new IllegalArgumentException("Invalid hex character."); //$NON-NLS-1$
		}
		return result;
	}

	/**
	 * Big-endian: the most significant byte comes first, eight bytes in all.
	 */
	static public byte[] longToByte(long l) {
		byte[] ret = { (byte) (l >>> 56), (byte) (l >>> 48), (byte) (l >>> 40),
				(byte) (l >>> 32), (byte) (l >>> 24), (byte) (l >>> 16),
				(byte) (l >>> 8), (byte) (l >>> 0) };
		return ret;
	}

}
