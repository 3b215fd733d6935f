/*
 * Runs a network speed-test sequence and builds a brace-delimited text report of it. Each subtest
 * (server config, download, upload, ICMP ping, gateway ping, UPnP query, HTTP ping, web download,
 * video) is started on a worker thread or an STCollector. Its outcome comes back as a Message to
 * handleMessage on this object's Handler. handleMessage calls the matching exit or extract method,
 * which computes results, fills the shared SpeedtestEntry, closes the subtest's record in
 * msgBuilder and appends it to finalMsgBuilder. Message 1000 runs init, which resets state, builds
 * the uid and config record and starts PreTask. Message 1 runs finish, which uploads the collected
 * report and clears the builders, so records from one sequence never leak into the next.
 */
package com.tm.speedtest;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.tm.android.AndroidRE;
import com.tm.location.SingleLocationListener;
import com.tm.monitoring.TMCoreMediator;
import com.tm.monitoring.TMMonitor;
import com.tm.monitoring.TMService;
import com.tm.prefs.local.LocalPreferences;
import com.tm.util.IClock;
import com.tm.util.LOG;
import com.tm.util.MessageWriter;
import com.tm.util.ServerHelper;
import com.tm.util.Tools;
import com.tm.util.ToolsApi;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class is responsible for executing the subtests of the speedtest,
 * measure and handle the all the different events of each test.
 */
public final class SpeedoMeter implements Handler.Callback {

	/**
	 * Subtest codes accepted by switchTo. ACTION_DL shares the value 1 with the "sequence
	 * complete" message, which is why finish removes pending ACTION_DL messages.
	 */
	public final static int ACTION_INIT = 0;
	public final static int ACTION_DL = 1;
	public final static int ACTION_UL = 2;
	public final static int ACTION_PING = 3;
	public final static int ACTION_WEB_DL = 4;
	public final static int ACTION_HTTP_PING = 5;
	public final static int ACTION_VIDEO_QUERY = 6;
	public final static int ACTION_VIDEO = 7;
	
	static final String TAG = "RO.SpeedoMeter";
	/**
	 * Record of the subtest currently running: each subtest start clears it with setLength(0), and
	 * its exit method closes it with "}" and copies it into finalMsgBuilder.
	 */
	private final StringBuilder msgBuilder = new StringBuilder(8 * 1024);
	/**
	 * Whole-sequence report: the config record, every closed subtest record, UPnP and log
	 * sections; cleared by reset and by finish after sending.
	 */
	private final StringBuilder finalMsgBuilder = new StringBuilder();
	/**
	 * Capacity of samples; the web download only ever fills index 0.
	 */
	final static int MAX_SAMPLES = 128;
	final Context context;
	final STConfiguration stconfig;
	final Handler handler;
	private STCollector collector;
	final STSample[] samples;
	private STProgressListener listener;
	/**
	 * Number of filled slots in samples; each subtest start sets it back to 0.
	 */
	int sampleCount;
	/**
	 * Zero means no error; set from messages 501 to 507, from collector results and from HTTP ping
	 * results, and read by appendErrorCode and finish.
	 */
	int errorCode;
	/**
	 * Set by cancel and read by every exit method; cleared again by multiDownload and finish.
	 */
	boolean canceled;
	int action;
	/**
	 * 0 after a download on a non-mobile connection, 1 on mobile; extractFeedback picks the "w" or
	 * "m" feedback column from it.
	 */
	int networkType = -1;
	/**
	 * Result fields start at -1 ("not measured"); reset and the subtest starts set them to 0
	 * before measuring.
	 */
	int dlSpeed = -1; // kbit/s
	int ulSpeed = -1;
	int pingDelay = -1; // ms
	int pingMin = -1; // ms
	int pingMax = -1; // ms
	int httpPingDelay = -1; // ms
	int httpPingMin = -1; // ms
	int httpPingMax = -1; // ms
	int httpPingStdDev = -1; // ms
	int webDelay = -1; // ms
	int webFinishedCalls = 0;
	String speedTestUID;
	String baseURL;
	String countryCode;
	int dlFilesize = -1;
	int ulFilesize = -1;
	int pingStdDev = -1;
	int pingError;
	int httpPingError;
	int websitesize = -1;
	public JSONObject jsonFeedback;
	public boolean fbValid;
	int fbRes;
	public int fbDL;
	public int fbUL;
	public int fbPing;
	/**
	 * Stays null unless registerPhoneListener was called; appendEnv then skips its signal progress
	 * update.
	 */
	SignalStrength signalStrength;
	long signalStrengthTs;
	long speedTestTs;
	long sampleTs;
	private SpeedtestEntry entry;
	private Thread thread;
	private STTask task;
	String errorMsg;
	int pingBest3Of5;
	int httpPingBest3Of5;
	private SingleLocationListener gpsListener;
	/**
	 * Filled only by extractPingDetails, i.e. only in engineering mode; nPacketsLost holds a loss
	 * percentage, not a packet count.
	 */
	int nPacketsSend = 0;
	int nPacketsReceived = 0;
	int nPacketsLost = 0;
	double pingTotalDuration = 0;
	String[] strPingDetails;
	String httpPingErrorMsg = "";
	// Improved download/upload speed
	int dlSpeed_best50 = -1; // kbit/s
	int dlSpeed_avg = -1; // kbit/s
	int ulSpeed_best50 = -1;
	int ulSpeed_avg = -1;
	String videoEnvPre;
	String videoEnvPost;
	
	/**
	 * Default stream address, replaced by message 706 or setVideo_url.
	 */
	public String video_url = "rtsp://v5.cache5.c.youtube.com/CiILENy73wIaGQkogdGxobqyeRMYDSANFEgGUgZ2aWRlb3MM/0/0/0/video.3gp";

	VideoStream stream = null;
	
	public String getVideo_url() {
		return video_url;
	}

	/**
	 * Keeps the latest signal strength and the wall-clock time it arrived; appendEnv and getEnv
	 * pass both into every environment dump.
	 */
	private final PhoneStateListener phoneListener = new PhoneStateListener() {
		@Override
		public void onSignalStrengthsChanged(SignalStrength newValue) {
			signalStrength = newValue;
			signalStrengthTs = System.currentTimeMillis();
		}
	};

	/**
	 * Before the web download these hold TrafficStats baselines; webExit overwrites them with the
	 * bytes used since then.
	 */
	long mRxBytes_uid;
	long mTxBytes_uid;
	long mRxBytes_mobile;
	long mTxBytes_mobile;
	long mRxBytes_wifi;
	long mTxBytes_wifi;
	/**
	 * Application uid, used for the per-uid TrafficStats counters.
	 */
	int mUid;
	STVideoTestResult videotest;
	
	/**
	 * The Handler is built with this object as callback and bound to the creating thread's Looper,
	 * so construction must happen on a thread that has one, and handleMessage runs on that thread.
	 */
	private SpeedoMeter(final Context ctx, final STConfiguration config) {
		context = ctx;
		stconfig = config;
		handler = new Handler(this);
		samples = new STSample[MAX_SAMPLES];
		mUid = context.getApplicationInfo().uid;
	}

	/**
	 * Create a new instance for executing the speedtest and measuring the results.
	 */
	public static SpeedoMeter createInstance(final Context ctx, final STConfiguration config) {
		return new SpeedoMeter(ctx, config);
	}

	/**
	 * Returns the base url of the speedtest server
	 */
	public String getBaseURL() {
		return baseURL;
	}

	/**
	 * Returns the unique id of the current speedtest
	 */
	public String getUID() {
		return speedTestUID;
	}

	/**
	 * Returns the country code of the speedtest server
	 */
	public String getCountryCode() {
		return countryCode;
	}

