/*
 * Runs one automatic speed test sequence as a chain of steps (download, upload, pings, website
 * load and video playback). Each step is started through a SpeedoMeter and resumed when
 * progressUpdate receives the matching event code. A step's parked handler checks the meter's
 * error fields and copies any error into instance strings. It then either schedules the next
 * step's event after a delay or ends the sequence. Every sequence that runs ends by appending one
 * semicolon-separated row plus header through ToolsApi.appendLog and releasing the partial wake
 * lock taken at the start. The static helpers decide, for engineering builds on two SIM operator
 * codes, whether automatic tests are on and when to warn the user.
 */
package com.tm.speedtest;

import android.content.Context;
import android.location.Location;
import android.media.MediaPlayer;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.tm.monitoring.TMConfiguration;
import com.tm.monitoring.TMConstants;
import com.tm.monitoring.TMCoreMediator;
import com.tm.monitoring.TMMonitor;
import com.tm.monitoring.TMService;
import com.tm.prefs.local.LocalPreferences;
import com.tm.prefs.local.SimOperator;
import com.tm.util.LOG;
import com.tm.util.ToolsApi;
import com.tm.util.ToolsApi2String;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The meter reports step events through progressUpdate because the constructor registers this
 * object as its listener.
 */
public final class BackgroundSpeedtest implements STProgressListener{

	private static final String TAG = "RO.Monitor.BackgroundSpeedTest";
	
	/**
	 * URL of the website test, written into the row; it stays "-1" until selectWebsite runs.
	 */
	String websiteUrl;
	
	PowerManager pm;
	/**
	 * Created lazily by acquireWakelock. It is acquired at each sequence start and released by
	 * doneAndRestart, restartOnError or the radio-off path of downloadStart.
	 */
	PowerManager.WakeLock wl;
	
	static Date timestamp;
	static SimpleDateFormat df;
	
	/**
	 * Passed unchanged to ToolsApi.appendLog as the target file; set through setFileName.
	 */
	String _strFileName;
	Context _ctx;
	
	SpeedoMeter meter;
	
	WebView webView;
	RelativeLayout rel;
	
	String strHeader;
	String strResults; 

	/**
	 * Each test keeps its error code as text plus a message, filled by the parked handlers. An
	 * empty string means no error, and getErrorDescription returns it unchanged.
	 */
	String strDownloadError;
	String strDownloadErrorMsg;
	
	String strUploadError;
	String strUploadErrorMsg;
	
	String strPingError;
	String strHttpPingError;
	
	String strWebsiteError;
	String strWebsiteErrorMsg;
	
	String strPingErrorMsg;
	String strHttpPingErrorMsg;
	String strVideoTestMsg;
	
	/**
	 * Status appended to the newest TMService log entry: 1 means started, 2 means blocked by the
	 * monitor, 3 means radio off in downloadStart. The field is static, so it is shared by all
	 * instances and reset to 0 by each constructor.
	 */
	public static int nLogStartMsg;
	public static int nLogFinalMsg;
	
	/**
	 * Enables every test type and creates the SpeedoMeter, registering this object as its progress
	 * and phone listener. The VideoTest posts to the same handler as the meter.
	 */
	public BackgroundSpeedtest(){
		STConfiguration config = new STConfiguration();
		config.setRunDL(true);
		config.setRunUL(true);
		config.setRunPing(true);
		config.setRunHttpPing(true);
		config.setRunWebDL(true);
		config.setRunVideo(true);
		config.setStoreToDB(true);
		config.setSpeedTestType("automatic");
		
		_ctx = TMCoreMediator.getAppContext();
		meter = SpeedoMeter.createInstance(_ctx, config);
		meter.registerListener(this);
		meter.registerPhoneListener();
		videoTest = new VideoTest(meter.handler);
		
		// df and timestamp are static, so every new instance resets them. timestamp is renewed
		// at each sequence start and is the date written in each row.
		df = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
		timestamp = new Date(); 
		strDownloadError = ""; 
		strDownloadErrorMsg = ""; 
		strUploadError = ""; 
		strUploadErrorMsg = ""; 
		strPingError = "";
		strHttpPingError = "";
		strWebsiteError = "";
		strWebsiteErrorMsg = "";
		strPingErrorMsg = ""; 
		strHttpPingErrorMsg = ""; 
		strVideoTestMsg = ""; 
		websiteUrl = "-1"; 
		nLogStartMsg = 0;
		nLogFinalMsg = 0;
		
		monitor = TMCoreMediator.getMonitor();
	}
	
