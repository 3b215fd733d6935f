/*
 * Shows the outcome of one speed test against the average for other users, with bars, values and a
 * verdict for download, upload and ping. onCreate copies the measurements from the intent extras
 * into fields and wires the share, history and map buttons. onStart then builds the bars and
 * labels through getViews, and in engineering mode with the manual video test enabled it also
 * reveals the video timing rows. getTextValue and the SpeedTestUtils helpers share one rule: a
 * measure at or above 120% of the average, or below 80% of it, counts as different, and the sense
 * is inverted for ping. Back navigation returns to SpeedTestActivity instead of the previous
 * screen.
 */
package com.tm.speedtest;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tm.gui.Footerbar;
import com.tm.gui.SpeedTestSummaryGraph;
import com.tm.prefs.local.LocalPreferences;
import com.tm.util.LOG;
import com.tm.view.R;

public class SpeedTestSummary extends Activity   {
	
	
	private TextView tvResult;
	private ViewGroup viewgroup;
	/**
	 * Guards against adding the bar views a second time when onStart runs again after a stop.
	 */
	private boolean viewsAdded;
	Intent tweetIntent;
	private static final String TAG = "RO.Speedtest.Summary";
	public static final String APP_START = "StartSpeedtestSummary";
	Bundle bundle;
	/**
	 * Throughput fields are shown through getmeasurevalue as kbps or Mbps; the ping values are
	 * shown directly in ms.
	 */
	int nUplinkMeasure;
	int nUplinkAverage;
	int nPingAverage;
	int nPingMeasure;
	int nDownlinkMeasure;
	int nDownlinkAverage;
	double dLatitude;
	double dLongitude;
	int videoLoadTime;
	int videoStallTime;
	int videoPlayoutTime;
	int videoPlayTime;
	String videoCodec;
	String videoError;
	private View infoLayout;
	protected AlertDialog infoDialog;
	
	protected ListView m_listView;

	Footerbar footerbar;
	

	@Override
	public void onStart() {
		super.onStart();
		try{
			
			// onCreate has filled the fields by now. The bar views are added only on the first
			// start, so each group keeps a single bar.
			if (!viewsAdded) {
				getViews(nUplinkAverage, nUplinkMeasure, nDownlinkAverage, nDownlinkMeasure, nPingAverage, nPingMeasure);
				viewsAdded = true;
			}
			
			// The video rows start hidden in the layout and are shown only when engineering mode
			// is non-zero and the manual video test is enabled.
			if(LocalPreferences.getEngineeringModeState() != 0 && LocalPreferences.getManualVideotest_enabled()) {
				View ll_divider = findViewById(R.id.fourthstroke);
				ll_divider.setVisibility(View.VISIBLE);
				
				TextView txtview = (TextView)findViewById(R.id.video_load_time);
				txtview.setVisibility(View.VISIBLE);
				txtview.setText("Video Load time " + videoLoadTime + " [ms]");
				
				txtview = (TextView)findViewById(R.id.video_playout_time);
				txtview.setVisibility(View.VISIBLE);
				txtview.setText("Video Play time (w/o stalls)" + videoPlayoutTime + " [ms]");
			
				txtview = (TextView)findViewById(R.id.video_play_time);
				txtview.setVisibility(View.VISIBLE);
				// Total play time is shown only when it exceeds playout by more than a second;
				// e.g. play 5000 with playout 3500 (difference 1500) shows 5000, while play 4200
				// (difference 700) shows 3500.
				int playWithStalls = videoPlayTime - videoPlayoutTime;
				if(playWithStalls>1000 && videoPlayoutTime > 0) {
					txtview.setText("Video Play time (incl. stalls)" + videoPlayTime +  " [ms]");
				} else 
					txtview.setText("Video Play time (incl. stalls)" + videoPlayoutTime +  " [ms]");
				
				txtview = (TextView)findViewById(R.id.video_stall_time);
				txtview.setVisibility(View.VISIBLE);
				// Stalls of 1000 ms or less are shown as 0.
				if(videoStallTime > 1000) {
					txtview.setText("Video Stall time " + videoStallTime + " [ms]");
				} else 
					txtview.setText("Video Stall time 0 [ms]");
				
				txtview = (TextView)findViewById(R.id.video_codec);
				txtview.setVisibility(View.VISIBLE);
				txtview.setText("Video: " + videoCodec);
			
				// The error row stays hidden unless the extras carried an error string.
				if(videoError!=null) {
					txtview = (TextView)findViewById(R.id.video_error);
					txtview.setVisibility(View.VISIBLE);
					txtview.setText("Video Error: " + videoError);
				}
				
			}
			
		} catch (Exception e) {
			LOG.stackTrace(TAG, e);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		try {
			setContentView(R.layout.activity_speed_test_summary);

			footerbar = Footerbar.getInstance(this);
			footerbar.addFooterbar();

			// Keys missing from the extras read as 0, 0.0 or null through the Bundle getters.
			Bundle bundle = this.getIntent().getExtras();
			this.nUplinkMeasure = bundle.getInt("ul.speed");
			this.nUplinkAverage = bundle.getInt("ul.average");
			this.nDownlinkMeasure = bundle.getInt("dl.speed");
			this.nDownlinkAverage = bundle.getInt("dl.average");
			this.nPingMeasure = bundle.getInt("ping.min");
			this.nPingAverage = bundle.getInt("ping.average");
			this.dLatitude = bundle.getDouble("lat");
			this.dLongitude = bundle.getDouble("lon");
			this.videoLoadTime = bundle.getInt("video.load");
			this.videoPlayTime = bundle.getInt("video.play");
			this.videoStallTime = bundle.getInt("video.stall");
			this.videoPlayoutTime = bundle.getInt("video.playout");
			this.videoCodec = bundle.getString("video.codec");
			this.videoError = bundle.getString("video.error");
			
			// The feedback helper receives the same extras, so the share buttons work with the
			// values shown here.
			SpeedTestFeedback feedBack = new SpeedTestFeedback(bundle);
			ImageView ivfacebook = (ImageView) findViewById(R.id.radioopt_speedtest_facebook);
			feedBack.addFacebookFeed(ivfacebook, this);
			
			ImageView ivtwitter = (ImageView) findViewById(R.id.radioopt_speedtest_twitterR);
			feedBack.addTwitterFeed(ivtwitter);
			
			ImageView ivStartHistory = (ImageView) findViewById(R.id.radioopt_speedtest_history);
			ivStartHistory.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Opening history finishes this summary, so returning does not land back on
					// it.
					Intent startIntent = new Intent(getApplicationContext(),History.class);
					startActivity(startIntent);
					finish();
				}
			});
			
