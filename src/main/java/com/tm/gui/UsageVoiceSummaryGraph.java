/*
 * Builds a combined chart of cumulative voice call durations, incoming (MT) and outgoing (MO),
 * over a day, week or month, and fills public summary strings as it goes. getGraph drives a fixed
 * order: it stores its arguments in static fields, reads both series from the stats table, sets
 * the x range and labels, extrapolates the outgoing series to a period-end estimate, builds the
 * marker and grid series, drops the series the choices exclude, and then builds the dataset and
 * renderers. All state is static, so each call overwrites what the previous call left. Renderer i
 * styles dataset series i, so both lists must be built in the same order with the same nulls
 * skipped.
 */
package com.tm.gui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;

import com.tm.monitoring.TMCoreMediator;
import com.tm.util.LOG;
import com.tm.util.Tools;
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

public class UsageVoiceSummaryGraph {

	private static final String TAG = "RO.Monitor.UsageVoiceSummaryGraph";

	/**
	 * Values compared against nscaling. They pick the x range, the trendline step and whether data
	 * is drawn as lines (month) or bars.
	 */
	public static int DAY = 0;
	public static int MONTH = 1;
	public static int WEEK = 2;
	static int radioopt_gold;
	static int radioopt_cyan;

	public static boolean SERIES1_ENABLED = true;
	public static boolean SERIES2_ENABLED = true;
	public static boolean SERIES1_DISABLED = false;
	public static boolean SERIES2_DISABLED = false;
	private static String[] types;
	private static XYMultipleSeriesDataset dataset;
	private static SimpleSeriesRenderer ssr;
	private static XYSeries data1, data2, data3, grid_top, grid_right, mrkr1, mrkr2;
	private static XYSeriesRenderer xysr;
	private static XYMultipleSeriesRenderer renderer;
	private static int nscaling, nlabelcolor;
	private static long nbegin, nend, nxscalemax, nxscalemin;
	/**
	 * mt and mo say whether incoming and outgoing calls are shown. Together they decide which
	 * series and markers enableSeriesAccordingToChoices keeps.
	 */
	private static boolean mt, mo;
	/**
	 * ymaxmtday is the last incoming y value, which is read as the period total. nyscalemax is the
	 * top of the y axis, and the grid and gradients scale to it.
	 */
	private static double ymaxmtday, nyscalemax, newappoffset;
	/**
	 * These public strings are meant to be read after getGraph returns. strSwipe is assigned only
	 * for the month and week scales, so on the day scale it keeps its last value or null.
	 */
	public static String strLabelBegin = null, strLabelEnd = null, moToday, mtToday, sumMoCalls, sumMtCalls;
	public static String estimatedMoCalls, usedMtCalls, strSwipe;
	/**
	 * Holds the extrapolated outgoing total at the end of the period. It is only assigned inside
	 * the trendline loops, so if no loop runs it carries over from an earlier call.
	 */
	private static double nEstimatedValue = 0;
	private static String strEstimatedStringSubstring, strEstimatedString = null;
	private static float markerpoint;
	private static Context context;

