/*
 * Builds an achartengine combined chart of mobile and Wi-Fi traffic for a day, week or month view,
 * along with summary texts that callers read from public static fields. getGraph drives the work.
 * It stores its arguments in static fields and reads the stats into series. getData in turn sets
 * the x range, extends the mobile trend and fills the summary texts. getGraph then builds marker
 * lines, drops the series the user deselected, and assembles a dataset and a renderer whose series
 * renderers are added in the same order as the dataset's series. All state is static and is
 * overwritten on each call, so concurrent calls would mix their data.
 */
package com.tm.gui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;

import com.tm.monitoring.TMCoreMediator;
import com.tm.util.LOG;
import com.tm.view.R;

import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class UsageDataSummaryGraph {

	/**
	 * Log tag passed to LOG.stackTrace when reading the stats fails.
	 */
	private final static String			TAG	= "RO.Monitor.ViewSummaryGraph";

	/**
	 * Values of nscaling used throughout: 0 is the day view by hours, 1 the month view by days and
	 * 2 the week view by days. The code compares against the literals, not these fields.
	 */
	public static int					DAY	= 0, MONTH = 1, WEEK = 2;

	public static boolean	SERIES1_ENABLED		= true;
	public static boolean	SERIES2_ENABLED		= true;
	public static boolean	SERIES1_DISABLED	= false;
	public static boolean	SERIES2_DISABLED	= false;

	/**
	 * Series choices from getGraph; together they decide which series and markers survive
	 * enableSeriesAccordingToChoices.
	 */
	private static boolean	mobile, wifi;
	/**
	 * Chart type per dataset series, index-aligned with the dataset and filled by
	 * addSeriesRenderer.
	 */
	private static String[]	types;

	/**
	 * All y values are megabytes (bytes / 1048576). nyscalemax is the y-axis top, ymaxwifiday the
	 * last Wi-Fi total, nEstimatedValue the trend's end value and nEstimatedValueNew that value
	 * after getNewEstimatedValue.
	 */
	private static double	nyscalemax, ymaxwifiday, nyscalemaxmobile,
			nEstimatedValue = 0, nEstimatedValueNew = 0, newappoffset;
	private static int		nlabelcolor;
	/**
	 * Millisecond timestamps for the x axis, set by scaleXAxis and copied to nxscalemin and
	 * nxscalemax. ldatalimit is the mobile limit in bytes, where 0 means no limit.
	 */
	private static long		nbegin, nend, nxscalemax, nxscalemin, ldatalimit;
	private static int		nscaling;
	private static float	markerpoint;

	private static String	strEstimatedString	= null,
			strEstimatedStringSubstring;
	/**
	 * Summary texts computed in getSummary and translateStrings for callers to show next to the
	 * chart.
	 */
	public static String	sumMobiltraffic, mobileToday, wifiToday,
			sumWifitraffic, usedMobiltraffic, estimatedMobiltraffic,
			strSwipe;

	private static Context	context;

	public static String	strLabelBegin		= null,
			strLabelEnd = null;

	private static XYMultipleSeriesDataset	dataset;
	private static XYMultipleSeriesRenderer	renderer;
	private static XYSeriesRenderer			xysr;
	private static SimpleSeriesRenderer		ssr;
	/**
	 * data1 is Wi-Fi (or Wi-Fi plus mobile), data2 mobile and data3 the trend. grid_top and
	 * grid_right are frame lines and mrkr1 to mrkr3 horizontal marker lines. A null slot is not
	 * drawn.
	 */
	private static XYSeries					data1, data2, data3, grid_top,
			grid_right, mrkr1, mrkr2, mrkr3;
	static int								radioopt_gold;
	static int								radioopt_cyan;

	public static GraphicalView getGraph(
			Hashtable<String, Hashtable<String, Object>> stats, int _nscaling,
			boolean _wifi, boolean _mobile, float _markerpoint) {

		// Globals
		nscaling = _nscaling;
		wifi = _wifi;
		mobile = _mobile;
		markerpoint = _markerpoint;
		context = TMCoreMediator.getAppContext();
		radioopt_gold = context.getResources().getColor(R.color.radioopt_gold);
		radioopt_cyan = context.getResources().getColor(R.color.radioopt_cyan);

		// getData must run before the markers are built, because it computes nxscalemax,
		// nEstimatedValue and ymaxwifiday and may clear enablemrkr3.
		translateStrings();
		getData(stats);

		// With no explicit marker point, the mobile marker sits at the estimated end value and the
		// Wi-Fi marker at the Wi-Fi total. Otherwise both sit at markerpoint, while the third
		// marker still uses the adjusted estimate.
		if (markerpoint == 0) {
			mrkr1 = getMarker("estimate", nxscalemax, nEstimatedValue);
			mrkr2 = getMarker("wifisum", nxscalemax, ymaxwifiday);
			if (enablemrkr3)
				mrkr3 = getMarker("estimate update", nxscalemax,
						nEstimatedValueNew);
		} else {
			mrkr1 = getMarker("estimate", nxscalemax, markerpoint);
			mrkr2 = getMarker("wifisum", nxscalemax, markerpoint);
			if (enablemrkr3)
				mrkr3 = getMarker("estimate update", nxscalemax,
						nEstimatedValueNew);
		}

		// Must follow the marker step, since it nulls some markers, and precede defineGrid, since
		// it can change the nyscalemax the grid lines use.
		enableSeriesAccordingToChoices();
		defineGrid();

		// Renderer and series
		dataset = getDataSets();
		renderer = new XYMultipleSeriesRenderer();

		configureRenderer();
		addYLabels();
		addSeriesRenderer();

		return ChartFactory.getCombinedXYChartView(context, dataset, renderer,
				types);
	}

	/**
	 * Nulls the series and markers that the wifi/mobile choice hides and picks the y scale and
	 * label color. Example: Wi-Fi only with ymaxwifiday 200 MB gives nyscalemax 300. With both
	 * chosen, nyscalemax keeps getData's (estimate + Wi-Fi) * 1.5. With neither chosen, nothing
	 * changes here.
	 */
	private static void enableSeriesAccordingToChoices() {

		// wifi checked && mobile unchecked
		if (wifi && !mobile) {
			mrkr1 = null;
			mrkr3 = null;
			data2 = null;
			data3 = null;

			nyscalemax = ymaxwifiday * 1.5;
			nlabelcolor = radioopt_cyan;
		}

		// wifi unchecked && mobile checked
		if (!wifi && mobile) {
			mrkr2 = null;
			data1 = null;

			// Mobile only scales to the adjusted estimate plus half, e.g. a 320 MB estimate gives
			// a 480 MB axis.
			nyscalemax = nEstimatedValueNew * 1.5;
			nlabelcolor = radioopt_gold;
		}

		// wifi checked && mobile checked
		if (wifi && mobile) {
			mrkr2 = null;
			nlabelcolor = radioopt_gold;
		}
	}

	/**
	 * Sets strSwipe for the month view (arrow pointing right) and the week view (arrow pointing
	 * left). In the day view strSwipe keeps its value from the previous call.
	 */
	private static void translateStrings() {

		strEstimatedStringSubstring = context
				.getString(R.string.radioopt_gui_statstmsummary_estimated);

		if (nscaling == 1)
			strSwipe = stringformatter(context
					.getString(R.string.radioopt_gui_statstmsummary_swipetoweekview)
					+ " \u2192", 60);
		if (nscaling == 2)
			strSwipe = stringformatter(
					"\u2190 "
							+ context
									.getString(R.string.radioopt_gui_statstmsummary_swipetomonthview),
					60);
	}

	/**
	 * Left-pads with spaces until the length exceeds nOffset, which right-aligns the chart title.
	 * For example, a 10-character text with nOffset 60 gets 51 spaces and becomes 61 characters
	 * long. Longer text is returned unchanged, and a null argument becomes the text null.
	 */
	private static String stringformatter(String strToFormat, int nOffset) {

		String strFormatted = strToFormat + "";

		while (strFormatted.length() <= nOffset)
			strFormatted = " " + strFormatted;

		return strFormatted;
	}

	/**
	 * Fills data1 and data2 from stats: Series_0 holds mobile and Series_1 Wi-Fi, each a values
	 * array of [timestamp ms, byte count] rows. Any failure, such as a missing key or fewer mobile
	 * rows than Wi-Fi rows, is logged and leaves the fields partly set.
	 */
	private static void getData(Hashtable<String, Hashtable<String, Object>> stats) {

		try {
			data1 = new XYSeries("Wifi Traffic");
			data2 = new XYSeries("Mobile Traffic");
			data3 = new XYSeries("Trendline");

			try {
				// A missing or non-Long datalimit falls back to 0, which getSummary treats as no
				// limit.
				ldatalimit = ((Long) stats.get("Series_0").get("datalimit")).longValue();
			} catch (Exception e) {
				ldatalimit = 0;
			}
			
			long[][] arraywifiday = (long[][]) stats.get("Series_1").get(
					"values");
			long[][] arraymobilday = (long[][]) stats.get("Series_0").get(
					"values");

			// wifi checked && mobile unchecked
			if (wifi && !mobile) {
				for (int j = 0; j < arraywifiday.length; j++) {
					data1.add(arraywifiday[j][0],
							castByte2MByte(arraywifiday[j][1]));
					data2.add(arraymobilday[j][0],
							castByte2MByte(arraymobilday[j][1]));
				}
			}
			// wifi unchecked && mobile checked + wifi checked && mobile checked
			else {
				// Here data1 is Wi-Fi plus mobile and is added before the mobile series, so it
				// reaches the combined total above the mobile values. For example, a row of 3 MB
				// Wi-Fi and 2 MB mobile plots 5 and 2.
				for (int j = 0; j < arraywifiday.length; j++) {
					data1.add(arraywifiday[j][0], castByte2MByte(arraywifiday[j][1]
									+ arraymobilday[j][1]));
					data2.add(arraymobilday[j][0],
							castByte2MByte(arraymobilday[j][1]));
				}
			}

			// The last row is taken as the period total, so the rows are read as running totals.
			ymaxwifiday = castByte2MByte(arraywifiday[arraywifiday.length - 1][1]);
			double ymaxmobilday = castByte2MByte(arraymobilday[arraymobilday.length - 1][1]);

			// scaleXAxis must run before the trendline, which places its points relative to
			// nbegin.
			scaleXAxis(arraymobilday);
			calculateMobilTrendline(arraymobilday);

			nxscalemax = nend;
			nxscalemin = nbegin;
			// Room for the Wi-Fi total stacked on the adjusted mobile estimate, plus 50 percent
			// headroom. enableSeriesAccordingToChoices may replace it.
			nyscalemax = ((nEstimatedValueNew + ymaxwifiday) * 1.5);

			getSummary(arraywifiday, arraymobilday, ymaxmobilday);
		} catch (Exception e) {
			LOG.stackTrace(TAG, e);
		}
	}

	private static void getSummary(long[][] arraywifiday,
			long[][] arraymobilday, double ymaxmobilday) {

		sumMobiltraffic = labelFormatter(ymaxmobilday) + "";
		
		if (ldatalimit != 0) {
			// The limit is first cut to whole megabytes by long division. For example, a
			// 1073741824-byte limit is 1024 MB, and 512 MB used gives 50 %.
			long lusedMobiltraffic = (long) (100*ymaxmobilday/(ldatalimit/1048576));
			// The estimate percentage uses the unadjusted trend end value, not nEstimatedValueNew.
			long lestimatedMobiltraffic = (long) (nEstimatedValue*100/(ldatalimit/1048576));
			
			if (lusedMobiltraffic < 100)
				usedMobiltraffic = lusedMobiltraffic + " %";
			else {
				// At 100 % or more the text becomes the limit message for the month or week view.
				// In the day view usedMobiltraffic keeps its previous value.
				if (nscaling == 1)
					usedMobiltraffic = context
							.getString(R.string.radioopt_traffic_ticker_monthlylimit);
				if (nscaling == 2)
					usedMobiltraffic = context
							.getString(R.string.radioopt_traffic_ticker_weeklylimit);
			}
			if (lestimatedMobiltraffic < 100)
				estimatedMobiltraffic = lestimatedMobiltraffic + " %";
			else
				estimatedMobiltraffic = ">100 %";
			
		} else {
			usedMobiltraffic = "";
			estimatedMobiltraffic = "";
		}

		sumWifitraffic = labelFormatter(ymaxwifiday) + "";

		// Today's amount is the difference between the last two running totals, or the only total
		// when there is one row. For example, totals of 40 MB and 55 MB give 15 MB today.
		if (arraywifiday.length == 1)
			wifiToday = labelFormatter(castByte2MByte(arraywifiday[arraywifiday.length - 1][1]));
		else
			wifiToday = labelFormatter(castByte2MByte(arraywifiday[arraywifiday.length - 1][1]
					- arraywifiday[arraywifiday.length - 2][1]));

		if (arraymobilday.length == 1)
			mobileToday = labelFormatter(castByte2MByte(arraymobilday[arraymobilday.length - 1][1]));
		else
			mobileToday = labelFormatter(castByte2MByte(arraymobilday[arraymobilday.length - 1][1]
					- arraymobilday[arraymobilday.length - 2][1]));
	}

	/**
	 * Sets nbegin, nend and their labels for the view. Month and week ranges start at the first
	 * mobile row's timestamp, while the day range is always today in local time.
	 */
	private static void scaleXAxis(long[][] arraymobilday) {

		Date startDay = new Date();
		Date endDay = new Date();

		if (nscaling == 0) {
			startDay.setHours(0);
			startDay.setMinutes(0);
			startDay.setSeconds(0);

			endDay.setHours(23);
			endDay.setMinutes(59);
			endDay.setSeconds(59);

			// Labels are not zero-padded, so the day view reads 0:0 and 23:59.
			strLabelBegin = startDay.getHours() + ":" + startDay.getMinutes();
			strLabelEnd = endDay.getHours() + ":" + endDay.getMinutes();

			nbegin = startDay.getTime();
			nend = endDay.getTime();
		}

		if (nscaling == 1) {
			String[] month = { 	context.getString(R.string.radioopt_gui_statstmsummary_short_january), 
								context.getString(R.string.radioopt_gui_statstmsummary_short_february), 
								context.getString(R.string.radioopt_gui_statstmsummary_short_march), 
								context.getString(R.string.radioopt_gui_statstmsummary_short_april), 
								context.getString(R.string.radioopt_gui_statstmsummary_short_may), 
								context.getString(R.string.radioopt_gui_statstmsummary_short_june), 
								context.getString(R.string.radioopt_gui_statstmsummary_short_july), 
								context.getString(R.string.radioopt_gui_statstmsummary_short_august), 
								context.getString(R.string.radioopt_gui_statstmsummary_short_september),
								context.getString(R.string.radioopt_gui_statstmsummary_short_october), 
								context.getString(R.string.radioopt_gui_statstmsummary_short_november), 
								context.getString(R.string.radioopt_gui_statstmsummary_short_december) };

			startDay.setTime(arraymobilday[0][0]);
			int nmonthstart = startDay.getMonth();

			// endDay keeps the start's time of day. Setting the date to 1 before the month stops a
			// 31st from overflowing into the month after next.
			endDay.setTime(startDay.getTime());
			endDay.setDate(1);
			endDay.setMonth(nmonthstart + 1);

			// End is the day before the start date in the following month;
			// correct the month if the day of month wrapped around
			endDay.setDate(startDay.getDate() - 1);
			// Example: a start on 15 January ends on 14 February. A start on 1 January makes date
			// 0 roll back to 31 January, so the range ends in the start month.
			if (endDay.getDate() > startDay.getDate())
				endDay.setMonth(nmonthstart);

			int nmonthend = endDay.getMonth();

			strLabelBegin = month[nmonthstart] + " " + startDay.getDate();
			strLabelEnd = month[nmonthend] + " " + endDay.getDate();

			nbegin = startDay.getTime();
			nend = endDay.getTime();
		}

		if (nscaling == 2) {
			String[] day = { context.getString(R.string.radioopt_gui_statstmsummary_short_sunday), 
							 context.getString(R.string.radioopt_gui_statstmsummary_short_monday), 
							 context.getString(R.string.radioopt_gui_statstmsummary_short_tuesday),
							 context.getString(R.string.radioopt_gui_statstmsummary_short_wednesday), 
							 context.getString(R.string.radioopt_gui_statstmsummary_short_thursday), 
							 context.getString(R.string.radioopt_gui_statstmsummary_short_friday), 
							 context.getString(R.string.radioopt_gui_statstmsummary_short_saturday) };

			Calendar now = Calendar.getInstance();
			now.setTimeInMillis(arraymobilday[0][0]);
			int ndaystart = now.get(Calendar.DAY_OF_WEEK);
			// The axis begins half a day (43200000 ms) before the first row and ends half a day
			// after the sixth following day, framing the seven daily trend positions.
			nbegin = (now.getTimeInMillis() - 43200000);

			now.add(Calendar.WEEK_OF_YEAR, 1); // next
																					// week
			int ndayend = now.get(Calendar.DAY_OF_WEEK);
			nend = (now.getTimeInMillis() - 86400000 + 43200000);

			// DAY_OF_WEEK runs from 1 (Sunday) to 7, so ndaystart - 1 indexes day. The end label
			// is the weekday before ndayend, and Sunday wraps (1 - 2 = -1, plus 7 = 6) to
			// Saturday.
			strLabelBegin = day[ndaystart - 1];
			if (ndayend - 2 < 0)
				ndayend = ndayend + 7;
			strLabelEnd = day[ndayend - 2];
		}
	}

	/**
	 * Cleared by getNewEstimatedValue when the offset does not exceed the estimate. No shown code
	 * sets it back to true, so once cleared the third marker stays off for later calls.
	 */
	private static boolean	enablemrkr3	= true;

	/**
	 * Extends the mobile totals linearly to the end of the period into data3 and leaves the end
	 * value in nEstimatedValue. inc is the average rise per row and n works out to the first
	 * total. For example, monthly rows of 10, 20 and 40 MB give inc 10 and n 10, and the month
	 * loop ends at 10 + 31 * 10 = 320 MB.
	 */
	private static void calculateMobilTrendline(long[][] arraymobilday) {

		double ymin = castByte2MByte(arraymobilday[0][1]);
		double ymax = castByte2MByte(arraymobilday[arraymobilday.length - 1][1]);
		nyscalemaxmobile = ymax;

		double inc = (ymax - ymin) / arraymobilday.length;
		double n = ymax - (arraymobilday.length * inc);

		newappoffset = 1;
		// The offset is one byte expressed in megabytes, 1/1048576.
		newappoffset = castByte2MByte((long) newappoffset);

		if (nscaling == 0) {
			// Day view: one point per hour from the last row's index up to hour 24, ending at n +
			// 24 * inc.
			for (int j = arraymobilday.length - 1; j < 25; j++) {
				double yendVal = n + (j * inc);
				data3.add((long) ((nbegin / 1000) + (j * 3600)) * 1000,
						yendVal);
				nEstimatedValue = yendVal;
			}
			nEstimatedValueNew = getNewEstimatedValue(nEstimatedValue,
					(newappoffset / 31.0));
		}
			
		if (nscaling == 1) {
			double yendVal;

			// A single row gives no slope, so each point is the row's total times the day index,
			// ending at 31 times that total.
			if (arraymobilday.length == 1) {
				yendVal = ymax;
				for (int z = 0; z <= 31; z++) {
					data3.add((long) ((nbegin / 1000) + (86400 * z)) * 1000,
							(z * yendVal));
					nEstimatedValue = (z * yendVal);
				}
			} else {
				for (int j = arraymobilday.length - 1; j < 31; j++) {
					yendVal = n + ((j + 1) * inc);
					data3.add((long) ((nbegin / 1000) + (86400 * j)) * 1000,
							yendVal);
					nEstimatedValue = yendVal;
				}
			}

			nEstimatedValueNew = getNewEstimatedValue(nEstimatedValue,
					newappoffset);
		}

		if (nscaling == 2) {
			double yendVal;

			if (arraymobilday.length == 1) {
				yendVal = ymax;
				for (int z = 0; z <= 7; z++) {
					// Adding half a day cancels the half day nbegin was moved back, so each point
					// lands on a day's own timestamp.
					data3.add(
							(long) ((nbegin / 1000) + (86400 * z)) * 1000
									+ 43200000, (z * yendVal));
					nEstimatedValue = (z * yendVal);
				}
			} else {
				for (int j = arraymobilday.length - 1; j < 7; j++) {
					yendVal = n + ((j + 1) * inc);
					data3.add(
							(long) ((nbegin / 1000) + (86400 * j)) * 1000
									+ 43200000, yendVal);
					nEstimatedValue = yendVal;
				}
			}

			nEstimatedValueNew = getNewEstimatedValue(nEstimatedValue,
					(newappoffset / 4));
		}

		strEstimatedString = labelFormatter(nEstimatedValue);
	}

	/**
	 * Returns the estimate raised by noffset only when noffset exceeds it. Otherwise it returns
	 * the estimate unchanged and turns off the third marker. With offsets that are a fraction of a
	 * byte in megabytes, an estimate of 0 becomes noffset, and any larger estimate turns the
	 * marker off.
	 */
	private static double getNewEstimatedValue(double nestimate, double noffset) {

		if (noffset <= nestimate)
			enablemrkr3 = false;
		else
			nestimate = nestimate + noffset;

		return nestimate;
	}

	/**
	 * Converts bytes to megabytes at 1048576 (2^20) bytes each, e.g. 5242880 gives 5.0.
	 */
	private static double castByte2MByte(long arrayday) {

		double arraydoubleday = (double) arrayday / (double) 1048576;
		return arraydoubleday;
	}

	private static void getDummyData() {

		// Wifi data1 array
		data1 = new XYSeries("Wifi Traffic");
		int i = 1;
		while (i <= 15) {
			data1.add(i + 10, i + 10);
			i++;
		}

		// Mobil data2 array
		data2 = new XYSeries("Mobil Traffic");
		i = 1;
		while (i <= 15) {
			data2.add(i, i);
			i++;
		}

		// Calculated trendline data3 array
		data3 = new XYSeries("Trendline");
		i = 15;
		while (i <= 31) {
			data3.add(i, i);
			i++;
		}
	}

	/**
	 * Adds one renderer per dataset series, checking the same null conditions in the same order as
	 * getDataSets so that index i of renderer, types and dataset refer to the same series. The
	 * month view draws Wi-Fi and mobile as filled lines, the day and week views as bars.
	 */
	private static void addSeriesRenderer() {

		types = new String[dataset.getSeriesCount()];

		int i = 0;

		// 0th dummy series with a grey line on top of the rendered graphics
		if (grid_top != null) {
			xysr = new XYSeriesRenderer();
			xysr.setColor(Color.GRAY);
			types[i] = "Line";
			renderer.addSeriesRenderer(i, xysr);
			i++;
		}

		// 1th dummy series with a grey line on the right of the rendered graphics
		if (grid_right != null) {
			xysr = new XYSeriesRenderer();
			xysr.setColor(Color.GRAY);
			types[i] = "Line";
			renderer.addSeriesRenderer(i, xysr);
			i++;
		}

		// wifi series
		if (nscaling == 1) {
			if (data1 != null) {
				xysr = new XYSeriesRenderer();
				xysr.setColor(radioopt_cyan);
				types[i] = "Line";
				xysr.setFillBelowLine(true);
				xysr.setFillBelowLineColor(radioopt_cyan);
				renderer.addSeriesRenderer(i, xysr);
				i++;
			}

			// Mobile Data
			if (data2 != null) {
				xysr = new XYSeriesRenderer();
				xysr.setColor(radioopt_gold);
				types[i] = "Line";
				xysr.setFillBelowLine(true);
				xysr.setFillBelowLineColor(radioopt_gold);
				xysr.setGradientEnabled(true);
				xysr.setGradientStart(0, radioopt_gold);
				// The mobile fill fades from gold at 0 to black at the axis top.
				xysr.setGradientStop(nyscalemax, Color.parseColor("#000000"));
				renderer.addSeriesRenderer(i, xysr);
				i++;
			}
		} else {
			if (data1 != null) {
				ssr = new SimpleSeriesRenderer();
				ssr.setColor(radioopt_cyan);
				types[i] = "Bar";
				renderer.addSeriesRenderer(i, ssr);
				i++;
			}

			// Mobile Data
			if (data2 != null) {
				ssr = new XYSeriesRenderer();
				ssr.setGradientEnabled(true);
				ssr.setGradientStart(0, radioopt_gold);
				ssr.setGradientStop(nyscalemax, Color.parseColor("#000000"));
				types[i] = "Bar";
				renderer.addSeriesRenderer(i, ssr);
				i++;
			}
		}

		// trendline series
		data3 = null;
		if (data3 != null) {
			if (nscaling == 1) {
				xysr = new XYSeriesRenderer();
				xysr.setColor(radioopt_gold);
				types[i] = "Line";
				xysr.setLineWidth((float) 1.5);
				renderer.addSeriesRenderer(i, xysr);
				i++;
			} else {
				ssr = new SimpleSeriesRenderer();
				ssr.setGradientEnabled(true);
				ssr.setGradientStart(0, radioopt_gold);
				ssr.setGradientStop(nEstimatedValue, Color.parseColor("#000000"));
				types[i] = "Bar";
				renderer.addSeriesRenderer(i, ssr);
				i++;
			}
		}

		// Markers
		if (mrkr1 != null) {
			xysr = new XYSeriesRenderer();
			// Markers are gold and cyan when placed at computed values, and gray at a fixed
			// markerpoint.
			if (markerpoint == 0)
				xysr.setColor(radioopt_gold);
			else
				xysr.setColor(Color.GRAY);
			types[i] = "Line";
			renderer.addSeriesRenderer(i, xysr);
			i++;
		}

		if (mrkr2 != null) {
			xysr = new XYSeriesRenderer();
			if (markerpoint == 0)
				xysr.setColor(radioopt_cyan);
			else
				xysr.setColor(Color.GRAY);
			types[i] = "Line";
			renderer.addSeriesRenderer(i, xysr);
			i++;
		}

		if (mrkr3 != null) {
			xysr = new XYSeriesRenderer();
			xysr.setColor(Color.parseColor("#FFFFFF"));
			types[i] = "Line";
			renderer.addSeriesRenderer(i, xysr);
			i++;
		}
	}

	/**
	 * The order here fixes the index each renderer in addSeriesRenderer must use: grid lines
	 * first, then Wi-Fi, mobile and the markers.
	 */
	private static XYMultipleSeriesDataset getDataSets() {

		XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();

		dataset.addSeries(grid_top);
		dataset.addSeries(grid_right);

		if (data1 != null)
			dataset.addSeries(data1);

		if (data2 != null)
			dataset.addSeries(data2);

		data3 = null;
		if (data3 != null)
			dataset.addSeries(data3);

		if (mrkr1 != null)
			dataset.addSeries(mrkr1);
		if (mrkr2 != null)
			dataset.addSeries(mrkr2);
		if (mrkr3 != null)
			dataset.addSeries(mrkr3);

		return dataset;
	}

	/**
	 * Builds a two-point horizontal line at height nEstimatedValue from x 0 to nxscalemax,
	 * spanning the whole positive timestamp axis. The parameters shadow the fields of the same
	 * names.
	 */
	private static XYSeries getMarker(String markername, long nxscalemax, double nEstimatedValue) {
		
		XYSeries mrkr = new XYSeries(markername);
		mrkr.add(0, nEstimatedValue);
		mrkr.add(nxscalemax, nEstimatedValue);
		
		return mrkr;
	}

	/**
	 * The top line sits at 99 percent of the y maximum. The right line runs from the bottom to
	 * that height, one millisecond left of the x maximum. For example, nyscalemax 300 puts both
	 * tops at 297.
	 */
	private static void defineGrid() {

		grid_top = new XYSeries("top");
		grid_right = new XYSeries("right");

		grid_top.add(0, nyscalemax * 0.99);
		grid_top.add(nxscalemax, nyscalemax * 0.99);

		grid_right.add(nxscalemax, 0);
		grid_right.add(nxscalemax - 1, nyscalemax * 0.99);
	}

	/**
	 * Reads nxscalemin, nxscalemax and nyscalemax, so getData and enableSeriesAccordingToChoices
	 * must already have run, and renderer must already exist.
	 */
	public static void configureRenderer() {

		// Axis
		renderer.setXAxisMin(nxscalemin);
		renderer.setXAxisMax(nxscalemax);
		renderer.setYAxisMin(0);
		renderer.setYAxisMax(nyscalemax);

		// Axis and Labels
		renderer.setAxesColor(Color.GRAY);
		renderer.setLabelsColor(Color.parseColor("#525252"));

		// Zoom & Pan
		renderer.setZoomEnabled(false, false);
		renderer.setPanEnabled(false, false);

		// Click to enable value display
		renderer.setClickEnabled(true);

		// Margins & Labels
		renderer.setMargins(new int[] { 0, 20, 0, 25 }); // TOP, LEFT, BOTTOM,
															// RIGHT;
		renderer.setMarginsColor(Color.BLACK);
		renderer.setShowGrid(false);
		renderer.setShowLegend(false);

		// X axis labels
		renderer.setXLabels(0);
		renderer.setYLabels(0);

		// Other config
		renderer.setShowAxes(true);
		renderer.setAntialiasing(true);
		renderer.setZoomButtonsVisible(false);
		renderer.setShowCustomTextGrid(false);
		renderer.setBarSpacing(0.25);
	}

	private static void addXLabels() {

		renderer.addXTextLabel(nbegin, strLabelBegin);
		renderer.addXTextLabel(nend, strLabelEnd);

		renderer.setXLabelsAlign(Paint.Align.CENTER);
	}

	/**
	 * Places y text labels at the marker heights, matching the lines from getMarker, and uses the
	 * swipe hint as the chart title. In automatic mode, the mobile label shows the estimate
	 * followed by the translated estimated text. Colors are set for y-label scale 0 only.
	 */
	public static void addYLabels() {

		renderer.setLabelsTextSize(context.getResources().getDimensionPixelSize(
				R.dimen.ROcfg_appView_total_textSize));

		renderer.setYLabelsAlign(Paint.Align.LEFT);

		if (markerpoint == 0) {
			if (mrkr1 != null) {
				renderer.addYTextLabel(nEstimatedValue, " " + strEstimatedString
						+ " " + strEstimatedStringSubstring);
				renderer.setYLabelsColor(0, nlabelcolor);
			}
			if (mrkr2 != null) {
				renderer.addYTextLabel(ymaxwifiday, " " + labelFormatter(ymaxwifiday));
				renderer.setYLabelsColor(0, nlabelcolor);
			}
		}
		else
		{
			if (mrkr1 != null) {
				renderer.addYTextLabel(markerpoint, " " + labelFormatter(markerpoint));
				renderer.setYLabelsColor(0, Color.GRAY);
			}
			if (mrkr2 != null) {
				renderer.addYTextLabel(markerpoint, " " + labelFormatter(markerpoint));
				renderer.setYLabelsColor(0, Color.GRAY);
			}
		}
		renderer.setChartTitleTextSize(context.getResources().getDimensionPixelSize(R.dimen.ROcfg_appView_rx_tx_textSize));
		renderer.setChartTitle(strSwipe);
	}

	/**
	 * Formats a megabyte value using 1000 as the step between units. For example, 0.5 gives 500
	 * KB, 42.1 gives 42.1 MB, 250.7 gives 250 MB and 1536 gives 1.54 GB. NaN matches no range and
	 * returns null.
	 */
	private static String labelFormatter(double value) {

		String strlabel = null;

		if (value < 1.0)
			strlabel = (long) (value * 1000) + " KB";
		if (value >= 1.0 && value < 100.0)
			strlabel = roundScale2(value) + " MB";
		if (value >= 100.0 && value < 1000.0)
			strlabel = (long) value + " MB";
		if (value >= 1000.0)
			strlabel = roundScale2(value / 1000.0) + " GB";

		return strlabel;
	}

	/**
	 * Rounds to two decimals with Math.rint, which sends exact halves to the even neighbor. For
	 * example, 3.14159 gives 3.14.
	 */
	public static double roundScale2(double d) {
		return Math.rint(d * 100) / 100;
	}

}