	public void setFileName(String strFileName){
		
		this._strFileName = strFileName;
	}

	private void acquireWakelock(){
		//keep the CPU running during the test
		try{
			pm = (PowerManager) (_ctx.getSystemService(Context.POWER_SERVICE));
			// The lock is created only once per instance, so every release in this class acts on
			// the same object that was acquired.
			if(wl == null){
				wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Speedtest wakelock");
			}
			wl.acquire();
		}catch(Exception e){
			LOG.stackTrace(TAG, e);
		}
	}
	
	TMMonitor monitor;
	
	public void startBackgroundSpeedtest(){
	
		try{
			// A null monitor is treated like a refusal and takes the blocked branch, which records
			// status 2.
			if(monitor != null && monitor.startNewTestSequence()){
				meter.switchTo(0);
				LOG.ii(TAG, "New test sequence has been started.");
				nLogStartMsg = 1;

				LOG.ii(TAG, "Aquire Wakelock.");
				acquireWakelock();
				// Renewing the timestamp here makes the row's Date the start of this sequence
				// rather than the moment the row is written.
				timestamp = new Date();
				
				addStateToLogEntry();
			
				// +1 for speedtest number
				try {
					// selectWebsite later reads this counter, and its parity picks the test page.
					LocalPreferences.updateNumberOfSpeedtests(LocalPreferences.getNumberOfSpeedtests()+1);
				} catch (Exception e) {
					LOG.stackTrace(TAG, e);
				}
			} else{
				LOG.ww(TAG, "Start of new test sequence has been blocked by SpeedoMeter.");
				nLogStartMsg = 2;
				addStateToLogEntry();
			}
		}catch(Exception e){
			LOG.ee(TAG,e.toString());
			TMCoreMediator.getInstance().onException(e);
		}
	}
	
	/**
	 * Appends ";" and nLogStartMsg to the last entry of TMService.logs in place, so "abc" becomes
	 * "abc;1". An empty list gives index -1, and the resulting exception is only logged.
	 */
	private void addStateToLogEntry(){
		try{
			List<String> lLogs = TMService.logs;
			String strResult = (String) lLogs.get(lLogs.size()-1);
			strResult += ";" + nLogStartMsg;
			lLogs.set(lLogs.size()-1, strResult);	
		}catch (Exception e) {
			LOG.stackTrace(TAG, e);
		}	
	}
	
	/**
	 * On an error code or a cancel, records the error and ends the sequence. Otherwise clockPark
	 * schedules event 201 one second later, which progressUpdate maps to uploadStart.
	 */
	private void downloadParked(){
		int dlSpeed = meter.dlSpeed;
		if(meter.errorCode != 0 || meter.canceled){
			strDownloadError = appendErrorMessage()[0]; 
			strDownloadErrorMsg = appendErrorMessage()[1];
			restartOnError();	
		}
		else {
			LOG.dd(TAG, "download: "+meter.dlSpeed);
			clockPark(201);
		}
	}
	/**
	 * The success path schedules event 312, which progressUpdate maps to httpPingStart.
	 */
	private void uploadParked(){
		int ulSpeed = meter.ulSpeed;
		
		if(meter.errorCode != 0 || meter.canceled){
			strUploadError = appendErrorMessage()[0]; 
			strUploadErrorMsg = appendErrorMessage()[1];
			restartOnError();
		}
		else {
			LOG.dd(TAG, "upload: "+meter.ulSpeed);
			clockPark(312);
		}
	}
	private void pingParked(){

		// && binds tighter than ||, so the sequence ends when both pings failed or when the run
		// was canceled. A single failed ping only records its error and the sequence continues.
		if ((meter.pingError != 0) && (meter.httpPingError != 0) || meter.canceled) {
			appendPingErrorMessage();
			restartOnError();
		}
		//check icmp ping severity
		else{
			if(meter.pingError != 0){
				appendPingErrorMessage();
			}
			
			
			// Picks the smaller positive minimum. With pingMin 0 and httpPingMin 35 the result is
			// 35, with 40 and 35 it is 35, and with 30 and 0 it stays 30. The value is only
			// logged, because the row takes pingMin directly.
			int min = meter.pingMin;
			if(min == 0 || (meter.httpPingMin > 0 && min > meter.httpPingMin) ){
				min = meter.httpPingMin;
			}
			LOG.dd(TAG, "ping: "+min);
			// Event 401 maps to webStart, one second later.
			meter.handler.sendEmptyMessageDelayed(401, 1000L);	
		}
	}

