/*
 * Holds byte constants for ASCII digits, letters and punctuation, plus byte arrays for XML
 * entities and line endings, so byte-level code can compare and write bytes without casting char
 * literals each time. Fields of an interface are implicitly public, static and final, and the
 * scalar ones are compile-time constants usable in switch labels. ByteBuilder uses LESSTHAN,
 * GREATER and SPACE when it assembles XML tags.
 */
package com.tm.util;

/**
 * A collection of numeric values for bytes
 * 
 */
public interface ByteValues {
	/**
	 * Digits run from 9 down to 0, each holding its ASCII code; DIGIT_0 is 48, the same offset
	 * ByteBuilder subtracts when parsing numbers and adds when formatting them.
	 */
	public final static byte DIGIT_9 = (byte)'9';
	public final static byte DIGIT_8 = (byte)'8';
	public final static byte DIGIT_7 = (byte)'7';
	public final static byte DIGIT_6 = (byte)'6';
	public final static byte DIGIT_5 = (byte)'5';
	public final static byte DIGIT_4 = (byte)'4';
	public final static byte DIGIT_3 = (byte)'3';
	public final static byte DIGIT_2 = (byte)'2';
	public final static byte DIGIT_1 = (byte)'1';
	public final static byte DIGIT_0 = (byte)'0';

	/**
	 * Upper-case letters 'A' to 'Z', each the byte of its ASCII code.
	 */
	public final static byte A = (byte)'A';
	public final static byte B = (byte)'B';
	public final static byte C = (byte)'C';
	public final static byte D = (byte)'D';
	public final static byte E = (byte)'E';
	public final static byte F = (byte)'F';
	public final static byte G = (byte)'G';
	public final static byte H = (byte)'H';
	public final static byte I = (byte)'I';
	public final static byte J = (byte)'J';
	public final static byte K = (byte)'K';
	public final static byte L = (byte)'L';
	public final static byte M = (byte)'M';
	public final static byte N = (byte)'N';
	public final static byte O = (byte)'O';
	public final static byte P = (byte)'P';
	public final static byte Q = (byte)'Q';
	public final static byte R = (byte)'R';
	public final static byte S = (byte)'S';
	public final static byte T = (byte)'T';
	public final static byte U = (byte)'U';
	public final static byte V = (byte)'V';
	public final static byte W = (byte)'W';
	public final static byte X = (byte)'X';
	public final static byte Y = (byte)'Y';
	public final static byte Z = (byte)'Z';

	/**
	 * Lower-case letters; several of them spell out the entity arrays below, so changing one
	 * changes those arrays as well.
	 */
	public final static byte a = (byte)'a';
	public final static byte b = (byte)'b';
	public final static byte c = (byte)'c';
	public final static byte d = (byte)'d';
	public final static byte e = (byte)'e';
	public final static byte f = (byte)'f';
	public final static byte g = (byte)'g';
	public final static byte h = (byte)'h';
	public final static byte i = (byte)'i';
	public final static byte j = (byte)'j';
	public final static byte k = (byte)'k';
	public final static byte l = (byte)'l';
	public final static byte m = (byte)'m';
	public final static byte n = (byte)'n';
	public final static byte o = (byte)'o';
	public final static byte p = (byte)'p';
	public final static byte q = (byte)'q';
	public final static byte r = (byte)'r';
	public final static byte s = (byte)'s';
	public final static byte t = (byte)'t';
	public final static byte u = (byte)'u';
	public final static byte v = (byte)'v';
	public final static byte w = (byte)'w';
	public final static byte x = (byte)'x';
	public final static byte y = (byte)'y';
	public final static byte z = (byte)'z';

	/**
	 * Single-byte punctuation; the first five are the characters that the entity arrays below
	 * escape.
	 */
	public final static byte AND = (byte)'&';
	public final static byte LESSTHAN = (byte)'<';
	public final static byte GREATER = (byte)'>';
	public final static byte APOSTROPHE = (byte)'\'';
	public final static byte QUOTE = (byte)'"';
	public final static byte EQUALS = (byte)'=';
	public final static byte COLON = (byte)':';
	public final static byte SEMI_COLON = (byte)';';
	public final static byte QUESTION = (byte)'?';
	public final static byte SPACE = (byte)' ';
	public final static byte NEWLINE = (byte)'\n';
	public final static byte MINUS = (byte)'-';
	public final static byte SLASH = (byte)'/';
	public final static byte underscore = (byte)'_';

	// XML entities
	public final static byte ampersand[] = new byte[]{AND, a, m, p, SEMI_COLON};
	/**
	 * Together with ampersand, these are the escaped forms of '&', '<', '>', '\'' and '"'; lt, for
	 * example, holds the bytes of "&lt;". These arrays are shared by every user and their contents
	 * can be changed, so treat them as read-only.
	 */
	public final static byte lt[] = new byte[]{AND, l, t, SEMI_COLON};
	/**
	 * Passed as the replacement to ByteBuilder.replace with GREATER, this turns each '>' into four
	 * bytes; a text holding two '>' grows by 2 * 4 - 2 = 6 bytes.
	 */
	public final static byte gt[] = new byte[]{AND, g, t, SEMI_COLON};
	public final static byte apostrophe[] = new byte[]{AND, a, p, o, s,
			SEMI_COLON};
	public final static byte quote[] = new byte[]{AND, q, u, o, t, SEMI_COLON};

	/**
	 * NEWLINE + 3 is 10 + 3 = 13, a carriage return, so this array is CR followed by LF; the sum
	 * is a constant that fits in a byte, so it needs no cast.
	 */
	public final static byte[] CRLF = {ByteValues.NEWLINE + 3,
			ByteValues.NEWLINE};
	/**
	 * Two CR LF pairs, four bytes in all: a line end followed by an empty line. Like the entity
	 * arrays, it is shared and its contents can be changed.
	 */
	public final static byte[] CRLFCRLF = {ByteValues.NEWLINE + 3,
			ByteValues.NEWLINE, ByteValues.NEWLINE + 3, ByteValues.NEWLINE};

}
