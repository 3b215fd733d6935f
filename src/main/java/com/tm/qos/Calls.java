package com.tm.qos;

import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.CallLog;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.tm.android.AndroidRE;
import com.tm.android.ITelephonyManager;
import com.tm.android.ITrafficStats;
import com.tm.location.IODetector;
import com.tm.location.LocTrafficMediator;
import com.tm.location.LocationTrace;
import com.tm.monitoring.TMCoreMediator;
import com.tm.monitoring.TMMessage;
import com.tm.monitoring.TMMonitor;
import com.tm.signal.SignalStrengthHistogram;
import com.tm.util.CellLocationContainer;
import com.tm.util.IClock;
import com.tm.util.LOG;
import com.tm.util.MessageWriter;
import com.tm.util.Tools;
import com.tm.wifi.Wifi;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Call listener. Tracks call setup and handovers.
 *
 */
public class Calls extends PhoneStateListener implements Handler.Callback, TMMessage, CallLocation {
	private interface MSG {
		final int MSG_CALL_ENDED = 1;
		final int MSG_DUMP_RIL = 2;
		final int MSG_IO_DETECTION_ENDED = 3;
		final int MSG_END_CELL_LOCATION_TRACE = 4;
	}
	/**
	 * NOCELL means the call has ended and no post-call cell has been recorded yet; CELL means one
	 * has.
	 */
	public enum State {INCOMING_CALL,
		OUTGOING_CALL,
		POST_PROCESSING_NOCELL,
		POST_PROCESSING_CELL,
		IDLE}

	private static final String TAG = "Call";
	private static final int MESSAGE_SIZE = 20000;
	private static final int CSFB_TRACE_MS = 15000;
	private int mCallState = TelephonyManager.CALL_STATE_IDLE;
	private long mCall_startReal;
	private long mCall_ringReal;
	private Call_Entry mCurrentCall;
	private final ArrayList<Call_Entry> tickets = new ArrayList<Call_Entry>(10);
	private final StringBuilder buffer = new StringBuilder(64);
	private final Date temp_time = new Date();
	private SignalStrength mSignal = null;
	private int mtimeSignal = 0;
	final Handler handler;
	private final SignalStrengthHistogram mSignalHisto;

	private int mLastServiceState;
	private final LocationTrace mLocation;
	private final Wifi mWifi;
	private State state;
	LocTrafficMediator mediator;
	private boolean tmplus;
	private long txBytes;
	private long rxBytes;
	private boolean mrab;
	private final String header;

	/*
	 * Counters for unmapped data from the radio log
	 */
	private int mDisconnectCause_unmapped = 0;
	private int mCallFailCause_unmapped = 0;
	private int mConnectTime_unmapped = 0;
	private final IClock mClock;
	protected final ITelephonyManager mTManager;
	private final ITrafficStats mTStats;

	/**
	 * Create a new call listener
	 *
	 */
	public Calls(final LocationTrace _location, final SignalStrengthHistogram _signal,
                 final Wifi _wifi, final IODetector _detector) {
		mTManager = AndroidRE.getTelephonyManager();
		mClock = AndroidRE.getClock();
		mTStats = AndroidRE.getTrafficStats();
		mLocation = _location;
		mSignalHisto = _signal;
		mWifi = _wifi;
		handler = new Handler(this);
		mrab = false;
		header = "v" + "{8}" ; //version(short)

		tmplus=TMCoreMediator.getTMConfiguration().isTMPlus();
		state = State.IDLE;
	}