	private void httpPingStart(){
		meter.switchTo(5);

	}
	
	/**
	 * Only a cancel ends the sequence here; an HTTP ping error is recorded and event 301 follows
	 * after 100 ms.
	 */
	private void httpPingParked(){
		
		if(meter.canceled){
			restartOnError();
		}
		else {
			if(meter.httpPingError != 0){
				appendPingErrorMessage();
			}
			meter.handler.sendEmptyMessageDelayed(301, 100L);	
		}
		
	}
	
	/**
	 * Normal end: releases the lock, clears the monitor token, writes the row, then sends message
	 * 1 to the meter's handler. Release and wrapUpValues share one try, so if release throws,
	 * wrapUpValues does not run, but the row is still written.
	 */
	private void doneAndRestart(){
		try{
			LOG.ii(TAG,"Release Wakelock.");
			wl.release();
			wrapUpValues();
		}catch(Exception e){
			LOG.stackTrace(TAG, e);
		}
		
		writeToLogFile();

		meter.handler.sendEmptyMessage(1);
		LOG.ii(TAG, "Test sequence has been finished.");
		nLogFinalMsg = 1;

	}
	
	private void writeToLogFile(){
		
		try{
			strHeader = "Date;NetworkType;" +
			"DownloadSpeed_Avg [KBit/s];DownloadSpeed_Best50 [KBit/s];DownloadVolume [Byte];ErrorCode;ErrorMessage;" + 
			"UploadSpeed_Avg [KBit/s];UploadSpeed_Best50 [KBit/s];UploadVolume [Byte];ErrorCode;ErrorMessage;" +
			
			"icmp ping min [ms];icmp ping avg [ms];icmp ping max [ms];icmp ping stddev [ms];" +
				"icmp ping packets send;icmp ping packets received;icmp ping packets lost [%];icmp ping totalduration [ms];";
			
			// Adds columns "icmp ping (1/5)" through "(5/5)" for the per-packet values that
			// getPingDetails writes.
			for(int i = 1; i < 6; i++){
				strHeader += "icmp ping (" + i + "/5);";
			}
			
			strHeader += "ErrorCode;" +
			"ErrorMessage;" +
			
			"http ping min [ms];" +
			"http ping avg [ms];" +
			"http ping max [ms];" +
			"http ping stddev [ms];" +
			"ErrorCode;" +
			"ErrorMessage;" +
			
			"website download [ms];" +
			"website download volume [kByte];" +
			"website url;" +
			"ErrorCode;" +
			"ErrorMessage;" +
			
			"video load time[ms];" +
			"video duration [ms];" +
			"video stalls;" +
			"video errors;" +
			
			"Latitude;"+
			"Longitude";
		
			// Fields follow the header order. getPingDetails ends with its own ";", so no
			// separator is added after it.
			strResults = df.format(timestamp) +";"+ getNetworkType(meter.networkType) + ";" + meter.dlSpeed_avg + ";" + meter.dlSpeed_best50 + ";" + meter.dlFilesize +
			";" + getErrorDescription(strDownloadError) + ";" + strDownloadErrorMsg + ";" + meter.ulSpeed_avg + ";" + meter.ulSpeed_best50 + ";" + meter.ulFilesize + 
			";" + getErrorDescription(strUploadError) + ";" + strUploadErrorMsg + ";" + 
			meter.pingMin + ";" + meter.pingDelay + ";" + meter.pingMax + ";" + meter.pingStdDev + ";" + getPingDetails() +
			getErrorDescription(strPingError) + ";" + strPingErrorMsg + ";" +
			
			meter.httpPingMin + ";" + meter.httpPingDelay + ";" + meter.httpPingMax + ";" + meter.httpPingStdDev + ";" + 
			getErrorDescription(strHttpPingError) + ";" + strHttpPingErrorMsg + ";" +
			
			strDefault(meter.webDelay) + ";" + strDefault(meter.websitesize) + ";" + websiteUrl + ";" + getErrorDescription(strWebsiteError) + ";" + strWebsiteErrorMsg + ";"
			 + videoTest.getInit_Time() + ";" + videoTest.getDuration() + ";" + videoTest.hasStalls() + ";" + videoTest.getError(); 
		

			// Without a fix both coordinate columns become "N/A", so the last two columns are
			// always present.
			Location location = meter.getLocation();
			if (location != null) {
				strResults += ";" + location.getLatitude() + ";" + location.getLongitude();
			} else {
				strResults += ";" + "N/A" + ";" + "N/A"; 				
			}

			LOG.dd(TAG, strResults);
			
			ToolsApi.appendLog(_strFileName, strResults, strHeader, "speedtests");

		}catch(Exception e){
			LOG.stackTrace(TAG, e);
			TMCoreMediator.getInstance().onException(e);
		}
		
	}
	
