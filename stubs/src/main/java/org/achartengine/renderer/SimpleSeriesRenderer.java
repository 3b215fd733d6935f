/*
 * Stand-in for org.achartengine.renderer.SimpleSeriesRenderer (AChartEngine <= 1.1.0). That library
 * is not served by any registry here, so this class gives just what the TM app calls and what
 * GraphicalView reads.
 */
package org.achartengine.renderer;

import android.graphics.Color;

import java.io.Serializable;

/**
 * Colour of one series. With the gradient on, a bar runs from the start colour at the start value
 * to the stop colour at the stop value (values in data y).
 */
public class SimpleSeriesRenderer implements Serializable {
	private int mColor = Color.BLUE;
	private boolean mGradientEnabled = false;
	private double mGradientStartValue;
	private int mGradientStartColor;
	private double mGradientStopValue;
	private int mGradientStopColor;

	public int getColor() {
		return mColor;
	}

	public void setColor(int color) {
		mColor = color;
	}

	public boolean isGradientEnabled() {
		return mGradientEnabled;
	}

	public void setGradientEnabled(boolean enabled) {
		mGradientEnabled = enabled;
	}

	public double getGradientStartValue() {
		return mGradientStartValue;
	}

	public int getGradientStartColor() {
		return mGradientStartColor;
	}

	public void setGradientStart(double start, int color) {
		mGradientStartValue = start;
		mGradientStartColor = color;
	}

	public double getGradientStopValue() {
		return mGradientStopValue;
	}

	public int getGradientStopColor() {
		return mGradientStopColor;
	}

	public void setGradientStop(double stop, int color) {
		mGradientStopValue = stop;
		mGradientStopColor = color;
	}
}
