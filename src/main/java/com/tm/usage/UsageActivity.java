/*
 * Shows a usage screen with two tabs, mobile and wifi, and rebuilds the tab's content each time it
 * is selected or the activity resumes. onResume refreshes the core traffic totals. setSelection
 * then restyles the tabs, inflates the matching layout into the anchor view and fills it with app
 * bars, voice, SMS and data figures for the period chosen in preferences (index 0 month, 1 day).
 * The fillers store bar percentages in the static Scaling map, keyed by view id or app row index,
 * and getScaling reads them back. Click handlers open detail statistics, settings categories or
 * per-app details.
 */
package com.tm.usage;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.tm.android.AndroidRE;
import com.tm.gui.Footerbar;
import com.tm.gui.SummaryBarView;
import com.tm.location.LocTrafficMediator;
import com.tm.main.SplashScreenActivity;
import com.tm.monitoring.TMConfiguration;
import com.tm.monitoring.TMCoreMediator;
import com.tm.monitoring.TMMonitor;
import com.tm.prefs.local.LocalPreferences;
import com.tm.prefs.local.SettingsActivity;
import com.tm.tracing.AppTraceTopTen;
import com.tm.tracing.AppTraffic_Entry;
import com.tm.tracing.TotalTraffic;
import com.tm.tracing.Trace;
import com.tm.tracing.Traffic_Entry;
import com.tm.util.DateHelper;
import com.tm.util.IClock;
import com.tm.util.Tools;
import com.tm.util.ToolsTraffic;
import com.tm.util.Utils;
import com.tm.view.R;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

public class UsageActivity extends Activity {

	/**
	 * Fetched in onCreate and refreshed in onResume; passed to UsageLocation with mode 0 for
	 * mobile or 1 for wifi.
	 */
	private LocTrafficMediator mLocTraffic;
	/**
	 * Static, so one map is shared by every instance of this activity; cleared at each onResume
	 * before the views refill it with integer percentages.
	 */
	private static SparseIntArray Scaling;
	/**
	 * Replaced with a fresh instance each time a tab view is built and read by displayingApps
	 * straight after, so it must be set before that call.
	 */
	AppTraceTopTen mAppTraceTopTen;
	/**
	 * Prints at most two decimals and always uses '.' as separator, e.g. 33.3333 becomes "33.33"
	 * and 25.0 becomes "25".
	 */
	private DecimalFormat mformatter = new DecimalFormat("###.##", new DecimalFormatSymbols(Locale.US));

	/**
	 * Starts true, so the first display shows the mobile tab.
	 */
	private boolean mobileSelected = true;

	/**
	 * Returns the stored percentage for a key, 100 when the key has no entry, or -1 before
	 * onResume has created the map. Keys are view ids for the voice, SMS and data bars, or row
	 * indices 0, 1, 2... from displayingApps.
	 */
	public static int getScaling(int id) {
		Integer res = -1;
		if (Scaling != null)
			res = Scaling.get(Integer.valueOf(id).intValue(), Integer.valueOf(100).intValue());
		return res;
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Hide title
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_usage);

		// The mediator is only probed here for readiness; a NullPointerException sends the user to
		// the splash screen and finishes this activity.
		try {
			TotalTraffic totalTraffic = TMCoreMediator.getInstance().getTotalTraffic();
			mLocTraffic = TMCoreMediator.getInstance().getLocTrafficMediator();
		} catch (NullPointerException npe) {
			// core not initialized yet, restart via the splash screen
			Intent startIntent = new Intent(this, com.tm.main.SplashScreenActivity.class);
			startActivity(startIntent);
			finish();
		}

