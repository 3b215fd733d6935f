/*
 * Sends requests to the monitoring servers and returns their replies. requestFeedback runs a GET
 * or POST on a background thread through doGet or doPost, both of which read the whole reply with
 * readResponse, and hands a JSONObject to the caller's Handler. zoneToHosts picks which pair of
 * store URLs to use, and sendToServer starts one TransmitThread per message.
 * getDefaultFileNamePrefixForTestMessage builds a timestamped name.
 */
package com.tm.util;

import android.os.Build;
import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.text.SimpleDateFormat;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public abstract class ServerHelper {
	
    private final static String HOST_PRIMARY = "http://store.example";
    private static final int PORT_PRIMARY = 19286;
	private static final String URL_PRIMARY = HOST_PRIMARY + ":" + PORT_PRIMARY + "/Monitor.Services/StoreMessage/";
    
    private static final String HOST_SECONDARY = "http://store.example";
    private static final int PORT_SECONDARY = 19287;
    private static final String URL_SECONDARY = HOST_SECONDARY + ":" + PORT_SECONDARY + "/Monitor.Services/StoreMessage/";
    
    // RT
    private static final int PORT_RT_PRIMARY = 19288;
    private static final String HOST_RT_PRIMARY = "http://rt.example";
	private static final String URL_RT_PRIMARY = HOST_RT_PRIMARY + ":" 
	      + PORT_RT_PRIMARY + "/Monitor.Services/StoreMessage/";
	
	/**
	 * Built from the secondary host and port, so its text is identical to URL_SECONDARY.
	 */
	private static final String URL_RT_SECONDARY = HOST_SECONDARY + ":" 
	      + PORT_SECONDARY + "/Monitor.Services/StoreMessage/";
	
	private static final int PORT_FEEDBACK = 443;
	private static final String HOST_FEEDBACK_A = "https://feedback-a.example";
	private static final String URL_FEEDBACK_A = HOST_FEEDBACK_A + ":" 
	      + PORT_FEEDBACK + "/Monitor.Services/Feedback/";

	private static final String HOST_FEEDBACK = "https://feedback.example";
	private static final String URL_FEEDBACK = HOST_FEEDBACK + ":" 
	      + PORT_FEEDBACK + "/Monitor.Services/Feedback/";
	  
	private final static String FEEDBACK_NAME = "/Monitor.Services/Feedback/";
    private final static String SERVICE_NAME = "/Monitor.Services/StoreMessage/";
    
    static final String URL_DEBUG = "http://store.example:19285/Monitor.Services/StoreMessage/";
    private static final String URL_PORT_DEBUG = "http://store.example:19285";
    
   
    
    private final static String TAG = "RO.ServerHelper";
    
    /**
     * Consecutive service IDs: 101, 102 and 103.
     */
    public final static int ID_SERVICE_POST_PLAIN = 101;
    public final static int ID_SERVICE_POST_PLAIN_IMMEDIATELY = ID_SERVICE_POST_PLAIN + 1;
    public final static int ID_SERVICE_POST_DEBUG = ID_SERVICE_POST_PLAIN_IMMEDIATELY + 1;
    
    static final String SERVICE_POST_PLAIN = "PostPlain";
    
    protected static final int  MAX_TRANSMISSION_ATTEMPTS = 3,
                                MAX_STORED_RETRY_MESSAGES = 30,
                                
                                MAX_RETRANSMISSIONS_PER_BUNCH_MOBILE = 5,
                                MAX_RETRANSMISSIONS_PER_BUNCH_WIFI = 20;
    
    // 30 days in milliseconds
    protected static final long MAX_STORAGE_TIME_RETRY_MESSAGES = 30L * 24L * 60L * 60L * 1000L;
    
    /**
     * The Handler always receives exactly one message whose what is done. It carries the parsed
     * reply, or an empty JSONObject when the reply is empty, when postOrGet is neither "GET" nor
     * "POST", or after any exception.
     */
    public static void requestFeedback(final String request, final String postOrGet, 
          final String method, final Handler handler, final int done) {
        Thread thread = new Thread(new Runnable() {
            public void run() {
              
              try {
                JSONObject json = new JSONObject();
                
                // GET goes to URL_FEEDBACK with the request appended to the URL, so the caller
                // must pass it already formatted as a URL suffix; POST switches to URL_FEEDBACK_A
                // and sends the request as the body.
                String strURL = URL_FEEDBACK + method;
                byte[] buffer = null;
                if ("GET".equals(postOrGet)) {
                  buffer = doGet(strURL, request);
                } else if ("POST".equals(postOrGet)) {
                  strURL = URL_FEEDBACK_A + method;
                  buffer = doPost(strURL, request);
                }
                
                if (buffer != null && buffer.length > 0) {
                  // the server returns JSON objects embedded as escaped strings
                  String strJson = new String(buffer);
                  // The three replacements unwrap a quoted object: "{\"a\":1}" becomes "{"a":1}"
                  // after the first, then {"a":1}" after the second, and finally {"a":1}.
                  strJson = strJson.replace("\\\"", "\"");
                  strJson = strJson.replace("\"{", "{");
                  strJson = strJson.replace("}\"", "}");
                  json = new JSONObject(strJson);
                }
                
                handler.obtainMessage(done, json).sendToTarget();
                
              }catch (Exception e) {
                handler.obtainMessage(done, new JSONObject()).sendToTarget();
              }
            }
          });
                      
          thread.start();
    }
    
    static byte[] doPost(String strURL, String request) throws IOException {
      URL url = new URL(strURL);
      // The cast requires an https URL; an http URL would yield a connection of another type and a
      // ClassCastException.
      HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
      conn.setDoInput(true);
      conn.setDoOutput(true);
      conn.setRequestMethod("POST");
      conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
      conn.setRequestProperty("Content-Length", String.valueOf(request.length()));
      conn.connect();
      
      OutputStream out = conn.getOutputStream();
      out.write(request.getBytes());
      out.flush();
      out.close();
      
      InputStream is = conn.getInputStream();
      return readResponse(is);
    }
    
    static byte[] doGet(String strURL, String request) throws IOException {
      URL url = new URL(strURL + request);
      HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
      conn.setDoInput(true);
      conn.setRequestMethod("GET");
      conn.connect();
      
      InputStream is = conn.getInputStream();
      return readResponse(is);
    }
    
    /**
     * Copies the stream into memory 4096 bytes at a time until read returns -1, so the whole reply
     * is held at once; an empty reply gives an empty array.
     */
    static byte[] readResponse(InputStream is) throws IOException {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      byte[] chunk = new byte[4096];
      int n;
      while ((n = is.read(chunk)) != -1) {
        bos.write(chunk, 0, n);
      }
      return bos.toByteArray();
    }
    
    /**
     * Zone 26200 always gets the RT pair. Every other zone gets the two store URLs, ordered by the
     * parity of the current millisecond count.
     */
    static String[] zoneToHosts(int zone) {
        String[] hosts = null;
        
        if (26200 == zone) {
          hosts = new String[] {URL_RT_PRIMARY, URL_RT_SECONDARY};
        } else {
          // alternate the order of the two servers at random
          long idx = System.currentTimeMillis() % 2;
          // Example: a clock reading ending in 4 is even, so the secondary URL comes first; one
          // ending in 7 puts the primary first.
          if (0 == idx) {
            hosts = new String[] {URL_SECONDARY, URL_PRIMARY};
          } else {
            hosts = new String[] {URL_PRIMARY, URL_SECONDARY};
          }
        }
        return hosts;
      }
    
	public static void sendToServer(String text, int service, int zone, int type) {
		// Same as the five-argument form with dbonly false.
		sendToServer(text, service, false, zone, type);
	}
	
	public static void sendToServer(String text, int service, boolean dbonly, int zone, int type){
		// Each call starts a new thread running a TransmitThread. Failures while creating or
		// starting it are logged and not passed to the caller.
		try {
			Thread thread = new Thread(new TransmitThread(text, service, dbonly, zone, type));
			thread.start();
		}
		catch (Exception e) {
			LOG.ee(TAG, "sendToServer: " +  e.toString());
		}
	}
	
	/**
	 * Returns the current time as year.month.day_hour.minute.second, prefixed by the device model
	 * and an underscore when requested; the format uses the default locale and time zone.
	 */
	public static String getDefaultFileNamePrefixForTestMessage(boolean _bStartWithHandsetModel)
	{
	    String res = "";
	    if(_bStartWithHandsetModel)
	    {
	        res += Build.MODEL + "_";
	    }
	    SimpleDateFormat df = new SimpleDateFormat("yyyy.MM.dd_HH.mm.ss");
	    res += df.format(System.currentTimeMillis());
	    
	    return res;
	}
};
