/*
 * Writes a snapshot of AppTrace entries to the database on its own thread and records how long the
 * write took. run opens a transaction on the DataHelper, deletes the stored entries, and has each
 * entry serialize itself. It marks the transaction successful only if every step finished, and
 * endTransaction always runs. The elapsed time and the success flag then go to the Trace and to
 * the app profile.
 */
package com.tm.util;

import com.tm.monitoring.TMCoreMediator;
import com.tm.monitoring.TMSAppProfile;
import com.tm.tracing.AppTrace;
import com.tm.tracing.Trace;

import java.util.Enumeration;
import java.util.Hashtable;

public class SerializationThread implements Runnable {
	
	private static final String TAG = "RO.DataTrace";
	
	Trace theTrace = null;
	DataHelper theHelper = null;
	Hashtable<Integer, AppTrace> theClonedEntries = null;
	
	public SerializationThread(Trace _trace, DataHelper _helper, Hashtable<Integer, AppTrace> _clonedEntries) {
		theTrace = _trace;
		theHelper = _helper;
		theClonedEntries = _clonedEntries;
	}

	public void run() {
		
		final long lStart = System.currentTimeMillis();
		final long lStart_Ns = System.nanoTime();
		boolean bSuccess = true;
		
		if (theHelper != null && theHelper.isReady()) {

			theHelper.beginTransaction();
			
			try {
				theHelper.deleteEntries();
				AppTrace entry;
				// A null map throws here, inside the try, so it is reported as a failure and
				// setTransactionSuccessful is skipped.
				Enumeration<Integer> keys = theClonedEntries.keys();
				while (keys.hasMoreElements()) {
					entry = theClonedEntries.get(keys.nextElement());
					entry.serialize(theHelper);
				}

				theHelper.setTransactionSuccessful();

			} catch (Exception e) {
				TMCoreMediator.getInstance().onException(e);
				LOG.stackTrace(TAG, e);
				bSuccess = false;

				ToolsApi.playTone(3);


			} finally {
				
				theHelper.endTransaction();
			}
		}
		else {
			LOG.stackTrace(TAG, new Exception("DataHelper null or not ready!"), "Cannot serialize to database.");
			bSuccess = false;
		}
		
		// The trace gets a delay measured with nanoTime, which wall-clock changes cannot skew,
		// while the profile gets a currentTimeMillis delay alongside the start time.
		final long lTotalDelay_ms = (long) ((System.nanoTime() - lStart_Ns)/1e6);
		theTrace.setDataBaseBackupResult((int) lTotalDelay_ms, bSuccess);
		final int delay = (int) (System.currentTimeMillis() - lStart);
		TMSAppProfile prof = TMCoreMediator.getTMSAppProfile();
		prof.setLastBackup(lStart);
		prof.setLastBackupDelay(delay);
		if (! bSuccess)
			prof.backupFailedInc();
	
	}
	
};