	/**
	 * Builds speedTestUID as "android_<imei, 14 digits>_<time>_<mobile count, 4 digits>_<wifi
	 * count, 4 digits>_<0 mobile / 1 other>" and persists the counters; speedTestTs must already
	 * be set, as init does.
	 */
	private void newuid() {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
		final String time = formatter.format(new Date(speedTestTs));

		long imei;
		imei = ToolsApi.imei(context);

		int network;
		// Any non-mobile connection is counted as Wi-Fi.
		if (ToolsApi.isCurrentConnectionMobile()) {
			network = 0;
		} else {
			network = 1;
		}

		// counters of the same day are continued
		int mobile_st_counter = 0;
		int wifi_st_counter = 0;
		if (network == 1) {
			wifi_st_counter += 1;
		} else {
			mobile_st_counter += 1;
		}
		// Stored counts are added only when the last stored test falls on the same day as
		// speedTestTs. Example: stored mobile 2 and wifi 5 on the same day, current link mobile,
		// gives 0003 and 0005 with network 0.
		long stts = LocalPreferences.getSpeedTestTs();
		long ts_day = Tools.currentDayTs(stts);
		long ts_day_now = Tools.currentDayTs(speedTestTs);
		if (ts_day == ts_day_now) {
			wifi_st_counter += LocalPreferences.getNumOfSpeedTestWifi();
			mobile_st_counter += LocalPreferences.getNumOfSpeedTestMobile();
		}

		StringBuilder sb = new StringBuilder();
		sb.append("android_").append(String.format(Locale.US, "%014d", imei)).append("_").append(time).append("_")
				.append(String.format(Locale.US, "%04d", mobile_st_counter)).append("_")
				.append(String.format(Locale.US, "%04d", wifi_st_counter)).append("_").append(network);
		speedTestUID = sb.toString();

		// Persisting the counts and timestamp lets the next test on the same day continue
		// numbering from here.
		LocalPreferences.updateNumOfSpeedTestWifi(wifi_st_counter);
		LocalPreferences.updateNumOfSpeedTestMobile(mobile_st_counter);
		LocalPreferences.updateSpeedTestTs(speedTestTs);
	}

	/**
	 * Register for progress updates of each subtest e.g. for UI updates
	 */
	public void registerListener(final STProgressListener l) {
		// Swaps in the listener that handleMessage and appendEnv notify; only one listener is held
		// at a time.
		if (listener == null) {
			listener = l;
		} else {
			synchronized (listener) {
				listener = l;
			}
		}
	}

	/**
	 * Remove the progress listener after the listener is not needed anymore
	 */
	public void removeListener() {
		if (listener != null) {
			synchronized (listener) {
				listener = null;
			}
		}
	}

	/**
	 * Returns the start timestamp of the current sampling in milliseconds
	 */
	public long getSampleTs() {
		return sampleTs;
	}

	/**
	 * Calls one of the subtests
	 */
	public void switchTo(final int process) {
		// Dispatch by action code; unknown codes are ignored.
		switch (process) {
		case ACTION_INIT:
			getServerConfig();
			break;
		case ACTION_DL:
			multiDownload();
			break;
		case ACTION_UL:
			multiUpload();
			break;
		case ACTION_PING:
			ping();
			break;
		case ACTION_WEB_DL:
			web();
			break;
		case ACTION_HTTP_PING:
			httpping();
			break;
		case ACTION_VIDEO:
			video();
			break;			
		default:
			break;
		}
	}

	/**
	 * Aborts the running test
	 */
	public void cancel() {
		// Interrupts the worker thread and its task and cancels the collector; the canceled flag
		// makes later exit methods report errorCode 500 and send message 1.
		LOG.ii(TAG, "Test sequence is being cancelled.");
		canceled = true;
		if (thread != null && thread.isAlive()) {
			thread.interrupt();
			if (task != null) {
				task.interrupt();
				task = null;
			}
			thread = null;
		}
		if (collector != null) {
			collector.cancel();
		}
	}

	/**
	 * Drops every pending handler message, including the 303 keep-alive loop and delayed video
	 * messages, before zeroing results. The improved speed fields go back to -1 rather than 0.
	 */
	private void reset() {
		handler.removeCallbacksAndMessages(null);
		action = ACTION_INIT;
		sampleCount = 0;
		errorCode = 0;
		dlSpeed = 0;
		ulSpeed = 0;
		pingDelay = 0;
		pingMin = 0;
		pingMax = 0;
		httpPingDelay = 0;
		httpPingMin = 0;
		httpPingMax = 0;
		webDelay = 0;
		networkType = 0;
		dlSpeed_best50 = -1;
		dlSpeed_avg = -1;
		ulSpeed_best50 = -1;
		ulSpeed_avg = -1;
		videoEnvPre = null;
		videoEnvPost = null;

		// A new entry is needed first because baseURL is chosen from the entry's time.
		entry = new SpeedtestEntry();

		TMCoreMediator cm = TMCoreMediator.getInstance();
		baseURL = cm.getBaseURL(entry.time);
		countryCode = cm.getSTTarget().getCountryCode();
		sampleCount = 0;
		errorCode = 0;
		jsonFeedback = new JSONObject();
		Arrays.fill(samples, null);
		finalMsgBuilder.setLength(0);
	}

	/**
	 * Appends the SpeedTestConfig record. cfg holds the config version followed by 1/0 flags in
	 * the order DL, UL, ping, HTTP ping, web download, video, feedback; for example, everything
	 * enabled except video gives cfg{V#1#1#1#1#1#0#1}.
	 */
	private void appendSpeedTestConfig() {
		finalMsgBuilder.append("SpeedTestConfig{").append("stType{").append(stconfig.getSpeedTestType()).append("}");
		finalMsgBuilder.append("stCounter{").append(LocalPreferences.getNumOfSpeedTestMobile()).append("#")
				.append(LocalPreferences.getNumOfSpeedTestWifi()).append("}");
		finalMsgBuilder.append("uid{").append(speedTestUID).append("}");
		finalMsgBuilder.append("host{").append(baseURL).append("}");
		finalMsgBuilder.append("hostIso{").append(countryCode).append("}");
		finalMsgBuilder.append("cfg{").append(stconfig.getSpeedTestCfgVersion()).append("#").append(stconfig.isRunDL() ? 1 : 0)
		.append("#").append(stconfig.isRunUL() ? 1 : 0).append("#").append(stconfig.isRunPing() ? 1 : 0).append("#")
		.append(stconfig.isRunHttpPing() ? 1 : 0).append("#").append(stconfig.isRunWebDL() ? 1 : 0).append("#")
		.append(stconfig.isRunVideo() ? 1 : 0).append("#")
		.append(stconfig.isQueryFeedback() ? 1 : 0).append("}").append("}");
	}

	// This will be used for downloading the new configuration from server.
	void getServerConfig() {
		task = new ServerConfigTask(handler);
		thread = new Thread(task);
		thread.start();
	}

	/**
	 * Must run before the subtests: it stamps speedTestTs before newuid, which needs it.
	 */
	void init() {
		speedTestTs = System.currentTimeMillis();
		newuid();

		// Automatic tests also ask for a one-shot GPS fix, which getLocation prefers over the
		// latest known location.
		if (stconfig.getSpeedTestType().equals("automatic")) {
			if (gpsListener == null) {
				gpsListener = new SingleLocationListener(context);
			}
			gpsListener.request(LocationManager.GPS_PROVIDER);
			CellLocation.requestLocationUpdate();
		}

		TMCoreMediator.getInstance().updateLocation(LocationManager.NETWORK_PROVIDER);
		// reset runs before appendSpeedTestConfig because it clears finalMsgBuilder and sets
		// baseURL and countryCode, which the config record prints.
		reset();

		appendSpeedTestConfig();

		task = new PreTask(handler);
		thread = new Thread(task);
		thread.start();
	}

	/**
	 * Starts the download with a fresh entry and fresh results. baseURL is recomputed before
	 * getDLAddr because the file URL is built from it. handleMessage treats 802 as progress and
	 * 803 as completion, which runs multiDownloadExit.
	 */
	private void multiDownload() {
		canceled = false;
		action = ACTION_DL;
		dlSpeed = 0;
		ulSpeed = 0;
		pingDelay = 0;
		pingMin = 0;
		pingMax = 0;
		httpPingDelay = 0;
		httpPingMin = 0;
		httpPingMax = 0;
		webDelay = 0;
		networkType = 0;
		dlSpeed_best50 = -1;
		dlSpeed_avg = -1;
		ulSpeed_best50 = -1;
		ulSpeed_avg = -1;

		entry = new SpeedtestEntry();
		baseURL = TMCoreMediator.getInstance().getBaseURL(entry.time);
		final String url = getDLAddr();
		sampleCount = 0;
		errorCode = 0;
		jsonFeedback = new JSONObject();
		Arrays.fill(samples, null);
		msgBuilder.setLength(0);
		// Record version 3; appendSpeedtestInfo also bumps the persisted per-day counters.
		msgBuilder.append("SpeedTestDL{").append("v{").append(3).append("}");
		appendSpeedtestInfo();
		sampleTs = System.currentTimeMillis();

		collector = new STCollector(handler);

		appendEnv("envInit");
		appendEnv("envPre");
		collector.download(url, getDLDataMax());
	}

