package com.tm.util;

import android.telephony.CellLocation;

/**
 * @about Serializable data object that contains Cell ID, MCC, MNC, Network
 *        Interface ID, and Network Roaming information
 * 
 */
public class CellLocation_MCCMNC {

	// Network Type - DOES NOT CONFORM TO NAMING CONVENTIONS!
	public int NetworkType = 0;

	// Cell
	public CellLocationContainer Cell = new CellLocationContainer();

	// Mobile Country Code and Mobile Network Code
	public Integer MCCMNC = 0;

	// Roaming
	public boolean Roaming = false;

	/**
	 * Cells are compared with the CellLocationContainer overload, so two objects whose cells are
	 * INVALID are never equal.
	 */
	@Override
	public boolean equals(Object o) {
		if (o instanceof CellLocation_MCCMNC) {
			CellLocation_MCCMNC cell = (CellLocation_MCCMNC)o;
			if (o != null && this.Cell.equals(cell.Cell)
					&& this.MCCMNC.equals(cell.MCCMNC)
					&& this.NetworkType == cell.NetworkType
					&& this.Roaming == cell.Roaming)
				return true;
		}
		return false;
	}

	/**
	 * Default Constructor
	 */
	public CellLocation_MCCMNC() {
		NetworkType = 0;
		Roaming = false;
	}

	/**
	 * Sets cell location and network information
	 * 
	 * @param _cell cell location
	 * @param _MCCMNC mobile country and network code
	 * @param _NetworkType network type
	 * @param _Roaming roaming state
	 */
	public void setCellLocation(CellLocation _cell, Integer _MCCMNC,
			int _NetworkType, boolean _Roaming) {
		// Cell is updated in place, not replaced.
		Cell.setCellLocation(_cell);
		MCCMNC = _MCCMNC;
		NetworkType = _NetworkType;
		Roaming = _Roaming;
	}

	/**
	 * Copies all values from another object
	 * 
	 * @param _copy source object
	 */
	public void copy(CellLocation_MCCMNC _copy) {
		Cell.copy(_copy.Cell);
		MCCMNC = _copy.MCCMNC;
		NetworkType = _copy.NetworkType;
		Roaming = _copy.Roaming;
	}

	/**
	 * Serializes object into a String
	 * 
	 * @return - Serialized String
	 */
	public String toString() {
		// Output looks like "12345|10#20|3|0": code, cell string, network type, then 1 or 0 for
		// roaming.
		StringBuilder result = new StringBuilder();
		result.append(MCCMNC + "|"); //$NON-NLS-1$
		result.append(Cell);
		result.append("|" + NetworkType); // Warining!!! non consistent naming //$NON-NLS-1$
		result.append("|" + ((Roaming == true) ? "1" : "0")); //$NON-NLS-1$ //$NON-NLS-2$
		return result.toString();
	}

	@Override
	public int hashCode() {
		// MCCMNC is unboxed here and dereferenced in equals, so it must not be null.
		int hash = 713;
		hash = hash + MCCMNC;
		hash = hash * 31 + (Cell == null ? 0 : Cell.hashCode());
		hash = hash * 31 + NetworkType;
		hash = hash * 32 + (Roaming == true ? 1 : 0);
		return hash;
	}
}
