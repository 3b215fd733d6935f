/*
 * Stand-in for org.achartengine.model.XYMultipleSeriesDataset (AChartEngine <= 1.1.0). That library
 * is not served by any registry here, so this class gives just what the TM app calls and what
 * GraphicalView reads.
 */
package org.achartengine.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The series of one chart; series i is drawn with renderer i and chart type i.
 */
public class XYMultipleSeriesDataset implements Serializable {
	private final List<XYSeries> mSeries = new ArrayList<XYSeries>();

	public synchronized void addSeries(XYSeries series) {
		mSeries.add(series);
	}

	public synchronized int getSeriesCount() {
		return mSeries.size();
	}

	public synchronized XYSeries getSeriesAt(int index) {
		return mSeries.get(index);
	}
}
