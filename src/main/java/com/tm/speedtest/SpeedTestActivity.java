/*
 * Runs the speed-test screen. It configures and owns a SpeedoMeter, receives its numbered progress
 * events in progressUpdate, and turns them into a needle animation, a five-digit counter, per-step
 * progress bars and result texts. A run is a chain of steps: download, upload, HTTP ping and ping,
 * a web page load, and an optional video playback. Most finishing handlers show their result and
 * then post the next event code to the meter's handler, often after clockPark has wound the needle
 * down. doneAndRestart and restartOnError end a run and lead back to downloadReady, the only place
 * that makes the speedometer a start button. Shared state is the meter, currClockValue, and the
 * views that addNumbers creates after the first layout pass, which resetUI and updateClock need.
 */
package com.tm.speedtest;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.Html;
import android.text.SpannedString;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tm.gui.Footerbar;
import com.tm.monitoring.TMCoreMediator;
import com.tm.monitoring.TMMonitor;
import com.tm.prefs.local.LocalPreferences;
import com.tm.util.LOG;
import com.tm.util.ToolsApi;
import com.tm.util.Utils;
import com.tm.view.R;

public class SpeedTestActivity extends Activity implements STProgressListener
{
	private static final String TAG = "RO.SpeedTest";

	public static final String APP_START = "StartSpeedTest";

	// 1: Overlay, 2: Linear, 3: Relative

	private static final int iLayoutMode = 3;

	/**
	 * Created in onCreate with the application context and this activity as its progress listener.
	 * Its handler is the message queue that all later steps post their event codes to.
	 */
	SpeedoMeter meter ;
	ImageView needleImageView;
	ImageView speedometer;
	ImageView[] numberBitmaps;
	LinearLayout numberContainer;
	/**
	 * The value the needle and digits were last asked to show. It is the start angle of the next
	 * needle animation, and it is reset to 0 when a new phase begins.
	 */
	int currClockValue;
	/**
	 * elapsedRealtime of the last clock redraw that updateProgressClock allowed, used for its 100
	 * ms throttle.
	 */
	long lastClockUpdate;
	ImageView startMap;
	ImageView startHistory;
	Animation mRotateAnimation;
	/**
	 * Screen-bright wake lock, created in onCreate only when a PowerManager is returned.
	 * warmUpStart acquires it with a two-minute timeout.
	 */
	PowerManager.WakeLock wl;
	AlertDialog  waitFeedbackDlg;

	TextView mPlaytime;
	TextView mLoadTime;
	TextView mStalltime;
	TextView mVideo;

	WebView webView;

	/**
	 * last_timestamp and playtime accumulate the video playback time across videoPoll calls. Both
	 * are reset in videoStart.
	 */
	long last_timestamp;
	long playtime;
	/**
	 * Text shown on the clock while a server is being selected. Event 1001 appends one dot to it
	 * each time it arrives.
	 */
	String mProgress;

	/**
	 * Stays set after a video step, so onFeedbackReceived can add its load, play, stall and
	 * playout figures to the summary. It stays null when no video step ran.
	 */
	CustomVideoView myVideoView;

	Footerbar footerbar;
	/** internal state variable, true when no speedtest entries are available */
	boolean bHistoryEmpty;

	protected AlertDialog infoDialog;
	private View infoLayout;


	/**
	 * Installed as the speedometer's click listener only by downloadReady, and removed again by
	 * warmUpStart while a test runs.
	 */
	View.OnClickListener startClick = new StartEvent();


	/**
	 * Cancel handler for the mobile-data warning: closes the dialog and refreshes the footer bar
	 * without starting a test.
	 */
	class CancelDialog_Listener implements View.OnClickListener
	{
		private final AlertDialog mDialog;

		public CancelDialog_Listener(AlertDialog dialog)
		{
			mDialog = dialog;
		}

		public void onClick(View v)
		{
			mDialog.cancel();
			footerbar.update();
			LOG.dd(TAG, "Dialog canceled");
		}
	}

	 /**
	  * Cancel handler for the competition dialog. Unlike CancelDialog_Listener it calls
	  * doneAndRestart first, so the run ends as though no video step followed the web step.
	  */
	 class CancelDialog_Listener2 implements View.OnClickListener
	{
		private final AlertDialog mDialog;

		public CancelDialog_Listener2(AlertDialog dialog)
		{
			mDialog = dialog;
		}

		public void onClick(View v)
		{
			doneAndRestart();
			mDialog.cancel();
			footerbar.update();
			LOG.dd(TAG, "Dialog canceled");
		}
	}

	private final class StartEvent implements View.OnClickListener
	{
		public StartEvent()
		{
		}

		public void onClick(View view)
		{
			
			// A warning is shown only when the current connection is mobile and the mobile-warning
			// preference is set. In every other case the test starts directly.
			if (ToolsApi.isCurrentConnectionMobile()
					&& LocalPreferences.isMobileWarning()) {
				showWarning();
			} else {
				warmUpStart();
			}
		}
	}

	/**
	 * The local infoLayout and infoDialog hide the fields of the same names, which this method
	 * does not set.
	 */
	private void showWarning()
{
	AlertDialog.Builder adb = new AlertDialog.Builder(this);

	LayoutInflater inflater = (LayoutInflater) 
	this.getSystemService(LAYOUT_INFLATER_SERVICE);

	View infoLayout = inflater.inflate(R.layout.dialog_speed_warning, 
	(ViewGroup) findViewById(R.id.layout_root));	

	final AlertDialog infoDialog = adb.create();

	infoDialog.setView(infoLayout, 0, 0, 0, 0);


	/** Add "OK" to dialog.*/
	OnClickListener okListener = new OnClickListener() {
		public void onClick(View v) {
			// The OK button keeps the preference at true, so the warning appears again next time.
			// The button below stores false instead.
			LocalPreferences.updateMobileWarning(true);
			infoDialog.cancel();
			SpeedTestActivity.this.warmUpStart();
		}
	};
	Button	btnOk = (Button) infoLayout.findViewById(R.id.info_ok);
	btnOk.setOnClickListener(okListener);

	/** Add "OK" (dont ask again) to dialog.*/
	OnClickListener  okDontAskListener = new OnClickListener() {
		public void onClick(View v) {
			LocalPreferences.updateMobileWarning (false);
			infoDialog.cancel();
			SpeedTestActivity.this.footerbar.update();
			SpeedTestActivity.this.warmUpStart();
		}
	};
	Button	btnOkSave = (Button) infoLayout.findViewById(R.id.info_ok_save);
	btnOkSave.setOnClickListener(okDontAskListener);



	/** Add "Cancel" to dialog.*/
	OnClickListener  cancelListener = new CancelDialog_Listener(infoDialog);
	Button   btnCancel = (Button) infoLayout.findViewById
	(R.id.info_cancel);
	btnCancel.setOnClickListener(cancelListener);

	infoDialog.show();
}

	

	@Override
	public void onResume()
	{
		super.onResume();
		// The footer bar is fetched on each resume. The dialog handlers call footerbar.update()
		// and rely on this field having been set here.
		footerbar = Footerbar.getInstance(this);
		footerbar.addFooterbar();
		LOG.dd(TAG, ".onResume()");
	}

