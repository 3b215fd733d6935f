/*
 * Shared constants for the speed test: integer message codes grouped by test, plus URLs, size
 * limits, timing values and error codes. Most groups put their DONE code on a round value, such as
 * ping 300, download 100 and video 700, with that group's other codes just above it. Error codes
 * run from 500 to 511. Fields of an interface are implicitly public static final, so any class
 * implementing it can use these names unqualified.
 */
package com.tm.speedtest;

public interface STConstants
{
	// Main
	int	ON_RESUME				= 21;
	int ENV_APPEND				= 24;
	int UPNP_QUERY				= 99;
	int PRE_TASK_DONE 			= 10;
	int PRE_TASK_UPDATE 		= 11;
	
	/**
	 * STDefaultWebClient posts WEB_LOAD_INIT with the page start time and WEB_LOAD_FINISHED with
	 * the end time. It then sends WEB_LOAD_DONE through sendEmptyMessageDelayed with 1000 ms.
	 */
	int WEB_LOAD_START			= 401;
	int WEB_LOAD_INIT			= 402;
	int WEB_LOAD_FINISHED		= 403;
	int WEB_LOAD_DONE 			= 400;
	
	// Ping
	int PING_START			= 301;
	int PING_INIT			= 302;
	int PING_RUNNING		= 303;
	int PING_FINISHED		= 304;
	int PING_DONE 			= 300;
	String PING_CMD			= "ping";
	String PING_PARAMS		= "-c 5";
	String PING_URL			= "www.google.com";
	/**
	 * PING_ARGS is built from the three constants above when the interface is initialized, so a
	 * change to any of them changes this array too.
	 */
	String[] PING_ARGS		= new String[] { PING_CMD, PING_PARAMS, PING_URL };
	
	// Http Ping
	int HTTP_PING_LOOP		= 5;
	int HTTP_PING_START		= 312;
	int HTTP_PING_INIT		= 311;
	int HTTP_PING_FINISHED	= 313;
	int HTTP_PING_DONE		= 310;
	String URL_HTTP_PING_NEW = "http://www.google.com/favicon.ico";
	
	// DownLink
	int	DL_SAMPLE_START			= 101;
	int	DL_SAMPLE_RECEIVED		= 102;
	int	DL_SAMPLE_FINISHED		= 103;
	int	DL_SAMPLE_API			= 104;
	int	DL_MULTI_RECEIVED		= 802;
	int	DL_MULTI_FINISHED		= 803;
	
	int DL_SAMPLE_DONE 			= 100;
	int DL_MULTI_DONE 			= 800;

	String URL_DL_PART_50_MEGABYTE	= "/testfolder/testvec_51200.bin";
	int DL_SAMPLE_CAPACITY			= 256;

	String URL_DL_PART_10_MEGABYTE	= "/testfolder/testvec_10240.bin";
	String URL_UL_PART				= "/testfolder/ds3jhgs7.php";

	int DOWNLINK_DURATION_MAX 		= 10000;
	int DOWNLINK_SAMPLE_INTERVAL 	= 100;
	int DOWNLINK_MAX_CHUNK_SIZE 	= 131072;
	
	
	// UpLink
	int	UL_SAMPLE_START			= 201;
	int	UL_SAMPLE_RECEIVED		= 202;
	int	UL_SAMPLE_FINISHED		= 203;
	int	UL_SAMPLE_API			= 204;

	int	UL_RESPONE_FIRST		= 205;
	int	UL_RESPONE_SECOND		= 206;

	int	UL_MULTI_RECEIVED		= 902;
	int	UL_MULTI_FINISHED		= 903;

	int UL_SAMPLE_DONE 			= 200;
	int UL_MULTI_DONE 			= 900;

	int UL_SAMPLE_CAPACITY			= 512;
	/**
	 * 2097152 is 2 * 1024 * 1024.
	 */
	int UPLINK_DATA_MAX_2MB			= 2097152;

	/**
	 * 10240 * 1024 gives 10485760, and 2560 * 10240 gives 26214400, which is 25 * 1048576.
	 */
	int UPLINK_DATA_MAX_10MB		= 10240 * 1024;
	int UPLINK_DATA_MAX_25MB		= 2560 * 10240;

	int UPLINK_CHUNK_SIZE 			= 1024;

	int UPLINK_SAMPLE_INTERVAL 		= 100;
	int UPLINK_MAX_CHUNK_SIZE 		= 614400;
	int UPLINK_MIN_CHUNK_SIZE 		= 12288;
	int UPLINK_DURATION_MAX 		= 10000;

	int UPLINK_RESPONSE_SIZE 		= 10;
	
	// Video
	int VIDEO_LOAD_START 			= 701;
	int VIDEO_LOAD_INIT 			= 702;
	int VIDEO_LOAD_FINISHED 		= 703;
	int VIDEO_LOAD_DONE 			= 700;
	int VIDEO_POLL 					= 704;
	int VIDEO_QUERY_STREAM 			= 705;
	int VIDEO_OBTAIN_STREAM 		= 706;

	String VIDEO_URL 					= "http://www.youtube.com/watch?v=ebK6obHRgSg";
	int VIDEO_TEST_TIMEOUT_START 	= 30000;
	int VIDEO_TEST_TIMEOUT 			= 60000;
	
	// Feedback
	int FEEDBACK_REQ_SENT 			= 600;
	int FEEDBACK_REQ_RECEIVED 		= 601;
	
	// Clock
	int CLOCK_UPDATE 				= 20;
	/**
	 * Filled by calling the static method initClockValues when the interface is initialized; the
	 * values descend from 54000 to 0.
	 */
	int[] CLOCK_VALUES 				= initClockValues();
	
	// Server Config
	int SERVER_CONFIG_TASK_DONE 	= 1000;
	int SERVER_CONFIG_TASK_UPDATE 	= 1001;

	// Tasks
	int TASK_TIME_GAP 				= 1000;
	int TASK_TIME_GAP_SHORT 		= 500;
	int TASKS_DONE 					= 1;

	int SAMPLE_PROGRESS_INTERVAL 	= 100;
	int AVG_SAMPLE_COUNT 			= 15;
	
	// Error Codes
	int ERROR_CANCEL_BY_USER 		= 500;
	int ERROR_BAD_URL 				= 501;
	int ERROR_CONNECTION_FAILED 	= 502;	
	int ERROR_BAD_INPUT_STREAM 		= 503;
	int ERROR_BAD_OUTPUT_STREAM 	= 504;
	int ERROR_TRANSMISSION_FAILED 	= 505;
	int ERROR_PING_FAILED 			= 506;
	/**
	 * STDefaultWebClient sends this code with the WebView error code converted to a string as the
	 * message object.
	 */
	int ERROR_WEB_LOAD 				= 507;
	int ERROR_OPEN_CONN_FAILED 		= 508;
	int ERROR_SET_REQUEST_FAILED 	= 509;
	int ERROR_ZIP_DEFLATE_FAILED 	= 510;
	int ERROR_GET_RES_CODE_FAILED 	= 511;



	/**
	 * A static method in an interface needs Java 8 or later. Each call returns a new array.
	 */
	static int[] initClockValues()
	{
		return new int[] { 54000, 18000, 6000, 2000, 1000, 500, 0 };
	}
}
