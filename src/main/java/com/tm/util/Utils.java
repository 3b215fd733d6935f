/*
 * Collects Android UI and app helpers: reading asset text, graying drawables, density and display
 * sizes, version lookup, billing-period headers, widget layout selection, and the info-popup,
 * lottery-winner and restart dialogs. Popup and lottery state lives in LocalPreferences.
 * checkForDialog reads its expiry times and flags, then either shows the matching dialog or clears
 * expired state through resetWin and resetPopUp. The winning code is parsed from a stored extra
 * string by getWinningCodeFromExtra and shared by the winner dialog and the mail built in
 * sendWinningCode. Widget layouts sit in static tables that only the constructor fills, keyed
 * first by style and then by widget type.
 */
package com.tm.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Html;
import android.text.SpannedString;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.SparseIntArray;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tm.monitoring.TMCoreMediator;
import com.tm.prefs.local.LocalPreferences;
import com.tm.prefs.local.SetupWizzard;
import com.tm.view.R;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.Locale;

public class Utils {
	/**
	 * Set by restartApp so its click and cancel listeners can finish the activity that opened the
	 * dialog.
	 */
	private Activity _activity;

	private static final String TAG = "RO.AssetHelper";

	/**
	 * Widget-type keys into the per-style layout tables; the non-plus tables only hold
	 * MONITORWIDGET and MONITORWIDGET_SMALL_DATA.
	 */
	public static final int MONITORWIDGET = 0;
	public static final int MONITORWIDGET_SMALL_DATA = 1;
	public static final int MONITORWIDGET_SMALL_VOICE = 2;
	public static final int MONITORWIDGET_SMALL_SMS = 3;

	/**
	 * Period codes accepted by setEntryHeader; any other value takes the default branch, which
	 * shows the same texts as the custom period.
	 */
	private static final int sBillingPeriodMonth = 0;
	private static final int sBillingPeriodWeek = 1;
	private static final int sBillingPeriodDay = 2;
	private static final int sBillingPeriodCustom = 4;

	private AlertDialog infoDialog;
	private View infoLayout;

