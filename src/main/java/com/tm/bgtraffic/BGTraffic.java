/*
 * Records a bounded series of background snapshots of the mobile byte counters, together with
 * serving cell, operator, roaming flag, signal strength, network type and foreground apps. It
 * hands them to TMCoreMediator as one text record tagged "BGT". start registers a signal-strength
 * listener and resets the snapshot count. Each takeSnapShot_short call then adds an entry while
 * the counters change, until 30 calls have been made or no cell is known, at which point it calls
 * stop. stop unregisters the listener, and store aggregates the buffered blocks, writes them as
 * pipe-separated e{...} entries and clears the buffer.
 */
package com.tm.bgtraffic;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.TrafficStats;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.tm.monitoring.TMCoreMediator;
import com.tm.monitoring.TMMessage;
import com.tm.util.LOG;
import com.tm.util.ToolsApi;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class BGTraffic implements TMMessage {
	/**
	 * Keeps the latest signal strength, converted for the current network type, and the wall-clock
	 * time of that update, for the snapshots to copy.
	 */
	private class Listener extends PhoneStateListener {

		public Listener() {

		}

		@Override
		public void onSignalStrengthsChanged(SignalStrength _signalStrength) {
			mSignalStrength = ToolsApi.getSignalStrength(_signalStrength, mNetworkType);
			dtSignalStrength = System.currentTimeMillis();
		}
	}

	private static final String TAG = "RO.BackgroundLog";
	/**
	 * Snapshot calls allowed per start or restart; the counter counts calls, not recorded entries.
	 */
	private static final int COUNTER_LIMIT_MOBILE = 30;

	private static final int MAX_SIZE = 1000;
	private final SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss.SSS");
	private final BackgroundLog mBacklog = new BackgroundLog();
	private final String header;
	private CellLocation mCellcurrent = null;
	private String mNetworkOperator = "";
	private boolean mIsRoaming = false;
	protected int mNetworkType = 0;
	private int counter = 0;
	public boolean isSilent = true;
	private long mMobileRx = 0;
	private long mMobileTx = 0;
	/**
	 * -1 until the listener delivers a first reading.
	 */
	protected int mSignalStrength = -1;
	protected long dtSignalStrength = 0;
	protected Listener mListener = new Listener();


	public BGTraffic() {
		header = "version{4}";
	}


	public void setCellLocation(CellLocation _location, String _NetworkOperator, boolean _isRoaming) {
		mCellcurrent = _location;
		mNetworkOperator = _NetworkOperator;
		mIsRoaming = _isRoaming;
	}

	public void setDataConnectionState(int _networkType) {
		mNetworkType = _networkType;
	}

	/**
	 * Allows another 30 snapshot calls without re-registering the listener.
	 */
	public void restart() {
		counter = 0;
	}

	public void start() {
		isSilent = false;
		counter = 0;

		TelephonyManager tm = (TelephonyManager) TMCoreMediator.getAppContext().getSystemService(
				Context.TELEPHONY_SERVICE);
		tm.listen(mListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
		LOG.dd(TAG, "Registered Signal Strength Listener ");

	}

	public void stop() {
		isSilent = true;
		TelephonyManager tm = (TelephonyManager) TMCoreMediator.getAppContext().getSystemService(
				Context.TELEPHONY_SERVICE);
		tm.listen(mListener, PhoneStateListener.LISTEN_NONE);
		LOG.dd(TAG, "Deregistered Signal Strength Listener ");

		// Buffered entries are flushed on every stop, including the one triggered by the snapshot
		// limit.
		store();
	}

	public boolean hasEntries() {
		return mBacklog.hasEntries();
	}


	public int numEntries() {
		return mBacklog.numEntries();
	}


	private void appendLogEntry(StringBuilder sb, BackgroundBlock entry, PackageManager packMan) {
		sb.append("e{");
		sb.append(df.format(new Date(entry.TimeStamp)));
		sb.append("|");
		sb.append(entry.Duration_ms);
		sb.append("|");
		sb.append(String.valueOf(entry.MobileRxBytes_kbytes));
		sb.append("|");
		sb.append(String.valueOf(entry.MobileTxBytes_kbytes));
		sb.append("|");
		sb.append(String.valueOf(entry.MobileRxSpeed_kbits));
		sb.append("|");
		sb.append(String.valueOf(entry.MobileTxSpeed_kbits));
		sb.append("|");

		sb.append(entry.ServingCell);
		sb.append("|");
		sb.append(entry.NetworkOperator);
		sb.append("|");
		if (entry.Roaming) {
			sb.append("1");
		} else {
			sb.append("0");
		}
		sb.append("|");
		sb.append(entry.SignalStrength);

		// Age of the signal reading at snapshot time in whole seconds, so 12500 ms gives 12.
		long time_diff = entry.TimeStamp - entry.SignalStrengthTimestamp;
		if (time_diff != 0) {
			sb.append("|");
			sb.append(time_diff / 1000);
		} else {
			sb.append("|0");
		}
		sb.append("|");
		sb.append(entry.NetworkType);

		// -1 marks no app; otherwise SigApp is resolved as a uid to a package name, followed by
		// the app's four traffic figures.
		if (entry.SigApp != -1) {
			sb.append("|");
			sb.append(packMan.getNameForUid(entry.SigApp));
			sb.append("|");
			sb.append(entry.SigAppRxBytes_kbytes);
			sb.append("|");
			sb.append(entry.SigAppTxBytes_kbytes);
			sb.append("|");
			sb.append(entry.SigAppRxSpeed_kbits);
			sb.append("|");
			sb.append(entry.SigAppTxSpeed_kbits);

		}

		sb.append("}");
	}

	private void store() {
		// Blocks are aggregated first, then written in list order and cleared so that a later
		// store does not repeat them.
		mBacklog.aggregateBlocks();

		StringBuilder sb = new StringBuilder();
		ArrayList<BackgroundBlock> blocks = mBacklog.mBlocks;
		int size = mBacklog.numEntries();

		for (int i = 0; i < size; i++) {
			BackgroundBlock entry = blocks.get(i);
			appendLogEntry(sb, entry, TMCoreMediator.getAppContext().getPackageManager());
		}
		mBacklog.clear();
		TMCoreMediator.getInstance().store(getTag(), sb.toString());
	}


	public boolean takeSnapShot_short() {

		boolean result = true;
		StringBuilder logString = null;
		BackgroundLogEntry entry = new BackgroundLogEntry();
		// With the counter starting at 0, calls one to 30 may record; the 31st call stops and
		// returns false.
		if (counter >= COUNTER_LIMIT_MOBILE || mCellcurrent == null) {
			stop();

			result = false;

		} else {
			isSilent = false;
			counter++;

			long mobileRx = TrafficStats.getMobileRxBytes();
			long mobileTx = TrafficStats.getMobileTxBytes();
			// The first call compares against 0, so it records whenever a counter is nonzero;
			// entries hold absolute counter values, not differences.
			if (mobileRx == mMobileRx && mobileTx == mMobileTx) {
				// no new mobile traffic since the last snapshot
			} else {
				DecimalFormat formater = new DecimalFormat("###,###.###");

				entry.TimeStamp = System.currentTimeMillis();
				entry.MobileRxBytes = mobileRx;
				entry.MobileTxBytes = mobileTx;
				entry.ServingCell.setCellLocation(mCellcurrent);
				entry.NetworkOperator = mNetworkOperator;
				entry.Roaming = mIsRoaming;

				entry.SignalStrength = mSignalStrength;
				entry.SignalStrengthTimestamp = dtSignalStrength;
				entry.NetworkType = mNetworkType;

				ActivityManager am = (ActivityManager) TMCoreMediator.getAppContext().getSystemService(
						Context.ACTIVITY_SERVICE);
				entry.setForegroundApps(logString, am.getRunningAppProcesses());

				mBacklog.add(entry);

				// Only recorded snapshots move the comparison values forward.
				mMobileRx = mobileRx;
				mMobileTx = mobileTx;
			}
		}

		return result;

	}

	@Override
	public String getTag() {
		return "BGT";
	}

	@Override
	public String getHeader() {
		return header;
	}

	@Override
	public CallBack getCallBack() {
		// No callback is supplied for this message.
		return null;
	}
}
