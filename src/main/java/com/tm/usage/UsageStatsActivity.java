/*
 * Shows data, voice or SMS usage as a swipeable pair of month and week charts plus two summary
 * panels, each comparing a period with the one before it. The intent extra read at creation fixes
 * the usage kind. Each resume builds a matching stats object into viewData, draws the charts
 * through getView and fills both panels. Swiping the charts calls refreshSummary, which switches
 * the first panel and the axis labels between month and week. viewData must always be the class
 * that matches mViewType, because every branch casts it by that type.
 */
package com.tm.usage;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tm.gui.Footerbar;
import com.tm.gui.RealViewSwitcher;
import com.tm.gui.UsageDataSummaryGraph;
import com.tm.gui.UsageSMSSummaryGraph;
import com.tm.gui.UsageVoiceSummaryGraph;
import com.tm.view.R;

import java.util.Hashtable;
import java.util.List;

import org.achartengine.GraphicalView;

public class UsageStatsActivity extends Activity {
	private static final String TAG = "RO.Monitor.UsageStatsActivity";

	/**
	 * Values of the VIEW_TYPE intent extra; onResume turns any other value into data usage.
	 */
	protected static final int sViewTypeDataUsage = 0;
	protected static final int sViewTypeVoiceUsage = 1;
	protected static final int sViewTypeSMSUsage = 2;

	protected static String sIntentViewType = "VIEW_TYPE";
	/**
	 * Period codes passed to the stats classes and to Utils.setEntryHeader. Each current period is
	 * paired with its previous one: month 0 with 5, week 1 with 6, day 2 with 7.
	 */
	private static final int sBillingPeriodMonth = 0;
	private static final int sBillingPeriodWeek = 1;
	private static final int sBillingPeriodDay = 2;
	private static final int sBillingPeriodCustom = 4;
	private static final int sBillingPeriodLastMonth = 5;
	private static final int sBillingPeriodLastWeek = 6;
	private static final int sBillingPeriodYesterday = 7;
	private static final int sBillingPeriodCustomLast = 8;

	private TextView mActivityTitle;
	private TextView tvleftlabel;
	private TextView tvrightlabel;