	/**
	 * Shows a restart notice whose OK button and cancel both dismiss it and finish the activity.
	 * The dialog and its layout are kept in fields so the anonymous listeners can reach them.
	 */
	public void restartApp(Activity activity) {
		_activity = activity;

		AlertDialog.Builder adbFeedback = new AlertDialog.Builder(activity);
		adbFeedback.setCancelable(true);

		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		infoLayout = inflater.inflate(R.layout.dialog_splash_restart, (ViewGroup) activity.findViewById(R.id.layout_root));

		infoDialog = adbFeedback.create();
		infoDialog.setView(infoLayout, 0, 0, 0, 0);

		Button ok_button = (Button) infoLayout.findViewById(R.id.info_ok);
		ok_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				infoDialog.dismiss();
				_activity.finish();
			}
		});

		infoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				infoDialog.dismiss();
				_activity.finish();
			}
		});

		infoDialog.show();
	}

	/**
	 * Reads a whole asset as text, putting a newline after every line, so lines "a" and "b" give
	 * "a\nb\n". Any exception, including a missing asset, is logged and yields an empty string.
	 */
	public static CharSequence readAsset(AssetManager assetManager, String filename) {
		BufferedReader in = null;
		try {
			in = new BufferedReader(new InputStreamReader(assetManager.open(filename)));
			StringBuilder buffer = new StringBuilder();
			String line;
			while ((line = in.readLine()) != null) {
				buffer.append(line).append('\n');
			}
			LOG.dd(TAG, buffer.toString());
			return buffer;
		} catch (Exception e) {
			LOG.ee(TAG, "readEula: " + e.toString());
		} finally {
			// Runs on both the success and failure paths, so the reader is closed even after an
			// early return.
			closeStream(in);
		}
		return "";
	}

	/**
	 * Closes quietly: null is skipped and an IOException on close is swallowed so it cannot
	 * replace the caller's result.
	 */
	private static void closeStream(Closeable stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Sets saturation 0 on a color filter applied to the given drawable, so the same instance is
	 * changed and returned. Null input returns null.
	 */
	public static Drawable convertToGrayscale(Drawable drawable) {
		ColorMatrix matrix = new ColorMatrix();
		if (drawable == null) {
			return null;
		}
		matrix.setSaturation(0);

		ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
		drawable.setColorFilter(filter);
		return drawable;
	}

	/**
	 * Scales a density-independent value to pixels by densityDpi/160, e.g. 10 at densityDpi 320
	 * gives 10 * 2.0 = 20 px. Float division keeps fractional densities such as 240/160 = 1.5.
	 */
	public static float getHeightInPx(float height) {
		final Resources resources = TMCoreMediator.getAppContext().getResources();
		final DisplayMetrics metrics = resources.getDisplayMetrics();
		final float heightInPx = height * (metrics.densityDpi / 160f);

		return heightInPx;
	}

	/**
	 * Returns the default display's width in pixels as read from its metrics, converted to float.
	 */
	public static float getDisplayWidthInPx() {
		WindowManager wm = (WindowManager) TMCoreMediator.getAppContext().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);

		return outMetrics.widthPixels;
	}

	/**
	 * Fills the current and previous period labels inside the given layout for the chosen billing
	 * period.
	 */
	public static void setEntryHeader(int nBillingPeriod, RelativeLayout rlt) {
		TextView tvCurrentPeriod = (TextView) rlt.findViewById(R.id.timespan);
		TextView tvLastPeriod = (TextView) rlt.findViewById(R.id.timespan_last);

		switch (nBillingPeriod) {
		case sBillingPeriodMonth:
			tvCurrentPeriod.setText(R.string.radioopt_app_history_traffic_current_month);
			tvLastPeriod.setText(R.string.radioopt_app_history_traffic_last_month);
			break;
		case sBillingPeriodWeek:
			tvCurrentPeriod.setText(R.string.radioopt_app_history_traffic_current_week);
			tvLastPeriod.setText(R.string.radioopt_app_history_traffic_last_week);
			break;
		case sBillingPeriodDay:
			tvCurrentPeriod.setText(R.string.radioopt_app_history_traffic_today);
			tvLastPeriod.setText(R.string.radioopt_app_history_traffic_yesterday);
			break;
		case sBillingPeriodCustom:
			tvCurrentPeriod.setText(R.string.radioopt_app_history_traffic_current_period);
			tvLastPeriod.setText(R.string.radioopt_app_history_traffic_last_period);
			break;
		default:
			tvCurrentPeriod.setText(R.string.radioopt_app_history_traffic_current_period);
			tvLastPeriod.setText(R.string.radioopt_app_history_traffic_last_period);
			break;
		}
	}

	/**
	 * Cached version fields, refreshed by getVersionInfo on every getter call rather than read
	 * once.
	 */
	private static int iVersionCode;
	private static String sVersionName;
	
	/**
	 * Looks up this package's own info; on any failure it falls back to "unknown" and 0 so the
	 * getters never return stale or null values.
	 */
	private static void getVersionInfo() {
		final Context ctx = TMCoreMediator.getAppContext();
		try {
			final PackageInfo packageInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
			sVersionName = packageInfo.versionName;
			iVersionCode = packageInfo.versionCode;

		} catch (Exception e) {
			sVersionName = "unknown";
			iVersionCode = 0;
		}		
	}
	
	public static String getVersionName() {
		getVersionInfo();
		return sVersionName;
	}

	public static int getVersionCode() {
		getVersionInfo();
		return iVersionCode;
	}

	/**
	 * Fills the static layout tables for the configured edition and registers style 0 as blue and
	 * style 1 as gray. getWidgetLayout depends on this having run, because nothing else populates
	 * styleMapping.
	 */
	public Utils() {
		if (TMCoreMediator.getTMConfiguration().isTMPlus()) {
			layoutTMPlus_Blue.append(MONITORWIDGET, R.layout.appwidget_provider_tmplus_blue);
			layoutTMPlus_Blue.append(MONITORWIDGET_SMALL_DATA, R.layout.appwidget_provider_small_blue);
			layoutTMPlus_Blue.append(MONITORWIDGET_SMALL_VOICE, R.layout.appwidget_provider_small_voice_blue);
			layoutTMPlus_Blue.append(MONITORWIDGET_SMALL_SMS, R.layout.appwidget_provider_small_sms_blue);
			layoutTMPlus_Gray.append(MONITORWIDGET, R.layout.appwidget_provider_tmplus_gray);
			layoutTMPlus_Gray.append(MONITORWIDGET_SMALL_DATA, R.layout.appwidget_provider_small_gray);
			layoutTMPlus_Gray.append(MONITORWIDGET_SMALL_VOICE, R.layout.appwidget_provider_small_voice_gray);
			layoutTMPlus_Gray.append(MONITORWIDGET_SMALL_SMS, R.layout.appwidget_provider_small_sms_gray);
			styleMapping.put(0, layoutTMPlus_Blue);
			styleMapping.put(1, layoutTMPlus_Gray);
		} else {
			layoutTM_Blue.append(MONITORWIDGET, R.layout.appwidget_provider_blue);
			layoutTM_Blue.append(MONITORWIDGET_SMALL_DATA, R.layout.appwidget_provider_small_blue);
			layoutTM_Gray.append(MONITORWIDGET, R.layout.appwidget_provider_gray);
			layoutTM_Gray.append(MONITORWIDGET_SMALL_DATA, R.layout.appwidget_provider_small_gray);
			styleMapping.put(0, layoutTM_Blue);
			styleMapping.put(1, layoutTM_Gray);
		}
	}

	private static SparseIntArray layoutTMPlus_Blue = new SparseIntArray();
	private static SparseIntArray layoutTM_Blue = new SparseIntArray();
	private static SparseIntArray layoutTMPlus_Gray = new SparseIntArray();
	private static SparseIntArray layoutTM_Gray = new SparseIntArray();
	/**
	 * Maps a stored widget style number to the table of layouts for each widget type.
	 */
	private static HashMap<Integer, SparseIntArray> styleMapping = new HashMap<Integer, SparseIntArray>();

	/**
	 * Shown only while both the winning state and competition participation flags are set. Redeem
	 * mails the code, clears the win and closes; Cancel only closes; don't-ask-again opens a
	 * delete confirmation before closing.
	 */
	private void showLotteryWinningDialog(final Activity activity) {
		if (LocalPreferences.winningState() && LocalPreferences.takePartOnCompetition()) {	
			Context ctx = TMCoreMediator.getAppContext();
			AlertDialog.Builder adb = new AlertDialog.Builder(activity);
			LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final View infoLayout = inflater.inflate(R.layout.dialog_settings_speed_lottery, (ViewGroup) activity.findViewById(R.id.layout_root));
			final AlertDialog infoDialog = adb.create();
			infoDialog.setView(infoLayout, 0, 0, 0, 0);
			
			TextView tv = (TextView) infoLayout.findViewById(R.id.title);		
			tv.setText(LocalPreferences.getPopUpTitleLotteryWinner());
			
			TextView tv1 = (TextView) infoLayout.findViewById(R.id.info_txt);
			// Makes links in the HTML text clickable.
			tv1.setMovementMethod(LinkMovementMethod.getInstance());
			
			long winningCode = getWinningCodeFromExtra();			
			String winningTxt = LocalPreferences.getPopUpTxtLotteryWinner();
			// HTML so the br tags split the winner text, the code line and the closing info into
			// paragraphs; the code is -1 when the stored extra cannot be parsed.
			String strInfo = winningTxt + "<br><br>" + ctx.getString(R.string.radioopt_lottery_winning_code) + " " + winningCode + "<br><br>" + ctx.getString(R.string.radioopt_lottery_dialog_speedtest_info_2);
				
			SpannedString helper = new SpannedString(Html.fromHtml(strInfo));
			tv1.setText(helper);	
			
			Button btnRedeemWinning = (Button) infoLayout.findViewById(R.id.info_redeem);
			btnRedeemWinning.setVisibility(View.VISIBLE);
			btnRedeemWinning.setOnClickListener(new View.OnClickListener() {						
				@Override
						public void onClick(View v) {
					sendWinningCode(TMCoreMediator.getAppContext());
					resetWin();
					infoDialog.cancel();
				}
			});	
			
			Button btnCancel = (Button) infoLayout.findViewById(R.id.info_cancel);
			btnCancel.setVisibility(View.VISIBLE);
			btnCancel.setOnClickListener(new View.OnClickListener() {						
				@Override
				public void onClick(View v) {
					infoDialog.cancel();
				}
			});
			
			Button btnCancelDontAskAgain = (Button) infoLayout.findViewById(R.id.info_cancel_not_ask_again);
			btnCancelDontAskAgain.setVisibility(View.VISIBLE);
			btnCancelDontAskAgain.setOnClickListener(new View.OnClickListener() {						
				@Override
				public void onClick(View v) {
					showConfirmationDialog(activity);
					infoDialog.cancel();
				}
			});
			
			infoDialog.show();
		} 
	}
	
	/**
	 * Asks before discarding the win; OK clears all winner state through resetWin, Cancel leaves
	 * it intact.
	 */
	public void showConfirmationDialog(Activity activity){
		AlertDialog.Builder adb = new AlertDialog.Builder(activity);
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View infoLayout = inflater.inflate(R.layout.dialog_settings_clear_data, (ViewGroup) activity.findViewById(R.id.layout_root));
		final AlertDialog infoDialog = adb.create();
		infoDialog.setView(infoLayout, 0, 0, 0, 0);
		
		TextView tv = (TextView) infoLayout.findViewById(R.id.info_txt);		
		tv.setText(TMCoreMediator.getAppContext().getString(R.string.radioopt_lottery_delete_confirm));
		
		Button btnOK = (Button) infoLayout.findViewById(R.id.info_ok);
		btnOK.setOnClickListener(new View.OnClickListener() {						
			@Override
					public void onClick(View v) {
				Utils.resetWin();
				infoDialog.cancel();
			}
		});
		
		Button btnCancel = (Button) infoLayout.findViewById(R.id.info_cancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {						
			@Override
					public void onClick(View v) {
				infoDialog.cancel();
			}
		});
		
		
		infoDialog.show();
	}

	/**
	 * Reuses the lottery dialog layout for a general popup, turning its cancel button into a blue
	 * OK button. The second button clears the show flag, so checkForDialog stops showing this
	 * popup.
	 */
	private void showInfoDialog(final Activity activity) {
		Context ctx = TMCoreMediator.getAppContext();
		AlertDialog.Builder adb = new AlertDialog.Builder(activity);

		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View infoLayout = inflater.inflate(R.layout.dialog_settings_speed_lottery, (ViewGroup) activity.findViewById(R.id.layout_root));
		final AlertDialog infoDialog = adb.create();
		infoDialog.setView(infoLayout, 0, 0, 0, 0);

		TextView tv = (TextView) infoLayout.findViewById(R.id.title);
		tv.setText(LocalPreferences.getPopUpTitle());

		TextView tv1 = (TextView) infoLayout.findViewById(R.id.info_txt);
		tv1.setMovementMethod(LinkMovementMethod.getInstance());

		SpannedString helper = new SpannedString(Html.fromHtml(LocalPreferences.getPopUpTxt()));
		tv1.setText(helper);

		Button btnOK = (Button) infoLayout.findViewById(R.id.info_cancel);
		btnOK.setVisibility(View.VISIBLE);
		btnOK.setBackgroundDrawable(ctx.getResources().getDrawable(R.drawable.selector_button_blue));
		btnOK.setText(ctx.getString(R.string.radioopt_general_ok));
		btnOK.setOnClickListener(new View.OnClickListener() {						
			@Override
			public void onClick(View v) {
				infoDialog.cancel();
			}
		});

		Button btnOKDontAskAgain = (Button) infoLayout.findViewById(R.id.info_cancel_not_ask_again);
		btnOKDontAskAgain.setVisibility(View.VISIBLE);
		btnOKDontAskAgain.setText(ctx.getString(R.string.radioopt_general_dontask));
		btnOKDontAskAgain.setOnClickListener(new View.OnClickListener() {						
			@Override
			public void onClick(View v) {
				LocalPreferences.updateShowPopUpOnViewState(false);
				infoDialog.cancel();
			}
		});
		infoDialog.show();
	}
	
	/**
	 * Clears every stored winner field; a valid-until of 0 makes the winner popup count as expired
	 * on the next check.
	 */
	public static void resetWin() { 
		LocalPreferences.updateWinningState(false);
		LocalPreferences.updatePopUpExtraLotteryWinner("");
		LocalPreferences.updatePopUpTxtLotteryWinner("");
		LocalPreferences.updateShowPopUpOnViewStateLotteryWinner(false);
		LocalPreferences.updatePopUpValidUntilLotteryWinner(0L);	
	}
	
	/**
	 * Clears the general popup the same way, so checkForDialog takes its expired branch afterward.
	 */
	public static void resetPopUp() {  
		LocalPreferences.updatePopUpExtra("");
		LocalPreferences.updatePopUpTxt("");		
		LocalPreferences.updateShowPopUpOnViewState(false);
		LocalPreferences.updatePopUpValidUntil(0L);		
	}

	/**
	 * Opens a mail chooser holding the winning code and device details; the version stays empty if
	 * the package lookup fails.
	 */
	public static void sendWinningCode(Context ctx) {
		final PackageManager manager = ctx.getPackageManager();
		String version = "";
		try {
			final PackageInfo info = manager.getPackageInfo(ctx.getPackageName(), 0);
			version = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {			
		}
		
		// The message/rfc822 type limits the chooser to mail-capable apps.
		final Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("message/rfc822");
		intent.putExtra(Intent.EXTRA_EMAIL, new String[] { "awards@mailhost.example" });
		if (TMCoreMediator.getTMConfiguration().isTMPlus()) {
			intent.putExtra(Intent.EXTRA_SUBJECT, "Traffic Monitor Plus for Android (v" + version + ") - Lottery");
		} else {
			intent.putExtra(Intent.EXTRA_SUBJECT, "Traffic Monitor for Android (v" + version + ") - Lottery");
		}
		
		StringBuilder sb = new StringBuilder(1000);
		long winningCode = getWinningCodeFromExtra();
		
		sb.append("\r\n" + ctx.getString(R.string.radioopt_lottery_mail_content) + " " + winningCode + "\r\n\r\n"); 

		sb.append(ctx.getString(R.string.radioopt_lottery_mail_info)+"\r\n");
		sb.append("  " + Build.FINGERPRINT + "\r\n");
		sb.append("  product=" + Build.PRODUCT);
		sb.append(", device=" + Build.DEVICE);
		sb.append(", display=" + Build.DISPLAY);
		sb.append(", id=" + Build.ID);
		// Client id joins the CRC64 of the device id and the random id, each read as a base-16
		// number and printed in decimal.
		sb.append(", client=" + new BigInteger(Tools.getCRC64(LocalPreferences.getDeviceId(), 1), 16) + "_" + new BigInteger(LocalPreferences.getRandomId(), 16));
		sb.append(", radio=" + Build.RADIO + "\r\n");
		sb.append("  " + Build.MANUFACTURER + " " + Build.MODEL + "\r\n");
		sb.append("  v" + version + "\r\n");
		sb.append("  os=" + Build.VERSION.RELEASE + " (" + Build.VERSION.SDK_INT + ")");
		sb.append(", brand=" + Build.BRAND + "\r\n");
		sb.append("  ");

		intent.putExtra(Intent.EXTRA_TEXT, sb.toString());
		// Needed because ctx may be the application context, and starting an activity from outside
		// an activity requires a new task; the chooser gets the same flag for the same reason.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		final Intent chooser = Intent.createChooser(intent, "Select email application.");
		chooser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ctx.startActivity(chooser);		
	}
	
	/**
	 * Converts the stored style text to an int and looks up the layout for the widget type, e.g.
	 * style "1" with MONITORWIDGET gives the gray main-widget layout.
	 */
	public int getWidgetLayout(int widgetType) {
		int style = Integer.parseInt(LocalPreferences.getWidgetStyle());
		return styleMapping.get(style).get(widgetType);
	}

	/**
	 * Runs three checks in order: winner popup, general popup, setup wizard. A valid-until at or
	 * after now keeps a popup eligible and one in the past is reset. Both popups can open in one
	 * call.
	 */
	public void checkForDialog(Activity activity) {
		long ts = System.currentTimeMillis();
		
		if (LocalPreferences.getPopUpValidUntilLotteryWinner() >= ts) {
			if (LocalPreferences.getShowPopUpOnViewStateLotteryWinner()) {
				// Marks the win as active before showing, because showLotteryWinningDialog also
				// requires the winning state.
				LocalPreferences.updateWinningState(true);
				showLotteryWinningDialog(activity);
			}
		} else {
			resetWin();
		}
		
		if (LocalPreferences.getPopUpValidUntil() >= ts) {
			if (LocalPreferences.getShowPopUpOnViewState()) { 
				showInfoDialog(activity);
			}
		} else {
			resetPopUp();
		}	

		if (LocalPreferences.getShowWizzard()) {
			SetupWizzard wizzard = new SetupWizzard(activity);
			wizzard.show();

			// Cleared right after showing, so the wizard appears only once.
			LocalPreferences.updateShowWizzard(false);			
		}
	}
	
	/**
	 * Parses the text after the last underscore as the code, e.g. "x_4711" gives 4711. With no
	 * underscore, lastIndexOf gives -1 and the whole string is parsed. Any failure is reported and
	 * returns -1.
	 */
	public static long getWinningCodeFromExtra(){
		long code;
		
		try {			
			String tmp = LocalPreferences.getPopUpExtraLotteryWinner();
			int from = tmp.lastIndexOf('_') + 1;	
			code =  Long.parseLong(tmp.substring(from));
		} catch (Exception e) {		
			TMCoreMediator.getInstance().onException(e);
			code = -1L;
		}
		
		return code;
	}
	
	/**
	 * Lowercases the extra and returns everything before the last underscore, e.g. "Show_Win_42"
	 * gives "show_win". With no underscore, substring(0, -1) throws, so the result is null, as it
	 * is for null input.
	 */
	public static String getExtraAction(String extra){
		String result;
		
		try {			
			String tmp = extra.toLowerCase(Locale.ENGLISH);		
			int from = tmp.lastIndexOf('_');
			result =  tmp.substring(0, from);
		} catch (Exception e) {	
			LOG.stackTrace(TAG, e);
			TMCoreMediator.getInstance().onException(e);
			result = null;
		}
		return result;
	}
	
	// cancels the given dialog when clicked
	class CancelDialog_Listener implements View.OnClickListener {
		/**
		 * Dialog closed by this listener, fixed at construction.
		 */
		private final AlertDialog mDialog;

		public CancelDialog_Listener(AlertDialog dialog) {
			mDialog = dialog;
		}

		public void onClick(View v) {
			mDialog.cancel();
			LOG.dd(TAG, "Dialog canceled");
		}
	}
}