	/**
	 * Reads the call statistics, computes the summary values and creates the
	 * combined chart view for them.
	 * 
	 * @param stats
	 *            given as parameter
	 * @param _nscaling
	 *            parameter is 0: day, 1: month, 2: week
	 * @param _mt
	 *            is true if incoming data should be counted
	 * @param _mo
	 *            is true if outgoing data should be counted
	 * @param _markerpoint
	 *            is non-zero if only a marker line at this value should be
	 *            drawn
	 * @return the generated grapical view object as a result back
	 */
	public static GraphicalView getGraph(Hashtable<String, Hashtable<String, Object>> stats, int _nscaling, boolean _mt, boolean _mo, float _markerpoint) {
		// Fill own structures with data from table
		nscaling = _nscaling;
		mt = _mt;
		mo = _mo;
		markerpoint = _markerpoint;
		// The context and the two colours are loaded first because every later step reads them.
		context = TMCoreMediator.getAppContext();
		radioopt_gold = context.getResources().getColor(R.color.radioopt_gold);
		radioopt_cyan = context.getResources().getColor(R.color.radioopt_cyan);

		translateStrings();
		// Fill own structures with data from table
		getData(stats);

		// With no marker point, the gold marker sits at the outgoing estimate and the cyan one at
		// the incoming total. Otherwise both sit at the given value.
		if (markerpoint == 0) {
			mrkr1 = getMarker("estimate", nxscalemax, nEstimatedValue);
			mrkr2 = getMarker("mtsum", nxscalemax, ymaxmtday);
		} else {
			mrkr1 = getMarker("estimate", nxscalemax, markerpoint);
			mrkr2 = getMarker("mtsum", nxscalemax, markerpoint);
		}
		// This must run after the markers and data exist, since it nulls some of them. It must
		// also run before defineGrid, since it may replace nyscalemax, which the grid uses.
		enableSeriesAccordingToChoices();

		defineGrid();

		// Add all defined series (data1, data2, data3, grid) to series array
		dataset = getDataSets();

		// The renderer must exist before configureRenderer and addYLabels, which write into it.
		renderer = new XYMultipleSeriesRenderer();
		configureRenderer();
		addYLabels();

		// This runs last because it sizes the types array from the dataset's series count and adds
		// renderers in the dataset's order.
		addSeriesRenderer();
		return ChartFactory.getCombinedXYChartView(context, dataset, renderer, types);
	}

	// For visibility: Disable the not-required graphs.
	private static void enableSeriesAccordingToChoices() {
		// Example: incoming only scales y to 1.5 times the incoming total, so a total of 600 gives
		// an axis top of 900. With both flags false nothing is dropped, and the scale set in
		// getData stays.
		if (mt && !mo) {
			mrkr1 = null;
			data2 = null;
			data3 = null;
			nyscalemax = (ymaxmtday) * 1.5;
			nlabelcolor = radioopt_cyan;
		}
		if (!mt && mo) {
			mrkr2 = null;
			data1 = null;
			nyscalemax = (nEstimatedValue) * 1.5;
			nlabelcolor = radioopt_gold;
		}
		if (mt && mo) {
			mrkr2 = null;
			nlabelcolor = radioopt_gold;
		}

	}

	/**
	 * Only the month and week scales get a swipe hint, each padded to more than 60 characters. The
	 * arrow points toward the other view.
	 */
	private static void translateStrings() {
		strEstimatedStringSubstring = context.getString(R.string.radioopt_gui_statstmsummary_estimated);
		if (nscaling == 1)
			strSwipe = stringformatter(context.getString(R.string.radioopt_gui_statstmsummary_swipetoweekview) + " \u2192", 60);
		if (nscaling == 2)
			strSwipe = stringformatter("\u2190" + " " + context.getString(R.string.radioopt_gui_statstmsummary_swipetomonthview), 60);
	}

	// Left-pads the string with spaces until it is longer than nOffset
	private static String stringformatter(String strToFormat, int nOffset) {
		// Spaces are added until the length exceeds nOffset. A 10-character string with nOffset 60
		// comes back as 61 characters, led by 51 spaces.
		String strFormatted = "";
		strFormatted += strToFormat;
		while (strFormatted.length() <= nOffset)
			strFormatted = " " + strFormatted;
		return strFormatted;
	}

