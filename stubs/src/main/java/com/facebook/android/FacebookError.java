/*
 * Stand-in for com.facebook.android.FacebookError (the old Facebook Android SDK). That SDK is not
 * served as a plain jar by any registry here (only as an AAR that needs its network session
 * classes), so this class gives just what the TM app and the other stand-ins use.
 */
package com.facebook.android;

/**
 * An error answer of the Graph API.
 */
public class FacebookError extends RuntimeException {

	public FacebookError(String message) {
		super(message);
	}
}
