/*
 * An Android Handler built with a Service, which it keeps in a final field, and which declares
 * message codes, a broadcast action and string keys. handleMessage has an empty body, so any
 * message delivered to it is consumed with no effect.
 */
package com.tm.monitoring;

import android.app.Service;
import android.os.Handler;
import android.os.Message;

public class TMDebugHandler extends Handler
{
	public static final int MSG_TRAFFIC_DAY_TEST = 4;
	
	public static final int MSG_SAY_HELLO = 1;
	public static final int MSG_BIND_TESTER = 2;
	
	public static final String DEBUG_BROADCAST = "com.tm.test.DEBUG";
	
	public static final String APP_NAME = "APP_NAME";
	public static final String WIFI_RX = "WIFI_RX";
	public static final String WIFI_TX = "WIFI_TX";
	public static final String MOBILE_RX = "MOBILE_RX";
	public static final String MOBILE_TX = "MOBILE_TX";
	
	private final Service mservice;
	
	public TMDebugHandler(Service _service)
	{
		super();
		this.mservice = _service;
	}

@Override
public void handleMessage(Message msg)
{
}

}
