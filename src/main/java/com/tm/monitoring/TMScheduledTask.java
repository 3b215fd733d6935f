/*
 * Parses one scheduled-task JSON object into plain fields that TMScheduler reads directly. These
 * are a time window, optional transmit and connection-test intervals, a radio type, and an
 * optional rectangular area given by a center and a radius per axis.
 */
package com.tm.monitoring;

import org.json.JSONObject;

public class TMScheduledTask {

	JSONObject jsonData;

	int txInterval;
	int connTestInterval;

	long begin;
	long end;

	double centerLat;
	double centerLon;
	double radiusLat;
	double radiusLon;

	String rattype;
	String name;
	String type;
	String identifier;

	boolean hasBounding;
	boolean hasTxInterval;
	boolean hasConnTestInterval;

	public TMScheduledTask(JSONObject data) {
		jsonData = data;
		init();
	}

	/**
	 * Minute values become milliseconds: start_long 1,000,000 with dur_min 30 gives end =
	 * 1,000,000 + 1,800,000 = 2,800,000. Missing keys default to 0 or the empty string. If a value
	 * cannot be read, the mediator gets the exception and later fields keep their defaults.
	 */
	private void init() {
		int dur = 0;
		try {
			hasTxInterval = jsonData.has("tx_interval_min");
			hasConnTestInterval = jsonData.has("conntest_interval_min");
			txInterval = hasTxInterval ? jsonData.getInt("tx_interval_min") : 0;
			connTestInterval = hasConnTestInterval ? jsonData.getInt("conntest_interval_min") : 0;
			connTestInterval = connTestInterval * 60 * 1000;
			txInterval = txInterval * 60 * 1000;

			begin = jsonData.has("start_long") ? jsonData.getLong("start_long") : 0;
			dur = jsonData.has("dur_min") ? jsonData.getInt("dur_min") : 0;
			dur *= 60 * 1000;
			end = begin + dur;

			rattype = jsonData.has("rattype") ? jsonData.getString("rattype") : "";
			// The area counts only when all four keys are present; without it the scheduler never
			// selects this task.
			hasBounding = jsonData.has("center_lat") && jsonData.has("center_lon") && jsonData.has("radius_lat")
					&& jsonData.has("radius_lon");
			if (hasBounding) {
				centerLat = jsonData.getDouble("center_lat");
				centerLon = jsonData.getDouble("center_lon");
				radiusLat = jsonData.getDouble("radius_lat");
				radiusLon = jsonData.getDouble("radius_lon");
			}
			name = jsonData.has("name") ? jsonData.getString("name") : "";
			type = jsonData.has("type") ? jsonData.getString("type") : "";
			identifier = jsonData.has("id") ? jsonData.getString("id") : "";
		}
		catch (Exception e) {
			TMCoreMediator.sME.onException(e);
		}
	}
}