			ImageView ivStartHistoryMapView = (ImageView) findViewById(R.id.radioopt_speedtest_map);
			ivStartHistoryMapView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent startIntent = new Intent(getApplicationContext(),
							History_MapView.class);
					startActivity(startIntent);
					finish();
				}
			});
			
		} catch (Exception e) { 
			LOG.stackTrace(TAG, e);
		}
	}

	/**
	 * The parameters carry the same values as the fields. Each metric gets a bar, a formatted
	 * value, a coloured label and a two-part verdict. Ping passes true so that a lower value ranks
	 * as better.
	 */
	private void getViews(int nUplinkAverage, int nUplinkMeasure, int nDownlinkAverage, int nDownlinkMeasure, 
			int nPingAverage, int nPingMeasure) {

		// --Download Views--//

		viewgroup = (ViewGroup) findViewById(R.id.trafficsummaryR);
		// viewgroup is reassigned for each metric and ends up on the ping group, which is the one
		// onDestroy clears.
		viewgroup.addView(SpeedTestSummaryGraph.getBarView(getApplicationContext(), nDownlinkMeasure, nDownlinkAverage, false));

		tvResult = (TextView) findViewById(R.id.download_value);
		tvResult.setText(SpeedTestUtils.getmeasurevalue(nDownlinkMeasure));

		tvResult = (TextView) findViewById(R.id.download_txt_2);
		tvResult.setTextColor(SpeedTestUtils.getBackgroundColor(nDownlinkMeasure, nDownlinkAverage, false));

		tvResult = (TextView) findViewById(R.id.download_result);
		// Index 0 is the faster, slower or comparable verdict; index 1 is the matching text about
		// other users.
		tvResult.setText(getTextValue(nDownlinkMeasure, nDownlinkAverage, false)[0]);
		tvResult.setTextColor(SpeedTestUtils.getBackgroundColor(nDownlinkMeasure, nDownlinkAverage, false));

		tvResult = (TextView) findViewById(R.id.download_users_txt);
		tvResult.setText(getTextValue(nDownlinkMeasure, nDownlinkAverage, false)[1]);

		// --Upload Views--//

		viewgroup = (ViewGroup) findViewById(R.id.uploadsummaryR);
		viewgroup.addView(SpeedTestSummaryGraph.getBarView(getApplicationContext(), nUplinkMeasure, nUplinkAverage, false));
	
		tvResult = (TextView) findViewById(R.id.upload_value);
		tvResult.setText(SpeedTestUtils.getmeasurevalue(nUplinkMeasure));
	
		tvResult = (TextView) findViewById(R.id.upload_txt_2);
		tvResult.setTextColor(SpeedTestUtils.getBackgroundColor(nUplinkMeasure, nUplinkAverage, false));
		
		tvResult = (TextView) findViewById(R.id.upload_result);
		tvResult.setText(getTextValue(nUplinkMeasure, nUplinkAverage, false)[0]);
		tvResult.setTextColor(SpeedTestUtils.getBackgroundColor(nUplinkMeasure, nUplinkAverage, false));

		tvResult = (TextView) findViewById(R.id.upload_users_txt);
		tvResult.setText(getTextValue(nUplinkMeasure, nUplinkAverage, false)[1]);

		// --Ping Views--//

		viewgroup = (ViewGroup) findViewById(R.id.pingsummaryR);
		viewgroup.addView(SpeedTestSummaryGraph.getBarView(getApplicationContext(), nPingMeasure, nPingAverage, true));
	
		tvResult = (TextView) findViewById(R.id.ping_value);
		// Ping is shown as a raw millisecond count rather than through the kbps formatter.
		tvResult.setText(nPingMeasure + "ms");
	
		tvResult = (TextView) findViewById(R.id.ping_txt_2);
		tvResult.setTextColor(SpeedTestUtils.getBackgroundColor(nPingMeasure, nPingAverage, true));
	
		tvResult = (TextView) findViewById(R.id.ping_result);
		tvResult.setText(getTextValue(nPingMeasure, nPingAverage, true)[0]);
		tvResult.setTextColor(SpeedTestUtils.getBackgroundColor(nPingMeasure, nPingAverage, true));
	
		tvResult = (TextView) findViewById(R.id.ping_users_txt);
		tvResult.setText(getTextValue(nPingMeasure, nPingAverage, true)[1]);
	}

	/**
	 * For throughput with an average of 1000, a measure of 1200 gives faster, 799 gives slower and
	 * 800 to 1199 give comparable; ping swaps faster and slower. There is no zero-average guard
	 * here, so an average of 0 with a measure of 0 or more falls into the first branch.
	 */
	private String[] getTextValue(final int measure, final int average, final boolean isPing) {

		final String[] strValue = new String[2];

		if (isPing) {
			if (measure >= average * 1.2) {
				strValue[0] = getApplicationContext().getString(R.string.radioopt_gui_statstmspeedtestsummary_slower);
				strValue[1] = getApplicationContext().getString(R.string.radioopt_gui_statstmspeedtestsummary_otherusers);
			} else if (measure < average * 0.8) {
				strValue[0] = getApplicationContext().getString(R.string.radioopt_gui_statstmspeedtestsummary_faster);
				strValue[1] = getApplicationContext().getString(R.string.radioopt_gui_statstmspeedtestsummary_otherusers);
			} else {
				strValue[0] = getApplicationContext().getString(R.string.radioopt_gui_statstmspeedtestsummary_comparable);
				strValue[1] = getApplicationContext().getString(R.string.radioopt_gui_statstmspeedtestsummary_otherusers_compare);
			}
		} else {

			if (measure >= average * 1.2) {
				strValue[0] = getApplicationContext().getString(R.string.radioopt_gui_statstmspeedtestsummary_faster);
				strValue[1] = getApplicationContext().getString(R.string.radioopt_gui_statstmspeedtestsummary_otherusers);
			} else if (measure < average * 0.8) {
				strValue[0] = getApplicationContext().getString(R.string.radioopt_gui_statstmspeedtestsummary_slower);
				strValue[1] = getApplicationContext().getString(R.string.radioopt_gui_statstmspeedtestsummary_otherusers);
			} else {
				strValue[0] = getApplicationContext().getString(R.string.radioopt_gui_statstmspeedtestsummary_comparable);
				strValue[1] = getApplicationContext().getString(R.string.radioopt_gui_statstmspeedtestsummary_otherusers_compare);
			}
		}
		return strValue;
	}

	@Override
	public void onResume() {
		super.onResume();
		LOG.dd(TAG, getClass().getSimpleName() + ".onResume() ended");	
	}



	/**
	 * Starts SpeedTestActivity explicitly and finishes this screen instead of returning to the
	 * previous activity.
	 */
	public void onBackPressed() {
		Intent startIntent = new Intent(getApplicationContext(),SpeedTestActivity.class);
		startActivity(startIntent);
		finish();
	}

	@Override
	protected void onStop() {
		super.onStop();
	
	}

	@Override
	protected void onPause() {
		super.onPause();
	
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try{
			// Clears only the group viewgroup last pointed to; if getViews never ran, the
			// exception is logged.
			viewgroup.removeAllViews();
		} catch (Exception e) {
			LOG.stackTrace(TAG, e);
		}
		LOG.dd(TAG, getClass().getSimpleName() + ".onDestroy() ended");	
	}

	/**
	 * Click listener that cancels the dialog it was built with.
	 */
	class CancelDialog_Listener implements View.OnClickListener {

		private final AlertDialog mDialog;

		public CancelDialog_Listener(final AlertDialog dialog) {
			this.mDialog = dialog;
		}

		@Override
		public void onClick(final View v) {
			this.mDialog.cancel();
		}
	}
}
