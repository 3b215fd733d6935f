/*
 * Stand-in for com.facebook.android.BaseRequestListener, a helper from the old Facebook Android
 * SDK's samples that no registry serves (it is in no SDK artifact), so this class gives just what
 * the TM app extends.
 */
package com.facebook.android;

import android.util.Log;

/**
 * Logs Graph API errors; subclasses handle onComplete.
 */
public abstract class BaseRequestListener implements AsyncFacebookRunner.RequestListener {

	public void onFacebookError(FacebookError e, Object state) {
		Log.e("Facebook", e.getMessage());
		e.printStackTrace();
	}
}