	/**
	 * Keeps the entry and baseURL set by the preceding download or reset; handleMessage treats 903
	 * as completion and calls multiUploadExit.
	 */
	private void multiUpload() {
		action = ACTION_UL;
		ulSpeed = 0;
		sampleCount = 0;
		Arrays.fill(samples, null);
		msgBuilder.setLength(0);
		msgBuilder.append("SpeedTestUL{").append("v{").append(3).append("}");
		sampleTs = System.currentTimeMillis();

		collector = new STCollector(handler);

		appendEnv("envInit");
		appendEnv("envPre");
		collector.upload(baseURL, getULDataMax());
	}

	/**
	 * ICMP ping of a fixed host on a worker thread. The cmd field only records the command text,
	 * and the result returns as message 304.
	 */
	void ping() {
		msgBuilder.setLength(0);
		action = ACTION_PING;
		pingDelay = 0;
		pingMin = 0;
		pingMax = 0;
		pingBest3Of5 = 0;
		sampleCount = 0;

		Arrays.fill(samples, null);
		task = new STPingTask(handler, "www.google.com");
		thread = new Thread(task);
		sampleTs = System.currentTimeMillis();

		msgBuilder.setLength(0);
		msgBuilder.append("PingICMP{").append("v{").append(3).append("}");
		msgBuilder.append("url{").append("www.google.com").append("}");
		msgBuilder.append("cmd{").append("ping").append(" ").append("-c 5").append(" ").append("www.google.com").append("}");
		msgBuilder.append("dt{").append(Tools.timeToHex(sampleTs)).append("}");

		appendEnv("envPre");
		thread.start();
	}

	/**
	 * Same record layout as ping, tagged PingGW and aimed at the gateway; started from the 304
	 * handler only on Wi-Fi.
	 */
	void pingGateway() {
		final String addr = ToolsApi.gatewayAddress(context);
		task = new STPingTask(handler, addr);
		thread = new Thread(task);
		sampleTs = System.currentTimeMillis();

		msgBuilder.setLength(0);
		msgBuilder.append("PingGW{").append("v{").append(3).append("}");
		msgBuilder.append("url{").append(addr).append("}");
		msgBuilder.append("cmd{").append("ping").append(" ").append("-c 5").append(" ").append(addr).append("}");
		msgBuilder.append("dt{").append(Tools.timeToHex(sampleTs)).append("}");

		appendEnv("envPre");
		thread.start();
	}

	/**
	 * Returns true only when a UPnP task was started, so the caller waits for message 99; returns
	 * false when there is no Wi-Fi info or queries are disabled for that BSSID.
	 */
	boolean queryUPnP() {
		final WifiInfo wifi = ToolsApi.getWifiInfo();
		if (wifi != null) {
			final String bssid = wifi.getBSSID();
			if (UPnPQuery.isQueryEnabled(bssid)) {
				final String addr = ToolsApi.gatewayAddress(context);
				task = new UPnPQueryTask(handler, bssid, addr);
				thread = new Thread(task);
				thread.start();
				return true;
			}
		}
		return false;
	}

	private void appendUPnP(final String resp) {
		finalMsgBuilder.append("UPnP{").append(resp).append("}");
	}

	/**
	 * Five HTTP requests for a small file. Both ping error fields are cleared so the result check
	 * in finish reflects only this run's pings. The result list returns as message 313.
	 */
	void httpping() {
		action = ACTION_HTTP_PING;
		httpPingDelay = 0;
		httpPingMin = 0;
		httpPingMax = 0;
		httpPingBest3Of5 = 0;
		httpPingError = 0;
		pingError = 0;
		sampleCount = 0;
		Arrays.fill(samples, null);
		final String url = "http://www.google.com/favicon.ico";
		task = new HttpPingTask(handler, url, 5);
		thread = new Thread(task);
		sampleTs = System.currentTimeMillis();

		msgBuilder.setLength(0);
		msgBuilder.append("PingHTTP{").append("v{").append(3).append("}");
		msgBuilder.append("url{").append(url).append("}");
		msgBuilder.append("dt{").append(Tools.timeToHex(sampleTs)).append("}");
		appendEnv("envPre");
		thread.start();
	}
	
	// captures the environment used for the video test
	public void setVideoEnvPre() {
		this.videoEnvPre =  getEnv("envPre");
	}
	
	public void setVideoEnvPost() {
		this.videoEnvPost =  getEnv("envPost");
	}
		
	/**
	 * Writes the values separated by "|" and stops at the first zero at or after _minlength,
	 * writing that zero without a separator. Example: [5,7,0,0] with _minlength 3 gives
	 * "T{5|7|0|0}"; with _minlength 2 it gives "T{5|7|0}".
	 */
	private static void appendVector(StringBuilder _msgBuilder, String _tag, int _vector[], int _minlength) {
		_msgBuilder.append(_tag+"{");
		for (int i=0;i<_vector.length;i++) {
			if ( _vector[i]==0 && i>=_minlength ) { // attribute zero only after min data is stored
				_msgBuilder.append(_vector[i]);
				break;
			}
			else _msgBuilder.append(_vector[i]+"|");
		}
		_msgBuilder.append("}");
	}
	
	/**
	 * Builds the Video record (version 4) from stream and videotest. stream must already be set by
	 * message 706; sampleTs is whatever the previous subtest stored.
	 */
	void video() {
		msgBuilder.setLength(0);
	
		// start test information
		msgBuilder.append("Video{").append("v{").append(4).append("}");		
		msgBuilder.append("dt{"+Tools.timeToHex(sampleTs)+"}");
		msgBuilder.append("url{"+stream.getStreamURL()+"}");
		msgBuilder.append("qal{"+stream.Quality+"}");
		msgBuilder.append("fb{"+stream.Fallback_Host+"}");
		msgBuilder.append("ty{"+stream.Type+"}");
		
		if ( videotest != null ) {

			// Add results of video test
			msgBuilder.append("LE{"+videotest.getVideoLength()+"}");
			msgBuilder.append("LT{"+videotest.getLoadTime()+"}");
			msgBuilder.append("PT{"+videotest.getPlayTime()+"}");
			msgBuilder.append("POT{"+videotest.getPlayoutTime()+"}");
			msgBuilder.append("ST{"+videotest.getStallTime()+"}");	
			
			String error = videotest.getError();
			if ( error != null ) {
				msgBuilder.append("er{"+error+"}");
			}	
				
			// Append data extracted via test loop
			int buffer_status_vector[] = videotest.getBufferStatus_vector();
			int playout_time_vector[] = videotest.getPlayout_time_vector();
			int play_time_vector[] = videotest.getPlay_time_vector();		
			int time_vector[] = videotest.getTime_vector();
			
			if ( buffer_status_vector!=null && 
				    playout_time_vector!=null &&
				    play_time_vector!=null &&
				    time_vector!=null )  {
				msgBuilder.append("BUF_VEC{");
				// Append buffering vector, terminating at full buffering
				// All other vectors use the same length as buffering vector
				// since they corresponding to specific buffering values
				int counter = 0;
				// Stops at the first 100, so counter becomes that index, or the vector length when
				// full buffering never occurs. Example: [20,60,100,100] writes "20|60|100" and
				// leaves counter at 2, which becomes the minimum length for the other vectors.
				for (counter=0;counter<buffer_status_vector.length;counter++) {
					if ( buffer_status_vector[counter]==100 ) {
						msgBuilder.append(buffer_status_vector[counter]);
						break;
					}
					else msgBuilder.append(buffer_status_vector[counter] + "|");
				}
				msgBuilder.append("}");
				
				appendVector(msgBuilder, "POT_VEC", playout_time_vector, counter);
				appendVector(msgBuilder, "PT_VEC", play_time_vector, counter);
				appendVector(msgBuilder, "T_VEC", time_vector, counter);
			}
		} // end of video test results
		
		if ( videoEnvPre!=null ) {
			msgBuilder.append(videoEnvPre);
		}
		
		if ( videoEnvPost!=null ) {
			msgBuilder.append(videoEnvPost);
		}
		
		msgBuilder.append("}");
		finalMsgBuilder.append(msgBuilder);
	}

