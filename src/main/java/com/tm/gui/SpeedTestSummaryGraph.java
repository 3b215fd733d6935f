package com.tm.gui;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

import org.achartengine.ChartFactory;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

/**
 * This class creates Customized Bar View
 */
public class SpeedTestSummaryGraph {

	private static long nyscalemax;

	private static XYMultipleSeriesDataset dataset;
	private static SimpleSeriesRenderer ssr;
	private static XYMultipleSeriesRenderer renderer;
	private static XYSeries data1;
	private static XYSeries data2;
	private static String[] types;
	public static String strMeasure;
	public static String strColor;
	public static String strlabelright;
	public static String strlabelleft;

	/**
	 * This method returns Bar View with specified input values
	 * 
	 * @param context the context used to create the chart view
	 * @param previousMeasure the measured value
	 * @param averageDownloadAndReturn the average value to compare against
	 * @param ping true if the values are ping times (lower is better)
	 * @return the combined bar chart view
	 */
	public static View getBarView(Context context, int previousMeasure , int averageDownloadAndReturn ,boolean ping) {
		
		
		data1 = new XYSeries("MT Calls");
		data2 = new XYSeries("MO Calls");
		data1.add(1, previousMeasure);
		data2.add(2, averageDownloadAndReturn);
		// The Y axis tops out 20% above the taller bar so neither bar touches the top edge. For
		// example, 50 and 40 give 60. The cast to long drops any fraction, and two zeros give a
		// maximum of 0.
		nyscalemax = (long) (Math.max(previousMeasure,averageDownloadAndReturn) * 1.2);
		 // Both branches use the same thresholds against the average: at least 120% of it, below
		 // 80%, or in between. For an average of 100 that means 120 or more, under 80, or 80 to
		 // 119. For ping a higher value is worse, so the two outer colors are swapped relative to
		 // the throughput branch.
		 if (ping) {
				if (previousMeasure >= (averageDownloadAndReturn * 1.2)) {
					 strColor = "#cf1b1b";
				} else if (previousMeasure < (averageDownloadAndReturn * 0.8)) {
					strColor = "#62bd3e";
				} else {
					strColor = "#e8d635";
				}			
		}else{
			if (previousMeasure >= (averageDownloadAndReturn * 1.2)) {
				 strColor = "#62bd3e";
			} else if (previousMeasure < (averageDownloadAndReturn * 0.8)) {
				strColor = "#cf1b1b";
			} else {
				strColor = "#e8d635";
			}
		}
		
		
		
		// These steps must run in this order. configureRenderer reads renderer and nyscalemax, and
		// addSeriesRenderer reads dataset and strColor, all of which are set just above.
		dataset = getDataSets();
		renderer = new XYMultipleSeriesRenderer();

		configureRenderer();
		addSeriesRenderer(previousMeasure, averageDownloadAndReturn);

		return ChartFactory.getCombinedXYChartView(context, dataset, renderer, types);

	}

	
	
	/**
	 * get the data series
	 * 
	 * @return the dataset containing the available series
	 */
	private static XYMultipleSeriesDataset getDataSets() {

		XYMultipleSeriesDataset mDataset = new XYMultipleSeriesDataset();
		if (data1 != null) {
			mDataset.addSeries(data1);
		}
		if (data2 != null) {
			mDataset.addSeries(data2);
		}
		return mDataset;

	}

	/**
	 * Creates the renderer to associate to a view
	 **/

	public static void configureRenderer() {
		// Bars sit at x=1 and x=2, so a half unit either side frames both.
		renderer.setXAxisMin(0.5);
		renderer.setXAxisMax(2.5);
		renderer.setYAxisMin(0);
		renderer.setYAxisMax(nyscalemax);
		// The axes color.
		renderer.setAxesColor(Color.TRANSPARENT);
		renderer.setZoomEnabled(false, false);
		renderer.setPanEnabled(false, false);
		renderer.setClickEnabled(true);
		// The margins (top, left, bottom, right).
		renderer.setMargins(new int[] { 0, 0, 0, 0 });
		renderer.setMarginsColor(Color.TRANSPARENT);

		renderer.setShowGrid(false);
		renderer.setShowLegend(false);
		renderer.setXLabels(0);
		renderer.setYLabels(0);
		renderer.setShowAxes(false);
		renderer.setBarSpacing(0.0);
		renderer.setZoomButtonsVisible(false);
		renderer.setShowCustomTextGrid(false);
		renderer.setShowLabels(false);
		renderer.setTextTypeface("italic", 15);
	}

	/**
	 * Add the Renderers to the series to get the colors
	 * 
	 * @param previousMeasure gradient stop of the first renderer
	 * @param averageDownloadAndReturn gradient stop of the second renderer
	 */
	private static void addSeriesRenderer(int previousMeasure, int averageDownloadAndReturn) {
		// The combined chart needs exactly one chart type per series, so types is sized from the
		// dataset's series count.
		types = new String[dataset.getSeriesCount()];

			int i = 0;
			if (data2 != null) {
				ssr = new SimpleSeriesRenderer();
				ssr.setColor(Color.parseColor(strColor));
				// Each bar's gradient runs from its start color at value 0 to black at the given
				// value.
				ssr.setGradientEnabled(true);
				ssr.setGradientStart(0, Color.parseColor(strColor));
				ssr.setGradientStop(previousMeasure, Color.parseColor("#000000"));
				types[i] = "Bar";
				renderer.addSeriesRenderer(i, ssr);
				i++;
			}

			if (data1 != null) {
				ssr = new SimpleSeriesRenderer();
				ssr.setColor(Color.parseColor(strColor));
				ssr.setGradientEnabled(true);
				ssr.setGradientStart(0, Color.parseColor("#708090"));
				ssr.setGradientStop(averageDownloadAndReturn, Color.parseColor("#000000"));
				types[i] = "Bar";
				renderer.addSeriesRenderer(i, ssr);
				i++;
			}
	}
}
