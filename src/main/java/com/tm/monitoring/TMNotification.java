/*
 * Turns an incoming notification message into two outputs. Notification fields are copied into a
 * fresh object and passed synchronously to every registered TMNotificationListener. Popup fields
 * are copied into another object and saved to LocalPreferences in one of three slots, chosen by
 * the prefix of the extra string. Both copies are built from the first element of the received
 * array by picking known keys, with the validity time read as a long. Listeners live in one static
 * list, and add, remove, clear and dispatch all guard it with the same lock.
 */
package com.tm.monitoring;

import com.tm.prefs.local.LocalPreferences;
import com.tm.util.LOG;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is used for processing notification and popup messages
 *
 */
public class TMNotification {

	protected static final String TAG = "RO.Notification";

	public static String NOTIFICATION_TITLE = "notif_title";
	public static String NOTIFICATION_SUMMARY = "notif_summary";
	public static String NOTIFICATION_TICKER_TXT = "notif_ticker_text";
	public static String NOTIFICATION_EXTRA = "notif_extra";

	public static String POPUP_TITLE = "popup_title";
	public static String POPUP_TXT = "popup_text";
	public static String POPUP_EXTRA = "popup_extra";

	public static String VALID_TO = "valid_to_long";

	public static String LOTTERY_INFO = "lottery_info";
	public static String LOTTERY_WINNER = "lottery_winner";

	// guards the notification listener list
	private static final Object warningLock = new Object();
	/**
	 * Static, so it is shared by all instances. addListener skips a listener the list already
	 * contains, so a listener added twice is still called only once.
	 */
	final static ArrayList<TMNotificationListener> notificationListeners = new ArrayList<>();

	/**
	 * Process a received notification message
	 * 
	 * @param ev
	 *            array whose first entry holds the notification and popup data
	 */
	public static void handleNotification(JSONArray ev) {
		JSONObject toSend = new JSONObject();
		JSONObject toStore = new JSONObject();
		JSONObject received = new JSONObject();
		try{
			// If the array is empty or its first entry is not an object, the error goes to the
			// mediator and processing continues with the empty object created above, which yields
			// empty results below.
			received = ev.getJSONObject(0);
		}catch(JSONException e){
			TMCoreMediator.getInstance().onException(e);
		}
		// test notification
		toSend = getNotificationObject(received);
		// getNotificationObject never returns null, so listeners are notified on every call, with
		// an empty object when no notification key was present.
		if (toSend != null) {
			onNotification(toSend);
		}
		
		// test popup
		toStore = getPopUpObject(received);
		// A popup is stored only when at least one of title, text or extra was found; a validity
		// time alone is not enough.
		if (toStore != null && (toStore.has(POPUP_TITLE) || toStore.has(POPUP_TXT) || toStore.has(POPUP_EXTRA))) {
			onPopUpReceived(toStore);
		}
	}
	
	/**
	 * Copies each popup key that is present, in order. If the validity value cannot be read as a
	 * long, the exception is logged and the object is returned with the fields copied before it.
	 */
	private static JSONObject getPopUpObject(JSONObject jsonObj){
		
		JSONObject toStore = new JSONObject();
		
		try {
			if (jsonObj.has(POPUP_TITLE)) {
				toStore.put(POPUP_TITLE, jsonObj.getString(POPUP_TITLE));
			}

			if (jsonObj.has(POPUP_TXT)) {
				toStore.put(POPUP_TXT, jsonObj.getString(POPUP_TXT));
			}

			if (jsonObj.has(POPUP_EXTRA)) {
				toStore.put(POPUP_EXTRA, jsonObj.getString(POPUP_EXTRA));
			}
			
			if (jsonObj.has(VALID_TO)) {
				toStore.put(VALID_TO, jsonObj.getLong(VALID_TO));
			}

		} catch (JSONException e) {
			LOG.stackTrace(TAG, e);
		}
		
		return toStore;
	}
	