	/**
	 * Prepares the web download. Request starts then arrive as message 402 and completion as 403,
	 * handled by webExit. Without an entry no record is written.
	 */
	void web() {
		action = ACTION_WEB_DL;
		sampleCount = 0;
		webFinishedCalls = 0;
		Arrays.fill(samples, null);
		sampleTs = System.currentTimeMillis();

		msgBuilder.setLength(0);
		if (entry != null) {
			msgBuilder.append("WebDownload{").append("v{").append(1).append("}");
			msgBuilder.append("dt{").append(Tools.dateToHex(new Date(sampleTs))).append("}");
			appendEnv("envPre");

			// Slow or small download/upload results skip the subtest; the skipped record is closed
			// and stored at once.
			final boolean skip = !isWebAvailable();
			msgBuilder.append("skipped{").append(skip).append("}");
			if (skip) {
				msgBuilder.append("}");
				finalMsgBuilder.append(msgBuilder.toString());
			} else {
				// store the network usage (Tx/Rx bytes) before the web download
				mRxBytes_uid = TrafficStats.getUidRxBytes(mUid);
				mTxBytes_uid = TrafficStats.getUidTxBytes(mUid);
				mRxBytes_mobile = TrafficStats.getMobileRxBytes();
				mTxBytes_mobile = TrafficStats.getMobileTxBytes();
				// Total counters (all interfaces) serve as the Wi-Fi baseline.
				mRxBytes_wifi = TrafficStats.getTotalRxBytes();
				mTxBytes_wifi = TrafficStats.getTotalTxBytes();
			}
		}
	}

	/**
	 * Uses the GPS listener's fix when there is one, otherwise the latest location from ToolsApi;
	 * may return null.
	 */
	public Location getLocation() {
		Location loc = ToolsApi.getLatestLocation();
		if (gpsListener != null) {
			final Location gpsLoc = gpsListener.getLocation();
			if (gpsLoc != null) {
				loc = gpsLoc;
			}
		}
		return loc;
	}

	/**
	 * Ends the sequence: stops location updates, stores the location in the entry and uploads the
	 * report with type 2 (user) or 3 (automatic).
	 */
	void finish() {
		TMCoreMediator.getInstance().removeLocationUpdate();
		if (gpsListener != null) {
			gpsListener.remove();
		}

		// Counts as success only if not canceled, errorCode is 0, and at least one of ICMP ping
		// and HTTP ping succeeded.
		final boolean noError = !canceled && (errorCode == 0) && (pingError == 0 || httpPingError == 0);
		if (entry != null) {
			final Location loc = getLocation();
			if (loc != null) {
				entry.setLatitude(loc.getLatitude());
				entry.setLongitude(loc.getLongitude());
			}

			int iType = 2; // User
			if (stconfig.getSpeedTestType().equals("automatic")) {
				iType = 3; // Automatic
			}
			// Success path: optional database save, the service log for automatic tests, then the
			// monitor's packed data placed before the report.
			if (noError) {
				// Save to DB (all speedtest values)
				if (stconfig.isStoreToDB()) {
					TMCoreMediator.getInstance().saveSpeedTest(entry);
				}

				// append and reset the service log
				try {
					if (stconfig.getSpeedTestType().equals("automatic")) {
						List<String> lLogs = TMService.logs;
						String strlog = "";
						for (int i = 0; i < lLogs.size(); i++) {
							strlog = strlog + "[" + lLogs.get(i) + "]";
						}
						strlog = "LOG{" + strlog + "}";
						finalMsgBuilder.append(strlog);

						// Logs are cleared after being appended so each is sent once; any
						// exception here is only logged and the send still happens.
						TMService.logs = null;
						TMService.ncounter = 0;
					}
				} catch (Exception e) {
					LOG.stackTrace(TAG, e);
				}

				// Send to server
				final StringBuilder message = new StringBuilder(50000);

				final TMMonitor monitor = TMCoreMediator.getMonitor();
				if (monitor != null) {
					monitor.pack_Speedtest(message);
				}
				message.append(finalMsgBuilder);

				ServerHelper.sendToServer(message.toString(), 102, 0, iType);
			} else if (canceled) {
				// Canceled runs send the partial report; other failures use the overload with the
				// extra true flag.
				ServerHelper.sendToServer(finalMsgBuilder.toString(), 102, 0, iType);
			} else {
				ServerHelper.sendToServer(finalMsgBuilder.toString(), 102, true, 0, iType);
			}
		}

		// Clears shared state so the next sequence starts clean. Removing ACTION_DL (value 1)
		// drops duplicate queued "sequence complete" messages.
		msgBuilder.setLength(0);
		finalMsgBuilder.setLength(0);
		canceled = false;
		errorCode = 0;
		sampleCount = 0;
		Arrays.fill(samples, null);
		LOG.ii(TAG, "Test sequence has been finished.");
		handler.removeMessages(ACTION_DL);
	}

	/**
	 * Requests server feedback for the current position and country; the reply is handled as
	 * message 601.
	 */
	void feedback() {
		if (entry != null) {
			String cc = "  ";
			String tmp = ToolsApi.getCountryCode();
			// feedbackRequest copies exactly two bytes, so a missing or malformed code becomes two
			// spaces.
			if (tmp == null || tmp.length() != 2) {
				tmp = cc;
			}
			cc = tmp;
			final Location loc = getLocation();
			final double lat = loc != null ? loc.getLatitude() : entry.getLatitude();
			final double lon = loc != null ? loc.getLongitude() : entry.getLongitude();
			final byte[] request = feedbackRequest(lat, lon, cc);
			final String strReq = new String(request);
			ServerHelper.requestFeedback(strReq, "GET", "s", handler, 601);
		} else {
			// Without an entry an empty JSON object is posted, which extractFeedback marks
			// invalid.
			handler.obtainMessage(601, new JSONObject()).sendToTarget();
		}
	}

	/**
	 * Reads {"res":…, "fbk":[{"t":"d"|"u"|"p", "w":…, "m":…}]} and takes the "w" column after a
	 * non-mobile download, "m" otherwise. A parse error sets fbValid false, but values read before
	 * the failure stay stored.
	 */
	void extractFeedback(final JSONObject json) {
		fbValid = true;
		jsonFeedback = json;
		String key;
		if (networkType == 0) {
			key = "w";
		} else {
			key = "m";
		}
		if (jsonFeedback != null && jsonFeedback.length() > 0) {
			try {
				fbRes = jsonFeedback.getInt("res");
				final JSONArray array = jsonFeedback.getJSONArray("fbk");
				for (int idx = 0; idx < array.length(); ++idx) {
					final JSONObject item = array.getJSONObject(idx);
					final String type = item.getString("t");
					if ("d".equals(type)) {
						fbDL = (int) item.getDouble(key);
						entry.setfbDL(fbDL);
					} else if ("u".equals(type)) {
						fbUL = (int) item.getDouble(key);
						entry.setfbUL(fbUL);
					} else if ("p".equals(type)) {
						fbPing = (int) item.getDouble(key);
						entry.setfbPing(fbPing);
					}
				}
			} catch (final Exception e) {
				fbValid = false;
			}
		} else {
			fbValid = false;
		}
	}

	/**
	 * True on Wi-Fi or on the listed 3G mobile types. Missing network info throws inside the try
	 * and yields false.
	 */
	boolean isFastConnection() {
		try {
			final ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			final NetworkInfo ni = conn.getActiveNetworkInfo();
			final int type = ni.getType();
			if (type == ConnectivityManager.TYPE_WIFI) {
				return true;
			} else {
				final int ntype = ToolsApi.getNetworkType(context);
				if (ntype == TelephonyManager.NETWORK_TYPE_UMTS || ntype == TelephonyManager.NETWORK_TYPE_HSDPA
						|| ntype == TelephonyManager.NETWORK_TYPE_HSUPA || ntype == TelephonyManager.NETWORK_TYPE_HSPA
						|| ntype == TelephonyManager.NETWORK_TYPE_EVDO_B || ntype == TelephonyManager.NETWORK_TYPE_EHRPD) {
					return true;
				}
			}
		} catch (final Exception e) {
			return false;
		}
		return false;
	}

