/*
 * Saves a list of app traffic entries to the database in one transaction, run as a Runnable on the
 * thread that AppTraffic.store_db starts.
 */
package com.tm.tracing;

import com.tm.monitoring.TMCoreMediator;
import com.tm.util.DataHelper;
import com.tm.util.LOG;

import java.util.ArrayList;

public class AppTrafficSerializer implements Runnable {
	private static final String TAG = "RO.AppTrafficSerializer";

	private DataHelper mDatahelper;
    private ArrayList<AppTraffic_Entry> mApptrace;
    
    public AppTrafficSerializer(DataHelper _datahelper, ArrayList<AppTraffic_Entry> _appTrace) {
    	mDatahelper = _datahelper;
    	mApptrace = _appTrace;
    }
    
    @Override
	public void run() {
    	mDatahelper.beginTransaction();
		try {
			
			LOG.dd(TAG, "Started store AppTraffic to db");

			// A null or empty list still goes through an empty transaction that is marked
			// successful.
			if (mApptrace != null && mApptrace.size() > 0) {
				mDatahelper.saveAppTraffic(mApptrace);
			}
			mDatahelper.setTransactionSuccessful();

			LOG.dd(TAG, "Finished AppTraffic to db");
		} catch (Exception e) {
			// A failure skips setTransactionSuccessful and is reported to the core and logged;
			// endTransaction still runs in finally.
			TMCoreMediator.getInstance().onException(e);
			LOG.stackTrace(TAG, e);
		} finally {
			mDatahelper.endTransaction();
		}
	}
}
