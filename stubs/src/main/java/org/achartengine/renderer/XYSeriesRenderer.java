/*
 * Stand-in for org.achartengine.renderer.XYSeriesRenderer (AChartEngine <= 1.1.0). That library is
 * not served by any registry here, so this class gives just what the TM app calls and what
 * GraphicalView reads.
 */
package org.achartengine.renderer;

import android.graphics.Color;

/**
 * Line settings of one series: width, and an optional filled area below the line.
 */
public class XYSeriesRenderer extends SimpleSeriesRenderer {
	private float mLineWidth = 1;
	private boolean mFillBelowLine = false;
	private int mFillBelowLineColor = Color.argb(125, 0, 0, 200);

	public float getLineWidth() {
		return mLineWidth;
	}

	public void setLineWidth(float lineWidth) {
		mLineWidth = lineWidth;
	}

	public boolean isFillBelowLine() {
		return mFillBelowLine;
	}

	public void setFillBelowLine(boolean fill) {
		mFillBelowLine = fill;
	}

	public int getFillBelowLineColor() {
		return mFillBelowLineColor;
	}

	public void setFillBelowLineColor(int color) {
		mFillBelowLineColor = color;
	}
}
