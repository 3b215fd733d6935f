/*
 * Runs a chain of network measurements (download, upload, HTTP ping, ICMP ping, then an optional
 * website load) through a SpeedoMeter and reports each stage to a ROSpeedTestListener.
 * startSpeedtest posts a message whose handling calls next(); that first call only sends the init
 * action, and the meter's connected event (command 10) calls next() again to start the first
 * requested task. Each completion command builds a result from the meter's getters, snapshots the
 * network environment and calls next(), which starts the next pending action or tells the meter to
 * finish. The error, dBmValues and startEnv fields are reset before each task, and canceled stops
 * next() from advancing.
 */
package com.tm.stlib;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Message;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.tm.monitoring.TMConfiguration;
import com.tm.monitoring.TMCoreMediator;
import com.tm.speedtest.STConfiguration;
import com.tm.speedtest.STDefaultWebClient;
import com.tm.speedtest.STProgressListener;
import com.tm.speedtest.SpeedoMeter;
import com.tm.util.ToolsApi;

public class ROSpeedTest implements Handler.Callback
{
    private static final String VERSION = "1.3.1";
    private static final int VERSION_CODE = 116;
    private static final String VERSION_NAME = "SpeedTestLib";
    private static final int MSG_START = 9999;

    public enum ROSTType
    {
        ROSTTypeDownload, ROSTTypeUpload, ROSTTypePingHttp, ROSTTypePing, ROSTTypeWebsite
    }

    private final ROSpeedTestListener listener;
    private final Context context;
    private final SpeedoMeter meter;

    /**
     * Pending action code per ROSTType ordinal for the first four types; zero means not requested
     * or already started, and next() takes entries in index order: download, upload, HTTP ping,
     * ICMP ping.
     */
    private int[] chain = new int[4];
    /**
     * Action code of the website task, which runs only after every chain entry is zero; it is zero
     * when not requested or once started.
     */
    private int actionWeb;
    /**
     * Zero until the first next() sends it to the meter, then -1, which switches next() into task
     * dispatch.
     */
    private int actionInit;
    /**
     * Parallel to chain's indices, so types[i] names the task started from chain[i].
     */
    private final ROSTType[] types = { ROSTType.ROSTTypeDownload, ROSTType.ROSTTypeUpload, ROSTType.ROSTTypePingHttp, ROSTType.ROSTTypePing, ROSTType.ROSTTypeWebsite };
    /**
     * Last error command (501 to 507) seen since the current task began; any nonzero value marks
     * that task's result invalid.
     */
    private int error;
    private boolean canceled;
    private ROEnvironment startEnv;

    private long timestamp;
    private Location location;

    private ROSTTaskResultDataTransfer dlResult;
    private ROSTTaskResultDataTransfer ulResult;
    private ROSTTaskResultPing pingResult;
    private ROSTTaskResultWebsite webResult;

    /**
     * Two-slot ring filled alternately by command 24; slot 0 becomes the start environment's
     * signal strength and slot 1 the end's, and MIN_VALUE means no reading arrived.
     */
    private int[] dBmValues = { Integer.MIN_VALUE, Integer.MIN_VALUE };
    private int dBmIt = 0;
    private int webDone;// ensures the website result is reported only once per start
    private ROSTTaskResultPing httpResult;
	/**
	 * Built without a Looper, so messages are handled on the looper of the thread that created
	 * this object.
	 */
	private final Handler handler = new Handler(this);

    /**
     * The website flags on the meter configuration are set regardless of runWeb; whether the
     * website task runs is decided only by actionWeb.
     */
    public ROSpeedTest(Context context, ROSpeedTestListener listener, boolean runDL, boolean runUL, boolean runIcmpPing, boolean runHttpPing, boolean runWeb)
    {
        this.context = context;
        this.listener = listener;

        STConfiguration stConfig = new STConfiguration();
        stConfig.setRunDL(runDL);
        stConfig.setRunUL(runUL);
        stConfig.setRunPing(runIcmpPing);
        stConfig.setRunHttpPing(runHttpPing);
        stConfig.setRunWebDL(true);
        stConfig.setForcedWebDL(true);

        meter = SpeedoMeter.createInstance(context, stConfig);
        meter.registerListener(progressListener);

        // action codes understood by SpeedoMeter.switchTo
        if (runDL) chain[ROSTType.ROSTTypeDownload.ordinal()] = 1;
        if (runUL) chain[ROSTType.ROSTTypeUpload.ordinal()] = 2;
        if (runHttpPing) chain[ROSTType.ROSTTypePingHttp.ordinal()] = 5;
        if (runIcmpPing) chain[ROSTType.ROSTTypePing.ordinal()] = 3;

        actionInit = 0;
        actionWeb = (runWeb) ? 4 : 0;

        // Creation time, not the time startSpeedtest is called.
        timestamp = System.currentTimeMillis();

        init();
    }