	private int mViewType;
	private String[] strMonthLabels;
	private String[] strWeekLabels;
	/**
	 * Set when the first and second chart series are drawn. Every set*Data call resets both to
	 * true, and the series buttons change them before redrawing.
	 */
	private boolean series1_enabled;
	private boolean series2_enabled;
	/**
	 * Holds a UsageStatsData, UsageStatsVoice or UsageStatsSMS, and is cast according to
	 * mViewType, so the two must be set together.
	 */
	private Object viewData;
	private final OnScreenSwitchListenerImpl onScreenSwitchListener = new OnScreenSwitchListenerImpl(this);

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_usage_stats);
		// A missing extra defaults to data usage. Charts and panels are built later, in onResume,
		// after the label views below have been looked up.
		setViewType(getIntent().getIntExtra(sIntentViewType, sViewTypeDataUsage));

		mActivityTitle = (TextView) findViewById(R.id.txtPeriod);
		tvleftlabel = (TextView) findViewById(R.id.leftlabel);
		tvrightlabel = (TextView) findViewById(R.id.rightlabel);

	}

	private void setViewType(int viewType) {
		mViewType = viewType;
	}

	private int getViewType() {
		return mViewType;
	}

	@Override
	protected void onResume() {
		super.onResume();

		int viewType = getViewType();
		switch (viewType) {
		case sViewTypeDataUsage:
			setTrafficData();
			break;
		case sViewTypeVoiceUsage:
			setVoiceData();
			break;
		case sViewTypeSMSUsage:
			setSMSData();
			break;
		// The type is rewritten before setTrafficData because getView reads it to decide how to
		// cast viewData.
		default:
			setViewType(sViewTypeDataUsage);
			setTrafficData();
			break;
		}
		Footerbar footerbar = Footerbar.getInstance(this);
		footerbar.addFooterbar();

	}

	/**
	 * A fresh stats object is made on each resume and stored before getView, which casts it. The
	 * first panel then shows month against last month and the second shows day against yesterday.
	 */
	private void setVoiceData() {
		mActivityTitle.setText(getString(R.string.radioopt_config_voice));
		series1_enabled = true;
		series2_enabled = true;
		viewData = new UsageStatsVoice();
		getView();
		RelativeLayout rlt;
		int[] summaryLayoutIds = getSummaryLayoutsIds();
		rlt = (RelativeLayout) findViewById(summaryLayoutIds[0]);
		((UsageStatsVoice) viewData).getSummary(sBillingPeriodMonth, sBillingPeriodLastMonth, rlt);
		rlt = (RelativeLayout) findViewById(summaryLayoutIds[1]);
		((UsageStatsVoice) viewData).getSummary(sBillingPeriodDay, sBillingPeriodYesterday, rlt);
	}

	private void setSMSData() {
		mActivityTitle.setText(getString(R.string.radioopt_config_sms));
		series1_enabled = true;
		series2_enabled = true;
		viewData = new UsageStatsSMS();
		getView();
		RelativeLayout rlt;
		int[] summaryLayoutIds = getSummaryLayoutsIds();
		rlt = (RelativeLayout) findViewById(summaryLayoutIds[0]);
		((UsageStatsSMS) viewData).getSummary(sBillingPeriodMonth, sBillingPeriodLastMonth, rlt);
		rlt = (RelativeLayout) findViewById(summaryLayoutIds[1]);
		((UsageStatsSMS) viewData).getSummary(sBillingPeriodDay, sBillingPeriodYesterday, rlt);

	}

	private void setTrafficData() {
		mActivityTitle.setText(getString(R.string.radioopt_config_data));
		series1_enabled = true;
		series2_enabled = true;
		// Assigned before getView so that its cast to UsageStatsData matches the data view type.
		viewData = new UsageStatsData();
		getView();
		RelativeLayout rlt;
		int[] summaryLayoutIds = getSummaryLayoutsIds();
		rlt = (RelativeLayout) findViewById(summaryLayoutIds[0]);
		((UsageStatsData) viewData).getSummary(sBillingPeriodMonth, sBillingPeriodLastMonth, rlt);
		rlt = (RelativeLayout) findViewById(summaryLayoutIds[1]);
		((UsageStatsData) viewData).getSummary(sBillingPeriodDay, sBillingPeriodYesterday, rlt);

	}

	/**
	 * Index 0 is the panel that follows chart swipes; index 1 keeps day versus yesterday from
	 * onResume.
	 */
	private int[] getSummaryLayoutsIds() {
		return new int[] { R.id.timeItem_1_rlt, R.id.timeItem_2_rlt };
	}

	/**
	 * Rebuilds the chart area. It clears chartviewR and asks the current stats object for a
	 * month/week list. It builds one graph per entry with the current series flags and stores
	 * their axis labels. Both graphs then go into a RealViewSwitcher, month first. If the list is
	 * empty, the method returns with the container cleared and the labels unchanged.
	 */
	void getView() {
		int viewType;
		GraphicalView mChartViewMonth = null;
		GraphicalView mChartViewWeek = null;
		ViewGroup viewgroup = (ViewGroup) findViewById(R.id.chartviewR);

		viewType = getViewType();
		try {
			// A NullPointerException here, as when chartviewR is absent, is swallowed and the
			// clearing is skipped.
			viewgroup.removeAllViews();

		} catch (NullPointerException npe) {
			;
		}

		if (viewType == sViewTypeDataUsage) {
			List<Hashtable<String, Hashtable<String, Object>>> dataSet;
			Hashtable<String, Hashtable<String, Object>> stats_month;
			Hashtable<String, Hashtable<String, Object>> stats_week;

			dataSet = ((UsageStatsData) viewData).getDataForChart();

			// The voice and SMS stats objects return an empty list when no monitor exists, so no
			// chart is drawn in that case.
			if (dataSet.size() <= 0) {
				return;
			}
			stats_month = dataSet.get(0);
			stats_week = dataSet.get(1);

			mChartViewMonth = UsageDataSummaryGraph.getGraph(stats_month, UsageDataSummaryGraph.MONTH,
					series1_enabled, series2_enabled, 0f);
			// The graph class's static label fields are read right after each getGraph call and
			// before the next one, so each label pair is taken in step with the graph just built.
			setMonthLabels(UsageDataSummaryGraph.strLabelBegin, UsageDataSummaryGraph.strLabelEnd);

			mChartViewWeek = UsageDataSummaryGraph.getGraph(stats_week, UsageDataSummaryGraph.WEEK, series1_enabled,
					series2_enabled, 0f);
			setWeekLabels(UsageDataSummaryGraph.strLabelBegin, UsageDataSummaryGraph.strLabelEnd);

		} else if (viewType == sViewTypeVoiceUsage) {
			List<Hashtable<String, Hashtable<String, Object>>> dataSet;
			Hashtable<String, Hashtable<String, Object>> stats_month;
			Hashtable<String, Hashtable<String, Object>> stats_week;
			dataSet = ((UsageStatsVoice) viewData).getDataForChart();

			if (dataSet.size() <= 0) {
				return;
			}
			stats_month = dataSet.get(0);
			stats_week = dataSet.get(1);
			mChartViewMonth = UsageVoiceSummaryGraph.getGraph(stats_month, UsageVoiceSummaryGraph.MONTH,
					series1_enabled, series2_enabled, 0f);
			setMonthLabels(UsageVoiceSummaryGraph.strLabelBegin, UsageVoiceSummaryGraph.strLabelEnd);

			mChartViewWeek = UsageVoiceSummaryGraph.getGraph(stats_week, UsageVoiceSummaryGraph.WEEK, series1_enabled,
					series2_enabled, 0f);
			setWeekLabels(UsageVoiceSummaryGraph.strLabelBegin, UsageVoiceSummaryGraph.strLabelEnd);

		} else if (viewType == sViewTypeSMSUsage) {
			List<Hashtable<String, Hashtable<String, Object>>> dataSet;
			Hashtable<String, Hashtable<String, Object>> stats_month;
			Hashtable<String, Hashtable<String, Object>> stats_week;

			dataSet = ((UsageStatsSMS) viewData).getDataForChart();

			if (dataSet.size() <= 0) {
				return;
			}
			stats_month = dataSet.get(0);
			stats_week = dataSet.get(1);
			mChartViewMonth = UsageSMSSummaryGraph.getGraph(stats_month, UsageSMSSummaryGraph.MONTH, series1_enabled,
					series2_enabled, 0f);
			setMonthLabels(UsageSMSSummaryGraph.strLabelBegin, UsageSMSSummaryGraph.strLabelEnd);

			mChartViewWeek = UsageSMSSummaryGraph.getGraph(stats_week, UsageSMSSummaryGraph.WEEK, series1_enabled,
					series2_enabled, 0f);
			setWeekLabels(UsageSMSSummaryGraph.strLabelBegin, UsageSMSSummaryGraph.strLabelEnd);
		}

		// Month labels are shown first because the switcher gets the month chart as its first
		// child.
		String[] labels = getMonthLabels();
		tvleftlabel.setText(labels[0]);
		tvrightlabel.setText(labels[1]);

		// The listener is the single activity-wide instance, so swipes on any rebuilt switcher
		// reach refreshSummary.
		RealViewSwitcher rvs = new RealViewSwitcher(getApplicationContext(), mChartViewMonth);
		rvs.mChartView = mChartViewMonth;
		rvs.addView(mChartViewMonth);
		rvs.addView(mChartViewWeek);
		rvs.setOnScreenSwitchListener(onScreenSwitchListener);
		viewgroup.addView(rvs);

	}

	/*
	 * Refreshes the summary when the chart screen is switched
	 */
	class OnScreenSwitchListenerImpl implements RealViewSwitcher.OnScreenSwitchListener {
		/**
		 * Activity whose first summary panel is refreshed on each switch.
		 */
		UsageStatsActivity mview;

		public OnScreenSwitchListenerImpl(UsageStatsActivity activity) {
			this.mview = activity;
		}

		@Override
		public void onScreenSwitched(int screen) {

			// Only screen 0 (month) and screen 1 (week) trigger a refresh.
			if (screen == 0) {
				mview.refreshSummary(screen);
			}
			if (screen == 1) {
				mview.refreshSummary(screen);
			}
		}
	}

	/**
	 * Sets the axis labels and the first summary panel for chart screen nPeriod. A value of 0
	 * selects the month labels and month versus last month. Any other value selects the week
	 * labels and week versus last week. The second panel is not touched. The month labels can
	 * still be null when getView returned early on empty data, hence the check.
	 */
	public void refreshSummary(int nPeriod) {
		int[] summaryLayoutIds;
		RelativeLayout rlt;
		summaryLayoutIds = getSummaryLayoutsIds();
		rlt = (RelativeLayout) findViewById(summaryLayoutIds[0]);

		int viewType = getViewType();

		if (nPeriod == 0) {
			String[] labels = getMonthLabels();
			if (labels != null) {
				tvleftlabel.setText(labels[0]);
				tvrightlabel.setText(labels[1]);
			}

			if (viewType == sViewTypeDataUsage) {
				((UsageStatsData) viewData).getSummary(sBillingPeriodMonth, sBillingPeriodLastMonth, rlt);

			} else if (viewType == sViewTypeVoiceUsage) {
				((UsageStatsVoice) viewData).getSummary(sBillingPeriodMonth, sBillingPeriodLastMonth, rlt);
			} else if (viewType == sViewTypeSMSUsage) {
				((UsageStatsSMS) viewData).getSummary(sBillingPeriodMonth, sBillingPeriodLastMonth, rlt);

			}

		} else {
			String[] labels = getWeekLabels();
			tvleftlabel.setText(labels[0]);
			tvrightlabel.setText(labels[1]);
			if (viewType == sViewTypeDataUsage) {
				((UsageStatsData) viewData).getSummary(sBillingPeriodWeek, sBillingPeriodLastWeek, rlt);

			} else if (viewType == sViewTypeVoiceUsage) {
				((UsageStatsVoice) viewData).getSummary(sBillingPeriodWeek, sBillingPeriodLastWeek, rlt);

			} else if (viewType == sViewTypeSMSUsage) {
				((UsageStatsSMS) viewData).getSummary(sBillingPeriodWeek, sBillingPeriodLastWeek, rlt);

			}
		}

	}

	/**
	 * A new array is built on each call, so an array returned earlier by getMonthLabels is never
	 * overwritten.
	 */
	private void setMonthLabels(String strBeginLabel, String strEndLabel) {
		strMonthLabels = new String[2];
		strMonthLabels[0] = strBeginLabel;
		strMonthLabels[1] = strEndLabel;

	}

	private String[] getMonthLabels() {
		return strMonthLabels;
	}

	private void setWeekLabels(String strBeginLabel, String strEndLabel) {
		strWeekLabels = new String[2];
		strWeekLabels[0] = strBeginLabel;
		strWeekLabels[1] = strEndLabel;
	}

	private String[] getWeekLabels() {
		return strWeekLabels;
	}

	/**
	 * Toggle states of the two series buttons, each tracked on its own.
	 */
	boolean isSeries1Checked = false;
	boolean isSeries2Checked = false;

	/**
	 * Alternates between showing series 1 alone and showing both series. The first press draws
	 * series 1 only and sets the flag; the second press draws both and clears it. Each redraw is
	 * followed by refreshSummary(0), so the labels and first panel match the month screen.
	 */
	public void onClickEnableSeries1(View view) {
		if (!isSeries1Checked) {
			series1_enabled = true;
			series2_enabled = false;
			getView();
			refreshSummary(0);
			isSeries1Checked = true;
		} else {
			series1_enabled = true;
			series2_enabled = true;
			getView();
			refreshSummary(0);
			isSeries1Checked = false;
		}

	}

	/**
	 * Mirror of onClickEnableSeries1. Pressing it after series 1 was toggled on draws series 2
	 * alone while isSeries1Checked stays true, so the next series 1 press restores both series.
	 */
	public void onClickEnableSeries2(View view) {

		if (!isSeries2Checked) {
			series1_enabled = false;
			series2_enabled = true;
			getView();
			refreshSummary(0);
			isSeries2Checked = true;
		} else {
			series1_enabled = true;
			series2_enabled = true;
			getView();
			refreshSummary(0);
			isSeries2Checked = false;

		}

	}

}
