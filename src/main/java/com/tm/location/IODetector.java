/*
 * Measures, over one fixed window, how much the device moves and how much light and proximity it
 * sees, and reports the totals as a text record. startDetection posts a start message to this
 * object's own Handler; handleMessage then resets the accumulators, registers for the default
 * gyroscope, light, proximity and accelerometer sensors, and schedules a stop message carrying the
 * same receiver name. Sensor callbacks update shared fields, with each accepted accelerometer
 * sample acting as the clock that adds time-weighted values for all sensors. On stop the sensors
 * are unregistered and the built record is sent to the Handler registered under that name.
 */
package com.tm.location;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import com.tm.monitoring.TMCoreMediator;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Detects if the device has changed from inside to outside or vice versa.  
 *
 */
public class IODetector implements  SensorEventListener, Handler.Callback{
	
	//basic message types
	private static final int START_DETECTION=1;   //starts the detection and shedules the stop of the detection
	private static final int STOP_DETECTION=2;    //stops the detection and calculates the results.
	
	//Some data for debugging
	public static final String TAG = "IODetector";

	//parameters for the detection
	private static final long AQUISITION_TIME_MS=10000;   //Measurement time one aquisition
	/**
	 * Also passed to registerListener as 200 * 1000 = 200000 microseconds, the requested sampling
	 * period.
	 */
	private static final int MIN_SAMPLE_INTERVAL_MS=200;   //down to this resolution sensor data are logged.
	
	private Context mctx;
	private Handler mhandler;

	/**
	 * Keyed by receiver name; written and removed together with messagesID, which holds the
	 * Message.what code to use for that receiver.
	 */
	ConcurrentHashMap<String, Handler> mlistener;  //list of all listeners
	ConcurrentHashMap<String, Integer> messagesID;
	
	//variables to track the accumulated measurements
	private int timeaccu;
	
	private long lastTrigger_light; //Timestamp of the last trigger message from a sensor
	private int value_light;        //current value of the sensor 
	private int timeaccu_light;     //Accumulated time
	private int accu_light;         //Accumulated light
	private int triggercount_light; //Number of sensor activations 
	
	/**
	 * Latest proximity reading; START_DETECTION sets it to the sensor's maximum range so the light
	 * level counts until a first proximity event arrives.
	 */
	private int proximity_value;
	private int proximity_max_value;
	private int accu_proximity;
	private int triggercount_proximity; 
	
	private long lastTrigger_gyroscope;
	private int[] value_gyroscope=new int[3];
	private int accu_gyroscope;
	private int triggercount_gyroscope;
	
	private long lastTrigger_accelerometer;
	private int[] value_accelerometer=new int[3];
	private float[] value_accelerometer_old=new float[3];
	private int accu_accelerometer;
	private int triggercount_accelerometer;
	
	/**
	 * Holds the start timestamp during detection and is overwritten with the elapsed milliseconds
	 * on stop.
	 */
	private long global_timer;
	
	/**
	 * The Handler is built on the calling thread's Looper, so start and stop messages are handled
	 * on that thread.
	 */
	public IODetector(Context _ctx){
		mctx=_ctx;
		mhandler=new Handler(this);
		mlistener=new ConcurrentHashMap<String, Handler>();  
		messagesID=new ConcurrentHashMap<String,Integer>();
	}
	
	
	/**
	 * A second call with the same name replaces both the Handler and the callback code.
	 */
	public void addListener(String _name, Handler _handler, int _callbackmessage){
		if (_name==null||_handler==null) return;
		mlistener.put(_name, _handler);
		messagesID.put(_name, _callbackmessage);
	}
	
	public void unregisterListener(String _name){
		if (_name==null) return;
		mlistener.remove(_name);
		messagesID.remove(_name);
	}
	
	/**
	 * The name travels in msg.obj to the stop message, where it selects which listener gets the
	 * result; an unknown name means the result is dropped.
	 */
	public void startDetection(String name){
		Message msg=mhandler.obtainMessage(START_DETECTION);
		msg.obj=name;
		mhandler.sendMessage(msg);
	}
	
	/**
	 * Setting the lastTrigger fields to now means the first sample of each rate-limited sensor is
	 * accepted only after more than 200 ms have passed.
	 */
	private void init(){
		timeaccu=0;
		lastTrigger_light=SystemClock.elapsedRealtime();
		value_light=0;
		timeaccu_light=0;
		accu_light=0;
		triggercount_light=0;
		
		proximity_value=0;
		accu_proximity=0;
		triggercount_proximity=0;
		
		lastTrigger_gyroscope=SystemClock.elapsedRealtime();
		value_gyroscope[0]=0;
		value_gyroscope[1]=0;
		value_gyroscope[2]=0;
		accu_gyroscope=0;
		triggercount_gyroscope=0;
		
		lastTrigger_accelerometer=SystemClock.elapsedRealtime();
		value_accelerometer[0]=0;
		value_accelerometer[1]=0;
		value_accelerometer[2]=0;
		value_accelerometer_old[0]=0;
		value_accelerometer_old[1]=0;
		value_accelerometer_old[2]=0;
		accu_accelerometer=0;
		triggercount_accelerometer=0;
	}
	

