/*
 * Stand-in for org.achartengine.model.XYSeries (AChartEngine <= 1.1.0). That library is not served
 * by any registry here, so this class gives just what the TM app calls and what GraphicalView reads.
 */
package org.achartengine.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A named series of (x, y) points, kept in the order they were added.
 */
public class XYSeries implements Serializable {
	private final String mTitle;
	private final List<Double> mX = new ArrayList<Double>();
	private final List<Double> mY = new ArrayList<Double>();

	public XYSeries(String title) {
		mTitle = title;
	}

	/**
	 * Appends in call order; AChartEngine's XYSeries keeps its points sorted by x instead.
	 */
	public synchronized void add(double x, double y) {
		mX.add(x);
		mY.add(y);
	}

	public synchronized int getItemCount() {
		return mX.size();
	}

	public synchronized double getX(int index) {
		return mX.get(index);
	}

	public synchronized double getY(int index) {
		return mY.get(index);
	}
}
