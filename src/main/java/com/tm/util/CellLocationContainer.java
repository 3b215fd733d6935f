package com.tm.util;

import android.telephony.CellLocation;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

/**
 * @about Serializable cell id information.
 */
public class CellLocationContainer {

	/**
	 * Cell ID Constants
	 */
	public final int INVALID = -1;
	/**
	 * These constants are instance fields, not static, so they can only be read through an
	 * instance.
	 */
	public final int GSM = 1;
	public final int CDMA = 2;

	/**
	 * See setting values
	 */
	public int Type = INVALID;

	/*
	 * CDMA Cell Info
	 */
	public int mBaseStationId = -1;
	public int mSystemId = -1;
	public int mNetworkId = -1;
	public int mBaseStationLatitude = Integer.MAX_VALUE;
	public int mBaseStationLongitude = Integer.MAX_VALUE;

	/*
	 * GSM Cell Info
	 */
	public int mLac = -1; // can be GSMCellLocation.UNKNOWN_CID
	public int mCid = -1; // GSMCellLocation.UNKNOWN_CID

	/**
	 * Sets cell location, must cast to eather {@link GsmCellLocation} or
	 * {@link CdmaCellLocation}
	 * 
	 * @param _cell cell location
	 */
	public void setCellLocation(CellLocation _cell) {
		// Reset first so that null or an unknown CellLocation subclass leaves the container
		// INVALID. Fields of the other cell type keep their earlier values.
		Type = INVALID;
		if (_cell != null) {
			if (_cell instanceof GsmCellLocation) {
				GsmCellLocation c = (GsmCellLocation)_cell;
				Type = GSM;
				mLac = c.getLac();
				mCid = c.getCid();
			} else if (_cell instanceof CdmaCellLocation) {
				CdmaCellLocation c = (CdmaCellLocation)_cell;
				Type = CDMA;
				mBaseStationId = c.getBaseStationId();
				mSystemId = c.getSystemId();
				mNetworkId = c.getNetworkId();
				mBaseStationLatitude = c.getBaseStationLatitude();
				mBaseStationLongitude = c.getBaseStationLongitude();
			}
		}
	}

	/**
	 * Copies a cell location
	 * 
	 * @param _copy source cell location
	 */
	public void copy(CellLocationContainer _copy) {
		Type = _copy.Type;
		mBaseStationId = _copy.mBaseStationId;
		mSystemId = _copy.mSystemId;
		mNetworkId = _copy.mNetworkId;
		mBaseStationLatitude = _copy.mBaseStationLatitude;
		mBaseStationLongitude = _copy.mBaseStationLongitude;
		mLac = _copy.mLac;
		mCid = _copy.mCid;
	}

	/**
	 * 
	 * @return String representation of the cell location
	 */
	public String toString() {
		// GSM gives "lac#cid", e.g. "10#20". CDMA gives five values, each followed by '#', in the
		// order system, network, base station, longitude, latitude.
		StringBuilder result = new StringBuilder();
		if (Type == INVALID) {
			result.append("null"); //$NON-NLS-1$
		} else {
			if (Type == GSM) {
				result.append(mLac + "#"); //$NON-NLS-1$
				result.append(mCid);
			} else if (Type == CDMA) {
				result.append(mSystemId + "#"); //$NON-NLS-1$
				result.append(mNetworkId + "#"); //$NON-NLS-1$
				result.append(mBaseStationId + "#"); //$NON-NLS-1$
				result.append(mBaseStationLongitude + "#"); //$NON-NLS-1$
				result.append(mBaseStationLatitude + "#"); //$NON-NLS-1$
			}
		}
		return result.toString();
	}

	/**
	 * Parses a '#'-separated cell location string.
	 * 
	 * @param _value serialized cell location
	 */
	public void parse(String _value) {
		if (_value != null && _value != "") { //$NON-NLS-1$
			String[] values = _value.split("\\#"); //$NON-NLS-1$
			// Two fields are read as GSM lac and cid. Five or six fields are read as CDMA, using the
			// first five in toString order. Any other count sets INVALID. Non-numeric fields throw
			// NumberFormatException from Integer.parseInt.
			if (values.length == 2) {
				Type = GSM;
				mLac = Integer.parseInt(values[0]);
				mCid = Integer.parseInt(values[1]);
			} else if (values.length == 5 || values.length == 6) {
				Type = CDMA;
				mSystemId = Integer.parseInt(values[0]);
				mNetworkId = Integer.parseInt(values[1]);
				mBaseStationId = Integer.parseInt(values[2]);
				mBaseStationLongitude = Integer.parseInt(values[3]);
				mBaseStationLatitude = Integer.parseInt(values[4]);
			} else {
				Type = INVALID;
			}
		} else {
			Type = INVALID;
		}
	}

	/**
	 * 
	 * @param _cell cell location to compare with
	 * @return true if both describe the same cell
	 */
	public boolean equals(CellLocationContainer _cell) {
		// This is an overload, not an override of Object.equals. Two INVALID containers never
		// compare equal.
		boolean result = false;
		if (_cell != null && Type == _cell.Type) {
			if (Type == GSM) {
				result = mLac == _cell.mLac && mCid == _cell.mCid;
			} else if (Type == CDMA) {
				result = mSystemId == _cell.mSystemId
						&& mNetworkId == _cell.mNetworkId
						&& mBaseStationId == _cell.mBaseStationId
						&& mBaseStationLongitude == _cell.mBaseStationLongitude
						&& mBaseStationLatitude == _cell.mBaseStationLatitude;
			}
		}
		return result;
	}

	@Override
	public int hashCode() {
		// Latitude and longitude are left out, so containers equal under equals still share a
		// hash.
		int hash = 527;
		hash = hash + Type;
		hash = hash * 31 + mBaseStationId;
		hash = hash * 31 + mSystemId;
		hash = hash * 31 + mNetworkId;
		hash = hash * 31 + mLac;
		hash = hash * 31 + mCid;
		return hash;
	}
}