	boolean isLTEConnection() {
		try {
			if (ToolsApi.getNetworkType(context) == TelephonyManager.NETWORK_TYPE_LTE) {
				return true;
			}
		} catch (final Exception e) {
		}
		return false;
	}

	/**
	 * 50 MiB on LTE, else 10 MiB, matching the 51200 KiB and 10240 KiB file names in getDLAddr.
	 */
	private int getDLDataMax() {
		return isLTEConnection() ? 50 * 1024 * 1024 : 10 * 1024 * 1024;
	}

	private String getDLAddr() {
		String url = baseURL;
		if (isLTEConnection()) {
			url += "/testfolder/testvec_51200.bin";
		} else {
			url += "/testfolder/testvec_10240.bin";
		}
		return url;
	}

	/**
	 * Upload budget: 25 MiB on LTE, 10 MiB on a fast connection, otherwise 2 MiB. multiUploadExit
	 * reports it in KiB, e.g. 2048 on a slow link.
	 */
	private int getULDataMax() {
		int max = 2048 * 1024;
		if (isLTEConnection()) {
			max = 25 * 1024 * 1024;
		} else if (isFastConnection()) {
			max = 10 * 1024 * 1024;
		}
		return max;
	}

	// decides whether the web download subtest should be executed
	public boolean isWebAvailable() {
		// Without forcing, requires download speed of at least 200, upload speed of at least 100,
		// at least 150 KiB downloaded and at least 75 KiB uploaded. Example: download 5000 with
		// upload 80 is skipped.
		if (stconfig.isForcedWebDL()) {
			return true; // always condition
		} else if (this.entry != null) {
			final boolean bDLslow = this.entry.speed < 200 || this.entry.speedUpload < 100;
			final boolean bULslow = this.entry.filesize < 150 * 1024 || this.entry.filesizeUpload < 75 * 1024;
			if ((bDLslow == false) && (bULslow == false)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Changes the entry by auto-selecting a site, so entry must be non-null.
	 */
	public String getWebSiteDownloadURL() {
		this.entry.autoselectWebsite();
		return this.entry.getWebsiteUrl();
	}

	/**
	 * Subscribes phoneListener to signal strength changes; removePhoneListener unsubscribes it
	 * with LISTEN_NONE.
	 */
	public void registerPhoneListener() {
		final TelephonyManager man = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if (man != null) {
			man.listen(phoneListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
		}
	}

	public void removePhoneListener() {
		final TelephonyManager man = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if (man != null) {
			man.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
		}
	}

	/**
	 * Appends an environment dump to msgBuilder. For envPre and envPost it also reports the signal
	 * in dBm to the listener as what 24.
	 */
	private void appendEnv(final String tag) {
		CellLocation.requestLocationUpdate();
		MessageWriter.dumpEnvironmentInfo(msgBuilder, tag, signalStrength, new Date(signalStrengthTs), getLocation(),
				ToolsApi.getWifimanager());

		if ("envPre".equals(tag) || "envPost".equals(tag)) {
			if (listener != null && signalStrength != null) {
				final int nwtype = ToolsApi.getNetworkType(context);
				final int value = ToolsApi.dBmValue(signalStrength, nwtype);
				listener.progressUpdate(24, 0, value);
			}
		}
	}

	/**
	 * Same dump as appendEnv, returned as a string and without a listener update.
	 */
	private String getEnv(final String tag) {
		CellLocation.requestLocationUpdate();
		final StringBuilder sb = new StringBuilder();
		MessageWriter.dumpEnvironmentInfo(sb, tag, signalStrength, new Date(signalStrengthTs), getLocation(),
				ToolsApi.getWifimanager());
		return sb.toString();
	}

	/**
	 * Appends the test type and the persisted per-day counters as "mobile#wifi", incrementing the
	 * counter for the active connection type. Failures are logged and the closing brace is still
	 * written.
	 */
	private void appendSpeedtestInfo() {
		try {
			msgBuilder.append("speedtestType{");

			try {

				msgBuilder.append(stconfig.getSpeedTestType());
			} catch (final Exception e) {
				LOG.stackTrace(TAG, e);
			}
			msgBuilder.append("}");
		} catch (final Exception e) {
			LOG.stackTrace(TAG, e);
		}

		msgBuilder.append("speedtestCounter{");
		try {
			final Calendar now = Calendar.getInstance();
			final IClock clock = AndroidRE.getClock();
			now.setTimeInMillis(clock.currentTimeMillis());
			final int nCurrentDay = now.get(Calendar.DATE);
			// The counters restart when the stored day-of-month differs from today's.
			if (LocalPreferences.getDayOfLastSpeedtest() != nCurrentDay) {
				LocalPreferences.updateSpeedtestCounterMobile(0);
				LocalPreferences.updateSpeedtestCounterWifi(0);
			}

			final ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			final NetworkInfo ni = conn.getActiveNetworkInfo();
			final int type = ni.getType();

			if (type == ConnectivityManager.TYPE_WIFI) {
				LocalPreferences.updateSpeedtestCounterWifi(LocalPreferences.getSpeedtestCounterWifi() + 1);
			}
			if (type == ConnectivityManager.TYPE_MOBILE) {
				LocalPreferences.updateSpeedtestCounterMobile(LocalPreferences.getSpeedtestCounterMobile() + 1);
			}
			msgBuilder.append(LocalPreferences.getSpeedtestCounterMobile() + "#" + LocalPreferences.getSpeedtestCounterWifi());
			LocalPreferences.updateDayOfLastSpeedtest(nCurrentDay);
		} catch (final Exception e) {
			LOG.stackTrace(TAG, e);
		}
		msgBuilder.append("}");
	}

	/**
	 * Cancellation takes priority and is reported as 500. Braces are stripped from errorMsg so it
	 * cannot break the brace-delimited format.
	 */
	private void appendErrorCode() {
		if (errorCode > 0 || canceled) {
			msgBuilder.append("errorCode{");
			if (canceled) {
				msgBuilder.append(500);
			} else {
				msgBuilder.append(errorCode);
			}
			msgBuilder.append("}");
			if (!canceled) {
				if (errorMsg != null && errorMsg.length() > 0) {
					msgBuilder.append("errorMsg{");
					msgBuilder.append(errorMsg.replace("{", "").replace("}", ""));
					msgBuilder.append("}");
				}
			}
		}
	}

	/**
	 * Time from the first begin to the last end minus the gaps between chunks. Example: begins
	 * [0,100], ends [50,180] gives 180 - 50 = 130 ms.
	 */
	private static int getDuration(final STSample sample) {
		int dur = 0;
		if (sample.count > 0) {
			final int last = sample.count - 1;
			dur = (int) (sample.ends[last] - sample.begins[0]);
			// Subtract pauses
			for (int idx = 0; idx < last; ++idx) {
				dur -= (int) (sample.begins[idx + 1] - sample.ends[idx]);
			}
		}
		return dur;
	}

	/**
	 * bytes*8 divided by milliseconds equals kbit/s; e.g. 16250 bytes over 130 ms gives 1000. Zero
	 * duration yields 0.
	 */
	static int getSpeed(final STSample sample) {
		int speed = 0;
		final int dur = getDuration(sample);
		if (dur > 0) {
			speed = (int) (sample.bytes * 8.0 / dur);
		}
		return speed;
	}

	/**
	 * Progress in 0..100: the larger of the sample count and the elapsed percentage, capped at
	 * 100. Example: 10 samples at 3000 of 10000 ms gives 30; 40 samples gives 40.
	 */
	static int getStep(final int sampleCount, final int elapsed, final int maxDur) {
		final int percent = (int) (100.0 * elapsed / maxDur);
		return Math.min(100, Math.max(sampleCount, percent));
	}

	/**
	 * Closes the ICMP or gateway record opened by ping or pingGateway and stores it in the report.
	 */
	private void appendPing(final STPingResult ping) {
		appendEnv("envPost");
		final String pingResp = ping.response;
		msgBuilder.append("resp{").append(pingResp).append("}");
		if (ping.error > 0 || canceled) {
			msgBuilder.append("errorCode{");
			if (canceled) {
				msgBuilder.append(500);
			} else {
				msgBuilder.append(ping.error);
			}
			msgBuilder.append("}");
			if (!canceled) {
				if (errorMsg != null && errorMsg.length() > 0) {
					msgBuilder.append("errorMsg{");
					msgBuilder.append(errorMsg.replace("{", "").replace("}", ""));
					msgBuilder.append("}");
				}
			}
		}
		msgBuilder.append("}"); // end of msg with version

		finalMsgBuilder.append(msgBuilder.toString());
	}

	/**
	 * Values and the record are kept only when the run is not canceled and no errorCode is set;
	 * otherwise the open record is dropped. entry.min/avg/max/stddev are added to here and later
	 * overwritten by httpPingExit.
	 */
	private void extractPing(final STPingResult ping) {
		pingError = ping.error;
		errorMsg = ping.errorMsg;
		if (!canceled && errorCode == 0) {
			final String pingResp = ping.response;
			if (entry != null) {
				pingMin = (int) ping.min;
				pingDelay = (int) ping.avg;
				pingMax = (int) ping.max;
				pingStdDev = (int) ping.stddev;
				// Add details
				if (TMCoreMediator.getTMConfiguration().isEngineeringMode()) {
					extractPingDetails(pingResp);
				}

				// Aggregate
				entry.min += ping.min;
				entry.avg += ping.avg;
				entry.max += ping.max;
				entry.stddev += ping.stddev;
			}
			pingBest3Of5 = (int) STUtils.best3Of5(ping);
			appendPing(ping);
		}
	}

	/**
	 * Parses the summary line after "---\n". Example: "5 packets transmitted, 4 received, 20%
	 * packet loss, time 4005ms" gives sent 5, received 4, loss 100 - 80 = 20, duration 4005. Then
	 * the per-reply lines are kept, skipping the first line, until a line starting with "-". Parse
	 * errors are logged.
	 */
	private void extractPingDetails(final String strResponse) {
		// Need to extract details of RTT
		try {
			if (strResponse != null) {
				final int pos = strResponse.indexOf("---\n");
				final String strPacketSummary = strResponse.substring(pos + 4, strResponse.indexOf('\n', pos + 5));

				int pos1 = 0;
				int pos2 = strPacketSummary.indexOf("p");
				nPacketsSend = Integer.parseInt(strPacketSummary.substring(pos1, pos2).trim());

				pos1 = strPacketSummary.indexOf(",") + 1;
				pos2 = strPacketSummary.indexOf("r", pos1 + 1);
				nPacketsReceived = Integer.parseInt(strPacketSummary.substring(pos1, pos2).trim());
				nPacketsLost = 100 - (nPacketsReceived * 100 / nPacketsSend);

				pos1 = strPacketSummary.indexOf("time") + 4;
				pos2 = strPacketSummary.indexOf("ms", pos1);
				pingTotalDuration = Double.parseDouble(strPacketSummary.substring(pos1, pos2).trim());

				// Store details for every packet
				strPingDetails = new String[nPacketsReceived];
				int i = 0;
				String strLine = strResponse;
				while (!strLine.startsWith("-") && i <= nPacketsReceived) {
					pos1 = strLine.indexOf('\n', 2);
					if (i > 0) {
						strPingDetails[i - 1] = strLine.substring(0, pos1);
					}
					strLine = strLine.substring(pos1 + 1, strLine.length());
					i++;
				}
			}
		} catch (final Exception e) {
			LOG.stackTrace(TAG, e);
		}
	}

	/**
	 * Aggregates handshake delays: integer average, population standard deviation and, for exactly
	 * 5 results, the mean of the three smallest. Example: 40,50,60,70,200 gives avg 84, stdev
	 * about 58.86, best-3 (420 - 70 - 200) / 3 = 50, written as delay{40#50#60#70#200#84#58.86}.
	 */
	private int httpPingExit(final ArrayList<STHttpConnectionResult> list) {
		int min = 0;
		int max = 0;
		int totalDur = 0;
		int avg = 0;
		int avg3Of5 = 0;
		double stdev = 0;
		final int size = list.size();
		final int[] durs = new int[size];
		final int[] lengths = new int[size];

		for (int idx = 0; idx < size; ++idx) {
			final STHttpConnectionResult result = list.get(idx);
			final int dur = result.handshakeDelay;
			if (min == 0) {
				min = dur;
			}
			min = Math.min(dur, min);
			max = Math.max(dur, max);
			// The last failing result in the list decides errorCode and errorMsg.
			if (result.errorCode > 0) {
				errorCode = result.errorCode;
				errorMsg = result.errorMsg;
			}
			durs[idx] = dur;
			// Body length comes from Content-Length, or from bytes received minus the header when
			// that is missing.
			lengths[idx] = result.contentLength > 0 ? result.contentLength : (result.byteCount - result.headerLength);
			totalDur += dur;
		}
		if (size > 0) {
			avg = (int) (totalDur / (double) size);

			for (int idx = 0; idx < size; ++idx) {
				final int dur = durs[idx];
				stdev += (dur - avg) * (dur - avg);
			}
			stdev = Math.sqrt(stdev / size);

			if (size == 5) {
				final int[] sorted = new int[size];
				System.arraycopy(durs, 0, sorted, 0, size);
				Arrays.sort(sorted);
				avg3Of5 = (int) ((totalDur - sorted[3] - sorted[4]) / 3.0);
			}
		}

		// httpPingError keeps the outcome after errorCode and errorMsg are cleared below, so later
		// subtests start without this error.
		this.httpPingError = errorCode;
		this.httpPingErrorMsg = errorMsg;
		if (!canceled && errorCode == 0) {
			appendEnv("envPost");

			msgBuilder.append("delay{");
			for (int idx = 0; idx < size; ++idx) {
				msgBuilder.append(durs[idx]);
				msgBuilder.append("#");
			}
			if (size > 0) {
				msgBuilder.append(avg);
				msgBuilder.append("#");
				msgBuilder.append(String.format(Locale.US, "%.2f", stdev));
			}
			msgBuilder.append("}");
			if (size > 0) {
				msgBuilder.append("len{");
				for (int idx = 0; idx < size; ++idx) {
					msgBuilder.append(lengths[idx]);
					msgBuilder.append("#");
				}
				msgBuilder.append("}");
			}

			for (int idx = 0; idx < size; ++idx) {
				msgBuilder.append("conn{");
				final STHttpConnectionResult result = list.get(idx);
				msgBuilder.append(result.msg);
				msgBuilder.append("}");
			}
		}
		appendErrorCode();
		errorCode = 0;
		errorMsg = "";
		msgBuilder.append("}");
		finalMsgBuilder.append(msgBuilder.toString());

		if (canceled) {
			handler.sendEmptyMessage(1);
		}
		httpPingDelay = avg;
		httpPingMin = min;
		httpPingMax = max;
		httpPingStdDev = (int) stdev;
		httpPingBest3Of5 = avg3Of5;
		// Overwrites the ICMP aggregates in the entry with HTTP values scaled by 100000.
		if (entry != null) {
			entry.avg = httpPingDelay * 100000;
			entry.min = 100000 * min;
			entry.max = 100000 * max;
			entry.stddev = ((int) stdev) * 100000;
		}
		return avg;
	}

	/**
	 * Uses the best-50 average only when the collector holds more than 15 values and the
	 * connection is mobile; on any other connection the plain average is reported. An error or
	 * cancel sends message 1 to finish the sequence.
	 */
	private int multiDownloadExit() {
		dlSpeed_avg = collector.getAvgSpeed();
		if (collector.valueCount <= 15 /* 30/2 */) {
			dlSpeed = dlSpeed_avg;
		}
		/*
		 * 30/2= 15 so, if nValues > 30 , the vector contains more than 15
		 * (values*2)
		 */
		if (collector.valueCount > 15/* 30/2 */) {
			dlSpeed_best50 = collector.getAvgSpeed50();
			dlSpeed = dlSpeed_best50;
		}
		boolean bFeedback = false;
		if (ToolsApi.isCurrentConnectionMobile()) {
			bFeedback = false;
		} else {
			bFeedback = true;
		}
		if (bFeedback) {
			dlSpeed = dlSpeed_avg;
		}

		dlFilesize = collector.totalBytes();
		errorCode = collector.error();
		errorMsg = collector.errorMsg();

		if (entry != null) {
			entry.speed = dlSpeed;
			entry.filesize = dlFilesize;
			// Non-mobile is recorded as "wlan" with the Wi-Fi name, mobile as "mobile" with the
			// subtype name.
			networkType = (bFeedback) ? 0 : 1;
			entry.network = (bFeedback) ? "wlan" : "mobile";
			entry.network_detail = (bFeedback) ? getBSSID() : getSubNetworkName();

			appendEnv("envPost");
			msgBuilder.append("url{").append(collector.strURL).append("}");
			collector.appendSamples(msgBuilder);
			appendErrorCode();
		}
		msgBuilder.append("}"); // end of msg

		finalMsgBuilder.append(msgBuilder.toString());

		if ((errorCode > 0) || canceled) {
			handler.sendEmptyMessage(1);
		}

		return dlSpeed;
	}

	/**
	 * Returns the SSID from the Wi-Fi connection info, or "" when unavailable.
	 */
	private static String getBSSID() {
		String bssid = null;
		final WifiManager man = ToolsApi.getWifimanager();
		if (man != null) {
			final WifiInfo wInfo = man.getConnectionInfo();
			if (wInfo != null)
				bssid = wInfo.getSSID();
		}
		if (bssid == null)
			bssid = "";
		return bssid;
	}

	/**
	 * Active network subtype name, or "" when unavailable or on any exception.
	 */
	private String getSubNetworkName() {
		String name = null;
		try {
			final ConnectivityManager man = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (man != null) {
				final NetworkInfo ni = man.getActiveNetworkInfo();
				if (ni != null) {
					name = ni.getSubtypeName();
				}
			}
		} catch (final Exception ex) {
		}
		if (name == null)
			name = "";
		return name;
	}

	/**
	 * Same speed selection as multiDownloadExit. maxkBytes is the current upload budget in KiB,
	 * and the url field is rebuilt from baseURL.
	 */
	private int multiUploadExit() {
		ulSpeed_avg = collector.getAvgSpeed();
		if (collector.valueCount <= 15/* 30/2 */) {
			ulSpeed = ulSpeed_avg;
		}

		if (collector.valueCount > 15/* 30/2 */) {
			ulSpeed_best50 = collector.getAvgSpeed50();
			ulSpeed = ulSpeed_best50;
		}

		boolean bFeedback = false;
		if (ToolsApi.isCurrentConnectionMobile()) {
			bFeedback = false;
		} else {
			bFeedback = true;
		}
		if (bFeedback) {
			ulSpeed = ulSpeed_avg;
		}

		ulFilesize = collector.totalBytes();
		errorCode = collector.error();
		errorMsg = collector.errorMsg();

		if (entry != null) {
			entry.speedUpload = ulSpeed;
			entry.filesizeUpload = ulFilesize;
			final int max = (int) (getULDataMax() / 1024);
			final String url = baseURL + "/testfolder/ds3jhgs7.php";

			msgBuilder.append("maxkBytes{").append(max).append("}");
			msgBuilder.append("url{").append(url).append("}");
			appendEnv("envPost");
			collector.appendSamples(msgBuilder);
			appendErrorCode();

		}
		msgBuilder.append("}"); // end of msg
		finalMsgBuilder.append(msgBuilder.toString());

		if ((errorCode > 0) || canceled) {
			handler.sendEmptyMessage(1);
		}
		return ulSpeed;
	}

	/**
	 * Only the first 403 reaches here, because handleMessage checks webFinishedCalls. The delay
	 * runs from the first request start to end. The page size in KiB comes from the mobile or
	 * total received-byte delta, depending on the current connection.
	 */
	private int webExit(final long end) {
		webFinishedCalls++;
		// get last sample
		if (sampleCount > 0) {
			final STSample sample = samples[0];
			if (sample.count > 0) {
				sample.ends[sample.count - 1] = end;
				final int value = (int) (sample.ends[sample.count - 1] - sample.begins[0]);
				webDelay = value;
				if (entry != null) {
					entry.websiteTime = webDelay;
					mRxBytes_uid = TrafficStats.getUidRxBytes(mUid) - mRxBytes_uid;
					mTxBytes_uid = TrafficStats.getUidTxBytes(mUid) - mTxBytes_uid;
					mRxBytes_mobile = TrafficStats.getMobileRxBytes() - mRxBytes_mobile;
					mTxBytes_mobile = TrafficStats.getMobileTxBytes() - mTxBytes_mobile;
					mRxBytes_wifi = TrafficStats.getTotalRxBytes() - mRxBytes_wifi;
					mTxBytes_wifi = TrafficStats.getTotalTxBytes() - mTxBytes_wifi;

					if (ToolsApi.isCurrentConnectionMobile()) {
						entry.websiteSize = (int) (mRxBytes_mobile / 1024);
						websitesize = entry.websiteSize;
					} else {
						entry.websiteSize = (int) (mRxBytes_wifi / 1024);
						websitesize = entry.websiteSize;
					}

					// urls used for url download
					msgBuilder.append("urld{");
					msgBuilder.append("c{").append(sample.count).append("}");
					int tt;
					for (int i = 0; i < sample.count; i++) {
						msgBuilder.append("u").append(i).append("{").append(entry.getWebsiteUrl()).append("#");
						// Each request is listed with its start offset in ms from sampleTs.
						tt = (int) (sample.begins[i] - sampleTs);
						msgBuilder.append(tt).append("}");
					}
					msgBuilder.append("}");

					msgBuilder.append("stopt{").append(webDelay).append("}");
					msgBuilder.append("rxUid{" + mRxBytes_uid + "}");
					msgBuilder.append("txUid{" + mTxBytes_uid + "}");
					msgBuilder.append("rxM{" + mRxBytes_mobile + "}");
					msgBuilder.append("txM{" + mTxBytes_mobile + "}");
					msgBuilder.append("rxW{" + mRxBytes_wifi + "}");
					msgBuilder.append("txW{" + mTxBytes_wifi + "}");
				}
			}
		}
		appendEnv("envPost");
		appendErrorCode();
		msgBuilder.append("}");
		finalMsgBuilder.append(msgBuilder.toString());

		return webDelay;
	}

	/**
	 * Runs on the handler's thread and maps internal codes to listener codes: 800→100, 802→102,
	 * 803→103, 900→200, 902→202, 903→203, 99→304. Early "return false" paths skip the listener
	 * update.
	 */
	@Override
	public boolean handleMessage(final Message msg) {
		int value = 0;
		int step = 0;
		int what = msg.what;
		switch (msg.what) {
		case 1: // test sequence complete
			finish();
			break;
		// Codes 11 and 20 only forward their integer payload to the listener.
		case 11:
			value = ((Integer) msg.obj).intValue();
			break;
		case 20:
			value = ((Integer) msg.obj).intValue();
			break;
		case 24: // signal strength / environment dump
			if (msg.obj != null) {
				appendEnv((String) msg.obj);
			}
			return false;
		// After UPnP the report gets its section and 300 signals the next stage; the sequence ends
		// only if both ping kinds failed or the run was canceled.
		case 99: { // UPnP query finished
			step = 100;
			what = 304;
			final String resp = (String) msg.obj;
			appendUPnP(resp);
			handler.sendEmptyMessage(300);
			// Even if an error occurred in the queryUPnP process, the service
			// must continue to work.
			if (pingError > 0 && httpPingError > 0 || canceled) {
				handler.sendEmptyMessage(1);
			}
			break;
		}
		case 301:
			ping();
			break;
		// 302 starts a keep-alive that re-posts 303 every 500 ms until 304 removes it.
		case 302:
			step = 75;
			handler.sendEmptyMessageDelayed(303, 500);
			break;
		case 303: // keep alive
			handler.sendEmptyMessageDelayed(303, 500);
			break;
		case 304: { // ping result
			handler.removeMessages(303);
			step = 100;
			final STPingResult ping = (STPingResult) msg.obj;
			boolean startNextTest = false;
			// The fixed-host result is recorded and, on Wi-Fi, chains the gateway ping. A gateway
			// result is recorded and may chain the UPnP query. When a next step starts, completion
			// is left to that step.
			if ("www.google.com".equals(ping.url)) {
				pingError = ping.error;
				extractPing(ping);
				if (ToolsApi.isCurrentConnectionWiFi()) {
					pingGateway();
					startNextTest = true;
				}
			} else {
				appendPing(ping);
				if (queryUPnP()) {
					startNextTest = true;
				}
			}

			if (startNextTest) {
				return false;
			}
			handler.sendEmptyMessage(300);
			if (pingError > 0 && httpPingError > 0 || canceled) {
				handler.sendEmptyMessage(1);
			}
			break;
		}
		case 311:
			step = 25;
			break;
		case 313: // http ping result
			step = 50;
			if (msg.obj != null) {
				try {
					final ArrayList<STHttpConnectionResult> list = (ArrayList<STHttpConnectionResult>) msg.obj;
					value = httpPingExit(list);
				} catch (final Exception e) {
				}
			}
			break;
		// The first request start creates a 10-slot sample. Starts beyond 10 are not recorded and
		// fall through to a listener update.
		case 402: { // web request started
			step = 50;
			STSample sample;
			if (sampleCount == 0) {
				sample = new STSample(10);
				samples[sampleCount] = sample;
				++sampleCount;
			} else {
				sample = samples[0];
			}
			if (sample.count >= 0 && sample.count < sample.begins.length) {
				sample.begins[sample.count] = (Long) msg.obj;
				++sample.count;
			} else {
				break;
			}
			return false;
		}
		case 403: // web download finished
			if (webFinishedCalls == 0) {
				step = 100;
				value = webExit(((Long) msg.obj).longValue());
			} else {
				return false;
			}
			break;
		// Stores an error code and text that the next exit method reports.
		case 501:
		case 502:
		case 503:
		case 505:
		case 506:
		case 507:
			errorCode = msg.what;
			errorMsg = (String) msg.obj;
			break;
		case 600:
			feedback();
			break;
		case 601: // feedback received
			extractFeedback((JSONObject) msg.obj);
			break;
		case 705:
			videoQuery();
			break;
		// Takes the stream and URL, then schedules 701 after 1 s and 700 after 30 s; those codes
		// have no case here and reach the listener unchanged.
		case 706: // video stream found
			if (msg.obj != null) {
				try {
					stream = (VideoStream) msg.obj;
					video_url = stream.getStreamURL();
					LOG.dd("VideoURL", video_url);
				} catch (Exception e) {
				}
			}

			handler.sendEmptyMessageDelayed(701, 1000);
			handler.sendEmptyMessageDelayed(700, 30 * 1000);
			break;
		case 800:
			what = 100;
			break;
		// Payload is {step, value}.
		case 802:
		case 902: { // download / upload progress
			final int[] obj = (int[]) msg.obj;
			step = obj[0];
			value = obj[1];
			if (what == 802) {
				what = 102;
			} else {
				what = 202;
			}
			break;
		}
		case 803: // download finished
			what = 103;
			step = 100;
			value = multiDownloadExit();
			break;
		case 900:
			what = 200;
			break;
		case 903: // upload finished
			what = 203;
			step = 100;
			value = multiUploadExit();
			break;
		case 1000:
			init();
			break;
		default:
			break;
		}
		if (listener != null) {
			synchronized (listener) {
				listener.progressUpdate(what, step, value);
			}
		}
		return false;
	}

	/**
	 * 27-byte query: '?' at 0, 16 key bytes at 1..16, 4 hex digits of latitude at 17..20, 4 of
	 * longitude at 21..24, country code at 25..26. Coordinates are offset and scaled: lat 48.2
	 * gives 9000 + 4820 = 13820 = "35fc", lon 16.37 gives 19637 = "4cb5". Shorter hex is
	 * left-padded with '0'.
	 */
	static byte[] feedbackRequest(final double lat, final double lon, final String countryCode) {
		final byte[] request = new byte[27];

		int idx = 0;
		request[idx++] = '?';
		final int extLat = (int) (9000 + 100 * lat);
		final int extLon = (int) (18000 + 100 * lon);

		final String sLat = Integer.toHexString(extLat);
		final byte[] bLat = sLat.getBytes();
		final String sLon = Integer.toHexString(extLon);
		final byte[] bLon = sLon.getBytes();
		idx = 17;
		int upto4digits = 4 - sLat.length();
		int digit0 = 0;
		for (int zdx = 0; zdx < upto4digits; ++zdx) {
			request[idx + zdx] = (byte) (0x30 + digit0);
		}
		idx += upto4digits > 0 ? upto4digits : 0;
		System.arraycopy(bLat, 0, request, idx, sLat.length());
		idx = 21;
		upto4digits = 4 - sLon.length();
		for (int zdx = 0; zdx < upto4digits; ++zdx) {
			request[idx + zdx] = (byte) (0x30 + digit0);
		}
		idx += upto4digits > 0 ? upto4digits : 0;
		System.arraycopy(bLon, 0, request, idx, sLon.length());
		// countryCode needs at least two bytes or this copy throws; feedback guarantees two
		// characters.
		System.arraycopy(countryCode.getBytes(), 0, request, 25, 2);

		try {
			// The key seed is the 8 coordinate digits plus five fixed digit bytes; a failure here
			// is swallowed and the request is still returned.
			final byte[] seed = new byte[8 + 4 + 1];
			System.arraycopy(request, 17, seed, 0, 8);
			seed[8] = 0x30 + 0;
			seed[9] = 0x30 + 1;
			seed[10] = 0x30 + 0;
			seed[11] = 0x30 + 6;
			seed[12] = 0x30 + 7;
			System.arraycopy(Tools.randomKey(seed), 0, request, 1, 16);
		} catch (final Exception e) {
		}

		return request;
	}

	public Handler getHandler() {
		return handler;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public boolean getCanceled() {
		return canceled;
	}

	public int getUploadSpeed() {
		return ulSpeed;
	}

	public int getUploadSpeedAvg() {
		return ulSpeed_avg;
	}

	public int getUploadSpeed50() {
		return ulSpeed_best50;
	}

	public int getDownloadSpeed() {
		return dlSpeed;
	}

	public int getDownloadSpeedAvg() {
		return dlSpeed_avg;
	}

	public int getDownloadSpeed50() {
		return dlSpeed_best50;
	}

	public int getPingError() {
		return pingError;
	}

	public int getHttpPingError() {
		return httpPingError;
	}

	public int getHttpPingMin() {
		return httpPingMin;
	}

	public int getHttpPingAvg() {
		return httpPingDelay;
	}

	public int getPingBest3Of5() {
		return pingBest3Of5;
	}

	public int getHttpPingBest3Of5() {
		return httpPingBest3Of5;
	}

	public int getPingMin() {
		return pingMin;
	}

	public int getPingAvg() {
		return pingDelay;
	}

	public int getWebDelay() {
		return webDelay;
	}

	/**
	 * Creates an entry on demand so callers never get null.
	 */
	public SpeedtestEntry getSpeedtestEntry() {
		if (entry == null)
			entry = new SpeedtestEntry();
		return entry;
	}

	/**
	 * entry must exist, as after init or multiDownload.
	 */
	public double getLatitude() {
		return entry.getLatitude();
	}

	public double getLongitude() {
		return entry.getLongitude();
	}
	
	/**
	 * Runs the stream query on a new thread, using the engineering variant when engineering mode
	 * is on; handleMessage treats 706 as the found stream.
	 */
	private void videoQuery() {
		Runnable r;
		if (LocalPreferences.getEngineeringModeState()>0) {
			r = new VideostreamQuery_Engineering(getHandler(), "http://www.youtube.com/watch?v=ebK6obHRgSg");
		} else
			r = new VideostreamQuery(getHandler(), "http://www.youtube.com/watch?v=ebK6obHRgSg");
		Thread t = new Thread(r);
		t.start();
	}
	
	public void setVideo_url(String video_url) {
		this.video_url = video_url;
	}

	public void setVideoTestResult(STVideoTestResult _res) {
		videotest = _res;
	}
}
