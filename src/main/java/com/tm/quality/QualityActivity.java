/*
 * Shows this month's network coverage, data-connection success and call success rates, each beside
 * a regional value from feedback data, as percentage text and bars. When the configuration is not
 * TMPlus, onCreate shows the go-pro layout, and onResume does nothing more. Otherwise onResume
 * clears the shared Scaling table and refills it through setNetworkCoverage, setDataservice and
 * setCallSuccessRate, or leaves it empty through qosOff. It then asks every bar listed in Scaling
 * to lay out again. getScaling reads that table back by view id.
 */
package com.tm.quality;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.SparseIntArray;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.tm.gui.Footerbar;
import com.tm.monitoring.TMConfiguration;
import com.tm.monitoring.TMCoreMediator;
import com.tm.monitoring.TMFeedbackQuality;
import com.tm.monitoring.TMMonitor;
import com.tm.prefs.local.LocalPreferences;
import com.tm.prefs.local.SettingsActivity;
import com.tm.qos.QOS;
import com.tm.util.ToolsTraffic;
import com.tm.view.R;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class QualityActivity extends Activity {
	protected final String TAG = "RO.QualityActivity";
	/**
	 * Always uses '.' as the separator and always prints two decimals, but no leading zero: 88.0
	 * becomes "88.00", 0.5 becomes ".50".
	 */
	private DecimalFormat mformatter = new DecimalFormat("###.00", new DecimalFormatSymbols(Locale.US));
	/**
	 * Maps a bar's view id to its percentage. It is static, so it outlives an activity instance
	 * and is shared with every caller of getScaling, and it stays null until the first TMPlus
	 * onResume.
	 */
	private static SparseIntArray Scaling;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		TMConfiguration config = TMCoreMediator.getTMConfiguration();
		
		// Only the TMPlus branch inflates activity_quality, which holds the views that onResume
		// and the set methods look up.
		if (config.isTMPlus() == false) {
			setContentView(R.layout.info_dialog_go_pro);
			Footerbar footerbar = Footerbar.getInstance(this);
			footerbar.addFooterbar();
		} else {
			setContentView(R.layout.activity_quality);
			
			Footerbar footerbar = Footerbar.getInstance(this);
			footerbar.addFooterbar();
			
			TMMonitor monitor = TMCoreMediator.getMonitor();
			if (monitor != null) {
				// Sends a feedback request stamped with the current time, but only when a monitor
				// exists.
				monitor.fireAppFeedbackRequest(System.currentTimeMillis());
			}
			
			// One listener serves all three settings icons, and each opens the settings screen on
			// the QOS category.
			View.OnClickListener startQOSSettings = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent startIntent = new Intent(getApplicationContext(), SettingsActivity.class);
					startIntent.putExtra(SettingsActivity.sIntentPreferenceExtra, "PREFKEY_QOS_CATEGORY");
					startActivity(startIntent);
				}
			};

			ImageView ivSettingsNetwork = (ImageView) findViewById(R.id.settings_network);
			ivSettingsNetwork.setOnClickListener(startQOSSettings);

			ImageView ivSettingsData = (ImageView) findViewById(R.id.settings_data);
			ivSettingsData.setOnClickListener(startQOSSettings);

			ImageView ivSettingsVoice = (ImageView) findViewById(R.id.settings_voice);
			ivSettingsVoice.setOnClickListener(startQOSSettings);
		}
	}

	public void onClickQualityMapView(View view) {
		Intent in = new Intent(getApplicationContext(), QualityMapView.class);
		startActivity(in);
	}

	/**
	 * Returns -1 when Scaling is not yet allocated or holds no entry for the id. For example, a
	 * bar whose section was shown as N/A reads -1.
	 */
	public static int getScaling(int id) {
		Integer res = -1;
		if (Scaling != null)
			res = Scaling.get(Integer.valueOf(id), Integer.valueOf(-1));
		return res;
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		TMConfiguration config = TMCoreMediator.getTMConfiguration();
		
		// Scaling must be cleared and refilled before the layout loop below, or bars would size
		// from values left by an earlier resume.
		if (config.isTMPlus()) {
			
			// allocate the bar scaling values
			if (Scaling == null)
				Scaling = new SparseIntArray(10);
			else
				Scaling.clear();
	
			// With QoS disabled, qosOff adds no entries, so the layout loop that follows has
			// nothing to visit.
			if (LocalPreferences.getQosEnabled()) {
				setNetworkCoverage();
				setDataservice();
				setCallSuccessRate();
			} else
				qosOff();
			// the bars measure their widths from the refilled Scaling
			for (int i = 0; i < Scaling.size(); i++)
				findViewById(Scaling.keyAt(i)).requestLayout();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		LocalPreferences.getQosEnabled();
	}

	// Network Coverage + Feedback
	private void setNetworkCoverage() {
		TMCoreMediator core = TMCoreMediator.getInstance();
		QOS quality = core.getQualityOfService();
		if (quality != null) {
			// The value is cast to int for the bar, which truncates it: 99.97 shows as "99.97 %"
			// but scales the bar to 99.
			double inservice_percent = quality.get_inService_month();
			TextView txt = (TextView) findViewById(R.id.txt_network_coverage1);
			txt.setVisibility(View.VISIBLE);
			txt.setText(mformatter.format(inservice_percent) + " %");
			Scaling.put(R.id.network_coverage_bar1, (int) inservice_percent);
			findViewById(R.id.network_coverage_bar1).setVisibility(View.VISIBLE);
		}

		TMFeedbackQuality qualityfeedback = core.getFeedbackQuality();
		double[] coverage = qualityfeedback.getCoverage();
		if (coverage != null) {
			findViewById(R.id.network_feedback).setVisibility(View.VISIBLE);
			// coverage[1] is read as a fraction and turned into its complement in percent. For
			// example, 0.12 gives 100 - 12 = 88.00 % and a bar of 88.
			double inservice_region_precent = 100 - 100 * coverage[1];
			TextView txt = (TextView) findViewById(R.id.txt_network_coverage2);
			txt.setVisibility(View.VISIBLE);
			txt.setText(mformatter.format(inservice_region_precent) + " %");
			Scaling.put(R.id.network_coverage_bar2, (int) inservice_region_precent);
			findViewById(R.id.network_coverage_bar2).setVisibility(View.VISIBLE);
		} else {
			// hide feedback session
			findViewById(R.id.network_feedback).setVisibility(View.INVISIBLE);
		}
		// set avg text
		TextView txt = (TextView) findViewById(R.id.avg_region1);
		txt.setText(getResources().getString(R.string.radioopt_quality_network_avg_region));
	}

	// Dataservice + Feedback
	private void setDataservice() {
		// Data Service
		int network_quality = TMMonitor.getConnSetupRate();
		TextView txt = (TextView) findViewById(R.id.txt_data_service1);

		// -1 marks a rate that is not available. The bar is hidden and gets no Scaling entry, so
		// getScaling returns -1 for it.
		if (network_quality == -1) {
			txt.setText("N/A");
			findViewById(R.id.data_service_bar1).setVisibility(View.INVISIBLE);
			findViewById(R.id.data_location).setVisibility(View.INVISIBLE);
		} else {
			// At exactly 100, data_location is hidden as in the -1 case.
			findViewById(R.id.data_location).setVisibility(network_quality == 100 ? View.INVISIBLE : View.VISIBLE);

			// The int rate goes through the decimal formatter, so 95 shows as "95.00 %".
			txt.setText(mformatter.format(network_quality) + " %");
			Scaling.put(R.id.data_service_bar1, network_quality);
			txt.setVisibility(View.VISIBLE);
			findViewById(R.id.data_service_bar1).setVisibility(View.VISIBLE);
		}

		TMCoreMediator core = TMCoreMediator.getInstance();

		TMFeedbackQuality qualityfeedback = core.getFeedbackQuality();
		double[] coverage = qualityfeedback.getDataConnection();
		if (coverage != null) {
			findViewById(R.id.data_feedback).setVisibility(View.VISIBLE);
			// Same conversion as the coverage feedback: a fraction of 0.05 in coverage[1] gives
			// 95.00 %.
			double network_quality_region = 100 - 100 * coverage[1];
			TextView txt1 = (TextView) findViewById(R.id.txt_data_service2);
			txt1.setText(mformatter.format(network_quality_region) + " %");
			txt1.setVisibility(View.VISIBLE);

			Scaling.put(R.id.data_service_bar2, (int) network_quality_region);
			findViewById(R.id.data_service_bar2).setVisibility(View.VISIBLE);
		} else {
			// hide feedback session
			findViewById(R.id.data_feedback).setVisibility(View.INVISIBLE);
		}

		// set avg text
		txt = (TextView) findViewById(R.id.avg_region2);
		txt.setText(getResources().getString(R.string.radioopt_quality_network_avg_region));
	}

	// CSR + Feedback
	private void setCallSuccessRate() {
		// On API level 16 and above, without RIL available, the own call success rate is removed
		// from the layout (GONE), and its bar is scaled to 0.
		if (Build.VERSION.SDK_INT >= 16 && !TMCoreMediator.getInstance().isRIL_avail()) {
			TextView txt = (TextView) findViewById(R.id.txt_voice_service1);
			txt.setVisibility(View.GONE);
			Scaling.put(R.id.voice_service_bar1, 0);
			findViewById(R.id.voice_service_bar1).setVisibility(View.GONE);
		} else {
			int[] nCSRPeriod = ToolsTraffic.getCSR();
			TextView txt = (TextView) findViewById(R.id.txt_voice_service1);

			// A first CSR element of -1 shows "N/A". The bar is scaled to 0 and made invisible
			// instead of being removed from the layout.
			if (nCSRPeriod[0] == -1) {
				txt.setText("N/A");
				Scaling.put(R.id.voice_service_bar1, 0);
				findViewById(R.id.voice_service_bar1).setVisibility(View.INVISIBLE);
			} else {
				txt.setText(mformatter.format(nCSRPeriod[0]) + " %");
				txt.setVisibility(View.VISIBLE);
	
				Scaling.put(R.id.voice_service_bar1, nCSRPeriod[0]);
				findViewById(R.id.voice_service_bar1).setVisibility(View.VISIBLE);
			}

		}

		TMCoreMediator core = TMCoreMediator.getInstance();
		TMFeedbackQuality qualityfeedback = core.getFeedbackQuality();
		double[] coverage = qualityfeedback.getVoice();
		if (coverage != null) {
			findViewById(R.id.voice_feedback).setVisibility(View.VISIBLE);
			double voice_quality_region = 100 - 100 * coverage[1];
			TextView txt1 = (TextView) findViewById(R.id.txt_voice_service2);
			txt1.setText(mformatter.format(voice_quality_region) + " %");
			txt1.setVisibility(View.VISIBLE);
			Scaling.put(R.id.voice_service_bar2, (int) voice_quality_region);
			findViewById(R.id.voice_service_bar2).setVisibility(View.VISIBLE);
		} else {
			// hide feedback session
			findViewById(R.id.voice_feedback).setVisibility(View.INVISIBLE);
		}

		// set avg text
		TextView txt = (TextView) findViewById(R.id.avg_region3);
		txt.setText(getResources().getString(R.string.radioopt_quality_network_avg_region));
	}

	/**
	 * Hides every value text and bar in all three sections and puts the disabled string in place
	 * of the three average-region captions.
	 */
	private void qosOff() {
		// hide layout elements
		View view = findViewById(R.id.txt_network_coverage1);
		view.setVisibility(View.INVISIBLE);
		findViewById(R.id.txt_network_coverage2).setVisibility(View.INVISIBLE);
		findViewById(R.id.network_coverage_bar1).setVisibility(View.INVISIBLE);
		findViewById(R.id.network_coverage_bar2).setVisibility(View.INVISIBLE);

		findViewById(R.id.txt_data_service1).setVisibility(View.INVISIBLE);
		findViewById(R.id.txt_data_service2).setVisibility(View.INVISIBLE);
		findViewById(R.id.data_service_bar1).setVisibility(View.INVISIBLE);
		findViewById(R.id.data_service_bar2).setVisibility(View.INVISIBLE);

		findViewById(R.id.txt_voice_service1).setVisibility(View.INVISIBLE);
		findViewById(R.id.txt_voice_service2).setVisibility(View.INVISIBLE);
		findViewById(R.id.voice_service_bar1).setVisibility(View.INVISIBLE);
		findViewById(R.id.voice_service_bar2).setVisibility(View.INVISIBLE);

		// replace avg text with the disabled text
		TextView txt = (TextView) findViewById(R.id.avg_region1);
		String disabled = getResources().getString(R.string.radioopt_general_disabled);
		txt.setText(disabled);

		TextView txt1 = (TextView) findViewById(R.id.avg_region2);
		txt1.setText(disabled);

		TextView txt2 = (TextView) findViewById(R.id.avg_region3);
		txt2.setText(disabled);
	}

}