    /**
     * Creates and initialises the shared core mediator only when none exists, so several instances
     * reuse one.
     */
    private void init()
    {
        TMCoreMediator core = TMCoreMediator.getInstance();
        if (core == null)
        {
            TMConfiguration tmConfig = new TMConfiguration();
            tmConfig.setAppVersionCode(ROSpeedTest.VERSION_CODE);
            tmConfig.setAppVersion(ROSpeedTest.VERSION);
            tmConfig.setAppVersionName(ROSpeedTest.VERSION_NAME);
            tmConfig.setLib(true);

            core = TMCoreMediator.createInstance(context, tmConfig);
            core.init();
        }
    }

    /**
     * The first next() runs later from the handler's message, not inside this call.
     */
    public void startSpeedtest()
    {
    	canceled = false;
        meter.registerPhoneListener();
        
        // Relies on init() in the constructor having made sure an instance exists.
        TMCoreMediator.getInstance().updateLocation(LocationManager.NETWORK_PROVIDER);

        handler.obtainMessage(MSG_START).sendToTarget();
    }

    /**
     * With canceled set, any later completion callback still builds an invalid result but its
     * next() does nothing; the meter then gets the same end message that next() sends when no task
     * remains.
     */
    public void cancelSpeedtest()
    {
    	meter.cancel();
    	canceled = true;
        meter.removePhoneListener();
        listener.onSpeedtestDidCancel(meter.getUID());
        meter.getHandler().sendEmptyMessage(1);
    }

    private void next()
    {
    	if(!canceled){
	        if (actionInit < 0){
	            error = 0;
	            dBmValues[0] = Integer.MIN_VALUE;
	            dBmValues[1] = Integer.MIN_VALUE;
	            dBmIt = 0;
	            // Taken before each task so the result's start environment, error state and signal
	            // readings belong only to that task.
	            startEnv = env();
	
	            for (int i = 0; i < chain.length; i++)
	            {
	                if (chain[i] > 0)
	                {
	                    int doAction = chain[i];
	                    // Cleared before starting, so each action runs at most once and the next
	                    // call moves on to the following entry.
	                    chain[i] = 0;
	                    
	                    // With the radio off the whole test is canceled instead; either way at
	                    // most one task is started per call.
	                    if(ToolsApi.isRadioOn()){
		                    listener.onSpeedtestTaskDidStart(types[i]);
		                    meter.switchTo(doAction);
	                    }else{
	                    	cancelSpeedtest();
	                    }
	                    
	                    return;
	                }
	            }
	
	            if (actionWeb > 0){
	            	if(ToolsApi.isRadioOn()){
	            		webStart();
	            	}else{
	            		cancelSpeedtest();
	            	}
	                return;
	            }
	
                // Nothing left to run, so the meter is told to end the test.
                meter.getHandler().sendEmptyMessage(1);
	        }
	        else{
	            // The init action goes first; dispatch of real tasks waits for the meter's command
	            // 10.
	            meter.switchTo(actionInit);
	            actionInit = -1;
	        }
        }
    }

    /**
     * Snapshots Wi-Fi state, operator codes, GSM cell and network type; an exception in the
     * telephony part leaves the remaining fields unset but still returns the object. Also
     * refreshes the location field as a side effect.
     */
    private ROEnvironment env()
    {
        ROEnvironment roenv = new ROEnvironment();
        roenv.wifi = ToolsApi.isCurrentConnectionWiFi();

        try
        {
            TelephonyManager telMan = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);

            String mccMnc = telMan.getNetworkOperator();
            // Falls back to the SIM operator when the network operator is missing or shorter than
            // an MCC.
            if (mccMnc == null || mccMnc.length() < 3) mccMnc = telMan.getSimOperator();

            int mccMncLen = mccMnc.length();

            // For example, "26201" gives MCC "262" and MNC "01"; exactly three characters give an
            // MCC only.
            if (mccMncLen >= 3)
            {
                roenv.MCC = mccMnc.substring(0, 3);

                if (mccMncLen > 3)
                {
                    roenv.MNC = mccMnc.substring(3);
                }
            }

            CellLocation cell = telMan.getCellLocation();
            if (cell != null && cell instanceof GsmCellLocation)
            {
                GsmCellLocation gsm = (GsmCellLocation) cell;
                // Keeps the low 16 bits, so an unknown cid of -1 becomes 65535.
                roenv.CID = String.valueOf(gsm.getCid() & 0xffff);
                roenv.LAC = String.valueOf(gsm.getLac());
            }

            int rat = ToolsApi.getNetworkType(this.context);
            roenv.RAT = ToolsApi.getNetworkTypeName(rat);
        }
        catch (Exception e)
        {
        }