	/**
	 * Series_1 holds incoming rows and Series_0 outgoing rows, each as {x, y}. The outgoing array
	 * is indexed with the incoming count, so it needs at least that many rows. Any failure,
	 * including a missing key, is logged and swallowed, and getGraph carries on with whatever the
	 * fields hold.
	 */
	private static void getData(Hashtable<String, Hashtable<String, Object>> stats) {
		try {
			data1 = new XYSeries("MT Calls");
			data2 = new XYSeries("MO Calls");
			data3 = new XYSeries("Trendline");

			long[][] arraymtday = (long[][]) stats.get("Series_1").get("values");
			long[][] arraymoday = (long[][]) stats.get("Series_0").get("values");
			if (mt && !mo) {
				// Fill data1
				for (int j = 0; j < arraymtday.length; j++) {
					data1.add(arraymtday[j][0], arraymtday[j][1]);
					data2.add(arraymoday[j][0], arraymoday[j][1]);
				}
			} else {
				// When both directions are shown, the cyan series holds incoming plus outgoing. It
				// is drawn first and the gold outgoing series over it, so the cyan part left
				// visible is the incoming share.
				for (int j = 0; j < arraymtday.length; j++) {
					// Fill data1
					data1.add(arraymtday[j][0], arraymtday[j][1] + arraymoday[j][1]);
					data2.add(arraymoday[j][0], arraymoday[j][1]);
				}
			}
			ymaxmtday = arraymtday[arraymtday.length - 1][1];
			double ymaxmoday = arraymoday[arraymoday.length - 1][1];

			// Do calculations and scalings
			scaleXAxis(arraymoday);
			// This runs after scaleXAxis because the trendline x values start from nbegin.
			calculateMoTrendline(arraymoday);

			// Define the maxima for the scales
			nxscalemax = nend;
			nxscalemin = nbegin;
			// This is the default y scale: 1.5 times the outgoing estimate plus the incoming
			// total. Example: an estimate of 400 and a total of 200 give 900.
			nyscalemax = ((double) (nEstimatedValue + ymaxmtday)) * 1.5;
			getSummary(arraymtday, arraymoday, ymaxmoday);
		} catch (Exception e) {
			LOG.stackTrace(TAG, e);
		}
	}

	/**
	 * Today's value is the step between the last two cumulative rows. Example: incoming rows
	 * ending 300, 420 give 120. With one row, that row is the value.
	 */
	private static void getSummary(long[][] arraymtday, long[][] arraymoday, double ymaxmoday) {
		sumMoCalls = "" + Tools.formattedDuration(ymaxmoday);
		sumMtCalls = "" + Tools.formattedDuration(ymaxmtday);

		if (arraymtday.length == 1)
			mtToday = Tools.formattedDuration(arraymtday[arraymtday.length - 1][1]);
		else
			mtToday = Tools.formattedDuration((arraymtday[arraymtday.length - 1][1]) - (arraymtday[arraymtday.length - 2][1]));

		if (arraymoday.length == 1)
			moToday = Tools.formattedDuration(arraymoday[arraymoday.length - 1][1]);
		else
			moToday = Tools.formattedDuration((arraymoday[arraymoday.length - 1][1]) - (arraymoday[arraymoday.length - 2][1]));

	}

