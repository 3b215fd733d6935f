package com.tm.monitoring;

import org.json.JSONObject;

/**
 * used by any object which wants to be notified about an incoming notification
 * 
 *
 */
public interface TMNotificationListener {

	/**
	 * notify this instance about an incoming notification
	 * 
	 * @param extras object containing notification info
	 */
	void onNotification(JSONObject extras);
}