        location = meter.getLocation();
        return roenv;
    }

    /**
     * Throws NullPointerException if the listener supplies no WebView. The meter is switched to
     * the website action before the page loads, actionWeb is zeroed so the task runs once, and
     * webDone is reset so the coming completion is reported.
     */
    private void webStart()
    {
        WebView webView = listener.getWebView();
        if (webView == null) throw new NullPointerException("ROSpeedTestListener#getWebView returns null!");

        // The client gets the meter's handler, so page-load events go to the meter.
        STDefaultWebClient webClient = new STDefaultWebClient(meter.getHandler());

        webView.setOnTouchListener(null);
        webView.setWebViewClient(webClient);
        webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
        // Clears cached content so the page is fetched over the network again.
        webView.clearCache(true);

        meter.switchTo(actionWeb);
        actionWeb = 0;
        webDone = 0;

        String url = meter.getWebSiteDownloadURL();
        webView.loadUrl(url);
    }

    public String getUniqueSpeedTestId()
    {
        return meter.getUID();
    }

    public String getSpeedtestServerURL()
    {
        return meter.getBaseURL();
    }

    public String getSpeedtestServerIsoCountryCode()
    {
        return meter.getCountryCode();
    }

    public long getTimestamp()
    {
        return timestamp;
    }

    /**
     * Location captured by the latest env() call; null before the first task starts.
     */
    public Location getLocation()
    {
        return location;
    }

    /**
     * Each result getter returns null until that task has finished.
     */
    public ROSTTaskResultDataTransfer getDLResult()
    {
        return dlResult;
    }

    public ROSTTaskResultDataTransfer getULResult()
    {
        return ulResult;
    }

    public ROSTTaskResultPing getPingResult()
    {
        return pingResult;
    }

    public ROSTTaskResultPing getHttpPingResult()
    {
        return httpResult;
    }

    public ROSTTaskResultWebsite getWebResult()
    {
        return webResult;
    }

    /**
     * Translates the meter's numeric commands into result building and listener callbacks.
     */
    private final STProgressListener progressListener = new STProgressListener()
    {
        @Override
        public void progressUpdate(int command, int position, int value)
        {
            switch (command)
            {
            // Exact codes 100, 200, 310, 300 and 400 are completions; they match here before
            // default, so getType never sees them.
            case 100: onDLDone(); break;
            case 200: onULDone(); break;
            case 310: onHttpPingDone(); break;
            case 300: onPingDone(); break;
            case 400: onWebDone(); break;

            // signal strength in dBm
            case 24:
                // For readings -80, -85, -90 the index goes 0, 1, 0, leaving slots [-90, -85].
                dBmValues[dBmIt] = value;
                dBmIt = (dBmIt+1)%2;
                break;

            // connection to the speedtest server established
            case 10:
                // Connection established: reports the start and dispatches the first task.
                listener.onSpeedtestDidStart(meter.getUID());
                next();
                break;

            // error events
            case 501:
            case 502:
            case 503:
            case 504:
            case 505:
            case 506:
            case 507:
                // Only stored; it invalidates the current task's result.
                error = command;
                break;

            // no more results
            case 1:
                meter.removePhoneListener();
                listener.onSpeedtestDidFinish(meter.getUID());
                break;

            default:
                ROSTType type = getType(command);

                if (type != null)
                {
                	// Position is a percentage, so 45 becomes a ratio of 0.45.
                	double ratio = (double) position / 100d;
                    listener.onSpeedtestTask(type, ratio, value);
                }

                break;
            }
        }
    };

    /**
     * Maps progress codes strictly between the completion codes: 101 to 199 download, 201 to 299
     * upload, 301 to 309 ICMP ping, 311 to 399 HTTP ping, 401 to 403 website; anything else yields
     * null and is not reported.
     */
    private static ROSTType getType(int cmd)
    {
        if (100 < cmd && cmd < 200) {
            return ROSTType.ROSTTypeDownload;
        }
        else if (200 < cmd && cmd < 300) {
            return ROSTType.ROSTTypeUpload;
        }
        else if (300 < cmd && cmd < 310) {
            return ROSTType.ROSTTypePing;
        }
        else if (310 < cmd && cmd < 400) {
            return ROSTType.ROSTTypePingHttp;
        }
        else if (400 < cmd && cmd <= 403) {
            return ROSTType.ROSTTypeWebsite;
        }
        else {
            return null;
        }
    }

    /**
     * Builds the download result with start and end environments and signal readings, reports it,
     * then advances the chain.
     */
    private void onDLDone()
    {
        dlResult = new ROSTTaskResultDataTransfer();
        dlResult.environmentStart = startEnv;
        dlResult.environmentEnd = env();
        dlResult.environmentStart.signalStrength = dBmValues[0];
        dlResult.environmentEnd.signalStrength = dBmValues[1];
        dlResult.timestamp = meter.getSampleTs();
        // Invalid when canceled or when any error command arrived since this task started.
        dlResult.valid = canceled || error > 0 ? false : true;
        dlResult.throughputAverage = meter.getDownloadSpeedAvg();
        dlResult.throughputBest50 = meter.getDownloadSpeed50();

        listener.onSpeedtestTaskDidFinish(ROSTType.ROSTTypeDownload, dlResult);
        next();
    }

    /**
     * Same steps as onDLDone using the meter's upload getters.
     */
    private void onULDone()
    {
        ulResult = new ROSTTaskResultDataTransfer();
        ulResult.environmentStart = startEnv;
        ulResult.environmentEnd = env();
        ulResult.environmentStart.signalStrength = dBmValues[0];
        ulResult.environmentEnd.signalStrength = dBmValues[1];
        ulResult.timestamp = meter.getSampleTs();
        ulResult.valid = canceled || error > 0 ? false : true;
        ulResult.throughputAverage = meter.getUploadSpeedAvg();
        ulResult.throughputBest50 = meter.getUploadSpeed50();

        listener.onSpeedtestTaskDidFinish(ROSTType.ROSTTypeUpload, ulResult);
        next();
    }

    /**
     * Same steps as onDLDone using the meter's HTTP ping statistics.
     */
    private void onHttpPingDone()
    {
        httpResult = new ROSTTaskResultPing();
        httpResult.environmentStart = startEnv;
        httpResult.environmentEnd = env();
        httpResult.environmentStart.signalStrength = dBmValues[0];
        httpResult.environmentEnd.signalStrength = dBmValues[1];
        httpResult.timestamp = meter.getSampleTs();
        httpResult.valid = canceled || error > 0 ? false : true;
        httpResult.minDelayMillis = meter.getHttpPingMin();
        httpResult.averageDelayMillis = meter.getHttpPingAvg();
        httpResult.averageDelayBest3of5Millis = meter.getHttpPingBest3Of5();

        listener.onSpeedtestTaskDidFinish(ROSTType.ROSTTypePingHttp, httpResult);
        next();
    }

    /**
     * Same steps as onDLDone using the meter's ICMP ping statistics.
     */
    private void onPingDone()
    {
        pingResult = new ROSTTaskResultPing();
        pingResult.environmentStart = startEnv;
        pingResult.environmentEnd = env();
        pingResult.environmentStart.signalStrength = dBmValues[0];
        pingResult.environmentEnd.signalStrength = dBmValues[1];
        pingResult.timestamp = meter.getSampleTs();
        pingResult.valid = canceled || error > 0 ? false : true;
        pingResult.minDelayMillis = meter.getPingMin();
        pingResult.averageDelayMillis = meter.getPingAvg();
        pingResult.averageDelayBest3of5Millis = meter.getPingBest3Of5();

        listener.onSpeedtestTaskDidFinish(ROSTType.ROSTTypePing, pingResult);
        next();
    }

    /**
     * Runs its body only on the first website completion after webStart, so repeated 400 commands
     * do not build a second result or call next() again.
     */
    private void onWebDone()
    {if (webDone == 0)
        {
            webDone++;
            webResult = new ROSTTaskResultWebsite();
            webResult.environmentStart = startEnv;
            webResult.environmentEnd = env();
            webResult.environmentStart.signalStrength = dBmValues[0];
            webResult.environmentEnd.signalStrength = dBmValues[1];
            webResult.timestamp = meter.getSampleTs();
            webResult.valid = canceled || error > 0 ? false : true;
            webResult.delay = meter.getWebDelay();

            WebView webView = listener.getWebView();
            // Detaches the client so further page events no longer reach the meter.
            if (webView != null) webView.setWebViewClient(null);

            listener.onSpeedtestTaskDidFinish(ROSTType.ROSTTypeWebsite, webResult);
            next();
        }
    }

	/**
	 * Only MSG_START is acted on; false is returned for every message.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		if(msg.what == MSG_START){
			next();
		}
		
		return false;
	}
}
