/*
 * Stand-in for com.facebook.android.DialogError (the old Facebook Android SDK). That SDK is not
 * served as a plain jar by any registry here (only as an AAR that needs its network session
 * classes), so this class gives just the type the TM app's dialog listeners name.
 */
package com.facebook.android;

/**
 * A failure of the login dialog itself (the real one: a page that did not load).
 */
public class DialogError extends Throwable {

	/**
	 * Only a message is kept here; the SDK's DialogError also took an error code and the failing
	 * URL.
	 */
	public DialogError(String message) {
		super(message);
	}
}