	/**
	 *  Update call status
	 */
	public void onCallStateChanged(final int _state) {
		if (_state == TelephonyManager.CALL_STATE_OFFHOOK) {
			state = State.OUTGOING_CALL;

			mCallState = _state;
			mrab = false;
			mCall_startReal = mClock.elapsedRealtime();
			// While a call lasts, the radio log is also read 60 s after OFFHOOK, for the plus
			// configuration only.
			handler.sendEmptyMessageDelayed(MSG.MSG_DUMP_RIL, 60000);

			final CellLocationContainer cell = new CellLocationContainer();
			cell.setCellLocation(mTManager.getCellLocation());
            boolean bRoaming = false;
			mediator = TMCoreMediator.getInstance().getLocTrafficMediator();
			if(mediator != null)
			{
				LOG.dd(TAG, "LocTrafficMediator.getState(): "+ mediator.getState());
                // Only mediator state 3 is taken as roaming.
                if(mediator.getState() == 3)
                    bRoaming = true;
			}
			/*
			 * Create a new call entry
			 */
			mCurrentCall = new Call_Entry
                    (cell, mTManager.getNetworkOperator(), bRoaming,
					null, 0, mTManager.getNetworkType(), 1);
			if(mediator!=null){
				mCurrentCall.mLastLocationState=mediator.getState();
			}

			/*
			 * Append signal strength
			 */
			final SignalStrength signal = mSignalHisto.getLastSignalStrength();
			if(signal!=null){
				temp_time.setTime(mSignalHisto.getLastSnapshotTime());
				MessageWriter.appendSignalStrength(buffer, "SIs", signal,temp_time);
				mCurrentCall.mSignal_start = buffer.toString();
				buffer.delete(0, buffer.length());
			}

			/*
			 * Get time stamp
			 */
			mCurrentCall.mTimestamp_OFFHOOK = mClock.currentTimeMillis();

			/*
			 * Wifi state at call start
			 */
			mCurrentCall.wifi_scan_start = mWifi.getWifi();

			/*
			 * Start data volume if no incoming call
			 * was ringing before.
			 */
			if(mCall_ringReal == 0){
				/*
				 * For incoming calls rxBytes/txBytes
				 * were already initialized in the RINGING
				 * state.
				 */
				rxBytes = mTStats.getMobileRxBytes();
				txBytes = mTStats.getMobileTxBytes();
			}

			/*
			 * Set RIL connect time. This is a default in case
			 * that the RIL connect time could not be retrieved.
			 */
			mCurrentCall.mTimestamp_RILCONNECT = mCurrentCall.mTimestamp_OFFHOOK;

			/*
			 * Register signal strength listener
			 */
			mTManager.listen(this, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);

			mLocation.callStart();
		} else if ((_state == TelephonyManager.CALL_STATE_IDLE) && (mCallState == TelephonyManager.CALL_STATE_OFFHOOK)) {
			// From here until MSG_END_CELL_LOCATION_TRACE, cell changes are still attached to this
			// call.
			state = State.POST_PROCESSING_NOCELL;

			mCallState = _state;
			// The long difference is cast to int before the division, so the result is whole
			// seconds, truncated: 65400 ms gives 65.
			mCurrentCall.mDuration_int = (int)(mClock.elapsedRealtime() - mCall_startReal) / 1000;

			/*
			 * Grab timestamp
			 */
			mCurrentCall.mTimestamp_HANGUP = mClock.currentTimeMillis();

			/*
			 * If ringing state was recorded prior to this then
			 * this is an incoming call
			 */
			if (mCall_ringReal > 0) {
				mCurrentCall.mType = 1;
				// This is the ring time in whole seconds: ringing at 10000 and OFFHOOK at 17500
				// gives 7.
				mCurrentCall.mRingDuration = (int)(mCall_startReal - mCall_ringReal) / 1000;
			} else {
				mCurrentCall.mType = 2;
			}
			// This is cleared so the next OFFHOOK is treated as outgoing unless RINGING is seen
			// again first.
			mCall_ringReal = 0;

			/*
			 * Append signal strength
			 */
			if(mSignal!=null){
				// The end signal time is rebuilt from the wall-clock OFFHOOK time plus the seconds
				// since call start at the last signal update. For example, mtimeSignal 42 gives
				// mTimestamp_OFFHOOK + 42000.
				temp_time.setTime(mCurrentCall.mTimestamp_OFFHOOK + mtimeSignal*1000);
				MessageWriter.appendSignalStrength(buffer, "SIe", mSignal,temp_time);
				mCurrentCall.mSignal_end = buffer.toString();
				buffer.delete(0, buffer.length());
			}

			/*
			 * Wifi state at call end
			 */
			mCurrentCall.wifi_scan_end = mWifi.getWifi();
			mCurrentCall.wifiState = mWifi.getWifiState();

			/*
			 * Store call ticket and unregister listener
			 */
			tickets.add(mCurrentCall);
			mTManager.listen(this, PhoneStateListener.LISTEN_NONE);

			mLocation.callEnd();

			// These steps run in order. After 5 s the RIL log and call log are read. After a
			// further 500 ms the tickets are stored. After 15 s the post-call cell trace ends.
			handler.sendEmptyMessageDelayed(MSG.MSG_CALL_ENDED, 5000);

			handler.sendEmptyMessageDelayed(MSG.MSG_END_CELL_LOCATION_TRACE, CSFB_TRACE_MS);

			if(mrab){
				// Bit 0x1000 marks a call with data activity. The mobile byte counts are taken
				// only for such calls. The counters are then rebased so the post-call volume
				// starts at hangup.
				mCurrentCall.mType|=0x1000;
				mCurrentCall.rxBytes=(int)(mTStats.getMobileRxBytes() - rxBytes);
				mCurrentCall.txBytes =(int)(mTStats.getMobileTxBytes()- txBytes);
				rxBytes = mTStats.getMobileRxBytes();
				txBytes = mTStats.getMobileTxBytes();

                LOG.dd(TAG, "            no data during call M-RAB == false ");
                mrab = false;
				mCurrentCall.mlastServiceState = mLastServiceState;
			}

		} else if ((_state == TelephonyManager.CALL_STATE_RINGING) && (mCallState == TelephonyManager.CALL_STATE_IDLE)) {
			state = State.INCOMING_CALL;

			mCall_ringReal = mClock.elapsedRealtime();
			/*
			 * Start reading the data volumes already from here.
			 * Because we do not know yet if the user answers
			 * or declines the call we cannot start in the OFFHOOK
			 * state.
			 */
			rxBytes = mTStats.getMobileRxBytes();
			txBytes = mTStats.getMobileTxBytes();
		} else if (_state == TelephonyManager.CALL_STATE_IDLE) {
			state = State.IDLE;

			/*
			 * Reset state variables
			 */
			mCallState = 0;
			mCall_ringReal = 0;
			rxBytes = 0;
			txBytes = 0;
			/*
			 * Unregister listener and end location trace
			 */
			mTManager.listen(this, PhoneStateListener.LISTEN_NONE);
			mLocation.callEnd();
		}
	}

