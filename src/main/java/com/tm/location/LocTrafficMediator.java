/*
 * Splits the device's mobile and wifi byte counts into four location buckets: spent out, home,
 * work and roaming. The phone listener and the wifi broadcast receiver choose the current bucket.
 * Roaming wins; otherwise a connected BSSID that matches home or work selects that bucket and
 * teaches it the current cell, and in any other wifi state a previously learned serving cell
 * selects it. Every bucket change goes through setState, which calls update before switching, so
 * bytes counted since the last snapshot go to the bucket being left. store_db and restore_db
 * persist the settings in SharedPreferences and the bucket traces through DataHelper.
 */
package com.tm.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;

import com.tm.android.ITelephonyManager;
import com.tm.android.IWifiManager;
import com.tm.tracing.Trace;
import com.tm.tracing.Traffic_Entry;
import com.tm.util.CellLocationContainer;
import com.tm.util.DataHelper;
import com.tm.util.IClock;
import com.tm.util.LOG;
import com.tm.util.Roaming;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class LocTrafficMediator {
	private static final String TAG = "RO.LocationTraffic";

	/**
	 * The same codes select the bucket in the query methods and tag each trace passed to
	 * DataHelper.
	 */
	public final static int SPENT_OUT = 0;
	public final static int HOME = 1;
	public final static int WORK = 2;
	public final static int ROAMING = 3;

	final LocTraffic mHOME;
	final LocTraffic mWORK;
	final LocTraffic mSPENT_OUT;
	final LocTraffic mROAMING;

	String BSSID_HOME;
	String Name_HOME;
	
	String BSSID_WORK;
	String Name_WORK;

	/**
	 * Last cell given to the phone listener; setWifiState learns or matches serving cells from it,
	 * and the clear methods replay it.
	 */
	protected CellLocation lastLocation;

	/**
	 * Cells seen while connected to the home or work BSSID. The capacity of 5 is only an initial
	 * size, and populateServingCells skips equal entries.
	 */
	ArrayList<CellLocationContainer> ServingCells_HOME = new ArrayList<CellLocationContainer>(5);
	ArrayList<CellLocationContainer> ServingCells_WORK = new ArrayList<CellLocationContainer>(5);

	private final Trace mTrace;

	private String mLastBSSID;

	/**
	 * Starts at 0, which is not WIFI_STATE_ENABLED, so until the first broadcast the cell lookup
	 * path is taken. setHOME, setWORK and the phone listener re-evaluate with this value because
	 * they receive no fresh wifi state.
	 */
	protected int mLastwifistate;

	private final IClock mClock;

	private static SharedPreferences mSharedPrefs;
	
	protected final ITelephonyManager tManager;
	
	/**
	 * Time of the previous update; its day is compared with the current one to detect a day
	 * change.
	 */
	private Calendar mlast_trigger = null;

	private final IWifiManager wManager;
	
	private final Calendar temp_time = new GregorianCalendar();

	/**
	 * Raw totals from the last snapshot. calcDelta_and_Shuffle overwrites its fields with each
	 * newer raw reading, so the next delta starts from there.
	 */
	private Traffic_Entry mLasttraffic;

	  private int State = SPENT_OUT;

	public LocTrafficMediator(IClock _clock, IWifiManager _wmanager,
			ITelephonyManager _tManager, Trace _trace, SharedPreferences _preferences) {
		
		this.mClock = _clock;
		this.wManager = _wmanager;
		this.tManager = _tManager;
		this.mTrace = _trace;
		mSharedPrefs = _preferences;
		
		WifiStateChangedReceiver = new BroadcastReceiverImpl(this);
		PhoneState = new PhoneStateListenerImpl(this);
		
		
		mHOME = new LocTraffic();
		mWORK = new LocTraffic();
		mSPENT_OUT =  new LocTraffic();
		mROAMING = new LocTraffic();

		mlast_trigger = new GregorianCalendar();
		mlast_trigger.setTimeInMillis(mClock.currentTimeMillis());
		// The first delta in update is measured from this snapshot.
		mLasttraffic = mTrace.getTotal(mlast_trigger);
	}

	public void onCellLocationChanged(CellLocation location) {
		PhoneState.onCellLocationChanged(location);
	}

	/**
	 * Determines the location state from the wifi state, the connected BSSID
	 * and the known serving cells. While roaming the state stays ROAMING.
	 *
	 * @param _wifistate
	 *            wifi state as delivered by the WifiManager broadcast
	 * @return the new location state
	 */
	int setWifiState(int _wifistate) {
		int newstate = SPENT_OUT;

		mLastBSSID = wManager.getBSSID();

		// While roaming, wifi and cells are ignored and mLastwifistate keeps its old value.
		// Something else must set a different State before ROAMING can be left.
		if (State != ROAMING) {
			switch (_wifistate) {
			case WifiManager.WIFI_STATE_ENABLED:
				if (mLastBSSID != null) {
					if (mLastBSSID.equals(BSSID_HOME)) {
						newstate = HOME;
					} else if (mLastBSSID.equals(BSSID_WORK)) {
						newstate = WORK;
					}

					// Learning step: when the BSSID matches home, the current cell joins
					// ServingCells_HOME, so later, with wifi off in that cell, the default branch
					// yields HOME. For SPENT_OUT, populateServingCells adds nothing.
					if (lastLocation != null) {
						CellLocationContainer cell = new CellLocationContainer();
						cell.setCellLocation(lastLocation);
						populateServingCells(cell, newstate);
					}
				}
				break;

			default:
				// Every state other than enabled falls back to matching the last cell against the
				// learned lists, checking HOME before WORK. This includes WIFI_STATE_UNKNOWN from
				// a broadcast without the extra.
				mLastBSSID = null;
				
				CellLocationContainer cell = new CellLocationContainer();
				cell.setCellLocation(lastLocation);

				if (containsCell(ServingCells_HOME, cell)) {
					newstate = HOME;
				} else if (containsCell(ServingCells_WORK, cell)) {
					newstate = WORK;
				}

			}
			mLastwifistate = _wifistate;
		} else {
			newstate = ROAMING;
		}
		return newstate;
	}

	public void setHOME(String _BSSID, String _Name) {
		if (_BSSID != null) {
			BSSID_HOME = _BSSID;
			Name_HOME = _Name;
			
			// Cells learned for an earlier home BSSID are dropped, but the traffic already in
			// mHOME is kept, unlike in clearHOME.
			ServingCells_HOME.clear();
			int newstate = setWifiState(mLastwifistate);
			setState(newstate);
		}
	}
	
	public String getHOME(){
		return Name_HOME;
	}

	public void clearHOME() {
		mHOME.clear();
		BSSID_HOME = null;
		Name_HOME = null;
		ServingCells_HOME.clear();
		// Replays the last cell through the phone listener so the state is recomputed without the
		// removed home data, and pending traffic is credited first.
		onCellLocationChanged(lastLocation);
	}

	public void clearHOME_Cells() {
		ServingCells_HOME.clear();
		onCellLocationChanged(lastLocation);
	}

	public boolean isHOME() {
		// Either a BSSID or at least one learned cell counts as configured; clearHOME_Cells keeps
		// the BSSID.
		return (BSSID_HOME != null || ServingCells_HOME.size() > 0);
	}
	
	public int getHOME_ServingCells(){
		return ServingCells_HOME.size();
	}
	
	public void setWORK(String _BSSID, String _Name) {
		if (_BSSID != null) {
			this.BSSID_WORK = _BSSID;
			this.Name_WORK = _Name;

			ServingCells_WORK.clear();
			int newstate = setWifiState(mLastwifistate);
			setState(newstate);
		}
	}

	public boolean isWORK() {
		return (BSSID_WORK != null || ServingCells_WORK.size() > 0);
	}

	public String getWORK() {
		return Name_WORK;
	}

	public void clearWORK() {
		mWORK.clear();
		BSSID_WORK = null;
		Name_WORK = null;
		ServingCells_WORK.clear();
		onCellLocationChanged(lastLocation);
	}

	public void clearWORK_Cells() {
		ServingCells_WORK.clear();
		onCellLocationChanged(lastLocation);
	}
	
	public int getWORK_ServingCells(){
		return ServingCells_WORK.size();
	}

	public boolean isRoaming() {
		return (mROAMING.hasEntry());
	}

    public PhoneStateListener getPhoneStateListener() {
    	return PhoneState;
    }

    public BroadcastReceiver getBroadcastReceiver() {
    	return WifiStateChangedReceiver;
    }
    
	/**
	 * Adds the cell only when no equal entry exists; any where other than HOME or WORK is ignored.
	 */
	protected void populateServingCells(CellLocationContainer _cellinfo,
			int where) {
		if (where == HOME) {
			boolean found = false;
			for (CellLocationContainer item : ServingCells_HOME) {
				if (item.equals(_cellinfo)) {
					found = true;
					break;
				}
			}

			if (!found) {
				ServingCells_HOME.add(_cellinfo);
			}
		} else if (where == WORK) {
			boolean found = false;
			for (CellLocationContainer item : ServingCells_WORK) {
				if (item.equals(_cellinfo)) {
					found = true;
					break;
				}
			}
			if (!found) {
				ServingCells_WORK.add(_cellinfo);
			}
		}
	}
	
	public int getState() {
		return State;
	}

	/**
	 * update runs while State still holds the old value, so the pending delta goes to the bucket
	 * being left. Setting the same state again records nothing.
	 */
	void setState(int _newState) {
		if (_newState != State) {
			update();
		}
		State = _newState;
	}

	private boolean containsCell(ArrayList<CellLocationContainer> host,
			CellLocationContainer item) {
		if (host != null && item != null) {

			for (CellLocationContainer entry : host) {
				if (item.equals(entry)) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Reads the Trace total for now, turns it into a delta against mLasttraffic, and credits it to
	 * the bucket of the current State.
	 */
	public void update() {
		long now = mClock.currentTimeMillis();
		temp_time.setTimeInMillis(now);

		// Only DAY_OF_YEAR is compared, not the year. On a day change, the old day's total is
		// closed out at the previous trigger time. The new day's total is then credited whole and
		// becomes the baseline.
		if(mlast_trigger.get(Calendar.DAY_OF_YEAR) != temp_time.get(Calendar.DAY_OF_YEAR))
		{
			Traffic_Entry current = mTrace.getTotal(mlast_trigger);
			calcDelta_and_Shuffle(mLasttraffic,current);
			// Stamped with the previous trigger time so the delta is booked on the old day.
			setTraffic(mlast_trigger.getTimeInMillis(), current);
			current = mTrace.getTotal(temp_time);
			// No subtraction happens here; the full total for the new day is credited and kept as
			// the baseline.
			setTraffic(temp_time.getTimeInMillis(), current);
			mLasttraffic = current;
		}
		else
		{
			Traffic_Entry current = mTrace.getTotal(temp_time);
			calcDelta_and_Shuffle(mLasttraffic, current);
			setTraffic(temp_time.getTimeInMillis(), current);
		}
		mlast_trigger.setTimeInMillis(now);
	}

	private void setTraffic(long _timestamp, Traffic_Entry to_add) {

		// State values outside the four codes credit nothing.
		switch (State) {
		case SPENT_OUT:

			mSPENT_OUT.addTraffic(_timestamp, to_add);
			break;

		case HOME:
			mHOME.addTraffic(_timestamp, to_add);
			break;

		case WORK:
			mWORK.addTraffic(_timestamp, to_add);
			break;

		case ROAMING:
			mROAMING.addTraffic(_timestamp, to_add);
			break;

		default:
			break;

		}
	}
	
	/**
	 * For each field, b becomes b minus a, clamped to 0 when b is not larger, and a takes b's old
	 * raw value. Example: a.mobileRxBytes 1000 and b 1500 give b 500 and a 1500. With b 800, b
	 * becomes 0 and a becomes 800, so a lower reading resets the baseline instead of producing a
	 * negative count.
	 */
	private static void calcDelta_and_Shuffle(Traffic_Entry a, Traffic_Entry b) {
		long temp = b.mobileRxBytes;
		
		b.mobileRxBytes = (b.mobileRxBytes > a.mobileRxBytes) ? 
											b.mobileRxBytes - a.mobileRxBytes : 0;
		a.mobileRxBytes = temp;
		
		temp = b.mobileTxBytes;		
		
		b.mobileTxBytes = (b.mobileTxBytes > a.mobileTxBytes) ? 
											b.mobileTxBytes - a.mobileTxBytes : 0;
		a.mobileTxBytes = temp;
		
		temp = b.wifiRxBytes;
		
		b.wifiRxBytes = (b.wifiRxBytes > a.wifiRxBytes) ? 
											b.wifiRxBytes - a.wifiRxBytes : 0;
		a.wifiRxBytes = temp;
		
		temp = b.wifiTxBytes;
		
		b.wifiTxBytes = (b.wifiTxBytes > a.wifiTxBytes) ? 
				b.wifiTxBytes - a.wifiTxBytes : 0;
		a.wifiTxBytes = temp;
	}

	public Traffic_Entry get_currentMonth(int _startday, int state) {
		// This and the other three queries return null for a code outside the four constants.
		Traffic_Entry ret = null;
		switch (state) {
		case SPENT_OUT:
			ret = mSPENT_OUT.getTotal_currentMonth(_startday,mClock);
			break;

		case HOME:
			ret = mHOME.getTotal_currentMonth(_startday,mClock);
			break;

		case WORK:
			ret = mWORK.getTotal_currentMonth(_startday,mClock);
			break;

		case ROAMING:
			ret = mROAMING.getTotal_currentMonth(_startday,mClock);
			break;

		}
		return ret;
	}
	
	public Traffic_Entry getTotal_Today(int state) {
		Traffic_Entry ret = null;
		switch (state) {
		case SPENT_OUT:
			ret = mSPENT_OUT.getTotal_Today(mClock);
			break;

		case HOME:
			ret = mHOME.getTotal_Today(mClock);
			break;

		case WORK:
			ret = mWORK.getTotal_Today(mClock);
			break;

		case ROAMING:
			ret = mROAMING.getTotal_Today(mClock);
			break;

		}
		return ret;
	}
    
	public Traffic_Entry getTotal_Week(int _startday, int state) {
		Traffic_Entry ret = null;
		switch (state) {
		case SPENT_OUT:
			ret = mSPENT_OUT.getTotal_currentWeek(_startday,mClock);
			break;

		case HOME:
			ret = mHOME.getTotal_currentWeek(_startday,mClock);
			break;

		case WORK:
			ret = mWORK.getTotal_currentWeek(_startday,mClock);
			break;

		case ROAMING:
			ret = mROAMING.getTotal_currentWeek(_startday,mClock);
			break;

		}
		return ret;
	}
	
	public Traffic_Entry get_Total(int _type) {
		Traffic_Entry ret = null;
		switch (_type) {
		case SPENT_OUT:
			ret = mSPENT_OUT.getTotal();
			break;

		case HOME:
			ret = mHOME.getTotal();
			break;

		case WORK:
			ret = mWORK.getTotal();
			break;

		case ROAMING:
			ret = mROAMING.getTotal();
			break;

		}
		return ret;
	}

	public void store_db(DataHelper _datahelper) {
		//make sure to update the local traffic before we store
		update();
		
		//Write single values
		SharedPreferences.Editor prefedit = mSharedPrefs.edit();
		
		prefedit.putString("loctraffic.bssid_home", BSSID_HOME);
		prefedit.putString("loctraffic.name_home", Name_HOME);
		// Each serving cell is stored as its toString form followed by '|', which restore_db
		// splits again; an empty list is stored as an empty string.
		String sc = "";
		StringBuffer sb = new StringBuffer();
		for (CellLocationContainer c : ServingCells_HOME) {
			sb.append(c.toString() + "|");
		}
		sc = sb.toString();
		prefedit.putString("loctraffic.servingcells_home",sc);
		
		prefedit.putString("loctraffic.bssid_work", BSSID_WORK);
		prefedit.putString("loctraffic.name_work", Name_WORK);
		sb = new StringBuffer();
		for (CellLocationContainer c : ServingCells_WORK) {
			sb.append(c.toString() + "|");
		}
		sc = sb.toString();
		prefedit.putString("loctraffic.servingcells_work",sc);
		
		// Preferences are committed before the database step, so a failure there still leaves the
		// settings saved.
		prefedit.commit();
		
		//Store database
		try {
			// Each bucket is cleaned up with the clock before it is saved. An exception skips the
			// remaining saves and is only logged.
			mSPENT_OUT.cleanup(mClock);
			_datahelper.saveLocationTraffic(mSPENT_OUT.mTrace,
					LocTrafficMediator.SPENT_OUT);
			mWORK.cleanup(mClock);
			_datahelper.saveLocationTraffic(mWORK.mTrace, LocTrafficMediator.WORK);

			mHOME.cleanup(mClock);
			_datahelper
					.saveLocationTraffic(mHOME.mTrace, LocTrafficMediator.HOME);
			mROAMING.cleanup(mClock);
			_datahelper.saveLocationTraffic(mROAMING.mTrace,
					LocTrafficMediator.ROAMING);
		} catch (Exception e) {
			LOG.stackTrace(TAG, e, "store to database: LocTrafficMediator");
		}
	}

	public void restore_db(DataHelper _datahelper) {
		// Read in single values
		//BSSID
		BSSID_HOME = mSharedPrefs.getString("loctraffic.bssid_home", null);
		Name_HOME = mSharedPrefs.getString("loctraffic.name_home", null);

		// Restored cells are appended to the current lists, and State is not recomputed here.
		String sc = mSharedPrefs.getString("loctraffic.servingcells_home", "");
		
		if(!"".equals(sc)){ //there might not be any string at all
			// The pipe is escaped because split takes a regular expression; the length check drops
			// the empty piece left by the trailing separator.
			String[] result = sc.split("\\|");

			for (String c : result) {
				if(c!=null && c.length() > 0){
				CellLocationContainer cnt = new CellLocationContainer();
				cnt.parse(c);
				ServingCells_HOME.add(cnt);
				}
			}
		}
		BSSID_WORK = mSharedPrefs.getString("loctraffic.bssid_work", null);
		Name_WORK = mSharedPrefs.getString("loctraffic.name_work", null);

		sc = mSharedPrefs.getString("loctraffic.servingcells_work", "");
		if(!"".equals(sc)){ //there might not be any string at all	
			String[] result = sc.split("\\|");

			for (String c : result) {
				if(c!=null && c.length() > 0){
				CellLocationContainer cnt = new CellLocationContainer();
				cnt.parse(c);
				ServingCells_WORK.add(cnt);
				}
			}
		}

		// Read database
		try {
			// As in store_db, an exception skips the remaining buckets.
			_datahelper.getLocationTraffic(mSPENT_OUT.mTrace,
					SPENT_OUT);
			_datahelper.getLocationTraffic(mWORK.mTrace, WORK);

			_datahelper.getLocationTraffic(mHOME.mTrace, HOME);
			_datahelper.getLocationTraffic(mROAMING.mTrace, ROAMING);
		} catch (Exception e) {
			LOG.stackTrace(TAG, e, "store to database: LocTrafficMediator");
		}
	}
	
	class PhoneStateListenerImpl extends PhoneStateListener {
		private final LocTrafficMediator mediator; 
		
		public PhoneStateListenerImpl(LocTrafficMediator _mediator){
			mediator = _mediator;
		}
		
		@Override
		public void onCellLocationChanged(CellLocation _cell) {
			// Roaming is assumed when the network reports it or when Roaming.isRoamingMCC flags
			// the network and SIM country codes.
			if (mediator.tManager.isNetworkRoaming() 
	                || Roaming.isRoamingMCC(
	                		mediator.tManager.getNetworkMCC(), mediator.tManager.getSimMCC())) {
				mediator.setState(LocTrafficMediator.ROAMING);
			} else {
				// Dropping to SPENT_OUT first flushes traffic for the old state. When leaving
				// ROAMING, it also lets setWifiState evaluate wifi and cells instead of returning
				// ROAMING again.
				mediator.setState(LocTrafficMediator.SPENT_OUT);

				// setWifiState reads lastLocation, so the new cell is stored first.
				lastLocation = _cell;
				int newlocstate = mediator.setWifiState(mediator.mLastwifistate);
				mediator.setState(newlocstate);
			}
		}
	}


	class BroadcastReceiverImpl extends BroadcastReceiver {
		private final LocTrafficMediator mediator;
		
		public BroadcastReceiverImpl(LocTrafficMediator _mediator){
			mediator = _mediator;
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing extra becomes WIFI_STATE_UNKNOWN, which is handled like any state that is
			// not enabled.
			int wifi_state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,
					WifiManager.WIFI_STATE_UNKNOWN);
			int newlocstate = mediator.setWifiState(wifi_state);
			mediator.setState(newlocstate);
		}
	}
	
    /**
     * Created in the constructor and handed out by the getters; they receive events only after the
     * caller registers them with the system.
     */
    private final BroadcastReceiverImpl WifiStateChangedReceiver;
    private final PhoneStateListener PhoneState;

}
