package com.tm.monitoring;

import android.os.SystemClock;

import com.tm.util.Tools;

/**
 * Per-interval counters are cleared after each server message. The backup, restore, service and
 * alarm counters keep accumulating.
 */
public final class TMSAppProfile {
	// timestamp of last app usage profile sent to server
	public long					dtLastAppProfileTransmission		= 0;

	// accumulated uptime (in seconds)
	public int					iTmsUpTime							= 0;

	public int					iTmsRestarts						= 0;

	// accumulated number of detected device restarts
	public int					iDeviceRestarts;

	// value of SystemClock.elapsedRealtime() since we last stored iTmsUpTime
	public long					rtLastSystemRealtime				= 0;

	public int					iMemoryPressureEvents				= 0;

	// timestamp of last backup
	long						lastBackup;
	int							lastBackupDelay;

	// number of backups
	int							backupAttempt;

	// number of failed backups
	int							backupFailed;

	// timestamp of last restore
	long						lastRestore;
	int							lastRestoreDelay;

	// number of restores
	int							restoreAttempt;

	// number of failed restores
	int							restoreFailed;

	// service start logging
	long						lastAppStart;

	long						lastServiceStartSent;
	long						lastServiceStart;
    long                        lastMessagePacked;
    int                         messagePackedDelay;
	int							serviceStartAttempt;
	int							serviceCreateSuccess;
	int							serviceStartSuccess;

	long						lastServiceStopSent;
	long						lastServiceStop;
	int							serviceStopAttempt;
	int							serviceStopSuccess;

	// alarm logging
	long						lastAlarmSetup;
	int							alarmSetupAttempt;

	long						lastAlarmWaked;
	int							alarmWakeAttempt;

	// trace update logging
	long						lastTraceUpdate;
	int							updateTraceAttempt;

	public void addMemoryPressure() {
		iMemoryPressureEvents++;
	}

	public void update() {
		long rtNow = SystemClock.elapsedRealtime();
		// A zero baseline means nothing has been stored yet. A current value not above the
		// baseline, as after a reboot resets elapsedRealtime, adds nothing. Example: baseline
		// 10_000 ms, now 75_500 ms adds 65 s. The leftover 0.5 s is lost because the baseline
		// moves to now.
		if (rtLastSystemRealtime > 0 && rtNow > rtLastSystemRealtime) {
			// add diff to iTmsUpTime
			iTmsUpTime += (rtNow - rtLastSystemRealtime) / 1000;
		}
		rtLastSystemRealtime = rtNow;
	}

	public void appendToServerMessage(StringBuilder _sb, long _dtNow, long _rtNow) {
		if (dtLastAppProfileTransmission > 0) {
			// Seconds since the previous transmission, for example 90_000 ms gives 90. It is
			// omitted before the first transmission.
			int iInterval = (int) ((_dtNow - dtLastAppProfileTransmission) / 1000);
			_sb.append("ptt{" + iInterval + "}");
		}

		// Adds the time elapsed since the last update() without storing it. The reset below moves
		// the baseline to _rtNow.
		int iUptime = iTmsUpTime + (int) ((_rtNow - rtLastSystemRealtime) / 1000);
		_sb.append("paut{" + iUptime + "}");
		_sb.append("pars{" + iTmsRestarts + "}");

		_sb.append("pdrs{" + iDeviceRestarts + "}");
		_sb.append("pmp{" + iMemoryPressureEvents + "}");
		_sb.append("plm{");
		_sb.append(Tools.timeToHex(lastMessagePacked));
		_sb.append("}");
		// The reset must follow the appends, so each message reports only what accumulated since
		// the previous one.
		reset(_dtNow, _rtNow);
	}

	/**
	 * Only the counters sent in the message are zeroed.
	 */
	private void reset(long _dtNow, long _rtNow) {
		dtLastAppProfileTransmission = _dtNow;
		rtLastSystemRealtime = _rtNow;

		iTmsUpTime = 0;
		iTmsRestarts = 0;
		iDeviceRestarts = 0;
		iMemoryPressureEvents = 0;
	}

	/**
	 * Sets the time of last backup.
	 * 
	 * @param start
	 *            time stamp
	 */
	public void setLastBackup(long start) {
		lastBackup = start;
		// Every call counts as one attempt, whatever the later outcome.
		backupAttempt++;
	}

