/*
 * Holds one speed test's measurements together with location, website and feedback values, with
 * plain accessors for storage and display. Two derived behaviours live here. autoselectWebsite
 * fills in the website test page once, from the entry's time and the stored test count. compareTo
 * orders entries for the history list by a numeric key, and for the ping key it decodes the packed
 * ping value through getPing.
 */
package com.tm.speedtest;

import com.tm.monitoring.TMCoreMediator;
import com.tm.prefs.local.LocalPreferences;
import com.tm.util.LOG;

/**
 * One speed test result, as SpeedoMeter fills it and the Speedtest table stores it. Speeds are in
 * kbit/s, file sizes in bytes, the website size in KB and its load time in ms. The ping values
 * hold the http ping in multiples of 100000 plus the icmp ping in the remainder. The expanded
 * flag belongs to the history list only and is not stored. The texts start empty, because the
 * table binds them as strings.
 */
public class SpeedtestEntry {

	private static final String TAG = "RO.SpeedtestEntry";

	/**
	 * Epoch milliseconds, set at construction; later calls to setTime replace it.
	 */
	public long time;
	public int speed;
	public int speedUpload;
	public int filesize;
	public int filesizeUpload;
	public int websiteTime;
	public int websiteSize;
	/**
	 * The packed ping minimum that getPing decodes; avg, max and stddev follow the same packing.
	 */
	public double min;
	public double avg;
	public double max;
	public double stddev;
	// "wlan" or "mobile", with the BSSID or the subnetwork name as detail
	public String network = "";
	public String network_detail = "";

	private double latitude;
	private double longitude;
	private String websiteUrl = "";
	private int fbDL;
	private int fbUL;
	private int fbPing;
	/**
	 * Starts collapsed and is changed only through toogle.
	 */
	private boolean expanded = false;

	/**
	 * The entry is stamped with its creation time, from which SpeedoMeter chooses the server.
	 */
	public SpeedtestEntry() {
		time = System.currentTimeMillis();
	}

	/**
	 * Chooses the test page of the website download if none is set yet: on the server of this
	 * entry's time, /testpage_k/ for an even number of speed tests and /testpage_km/ for an odd
	 * one, as BackgroundSpeedtest does.
	 */
	public void autoselectWebsite() {
		// Both null and empty count as unset, so a URL set earlier is never overwritten.
		if (websiteUrl == null || websiteUrl.length() == 0) {
			final String sBaseURL = TMCoreMediator.getInstance().getBaseURL(time);
			String id = "/testpage_km/";
			try {
				// If reading the test count throws, the default /testpage_km/ is kept and the
				// error is only logged.
				if (LocalPreferences.getNumberOfSpeedtests() % 2 == 0) {
					id = "/testpage_k/";
				}
			} catch (Exception e) {
				LOG.stackTrace(TAG, e);
			}
			websiteUrl = sBaseURL + id;
		}
	}

	/**
	 * Flips the history row between expanded and collapsed.
	 */
	public void toogle() {
		expanded = !expanded;
	}

	public boolean isExpanded() {
		return expanded;
	}

	/**
	 * Ascending order by the key SpeedtestComparator names: NETWORK (0), DATE (1), DOWNLOAD (2),
	 * UPLOAD (3) or PING (4).
	 */
	public int compareTo(SpeedtestEntry other, int order) {
		switch (order) {
			case 0:
				// String.valueOf turns a null network into the text "null", so a null field sorts
				// as that word instead of throwing.
				return String.valueOf(network).compareTo(String.valueOf(other.network));
			case 2:
				return compare(speed, other.speed);
			case 3:
				return compare(speedUpload, other.speedUpload);
			case 4:
				return Double.compare(getPing(), other.getPing());
			default:
				// Order 1 and any unknown order value fall back to sorting by time.
				return time < other.time ? -1 : (time == other.time ? 0 : 1);
		}
	}

	/**
	 * Three-way compare without subtraction, so values of opposite sign cannot overflow into the
	 * wrong order.
	 */
	private static int compare(int a, int b) {
		return a < b ? -1 : (a == b ? 0 : 1);
	}

	/**
	 * The minimum ping as the history shows it: the icmp ping, or the http ping if the icmp ping
	 * failed or is the larger one.
	 */
	private double getPing() {
		// Worked example: min = 2500030 gives httpPingMin = 25 and pingMin = 30; 30 is not ≤ 25,
		// so 25 is returned. With min = 30 the http part is 0 and 30 is used. With min = 2500000
		// pingMin is 0, so 25 is used.
		final int httpPingMin = (int) (min / 100000);
		final double pingMin = min - 100000 * httpPingMin;
		final boolean usePingValue = (pingMin != 0 && (httpPingMin <= 0 || pingMin <= httpPingMin));
		return usePingValue ? pingMin : httpPingMin;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public int getSpeed() {
		return speed;
	}

	public void setSpeed(int speed) {
		this.speed = speed;
	}

	public int getSpeedUpload() {
		return speedUpload;
	}

	public void setSpeedUpload(int speedUpload) {
		this.speedUpload = speedUpload;
	}

	public int getFilesize() {
		return filesize;
	}

	public void setFilesize(int filesize) {
		this.filesize = filesize;
	}

	public int getFilesizeUpload() {
		return filesizeUpload;
	}

	public void setFilesizeUpload(int filesizeUpload) {
		this.filesizeUpload = filesizeUpload;
	}

	public String getNetwork() {
		return network;
	}

	public void setNetwork(String network) {
		this.network = network;
	}

	public String getNetworkDetail() {
		return network_detail;
	}

	public void setNetworkDetail(String networkDetail) {
		this.network_detail = networkDetail;
	}

	public double getMin() {
		return min;
	}

	public void setMin(double min) {
		this.min = min;
	}

	public double getAvg() {
		return avg;
	}

	public void setAvg(double avg) {
		this.avg = avg;
	}

	public double getMax() {
		return max;
	}

	public void setMax(double max) {
		this.max = max;
	}

	public double getStddev() {
		return stddev;
	}

	public void setStddev(double stddev) {
		this.stddev = stddev;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public String getWebsiteUrl() {
		return websiteUrl;
	}

	public void setWebsiteUrl(String websiteUrl) {
		this.websiteUrl = websiteUrl;
	}

	public int getWebsiteSize() {
		return websiteSize;
	}

	public void setWebsiteSize(int websiteSize) {
		this.websiteSize = websiteSize;
	}

	public int getWebsiteTime() {
		return websiteTime;
	}

	public void setWebsiteTime(int websiteTime) {
		this.websiteTime = websiteTime;
	}

	public int getfbDL() {
		return fbDL;
	}

	public void setfbDL(int fbDL) {
		this.fbDL = fbDL;
	}

	public int getfbUL() {
		return fbUL;
	}

	public void setfbUL(int fbUL) {
		this.fbUL = fbUL;
	}

	public int getfbPing() {
		return fbPing;
	}

	public void setfbPing(int fbPing) {
		this.fbPing = fbPing;
	}
}