	/**
	 * Writes packet counts and total duration, then each strPingDetails entry, then one empty
	 * field per packet sent but not received. For example, 5 sent, 3 received and 3 details give 4
	 * + 3 values and 2 empty fields, each ending in ";".
	 */
	private String getPingDetails(){		
		String strDetails = "";
		try{
			strDetails += meter.nPacketsSend + ";" +
				meter.nPacketsReceived + ";" +
				meter.nPacketsLost + ";" +
				meter.pingTotalDuration + ";"; 
	
			int i; 
			
			for(i = 0; i < meter.strPingDetails.length; i++){		
				strDetails += meter.strPingDetails[i] + ";";
			}
				
			// If more were received than sent, nDiff is negative and no padding is added.
			int nDiff = meter.nPacketsSend - meter.nPacketsReceived;
			for(i = 0; i < nDiff ; i++){
				strDetails += ";";
			}		
				
	
		}catch (Exception e) {
			// Any exception, such as a null strPingDetails array, replaces the whole block with
			// nine "-1" fields.
			strDetails = "-1;-1;-1;-1;-1;-1;-1;-1;-1;";
		}
		
		return strDetails;
	}
	
	
	/**
	 * Zero counts as no result: it becomes "skipped" when web is unavailable and "-1" otherwise.
	 * Any other value is written as text, so 1234 gives "1234".
	 */
	private String strDefault(int nValue){
		if (nValue == 0) {
			if (!meter.isWebAvailable()){
				return "skipped";
			}
			else { 
				return "-1";
			}
		}
		else{
			return "" + nValue;
		}
	}
	
	/**
	 * Id 0 gives "wifi". Any other id reads the current type from TelephonyManager instead of
	 * using the id, then converts it with ToolsApi2String.
	 */
	private static String getNetworkType(int id){
		String type;
		if(id == 0){
			type = "wifi";
		}
		else{
			TelephonyManager tm = ((TelephonyManager)TMCoreMediator.getAppContext().getSystemService(Context.TELEPHONY_SERVICE));
			type = ToolsApi2String.NetworkType2String(tm.getNetworkType());
		}
		return type; 
	}
	
	/**
	 * Exceptions, for example when wl was never created, are only logged.
	 */
	private void releaseWakelock(){
		try{
			LOG.ii(TAG,"Release Wakelock.");
			wl.release();
		}catch(Exception e){
			LOG.stackTrace(TAG, e);
		}
	}
	
	/**
	 * Error end: the row is written before the handler message, and the wake lock is released
	 * last.
	 */
	private void restartOnError(){

		writeToLogFile();
		meter.handler.sendEmptyMessage(1);
		LOG.ww(TAG, "Test sequence has been finished (error).");
		wrapUpValues();
		releaseWakelock();

	}
	
	/**
	 * With the speed test preference off, download, upload and pings are skipped and event 401
	 * (webStart) follows after one second. With the radio off it records status 3, shows a toast,
	 * clears the token and releases the lock without writing a row.
	 */
	void downloadStart(){
		if (LocalPreferences.getSpeedtest_enabled()){
			if (ToolsApi.isRadioOn() == false){
				nLogStartMsg = 3;
				addStateToLogEntry();
				String strMessage = "Please connect to a Network (Mobile/Wifi) to perform a Speed check";
				Toast toast = Toast.makeText(_ctx, strMessage, Toast.LENGTH_LONG);
				toast.show();
				wrapUpValues();
				releaseWakelock();
			}else{
				meter.switchTo(1);
			}
		}
		else {
			meter.handler.sendEmptyMessageDelayed(401, 1000L);
		}
	}
	