	/**
	 * Same key-by-key copy as getPopUpObject, for the notification keys, with the same handling of
	 * a validity value that cannot be read as a long.
	 */
	private static JSONObject getNotificationObject(JSONObject jsonObj){
		
		JSONObject toSend = new JSONObject();

		// test notification
		try {
			if (jsonObj.has(NOTIFICATION_TITLE)) {
				toSend.put(NOTIFICATION_TITLE, jsonObj.getString(NOTIFICATION_TITLE));
			}

			if (jsonObj.has(NOTIFICATION_SUMMARY)) {
				toSend.put(NOTIFICATION_SUMMARY, jsonObj.getString(NOTIFICATION_SUMMARY));
			}

			if (jsonObj.has(NOTIFICATION_TICKER_TXT)) {
				toSend.put(NOTIFICATION_TICKER_TXT, jsonObj.getString(NOTIFICATION_TICKER_TXT));
			}

			if (jsonObj.has(NOTIFICATION_EXTRA)) {
				toSend.put(NOTIFICATION_EXTRA, jsonObj.getString(NOTIFICATION_EXTRA));
			}
			if (jsonObj.has(VALID_TO)) {
				toSend.put(VALID_TO, jsonObj.getLong(VALID_TO));
			}
		} catch (JSONException e) {
			LOG.stackTrace(TAG, e);
		}
		
		return toSend;
	}

	/**
	 * Reads the popup keys back into locals; a missing validity time stays 0. With no extra the
	 * popup goes to the general slot. An extra beginning with the winner prefix goes to the winner
	 * slot, and one beginning with the info prefix goes to the info slot. Any other extra is not
	 * stored at all. Each slot update sets its show flag first, then extra, text, title and
	 * validity.
	 */
	public static void onPopUpReceived(JSONObject jsonObj){
		
		String title = null;
		String text = null;
		String extra = null;
		long validUntil = 0;
		
		try {
			if (jsonObj.has(POPUP_TITLE)) {
				title = jsonObj.getString(POPUP_TITLE);
			}

			if (jsonObj.has(POPUP_TXT)) {
				text = jsonObj.getString(POPUP_TXT);
			}

			if (jsonObj.has(POPUP_EXTRA)) {
				extra = jsonObj.getString(POPUP_EXTRA);
			}
			
			if(jsonObj.has(VALID_TO)){
				validUntil = jsonObj.getLong(VALID_TO);
			}

		} catch (JSONException e) {
			TMCoreMediator.getInstance().onException(e);
		}
		
		if(extra == null){
			LocalPreferences.updateShowPopUpOnViewState(true);
			LocalPreferences.updatePopUpExtra(extra);
			LocalPreferences.updatePopUpTxt(text);
			LocalPreferences.updatePopUpTitle(title);
			LocalPreferences.updatePopUpValidUntil(validUntil);
		}else if(extra.startsWith(LOTTERY_WINNER)){
			LocalPreferences.updateShowPopUpOnViewStateLotteryWinner(true);
			LocalPreferences.updatePopUpExtraLotteryWinner(extra);
			LocalPreferences.updatePopUpTxtLotteryWinner(text);
			LocalPreferences.updatePopUpTitleLotteryWinner(title);
			LocalPreferences.updatePopUpValidUntilLotteryWinner(validUntil);
		}else if(extra.startsWith(LOTTERY_INFO)){
			LocalPreferences.updateShowPopUpOnViewStateLotteryInfo(true);
			LocalPreferences.updatePopUpExtraLotteryInfo(extra);
			LocalPreferences.updatePopUpTxtLotteryInfo(text);
			LocalPreferences.updatePopUpTitleLotteryInfo(title);
			LocalPreferences.updatePopUpValidUntilLotteryInfo(validUntil);
		}
		
	}
	/**
	 * add a listener for notifications
	 * 
	 * @param l
	 *            listener to add
	 */
	public static void addListener(TMNotificationListener l) {
		synchronized (warningLock) {
			if (!notificationListeners.contains(l))
				notificationListeners.add(l);
		}

	}

	/**
	 * remove a registered listener
	 * 
	 * @param l
	 *            listener to remove
	 */
	public void removeNotificationListener(TMNotificationListener l) {
		synchronized (warningLock) {
			notificationListeners.remove(l);
		}

	}

	/**
	 * clear all registered listeners
	 */
	public void clearNotificationListeners() {
		synchronized (warningLock) {
			notificationListeners.clear();
		}

	}

	/**
	 * notify registered listeners about an incoming notification
	 * 
	 * @param extras
	 *            .. object containing notification info
	 */
	public static void onNotification(JSONObject extras) {
		// Listeners run on the caller's thread in registration order while the lock is held, so
		// add, remove and clear calls from other threads wait until every listener has returned.
		synchronized (warningLock) {
			for (TMNotificationListener l : notificationListeners) {
				l.onNotification(extras);
			}
		}
	}

	
}
