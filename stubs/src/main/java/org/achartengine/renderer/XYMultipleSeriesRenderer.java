/*
 * Stand-in for org.achartengine.renderer.XYMultipleSeriesRenderer (AChartEngine <= 1.1.0, where it
 * extends DefaultRenderer; here the two are one class). That library is not served by any registry
 * here, so this class gives just what the TM app calls and what GraphicalView reads.
 */
package org.achartengine.renderer;

import android.graphics.Color;
import android.graphics.Paint;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Look of a whole XY chart: axis ranges (NaN = take it from the data), margins, colours, text
 * labels and one renderer per series.
 */
public class XYMultipleSeriesRenderer implements Serializable {
	private final List<SimpleSeriesRenderer> mRenderers = new ArrayList<SimpleSeriesRenderer>();
	/**
	 * An unset bound is NaN in this stub, unlike AChartEngine, which marks it with
	 * MathHelper.NULL_VALUE, that is Double.MAX_VALUE.
	 */
	private double mXMin = Double.NaN;
	private double mXMax = Double.NaN;
	private double mYMin = Double.NaN;
	private double mYMax = Double.NaN;
	private int[] mMargins = new int[] { 20, 30, 10, 20 };
	private int mMarginsColor = Color.TRANSPARENT;
	private int mAxesColor = Color.LTGRAY;
	private int mLabelsColor = Color.LTGRAY;
	private int mXLabelsColor = Color.LTGRAY;
	private int mYLabelsColor = Color.LTGRAY;
	private float mLabelsTextSize = 10;
	private Paint.Align mXLabelsAlign = Paint.Align.CENTER;
	private Paint.Align mYLabelsAlign = Paint.Align.CENTER;
	private final Map<Double, String> mXTextLabels = new LinkedHashMap<Double, String>();
	private final Map<Double, String> mYTextLabels = new LinkedHashMap<Double, String>();
	private String mChartTitle = "";
	private float mChartTitleTextSize = 15;
	private boolean mShowAxes = true;
	private boolean mShowLabels = true;
	private boolean mAntialiasing = true;
	private double mBarSpacing = 0;

	/** Inserts at index, so renderer i belongs to series i. */
	public void addSeriesRenderer(int index, SimpleSeriesRenderer renderer) {
		mRenderers.add(index, renderer);
	}

	public int getSeriesRendererCount() {
		return mRenderers.size();
	}

	public SimpleSeriesRenderer getSeriesRendererAt(int index) {
		return mRenderers.get(index);
	}

	public double getXAxisMin() {
		return mXMin;
	}

	public void setXAxisMin(double min) {
		mXMin = min;
	}

	public double getXAxisMax() {
		return mXMax;
	}

	public void setXAxisMax(double max) {
		mXMax = max;
	}

	public double getYAxisMin() {
		return mYMin;
	}

	public void setYAxisMin(double min) {
		mYMin = min;
	}

	public double getYAxisMax() {
		return mYMax;
	}

	public void setYAxisMax(double max) {
		mYMax = max;
	}

	/** Top, left, bottom, right, in px. */
	public int[] getMargins() {
		return mMargins;
	}

	public void setMargins(int[] margins) {
		mMargins = margins;
	}

	public int getMarginsColor() {
		return mMarginsColor;
	}

	public void setMarginsColor(int color) {
		mMarginsColor = color;
	}

	public int getAxesColor() {
		return mAxesColor;
	}

	public void setAxesColor(int color) {
		mAxesColor = color;
	}

	/** Colour of the chart title. */
	public int getLabelsColor() {
		return mLabelsColor;
	}

	public void setLabelsColor(int color) {
		mLabelsColor = color;
	}

	public int getXLabelsColor() {
		return mXLabelsColor;
	}

	public void setXLabelsColor(int color) {
		mXLabelsColor = color;
	}

	/** This chart has one y scale, scale 0; colours for other scales are not kept. */
	public int getYLabelsColor() {
		return mYLabelsColor;
	}

	public void setYLabelsColor(int scale, int color) {
		if (scale == 0)
			mYLabelsColor = color;
	}

	public float getLabelsTextSize() {
		return mLabelsTextSize;
	}

	public void setLabelsTextSize(float size) {
		mLabelsTextSize = size;
	}

	public Paint.Align getXLabelsAlign() {
		return mXLabelsAlign;
	}

	public void setXLabelsAlign(Paint.Align align) {
		mXLabelsAlign = align;
	}

	public Paint.Align getYLabelsAlign() {
		return mYLabelsAlign;
	}

	public void setYLabelsAlign(Paint.Align align) {
		mYLabelsAlign = align;
	}

	/** One text per x value: a second text at the same x replaces the first. */
	public void addXTextLabel(double x, String text) {
		mXTextLabels.put(x, text);
	}

	public Map<Double, String> getXTextLabels() {
		return mXTextLabels;
	}

	/** One text per y value: a second text at the same y replaces the first. */
	public void addYTextLabel(double y, String text) {
		mYTextLabels.put(y, text);
	}

	public Map<Double, String> getYTextLabels() {
		return mYTextLabels;
	}

	public String getChartTitle() {
		return mChartTitle;
	}

	public void setChartTitle(String title) {
		mChartTitle = title;
	}

	public float getChartTitleTextSize() {
		return mChartTitleTextSize;
	}

	public void setChartTitleTextSize(float size) {
		mChartTitleTextSize = size;
	}

	public boolean isShowAxes() {
		return mShowAxes;
	}

	public void setShowAxes(boolean show) {
		mShowAxes = show;
	}

	/** False hides the text labels and the title. */
	public boolean isShowLabels() {
		return mShowLabels;
	}

	public void setShowLabels(boolean show) {
		mShowLabels = show;
	}

	public boolean isAntialiasing() {
		return mAntialiasing;
	}

	public void setAntialiasing(boolean antialiasing) {
		mAntialiasing = antialiasing;
	}

	/** Gap between bars, as a share of the bar width: 0.25 makes a bar 1/1.25 of its slot. */
	public double getBarSpacing() {
		return mBarSpacing;
	}

	public void setBarSpacing(double spacing) {
		mBarSpacing = spacing;
	}

	// The stand-in draws no numeric axis labels, grid, legend or zoom buttons and offers no zoom,
	// pan or click selection; every caller turns these off or never reads a result, so the
	// settings below are accepted and not used.

	public void setXLabels(int count) {
	}

	public void setYLabels(int count) {
	}

	public void setShowGrid(boolean show) {
	}

	public void setShowCustomTextGrid(boolean show) {
	}

	public void setShowLegend(boolean show) {
	}

	public void setZoomButtonsVisible(boolean visible) {
	}

	public void setZoomEnabled(boolean x, boolean y) {
	}

	public void setPanEnabled(boolean x, boolean y) {
	}

	public void setClickEnabled(boolean enabled) {
	}

	/** Only the labels would use it, and the one caller hides them. */
	public void setTextTypeface(String name, int style) {
	}
}