	private void uploadStart(){
		meter.switchTo(2);
	}
	
	/**
	 * Schedules nextAction 1000 ms ahead; zero or negative values schedule nothing.
	 */
	private void clockPark(int nextAction){
		int delay = 0;
		if(nextAction > 0){
			delay+=1000;
			meter.handler.sendEmptyMessageDelayed(nextAction, delay);
		}
	}
	/**
	 * With the website test on, switches the meter to 4 and loads a page in an invisible WebView
	 * whose client reports through the meter's handler. If web is unavailable while the speed test
	 * is on, the sequence ends. With the website test off, the sequence ends unless video is
	 * enabled, in which case event 705 follows after one second.
	 */
	private void webStart(){

		if (LocalPreferences.getWebsitetest_enabled()) {
			LOG.dd(TAG, "webstart");
			meter.switchTo(4);
			
			if (meter.isWebAvailable() || !LocalPreferences.getSpeedtest_enabled())
			{
				rel = 	new RelativeLayout(_ctx);
				webView = new WebView(_ctx);
				webView.setOnTouchListener(null);
				STBackgroundWebClient client = new STBackgroundWebClient(meter.handler);
				webView.setWebViewClient(client);		
				WebSettings settings = webView.getSettings(); 
				settings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
				// Clearing the cache before loading makes the timed page come from the network
				// instead of the cache.
				webView.clearCache(true); 
				rel.addView(webView);
				webView.setVisibility(android.view.View.INVISIBLE);
				
				String strWebsite = selectWebsite();
				LOG.dd(TAG, "url: " + strWebsite);
				webView.loadUrl(strWebsite);
				LOG.dd(TAG, "webload");

			} else {
				doneAndRestart();
			}
		} else if (!LocalPreferences.getVideotest_enabled()) {
			doneAndRestart();
		} else {
			meter.handler.sendEmptyMessageDelayed(705, 1000L);
		}
	}
	
	/**
	 * Schedules the first buffer poll (704) 500 ms ahead before starting playback. A non-null
	 * message from videoTest.start means failure, so it switches to 7, drops pending 700 messages
	 * and ends the sequence.
	 */
	private void videoStart() {
		if (LocalPreferences.getVideotest_enabled()) {
			meter.setVideoEnvPre();
			meter.handler.sendEmptyMessageDelayed(704, 500L);
			String mes = videoTest.start(meter.video_url, _ctx);
			if (mes != null) {
				meter.switchTo(7);
				meter.handler.removeMessages(700);
				LOG.dd(TAG, "Video Error:" + mes);
				doneAndRestart();
			} else {
				LOG.dd(TAG, "Video Start");
			}
		} else {
			doneAndRestart();
		}
	}
	VideoTest videoTest; 
	MediaPlayer player;
	/**
	 * Ends playback and hands the VideoTest result to the meter before the sequence finishes.
	 */
	private void videoParked() {
		meter.setVideoEnvPost();
		videoTest.endVideo(player);
		meter.setVideoTestResult(videoTest);
		
		meter.switchTo(7);
		meter.handler.removeMessages(700);
		doneAndRestart();
		LOG.dd(TAG, "videoParked");
	}
	/**
	 * Polls every 500 ms, storing buffer status, until checkEnd reports the end.
	 */
	private void videoPoll() {
		videoTest.storeBufferStatus();
		if (!videoTest.checkEnd()) {
			meter.handler.sendEmptyMessageDelayed(704, 500L);
		}
	}
	/**
	 * appends the test page path to the base url, alternating with the number of speedtests
	 */
	private String selectWebsite(){
		// Example: when the counter reads 6 the URL is base + "/testpage_k/", and when it reads 7
		// it is base + "/testpage_km/". If reading the counter throws, the km page stays.
		final long time = System.currentTimeMillis();
		final String sBaseURL = TMCoreMediator.getInstance().getBaseURL(time);
		String id = "/testpage_km/";
		websiteUrl = sBaseURL + id;
		try {
			if (LocalPreferences.getNumberOfSpeedtests() % 2 == 0) {
				id = "/testpage_k/";
				websiteUrl = sBaseURL + id;
			}
		} catch (Exception e) {
			LOG.stackTrace(TAG, e);
		}

		meter.getSpeedtestEntry().setWebsiteUrl(websiteUrl);
		
		return websiteUrl;
	}
	private void webParked(){
		// The WebView is torn down before the error check, so it is removed on error as well. The
		// null check skips teardown when webStart created none.
		if (webView != null){
			webView.setVisibility(android.view.View.INVISIBLE);
			rel.removeView(webView);			
			webView.clearCache(true);
			webView.clearHistory();
			webView.destroy();
			webView = null;
		}
		if(meter.errorCode != 0 || meter.canceled){
			strWebsiteError = appendErrorMessage()[0]; 
			strWebsiteErrorMsg = appendErrorMessage()[1]; 
			restartOnError();
			// The return stops an ended sequence from also scheduling video or calling
			// doneAndRestart.
			return;
			
		}
		else {
			LOG.dd(TAG, "website: "+meter.webDelay);
		}

		if (!LocalPreferences.getVideotest_enabled()) {
			doneAndRestart();
		} else{
			meter.handler.sendEmptyMessageDelayed(705, 1000L);
		}
	}
	