	public void onServiceStateChanged(final int _serviceState) {
		mLastServiceState=_serviceState;
	}

	/**
	 * Cell location change during call
	 */
	public void onCellLocationChanged(final CellLocation location, final String networkOperator, final boolean isRoaming) {

		if ((mCallState == TelephonyManager.CALL_STATE_OFFHOOK || state == State.POST_PROCESSING_NOCELL || state == State.POST_PROCESSING_CELL) && mCurrentCall!=null) {
			final CellLocationContainer cell = new CellLocationContainer();
			cell.setCellLocation(location);
			// This is the time since OFFHOOK in whole seconds. After hangup it keeps counting past
			// the call duration.
			final int time_diff = (int)((mClock.elapsedRealtime() - mCall_startReal) / 1000);

			MessageWriter.appendSignalStrength2(buffer, mSignal, mtimeSignal);

			/*
			 * After the first cell recorded past the call end,
			 * further cells replace the last one
			 */
			if(state == State.POST_PROCESSING_CELL){
				mCurrentCall.replaceLast(cell, networkOperator, isRoaming,
                        buffer.toString(), time_diff, mTManager.getNetworkType(),
                        2);
			}
			else if(state == State.POST_PROCESSING_NOCELL){
				mCurrentCall.addHandover(cell, networkOperator, isRoaming,
                        buffer.toString(), time_diff, mTManager.getNetworkType(),
                        2);
			}else{
				mCurrentCall.addHandover(cell, networkOperator, isRoaming,
                        buffer.toString(), time_diff, mTManager.getNetworkType(),
                        1);
			}

			buffer.delete(0, buffer.length());

			/*
			 * Update state
			 */
			if(state == State.POST_PROCESSING_NOCELL){
                state = State.POST_PROCESSING_CELL;
            }
		}
	}

