/*
 * Declares one callback that receives whether the user is indoors.
 */
package com.tm.qos;

public interface CallLocation {
	public void setUserLoc(boolean _indoor);
}
