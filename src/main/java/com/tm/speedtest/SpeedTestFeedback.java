/*
 * Builds and shares one speed-test result. The constructor copies a test's uplink, downlink and
 * ping figures, time, location and network text from a Bundle into static fields, so the static
 * methods must not run before an instance exists. getUrlForFeedbackMessage packs those fields into
 * a Base64 query on the configured feedback URL, and getFacebookComment turns the three rankings
 * into a share sentence. sendFeedback shows a dialog with a preview picture and an editable
 * comment, then starts SpeedTestFeedbackFacebook; addFacebookFeed and addTwitterFeed attach these
 * actions to image views.
 */
package com.tm.speedtest;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.tm.monitoring.TMConfiguration;
import com.tm.monitoring.TMCoreMediator;
import com.tm.util.LOG;
import com.tm.view.R;

import java.util.List;

public class SpeedTestFeedback
{
	private static final String TAG = "RO.SpeedTestFeedback";
	/**
	 * Set by addFacebookFeed and read later by its click listener, so the activity from the latest
	 * call is the one used.
	 */
	static Activity _activity;
	AlertDialog infoDialog;
	/**
	 * Assigned at the end of sendFeedback and read by the OK listener once a click is handled.
	 */
	static EditText input; 

	static int nUplinkMeasure, nUplinkAverage,
		nDownlinkMeasure, nDownlinkAverage,
		nPingMeasure, nPingAverage;
	static long time;
	static double lon,lat;
	static String strNetworkInfo;

	static TMCoreMediator tmCore;

	static Context mCtx;

	static Intent mySpeeds;

	/**
	 * Absent keys give 0 for the numbers and null for the network text; because the fields are
	 * static, each new instance replaces the values for all callers.
	 */
	SpeedTestFeedback(Bundle bundle)
	{
		tmCore = TMCoreMediator.getInstance();
		mCtx = TMCoreMediator.getAppContext();
		nUplinkMeasure = bundle.getInt("ul.speed");
		nUplinkAverage = bundle.getInt("ul.average");
		nDownlinkMeasure = bundle.getInt("dl.speed");
		nDownlinkAverage = bundle.getInt("dl.average");
		nPingMeasure = bundle.getInt("ping.min");
		nPingAverage = bundle.getInt("ping.average");
		time = bundle.getLong("st.time");
		lat = bundle.getDouble("lat");
		lon = bundle.getDouble("lon");
		strNetworkInfo = bundle.getString("networkinfo");
	}




