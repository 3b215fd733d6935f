/*
 * Posts a speed-test result to the user's Facebook wall, reusing a stored login when one is still
 * valid. onCreate copies the intent extras (comment, picture URL, map URL, timestamp) into static
 * fields and restores the saved access token. It then either posts at once or opens the login
 * dialog, whose listener saves the new credentials and posts. postImageonWall is static and reads
 * only those static fields, so it works only after onCreate has filled them. The post itself is an
 * asynchronous Graph request whose result reaches SampleUploadListener.
 */
package com.tm.speedtest;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Toast;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.BaseRequestListener;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.tm.monitoring.TMConfiguration;
import com.tm.monitoring.TMCoreMediator;
import com.tm.util.LOG;
import com.tm.view.R;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class SpeedTestFeedbackFacebook extends Activity {
	/**
	 * Static so that the static postImageonWall can reach the session; it is created anew in every
	 * onCreate.
	 */
	private static Facebook facebook;
	
	/**
	 * Resolved once, when the class is initialised, from the shared configuration.
	 */
	private static final String APP_ID = TMCoreMediator.getTMConfiguration().getFacebookAppId();
		
	/**
	 * Permissions requested in the authorize call of loginAndPostToWall.
	 */
	private static final String[] PERMISSIONS = new String[] { "publish_stream", "read_stream" };
	private static final String TOKEN = "access_token";
	private static final String EXPIRES = "expires_in";
	/**
	 * Name of the private SharedPreferences file that holds the token and expiry under the two
	 * keys above.
	 */
	private static final String KEY = "facebook-credentials";
	private static String TAG = "RO.SpeedTestFeedback.Facebook";
	/**
	 * Application context that the static postImageonWall uses to resolve the store link strings.
	 */
	public static Context _ctx;
	/**
	 * Comment text from the "Comment" extra; after login, LoginDialogListener posts only when this
	 * is non-null.
	 */
	private static String fbPostMessage;
	static String strPictureUrl;
	static String strMapUrl;
	static Date timestamp;
	static SimpleDateFormat df;
	protected AlertDialog infoDialog;

	/**
	 * Writes the session's token and expiry with commit, which stores synchronously and returns
	 * whether the write succeeded.
	 */
	public boolean saveCredentials(Facebook facebook) {
		SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences(KEY,Context.MODE_PRIVATE).edit();
		editor.putString(TOKEN, facebook.getAccessToken());
		editor.putLong(EXPIRES, facebook.getAccessExpires());
		return editor.commit();
	}

	/**
	 * When nothing is stored, the token becomes null and the expiry 0, and the result is whatever
	 * the SDK's own session check reports for those values.
	 */
	public boolean restoreCredentials(Facebook facebook) {
		SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(KEY, Context.MODE_PRIVATE);
		facebook.setAccessToken(sharedPreferences.getString(TOKEN, null));
		facebook.setAccessExpires(sharedPreferences.getLong(EXPIRES, 0));		
		return facebook.isSessionValid();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try{
			// Must be set before either posting path runs, because postImageonWall reads it to
			// build the action link.
			_ctx = getApplicationContext();
			LOG.dd(TAG,"App_ID: "+APP_ID);
			facebook = new Facebook(APP_ID);
			// The returned flag is ignored here; the same validity check is repeated below to
			// choose the path.
			restoreCredentials(facebook);
			 fbPostMessage = getIntent().getStringExtra("Comment");
			 strPictureUrl = getIntent().getStringExtra("pictureUrl");
			 strMapUrl = getIntent().getStringExtra("mapUrl");
			 
			 // A missing extra gives 0, so the description would then show the epoch instant in
			 // the device time zone.
			 long timestamp_ms = getIntent().getLongExtra("timestamp",0);
			 df = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss z");
			 timestamp = new Date();
			 timestamp.setTime(timestamp_ms);
			
			// Without a valid session, posting happens only after login succeeds; with one, it
			// happens right away.
			if (!facebook.isSessionValid()) {
				loginAndPostToWall();
			} else {
				
				 postImageonWall();
				 	// The request is asynchronous, so this toast and finish happen as soon as the
				 	// request is queued, not after the server confirms.
				 	showToast(R.string.radioopt_facebook_message_posted);
					finish();
		
			}
			
		} catch (Exception e) {
			// Any failure here is only logged, and the activity is left open.
			LOG.stackTrace(TAG, e);
		}
	
	}

	@Override
	protected void onDestroy() {
		LOG.dd(TAG,TAG+".onDestroy");
		super.onDestroy();
	}

	public static void postImageonWall() {
		try {
			AsyncFacebookRunner mAsyncRunner;
			mAsyncRunner = new AsyncFacebookRunner(facebook);
			
			// Empty or "Plus", which is appended to the post name and the action label, e.g.
			// "Radioopt Traffic Monitor Plus".
			String strTMPlus = "";
			TMConfiguration config = TMCoreMediator.getTMConfiguration();
			if(config.isTMPlus()) {
				strTMPlus = "Plus";
			}
			
			 Bundle params = new Bundle();
			 params.putString("message", fbPostMessage);
			 params.putString("description", "My Speedtest Results ("+df.format(timestamp)+")");
			 params.putString("link", strMapUrl);
			 params.putString("name","Radioopt Traffic Monitor "+strTMPlus);
			 params.putString("caption", " ");
	         params.putString("picture", strPictureUrl);
	         
	         // The Graph "actions" parameter takes a JSON array as a string, here with one object
	         // holding a name and a link.
	         JSONArray array = new JSONArray();
	         JSONObject actions = new JSONObject();
	         actions.put("name", "Download Traffic Monitor "+strTMPlus+" for Android");
	         if(config.isTMPlus()) {
	        	 	actions.put("link","http://"+_ctx.getString(R.string.urlgoogleplay));
			} else {
				actions.put("link","http://"+_ctx.getString(R.string.urlgoogleplay_tm));
			}
	         array.put(actions);
	         params.putString("actions", array.toString());
			
	        // An outer instance is built only so the inner listener class can be instantiated.
	        mAsyncRunner.request("/me/feed", params, "POST", (new SpeedTestFeedbackFacebook()).new SampleUploadListener(), null);
			
		} catch (Exception e) {
			LOG.stackTrace(TAG, e);
		}
	}

	/**
	 * Forces the dialog login; the outcome arrives in LoginDialogListener, which saves the
	 * credentials and posts.
	 */
	public void loginAndPostToWall() {
		// Login and get permissions
		facebook.authorize(this, PERMISSIONS, Facebook.FORCE_DIALOG_AUTH, new LoginDialogListener());
	}

	/**
	 * Resolves the resource with an empty format argument and shows nothing if the result is
	 * blank.
	 */
	private void showToast(int idRes) {
		String sToast = getString(idRes, "");
		if (sToast != null && sToast.trim().length() > 0)
			Toast.makeText(getApplicationContext(), sToast, Toast.LENGTH_SHORT)
					.show();
	}

	/**
	 * Common error handling for dialog listeners: it prints the stack trace and ignores cancel,
	 * leaving onComplete to subclasses.
	 */
	public abstract class BaseDialogListener implements Facebook.DialogListener {

		@Override
		public void onFacebookError(FacebookError e) {
			e.printStackTrace();
		}

		@Override
		public void onError(DialogError e) {
			e.printStackTrace();
		}

		@Override
		public void onCancel() {
		}

	}

	public class PostDialogListener extends BaseDialogListener {

		@Override
		public void onComplete(Bundle values) {
			// The presence of a post id alone decides between the success and failure toasts.
			String postId = values.getString("post_id");
			if (postId != null) {
				showToast(R.string.radioopt_facebook_message_posted);
			} else {
				showToast(R.string.radioopt_facebook_post_failed);
			}
		}
	}

	class LoginDialogListener implements Facebook.DialogListener {
		public void onComplete(Bundle values) {
			saveCredentials(facebook);
			
			// When there is no comment, login ends with the credentials saved, but no post is made
			// and the activity stays open.
			if (fbPostMessage != null) {

				postImageonWall();
				showToast(R.string.radioopt_facebook_message_posted);
				finish();
			}
		}

		/**
		 * Every login failure or cancel shows a toast and closes the activity without posting.
		 */
		public void onFacebookError(FacebookError error) {
			showToast(R.string.radioopt_facebook_auth_failed);
			finish();
		}

		public void onError(DialogError error) {
			showToast(R.string.radioopt_facebook_auth_failed);
			finish();
		}

		public void onCancel() {
			showToast(R.string.radioopt_facebook_auth_cancelled);
			finish();
		}
	}
	
	/**
	 * Receives the asynchronous wall-post response: on success it logs, shows a toast and
	 * finishes; on a Facebook error it only logs.
	 */
	public class SampleUploadListener extends BaseRequestListener {

        @Override
        public void onComplete(final String response, final Object state) {
            try {
                // process the response here
                LOG.dd(TAG, "Response: " + response.toString());

                Toast.makeText(getApplicationContext(), "Message Posted", Toast.LENGTH_SHORT).show();
    			finish();
               
            } catch (Exception e) {
                // report and other error handling code.
                LOG.stackTrace(TAG, e);
                finish();
            }

        }

        @Override
        public void onFacebookError(FacebookError e, Object state) {
            // The activity is not finished on this path.
            LOG.dd("FACEBOOKERROR", e.toString());
        }

    }
}