	/**
	 * Returns the code as text and the message. The message is empty when canceled or when
	 * errorMsg is null or empty, so 502 with "timeout" gives {"502", "timeout"}.
	 */
	private String[]appendErrorMessage(){
		String[] errMsg = new String[2];
		errMsg[0] = "" + meter.errorCode;
		if((!meter.canceled) && (meter.errorMsg != null) && (meter.errorMsg.length() > 0)){
			errMsg[1] = "" + meter.errorMsg;
		}
		else{
			errMsg[1] = "";
		}
		
		return errMsg;
	}
	
	private void appendPingErrorMessage(){
		//report the fact that icmp ping stopped with error code
		if(meter.pingError != 0){
			strPingError = "" + meter.pingError;
			// The ICMP entry reuses the meter's general errorMsg; an empty new message keeps the
			// earlier text.
			if((meter.errorMsg != null) && (meter.errorMsg.length() > 0)){
				strPingErrorMsg = "" + meter.errorMsg;
			}	
		}
		//report the fact that http ping stopped with error code
		if(meter.httpPingError != 0){
			strHttpPingError = "" + meter.httpPingError;
			if((meter.httpPingErrorMsg != null) && (meter.httpPingErrorMsg.length() > 0)){
				strHttpPingErrorMsg = "" + meter.httpPingErrorMsg;
			}
		}
		
	}
	
	@Override
	public void progressUpdate(int event, int step, int value) {
		switch(event){
		case 10:
		case 101:
			downloadStart();
			break;
		case 21:
			downloadStart();
			break;
		case 100:
			downloadParked();
			break;
		case 201:
			uploadStart();
			break;
		case 200:
			uploadParked();
			break;
		case 300:
			pingParked();
			break;
		case 312:
			httpPingStart();
			break;
		case 310:
			httpPingParked();
			break;
		case 401:
			webStart();
			break;
		case 701:
			videoStart();
			break;
		case 400:
			webParked();
			break;
		case 700:
			videoParked();
			break;
		case 704:
			videoPoll();
			break;
		}
	}

