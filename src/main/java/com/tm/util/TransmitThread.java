/*
 * Runs one transmission under a global lock. It numbers the message, tries to POST it and updates
 * the success, failure and drop counters, then persists them. A successful send triggers
 * retransmit, which drains stored messages; a skipped or failed send hands the message to store.
 * post tries the zone's hosts in order and passes a 200 answer to onAnswer, which may report new
 * config or task definition ids to the core. The counters in TxCounter are shared across all runs
 * and are committed at the end of run.
 */
package com.tm.util;

import com.tm.monitoring.TMConstants;
import com.tm.monitoring.TMCoreMediator;
import com.tm.prefs.local.LocalPreferences;
import com.tm.prefs.local.TxCounter;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

import org.json.JSONObject;

/**
 * Sends one message to the report store (ServerHelper.sendToServer). Each message gets the next
 * message number; its TxFlags hold that number in bits 8..23 and the count of failed attempts in
 * bits 0..7. A report that cannot be sent is kept, encrypted, in the TxMessages table and sent
 * again with the next successful transmission, in bunches of at most 5 messages on mobile and 20
 * on WiFi, until it is sent, has failed MAX_TRANSMISSION_ATTEMPTS times, or is older than
 * MAX_STORAGE_TIME_RETRY_MESSAGES. The success, failure and drop counters travel in the messages.
 * Debug messages ("file name;content") go unencrypted to the debug port and are not kept.
 */
public class TransmitThread implements Runnable {

	private static final String TAG = "RO.TransmitThread";

	/**
	 * Applied to both the connect and the read phase of every host attempt.
	 */
	private static final int TIMEOUT_MS = 30000;

	// key of the task definition id in the store's answer
	private static final String JSON_TASKDEF = "taskdef";

	// one transmission at a time, so counters and queue stay consistent
	private static final Object sLock = new Object();

	/**
	 * A row of the TxMessages table; sMessage holds the message as encryptForStorageInDatabase
	 * stores it.
	 */
	public static class TxMessageData {
		public int iId;
		public long dtCreated;
		/**
		 * Upper bits hold the message number and the low byte holds the failed attempt count, as
		 * run builds them.
		 */
		public int iTxFlags;
		public int iIdService;
		public String sMessage;
		public int iZone;
		public int iType;
	}

	private final String mText;
	private final int mService;
	private final boolean mDbOnly;
	private final int mZone;
	private final int mType;

	/**
	 * @param text
	 *            message body
	 * @param service
	 *            ServerHelper.ID_SERVICE_POST_PLAIN (sent when the connection is ready for upload,
	 *            else kept), ..._IMMEDIATELY (sent now on any connection) or ..._DEBUG
	 * @param dbonly
	 *            only keep the message; it goes out with the next bunch
	 * @param zone
	 *            service zone, see ServerHelper.zoneToHosts
	 * @param type
	 *            TMConstants.MSG_TYPE_*
	 */
	public TransmitThread(String text, int service, boolean dbonly, int zone, int type) {
		mText = text;
		mService = service;
		mDbOnly = dbonly;
		mZone = zone;
		mType = type;
	}

	@Override
	public void run() {
		synchronized (sLock) {
			try {
				final Date dtCreated = new Date();
				final TxCounter txCounter = LocalPreferences.getTxCounter();
				// The number wraps within 16 bits: 65535 becomes 0.
				txCounter.iMessageNumber = (txCounter.iMessageNumber + 1) & 0xFFFF;
				// Example: message number 300 gives flags 76800, with the attempt count at 0.
				final int txFlags = txCounter.iMessageNumber << 8;

				// Debug messages are posted only to the debug URL; they update no counters and are
				// never stored.
				if (mService == ServerHelper.ID_SERVICE_POST_DEBUG) {
					final String payload = MessageEncoder.finalizeMessage(mText, true, false, false, null, txFlags, mType);
					if (!post(new String[] { ServerHelper.URL_DEBUG }, payload)) {
						LOG.ww(TAG, "debug message not sent");
					}
				} else {
					// An immediate service is tried on any connection; a plain one is tried only
					// when the connection is ready for upload, and dbonly never tries.
					final boolean bTry = !mDbOnly
							&& (mService == ServerHelper.ID_SERVICE_POST_PLAIN_IMMEDIATELY || ToolsApi.isCurrentConnectionReadyForUpload());
					boolean bSent = false;
					if (bTry) {
						final String payload = MessageEncoder.finalizeMessage(mText, true, true, true, txCounter, txFlags, mType);
						bSent = post(ServerHelper.zoneToHosts(mZone), payload);
						if (bSent) {
							txCounter.iMessagesSuccess++;
						} else {
							txCounter.iMessagesFailed++;
						}
					}
					final DataHelper dataHelper = TMCoreMediator.getDataHelper();
					if (bSent) {
						retransmit(dataHelper, txCounter);
					} else {
						// A real failed attempt is stored with an attempt count of 1; a message
						// that was never tried is stored with 0.
						store(dataHelper, txCounter, mText, dtCreated, bTry ? txFlags + 1 : txFlags);
					}
				}
				// Reached on every path, including debug, so the consumed message number persists;
				// an exception before this point skips the commit.
				LocalPreferences.commitData(txCounter, null);
			} catch (Exception e) {
				LOG.stackTrace(TAG, e);
			}
		}
	}