		// Runs after the try block whether or not the restart was started.
		Utils utils = new Utils();
		utils.checkForDialog(this);

	}

	/**
	 * Has the public (View) signature that layout onClick attributes need; view type 0 selects
	 * wifi statistics, and the voice and SMS handlers below pass 1 and 2.
	 */
	public void onClickWifiDetail(View view) {
		Intent in = new Intent(getApplicationContext(), UsageStatsActivity.class);
		in.putExtra(UsageStatsActivity.sIntentViewType, 0);
		startActivity(in);
	}

	/**
	 * The extra names the settings category to open; the voice and SMS handlers pass their own
	 * category keys.
	 */
	public void onClickWifiSettings(View view) {
		Intent startIntent = new Intent(getApplicationContext(), SettingsActivity.class);
		startIntent.putExtra(SettingsActivity.sIntentPreferenceExtra, "PREFKEY_TRAFFIC_CATEGORY");
		startActivity(startIntent);
	}

	public void onClickVoiceDetail(View view) {
		Intent in = new Intent(getApplicationContext(), UsageStatsActivity.class);
		in.putExtra(UsageStatsActivity.sIntentViewType, 1);
		startActivity(in);
	}

	public void onClickVoiceSettings(View view) {
		Intent startIntent = new Intent(getApplicationContext(), SettingsActivity.class);
		startIntent.putExtra(SettingsActivity.sIntentPreferenceExtra, "PREFKEY_VOICE_CATEGORY");
		startActivity(startIntent);
	}

	public void onClickSMSDetail(View view) {
		Intent in = new Intent(getApplicationContext(), UsageStatsActivity.class);
		in.putExtra(UsageStatsActivity.sIntentViewType, 2);
		startActivity(in);
	}

	public void onClickSMSSettings(View view) {
		Intent startIntent = new Intent(getApplicationContext(), SettingsActivity.class);
		startIntent.putExtra(SettingsActivity.sIntentPreferenceExtra, "PREFKEY_SMS_CATEGORY");
		startActivity(startIntent);
	}

	/**
	 * Each app row's arrow view carries the raw package name as its tag (set in displayingApps),
	 * so the tag must be a String here.
	 */
	public void onClickAppDetail(View view) {
		Intent startIntent = new Intent(getApplicationContext(), UsageAppDetailsActivity.class);
		startIntent.putExtra("PKG_NAME", (String) view.getTag());
		startActivity(startIntent);
	}

	/** Called when activity will become active */
	@Override
	protected void onResume() {
		super.onResume();
		Footerbar footerbar = Footerbar.getInstance(this);
		footerbar.addFooterbar();

		// Clearing drops bar values left from a previous visit before the views refill the map.
		if (Scaling == null) {
			Scaling = new SparseIntArray(10);
		} else {
			Scaling.clear();
		}

		// Summaries and totals are refreshed before setSelection so the rebuilt views read current
		// figures.
		TMCoreMediator tmCore = TMCoreMediator.getInstance();
		tmCore.updateAppTraceSummaries();
		TotalTraffic totalTraffic = TMCoreMediator.getInstance().getTotalTraffic();
		totalTraffic.update();
		mLocTraffic.update();

		// GUI
		setSelection();

	}

	/**
	 * Inflates one row per top-ten app for the chosen network into ll, with label, percent text
	 * and coloured bar. colors and bgColors are indexed by row, so they need at least as many
	 * entries as apps returned.
	 */
	private void displayingApps(int colors[], int bgColors[], RelativeLayout ll, boolean isWifi) {

		// for scaling the margin
		float scaledDensity = getResources().getDisplayMetrics().scaledDensity;

		ArrayList<AppTraffic_Entry> appTraceTopTenEntries = null;

		SharedPreferences mSharedPrefs = LocalPreferences.getSharedPreferences();
		// Period index shared with showData_mobile and showData_wifi: 0 for the current month, 1
		// for the current day; any other value leaves traffic null and no rows are shown.
		int index = Integer.parseInt(mSharedPrefs.getString("PREF_TRAFFIC_AGGREGATION", "0"));

		Traffic_Entry traffic = null;
		int agg_period = AppTraceTopTen.MONTH;

		TotalTraffic totalTraffic = TMCoreMediator.getInstance().getTotalTraffic();
		if (index == 0) {
			traffic = totalTraffic.getTotal_currentMonth();
			agg_period = AppTraceTopTen.MONTH;
		} else if (index == 1) {
			traffic = totalTraffic.getTotal_currentDay();
			agg_period = AppTraceTopTen.DAY;
		}

		long overall_bytes = 0;
		double percent = 0;
		// The total is Rx plus Tx bytes of the chosen network, and the top-ten list is requested
		// for the same period and network.
		if (traffic != null && isWifi) {
			overall_bytes = traffic.wifiRxBytes + traffic.wifiTxBytes;
			appTraceTopTenEntries = mAppTraceTopTen.getTopTenAppsSortedByType(agg_period, AppTraceTopTen.WIFI);
		} else if (traffic != null) {
			overall_bytes = traffic.mobileRxBytes + traffic.mobileTxBytes;
			appTraceTopTenEntries = mAppTraceTopTen.getTopTenAppsSortedByType(agg_period, AppTraceTopTen.MOBILE);
		}

		PackageManager pkmanager = getPackageManager();
		// Rows are built only with a list and a nonzero total, which also keeps the percent
		// division below from dividing by zero.
		if (appTraceTopTenEntries != null && overall_bytes > 0) {
			for (int i = 0; i < appTraceTopTenEntries.size(); i++) {
				View view = LayoutInflater.from(this).inflate(R.layout.elem_usage_bar_entry, ll, false);

				AppTraffic_Entry entry = (AppTraffic_Entry) appTraceTopTenEntries.get(i);
				TextView tv1 = (TextView) view.findViewById(R.id.txt_usage_bar1);

				// The cleaned name is used for the lookup and as fallback label, while the arrow
				// tag keeps the raw entry name.
				String pkgName = getPackageName(entry.pkgName);

				// Shows the installed app label when the package is known; names that are not
				// installed packages fall back to the text itself.
				try {
					final ApplicationInfo info = pkmanager.getApplicationInfo(pkgName, PackageManager.GET_META_DATA);
					if (info != null) {
						tv1.setText(pkmanager.getApplicationLabel(info));
					}
				} catch (final android.content.pm.PackageManager.NameNotFoundException nnfe) {
					tv1.setText(pkgName);
				}

				TextView tv2 = (TextView) view.findViewById(R.id.txt_usage_bar2);
				View arrow = view.findViewById(R.id.arrow);
				arrow.setTag(entry.pkgName);

				// this is the bar length
				if (isWifi && overall_bytes > 0) {
					// Share of the network total, e.g. 250 of 1000 bytes gives 25.0 and the text
					// "25 % ".
					percent = (entry.wifiTotalBytes * 100.0) / overall_bytes;
					tv2.setText(new StringBuilder(String.valueOf(mformatter.format(percent))).append(" % ").toString());
				} else if (overall_bytes > 0) {
					percent = (entry.mobileTotalBytes * 100.0) / overall_bytes;
					tv2.setText(new StringBuilder(String.valueOf(mformatter.format(percent))).append(" % ").toString());
				} else {
					tv2.setText(" % ");
				}

				View bar = view.findViewById(R.id.usage_bar);
				bar.setBackgroundColor(colors[i]);

				// The bar length is stored under the row index, truncated, so 25.7 is stored as
				// 25.
				Integer tag = Integer.valueOf(i);
				bar.setTag(tag);
				Scaling.put(tag.intValue(), (int) percent);

				View barBackground = view.findViewById(R.id.usage_bar_background);
				barBackground.setBackgroundColor(bgColors[i]);

				// Ids start at 1 so row i can be placed below the row whose id is i.
				view.setId(i+1);
				
				int displayHeigthPx;
				RelativeLayout.LayoutParams lparams;

				// For 60dp length
				if (tv1.getText().length() > 30) {
					displayHeigthPx = (int) Utils.getHeightInPx(60);
					lparams = new LayoutParams(LayoutParams.MATCH_PARENT, displayHeigthPx);
				} else {
					// For 30dp length
					displayHeigthPx = (int) Utils.getHeightInPx(30);
					lparams = new LayoutParams(LayoutParams.MATCH_PARENT, displayHeigthPx);
				}

				
				// Ensure that there are no empty bars in the display
				if (i > 0 && percent > 1) {
					lparams.addRule(RelativeLayout.BELOW, view.getId() - 1);
					lparams.setMargins(0, (int) (10 * scaledDensity), 0, 0);
					ll.addView(view, lparams);
				}
				// the first bar
				else if (percent > 1) {
					lparams.setMargins(0, (int) (10 * scaledDensity), 0, 0);
					ll.addView(view, lparams);
				}

			}
		}

	}

	/*
	 * For applications that run in multiple different contexts the package name
	 * value will contain more than just the package name (the context
	 * extensions will be removed). Numeric values of special UIDs are mapped
	 * to display labels.
	 */
	private String getPackageName(String pkgName) {

		// The cut is at the first colon, so anything after it, further colons included, is
		// dropped.
		if (pkgName.contains(":")) {
			// For example: "android.process.acore:gmail" --> "android.process.acore"

			pkgName = pkgName.substring(0, pkgName.indexOf(":"));
		} else {
			// Names that are not numbers throw NumberFormatException, which is swallowed and
			// leaves the name unchanged; numeric UIDs other than the three special ones are
			// returned as digits.
			try {
				int UID = Integer.parseInt(pkgName);
				if (UID == Trace.getUidUncategorized()) {
					pkgName = "系统流量";
				} else if (UID == Trace.getUidTetheringUSB()) {
					pkgName = "Tethering Traffic (USB)";
				} else if (UID == Trace.getUidTetheringWifi()) {
					pkgName = "Tethering Traffic (Wifi)";
				}
			} catch (Exception e) {
			}
		}
		return pkgName;
	}

	/** Called before the activity is destroyed */
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Re-runs setSelection even when the tab is already active, which rebuilds the whole tab view.
	 */
	public void onClickMobile(View view) {
		if (!mobileSelected) {
			mobileSelected = true;
		}
		setSelection();
	}

	public void onClickWifi(View view) {
		if (mobileSelected) {
			mobileSelected = false;
		}
		setSelection();
	}

	/**
	 * Gives the active tab its active icon and white label, the other its passive icon and blue
	 * label, then rebuilds content. In the mobile branch setMobileView runs first because it
	 * replaces the anchor's children; the show methods then look up their text views by id, and
	 * checkTMPlus runs last to hide voice and SMS after they are filled.
	 */
	private void setSelection() {
		if (mobileSelected) {
			ImageView image = (ImageView) findViewById(R.id.mobile_image);
			image.setImageResource(R.drawable.mobile_active_crop);
			ImageView image1 = (ImageView) findViewById(R.id.wifi_image);
			image1.setImageResource(R.drawable.wifi_passiv_crop);
			TextView text = (TextView) findViewById(R.id.mobile_text);
			text.setTextColor(getResources().getColor(R.color.white));
			TextView text1 = (TextView) findViewById(R.id.wifi_text);
			text1.setTextColor(getResources().getColor(R.color.blue));
			setMobileView();
			showVoice();
			showSMS();
			showData_mobile();
			checkTMPlus();
		} else {
			ImageView image = (ImageView) findViewById(R.id.mobile_image);
			image.setImageResource(R.drawable.mobile_passiv_crop);
			ImageView image1 = (ImageView) findViewById(R.id.wifi_image);
			image1.setImageResource(R.drawable.wifi_aktiv_crop);
			TextView text = (TextView) findViewById(R.id.mobile_text);
			text.setTextColor(getResources().getColor(R.color.blue));
			TextView text1 = (TextView) findViewById(R.id.wifi_text);
			text1.setTextColor(getResources().getColor(R.color.white));

			// The wifi branch has no voice or SMS section.
			setWifiView();
			showData_wifi();
		}

	}

	/** Builds the usage view for mobile traffic. */
	private void setMobileView() {
		// Old tab content is removed before the new layout is inflated, so only one tab's views
		// exist at a time; inflating with a null parent means the XML root's layout attributes are
		// not applied.
		RelativeLayout parent = (RelativeLayout) findViewById(R.id.usage_view_anchor);
		parent.removeAllViews();
		View view = LayoutInflater.from(this).inflate(R.layout.elem_usage_mobile, null);
		parent.addView(view);

		highlightShining();

		TMMonitor monitor = TMCoreMediator.getMonitor();

		// Without a monitor only the layout and tab highlight remain; no app rows or location view
		// are built.
		if (monitor != null) {
			// AppTrace
			mAppTraceTopTen = new AppTraceTopTen();
			LinearLayout rlt = (LinearLayout) parent.findViewById(R.id.summary_bar);
			SummaryBarView sBF = new SummaryBarView();
			sBF.getSummaryBarForMobile(mAppTraceTopTen, rlt);

			// Unlike onClickAppDetail, this opens the details screen without a PKG_NAME extra.
			rlt.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {

					Intent startIntent = new Intent(getApplicationContext(), UsageAppDetailsActivity.class);
					startActivity(startIntent);

				}
			});

			// Colours come from the SummaryBarView that just drew the summary bar and are applied
			// per row by displayingApps.
			int colors[] = sBF.getColorsForMobileSummary();
			int bgColors[] = sBF.getBackgroundColorsForMobileSummary();

			RelativeLayout ll = (RelativeLayout) parent.findViewById(R.id.debug);
			displayingApps(colors, bgColors, ll, false);

			// Set locationview
			UsageLocation sUL = new UsageLocation();
			sUL.setViews(parent, mLocTraffic, 0);

		}
		parent.refreshDrawableState();

	}

	/**
	 * The selected tab's glow strip gets height 20 and the other 5, both converted by
	 * Utils.getHeightInPx.
	 */
	private void highlightShining() {
		View shining_mobile = (View) findViewById(R.id.shining_mobile);
		View shining_wifi = (View) findViewById(R.id.shining_wifi);

		int displayHeigthPxActive = (int) Utils.getHeightInPx(20);
		int displayHeigthPxPassive = (int) Utils.getHeightInPx(5);

		RelativeLayout.LayoutParams params, params1;

		if (mobileSelected) {
			params = new LayoutParams(LayoutParams.MATCH_PARENT, displayHeigthPxActive);
			shining_mobile.setLayoutParams(params);

			params1 = new LayoutParams(LayoutParams.MATCH_PARENT, displayHeigthPxPassive);
			shining_wifi.setLayoutParams(params1);
		} else {
			params = new LayoutParams(LayoutParams.MATCH_PARENT, displayHeigthPxPassive);
			shining_mobile.setLayoutParams(params);

			params1 = new LayoutParams(LayoutParams.MATCH_PARENT, displayHeigthPxActive);
			shining_wifi.setLayoutParams(params1);
		}

	}

	/** Builds the usage view for wifi traffic. */
	private void setWifiView() {
		// Mirrors setMobileView but with the wifi layout, wifi summary colours, isWifi true and
		// location mode 1.
		RelativeLayout parent = (RelativeLayout) findViewById(R.id.usage_view_anchor);
		parent.removeAllViews();

		View view = LayoutInflater.from(this).inflate(R.layout.elem_usage_wifi, null);
		parent.addView(view);

		// set highlighting
		highlightShining();

		TMMonitor monitor = TMCoreMediator.getMonitor();

		if (monitor != null) {
			// AppTrace
			mAppTraceTopTen = new AppTraceTopTen();
			LinearLayout rlt = (LinearLayout) parent.findViewById(R.id.summary_bar);
			SummaryBarView sBF = new SummaryBarView();
			sBF.getSummaryBarForWifi(mAppTraceTopTen, rlt);

			rlt.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {

					Intent startIntent = new Intent(getApplicationContext(), UsageAppDetailsActivity.class);
					startActivity(startIntent);

				}
			});

			int colors[] = sBF.getColorsForWifiSummary();
			int bgColors[] = sBF.getBackgroundColorsForWifiSummary();

			RelativeLayout ll = (RelativeLayout) parent.findViewById(R.id.debug);
			displayingApps(colors, bgColors, ll, true);

			// Set locationview
			UsageLocation sUL = new UsageLocation();
			sUL.setViews(parent, mLocTraffic, 1);

		}
		parent.refreshDrawableState();

	}

	/** Hides voice/sms if its not a TM+ App */
	private void checkTMPlus() {
		// When the configuration is not TM+, the three voice and three SMS views are set to GONE,
		// so they take no space in the layout.
		TMConfiguration config = TMCoreMediator.getTMConfiguration();
		if (!config.isTMPlus()) {
			View view = findViewById(R.id.voice1);
			view.setVisibility(View.GONE);
			view = findViewById(R.id.voice2);
			view.setVisibility(View.GONE);
			view = findViewById(R.id.voice3);
			view.setVisibility(View.GONE);

			view = findViewById(R.id.sms1);
			view.setVisibility(View.GONE);
			view = findViewById(R.id.sms2);
			view.setVisibility(View.GONE);
			view = findViewById(R.id.sms3);
			view.setVisibility(View.GONE);

		}
	}

	/** Formats the voice usage view */
	private void showVoice() {
		SharedPreferences mSharedPrefs = LocalPreferences.getSharedPreferences();
		Resources res = getResources();
		String[] period = res.getStringArray(R.array.radioopt_config_aggregation_period);
		// Index 0 is monthly, 1 daily; it also selects the period label from the string array, so
		// it must be a valid position there.
		int index = Integer.parseInt(mSharedPrefs.getString("PREF_VOICE_AGGREGATION", "0"));

		TextView view = (TextView) findViewById(R.id.voice_usage_period_txt);
		view.setText("(" + period[index] + ")");

		int[] nCalls;
		String limit_val;

		long limit = 0;
		long length_ms = 0;
		// length_ms starts at 0 and current_length_ms at 1; for an index other than 0 or 1 the
		// call counts stay zero.
		long current_length_ms = 1;
		IClock clock = AndroidRE.getClock();

		if (index == 0) {
			nCalls = ToolsTraffic.getNumOfCalls(0);
			limit = mSharedPrefs.getLong("PREF_VOICELIMIT_MONTH", 0);

			int startday = LocalPreferences.getStartDayVoice();
			// Billing month length in ms from the day count for the configured start day, e.g. 30
			// days gives 2,592,000,000; the long literals keep the product from overflowing int.
			length_ms = (DateHelper.getDaysInMonth(clock, startday) * 24L * 3600L * 1000L);
			current_length_ms = clock.currentTimeMillis() - DateHelper.getMonthStart(clock, startday);

		} else if (index == 1) {
			nCalls = ToolsTraffic.getNumOfCalls(2);
			limit = mSharedPrefs.getLong("PREF_VOICELIMIT_DAY", 0);

			// One day is 86,400,000 ms, which still fits in an int.
			length_ms = (24 * 3600 * 1000);
			current_length_ms = clock.currentTimeMillis() - DateHelper.getDayStart(clock);

		} else {
			nCalls = new int[6];
		}

		limit_val = String.valueOf(limit);

		// determine minutes for usage bar1 - seconds able to be skipped
		int minutes = nCalls[1] / 60;

		TextView view1 = (TextView) findViewById(R.id.txt_voice_usage1);
		// Under ten minutes shows min:sec, e.g. 125 seconds with limit 100 gives "2:05  / 100:00
		// [min:sec] "; from ten minutes on only whole minutes appear, e.g. "12 / 100 [min] ".
		if (minutes < 10) {
			int seconds_1 = nCalls[1] - (minutes * 60);
			view1.setText(new StringBuilder(String.valueOf(minutes)).append(":").append(String.format("%02d", seconds_1)).append("  / ")
					.append(limit_val).append(":00 [min:sec] ").toString());
		} else {
			view1.setText(new StringBuilder(String.valueOf(minutes)).append(" / ").append(limit_val).append(" [min] ").toString());
		}
		BigDecimal percent;
		// Seconds as a percentage of the limit in minutes, rounded up to a whole number because
		// both values have scale 0: 125 s with limit 100 gives 12500 / 6000 = 2.08, kept as 3. A
		// limit of 0 yields 0.
		percent = BigDecimal.valueOf(100 * (long) nCalls[1]);
		percent = limit > 0 ? percent.divide(BigDecimal.valueOf(60 * (long) limit), RoundingMode.UP) : BigDecimal.ZERO;

		// Share of the period already elapsed, e.g. 6 hours into a day gives 25.0.
		double percent_billing = (100.0 * current_length_ms) / (length_ms);

		view1 = (TextView) findViewById(R.id.txt_voice_usage2);
		view1.setText(new StringBuilder(String.valueOf(mformatter.format(percent_billing))).append(" % ")
				.append(getString(R.string.radioopt_usage_per_billing_period)).toString());

		// set value for bar
		Scaling.put(R.id.voice_usage_bar1, percent.intValue());
		// set value for bar
		Scaling.put(R.id.voice_usage_bar2, (int) percent_billing);

	}

	/** Formats the SMS usage view */
	private void showSMS() {

		SharedPreferences mSharedPrefs = LocalPreferences.getSharedPreferences();
		Resources res = getResources();
		String[] period = res.getStringArray(R.array.radioopt_config_aggregation_period);

		int index = Integer.parseInt(mSharedPrefs.getString("PREF_SMS_AGGREGATION", "0"));

		TextView view = (TextView) findViewById(R.id.sms_usage_period_txt);
		view.setText("(" + period[index] + ")");

		int[] sms;
		int limit = 0;
		long length_ms = 0;
		long current_length_ms = 1;
		IClock clock = AndroidRE.getClock();

		if (index == 0) {
			// sms[0] counts sent and sms[1] received messages, as the label below shows.
			sms = ToolsTraffic.getNumOfSMS(0);
			limit = (int) mSharedPrefs.getLong("PREF_SMSLIMIT_MONTH", 0);

			int startday = LocalPreferences.getStartDaySMS();
			length_ms = DateHelper.getDaysInMonth(clock, startday) * 24L * 3600L * 1000L;
			current_length_ms = clock.currentTimeMillis() - DateHelper.getMonthStart(clock, startday);

		} else if (index == 1) {
			sms = ToolsTraffic.getNumOfSMS(2);
			limit = (int) mSharedPrefs.getLong("PREF_SMSLIMIT_DAY", 0);

			length_ms = (24 * 3600 * 1000);
			current_length_ms = clock.currentTimeMillis() - DateHelper.getDayStart(clock);

		} else {
			sms = new int[6];
		}

		TextView view1 = (TextView) findViewById(R.id.txt_sms_usage1);
		view1.setText(new StringBuilder(String.valueOf(getString(R.string.radioopt_sms_sent))).append(" ").append(sms[0]).append(" / ")
				.append(getString(R.string.radioopt_sms_received)).append(" ").append(sms[1]).toString());

		// percent is only based on the outgoing messages and not also on the
		// implicit incoming messages
		TextView view2 = (TextView) findViewById(R.id.txt_sms_usage2);
		BigDecimal percent;
		percent = BigDecimal.valueOf(100L * sms[0]);
		// 7 sent with limit 50 gives 700 / 50 = 14; rounding up counts any partial percent as a
		// full one, and a limit of 0 gives 0.
		percent = limit > 0 ? percent.divide(BigDecimal.valueOf(limit), RoundingMode.UP) : BigDecimal.ZERO;

		double percent_billing = (100.0 * current_length_ms) / (length_ms);
		view2.setText(new StringBuilder(String.valueOf(mformatter.format(percent_billing))).append(" % ")
				.append(getString(R.string.radioopt_usage_per_billing_period)).toString());

		// set value for bar
		Scaling.put(R.id.sms_usage_bar1, percent.intValue());
		Scaling.put(R.id.sms_usage_bar2, (int) percent_billing);

	}

	/** Formats the mobile data usage view */
	private void showData_mobile() {

		// Refreshes summaries and totals again, so figures are current also when this runs from a
		// tab click rather than after onResume.
		TMCoreMediator tmCore = TMCoreMediator.getInstance();
		tmCore.updateAppTraceSummaries();
		TotalTraffic totalTraffic = TMCoreMediator.getInstance().getTotalTraffic();
		totalTraffic.update();

		SharedPreferences mSharedPrefs = LocalPreferences.getSharedPreferences();
		int index = Integer.parseInt(mSharedPrefs.getString("PREF_TRAFFIC_AGGREGATION", "0"));

		Traffic_Entry traffic = null;

		long limit = 0;
		long length_ms = 0;
		long current_length_ms = 1;
		IClock clock = AndroidRE.getClock();

		if (index == 0) {
			traffic = totalTraffic.getTotal_currentMonth();
			limit = mSharedPrefs.getLong("PREF_TRAFFICLIMIT_MONTH", 0);

			int startday = LocalPreferences.getStartDay();
			length_ms = DateHelper.getDaysInMonth(clock, startday) * 24L * 3600L * 1000L;
			current_length_ms = clock.currentTimeMillis() - DateHelper.getMonthStart(clock, startday);

		} else if (index == 1) {
			traffic = totalTraffic.getTotal_currentDay();
			limit = mSharedPrefs.getLong("PREF_TRAFFICLIMIT_DAY", 0);

			length_ms = (24 * 3600 * 1000);
			current_length_ms = clock.currentTimeMillis() - DateHelper.getDayStart(clock);
		}
		long bytes = 0;

		if (traffic != null) {
			bytes = traffic.mobileRxBytes + traffic.mobileTxBytes;
		}

		TextView view = (TextView) findViewById(R.id.txt_data_usage1);

		// Used bytes and limit both go through Tools.ToDataUnitString, so the limit preference is
		// read as a byte count.
		view.setText(new StringBuilder(String.valueOf(Tools.ToDataUnitString(bytes))).append(" / ").append(Tools.ToDataUnitString(limit))
				.toString());

		BigDecimal percent;
		// e.g. 1,500 bytes used of a 10,000 byte limit gives 150,000 / 10,000 = 15, rounded up to
		// a whole number.
		percent = BigDecimal.valueOf(100 * bytes);
		percent = limit > 0 ? percent.divide(BigDecimal.valueOf(limit), RoundingMode.UP) : BigDecimal.ZERO;
		double percent_billing = (100.0 * current_length_ms) / (length_ms);

		TextView view1 = (TextView) findViewById(R.id.txt_data_usage2);
		view1.setText(new StringBuilder(String.valueOf(mformatter.format(percent_billing))).append(" % ")
				.append(getString(R.string.radioopt_usage_per_billing_period)).toString());

		// set value for bar
		Scaling.put(R.id.data_usage_bar1, percent.intValue());
		Scaling.put(R.id.data_usage_bar2, (int) percent_billing);

		// Both period labels show the same aggregation choice as the figures above.
		Resources res = getResources();
		String[] period = res.getStringArray(R.array.radioopt_config_aggregation_period);
		TextView view2 = (TextView) findViewById(R.id.data_usage_period_txt);
		view2.setText("(" + period[index] + ")");

		view2 = (TextView) findViewById(R.id.data_usage_app_period_txt);
		view2.setText("(" + period[index] + ")");

	}

	/** Formats the wifi data usage view */
	private void showData_wifi() {

		// Same refresh and period choice as showData_mobile, but only the wifi byte total is
		// printed; no limit, percentage or Scaling entry is set for wifi.
		TMCoreMediator tmCore = TMCoreMediator.getInstance();
		tmCore.updateAppTraceSummaries();
		TotalTraffic totalTraffic = TMCoreMediator.getInstance().getTotalTraffic();
		totalTraffic.update();

		SharedPreferences mSharedPrefs = LocalPreferences.getSharedPreferences();
		int index = Integer.parseInt(mSharedPrefs.getString("PREF_TRAFFIC_AGGREGATION", "0"));

		Traffic_Entry traffic = null;

		if (index == 0) {
			traffic = totalTraffic.getTotal_currentMonth();
		} else if (index == 1) {
			traffic = totalTraffic.getTotal_currentDay();
		}

		long bytes = 0;
		if (traffic != null) {
			bytes = traffic.wifiRxBytes + traffic.wifiTxBytes;
		}

		TextView view = (TextView) findViewById(R.id.txt_data_usage1);
		view.setText(Tools.ToDataUnitString(bytes));

		Resources res = getResources();
		String[] period = res.getStringArray(R.array.radioopt_config_aggregation_period);
		TextView view2 = (TextView) findViewById(R.id.data_usage_period_txt);
		view2.setText("(" + period[index] + ")");

		view2 = (TextView) findViewById(R.id.data_usage_app_period_txt);
		view2.setText("(" + period[index] + ")");

	}

}