	@Override
	public void onDataActivity(final int direction) {
		// Data seen while ringing or off hook marks the call as having data activity. It is
		// cleared again at hangup.
		if((mCallState == TelephonyManager.CALL_STATE_OFFHOOK ||
                mCallState == TelephonyManager.CALL_STATE_RINGING) &&
                (direction == TelephonyManager.DATA_ACTIVITY_IN
		|| direction == TelephonyManager.DATA_ACTIVITY_OUT ||
                direction == TelephonyManager.DATA_ACTIVITY_INOUT)){
			mrab=true;
		}
	}

	@Override
	public void onSignalStrengthsChanged(final SignalStrength _signalStrength) {
	    mSignal = _signalStrength;
	    // This is stored as seconds since OFFHOOK so the end signal time can be rebuilt at hangup.
	    mtimeSignal= (int)((mClock.elapsedRealtime() - mCall_startReal) / 1000L);
	}

	/**
	 * Prints a call log entry
	 * @param _entry
	 */
	private void dump_LOG(final Call_Entry _entry){
		final SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		LOG.dd(TAG, "Call  Time: " + df.format(new Date(_entry.mTimestamp_OFFHOOK)) + " Duration[s]: " + _entry.mDuration_int);
		LOG.dd(TAG, "      SignalEnd: " + _entry.mSignal_start + " SignalEnd: " + _entry.mSignal_end);
		for(Call_Handover cell : _entry){
			LOG.dd(TAG, "     "+ cell);
		}
	}

	@Override
	public boolean handleMessage(final Message msg) {
		switch(msg.what){
		case MSG.MSG_CALL_ENDED:
			if(tmplus){
				// The call log is read only from API level 16.
				if(Build.VERSION.SDK_INT >= 16){
					mCurrentCall.mLog=getLastCall();
				}
				dumpRIL();
				
			}

			handler.sendEmptyMessageDelayed(MSG.MSG_IO_DETECTION_ENDED, 500);
			break;
		case MSG.MSG_IO_DETECTION_ENDED:
			// The handler's own delayed messages carry no object, so io_detection is kept unless a
			// sender supplies one.
			if (msg.obj != null) {
                mCurrentCall.io_detection = (StringBuilder) msg.obj;
			}
			// In the plus configuration the tickets stay in the list after storing, for the
			// monitor to fetch through getTickets. Otherwise they are dropped right away.
			if(tmplus){
				storeTickets();
				final TMMonitor monitor = TMCoreMediator.getMonitor();
				if(monitor != null){
					monitor.onCallReceived();
				}
			}else{
				storeTickets();
				tickets.clear();
			}
			break;
		case MSG.MSG_END_CELL_LOCATION_TRACE:
			if(state == State.POST_PROCESSING_NOCELL || state == State.POST_PROCESSING_CELL){
				state = State.IDLE;
				/*
				 * We are done with cell location traces for CSFB.
				 */
				if(mCurrentCall!=null){
                    // These bytes are counted from the last baseline. That baseline is the hangup
                    // for calls with data activity, and otherwise the ring or OFFHOOK time.
                    mCurrentCall.rxBytesPOST = (int)(mTStats.getMobileRxBytes() - rxBytes);
                    mCurrentCall.txBytesPOST =(int)(mTStats.getMobileTxBytes() - txBytes);
				}
			}
			break;
		case MSG.MSG_DUMP_RIL:
			if(tmplus){
				dumpRIL();
			}
			break;
		default:
			break;
		}
		return false;
	}