	private static void scaleXAxis(long[][] arraymobilday) {

		Date startDay = new Date();
		Date endDay = new Date();

		// DAY SCALE
		if (nscaling == DAY) {

			// The day range runs from 0:00:00 to 23:59:59 of the current date in local time. The
			// labels use unpadded getters, so they read "0:0" and "23:59".
			startDay.setHours(0);
			startDay.setMinutes(0);
			startDay.setSeconds(0);

			endDay.setHours(23);
			endDay.setMinutes(59);
			endDay.setSeconds(59);

			strLabelBegin = startDay.getHours() + ":" + startDay.getMinutes();
			strLabelEnd = endDay.getHours() + ":" + endDay.getMinutes();

			nbegin = startDay.getTime();
			nend = endDay.getTime();
		}

		// MONTH SCALE
		if (nscaling == MONTH) {
			String[] month = { context.getString(R.string.radioopt_gui_statstmsummary_short_january), context.getString(R.string.radioopt_gui_statstmsummary_short_february),
					context.getString(R.string.radioopt_gui_statstmsummary_short_march), context.getString(R.string.radioopt_gui_statstmsummary_short_april),
					context.getString(R.string.radioopt_gui_statstmsummary_short_may), context.getString(R.string.radioopt_gui_statstmsummary_short_june),
					context.getString(R.string.radioopt_gui_statstmsummary_short_july), context.getString(R.string.radioopt_gui_statstmsummary_short_august),
					context.getString(R.string.radioopt_gui_statstmsummary_short_september), context.getString(R.string.radioopt_gui_statstmsummary_short_october),
					context.getString(R.string.radioopt_gui_statstmsummary_short_november), context.getString(R.string.radioopt_gui_statstmsummary_short_december) };

			// The month range starts at the first outgoing row and ends the day before the same
			// date in the next month. Example: a start of Jan 15 gives Feb 14. A start on the 1st
			// makes setDate(0), which falls back to the last day of the start month.
			startDay.setTime(arraymobilday[0][0]);
			int nmonthstart = startDay.getMonth();

			endDay.setTime(startDay.getTime());
			endDay.setDate(1);
			endDay.setMonth(nmonthstart + 1);
			endDay.setDate(startDay.getDate() - 1);
			if (endDay.getDate() > startDay.getDate())
				endDay.setMonth(nmonthstart);

			int nmonthend = endDay.getMonth();

			strLabelBegin = month[nmonthstart] + " " + startDay.getDate();
			strLabelEnd = month[nmonthend] + " " + endDay.getDate();

			nbegin = startDay.getTime();
			nend = endDay.getTime();

		}

		// WEEK SCALE
		if (nscaling == WEEK) {
			String[] day = { context.getString(R.string.radioopt_gui_statstmsummary_short_sunday), context.getString(R.string.radioopt_gui_statstmsummary_short_monday),
					context.getString(R.string.radioopt_gui_statstmsummary_short_tuesday), context.getString(R.string.radioopt_gui_statstmsummary_short_wednesday),
					context.getString(R.string.radioopt_gui_statstmsummary_short_thursday), context.getString(R.string.radioopt_gui_statstmsummary_short_friday),
					context.getString(R.string.radioopt_gui_statstmsummary_short_saturday) };
			Calendar now = Calendar.getInstance();

			// DAY_OF_WEEK runs from 1 (Sunday) to 7, matching the day array at index value minus
			// 1.
			now.setTimeInMillis(arraymobilday[0][0]);
			int ndaystart = now.get(Calendar.DAY_OF_WEEK);

			// The range starts half a day before the first row, so a bar centred on that day fits
			// inside.
			nbegin = now.getTimeInMillis() - 86400000 / 2;
			
			now.add(Calendar.WEEK_OF_YEAR, 1);

			int ndayend = now.get(Calendar.DAY_OF_WEEK);

			// One week on, minus a day, plus half a day puts the end 6.5 days after the first row.
			nend = now.getTimeInMillis() - 86400000 + 86400000 / 2;
			strLabelBegin = day[ndaystart - 1];
			// The end label is the weekday before the start. Example: a Sunday start (1) gives -1,
			// which becomes 6, so the label is Saturday.
			if ((ndayend - 2) < 0)
				ndayend += 7;
			strLabelEnd = day[(ndayend - 2)];

		}
	}

	/**
	 * The line has slope inc = (last - first) / rowCount and intercept n, which equals the first
	 * value. Example: three rows from 0 to 300 give inc 100. On the day scale j runs from 2 to 24,
	 * so the estimate is 2400.
	 */
	private static void calculateMoTrendline(long[][] arraymobilday) {

		double ymin = arraymobilday[0][1], ymax = arraymobilday[arraymobilday.length - 1][1];
		double inc = (ymax - ymin) / (arraymobilday.length);
		double n = ymax - arraymobilday.length * inc, yendVal;

		if (nscaling == 0) {// day
			for (int j = arraymobilday.length - 1; j < 25; j++) {
				yendVal = j * inc + n;
				data3.add((((nbegin / 1000) + j * 3600)) * 1000, yendVal);
				nEstimatedValue = yendVal;
			}
		}
		if (nscaling == 1) {
			// With a single row there is no slope, so each day adds the row's value. On the month
			// scale the estimate is 31 times it; on the week scale it is 7 times it.
			if (arraymobilday.length == 1) {
				yendVal = ymax;
				for (int z = 0; z <= 31; z++) {
					data3.add((((nbegin / 1000) + 86400 * z)) * 1000, z * yendVal);
					nEstimatedValue = z * yendVal;
				}
			} else {
				for (int j = arraymobilday.length - 1; j < 31; j++) {
					yendVal = (j + 1) * inc + n;
					data3.add((((nbegin / 1000) + 86400 * j)) * 1000, yendVal);
					nEstimatedValue = yendVal;
				}
			}
		}
		if (nscaling == 2) {
			if (arraymobilday.length == 1) {
				yendVal = (ymax);
				for (int z = 0; z <= 7; z++) {
					// Week points are shifted by half a day to line up with the half-day offset of
					// nbegin.
					data3.add((((nbegin / 1000) + 86400 * z)) * 1000 + (86400000 / 2), z * yendVal);
					nEstimatedValue = z * yendVal;
				}
			} else {
				for (int j = arraymobilday.length - 1; j < 7; j++) {
					yendVal = (j + 1) * inc + n;
					data3.add((((nbegin / 1000) + 86400 * j)) * 1000 + (86400000 / 2), yendVal);
					nEstimatedValue = yendVal;
				}
			}
		}
		strEstimatedString = Tools.formattedDuration(nEstimatedValue);

	}