	public static void sendFeedback (Activity activity){

		AlertDialog.Builder adbFeedback = new AlertDialog.Builder(activity);
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View infoLayout = inflater.inflate(R.layout.dialog_speed_facebook, (ViewGroup) activity.findViewById(R.id.layout_root));

		final AlertDialog infoDialog = adbFeedback.create();
		infoDialog.setView(infoLayout, 0,0,0,0);

		infoDialog.show();

		Button ok_button = (Button) infoLayout.findViewById(R.id.info_ok);		


		// Rebuilt on every sendFeedback call; the comment extra is added only when OK is pressed.
		mySpeeds = new Intent(mCtx, SpeedTestFeedbackFacebook.class);
		String strPictureScript = "picture.php";
		String strIndexScript = "index.php";

		mySpeeds.putExtra("pictureUrl", getUrlForFeedbackMessage(strPictureScript));
		mySpeeds.putExtra("mapUrl", getUrlForFeedbackMessage(strIndexScript));
		mySpeeds.putExtra("timestamp", time);

		// define the onclick listener for ok button
		ok_button.setOnClickListener(new View.OnClickListener() {

			public void onClick(View paramView) {
				// go further with start util activity by intent
				String value = input.getText().toString().trim();
				mySpeeds.putExtra("Comment", value);
				infoDialog.cancel();
				// The activity is started from the application context rather than an activity,
				// which requires a new task.
				mySpeeds.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				mCtx.startActivity(mySpeeds);
			}
		});

		// define the onclick listener for cancel button
		Button cancel_button = (Button) infoLayout.findViewById(R.id.info_cancel);
		cancel_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				infoDialog.cancel();
			}
		});

		final ImageView ivScreen = (ImageView) infoLayout.findViewById(R.id.speedtest_result_min);
		// A failure while building the picture URL or starting the load is logged, and the dialog
		// stays open without a picture.
		try {
			String img_url = getUrlForFeedbackMessage("picture_black.php");
			LOG.dd(TAG, img_url);

			// the picture is shown when it has loaded, without holding up the dialog
			SpeedTestFeedbackImageTask task = new SpeedTestFeedbackImageTask() {
				@Override
				protected void onPostExecute(Bitmap bmp) {
					ivScreen.setImageBitmap(bmp);
				}
			};
			task.execute(img_url);
		} catch (Exception e) {
			LOG.stackTrace(TAG, e);
		}

		input = (EditText)infoLayout.findViewById(R.id.editComment);
		// Pre-fills the comment with the ranking sentence; it stays empty when any ranking is -1.
		input.setText(getFacebookComment());

	}



	/**
	 * strScript is used only when a location is known. When lon and lat are both 0, picture.php is
	 * used instead, so a call with "index.php" and no location still returns the picture URL.
	 */
	public static String getUrlForFeedbackMessage(String strScript) {

		String strPictureScript = "picture.php";
		String strHandsetModel = "";

		try {
			// An HTC device reports only the model; any other gets the upper-cased manufacturer
			// plus the model, so "samsung" with model "X" gives "SAMSUNG X".
			if(android.os.Build.MANUFACTURER.equals("HTC"))strHandsetModel=android.os.Build.MODEL;
			else strHandsetModel=android.os.Build.MANUFACTURER.toUpperCase()+" "+android.os.Build.MODEL;
		} catch (Exception ex){
			LOG.stackTrace(TAG, ex);
		}

		String strTMPlus = "";
		TMConfiguration config = TMCoreMediator.getTMConfiguration();
		// The tm parameter is "Plus" on the Plus configuration and empty otherwise.
		if(config.isTMPlus())strTMPlus="Plus";
		String strBaseurl = config.getFacebookFeedbackURL();
		String strResources = "dlm="+nDownlinkMeasure+"&ulm="+nUplinkMeasure+"&pm="+nPingMeasure 
				+"&dla="+nDownlinkAverage+"&ula="+nUplinkAverage+"&pa="+nPingAverage
				+ "&tm=" + strTMPlus
				+ "&hm=" + strHandsetModel
				+ "&op=" + strNetworkInfo 
				+"&lon=" + lon +"&lat="+lat+"&time="+time;

		// The values are joined as they stand and the whole string is Base64-encoded; NO_WRAP
		// keeps the result free of line breaks inside the URL.
		String strResourcesEncoded = "?res="+Base64.encodeToString(strResources.getBytes(),Base64.NO_WRAP);
		String script = (lon == 0 && lat == 0)? strPictureScript : strScript; 
		String img_url= strBaseurl+script+strResourcesEncoded;

		return img_url;
	}

	/**
	 * The sentence depends on the sum of the three rankings: 2 or less gives the worse text, 3 to
	 * 6 the good text, and above 6 the better text. Rankings 1, 2 and 1 sum to 4 and give the good
	 * text.
	 */
	public static String getFacebookComment()
	{
		int nDownloadRanking = SpeedTestUtils.getRanking(nDownlinkMeasure, nDownlinkAverage, false);
		int nUploadRanking = SpeedTestUtils.getRanking(nUplinkMeasure, nUplinkAverage, false);
		int nPingRanking = SpeedTestUtils.getRanking(nPingMeasure, nPingAverage, true);

		int nSum = nDownloadRanking + nUploadRanking + nPingRanking;
		String sRes = "";
		if (nDownloadRanking != -1 && nUploadRanking != -1 && nPingRanking != -1)
		{
			if (nSum <= 2) sRes += mCtx.getString(R.string.radioopt_facebook_share_worse);
			else if (nSum > 2 && nSum <= 6) sRes += mCtx.getString(R.string.radioopt_facebook_share_good);
			else if (nSum > 6) sRes += mCtx.getString(R.string.radioopt_facebook_share_better);

			// The network text and the closing phrase are appended after a space each.
			sRes += " " + strNetworkInfo + " " + mCtx.getString(R.string.radioopt_facebook_share_with_tm) ;
		}


		return sRes;
	}

	/**
	 * Looks for the first activity from a package starting with com.twitter.android that can take
	 * a plain-text share, and targets it directly. The view is shown only when one is found;
	 * otherwise its visibility is left as it is.
	 */
	public void addTwitterFeed(ImageView ivTwitter)
	{
		try {

			final Intent tweetIntent = new Intent(Intent.ACTION_SEND);
			// The message is the share sentence followed by the index.php map URL.
			String strMsg = getFacebookComment() + " " +getUrlForFeedbackMessage("index.php");
			tweetIntent.putExtra(Intent.EXTRA_TEXT, strMsg);
			tweetIntent.setType("text/plain");

			PackageManager packManager = mCtx.getPackageManager();
			List<ResolveInfo> resolvedInfoList = packManager.queryIntentActivities(tweetIntent,  PackageManager.MATCH_DEFAULT_ONLY);

			boolean resolved = false;
			for(ResolveInfo resolveInfo: resolvedInfoList){
				if(resolveInfo.activityInfo.packageName.startsWith("com.twitter.android")){
					tweetIntent.setClassName(
							resolveInfo.activityInfo.packageName, 
							resolveInfo.activityInfo.name );
					resolved = true;
					break;
				}
			}
			if(resolved){
				ivTwitter.setVisibility(View.VISIBLE);
				ivTwitter.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						tweetIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						mCtx.startActivity(tweetIntent);
					}

				});
			}else{
				LOG.dd(TAG, "No TwitterClient found");
			}
		}catch(Exception ex){
			LOG.stackTrace(TAG, ex);	
		}
	}


	/**
	 * The click opens the same dialog as sendFeedback, using the activity stored here.
	 */
	public void addFacebookFeed(ImageView ivfacebook, Activity activity)
	{
		_activity = activity;

		ivfacebook.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) 
			{
				sendFeedback(_activity);
			}

		});
	}


}