	/**
	 * Store call tickets.
	 */
	public void storeTickets(){
		// Each ticket is stored as its own message under the "CaT" tag. The list is not cleared
		// here.
		for(Call_Entry entry : tickets){
			final StringBuilder sb = new StringBuilder();
			entry.append(sb);
			TMCoreMediator.getInstance().store(getTag(), sb.toString());
		}
	}

	/**
     * Reads the radio log and extracts call related traces.
     */
    private void dumpRIL(){
        /*
         * Buffers for traces
         */
        final ArrayList<String> call_fail_cause = new ArrayList<String>();
        final ArrayList<String> disconnect_cause = new ArrayList<String>();
        final ArrayList<String> connect_time = new ArrayList<String>();
        final ArrayList<String> alerting_time = new ArrayList<String>();

        try {

            /*
             * Run logcat on the radio buffer and buffer the output
             */

            Process process = Runtime.getRuntime().exec("logcat -v time -d -b radio");
            BufferedInputStream in = new BufferedInputStream(process.getInputStream());
            byte[] buffer = new byte[90];
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int length;
            // The loop ends when read returns -1 at the end of the logcat output.
            while ((length = in.read(buffer)) > 0) {
                out.write(buffer, 0, length);
            }
            final String content = out.toString();
            in.close();

            int index;
            String match;

            /*
             * Filter for lines that indicate call failure
             */
            index = 0;
            final String key_callfail = "< LAST_CALL_FAIL_CAUSE";
            try {
                // Each hit is cut to a fixed 100 characters. If a hit lies too near the end of the
                // log, substring throws and scanning for this key stops, but earlier hits are
                // kept. index++ moves the search past the current hit.
                while ((index = content.indexOf(key_callfail, index)) > -1) {
                    match = content.substring(index, index + 100);
                    call_fail_cause.add(match);
                    index++;
                }
            } catch (StringIndexOutOfBoundsException e) {
                /*
                 * Out of bounds. Ignore incomplete content.
                 */
            }

            /*
             * Filter for lines that indicate call disconnect including the
             * disconnect cause
             */
            index = 0;
            final String key_disconnect = "onDisconnect:";
            try {
                while ((index = content.indexOf(key_disconnect, index)) > -1) {
                    match = content.substring(index, index + 90);
                    disconnect_cause.add(match);
                    index++;
                }
            } catch (StringIndexOutOfBoundsException e) {
                /*
                 * Out of bounds. Ignore incomplete content.
                 */
            }

            /*
             * Filter for lines that indicate the RIL connection time.
             */
            index = 0;
            final String key_connect = "connectTime=";
            try {
                while ((index = content.indexOf(key_connect, index)) > -1) {
                    match = content.substring(index, index + 40);
                    connect_time.add(match);
                    index++;
                }
            } catch (StringIndexOutOfBoundsException e) {
                /*
                 * Out of bounds. Ignore incomplete content.
                 */
            }

            /*
             * Filter for lines that indicate the alerting state.
             */
            index = 0;
            final String key_alert = ",ALERTING,";
            try {
                while ((index = content.indexOf(key_alert, index)) > -1) {
                    match = content.substring(index, index + 150);
                    alerting_time.add(match);
                    index++;
                }
            } catch (StringIndexOutOfBoundsException e) {
                /*
                 * Out of bounds. Ignore incomplete content.
                 */
            }

        } catch (IOException e) {
            // On a read failure, the lists collected so far are still processed below.
            TMCoreMediator.getInstance().onException(e);
        }

        /*
         * Process data
         */
        process_fail_cause(call_fail_cause);
        process_call_disconnect(disconnect_cause);
        process_connect_time(connect_time);
        process_alerting_time(alerting_time);
        process_call_type();
    }