	/**
	 * Example: 3145728 bytes divided by 1048576 gives 3.0.
	 */
	private static double castByte2MByte(long arrayday) {
		double arraydoubleday = ((double) arrayday) / (1024 * 1024);
		return arraydoubleday;
	}

	/**
	 * Each non-null series gets a renderer and a chart type at the same index getDataSets gives
	 * it. The two grid series come first, as there.
	 */
	private static void addSeriesRenderer() {
		// Add Renderer to renderer array and multipleRenderer
		types = new String[dataset.getSeriesCount()];
		// ----- grid
		int i = 0;
		if (grid_top != null) {
			xysr = new XYSeriesRenderer();
			xysr.setColor(Color.GRAY);
			types[i] = "Line";
			renderer.addSeriesRenderer(i, xysr);
			i++;
		}
		if (grid_right != null) {
			xysr = new XYSeriesRenderer();
			xysr.setColor(Color.GRAY);
			types[i] = "Line";
			renderer.addSeriesRenderer(i, xysr);
			i++;
		}
		// ---- data 1
		if (nscaling == 1) {
			// On the month scale the data are filled lines. Outgoing calls fade from gold at zero
			// to black at the top of the y axis.
			if (data1 != null) {
				xysr = new XYSeriesRenderer();
				xysr.setColor(radioopt_cyan);
				types[i] = "Line";
				xysr.setFillBelowLine(true);
				xysr.setFillBelowLineColor(radioopt_cyan);
				renderer.addSeriesRenderer(i, xysr);
				i++;
			}
			if (data2 != null) {
				xysr = new XYSeriesRenderer();
				xysr.setColor(radioopt_gold);
				types[i] = "Line";
				xysr.setFillBelowLine(true);
				xysr.setFillBelowLineColor(radioopt_gold);
				xysr.setGradientEnabled(true);
				xysr.setGradientStart(0, radioopt_gold);
				xysr.setGradientStop(nyscalemax, Color.parseColor("#000000"));
				renderer.addSeriesRenderer(i, xysr);
				i++;
			}

		} else {
			// On the other scales the same colours are used, drawn as bars.
			if (data1 != null) {
				ssr = new SimpleSeriesRenderer();
				ssr.setColor(radioopt_cyan);
				types[i] = "Bar";
				renderer.addSeriesRenderer(i, ssr);
				i++;
			}
			if (data2 != null) {
				ssr = new SimpleSeriesRenderer();
				ssr.setColor(radioopt_gold);
				ssr.setGradientEnabled(true);
				ssr.setGradientStart(0, radioopt_gold);
				ssr.setGradientStop(nyscalemax, Color.parseColor("#000000"));
				types[i] = "Bar";
				renderer.addSeriesRenderer(i, ssr);
				i++;
			}
		}
		data3 = null;
		// ---- trendline
		if (data3 != null) {
			if (nscaling == 1) {
				xysr = new XYSeriesRenderer();
				xysr.setColor(radioopt_gold);
				types[i] = "Line";
				xysr.setLineWidth(1.5f);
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
		// Markers keep their data colour when they show totals. A caller-given marker point is
		// drawn grey.
		if (mrkr1 != null) {
			xysr = new XYSeriesRenderer();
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
	}

	/**
	 * Series are added grid first, then data, then markers. addSeriesRenderer depends on this
	 * order.
	 */
	private static XYMultipleSeriesDataset getDataSets() {
		XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
		// ------ Grid
		dataset.addSeries(grid_top);
		dataset.addSeries(grid_right);

		// ------ Data
		if (data1 != null)
			dataset.addSeries(data1);
		if (data2 != null)
			dataset.addSeries(data2);
		data3 = null;
		if (data3 != null)
			dataset.addSeries(data3);
		// ------ Markers
		if (mrkr1 != null)
			dataset.addSeries(mrkr1);
		if (mrkr2 != null)
			dataset.addSeries(mrkr2);

		return dataset;
	}

	/**
	 * The marker is a flat line at the given y, from x 0 to the end of the range. The axis minimum
	 * clips it to the visible range.
	 */
	private static XYSeries getMarker(String markername, long nxscalemax, double nEstimatedValue2) {

		XYSeries mrkr = new XYSeries(markername);
		mrkr.add(0, nEstimatedValue2);
		mrkr.add(nxscalemax, nEstimatedValue2);

		return mrkr;
	}

	private static void defineGrid() {
		// Initialize the top and right grid series
		grid_top = new XYSeries("top");
		grid_right = new XYSeries("right");

		// create new data row
		grid_top.add(0, nyscalemax * 0.99);
		// The top border is drawn at 99% of the y-axis top. The right border rises from 0 at the
		// range end to a point one millisecond earlier.
		grid_top.add(nxscalemax, nyscalemax * 0.99);
		grid_right.add(nxscalemax, 0);
		grid_right.add(nxscalemax - 1, nyscalemax * 0.99);
	}

	/**
	 * This reads renderer and the computed scale fields, so it is only usable once getGraph has
	 * created the renderer and run getData.
	 */
	public static void configureRenderer() {
		// XY define Range
		renderer.setXAxisMin(nxscalemin);
		renderer.setXAxisMax(nxscalemax);
		renderer.setYAxisMin(0);
		renderer.setYAxisMax(nyscalemax);

		// Renderer default configuration
		renderer.setAxesColor(Color.GRAY);
		renderer.setLabelsColor(Color.parseColor("#525252"));
		renderer.setZoomEnabled(false, false);

		renderer.setPanEnabled(false, false);

		renderer.setClickEnabled(true);

		int[] test = { 0, 20, 0, 25 };
		renderer.setMargins(test);

		renderer.setMarginsColor(Color.BLACK);
		renderer.setShowGrid(false);
		renderer.setShowLegend(false);

		// Zero automatic labels leaves only the text labels added in addYLabels.
		renderer.setXLabels(0);
		renderer.setYLabels(0);
		renderer.setShowAxes(true);
		renderer.setBarSpacing(0.25);
		renderer.setZoomButtonsVisible(false);
		renderer.setShowCustomTextGrid(false);

	}

	public static void addYLabels() {

		// Y-Axis labels for the marker lines
		renderer.setLabelsTextSize(context.getResources().getDimensionPixelSize(R.dimen.ROcfg_appView_total_textSize));
		// Each label is placed at its marker's height. With no marker point, the estimate label
		// reads the duration followed by the localized "estimated" text.
		renderer.setYLabelsAlign(Paint.Align.LEFT);
		if (markerpoint == 0) {

			if (mrkr1 != null) {
				renderer.addYTextLabel(nEstimatedValue, " " + strEstimatedString + " " + strEstimatedStringSubstring);
				renderer.setYLabelsColor(0, nlabelcolor);
			}
			if (mrkr2 != null) {
				renderer.addYTextLabel(ymaxmtday, " " + Tools.formattedDuration(ymaxmtday));
				renderer.setYLabelsColor(0, nlabelcolor);
			}
		} else {
			// A caller-given marker point puts a grey label with that value as a duration.
			if (mrkr1 != null) {
				renderer.addYTextLabel(markerpoint, " " + Tools.formattedDuration(markerpoint));
				renderer.setYLabelsColor(0, Color.GRAY);
			}
			if (mrkr2 != null) {
				renderer.addYTextLabel(markerpoint, " " + Tools.formattedDuration(markerpoint));
				renderer.setYLabelsColor(0, Color.GRAY);
			}
		}

		renderer.setChartTitleTextSize(context.getResources().getDimensionPixelSize(R.dimen.ROcfg_appView_rx_tx_textSize));
		renderer.setChartTitle(strSwipe);
	}

	/**
	 * This rounds to two decimals with half-even ties. Example: 0.125 gives 12.5, which rint makes
	 * 12, so the result is 0.12.
	 */
	public static double roundScale2(double d) {
		return Math.rint(d * 100) / 100;
	}
}
