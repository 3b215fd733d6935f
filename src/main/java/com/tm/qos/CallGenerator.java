/*
 * Drives automated test calls: on a repeating wake-up alarm it dials a configured number through
 * the hidden ITelephony interface, answers rings from another configured number by broadcasting a
 * headset-hook key, and schedules a one-shot stop alarm that ends the call via TelecomManager. The
 * constructor and update() read the settings and pass the trigger to evaluateCallTrigger, which
 * registers Call_Receiver and arms or cancels the start alarm. Call_Receiver handles phone-state,
 * start and stop broadcasts, and checks the PhoneState listener's cached service and call state
 * before dialing. Each handled event is appended as one line to a call log whose file name carries
 * a timestamp.
 */
package com.tm.qos;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.RemoteException;
import android.telecom.TelecomManager;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import com.android.internal.telephony.ITelephony;
import com.tm.prefs.local.LocalPreferences;
import com.tm.util.ToolsApi;
import com.tm.util.ToolsApi2String;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CallGenerator { 
	
	private final String LogHeader = "Date; Event;";
	/**
	 * Used by the constructor, update() and the receiver to timestamp log lines; the shared
	 * logDate is reset to the current time before each format.
	 */
	private final SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
	private final Date logDate = new Date();
	
	private static final String TAG = "RO.CallGenerator";
	
	private static final String EXTRA_TOKEN = "com.tm.qos.Callgenerator.token";
	/**
	 * Random per process; the start and stop PendingIntents carry it, and isOwnIntent rejects any
	 * broadcast without the same value, so only intents built here trigger dialing or hanging up.
	 * Alarms left from an earlier process carry a different token and are ignored.
	 */
	private static final long CALL_TOKEN = new SecureRandom().nextLong();
	
	final Call_Receiver Call;
	private ITelephony i_tel;
	final PhoneState phoneStateListener;
	
	private PendingIntent startCallIntent;
	private PendingIntent stopCallIntent;
	
	IntentFilter filter_call;
	private String Logfile_name;
	
	public long HOLD_ACTIVE=0;
	private String INCOMING_NUMBER = "";
	private String OUTGOING_NUMBER = "";
	public long CALL_TRIGGER = 0;
	
	private Context ctx;
	
	public CallGenerator(Context _ctx){
		Call = new Call_Receiver();
		phoneStateListener = new PhoneState();
		
		ctx = _ctx;	
		
		filter_call = new IntentFilter( TelephonyManager.ACTION_PHONE_STATE_CHANGED );
		filter_call.addAction("com.tm.qos.Callgenerator.start");
		filter_call.addAction("com.tm.qos.Callgenerator.stop");
		
		Intent myIntent = new Intent("com.tm.qos.Callgenerator.start");
		myIntent.setPackage(ctx.getPackageName());
		myIntent.putExtra(EXTRA_TOKEN, CALL_TOKEN);
		// Request code 1 is shared with the stop intent, but the different actions keep the two
		// PendingIntents distinct; FLAG_UPDATE_CURRENT refreshes the token extra on an existing
		// one.
		startCallIntent = PendingIntent.getBroadcast(ctx, 1, myIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		Intent myIntent1 = new Intent("com.tm.qos.Callgenerator.stop");
		myIntent1.setPackage(ctx.getPackageName());
		myIntent1.putExtra(EXTRA_TOKEN, CALL_TOKEN);
		stopCallIntent = PendingIntent.getBroadcast(ctx, 1, myIntent1, PendingIntent.FLAG_UPDATE_CURRENT);
		
		// Settings are scaled by 1000 into the milliseconds AlarmManager uses; e.g. a duration of
		// 60 becomes 60000, so the stop alarm fires one minute after the call starts.
		HOLD_ACTIVE = LocalPreferences.getCallDuration()*1000;
		INCOMING_NUMBER = LocalPreferences.getCallNum_ingoing();
		OUTGOING_NUMBER = LocalPreferences.getCallNum_outgoing();		
		CALL_TRIGGER = LocalPreferences.getCallTrigger()*1000;	
		
		evaluateCallTrigger(CALL_TRIGGER);		
		
		TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
		// Keeps PhoneState's cached service and call state current; the start branch of
		// Call_Receiver reads both before dialing.
		tm.listen(phoneStateListener, PhoneStateListener.LISTEN_SERVICE_STATE | PhoneStateListener.LISTEN_CALL_STATE);

        // obtain the hidden ITelephony interface via reflection
        try {
            // Reflection on the runtime class of the manager. On any failure i_tel stays null and
            // dialing is skipped.
            Class c = Class.forName(tm.getClass().getName());
            // If the lookup or invoke throws, the exception is printed and i_tel stays null, so
            // the start branch skips dialing but still sets the stop alarm.
            Method m = c.getDeclaredMethod("getITelephony");
            m.setAccessible(true);
            i_tel = (ITelephony) m.invoke(tm);

        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }

		SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd_HHmm");
		// The name is the current minute formatted as yyyyMMdd_HHmm plus the __CallLog suffix;
		// update() rebuilds it, so entries after a settings change go to a new file unless they
		// fall in the same minute.
		Logfile_name = df.format(new Date()) +	"__CallLog";
	}
	
	/**
	 * Re-reads all settings, re-applies the trigger and logs the new configuration; the receiver
	 * reads these fields on each broadcast, so changes take effect on the next event.
	 */
	public void update(){
		CALL_TRIGGER = LocalPreferences.getCallTrigger()*1000;	
		HOLD_ACTIVE = LocalPreferences.getCallDuration()*1000;		
		INCOMING_NUMBER = LocalPreferences.getCallNum_ingoing();
		OUTGOING_NUMBER = LocalPreferences.getCallNum_outgoing();
		
		evaluateCallTrigger(CALL_TRIGGER);
		
		logDate.setTime(System.currentTimeMillis());
		String str = df.format(logDate);
		str += "; Set CallGenerator";
		str +="  Trigger:" + CALL_TRIGGER + " [sec] ";
		str +="  Hold Active: "+ HOLD_ACTIVE +"[sec]";
		str +="  Incoming Number: "+ INCOMING_NUMBER;
		str +="  Outgoing Number: "+ OUTGOING_NUMBER;
		
		SimpleDateFormat df2 = new SimpleDateFormat("yyyyMMdd_HHmm");
		Logfile_name = df2.format(new Date()) +	"__CallLog";
		
		ToolsApi.appendLog(Logfile_name, str, LogHeader, "call_logs");
	}
	
	/**
	 * hasExtra is checked first so an intent without the extra cannot match through the default 0.
	 */
	private static boolean isOwnIntent(Intent intent) {
		return intent.hasExtra(EXTRA_TOKEN) && intent.getLongExtra(EXTRA_TOKEN, 0L) == CALL_TOKEN;
	}
	
	/**
	 * Negative stops the generator by unregistering the receiver and cancelling the start alarm;
	 * zero keeps the receiver, so auto-answer and stop still work, but schedules no outgoing
	 * calls; positive also sets a repeating wake-up alarm first due in 10 s, e.g. a trigger of
	 * 300000 ms dials at +10 s, +310 s, +610 s.
	 */
	private void evaluateCallTrigger(long _callTrigger){
		AlarmManager alarmManager = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);
		
		if (_callTrigger < 0) {
			try {
				// Unregistering a receiver that is not registered throws IllegalArgumentException,
				// which is ignored so applying a negative trigger twice does not fail.
				ctx.unregisterReceiver(Call);
			}
			catch (IllegalArgumentException e) {}            
	    	alarmManager.cancel(startCallIntent);
		} else if (_callTrigger == 0) {
			// register the Call-Receiver without WakeUp capability 
			try {
				ctx.registerReceiver(Call, filter_call);
			}
			catch (IllegalArgumentException e) {}
	    	alarmManager.cancel(startCallIntent);
		} else if (_callTrigger > 0) {
			// register the Call-Receiver without WakeUp capability 
			try {
				ctx.registerReceiver(Call, filter_call);
			}
			catch (IllegalArgumentException e) {}
	    	alarmManager.cancel(startCallIntent);
	    	
	    	alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()+10*1000, _callTrigger, startCallIntent);
		}
	}
	
	/**
	 * BroadcastReceiver for Intents Action "Callgenerator.stop" / "Callgenerator.start"
	 */
	final class Call_Receiver extends BroadcastReceiver {		
        @Override 
        public void onReceive(Context context, Intent intent) {
        	String log = null;
        	logDate.setTime(System.currentTimeMillis());   
        	
        	// Auto-answer path: only a ringing call whose number equals INCOMING_NUMBER is picked
        	// up; a null incoming number never matches.
        	if (intent.getAction().equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)){
        		String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        		
        		if (state.equals(TelephonyManager.EXTRA_STATE_RINGING)){
        			String receiveNumber  = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
        			if (receiveNumber != null && receiveNumber.equals(INCOMING_NUMBER)){   
                    	// Answers by sending a headset-hook key-up as an ordered media-button
                    	// broadcast, then arms the same stop alarm used for outgoing calls, so the
                    	// answered call is held for HOLD_ACTIVE ms.
                    	Intent answer = new Intent(Intent.ACTION_MEDIA_BUTTON);
                    	answer.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK));
                    	ctx.sendOrderedBroadcast(answer, null);
            			AlarmManager alarmManager  = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);
						alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + HOLD_ACTIVE, stopCallIntent);
        				log = df.format(logDate) +"; Accepted incoming call: "+ receiveNumber;
        			}
        		}
        	}
        	
        	// Outgoing path: dials only when the cached service state is in service and no call is
        	// active; otherwise it only logs both states as text.
        	if (intent.getAction().equals("com.tm.qos.Callgenerator.start") && isOwnIntent(intent)){ 
        		if ((phoneStateListener.servicestate.getState() == ServiceState.STATE_IN_SERVICE) &&
        			(phoneStateListener.callstate == TelephonyManager.CALL_STATE_IDLE)) {
	        		try {
	        			if(i_tel!=null) {
	        				i_tel.call(ctx.getPackageName(), OUTGOING_NUMBER);
	        			}
	        		} catch (RemoteException e) { e.printStackTrace(); }
	    			
	    			AlarmManager alarmManager  = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);
	    			// Set even when i_tel is null or the dial throws, so a stop event follows
	    			// every start that passes the state check.
	    			alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + HOLD_ACTIVE, stopCallIntent);
	    			
	    			log = df.format(logDate)+";Started outgoing call: "+ OUTGOING_NUMBER + " for "+ HOLD_ACTIVE/1000 +" sec";
        		}
        		else {
        			log = ("Could not start outgoing call: "+ OUTGOING_NUMBER);
        			log +="   ServiceState: "+ ToolsApi2String.ServiceState2String(phoneStateListener.servicestate.getState());
        			log +="   CallState: "+ ToolsApi2String.CallState2String(phoneStateListener.callstate);
        			log = df.format(logDate)+";"+ log;
        		}
        	}
        	// Ends the current call via TelecomManager; a SecurityException is printed and the
        	// Ended call line is still logged.
        	if (intent.getAction().equals("com.tm.qos.Callgenerator.stop") && isOwnIntent(intent)){
        		try {
        			TelecomManager telecom = (TelecomManager) ctx.getSystemService(Context.TELECOM_SERVICE);
        			if(telecom!=null) {
        				telecom.endCall();	
        			}
				} catch (SecurityException e) { e.printStackTrace(); }    	
				log = df.format(logDate)+";Ended call";
        	}
        	
			// A broadcast that matched no branch leaves log null and writes nothing.
			if (log != null) ToolsApi.appendLog(Logfile_name, log, LogHeader, "call_logs");
        }
	};

	final class PhoneState extends PhoneStateListener{
		/**
		 * Written by the telephony callbacks and read by Call_Receiver; servicestate stays null
		 * until the first onServiceStateChanged call.
		 */
		int callstate;
		ServiceState servicestate;
		@Override
		public void onServiceStateChanged(ServiceState _serviceState) {
			servicestate = _serviceState;
		}
		@Override
		public void onCallStateChanged(int _callstate, String incomingNumber) {
			callstate = _callstate;
		}
	};
}
