/*
 * Builds the payload string sent to the server and encodes and decodes data blobs for storage and
 * configuration. finalizeMessage builds a hex header and a TLV body from configuration, persisted
 * identifiers and operator codes. It adds a CRC64 over the plain prefix, scrambles the body with
 * that CRC, and then appends the UTF-8 message, optionally gzip-compressed and then encrypted, as
 * Base64. encrypt either wraps a fresh AES session key with RSA or uses the fixed AES key, while
 * decrypt, decryptFromDatabase and decodeConfigContent read only the fixed-key layout.
 * LocalPreferences holds the random id and device id, so later calls reuse them.
 */
package com.tm.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.tm.monitoring.TMCoreMediator;
import com.tm.prefs.local.LocalPreferences;
import com.tm.prefs.local.SimOperator;
import com.tm.prefs.local.TxCounter;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;
import java.util.Date;
import java.util.Formatter;
import java.util.Random;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class MessageEncoder {

	private static final String TAG = "RO.ServerHelper";

	/**
	 * @return a Scheme ID:
	 * 
	 *         base scheme flags 0x00E00C00
	 * 
	 *         bit 15: TM Plus
	 * 
	 *         bits 0..7: app version code (255 if out of range)
	 * 
	 */
	public static int getScemeId() {
		// The public entry always passes true, so callers get the same value the message header
		// embeds.
		return getScemeId(true);
	}

	/**
	 * The scheme id is the base flags plus an optional bit 15 plus the version byte: base
	 * 0xE00C00, TM Plus adds 0x8000 to give 0xE08C00, and version 42 then gives 0xE08C2A.
	 */
	private static int getScemeId(boolean _boolAppendTxStats) {
		// base scheme flags
		int iScemeId = 0xE00C00;

		// SI_TMPLUS flag 
		if (TMCoreMediator.getTMConfiguration().isTMPlus())
			iScemeId += (1 << 15);

		// Add the app version code in the lowest byte
		int iVersionCode = TMCoreMediator.getTMConfiguration().getAppVersionCode();
		// Clamping keeps the version inside the low byte, so adding it can never carry into the
		// flag bits; for example, version 300 is sent as 255.
		if (iVersionCode < 0 || iVersionCode > 255)
			iVersionCode = 255; // limit version code to 255 (max byte)
		
		// add Version Code number (255 as backup for an error)
		iScemeId += iVersionCode; 

		// The highest possible result is 0xE08CFF, so it always fits the eight hex digits that
		// finalizeMessage formats.
		return iScemeId;
	}

	/**
	 * Build the payload: header, TLV prefix (scrambled), CRC64 and the
	 * optionally compressed and encrypted message as Base64
	 */
	protected static String finalizeMessage(String _message, boolean _boolGzip, boolean _boolEncrypt,
			boolean _boolAppendTxStats, TxCounter _txCounter, int _txFlagsCurrentMessage, int _iType) {
		// On any exception the catch below replaces this with a fallback payload, so the method
		// never throws and never returns the empty string.
		String s = "";
		try {
			// Fixed to true, so encrypted messages always use the RSA-wrapped session key and the
			// header's encryption digit is "2".
			boolean asymm = true;
			// Tx statistics are added only when a counter exists; otherwise the body omits TLVs 13
			// to 16.
			boolean boolAppendTxStats = _boolAppendTxStats && _txCounter != null;
			
			StringBuilder sbMessage = new StringBuilder();

			sbMessage.append("payload="); // protocol begin
			
			StringBuilder sbPrefix_header = new StringBuilder();			
			// The header is all hex characters: "00", "E6", eight scheme digits, one gzip digit,
			// one encryption digit and "A2", which is 16 characters in total.
			sbPrefix_header.append("00");
			sbPrefix_header.append("E6"); 																// message type E6
			Formatter fm = new Formatter(); 															// create a new Formatter
			fm.format("%08X", getScemeId(boolAppendTxStats)); 											// formats the scheme ID
			sbPrefix_header.append(fm.toString()); 														// appends Scheme ID
			sbPrefix_header.append(_boolGzip ? "1" : "0"); 												// compression?
			sbPrefix_header.append(_boolEncrypt ? (asymm ? "2" : "1") : "0"); 							// encryption?
			sbPrefix_header.append("A2"); 																// crc is appended
			
			StringBuilder sbPrefix_body = new StringBuilder();
			// Each TLV is tag, one length byte and value, all written as hex text; the type is
			// formatted with two digits, so only 0 to 255 gives a one-byte value.
			sbPrefix_body.append(getTLVTag("10", String.format("%02X", _iType)));						// TLV Tag message type [1 Byte]
			sbPrefix_body.append(getTLVTag("11", /*unused message subtype*/ "00000000")); 				// TLV message subtype (unused)
			sbPrefix_body.append(getTLVTag("12", getMessageNumber(_txFlagsCurrentMessage))); 			// TLV Message number
			if (boolAppendTxStats) {
				// The attempt value is the lowest byte of the flags, while the message number
				// above takes the middle two bytes.
				sbPrefix_body.append(getTLVTag("13", getTxAttempt(_txFlagsCurrentMessage))); 			// TLV number of previous failed attempts (TxFlags without messageCounter) 
				sbPrefix_body.append(getTLVTag("14", String.format("%04X", _txCounter.iMessagesSuccess))); 	// Messages sent successfully
				sbPrefix_body.append(getTLVTag("15", String.format("%04X",_txCounter.iMessagesFailed))); 	// Messages sent unsuccessfully
				sbPrefix_body.append(getTLVTag("16", String.format("%04X", _txCounter.iMessagesDropped))); 	// Messages dropped
			}
			sbPrefix_body.append(getTLVTag("17", getRandomId())); 										// TLV Tag random id (8 bytes)
			sbPrefix_body.append(getTLVTag("18", getDeviceKey64())); 									// TLV Tag device key 16 hex digit (CRC64)
			sbPrefix_body.append(getOperatorInfo()); 													// Add TLVs 19 and 1A operator info
			sbPrefix_body.append(getTLVTag("1B", String.format("%016X", TMCoreMediator.getConfigId()))); // config ID 

			// The length has to be computed from the unscrambled body, because the CRC below
			// covers header, length and plain body together.
			String strPrefixBodyLength = getPrefixBodyLength(sbPrefix_body.toString());
			
			fm.close();
			String strPrefix = sbPrefix_header.toString() + strPrefixBodyLength + sbPrefix_body.toString();
			// The CRC is taken before scrambling, so it covers the plain prefix; the same CRC as a
			// long then drives ScrambleBitwise, which ties the scrambled body to its checksum.
			String strCRC64 = Tools.getCRC64(strPrefix, 0);
			String strPrefixBodyScrambled = Tools.ScrambleBitwise(sbPrefix_body.toString(), Tools.getLongCRC64(strPrefix));
			// The prefix is rebuilt with the scrambled body in place of the plain one, and the
			// header and length stay readable.
			strPrefix = sbPrefix_header.toString() + strPrefixBodyLength + strPrefixBodyScrambled;
			
			sbMessage.append(strPrefix + strCRC64);

			// Compression comes before encryption; data that is already encrypted would barely
			// compress.
			byte[] bytesMessage = _message.getBytes("utf-8");
			if (_boolGzip) {
				bytesMessage = gzip_compress(bytesMessage);
			}
			if (_boolEncrypt) {
				bytesMessage = encrypt(bytesMessage, asymm);
			}
			sbMessage.append(convertByteArrayToBase64(bytesMessage));
			s = sbMessage.toString();
			
		} catch (Exception e) {
			// The fallback payload carries the exception text in plain form inside a
			// "b{exception{...}}" body, using MessageWriter's header instead of the TLV prefix.
			s = "payload=" + "00E00B0000" + MessageWriter.getMessageHeader(false, new Date()) + "b{exception{" + e.toString() + "}}";
		}

		return s;
	}
	
	/**
	 * Get Random ID
	 * @return stored random ID, or a newly created one which is then stored
	 */
	private static String getRandomId() {
		// An empty stored value means none was generated yet; the first call creates 8 random
		// bytes (16 hex digits) and persists them, so every later message carries the same id.
		String strFirstKey;
		if (LocalPreferences.getRandomId().length() != 0)
			strFirstKey = LocalPreferences.getRandomId();
		else {
			Random ranGen = new SecureRandom();
			byte[] firstKey = new byte[8];
			ranGen.nextBytes(firstKey);
			strFirstKey = Tools.getHex(firstKey);
			LocalPreferences.updateRandomId(strFirstKey);
		}
		return strFirstKey;
	}

	/**
	 * Get the Length of the Body in bytes as 4 hex digits
	 */
	private static String getPrefixBodyLength(String sbPrefix_body) {
		String strCRC64_Offset = "";
		// The body is hex text, two characters per byte; for example, 120 characters give 60
		// bytes, which is "003C".
		return String.format("%04X", (sbPrefix_body.length() + strCRC64_Offset.length()) / 2);
	}

	/**
	 * Get Value with TLV Tag and Length
	 * @param strTag TLV Tag
	 * @param strValue Value
	 * @return TLV Tag and Length incl. the Value
	 */
	private static String getTLVTag(String strTag, String strValue) {
		// The length is the value's hex length halved, so an odd length is rounded down; for
		// example, tag "10" with value "0A" gives "10010A". Values over 255 bytes would give a
		// length field wider than two digits.
		String strLength = String.format("%02X", strValue.length() / 2);
		return strTag + strLength + strValue;
	}

	/**
	 * Receive device key
	 * @return a device key (possibly from preferences):
	 * try imei, then MAC address, then serial nuber, and finally randomly generate (16 HEX or 64 BIT)
	 */
	private static String getDeviceKey64() {
		String strDeviceId = "";
		String strMacAddr = "";
		String strSerial = "";
		boolean bDeviceIdIsValid = false;
		boolean bMACIsValid = false;
		boolean bSerialIsValid = false;
		
		// A stored id is hashed on every call; only the first call probes the hardware sources and
		// persists the winner.
		String crc64 = "";
		
		// try first to read the device Id from LocalPreferences
		if (LocalPreferences.getDeviceId().length() != 0) {
			crc64 = Tools.getCRC64(LocalPreferences.getDeviceId(), 1);
		}
		else {
		
			TMCoreMediator.getInstance();
			Context _ctx = TMCoreMediator.getAppContext();
			
			// try read the DeviceId
			try {
				// Any failure here, including a null id that makes getCleansedString throw, is
				// swallowed and leaves this source invalid, so the next source is tried.
				TelephonyManager mTm = (TelephonyManager) _ctx.getSystemService(Context.TELEPHONY_SERVICE);
				if (mTm != null) {
					strDeviceId = mTm.getDeviceId();
					strDeviceId = getCleansedString(strDeviceId);
					// Only the first 14 characters are kept, so a 15-digit IMEI and a 16-digit
					// IMEISV give the same key.
					if (strDeviceId.length() >= 14) { // valid IMEI is 15 digits
						strDeviceId = strDeviceId.substring(0, 14);
						bDeviceIdIsValid = true;
					}
				}
			}
			catch (Exception e) {	}
			
			// try read the MAC address
		
			try {
				WifiManager wifiMan = (WifiManager) _ctx.getSystemService(Context.WIFI_SERVICE);
				if (wifiMan != null) {
					WifiInfo wifiInf = wifiMan.getConnectionInfo();
					strMacAddr = wifiInf.getMacAddress();
					strMacAddr = getCleansedString(strMacAddr);
					// After cleansing, a colon-separated MAC such as "AA:BB:CC:DD:EE:FF" becomes
					// "aabbccddeeff", which is exactly 12 characters.
					if (strMacAddr.length() >= 12) {
						bMACIsValid = true;
					}
				}
			}
			catch (Exception e) { }
			
			// Try read the Serial Nr
			try {
				  // SystemProperties is reached through reflection; if the class or method is
				  // missing, the exception is caught and the serial stays invalid.
				  Class<?> c = Class.forName("android.os.SystemProperties");
				  Method get = c.getMethod("get", String.class);
				  strSerial = (String)get.invoke(c, "ro.serialno");
				  strSerial = getCleansedString(strSerial);
					if (strSerial.length() >= 8) { 
						bSerialIsValid = true;
					}
			}
			catch (Exception e) { }
			
			// crc64-ify the device key (8-bytes) to realize fixed size of 16 characters
			if (bDeviceIdIsValid) {
				// The prefixes "imei", "mac" and "serial" keep ids of different kinds apart before
				// CRC64 is applied. The first valid source in this order wins and is persisted.
				strDeviceId = "imei" + strDeviceId;
				LocalPreferences.updateDeviceId(strDeviceId);
				crc64 = Tools.getCRC64(strDeviceId, 1);
			}
			else if (bMACIsValid) {
				strMacAddr = "mac" + strMacAddr;
				LocalPreferences.updateDeviceId(strMacAddr);
				crc64 = Tools.getCRC64(strMacAddr, 1);
			}
			else if (bSerialIsValid) {
				strSerial = "serial" + strSerial;
				LocalPreferences.updateDeviceId(strSerial);
				crc64 = Tools.getCRC64(strSerial, 1);
			}			
			else
			{
				// When no hardware id qualifies, 8 random bytes are stored as hex, and this first
				// call returns that hex unhashed.
				Random ranGen = new SecureRandom();
				byte[] firstKey = new byte[8]; 
				ranGen.nextBytes(firstKey);
				LocalPreferences.updateDeviceId(Tools.getHex(firstKey));
				crc64 = Tools.getHex(firstKey);
			}
		}
		
		return crc64;
	}
	
	/**
	 * Removes separators, trims and lowercases, so the same id written in different formats gives
	 * the same key. A null input throws from trim and the caller's catch absorbs it.
	 */
	private static String getCleansedString(String strId) {
		String[] sDelete = { ":", " ", ".", "_", "-" };
	    for (int idx = 0; idx < sDelete.length; idx++) {
	  	  try {
	  		strId = strId.replace(sDelete[idx], "");
		  } catch (Exception e) { }
		}
	  strId = strId.trim();
	  strId = strId.toLowerCase();
		
	  return strId;
	}

	@SuppressWarnings("unused")
	private static String getMd5Hash(String input) {
		MessageDigest md;
		try {
			md = MessageDigest.getInstance("MD5");
			byte[] messageDigest = md.digest(input.getBytes());
			// BigInteger drops leading zero bytes, so the loop pads the hex back to the full 32
			// digits.
			BigInteger number = new BigInteger(1, messageDigest);
			String md5 = number.toString(16);
			while (md5.length() < 32)
				md5 = "0" + md5;
			return md5;
		} catch (NoSuchAlgorithmException e) {
			LOG.stackTrace("RO.ServerHelper", e);
		}
		return null;
	}

	/**
	 * Get the current message number from the global counter
	 * @param _txFlagsCurrentMessage
	 * @return HEX main message number only (2nd and 3rd byte of the flags)
	 */
	private static String getMessageNumber(int _txFlagsCurrentMessage) {
		// The flags are formatted as eight hex digits and characters 2 to 5 are kept; for example,
		// 0x00123405 gives "1234".
		return String.format("%08X", _txFlagsCurrentMessage).substring(2, 6);
	}

	/**
	 * Get last failed attempt from the global counter
	 * @param _txFlagsCurrentMessage
	 * @return HEX of the lowest byte of the flags
	 */
	private static String getTxAttempt(int _txFlagsCurrentMessage) {
		// With the same example, 0x00123405 gives "05", the last two hex digits.
		String strMessage = String.format("%08X", _txFlagsCurrentMessage);
		return strMessage.substring(6, strMessage.length());
	}

	/**
	 * Get Operator Info
	 * @return a TLV String with the formated operator info
	 */
	private static String getOperatorInfo() {
		// The defaults are used as they are when no TelephonyManager is available, so both TLVs
		// are always present.
		String strNetworkOperator = "00000000";
		String strSimOperator = "00000000";
		try {
			TMCoreMediator.getInstance();
			Context _ctx = TMCoreMediator.getAppContext();
			TelephonyManager mTm = (TelephonyManager) _ctx.getSystemService(Context.TELEPHONY_SERVICE);
			if (mTm != null) {
				strNetworkOperator = mTm.getNetworkOperator();
				if (strNetworkOperator != null)
					strNetworkOperator = getFormatedOperatorInfo(strNetworkOperator);
				// A SIM operator stored by LocalPreferences takes priority over the live value
				// from TelephonyManager.
				SimOperator simop = LocalPreferences.getLatestSimOperator(mTm);
				if (simop != null) {
					strSimOperator = getFormatedOperatorInfo(simop.sSimOp);
				} else {
					strSimOperator = getFormatedOperatorInfo(mTm.getSimOperator());
				}
			}
		} catch (Exception e) {
			LOG.stackTrace("RO.ServerHelper", e);
			return getTLVTag("19", "00000000") + getTLVTag("20", "00000000"); 
		}

		// Each value is eight hex digits, so each TLV has a length byte of 04.
		String strOperatorInfo = getTLVTag("19", strNetworkOperator) + getTLVTag("1A", strSimOperator);
		return strOperatorInfo;
	}

	/**
	 * @param strOperatorPlain: numerical Operator String e.g. 23499
	 * @return formated operator info as a HEX String with 8 digits: 4 digits MCC followed by 4 digits MNC
	 * e.g. 00EA0063 	
	 */
	private static String getFormatedOperatorInfo(String strOperatorPlain) {
		String strFormatedOperatorInfo;
		try {
			// The first three digits are the MCC and the rest is the MNC; for example, "310260"
			// becomes 310=0x136 and 260=0x104, giving "01360104". Input shorter than three digits,
			// or input that is not numeric, falls back to zeros.
			int mcc = Integer.parseInt(strOperatorPlain.substring(0, 3));
			int mnc = Integer.parseInt(strOperatorPlain.substring(3));
			strFormatedOperatorInfo = String.format("%04X%04X", mcc, mnc);
		} catch (Exception e) {
			LOG.stackTrace("RO.ServerHelper", e);
			strFormatedOperatorInfo = "00000000";
		}
		return strFormatedOperatorInfo;
	}

	protected static byte[] gzip_compress(byte[] _inputBuffer) {
		// finish writes the gzip trailer into bos without closing it; if writing fails, whatever
		// bytes are already in bos are returned.
		ByteArrayOutputStream bos = new ByteArrayOutputStream(_inputBuffer.length);
		try {
			GZIPOutputStream gzos = new GZIPOutputStream(bos);
			gzos.write(_inputBuffer);
			gzos.finish();
		} catch (Exception e) {
		}
		return bos.toByteArray();
	}

	protected static byte[] gzip_uncompress(byte[] _inputBuffer) {
		ByteArrayInputStream bin = new ByteArrayInputStream(_inputBuffer);
		// The output buffer starts at ten times the input size, a guess that the stream grows past
		// if needed.
		ByteArrayOutputStream bos = new ByteArrayOutputStream(_inputBuffer.length * 10);
		try {
			GZIPInputStream gzis = new GZIPInputStream(new BufferedInputStream(bin));
			byte[] chunk = new byte[10000];
			while (true) {
				// Reads in 10000-byte chunks until read returns zero or less; any failure returns
				// null instead of partial data.
				int iBytesRead = gzis.read(chunk);
				if (iBytesRead <= 0)
					break;
				bos.write(chunk, 0, iBytesRead);
			}
			gzis.close();
		} catch (Exception e) {
			LOG.stackTrace("RO.ServerHelper", e, "gzip_uncompress");
			return null;
		}
		return bos.toByteArray();
	}

	protected static String encryptForStorageInDatabase(String _in) {
		try {
			// The "_11" marker tells decryptFromDatabase that the data is gzip-compressed and then
			// encrypted with the fixed key. If this fails, the plain input is stored unchanged.
			return "_11" + convertByteArrayToBase64(encrypt(gzip_compress(_in.getBytes("utf-8")), false));
		} catch (Exception e) {
			LOG.stackTrace("RO.ServerHelper", e);
		}
		return _in;
	}

	protected static String decryptFromDatabase(String _in) {
		try {
			// Without the marker the value is treated as gzip in Base64 only; on any failure the
			// input string is returned unchanged.
			if (_in.startsWith("_11"))
				return new String(gzip_uncompress(decrypt(convertBase64ToByteArray(_in.substring(3)))), "utf-8");
			else
				return new String(gzip_uncompress(convertBase64ToByteArray(_in)), "utf-8");
		} catch (Exception e) {
			LOG.stackTrace("RO.ServerHelper", e);
		}
		return _in;
	}

	protected static String convertByteArrayToBase64(byte[] _inputBuffer) {
		// NO_WRAP keeps the Base64 on one line with no line breaks, as the payload text needs.
		return Base64.encodeToString(_inputBuffer, Base64.NO_WRAP);
	}

	protected static byte[] convertBase64ToByteArray(String _base64) {
		return Base64.decode(_base64, Base64.NO_WRAP);
	}

	public static byte[] encrypt(byte[] _input, boolean _bAsymmetric) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException,
			InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException, IOException, InvalidKeySpecException {

		/*
		 * Asymmetric encryption TM Server | TM Client
		 */

		/* Generate Session Key */
		byte[] sessionKeyAES_encrypted = null;
		// Symmetric mode uses the fixed 32-byte key, and asymmetric mode uses a fresh random
		// 32-byte key for each call.
		byte[] sessionKeyAES_bytes;
		if (!_bAsymmetric)
			sessionKeyAES_bytes = android.util.Base64.decode("AAECAwQFBgcICQoLDA0ODxAREhMUFRYXGBkaGxwdHh8=", Base64.NO_WRAP); // server key 256AES
		else {
			// The random session key is encrypted with the RSA public key built from the modulus
			// and exponent below, so only the holder of the matching private key can recover it.
			sessionKeyAES_bytes = new byte[32]; // aes key
			SecureRandom random = new SecureRandom();
			random.nextBytes(sessionKeyAES_bytes);

			/* Encrypt Session Key */
			byte[] modulBytes = android.util.Base64.decode("yG22dzujL5c/a8ZtR25EUVZa/mBDvQ7Nnqnhhchh+X1TfmHOPyeWJ8GU+gXMxdK5lIU++9TQx3nrqU8oz3Tg9hC3mVpcktDi/Fm3DNhNAoNWPTt8+rrr7Xe47ABRUmC49crMRSxXK0uDKmEuoeniW3y9LFnPBt3qdHGCconB99gyVMV+qRYLyNGPgOBLmN5iEODjBIgxwJ3pXHJL5F893jE0XE7sACX11kriZa6yDsvFQnvXlD9g+6AMprsw46nlOg4hPkbEUJxZRQTdjEjVYOPcyysIwueL6hkjH2Y596zeOZMnxjhupc6DadjkQepJ73K1uKsuGWiRzPcWPUjeIQ==", Base64.NO_WRAP);
			byte[] expBytes = android.util.Base64.decode("AQAB", Base64.NO_WRAP);
			BigInteger modul = new BigInteger(1, modulBytes);
			BigInteger exp = new BigInteger(1, expBytes);

			// Sicherheitsverschlüsselung - binäre Darstellung der Strings
			// modul und exp
			RSAPublicKeySpec rsaPubKey = new RSAPublicKeySpec(modul, exp);

			// Sicherheitsverschlüsselung wurde mit RSA durchgeführt
			KeyFactory fact = KeyFactory.getInstance("RSA");

			// Schlüsselobjekt wird über die Schlüsseldaten
			// public shared,also alle kennen den
			PublicKey pubKey = fact.generatePublic(rsaPubKey);

			// zum Ver- bzw. Entschlüsseln wird Cipher-Klasse benötigt
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding"); // RSA
																		// mit
																		// PKCS#1
																		// Padding

			cipher.init(Cipher.ENCRYPT_MODE, pubKey);

			sessionKeyAES_encrypted = cipher.doFinal(sessionKeyAES_bytes); // encrypted
																			// 256AES
		}
		SecretKey sessionKeyAES = new SecretKeySpec(sessionKeyAES_bytes, "AES");
		Cipher cipherAES = Cipher.getInstance("AES/CBC/PKCS5PADDING");
		// No IV is passed, so the cipher generates a random one, which is read back with getIV and
		// shipped with the data.
		cipherAES.init(Cipher.ENCRYPT_MODE, sessionKeyAES);

		// Daten verschlüsseln
		byte[] message_encrypted = cipherAES.doFinal(_input);

		// Initialisationsvektor holen
		byte[] initialisation_vector = cipherAES.getIV();

		// encrypted session key (if any), IV and encrypted data
		ByteArrayOutputStream bout = new ByteArrayOutputStream();

		// The output layout is the RSA-encrypted key (asymmetric only), then the 16-byte IV, then
		// the AES ciphertext. decrypt reads only the layout without the key block.
		if (sessionKeyAES_encrypted != null) {
			bout.write(sessionKeyAES_encrypted);
		}
		bout.write(initialisation_vector);
		bout.write(message_encrypted);

		byte[] byte1 = bout.toByteArray();

		return byte1;
	}

	public static byte[] decrypt(byte[] ciphertext) {
		byte[] key = android.util.Base64.decode("AAECAwQFBgcICQoLDA0ODxAREhMUFRYXGBkaGxwdHh8=", Base64.NO_WRAP); // server key 256AES
		SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
		// The input has to hold the 16-byte IV and at least one cipher block. Shorter input, null
		// input or any crypto failure returns null.
		if (ciphertext != null && ciphertext.length > 16) {
			try {
				Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
				byte[] iv = new byte[16];
				// The IV comes first in the layout that encrypt writes in symmetric mode.
				System.arraycopy(ciphertext, 0, iv, 0, 16);
				cipher.init(Cipher.DECRYPT_MODE, skeySpec, new IvParameterSpec(iv));
				return cipher.doFinal(ciphertext, 16, ciphertext.length - 16);
			} catch (NoSuchAlgorithmException e) {
				LOG.ee("RO.ServerHelper", e.getMessage());
			} catch (NoSuchPaddingException e) {
				LOG.ee("RO.ServerHelper", e.getMessage());
			} catch (InvalidKeyException e) {
				LOG.ee("RO.ServerHelper", e.getMessage());
			} catch (IllegalBlockSizeException e) {
				LOG.ee("RO.ServerHelper", e.getMessage());
			} catch (BadPaddingException e) {
				LOG.ee("RO.ServerHelper", e.getMessage());
			} catch (InvalidAlgorithmParameterException e) {
				LOG.ee("RO.ServerHelper", e.getMessage());
			}
		}
		return null;
	}

	/**
	 * Decode a configuration received from the server
	 * 
	 * @param content
	 *            the content
	 * @return the decoded configuration, or null if the content is invalid
	 */
	public static byte[] decodeConfigContent(byte[] content) {

		byte[] buffer;

		// Nine header bytes come first: an encryption flag, a gzip flag and seven length bytes
		// starting at offset 2.
		if (content.length < 9) {
			buffer = null;
		} else {
			// Flags are the ASCII character '1', not the byte value 1; any other byte means off.
			boolean encrypted = content[0] == '1';
			boolean gzip = content[1] == '1';

			int len = ByteBuilder.intValue(content, 2, 7);

			// The total must match exactly; for example, a length of 120 requires 129 bytes. A
			// zero length yields an empty array rather than null.
			if (content.length != len + 9) {
				buffer = null;
			} else if (len == 0) {
				buffer = new byte[0];
			} else {
				byte[] hexraw = new byte[len];

				System.arraycopy(content, 9, hexraw, 0, len);

				// The body is hex text, which is turned into bytes that hold Base64, and that
				// Base64 is then decoded.
				byte[] buffer1 = ByteBuilder.hexToByte(hexraw);
				
				buffer = Base64.decode(buffer1, Base64.NO_WRAP);

				// Decompression runs before decryption, and either step can return null, which
				// then passes through as the result.
				if (gzip)
					buffer = gzip_uncompress(buffer);

				if (encrypted)
					buffer = decrypt(buffer);
			}
		}

		return buffer;
	}
}
