/*
 * Stand-in for com.facebook.android.Facebook (the old Facebook Android SDK). That SDK is not served
 * as a plain jar by any registry here (only as an AAR that needs its network session classes), so
 * this class gives just what the TM app calls. It logs in through a local dialog, without a
 * network.
 */
package com.facebook.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;

import java.security.SecureRandom;

/**
 * The session of one app: an access token and its expiry (ms since the epoch, 0 = never).
 */
public class Facebook {
	/** As activityCode: log in through the dialog. */
	public static final int FORCE_DIALOG_AUTH = -1;

	private static final String TOKEN = "access_token";
	private static final String EXPIRES = "expires_in";

	private final String mAppId;
	private String mAccessToken = null;
	private long mAccessExpires = 0;

	public Facebook(String appId) {
		if (appId == null)
			throw new IllegalArgumentException("You must specify your application ID when instantiating a Facebook object.");
		mAppId = appId;
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	public void setAccessToken(String token) {
		mAccessToken = token;
	}

	public long getAccessExpires() {
		return mAccessExpires;
	}

	public void setAccessExpires(long time) {
		mAccessExpires = time;
	}

	/** A token is set and has not expired. */
	public boolean isSessionValid() {
		return getAccessToken() != null && (getAccessExpires() == 0 || System.currentTimeMillis() < getAccessExpires());
	}

	/**
	 * Shows the login dialog on activity, naming the app and the permissions asked for. "Log in"
	 * opens a new session (a fresh random token that does not expire) and hands its values
	 * (access_token, expires_in in seconds, "0" = never) to listener.onComplete; "Cancel" or Back
	 * calls listener.onCancel. There is no Facebook app here, so every activityCode uses the
	 * dialog.
	 */
	public void authorize(Activity activity, String[] permissions, int activityCode, final DialogListener listener) {
		new AlertDialog.Builder(activity)
				.setTitle("Facebook")
				.setMessage("Log in to app " + mAppId + " and allow: " + TextUtils.join(", ", permissions))
				.setPositiveButton("Log in", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The token is 48 hex characters of local randomness that the Graph API
						// would not accept; here it only makes isSessionValid true.
						byte[] bytes = new byte[24];
						new SecureRandom().nextBytes(bytes);
						StringBuilder token = new StringBuilder();
						for (byte b : bytes)
							token.append(String.format("%02x", b));
						Bundle values = new Bundle();
						values.putString(TOKEN, token.toString());
						values.putString(EXPIRES, "0");
						setAccessToken(values.getString(TOKEN));
						setAccessExpires(0);
						listener.onComplete(values);
					}
				})
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						listener.onCancel();
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						listener.onCancel();
					}
				})
				.show();
	}

	/**
	 * Outcome of the login dialog.
	 */
	public interface DialogListener {
		void onComplete(Bundle values);

		/**
		 * Never called here; the SDK called it when the login page answered with an error.
		 */
		void onFacebookError(FacebookError e);

		/**
		 * Never called here, since the dialog is local; the SDK called it when the login page
		 * failed to load.
		 */
		void onError(DialogError e);

		void onCancel();
	}
}