	/**
	 * Accelerometer samples more than 200 ms apart drive all accumulation; light and gyroscope
	 * events only store their latest values, and proximity events are stored without any rate
	 * limit.
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {
		try{
		long trigger=SystemClock.elapsedRealtime();
		
		if (event.sensor.getType()==Sensor.TYPE_ACCELEROMETER && (trigger-lastTrigger_accelerometer)>MIN_SAMPLE_INTERVAL_MS){
			int delta=(int)(trigger-lastTrigger_accelerometer);
			timeaccu+=(int)(trigger-lastTrigger_accelerometer);
			
			// On the first sample the old values equal the new ones, so the first movement
			// contribution is zero.
			if (triggercount_accelerometer==0) System.arraycopy(event.values, 0, value_accelerometer_old, 0, 3);
			value_accelerometer[0]=(int) (event.values[0]-value_accelerometer_old[0]);
			value_accelerometer[1]=(int) (event.values[1]-value_accelerometer_old[1]);
			value_accelerometer[2]=(int) (event.values[2]-value_accelerometer_old[2]);
			// Squared change between consecutive samples, truncated to int per axis, weighted by
			// elapsed time; for example a change of (1,2,0) over 250 ms adds (1+4)*250 = 1250,
			// while a change of 0.9 on an axis counts as 0.
			accu_accelerometer+=(value_accelerometer[0]*value_accelerometer[0]+value_accelerometer[1]*value_accelerometer[1]+value_accelerometer[2]*value_accelerometer[2])*delta;
			
			//We also use this sample to update the other sensors
			accu_gyroscope+=(value_gyroscope[0]*value_gyroscope[0]+value_gyroscope[1]*value_gyroscope[1]+value_gyroscope[2]*value_gyroscope[2])*delta;
			// Proximity is weighted by time the same way, using whichever proximity value was last
			// reported.
			accu_proximity+=(proximity_value)*delta;
			int normalizedlightlevel=0;
			//see if the proximity sensor is active if not normalize the light level
			if (proximity_max_value>0){
				// Integer division: it is 1 only when the reading is at least the maximum range
				// (uncovered), otherwise 0, so light and its time are counted only while
				// uncovered.
				normalizedlightlevel=proximity_value/proximity_max_value;
			}
			
			accu_light+=(value_light)*delta*normalizedlightlevel;
			if (normalizedlightlevel>0){
				timeaccu_light+=delta;
			}
			lastTrigger_accelerometer=trigger;
			
			value_accelerometer_old[0]=event.values[0];
			value_accelerometer_old[1]=event.values[1];
			value_accelerometer_old[2]=event.values[2];
			triggercount_accelerometer++;
			return;
		}
		
		// lastTrigger_light is set only by init, so after the first 200 ms every light event is
		// accepted.
		if (event.sensor.getType()==Sensor.TYPE_LIGHT && (trigger-lastTrigger_light)>MIN_SAMPLE_INTERVAL_MS){
			value_light=(int) event.values[0];
			triggercount_light++;
			return;
		}
		
		if (event.sensor.getType()==Sensor.TYPE_PROXIMITY){
			proximity_value=(int) (event.values[0]);
			triggercount_proximity++;
		}else{
		
		
		if (event.sensor.getType()==Sensor.TYPE_GYROSCOPE && (trigger-lastTrigger_gyroscope)>MIN_SAMPLE_INTERVAL_MS){
			// Scaling by 10 before truncating keeps one decimal of angular rate; 0.37 becomes 3.
			value_gyroscope[0]=(int) (10*event.values[0]);
			value_gyroscope[1]=(int) (10*event.values[1]);
			value_gyroscope[2]=(int) (10*event.values[2]);
			triggercount_gyroscope++;
			lastTrigger_gyroscope=trigger;
		}
		}
		} catch (ArithmeticException ex){
			// Exceptions are reported to the mediator instead of escaping the sensor callback.
			TMCoreMediator.getInstance().onException(ex);
		}
		catch (Exception ex){
			TMCoreMediator.getInstance().onException(ex);
		}
	}
	


	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		
	}

	/**
	 * Produces io{v{1}dur{ms}...} with one section per present default sensor in the form
	 * accumulated#time#count#maxRange#resolution#name; the light section uses its own uncovered
	 * time instead of the total time.
	 */
	private StringBuilder buildMessage(){
		StringBuilder message=new StringBuilder();
		
		  // Locale.US fixes '.' as the decimal separator, and the pattern keeps at most three
		  // decimals, so 19.6133 prints as 19.613.
		  DecimalFormat decf = (DecimalFormat) NumberFormat.getInstance(Locale.US);
		  decf.applyPattern("##.###");


		message.append("io{");
		message.append("v{1}");
		message.append("dur{"+global_timer+"}");
		
		SensorManager senman=(SensorManager)mctx.getSystemService(Context.SENSOR_SERVICE);

	    Sensor sensor=senman.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
	    if (sensor!=null){
	    	 message.append("gy{"+accu_gyroscope+"#"+timeaccu+"#"+triggercount_gyroscope+"#"+decf.format(sensor.getMaximumRange())+"#"+decf.format(sensor.getResolution())+"#"+sensor.getName()+"}");
	    }
	    
	    sensor=senman.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
	    if (sensor!=null){
	    	  message.append("ac{"+accu_accelerometer+"#"+timeaccu+"#"+triggercount_accelerometer+"#"+decf.format(sensor.getMaximumRange())+"#"+decf.format(sensor.getResolution())+"#"+sensor.getName()+"}");
	    }
	    
	    sensor=senman.getDefaultSensor(Sensor.TYPE_PROXIMITY);
	    if (sensor!=null){
	    	 message.append("pr{"+accu_proximity+"#"+timeaccu+"#"+triggercount_proximity+"#"+decf.format(sensor.getMaximumRange())+"#"+decf.format(sensor.getResolution())+"#"+sensor.getName()+"}");
	    }
	    
	    sensor=senman.getDefaultSensor(Sensor.TYPE_LIGHT);
	    if (sensor!=null){
	    	 message.append("li{"+accu_light+"#"+timeaccu_light+"#"+triggercount_light+"#"+decf.format(sensor.getMaximumRange())+"#"+decf.format(sensor.getResolution())+"#"+sensor.getName()+"}");
	    }
	    
		message.append("}");
		
		return message;
	}
	
	
	/**
	 * Returning false lets the Handler run its own handleMessage afterwards, which does nothing
	 * here because the Handler is created with this callback only.
	 */
	@Override
	public boolean handleMessage(Message msg) {
	    SensorManager senman=(SensorManager)mctx.getSystemService(Context.SENSOR_SERVICE);

		switch (msg.what){
		//start of the detection
		case START_DETECTION:
			init();
			global_timer=SystemClock.elapsedRealtime();
		    Sensor sensor=senman.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
		    if (sensor!=null){
		    	senman.registerListener(this, sensor, MIN_SAMPLE_INTERVAL_MS*1000);
		    }
		    
		    sensor=senman.getDefaultSensor(Sensor.TYPE_LIGHT);
		    if (sensor!=null){
		    	senman.registerListener(this, sensor, MIN_SAMPLE_INTERVAL_MS*1000);
		    }
		    
		    sensor=senman.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		    if (sensor!=null){
		    	senman.registerListener(this, sensor, MIN_SAMPLE_INTERVAL_MS*1000);
		    	// The maximum range is stored as an int, so a range below 1 becomes 0 and disables
		    	// the light weighting.
		    	proximity_value=(int) sensor.getMaximumRange();
		    	proximity_max_value=(int) sensor.getMaximumRange();
		    }
		    
		    sensor=senman.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		    if (sensor!=null){
		    	senman.registerListener(this, sensor, MIN_SAMPLE_INTERVAL_MS*1000);
		    }
		    // The stop message is the only thing that unregisters the sensors, so every start must
		    // be paired with this delayed stop.
		    Message newmsg=mhandler.obtainMessage(STOP_DETECTION);
			newmsg.obj=msg.obj;
			mhandler.sendMessageDelayed(newmsg, AQUISITION_TIME_MS);
			
			break;
			//Stop the detection and build the message...
		case STOP_DETECTION:
			// Turns the start timestamp into elapsed milliseconds before buildMessage reads it.
			global_timer=SystemClock.elapsedRealtime()-global_timer;
			senman.unregisterListener(this);
			StringBuilder res=buildMessage();
			String receiver=(String)msg.obj;
			Handler handler=mlistener.get(receiver);
			if (handler!=null){
				// The callback code is read under the same name as the Handler, because
				// addListener stores both together.
				Message newmsg2=handler.obtainMessage(messagesID.get(receiver));
				newmsg2.obj=res;
				handler.sendMessage(newmsg2);
			}
				
			break;
		}
		return false;
	}

}