	@Override
	public void onStart()
	{
		super.onStart();
		LOG.dd(TAG, ".onStart()");
	}

	@Override
	public void onStop()
	{
		meter.cancel();
		super.onStop();
		LOG.dd(TAG, ".onStop()");
	}

	@Override
	public void onDestroy()
	{
		// A dialog still showing when the activity is destroyed would leak its window, so it is
		// dismissed before the meter is detached and canceled.
		if( waitFeedbackDlg != null && waitFeedbackDlg.isShowing() ){
			waitFeedbackDlg.dismiss();	
		}
		waitFeedbackDlg = null;

		meter.removeListener();
		meter.removePhoneListener();
		meter.cancel();
		super.onDestroy();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		/**
		 * Set the general behavior for the speedtest, e.g. what sub steps should be
		 * executed
		 */
		STConfiguration stConfig = new STConfiguration();

		// Every step is switched on here. The skip paths below only appear when a step fails, the
		// web test is unavailable, or the video test is not chosen.
		stConfig.setRunDL(true);			//execute DL step
		stConfig.setRunUL(true);			//execute UL step
		stConfig.setRunPing(true);			//execute Ping step
		stConfig.setRunHttpPing(true);		//execute HTTP Ping Step
		stConfig.setRunWebDL(true);			//execute Web Download step
		stConfig.setRunVideo(true);			//execute Video step
		stConfig.setQueryFeedback(true);	//query for speed test feedback = benchmark
		stConfig.setStoreToDB(true);		//store result to DB

		// The meter is created and gets this listener before super.onCreate and before any view
		// exists. Events it sends before addNumbers has run would reach views that are not there
		// yet.
		meter = SpeedoMeter.createInstance(getApplicationContext(),stConfig);
		meter.registerListener(this);
		meter.registerPhoneListener();
		super.onCreate(savedInstanceState);
		// requestWindowFeature must come before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// iDebugFlag records how far the setup got (1, 100 or 101) and is added to the log message
		// if an exception ends onCreate.
		int iDebugFlag = 1;
		try
		{
			setContentView(R.layout.activity_speed_test);

			Utils utils = new Utils() ;

			utils.checkForDialog(this) ;

			iDebugFlag = 100;
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			if (pm != null)
			{
				wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, TAG);
			}
			iDebugFlag = 101;
			needleImageView = (ImageView) findViewById(R.id.needle);
			speedometer = (ImageView) findViewById(R.id.speedo);

			// Relative layout
			// 1. Get the width of the speedometer
			final ViewTreeObserver vto = speedometer.getViewTreeObserver();
			// The speedometer's measured width is known only after the first layout pass. The
			// listener removes itself so that addNumbers runs exactly once.
			vto.addOnGlobalLayoutListener(new OnGlobalLayoutListener()
			{
				@SuppressWarnings("deprecation")
				@Override
				public void onGlobalLayout()
				{
					speedometer.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					// Determine the width of the speedometer view
					int width = speedometer.getMeasuredWidth();
					// Place the numbers and the text relative to the speedometer width
					addNumbers(width);
				}
			});

			needleImageView.refreshDrawableState();
		}
		catch (Exception e)
		{
			LOG.stackTrace(TAG,e, "SpeedTest.onCreate() debugFlag=" + iDebugFlag,true);
			finish();
		}


		startMap=(ImageView)findViewById(R.id.coveragemap);

		startMap.setOnClickListener(new OnClickListener ()
		{
			public void onClick (View  v)
			{
				SpeedTestActivity.this.finish() ;
				Intent startIntent = new Intent(getApplicationContext(), History_MapView.class);
				startActivity(startIntent);
			}
		})  ;


		startHistory=(ImageView)findViewById(R.id.start_history);
		startHistory.setOnClickListener(new OnClickListener()
		{
			public void onClick (View  v)
			{
				Intent startIntent = new Intent(getApplicationContext(), History.class);
				startActivity(startIntent);
			}
		})  ;

		// disable some buttons in case we don't have data to display

		try {
			// Map and history buttons are shown pressed and made unclickable when no speed-test
			// entries exist yet. doneAndRestart re-enables them after a run. A failed query leaves
			// them enabled.
			SpeedtestEntry [] sE = TMCoreMediator.getInstance().getSpeedtestEntries(0) ;
			if(sE.length==0){
				startMap.setPressed(true) ;
				startMap.setClickable(false);
				startHistory.setPressed(true) ;
				startHistory.setClickable(false);
			}
		} catch (Exception e) {
			LOG.stackTrace(TAG,e);
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
		LOG.dd(TAG, ".onPause()");
	}


	/**
	 * Places the number container and the clock text relative to the speedometer. It scales
	 * reference positions measured on a 554-pixel-square layout to the smaller side of the view.
	 * For the numbers, the bottom margin is (1 - 356/554 - 64/554) times that side: 134 px at a
	 * side of 554. The height is 64/554 of it, i.e. 64 px. When the view is taller than wide, half
	 * the excess height is added to the margin.
	 */
	private void adjustLayoutSpeedometer()
	{
		// Reference dimensions of the speedometer layout
		final int dimReference = 554;
		final int numberContainerYrefTop = 356;
		final int textViewYrefTop = 160;

		try
		{
			Drawable   speedo = speedometer.getDrawable();

			int wDrawable = speedo.getIntrinsicWidth();
			int hDrawable = speedo.getIntrinsicHeight();

			// Margins, reference, proportional

			double hrel = Math.abs(-64)/(double)dimReference;
			double hrelPosY = numberContainerYrefTop/(double)dimReference;

			Rect bounds = speedo.getBounds();

			int hSpeedo = speedometer.getHeight();
			int wSpeedo = speedometer.getWidth();

			int hSpeedoMeasured = speedometer.getMeasuredHeight();
			int wSpeedoMeasured = speedometer.getMeasuredWidth();

			// Take the smaller dimension as reference, e.g. getWidth()
			int speedoDim = Math.min(wSpeedo, hSpeedo);

			// Sum up the margins: Speedometer height - proportional position -height
			int iMarginSpeedoPlain = (int)((1-hrelPosY-hrel)*speedoDim);

			int numberContainerBottomMargin = iMarginSpeedoPlain+(hSpeedo-speedoDim)/2;

			int numberContainerHeight = (int)(speedoDim * hrel);

			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams (RelativeLayout.LayoutParams.WRAP_CONTENT,numberContainerHeight);
			params.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.speedo);
			params.addRule(RelativeLayout.CENTER_HORIZONTAL);
			params.bottomMargin = numberContainerBottomMargin;
			numberContainer.setLayoutParams(params);

			TextView tv = (TextView)findViewById(R.id.textview_speedo);

			// The clock text uses the same scheme with a top reference of 160 and a height of 70.
			// At a side of 554 this gives a bottom margin of 324 px and a height of 70 px.
			hrel = Math.abs(-70)/(double)dimReference;
			hrelPosY = textViewYrefTop/(double)dimReference;

			iMarginSpeedoPlain = (int)((1-hrelPosY-hrel)*speedoDim);
			int textViewBottomMargin = iMarginSpeedoPlain+(hSpeedo-speedoDim)/2;
			int textViewHeight = (int)(speedoDim * hrel);

			params = new RelativeLayout.LayoutParams (RelativeLayout.LayoutParams.WRAP_CONTENT,textViewHeight);
			params.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.speedo);
			params.addRule(RelativeLayout.CENTER_HORIZONTAL);
			params.bottomMargin = textViewBottomMargin;
			tv.setLayoutParams(params);