	/**
	 * Sets the duration of last backup.
	 * 
	 * @param delay
	 *            duration in ms
	 */
	public void setLastBackupDelay(int delay) {
		lastBackupDelay = delay;
	}

	/**
	 * Increments the count of failed backups.
	 */
	public void backupFailedInc() {
		backupFailed++;
	}

	/**
	 * Sets the time of last restore.
	 * 
	 * @param start
	 *            time stamp
	 */
	public void setLastRestore(long start) {
		lastRestore = start;
		// Every call counts as one attempt, whatever the later outcome.
		restoreAttempt++;
	}

	/**
	 * Sets the duration of last restore.
	 * 
	 * @param delay
	 *            duration in ms
	 */
	public void setLastRestoreDelay(int delay) {
		lastRestoreDelay = delay;
	}

	/**
	 * Increments the count of failed restores.
	 */
	public void restoreFailedInc() {
		restoreFailed++;
	}

	/**
	 * @return the dtLastAppProfileTransmission
	 */
	public long getDtLastAppProfileTransmission() {
		return dtLastAppProfileTransmission;
	}

	/**
	 * @return the lastRestore
	 */
	public long getLastRestore() {
		return lastRestore;
	}

	/**
	 * @return the lastRestoreDelay
	 */
	public int getLastRestoreDelay() {
		return lastRestoreDelay;
	}

	/**
	 * @return the restoreAttempt
	 */
	public int getRestoreAttempt() {
		return restoreAttempt;
	}

	/**
	 * @return the restoreFailed
	 */
	public int getRestoreFailed() {
		return restoreFailed;
	}

	/**
	 * @return the lastBackup
	 */
	public long getLastBackup() {
		return lastBackup;
	}

	/**
	 * @return the lastBackupDelay
	 */
	public int getLastBackupDelay() {
		return lastBackupDelay;
	}

	/**
	 * @return the backupAttempt
	 */
	public int getBackupAttempt() {
		return backupAttempt;
	}

	/**
	 * @return the backupFailed
	 */
	public int getBackupFailed() {
		return backupFailed;
	}

	/**
	 * @return the lastAppStart
	 */
	public long getLastAppStart() {
		return lastAppStart;
	}

	/**
	 * @return the lastServiceStartSent
	 */
	public long getLastServiceStartSent() {
		return lastServiceStartSent;
	}

	/**
	 * @return the lastServiceStart
	 */
	public long getLastServiceStart() {
		return lastServiceStart;
	}

	/**
	 * @return the serviceStartAttempt
	 */
	public int getServiceStartAttempt() {
		return serviceStartAttempt;
	}

	/**
	 * @return the serviceCreateSuccess
	 */
	public int getServiceCreateSuccess() {
		return serviceCreateSuccess;
	}

	/**
	 * @return the serviceStartSuccess
	 */
	public int getServiceStartSuccess() {
		return serviceStartSuccess;
	}

	/**
	 * @return the lastServiceStopSent
	 */
	public long getLastServiceStopSent() {
		return lastServiceStopSent;
	}

	/**
	 * @return the lastServiceStop
	 */
	public long getLastServiceStop() {
		return lastServiceStop;
	}

	/**
	 * @return the serviceStopAttempt
	 */
	public int getServiceStopAttempt() {
		return serviceStopAttempt;
	}

	/**
	 * @return the serviceStopSuccess
	 */
	public int getServiceStopSuccess() {
		return serviceStopSuccess;
	}

	/**
	 * @return the lastAlarmSetup
	 */
	public long getLastAlarmSetup() {
		return lastAlarmSetup;
	}

	/**
	 * @return the alarmSetupAttempt
	 */
	public int getAlarmSetupAttempt() {
		return alarmSetupAttempt;
	}

	/**
	 * @return the lastAlarmWaked
	 */
	public long getLastAlarmWaked() {
		return lastAlarmWaked;
	}

	/**
	 * @return the alarmWakeAttempt
	 */
	public int getAlarmWakeAttempt() {
		return alarmWakeAttempt;
	}

	/**
	 * @return the lastTraceUpdate
	 */
	public long getLastTraceUpdate() {
		return lastTraceUpdate;
	}

	/**
	 * @return the updateTraceAttempt
	 */
	public int getUpdateTraceAttempt() {
		return updateTraceAttempt;
	}

    public long getLastMessagePacked() {
        return lastMessagePacked;
    }

    public int getMessagePackedDelay() {
        return messagePackedDelay;
    }
}