	/**
	 * Appends the symbolic name to a known code, so "502" becomes "502 -
	 * RO.ERROR_CONNECTION_FAILED". Strings shorter than two characters, such as "" or "0", return
	 * unchanged. A non-numeric string makes parseInt throw, which is logged, and the input is
	 * returned.
	 */
	public String getErrorDescription(String strErrorCode) {
		
		String strErrorDescription = strErrorCode;  

		try{	

			Map<Integer, String> hmErrorCodes = new HashMap<Integer, String>();
			hmErrorCodes.put(500, "RO.ERROR_CANCEL_BY_USER");
	        hmErrorCodes.put(501, "RO.ERROR_BAD_URL"); 
	        hmErrorCodes.put(502, "RO.ERROR_CONNECTION_FAILED");
	        hmErrorCodes.put(503, "RO.ERROR_BAD_INPUT_STREAM"); 
	        hmErrorCodes.put(504, "RO.ERROR_BAD_OUTPUT_STREAM");  
	        hmErrorCodes.put(505, "RO.ERROR_TRANSMISSION_FAILED");
	        hmErrorCodes.put(506, "RO.ERROR_PING_FAILED");
	        hmErrorCodes.put(507, "RO.ERROR_WEB_LOAD");
	        hmErrorCodes.put(508, "RO.ERROR_OPEN_CONN_FAILED");
	        hmErrorCodes.put(509, "RO.ERROR_SET_REQUEST_FAILED");
	        hmErrorCodes.put(510, "RO.ERROR_ZIP_DEFLATE_FAILED");
	        hmErrorCodes.put(511, "RO.ERROR_GET_RES_CODE_FAILED");
	         		
			if ( strErrorDescription.length() > 1 ){
				
				int nErrorCode = Integer.parseInt(strErrorDescription);			
				
				if (hmErrorCodes.containsKey(nErrorCode)){
					strErrorDescription += " - " + hmErrorCodes.get(nErrorCode);				
				}
			}				
		}catch (Exception e) {
			LOG.ee(TAG, "Exception: " + e.getMessage() + ": "+ e.getStackTrace()[0]);
		}
		
		return strErrorDescription;
	}
	
	
    /**
     * Enables automatic speedtest for auto speedtest clients if the speedtest trigger is not set.
     */
    public static void initSpeedtestSequenceIfEngApp() {
        if (isAutoSpeedtestClient()) {
            // A negative trigger counts as unset, so 60 is written only then; a stored 0 or
            // positive value is kept.
            if (LocalPreferences.getSpeedtestTrigger() < 0) {
                LocalPreferences.updateSpeedtestTrigger(60);
            }
        }
    }
    
    /**
     * Notifies the user during working hours if automatic speedtest is disabled for auto speedtest clients.
     * 
     * @return false if automatic speedtest is disabled outside working hours, true otherwise
     */
    public static boolean notifyUserIfAutomaticSpeedtestIsDisabledInEngApp() {
        boolean bDelayTheNextQuery = true;
        if (isAutoSpeedtestClient()) {
            if (!isAutomaticSpeedtestEnabled()) {
                Calendar now = Calendar.getInstance();
                int hour = now.get(Calendar.HOUR_OF_DAY);
                // Hours 9 through 17 raise the warning and return true; at 18, for example, the
                // method returns false.
                if (hour >= 9 && hour < 18) {
                    LOG.ii("Engineering", "Automatic speed test shall be enabled.");
                    TMCoreMediator.getInstance().onWarning(0L, TMConstants.WARNING_AUTO_SPEEDTEST_DISABLED);
                } else {
                    bDelayTheNextQuery = false;
                }
            }
        }
        return bDelayTheNextQuery;
    }
    
    public static boolean isAutoSpeedtestClient() {
        TMConfiguration config = TMCoreMediator.getTMConfiguration();
        // Both engineering flags must hold, and then the latest SIM operator code must equal one
        // of two fixed values, compared ignoring case. Any exception goes to onException and the
        // result is false.
        if (config.isEngineeringApp() && config.isEngineeringMode()) {
            try {
                TelephonyManager telephonyManager = (TelephonyManager) TMCoreMediator.getAppContext().
                        getSystemService(Context.TELEPHONY_SERVICE);
                if (telephonyManager != null) {
                    final SimOperator simOp = LocalPreferences.getLatestSimOperator(telephonyManager);
                    if (simOp != null && simOp.sSimOp.equalsIgnoreCase("26202")) {
                        return true;
                    } else if (simOp != null && simOp.sSimOp.equalsIgnoreCase("26209")) {
                        return true;
                    }
                }
            } catch (Exception e) {
                TMCoreMediator.getInstance().onException(e);
            }
        }
        return false;
    }
    
    public static boolean isAutomaticSpeedtestEnabled() {
        // Zero or negative means disabled; initSpeedtestSequenceIfEngApp treats the negative
        // values as unset.
        return LocalPreferences.getSpeedtestTrigger() > 0;
    }
    
    
	/**
	 * Resets the monitor's token for the last started sequence to 0 when a sequence ends or cannot
	 * run.
	 */
	private void wrapUpValues(){
		if(monitor != null){
			monitor.setDtTokenLastTestSequenceStarted(0L);
		}
	}
}
