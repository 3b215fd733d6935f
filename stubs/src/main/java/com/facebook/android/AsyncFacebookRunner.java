/*
 * Stand-in for com.facebook.android.AsyncFacebookRunner (the old Facebook Android SDK). That SDK is
 * not served as a plain jar by any registry here (only as an AAR that needs its network session
 * classes), so this class gives just what the TM app calls. There is no Graph API here: it
 * completes feed posts locally, without a network.
 */
package com.facebook.android;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs Graph API requests on a new thread and reports to a RequestListener on that thread.
 */
public class AsyncFacebookRunner {
	/** The posts made through this stand-in in this process, in order; a post's id is its number. */
	private static final List<Bundle> FEED = new ArrayList<Bundle>();

	private final Facebook mFacebook;

	public AsyncFacebookRunner(Facebook facebook) {
		mFacebook = facebook;
	}

	/**
	 * A POST to a feed path ("/me/feed") with a valid session and a message or link is added to
	 * the local feed, and listener.onComplete gets the Graph API's answer, {"id":"<number>"}.
	 * Otherwise listener.onFacebookError gets the error the Graph API would give: no valid session,
	 * missing message and link, or a request this stand-in does not serve.
	 */
	public void request(final String graphPath, final Bundle parameters, final String httpMethod,
			final RequestListener listener, final Object state) {
		new Thread() {
			@Override
			public void run() {
				if (!mFacebook.isSessionValid()) {
					listener.onFacebookError(new FacebookError("An active access token must be used to query information about the current user."), state);
				} else if (!"POST".equals(httpMethod) || graphPath == null || !graphPath.endsWith("/feed")) {
					listener.onFacebookError(new FacebookError("Unsupported request: " + httpMethod + " " + graphPath), state);
				} else if (parameters.getString("message") == null && parameters.getString("link") == null) {
					listener.onFacebookError(new FacebookError("(#100) Missing message or attachment"), state);
				} else {
					// Ids here count up from 1 in the order posts are made in this process, unlike
					// the Graph API, whose post ids are not a simple count.
					int id;
					synchronized (FEED) {
						FEED.add(new Bundle(parameters));
						id = FEED.size();
					}
					listener.onComplete("{\"id\":\"" + id + "\"}", state);
				}
			}
		}.start();
	}

	/** The posts made so far in this process, oldest first: what the wall shows. */
	public static List<Bundle> feed() {
		synchronized (FEED) {
			return new ArrayList<Bundle>(FEED);
		}
	}

	/**
	 * Outcome of a request.
	 */
	public interface RequestListener {
		/**
		 * The SDK's RequestListener also had onIOException, onFileNotFoundException and
		 * onMalformedURLException; here only these two exist, since no network call can fail.
		 */
		void onComplete(String response, Object state);

		void onFacebookError(FacebookError e, Object state);
	}
}