    /**
	 * Find call ticket by end time.
	 *
	 * @param _timestamp
	 * @return First ticket whose time range contains the given
	 *         time stamp
	 */
	private Call_Entry findCallTicket_End(final Date _timestamp){
		for(Call_Entry entry : tickets){
			final long start = entry.mTimestamp_OFFHOOK - 2000;
			// The match window runs from 2 s before OFFHOOK to 5 s after the hangup, and both ends
			// are exclusive. For example, with OFFHOOK at 100000 and a 30 s call, it is 98000 to
			// 135000.
			final long stop = entry.mTimestamp_OFFHOOK + (entry.mDuration_int * 1000) + 5000;
			if(_timestamp.getTime() > start && _timestamp.getTime() < stop){
				return entry;
			}
		}
		return null;
	}

	/**
	 * Find call ticket by start time.
	 *
	 * @param _timestamp
	 */
	private Call_Entry findCallTicket_Start(final Date _timestamp){
		for(Call_Entry entry : tickets){
			final long start = entry.mTimestamp_OFFHOOK - 2000;
			// The match window runs from 2 s before OFFHOOK to 5 s after OFFHOOK, both ends
			// exclusive, and ignores the call duration.
			final long stop = entry.mTimestamp_OFFHOOK + 5000;
			if(_timestamp.getTime() > start && _timestamp.getTime() < stop){
				return entry;
			}
		}
		return null;
	}

	/**
	 * Process reason for call failure.
	 *
	 * @param _call_fail_cause
	 */
	private void process_fail_cause(final ArrayList<String> _call_fail_cause){
		for(String entry : _call_fail_cause){
			final Date timestamp = parseDate(entry);
			if(timestamp != null){
				final Call_Entry call = findCallTicket_End(timestamp);
				if(call != null){
					call.mFail_Cause = parseFailCause(entry);
				}else{
					mCallFailCause_unmapped++;
				}
			}
		}
	}

	/**
	 * Process reason for call disconnect.
	 *
	 * @param _call_disconnect
	 */
	private void process_call_disconnect(final ArrayList<String> _call_disconnect){
		for(String entry : _call_disconnect){
			final Date timestamp = parseDate(entry);
			if(timestamp != null){
				final Call_Entry call = findCallTicket_End(timestamp);
				if(call != null){
					call.mDisconnect_Cause = parseDisconnectCause(entry);
				}else{
					mDisconnectCause_unmapped++;
				}
			}
		}
	}

	/**
	 * Process connect times.
	 *
	 * @param _call_connect_time
	 */
	private void process_connect_time(final ArrayList<String> _call_connect_time){
		for(String entry : _call_connect_time){
			final Date timestamp = parseTimestamp(entry);
			if(timestamp != null){
				final Call_Entry call = findCallTicket_End(timestamp);
				if(call != null){
					call.mTimestamp_RILCONNECT = timestamp.getTime();

					/*
					 * Calculate the duration. this is the offset
					 * from the start time of the call to the
					 * RIL connect time (e.g. call accept)
					 */
					final int offset = (int)(timestamp.getTime() - call.mTimestamp_OFFHOOK) / 1000;
					call.mDuration = call.mDuration_int - offset;

					/*
					 * Mark calls without connected duration.
					 */
					if(call.mDuration == 0){
						call.mType |= 0x10;
					}

					/*
					 * The time to RIL connect is also the ring
					 * duration. If no ring duration was specified
					 * already overwrite it with this value.
					 */
					if(call.mRingDuration == 0){
						call.mRingDuration = offset;
					}
				}else{
					mConnectTime_unmapped++;
				}
			}
		}
	}