			tv.setGravity(Gravity.CENTER_VERTICAL);
		}
		catch (Exception e)
		{
			LOG.ee("SpeedTest", "adjustLayoutSpeedometer(): " + e.getMessage() + "; " + e.getStackTrace());
		}
	}


	/**
	 * Maps a speed value to a needle angle from -45 to 225 degrees. Up to 25000 the scale is
	 * linear in pieces: 0..2000 over 90 degrees, then 2001..5000, 5001..10000 and 10001..25000
	 * over 45 degrees each. For example, 1000 gives -45 + 1000*90/2000 = 0 degrees and 5000 gives
	 * about 90. Above 25000 the angle grows with log2 of the value. 25001 gives about 180, 50000
	 * about 202.5 and 100000 gives 225. Larger values give angles past 225.
	 */
	private static float getAngle(int value)
	{
		float angle = 0;
		int maxValue = 100000;
		float angleRange = 270;
		final float STRAIGHT_ANGLE = 180;

		float STANDARD_START_ANGLE = -45;

		// Split scale into linear parts up to 25000 and a dual logarithmic part up to maxValue:
		// 0 .. 2000 scaled to 90 degrees, 2001 - 5000, 5001 - 10000 and 10001 - 25000 scaled to 45 degrees each

		float duallogScaleStartAngle = STRAIGHT_ANGLE;
		float duallogScaleMinValue = 25000+1;

		// log2(100000/25001) is just under 2. It is the number of doublings the logarithmic part
		// spans, and it normalises that part to 0..1.
		double duallogScaleRange = Math.log(maxValue/duallogScaleMinValue)/Math.log(2);

		float[] startAngles = new float[]{-45,45,90,135};
		float[] angleRanges = new float[]{90,45,45,45};
		float[] numOfValuesForRange = new float[]{2000,3000,5000,15000};

		// Linear part

		if (value <= 2000)
		{
			//value is in the first range
			angle = startAngles[0] + value * (angleRanges[0] / numOfValuesForRange[0]);
		}
		else if (value > 2000 && value <= 5000)
		{
			//value is in the second range
			angle = startAngles[1] + (value - 2001) * (angleRanges[1] / numOfValuesForRange[1]);
		}

		else if (value > 5000 && value <= 10000)
		{
			//value is in the third range
			angle = startAngles[2] + (value - 5001) * (angleRanges[2] / numOfValuesForRange[2]);
		}

		else if (value > 10000 && value <= 25000)
		{
			//value is in the fourth range
			angle = startAngles[3] + (value - 10001) * (angleRanges[3] / numOfValuesForRange[3]);
		}
		else
		{
			// Dual logarithmic scale
			double val = Math.log((float)value/maxValue)/Math.log(2)+duallogScaleRange;
			double percentage = val*(1/duallogScaleRange);
			// Spreads the logarithmic part over the remaining 270 - (180 + 45) = 45 degrees,
			// starting at 180.
			angle = (float)((angleRange -(duallogScaleStartAngle+(-STANDARD_START_ANGLE)))*percentage)+duallogScaleStartAngle ;
		}

		return angle;
	}

	/**
	 * The dialog is not cancelable, so only its cancel button closes it. That button ends the run
	 * the same way doneAndRestart does without feedback: code 1 now and code 101 one second later.
	 * After showing the dialog, code 600 is posted to the meter's handler. Event 601 in
	 * progressUpdate closes this dialog and calls onFeedbackReceived.
	 */
	private void buildFeedbackDlg(){
		final AlertDialog.Builder adbFeedback = new AlertDialog.Builder(this);
		adbFeedback.setCancelable(false);
		LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
		View dialogLayout = inflater.inflate(R.layout.dialog_speed_wait_for_feedback, (ViewGroup) findViewById(R.id.layout_root));	
		waitFeedbackDlg = adbFeedback.create();
		waitFeedbackDlg.setView(dialogLayout, 0, 0, 0, 0);

		Button  cancel_button = (Button) dialogLayout.findViewById(R.id.info_cancel);

		cancel_button.setOnClickListener( new android.view.View.OnClickListener()
		{

			@Override
			public void onClick(View paramView) {
				waitFeedbackDlg.cancel();
				footerbar.update();
				meter.handler.sendEmptyMessage(1);
				meter.handler.sendEmptyMessageDelayed(101, 1000); 
			}
		} 		
				);
		waitFeedbackDlg.show();
		meter.handler.sendEmptyMessage(600);

	}

	/**
	 * Clears the four result texts and progress bars. It also sets the six counter images back to
	 * zeros with the comma at child index 2. It needs numberContainer, which exists only after
	 * addNumbers has run.
	 */
	private void resetUI()
	{
		((TextView) findViewById(R.id.speedtest_download_txt)).setText("-");
		((TextView) findViewById(R.id.speedtest_upload_txt)).setText("-");
		((TextView) findViewById(R.id.speedtest_ping_txt)).setText("-");
		((TextView) findViewById(R.id.speedtest_website_txt)).setText("-");

		ProgressBar bar = (ProgressBar) findViewById(R.id.ProgressBarDownload);
		bar.setVisibility(View.VISIBLE);
		bar.setProgress(0);

		bar = (ProgressBar) findViewById(R.id.ProgressBarUpload);
		bar.setVisibility(View.VISIBLE);
		bar.setProgress(0);

		bar = (ProgressBar) findViewById(R.id.ProgressBarPing);
		bar.setVisibility(View.VISIBLE);
		bar.setProgress(0);

		bar = (ProgressBar) findViewById(R.id.ProgressBarWebsite);
		bar.setVisibility(View.VISIBLE);
		bar.setProgress(0);

		// Set clock to 0

		for(int j = 0; j < 6; j++)
		{
			// Child order is counted from the right: j = 3 addresses child 2, the comma slot. All
			// other slots get a zero digit.
			if(j==3)
			{
				((ImageView) numberContainer.getChildAt(5-j)).setImageResource(R.drawable.speedometer_comma);
			}
			else
			{
				((ImageView) numberContainer.getChildAt(5-j)).setImageResource(R.drawable.speedometer_number_00);
			}
		}


	}

	private void hideProgressBar(int resid)
	{
		ProgressBar bar = (ProgressBar) findViewById(resid);
		bar.setVisibility(View.INVISIBLE);
	}

	private void updateProgressBar(int resid, int step)
	{
		ProgressBar bar = (ProgressBar) findViewById(resid);
		bar.setVisibility(View.VISIBLE);
		bar.setProgress(step);
	}

	private void updateClockText(int resid)
	{
		TextView text = (TextView) findViewById(R.id.textview_speedo);
		text.setText(resid);
	}

	private void updateClockText(String txt)
	{
		TextView text = (TextView) findViewById(R.id.textview_speedo);
		text.setText(txt);
	}

	/**
	 * Throttles the frequent download and upload updates to at most one redraw per 100 ms. Calls
	 * inside the window are dropped, and their values are not queued.
	 */
	private void updateProgressClock(int oldValue, int newValue)
	{
		// Update at most every 100 ms

		final long ts = SystemClock.elapsedRealtime();

		if (ts - lastClockUpdate >= 100)
		{
			lastClockUpdate = ts;
			updateClock(oldValue, newValue);
		}
	}

	/**
	 * Redraws the counter from newValue and animates the needle from oldValue's angle to
	 * newValue's angle. Both updates are immediate, with no throttle.
	 */
	private void updateClock(int oldValue, int newValue)
	{
		// 1. Extract single numbers
		int val = newValue;
		// Takes the five lowest decimal digits, least significant first. The first three go to
		// children 5, 4 and 3 and the next two to children 1 and 0, skipping the comma at 2. For
		// example, 12345 shows as 12,345. Higher digits are not shown, and a negative value's
		// digits fall to the default case and show as 0.
		for (int idx = 0; idx < 5;idx++)
		{
			int iNumber = val % 10;

			int iDrawablePlace;

			switch (iNumber)
			{
			case 1: iDrawablePlace = R.drawable.speedometer_number_01; break;
			case 2: iDrawablePlace = R.drawable.speedometer_number_02; break;
			case 3: iDrawablePlace = R.drawable.speedometer_number_03; break;
			case 4: iDrawablePlace = R.drawable.speedometer_number_04; break;
			case 5: iDrawablePlace = R.drawable.speedometer_number_05; break;
			case 6: iDrawablePlace = R.drawable.speedometer_number_06; break;
			case 7: iDrawablePlace = R.drawable.speedometer_number_07; break;
			case 8: iDrawablePlace = R.drawable.speedometer_number_08; break;
			case 9: iDrawablePlace = R.drawable.speedometer_number_09; break;
			default: iDrawablePlace = R.drawable.speedometer_number_00;
			}

			// Skip the comma at child index 2
			if(idx<3)
			{
				((ImageView) numberContainer.getChildAt(5-idx)).setImageResource(iDrawablePlace);
			}
			else
			{
				((ImageView) numberContainer.getChildAt(4-idx)).setImageResource(iDrawablePlace);
			}

			val = val/10;
		}
		// Set the needle animation
		float fOldAngle = getAngle(oldValue);
		float fNewAngle = getAngle(newValue);


		final int animMode  = android.R.anim.accelerate_decelerate_interpolator;

		// The needle turns about its own centre. The pivot comes from the view's current size, so
		// it is 0,0 if the needle has not been laid out yet.
		float pivotX = needleImageView.getWidth()/2.0f;
		float pivotY = needleImageView.getHeight()/2.0f;

		mRotateAnimation = new RotateAnimation(fOldAngle,fNewAngle, pivotX, pivotY);
		mRotateAnimation.setStartOffset(0);	
		// The 20 ms duration is well under the 100 ms update throttle, so each move finishes
		// before the next one is drawn. With fill-after set, the needle stays at its end angle.
		mRotateAnimation.setDuration(20);
		mRotateAnimation.setFillAfter(true);
		mRotateAnimation.setInterpolator(
				AnimationUtils.loadInterpolator(
						getApplicationContext(),
						animMode));

		needleImageView.startAnimation(mRotateAnimation);
	}

	/**
	 * Winds the needle down in steps by posting code 20 messages to the meter's handler, each
	 * carrying one value from STConstants.CLOCK_VALUES as its object. progressUpdate draws each of
	 * them through its case 20.
	 */
	private void clockPark(int value, int nextAction)
	{
		// Schedules updates for all clock values below the current speed down to 0

		int currValue = value;

		int delay = 0;

		for (int idx = 0; idx < STConstants.CLOCK_VALUES.length;idx++)
		{
			int cval = STConstants.CLOCK_VALUES[idx];

			// A value is used only if it is below the running currValue, so only a descending run
			// of table entries under the start value is scheduled. The messages are spaced 100 ms
			// apart. For example, three matching values fire at 0, 100 and 200 ms.
			if (cval < currValue)
			{
				// Schedule a message and add time
				Message msg = meter.handler.obtainMessage(20, cval);
				meter.handler.sendMessageDelayed(msg, delay);

				delay += 100;

				currValue = cval;
			}
		}

		// A positive nextAction is posted one second after the last wind-down step. In the
		// three-value example that is 300 + 1000 = 1300 ms. The value -1 posts nothing, which the
		// error paths use.
		if (nextAction > 0)
		{
			delay += 1000;
			meter.handler.sendEmptyMessageDelayed(nextAction, delay);
		}
	}

	private void skipDL()
	{
		((TextView) findViewById(R.id.speedtest_download_txt)).setText("skipped");
	}

	private void skipUL()
	{
		((TextView) findViewById(R.id.speedtest_upload_txt)).setText("skipped");
	}

	private void skipPing()
	{
		((TextView) findViewById(R.id.speedtest_ping_txt)).setText("skipped");
	}

	private void skipWeb()
	{
		((TextView) findViewById(R.id.speedtest_website_txt)).setText("skipped");
	}

	/**
	 * Ends a completed run: re-enables map and history, then either opens the feedback dialog or
	 * posts code 1 now and code 101 one second later. Code 101 reaches downloadReady through
	 * progressUpdate. The empty catch also covers the case where these buttons were never found.
	 */
	private void doneAndRestart()
	{
		try
		{
			startMap.setPressed(false);
			startMap.setClickable(true);
			startHistory.setPressed(false);
			startHistory.setClickable(true);
		}
		catch (Exception e)
		{

		}


		// The feedback dialog is shown only when feedback is enabled in the preferences and
		// ToolsApi reports it available. Both other cases take the direct restart path.
		if(LocalPreferences.isFeedbackEnabled())
		{
			if(ToolsApi.isFeedbackAvailable())
				buildFeedbackDlg();
			else
			{
				meter.handler.sendEmptyMessage(1);
				meter.handler.sendEmptyMessageDelayed(101, 1000); 
			}
		}
		else
		{
			meter.handler.sendEmptyMessage(1);
			meter.handler.sendEmptyMessageDelayed(101, 1000); 
		}

		// Resets the monitor's last-test-sequence token to 0, as restartOnError does. The call is
		// skipped when no monitor exists.
		TMMonitor m = TMCoreMediator.getMonitor();
		if( m != null){
			m.setDtTokenLastTestSequenceStarted(0) ;
		}


	}

	/**
	 * Ends a failed or canceled run: code 1 now, then code 21 after a second. Case 21 in
	 * progressUpdate clears the results with resetUI before downloadReady, so partial results are
	 * not kept.
	 */
	private void restartOnError()
	{
		meter.handler.sendEmptyMessage(1);
		meter.handler.sendEmptyMessageDelayed(21, 1000); 
		TMMonitor m = TMCoreMediator.getMonitor();
		if( m != null){
			m.setDtTokenLastTestSequenceStarted(0) ;
		}

	}


	/**
	 * Resets the clock to 0 and lets the user start a new test by clicking the speedometer.
	 */
	private void downloadReady()
	{
		updateClockText(R.string.radioopt_speedo_txt_click_to_start);
		updateClock(currClockValue, 0);
		currClockValue = 0;
		// Re-arming the speedometer here is the only way a new test can start. Because event 101
		// is first posted at the end of addNumbers, the number views always exist before a test
		// can begin.
		speedometer.setOnClickListener(startClick);
	}

	/** handles the main start click on the speedometer */

	void warmUpStart()
	{
		// Without a data connection only a toast is shown, and the screen stays ready for another
		// click.
		if(!ToolsApi.isRadioOn()){
			final Toast toast = Toast.makeText
					(getApplicationContext(), getString(R.string.radioopt_speedo_alert_no_dataconnection_text), Toast.LENGTH_LONG);
			toast.show();
		}else
		{
			TMMonitor m = TMCoreMediator.getMonitor()  ;
			// startNewTestSequence is called only when a background speed test exists. If that
			// call returns false, the click is refused with a toast and nothing is reset.
			if (m != null && m.existInstanceOfBackgroundSpeedtest() && !m.startNewTestSequence()) {
				final Toast toast = Toast.makeText
						(getApplicationContext(), "Automatic speedtest is still in progress. Try again in a few minutes.", Toast.LENGTH_LONG);
				toast.show();
				return;
			}

			resetUI();
			mProgress = getApplicationContext().getString(
					R.string.radioopt_speedo_txt_select_server);
			updateClockText(mProgress);
			// Removing the click listener and disabling map and history keeps a second test from
			// starting, and keeps this screen from being left while the run is active.
			speedometer.setOnClickListener(null);
			startMap.setPressed(true) ;
			startMap.setClickable(false);
			startHistory.setPressed(true) ;
			startHistory.setClickable(false);

			meter.switchTo(0);

			if( wl != null )
			{
				if( !wl.isHeld()){
					// The wake lock is acquired only if not already held. The two-minute timeout
					// (2*60*1000 = 120000 ms) releases it by itself.
					wl.acquire(2*60*1000L);
				}
			}

		}
	}

	/** handles the download start after selecting the final url */
	void downloadStart()
	{
		// Reached through event 10. The UI is reset a second time here, after server selection,
		// before the meter switches to the download step.
		resetUI();
		updateClockText(R.string.radioopt_speedo_txt_download);
		meter.switchTo(1);
	}


	/**
	 * step drives the download progress bar. value is stored as currClockValue even when the
	 * throttle skipped the redraw.
	 */
	private void downloadUpdate(int step, int value)
	{
		updateProgressBar(R.id.ProgressBarDownload, step);
		updateProgressClock(currClockValue, value);
		currClockValue = value;
	}

	/**
	 * Runs at event 100. On an error code or a cancel, the needle winds down with no next action.
	 * Upload, ping and web are marked skipped and the error restart follows. Otherwise the speed
	 * is shown and the winding down is chained to code 201, which progressUpdate maps to
	 * uploadStart.
	 */
	private void downloadParked()
	{

		int currValue = meter.dlSpeed;
		TextView textView = (TextView) findViewById(R.id.speedtest_download_txt);

		if (meter.errorCode != 0 || meter.canceled)
		{
			clockPark(currValue, -1);
			textView.setText("error");
			skipUL();
			skipPing();
			skipWeb();
			restartOnError();
		}
		else
		{

			textView.setText(meter.dlSpeed + " KBit/s");
			clockPark(currValue, 201);
		}

	}

	/**
	 * currClockValue is zeroed so the first upload animation starts from 0 rather than from the
	 * last download value.
	 */
	private void uploadStart()
	{
		currClockValue = 0;
		meter.switchTo(2);
		updateClockText(R.string.radioopt_speedo_txt_upload);
	}



	private void uploadUpdate(int step, int value)
	{
		updateProgressBar(R.id.ProgressBarUpload, step);
		updateProgressClock(currClockValue, value);
		currClockValue = value;
	}

	private void uploadParked()
	{
		// The needle and counter jump to 0 before the wind-down messages for ulSpeed are
		// scheduled. On success those messages are chained to code 312, which progressUpdate maps
		// to httpPingStart.
		updateClock(currClockValue, 0);
		int currValue = meter.ulSpeed;
		TextView textView = (TextView) findViewById(R.id.speedtest_upload_txt);

		if (meter.errorCode != 0 || meter.canceled)
		{
			clockPark(currValue, -1);
			textView.setText("error");
			skipPing();
			skipWeb();
			restartOnError();

		}
		else
		{
			textView.setText(meter.ulSpeed + " KBit/s");
			clockPark(currValue, 312);
		}
	}

	private void httpPingStart()
	{
		meter.switchTo(5);
		updateClockText(R.string.radioopt_speedo_txt_ping);		
	}

	/**
	 * Only a cancel counts as a failure here; an HTTP ping error is judged later in pingParked.
	 * Otherwise code 301 is posted to the meter's handler 100 ms later.
	 */
	private void httpPingParked()
	{

		if (meter.canceled)
		{
			((TextView) findViewById(R.id.speedtest_ping_txt)).setText("error");

			restartOnError();
		}
		else
		{
			meter.handler.sendEmptyMessageDelayed(301, 100);
		}
	}

	private void pingParked()
	{
		TextView textView = (TextView) findViewById(R.id.speedtest_ping_txt);
		int displayPing = 0;

		// The ping result is an error only when both the plain and the HTTP ping failed, or when
		// the run was canceled. One working method is enough to show a value.
		if ((meter.pingError != 0 && meter.httpPingError != 0) || meter.canceled)
		{
			// Stop everything from now on
			textView.setText("error");
			skipWeb();

			restartOnError();
		}
		else
		{
			// We display the lower value of http and normal ping

			displayPing = meter.pingMin;

			// Shows the smaller positive minimum. A pingMin of 0 means no plain-ping value, so the
			// HTTP value is used. For example, 45 and 30 show 30 ms, 45 and 0 show 45 ms, and 0
			// and 30 show 30 ms. If both are 0, the text is "0 ms".
			if (displayPing == 0 || (meter.httpPingMin > 0 && displayPing > meter.httpPingMin))
			{
				displayPing = meter.httpPingMin;
			}

			textView.setText(displayPing + " ms");

			// After a one-second pause, code 401 leads to webStart through progressUpdate.
			meter.handler.sendEmptyMessageDelayed(401, 1000);
		}
	}

	@SuppressWarnings("deprecation")
	private void webStart()
	{
		meter.switchTo(4);

		// The meter is switched to step 4 before this check. When no web test is available, the
		// run ends here with the web result marked skipped.
		if (! meter.isWebAvailable())
		{
			skipWeb();
			doneAndRestart();
		}
		else
		{


			// Map and history are hidden while the WebView sits in the speedometer layout.
			// webParked shows them again.
			startMap.setVisibility(View.INVISIBLE) ;
			startHistory.setVisibility(View.INVISIBLE) ;


			RelativeLayout rel = (RelativeLayout)  findViewById(R.id.speedometerR);

			// The web client gets the meter's handler, and the page is loaded only after the view
			// has been added. clearCache(true) also removes cached files on disk, so the page's
			// resources are fetched again instead of coming from earlier runs.
			webView = new WebView(getApplicationContext());
			webView.setOnTouchListener(null);
			STWebClient client = new STWebClient(meter.handler);
			webView.setWebViewClient(client);
			WebSettings settings = webView.getSettings();
			settings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
			webView.clearCache(true);
			rel.addView(webView);
			webView.setVisibility(View.VISIBLE);
			webView.loadUrl(meter.getWebSiteDownloadURL());
		}
	}

	/**
	 * Removes and destroys the WebView, then shows the web result. After that it decides what
	 * follows: the video step through code 705, the competition dialog, or the end of the run. The
	 * null check lets this run even when webStart never created a view.
	 */
	@SuppressWarnings({ "deprecation" })
	private void webParked()
	{
		if(webView != null){
			RelativeLayout rel = (RelativeLayout) findViewById(R.id.speedometerR);
			webView.setVisibility(View.INVISIBLE);
			rel.removeView(webView);
			webView.destroy();
			webView=null ;
		}
		startMap.setVisibility(View.VISIBLE) ;
		startHistory.setVisibility(View.VISIBLE) ;


		TextView textView = (TextView) findViewById(R.id.speedtest_website_txt);

		if (meter.errorCode != 0 || meter.canceled)
		{
			textView.setText("error");
		}
		else
		{
			textView.setText(meter.webDelay + " ms");
		}		

		// In engineering mode (a state above 0) the video step runs only when the manual video
		// test is enabled. The competition preferences are not consulted in that case.
		if (LocalPreferences.getEngineeringModeState()>0)
		{
			if (LocalPreferences.getManualVideotest_enabled())
			{
				meter.handler.sendEmptyMessageDelayed(705, 1000);
			}
			else
			{
				doneAndRestart();
			}
		}
		else if (LocalPreferences.getEngineeringModeState()==0 && LocalPreferences.showCompetitionDialog() && !LocalPreferences.winningState() && LocalPreferences.getShowPopUpOnViewStateLotteryInfo())
		{
			// Outside engineering mode the dialog is offered only when it is set to be shown, the
			// user has not yet won, and the lottery pop-up flag is set.
			showCompetitionDialog();
		}
		else if (LocalPreferences.getEngineeringModeState()==0 && LocalPreferences.showCompetitionDialog() && LocalPreferences.winningState() && LocalPreferences.getShowPopUpOnViewStateLotteryInfo())
		{
			// Same conditions, but the user has already won: the video step starts without the
			// dialog.
			meter.handler.sendEmptyMessageDelayed(705, 1000);
		}
		else if (LocalPreferences.getEngineeringModeState()==0 && !LocalPreferences.showCompetitionDialog() && LocalPreferences.takePartOnCompetition())
		{
			// The dialog was turned off earlier through its "don't ask again" button, but taking
			// part is on, so the video step runs. Any other combination, including a negative
			// engineering state, ends the run.
			meter.handler.sendEmptyMessageDelayed(705, 1000);
		}
		else doneAndRestart();


	}

	private void showCompetitionDialog()
	{
		AlertDialog.Builder adb = new AlertDialog.Builder(this);

		LayoutInflater inflater = (LayoutInflater) 
		this.getSystemService(LAYOUT_INFLATER_SERVICE);

		View infoLayout = inflater.inflate(R.layout.dialog_speed_lottery, 
		(ViewGroup) findViewById(R.id.layout_root));	

		final AlertDialog infoDialog = adb.create();

		infoDialog.setView(infoLayout, 0, 0, 0, 0);
		TextView tv = (TextView) infoLayout.findViewById(R.id.info_txt);

		// The body text joins the preference text with two fixed strings as HTML.
		// LinkMovementMethod makes links in it clickable.
		String txt = LocalPreferences.getPopUpTxtLotteryInfo();
		String  strInfo =
				txt+"<br>" +"<br>" +
						getString(R.string.radioopt_lottery_dialog_speedtest_info_2) + "<br>" +"<br>" +
						getString(R.string.radioopt_lottery_dialog_speedtest_info_3)
						;

		tv.setMovementMethod(LinkMovementMethod.getInstance());	
		SpannedString helper = new SpannedString(Html.fromHtml(strInfo));
		tv.setText(helper);

		TextView tv1 = (TextView)infoLayout.findViewById(R.id.title);
		txt = LocalPreferences.getPopUpTitleLotteryInfo();
		tv1.setText(txt);


		/** Add "OK" to dialog.*/
		OnClickListener okListener = new OnClickListener() {
			public void onClick(View v) {
				// Both "yes" buttons set taking part to true and start the video step one second
				// later. This one keeps the dialog enabled for next time; the one below turns it
				// off.
				LocalPreferences.updateShowCompetitionDialog(true);
				LocalPreferences.updateTakePartOnCompetition(true);
				meter.handler.sendEmptyMessageDelayed(705, 1000);
				infoDialog.cancel();
			}
		};

		Button	btnOk = (Button) infoLayout.findViewById(R.id.info_ok);
		btnOk.setText(getString (R.string.radioopt_lottery_dialog_yes));
		btnOk.setOnClickListener(okListener);

		/** Add "OK" (dont ask again) to dialog.*/
		OnClickListener  okDontAskListener = new OnClickListener() {
			public void onClick(View v) {
				LocalPreferences.updateShowCompetitionDialog(false) ;
				LocalPreferences.updateTakePartOnCompetition (true);
				meter.handler.sendEmptyMessageDelayed(705, 1000);
				infoDialog.cancel();
				footerbar.update();
			}
		};
		Button	btnOkSave = (Button) infoLayout.findViewById(R.id.info_ok_save);
		// set button text
		btnOkSave.setText(getString (R.string.radioopt_lottery_dialog_yes)+ ", " +getString (R.string.radioopt_lottery_dialog_dont_ask_again)) ;
		btnOkSave.setOnClickListener(okDontAskListener);

		/** Add "Cancel" to dialog.*/
		OnClickListener  cancelListener = new CancelDialog_Listener2(infoDialog);
		// "No" ends the run through CancelDialog_Listener2 without a video step.
		Button   btnCancel = (Button) infoLayout.findViewById(R.id.info_cancel);
		btnCancel.setText(getString (R.string.radioopt_lottery_dialog_no));
		btnCancel.setOnClickListener(cancelListener);

		infoDialog.show();

	}

	/**
	 * Replaces the speedometer with a video view. It hides or removes the clock parts and stacks
	 * four text rows under the video. It starts playback and begins polling with code 704 every
	 * 500 ms. Any exception is passed to TMCoreMediator instead of stopping the run.
	 */
	private void videoStart()
	{
		try {

			last_timestamp =  SystemClock.elapsedRealtime();
			playtime = 0;

			RelativeLayout rel = (RelativeLayout)  findViewById(R.id.speedometerR);
			long startTime = SystemClock.elapsedRealtime();

			// The video view gets the meter's handler and acts as its own prepared, completion and
			// error listener.
			myVideoView  = new CustomVideoView(getApplicationContext(), meter.handler);
			myVideoView.setVideoURI(Uri.parse(meter.video_url));
			myVideoView.setMediaController(new MediaController(this));
			myVideoView.setOnPreparedListener( myVideoView );
			myVideoView.setOnCompletionListener(myVideoView);
			myVideoView.setOnErrorListener(myVideoView);

			myVideoView.requestFocus();

			// fixed minimum size of the video view
			myVideoView.setMinimumHeight(200);
			myVideoView.setMinimumWidth(300) ;

			RelativeLayout.LayoutParams p1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			p1.addRule(RelativeLayout.CENTER_HORIZONTAL);

			RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			p.addRule(RelativeLayout.CENTER_HORIZONTAL);
			p.addRule(RelativeLayout.CENTER_VERTICAL);
			myVideoView.setLayoutParams(p);

			rel.addView(myVideoView);
			myVideoView.setVisibility(View.VISIBLE);
			myVideoView.setId(R.id.video_view);

			View speedo = findViewById(R.id.speedo);
			speedo.setVisibility(View.GONE);
			View needle = findViewById(R.id.needle);
			// The needle view is taken out of the layout, not just hidden, so it cannot cover the
			// video.
			rel.removeView(needle); // video view is on top of needle View, thus we don't want it visible anyway

			View numbers = findViewById(R.id.numbercontainer);
			numbers.setVisibility(View.GONE);

			View map = findViewById(R.id.coveragemap);
			map.setVisibility(View.GONE);

			View hist = findViewById(R.id.start_history);
			hist.setVisibility(View.GONE);

			View clock = findViewById(R.id.textview_speedo);
			clock.setVisibility(View.GONE);

			// we use 4 text fields to output video codec, load time, playtime and stall time
			RelativeLayout.LayoutParams p2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			// The rows chain with BELOW rules through the ids set on each view: video view, codec,
			// load time, play time, stall time. Each id must be set before the next row's rule can
			// resolve it.
			p2.addRule(RelativeLayout.BELOW, R.id.video_view);
			p2.addRule(RelativeLayout.CENTER_HORIZONTAL);

			p2.setMargins(0, (int) Utils.getHeightInPx(20), 0, 0);

			mVideo = new TextView(getApplicationContext());
			mVideo.setId(R.id.txt_video);
			mVideo.setLayoutParams(p2);
			rel.addView(mVideo);

			RelativeLayout.LayoutParams p3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			p3.addRule(RelativeLayout.BELOW, R.id.txt_video);
			p3.addRule(RelativeLayout.CENTER_HORIZONTAL);

			mLoadTime = new TextView(getApplicationContext());
			mLoadTime.setId(R.id.txt_loadtime);
			mLoadTime.setLayoutParams(p3);
			rel.addView(mLoadTime);

			RelativeLayout.LayoutParams p4 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			p4.addRule(RelativeLayout.BELOW, R.id.txt_loadtime);
			p4.addRule(RelativeLayout.CENTER_HORIZONTAL);

			mPlaytime = new TextView(getApplicationContext());
			mPlaytime.setId(R.id.txt_playtime);
			mPlaytime.setLayoutParams(p4);
			rel.addView(mPlaytime);

			RelativeLayout.LayoutParams p5 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			p5.addRule(RelativeLayout.BELOW, R.id.txt_playtime);
			p5.addRule(RelativeLayout.CENTER_HORIZONTAL);

			mStalltime = new TextView(getApplicationContext());
			mStalltime.setId(R.id.txt_stalltime);
			mStalltime.setLayoutParams(p5);
			rel.addView(mStalltime);

			// setVideoEnvPre is called before playback starts. setVideoEnvPost follows in
			// videoParked.
			meter.setVideoEnvPre();

			myVideoView.start();
			meter.handler.sendEmptyMessageDelayed(704, 500);

		}catch (Exception e) {
			TMCoreMediator.getInstance().onException(e);
		}
	}

	/**
	 * Adds the wall time since the last poll or init to playtime. For example, polls at 10000 and
	 * 10500 ms add 500. It shows the running total with buffer percentage and position, then
	 * schedules the next poll.
	 */
	private void videoPoll()
	{
		long current_time = SystemClock.elapsedRealtime();
		playtime = playtime + current_time - last_timestamp;

		mPlaytime.setText("Playtime: " + playtime + " [ms]" );
		mPlaytime.append("buf: " + myVideoView.getBufferPercentage() + " pos: " + myVideoView.getCurrentPosition());

		last_timestamp = current_time;


		meter.handler.sendEmptyMessageDelayed(704, 500);

		myVideoView.storeBufferStatus();

	}

	/**
	 * Runs at event 702 and shows the load time and codec. Moving last_timestamp to now means the
	 * time between the last poll and this call is not added to playtime.
	 */
	private void videoInit()
	{
		int time = myVideoView.getLoadTime();
		mLoadTime.append("LoadTime:" + time + " [ms]" );
		mVideo.append(myVideoView.getCodec());
		last_timestamp =  SystemClock.elapsedRealtime();

	}

	private void videoParked()
	{   

		meter.setVideoEnvPost();

		myVideoView.endVideo();

		if(myVideoView != null){
			RelativeLayout rel = (RelativeLayout) findViewById(R.id.speedometerR);
			myVideoView.setVisibility(View.INVISIBLE);
			rel.removeView(myVideoView);
			myVideoView.destroyDrawingCache() ;
		}

		mPlaytime.setText("Playtime: " + myVideoView.getPlayTime() + " [ms]" );
		// Stall times of 1000 ms or less are shown as 0, and longer ones as measured. For example,
		// 800 shows 0 and 1500 shows 1500. The meter still receives the full view through
		// setVideoTestResult.
		if (myVideoView.getStallTime() > 1000)
		{
			mStalltime.setText("Stalltime: " + myVideoView.getStallTime() + " [ms]" );
		} else
		{
			mStalltime.setText("Stalltime: 0 [ms]" );
		}

		meter.setVideoTestResult(myVideoView);

		// The meter switches to step 7 before the run ends through doneAndRestart.
		meter.switchTo(7);

		doneAndRestart();

	}

	/**
	 * Cleanup and show the summary of the received feedback.
	 */
	void onFeedbackReceived(){
		// Codes 1 and 101 are posted at once, so the screen returns to the ready state even if no
		// summary can be shown.
		meter.handler.sendEmptyMessage(1);		
		meter.handler.sendEmptyMessage(101); 
		// we got a valid feedback to show in the summary


		if(meter.jsonFeedback != null && meter.jsonFeedback.length()!=0 && meter.fbValid){
			// A summary is shown only for non-empty JSON feedback with fbValid set. Otherwise a
			// toast reports that no feedback arrived. This activity finishes and passes measured
			// and average values to SpeedTestSummary.
			finish();
			Intent displaySummary = new Intent(getApplicationContext(), SpeedTestSummary.class);
			Bundle bundle = new Bundle();
			bundle.putInt("dl.speed", meter.dlSpeed);
			bundle.putInt("dl.average", meter.fbDL);
			bundle.putInt("ul.speed", meter.ulSpeed);
			bundle.putInt("ul.average", meter.fbUL);

			// Uses the same lower-positive-value rule as pingParked, read here through the
			// getters.
			int displayPing = meter.getPingMin();
			if (displayPing == 0 || (meter.getHttpPingMin() > 0 && displayPing > meter.getHttpPingMin()))
			{
				displayPing = meter.getHttpPingMin();
			}
			bundle.putInt("ping.min", displayPing);
			bundle.putInt("ping.average", meter.fbPing);
			bundle.putLong("st.time", meter.speedTestTs);
			bundle.putString("networkinfo", SpeedTestUtils.getNetworkOperator(meter.getSpeedtestEntry()));

			// Without a known location, 0.0 is stored for both coordinates.
			Location location = ToolsApi.getLatestLocation();
			if (location != null) {
				bundle.putDouble("lat", location.getLatitude());
				bundle.putDouble("lon", location.getLongitude());
			} else{
				bundle.putDouble("lat", 0.0D);
				bundle.putDouble("lon", 0.0D);
			}

			// The video keys are added only when a video step created a view. A null codec is
			// stored as an empty string.
			if(myVideoView != null){
				bundle.putInt("video.load", myVideoView.getLoadTime());
				bundle.putInt("video.play", myVideoView.getPlayTime());
				bundle.putInt("video.stall", myVideoView.getStallTime());
				bundle.putInt("video.playout", myVideoView.getPlayoutTime());
				bundle.putString("video.codec", myVideoView.getCodec() == null ? "" : myVideoView.getCodec() );
				bundle.putString("video.error", myVideoView.getError());
			}

			displaySummary.putExtras(bundle);

			startActivityForResult(displaySummary, 0);
		}else{
			final Toast toast = Toast.makeText
					(getApplicationContext(), getString(R.string.radioopt_speedo_alert_no_feedback_text), Toast.LENGTH_LONG);

			toast.show();
		}
	}


	/*
	 * Callback from Speedometer, e.g. Download is starting, update meter etc.
	 */
	@Override
	public void progressUpdate(int event, int step, int value)
	{
		// Dispatches the meter's event codes. 1x covers server selection and clock moves, 100 to
		// 103 download, 200 to 203 upload, 300 to 313 ping, 400 to 403 web, 700 to 704 video, and
		// 601 feedback. Unknown codes are ignored. step feeds the progress bars and value feeds
		// the clock.
		switch (event)
		{
		case 10:
			downloadStart();
			break;

		// Cases 11 and 20 redraw at once without the 100 ms throttle. Case 20 is what the
		// wind-down messages from clockPark draw.
		case 11:
			updateClock(currClockValue, value);
			currClockValue = value;
			break;

		case 20:
			updateClock(currClockValue, value);
			currClockValue = value;
			break;

		case 21:
			resetUI();
			downloadReady();
			break;

		case 100:
			downloadParked();
			break;

		case 101:
			downloadReady();
			break;

		// Download updates go through the throttled path.
		case 102:
		case 103:
			downloadUpdate(step, value);
			break;

		case 200:
			uploadParked();
			break;

		case 201:
			uploadStart();
			break;

		case 202:
		case 203:

			uploadUpdate(step, value);
			break;

		case 312:

			httpPingStart();
			break;			

		case 301:
		case 302:
		case 304:
		case 313:
			updateProgressBar(R.id.ProgressBarPing, step);
			break;

		case 300:
			pingParked();
			break;

		case 310:
			httpPingParked();	
			break;

		case 401:
			webStart();
			break;

		case 402:
		case 403:

			updateProgressBar(R.id.ProgressBarWebsite, step);
			break;

		case 400:
			webParked();
			break;

		case 701:
			videoStart();
			break;

		case 700:
			videoParked();
			break;

		case 702:
			videoInit();
			break;

		case 704:
			videoPoll();
			break;

		case 1001:
			mProgress = mProgress + ".";
			updateClockText(mProgress);
			break;
		// Feedback is acted on only while the wait dialog is showing. If the user already pressed
		// cancel, a late 601 does nothing.
		case 601:
			if( waitFeedbackDlg != null && waitFeedbackDlg.isShowing()  ){
				waitFeedbackDlg.cancel();
				onFeedbackReceived();
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Builds the six-slot counter (five digits and a comma at index 2) and the clock text, placed
	 * relative to the speedo_center view. Offsets scale with the measured width against a
	 * 480-pixel reference, multiplied before dividing. A width of 720 gives a top margin of
	 * 720*73/480 = 109 px for the digits and a bottom margin of 90 px for the text.
	 */
	public void addNumbers(int _offset)
	{
		// NumberView objects are stored in an ImageView array, so NumberView is an ImageView
		// subclass. Its second constructor argument is 2 only for the comma.
		numberBitmaps = new NumberView[6];

		try
		{
			numberBitmaps[0] = new NumberView(this,1);
			numberBitmaps[0].setImageResource(R.drawable.speedometer_number_00);

			numberBitmaps[1] = new NumberView(this,1);
			numberBitmaps[1].setImageResource(R.drawable.speedometer_number_00);

			numberBitmaps[2] = new NumberView(this,2);
			numberBitmaps[2].setImageResource(R.drawable.speedometer_comma);

			numberBitmaps[3] = new NumberView(this,1);
			numberBitmaps[3].setImageResource(R.drawable.speedometer_number_00);

			numberBitmaps[4] = new NumberView(this,1);
			numberBitmaps[4].setImageResource(R.drawable.speedometer_number_00);

			numberBitmaps[5] = new NumberView(this,1);
			numberBitmaps[5].setImageResource(R.drawable.speedometer_number_00);

			RelativeLayout root = (RelativeLayout) findViewById(R.id.speedometerR);

			numberContainer = new LinearLayout(this);
			RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);


			int offset = _offset * 73/480;

			lp2.setMargins(0, offset, 0, 0); 



			lp2.addRule(RelativeLayout.BELOW,R.id.speedo_center);
			lp2.addRule(RelativeLayout.CENTER_HORIZONTAL);


			numberContainer.setLayoutParams(lp2);
			numberContainer.setId(R.id.numbercontainer);
			root.addView(numberContainer);
			numberContainer.addView(numberBitmaps[0]);
			numberContainer.addView(numberBitmaps[1]);
			numberContainer.addView(numberBitmaps[2]);
			numberContainer.addView(numberBitmaps[3]);
			numberContainer.addView(numberBitmaps[4]);
			numberContainer.addView(numberBitmaps[5]);

			TextView txt = new TextView(this);
			RelativeLayout.LayoutParams lp3 = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			offset = _offset * 60/480 ;
			lp3.setMargins(0, 0, 0, offset);

			lp3.addRule(RelativeLayout.ABOVE,R.id.speedo_center);
			lp3.addRule(RelativeLayout.CENTER_HORIZONTAL);
			txt.setLayoutParams(lp3);
			txt.setTextColor(getResources().getColor(R.color.radioopt_cyan));
			txt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
			txt.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);

			txt.setId(R.id.textview_speedo);
			root.addView(txt);

			// Posting code 101 here leads, through progressUpdate, to the first downloadReady.
			// That call writes to the text view and counter just created, and it arms the
			// speedometer as the start button.
			meter.handler.sendEmptyMessageDelayed(101, 200); 		
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

}
