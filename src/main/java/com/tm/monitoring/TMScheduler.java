/*
 * Chooses which scheduled task applies now, separately for mobile and Wi-Fi. store saves incoming
 * tasks through the mediator's data helper. load reads back those in a 24-hour window from the
 * load timestamp and runs update with the latest known location. update picks the tasks whose
 * window and area contain the given time and position. The two getters return a chosen task only
 * while the queried time lies in its window.
 */
package com.tm.monitoring;

import android.location.Location;
import android.util.Base64;

import com.tm.util.Tools;
import com.tm.util.ToolsApi;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class TMScheduler {
	long loadTs;
	TMScheduledTask currentMobile = null;
	TMScheduledTask currentWifi = null;
	final ArrayList<TMScheduledTask> tasks = new ArrayList<TMScheduledTask>();

	public void addTask(TMScheduledTask task) {
		tasks.add(task);
	}

	public void clear() {
		tasks.clear();
	}

	public TMScheduledTask getTaskMobile(long ts) {
		// The window is half-open: a task with begin 0 and end 60,000 is returned for ts 59,999
		// but not for 60,000.
		return (currentMobile != null && currentMobile.begin <= ts && ts < currentMobile.end) ? currentMobile : null;
	}

	public TMScheduledTask getTaskWifi(long ts) {
		return (currentWifi != null && currentWifi.begin <= ts && ts < currentWifi.end) ? currentWifi : null;
	}

	public void load() {
		long now = System.currentTimeMillis();
		loadTs = Tools.currentDayTs(now);
		long start = loadTs;
		long stop = loadTs + 3600 * 24 * 1000;
		TMScheduledTask[] array = TMCoreMediator.sME.dataHelper.getTasks(start, stop);
		// A null or empty result keeps the previous task list instead of clearing it.
		if (array != null && array.length > 0) {
			tasks.clear();
			for (TMScheduledTask t : array) tasks.add(t);
		}
		Location loc = ToolsApi.getLatestLocation();
		// Without a known location the current selections stay unchanged.
		if (null != loc) {
			update(now, loc.getLatitude(), loc.getLongitude());
		}
		TMCoreMediator.sME.dataHelper.removeTasks(loadTs);
	}

	public static void store(JSONArray array) {
		try {
			int len = array.length();
			for (int idx = 0; idx < len; idx++) {
				// Each item has its own try, so a malformed entry is reported and the remaining
				// items are still stored.
				try {
					JSONObject item = array.getJSONObject(idx);
					String type = item.has("type") ? item.getString("type") : "";
					// Notification entries are skipped and never stored as tasks.
					if ("notification".equals(type)) continue;

					String name = item.has("name") ? item.getString("name") : "";
					String identifier = item.has("id") ? item.getString("id") : "";
					long start = item.has("start_long") ? item.getLong("start_long") : 0l;
					long end = start + 60 * 1000 * (item.has("dur_min") ? item.getInt("dur_min") : 0);

					// scramble and encode the task before storing it
					byte[] buffer = item.toString().getBytes();
					// The whole item is scrambled in place, then Base64-encoded without line
					// breaks, and stored next to the extracted columns.
					Tools.ScrambleBitwise(buffer, 0, buffer.length, -8526607216885045059l);
					buffer = Base64.encode(buffer, Base64.NO_WRAP);
					String data = new String(buffer);

					TMCoreMediator.sME.dataHelper.insertTask(type, name, identifier, start, end, data);
				}
				catch (Exception e) {
					TMCoreMediator.sME.onException(e);
				}
			}
		}
		catch (Exception e) {
			TMCoreMediator.sME.onException(e);
		}
	}

	public void update(long ts, double lat, double lon) {
		int size = tasks.size();
		TMScheduledTask newMobile = null;
		TMScheduledTask newWifi = null;

		for (int idx = 0; idx < size; idx++) {
			TMScheduledTask task = tasks.get(idx);
			// Only tasks with an area are considered, and here the window includes its end. For
			// example, center lat 48.0 with radiusLat 0.01 and a latitude of 48.005 gives a delta
			// of 0.005, which matches.
			if (task.hasBounding && task.begin <= ts && ts <= task.end) {
				double deltaLat = Math.abs(task.centerLat - lat);
				double deltaLon = Math.abs(task.centerLon - lon);
				if (deltaLat <= task.radiusLat && deltaLon <= task.radiusLon) {
					// rattype m fills the mobile slot, w fills the Wi-Fi slot, and anything else,
					// including empty, fills both. A later match replaces an earlier one in the
					// same slot.
					if ("m".equals(task.rattype)) newMobile = task;
					else if ("w".equals(task.rattype)) newWifi = task;
					else newMobile = newWifi = task;
				}
			}
			// Once both slots are filled the scan stops, so tasks further on cannot replace them.
			if (newMobile != null && newWifi != null) break;
		}

		currentMobile = newMobile;
		currentWifi = newWifi;
	}
}