	/**
	 * Process alerting times.
	 *
	 * @param _alerting_time
	 */
	private void process_alerting_time(final ArrayList<String> _alerting_time){
		for(String entry : _alerting_time){
			final Date timestamp = parseDate(entry);
			if(timestamp != null){
				final Call_Entry call = findCallTicket_End(timestamp);
				// This is only filled while the stored value is still negative, so the first alert
				// line mapped to a call wins. The value is stored in ms relative to OFFHOOK, not
				// as an absolute time.
				if(call != null && call.mTimestamp_RILALERT < 0){
					call.mTimestamp_RILALERT = timestamp.getTime() - call.mTimestamp_OFFHOOK;
				}
			}
		}
	}

	/**
	 * Process call types.
	 *
	 */
	private void process_call_type(){
		for(Call_Entry entry : tickets){
			// Tickets that already carry a category in bits 0xF00 are skipped, so repeated RIL
			// dumps never reclassify a call. An empty fail cause string leaves the category unset.
			if((entry.mType & 0xF00) == 0){
				/*
				 * If there is no failure reason specified
				 * this is a normal voice call.
				 */
				int failureCode = -1;
				// With no fail cause line mapped to the call, it counts as a normal voice call,
				// bit 0x100.
				if(entry.mFail_Cause == null){
					entry.mType |= 0x100;
				}else if(entry.mFail_Cause.length() > 0){
					/*
					 * Try to parse failure code
					 */
					final String [] values = entry.mFail_Cause.replace('{', ' ').replace('}', ' ').split(",");

					final Pattern p = Pattern.compile("(\\d+)");
					try{
						if(values.length == 1){
							final Matcher m = p.matcher(values[0]);
							if(m.find()){
								failureCode = Integer.parseInt(m.group());
							}
						}else if(values.length == 2){
							final Matcher m = p.matcher(values[1]);
							if(m.find()){
								failureCode = Integer.parseInt(m.group());
							}
						}
					}catch(NumberFormatException e){
						TMCoreMediator.getInstance().onException(e);
					}

					/*
					 * Failure codes 1 to 31 are treated as normal voice calls.
					 */
					if(failureCode > 0 && failureCode < 32){
						entry.mType |= 0x100;
					}else{
						/*
						 * Without alerting time and connected duration the
						 * type depends on the failure code.
						 */
						if(entry.mTimestamp_RILALERT != -1 || entry.mDuration > 0){
							entry.mType |= 0x200;
						}else{
							if(failureCode == 0){
								entry.mType |= 0x400;
							}else{
								entry.mType |= 0x300;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Parse the date from the log entry
	 *
	 * @param _value
	 * @return Returns the date or null if non could be parsed
	 */
	private Date parseDate(final String _value){
		Date timestamp = null;
		// This expects the logcat "-v time" prefix: month-day, hour:minute:second and
		// milliseconds. The year and the time zone come from the current date. Because of
		// MULTILINE, the prefix may be matched at the start of any line within the snippet.
		final Pattern p = Pattern.compile("^(\\d{2})\\-(\\d{2})\\s+(\\d{2})\\:(\\d{2})\\:(\\d{2})\\.(\\d{3}).+", Pattern.MULTILINE);
		final Matcher m = p.matcher(_value);
		if(m.find()){
			timestamp = new Date();
			/*
			 * Need to subtract 1 to month because
			 * January = 0
			 */
			timestamp.setMonth(Integer.valueOf(m.group(1)) - 1);
			timestamp.setDate(Integer.valueOf(m.group(2)));
			timestamp.setHours(Integer.valueOf(m.group(3)));
			timestamp.setMinutes(Integer.valueOf(m.group(4)));
			timestamp.setSeconds(Integer.valueOf(m.group(5)));
			final Long millis = Long.valueOf(m.group(6));
			timestamp.setTime(timestamp.getTime() + millis);
		}
		return timestamp;
	}

	/**
	 * Parse timestamp from GSM RIL connectTime
	 *
	 * @param _value
	 * @return Returns the parsed time
	 */
	private Date parseTimestamp(final String _value){
		Date timestamp = null;
		// The digits must run to the end of a line within the 40-character snippet. They are read
		// as epoch milliseconds.
		final Pattern p = Pattern.compile("^connectTime=(\\d+)$", Pattern.MULTILINE);
		final Matcher m = p.matcher(_value);
		if(m.find()){
			timestamp = new Date(Long.valueOf(m.group(1)));
		}
		return timestamp;
	}

	/**
	 * Parses a call fail cause
	 *
	 * @param _value
	 * @return String with fail cause
	 */
	private String parseFailCause(final String _value){
		// The snippet starts at the key, so ^ matches its first line. The whole brace group is
		// returned, braces included.
		final Pattern p = Pattern.compile("^\\<\\sLAST_CALL_FAIL_CAUSE\\s(\\{.+\\})$", Pattern.MULTILINE);
		final Matcher m = p.matcher(_value);
		if(m.find()){
			return m.group(1);
		}
		return null;
	}

	/**
	 * Parse call disconnect
	 *
	 * @param _value
	 * @return String with call disconnect cause
	 */
	private String parseDisconnectCause(final String _value){
		final Pattern p = Pattern.compile("^onDisconnect\\:\\s(.+)$", Pattern.MULTILINE);
		final Matcher m = p.matcher(_value);
		if(m.find()){
			return m.group(1);
		}
		return null;
	}

	/**
	 * Get the call tickets out of this call listener
	 * and reset the array.
	 *
	 * @return All post processed call tickets
	 */
	public Call_Entry[] getTickets(){
		Call_Entry[] entrys;
		final int size = tickets.size();
		if(size > 0){
			// Handing the tickets out empties the list, so each ticket is returned once.
			final Call_Entry[] entries = new Call_Entry[size];
			entrys = tickets.toArray(entries);
			tickets.clear();
		}else{
			entrys = new Call_Entry[0];
		}
		return entrys;
	}

	/**
	 * Reads the call log
	 */
	private static CallLogEntry getLastCall(){
		final Context context = TMCoreMediator.getAppContext();
		final CallLogEntry call = new CallLogEntry();
		Cursor c = null;
		try{
			c = context.getContentResolver().query(CallLog.Calls.CONTENT_URI, null, null, null, "date DESC");

			// Any failure, including a missing cursor, returns the entry with its defaults.
			if(c.moveToFirst()){
				call.mTs = c.getLong(c.getColumnIndex(CallLog.Calls.DATE));
				call.mDuration = (int)c.getLong(c.getColumnIndex(CallLog.Calls.DURATION));
				call.mType = c.getInt(c.getColumnIndex(CallLog.Calls.TYPE));

				String callNumber = c.getString(c.getColumnIndex(CallLog.Calls.NUMBER));
				// A missing number is hashed as an empty string, so the stored number is always a
				// Tools.getCRC64 value and never the raw number.
				if(callNumber == null){
					callNumber = "";
				}
				callNumber = Tools.getCRC64(callNumber, 1);
				call.mNumber = callNumber;
			}
		}catch(final Exception e){
			/*
			 * Ignore
			 */
		}finally{
			if(c != null){
				c.close();
			}
		}

		return call;
	}

	@Override
	public String getTag() {
		return "CaT";
	}

	@Override
	public String getHeader() {
		return header;
	}

	public void clearTickets() {
		tickets.clear();
	}

	@Override
	public CallBack getCallBack() {
		return null;
	}

	@Override
	public void setUserLoc(boolean _indoor) {
		if(mCurrentCall != null){
			mCurrentCall.setUserLoc(_indoor);
		}
	}
}