	/**
	 * Keeps a message for a later attempt; it is dropped if the queue is full.
	 */
	private void store(DataHelper _dataHelper, TxCounter _txCounter, String _message, Date _dtCreated, int _txFlags) {
		// A full queue drops the new message, not an older stored one.
		if (_dataHelper.qTxMessagesGetSize() >= ServerHelper.MAX_STORED_RETRY_MESSAGES) {
			_txCounter.iMessagesDropped++;
			return;
		}
		final TxMessageData data = new TxMessageData();
		data.dtCreated = _dtCreated.getTime();
		data.iTxFlags = _txFlags;
		data.iIdService = mService;
		data.sMessage = MessageEncoder.encryptForStorageInDatabase(_message);
		data.iZone = mZone;
		data.iType = mType;
		// A negative row id means the insert failed, and this is counted as a drop.
		if (_dataHelper.qTxMessagesInsertRow(data) < 0) {
			_txCounter.iMessagesDropped++;
		}
	}

	/**
	 * Sends kept messages in table order until the bunch is full or one fails again. Outdated
	 * messages are dropped first.
	 */
	private static void retransmit(DataHelper _dataHelper, TxCounter _txCounter) {
		// Outdated rows are purged before sending, so expired messages are never retried.
		final int iOutdated = _dataHelper.qTxMessagesDeleteOutdated(ServerHelper.MAX_STORAGE_TIME_RETRY_MESSAGES);
		if (iOutdated > 0) {
			_txCounter.iMessagesDropped += iOutdated;
		}
		final int iMax = ToolsApi.isCurrentConnectionWiFi() ? ServerHelper.MAX_RETRANSMISSIONS_PER_BUNCH_WIFI
				: ServerHelper.MAX_RETRANSMISSIONS_PER_BUNCH_MOBILE;
		final TxMessageData data = new TxMessageData();
		// Each loop reads the first remaining row into the same object; sent rows are deleted, so
		// the next pass moves on.
		for (int i = 0; i < iMax && _dataHelper.qTxMessagesGetFirstEntry(data); i++) {
			final String message = MessageEncoder.decryptFromDatabase(data.sMessage);
			final String payload = MessageEncoder.finalizeMessage(message, true, true, true, _txCounter, data.iTxFlags, data.iType);
			if (post(ServerHelper.zoneToHosts(data.iZone), payload)) {
				_txCounter.iMessagesSuccess++;
				_dataHelper.qTxMessagesDeleteRow(data.iId);
			} else {
				_txCounter.iMessagesFailed++;
				// Example: flags 76802 hold 2 attempts, so this failure makes it 3.
				final int iAttempts = (data.iTxFlags & 0xFF) + 1;
				if (iAttempts >= ServerHelper.MAX_TRANSMISSION_ATTEMPTS) {
					_dataHelper.qTxMessagesDeleteRow(data.iId);
					_txCounter.iMessagesDropped++;
				} else {
					// Keeps the message number bits and replaces only the attempt count.
					_dataHelper.qTxMessagesSetTxFlags(data.iId, (data.iTxFlags & ~0xFF) | iAttempts);
				}
				// One failure ends the whole bunch; the remaining rows wait for the next
				// successful send.
				break;
			}
		}
	}

	/**
	 * The store may answer with the ids of the current config and task definition
	 * (MessageEncoder.decodeConfigContent of {"config_id":..,"taskdef":..}); the core then fetches
	 * the newer ones. An empty answer changes nothing.
	 */
	private static void onAnswer(byte[] _content) {
		try {
			final byte[] decoded = MessageEncoder.decodeConfigContent(_content);
			// A null or empty decoded answer is ignored without error.
			if (decoded != null && decoded.length > 0) {
				final JSONObject json = new JSONObject(new String(decoded, "utf-8"));
				if (json.has(TMConstants.JSON_CONFIG_ID)) {
					TMCoreMediator.getInstance().onConfigReceived(json.getLong(TMConstants.JSON_CONFIG_ID));
				}
				if (json.has(JSON_TASKDEF)) {
					TMCoreMediator.getInstance().onTaskdefReceived(json.getLong(JSON_TASKDEF));
				}
			}
		} catch (Exception e) {
			LOG.ww(TAG, "answer: " + e.toString());
		}
	}

	/**
	 * POSTs the payload to the PostPlain service of the hosts in turn until one answers 200.
	 * 
	 * @return true if a host took the message
	 */
	private static boolean post(String[] _hosts, String _payload) {
		// Hosts are tried in array order; the first one answering 200 ends the loop.
		for (String host : _hosts) {
			HttpURLConnection conn = null;
			try {
				final byte[] body = _payload.getBytes("utf-8");
				conn = (HttpURLConnection) new URL(host + ServerHelper.SERVICE_POST_PLAIN).openConnection();
				conn.setConnectTimeout(TIMEOUT_MS);
				conn.setReadTimeout(TIMEOUT_MS);
				conn.setDoOutput(true);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				// Fixed-length streaming sends the body with a Content-Length and no buffering;
				// body.length must match the bytes written.
				conn.setFixedLengthStreamingMode(body.length);
				final OutputStream out = conn.getOutputStream();
				out.write(body);
				out.close();
				final int code = conn.getResponseCode();
				if (code == HttpURLConnection.HTTP_OK) {
					// The answer is handled before returning true, and a failure inside onAnswer
					// is logged there, so it never turns a sent message into a failed one.
					onAnswer(ServerHelper.readResponse(conn.getInputStream()));
					return true;
				}
				LOG.ww(TAG, "post " + host + ": HTTP " + code);
			} catch (Exception e) {
				LOG.ww(TAG, "post " + host + ": " + e.toString());
			} finally {
				if (conn != null) {
					// Runs for every host, whether it succeeded, got an error code or threw.
					conn.disconnect();
				}
			}
		}
		return false;
	}
}
