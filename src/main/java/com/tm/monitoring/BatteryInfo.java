/*
 * Builds a compact text summary of battery readings kept in static fields, so every instance and
 * the static getBattery read the same shared values. Other classes in this package can assign
 * those fields directly. technology is per instance and is left out of the summary.
 */
package com.tm.monitoring;

import com.tm.util.LOG;

public final class BatteryInfo {
	static int level;
	static int status;
	static int health;
	static int plugged;
	static float voltage;
	static float temperature;
	String technology;

	private static final String TAG = "RO.Monitor.BatteryInfo";

	public BatteryInfo() {

	}

	public int getLevel() {
		return level;
	}

	public int getStatus() {
		return status;
	}

	public int getHealth() {
		return health;
	}

	public int getPlugged() {
		return plugged;
	}

	public float getVoltage() {
		return voltage;
	}

	public float getTemperature() {
		return temperature;
	}

	public String getTechnology() {
		return technology;
	}

	/**
	 * Returns the battery details information
	 */
	public static StringBuilder getBattery() {
		StringBuilder batteryInfo = new StringBuilder();
		// The output nests each reading in braces, for example
		// bi{level{80}status{2}plug{1}volt{4.1}temp{30.5}health{2}}.
		batteryInfo.append("bi{");
		try {
			batteryInfo.append("level{" + level + "}");
			batteryInfo.append("status{" + status + "}");
			batteryInfo.append("plug{" + plugged + "}");
			batteryInfo.append("volt{" + voltage + "}");
			batteryInfo.append("temp{" + temperature + "}");
			batteryInfo.append("health{" + health + "}");
			batteryInfo.append("}");
		} catch (Exception e) {
			// Closes the outer brace on failure as well, so callers still get a balanced bi{...}
			// block.
			batteryInfo.append("}");
			LOG.ee(TAG, "Exception: " + e.getMessage() + ": " + e.getStackTrace()[0]);
		}
		return batteryInfo;
	}
}
