/*
 * Stand-in for org.achartengine.ChartFactory (AChartEngine <= 1.1.0). That library is not served by
 * any registry here, so this class gives just the factory method the TM app calls.
 */
package org.achartengine;

import android.content.Context;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class ChartFactory {

	private ChartFactory() {
	}

	/**
	 * A chart that draws series i with renderer i as types[i] ("Line" or "Bar"). Throws
	 * IllegalArgumentException, as the library does, when an argument is null, when the counts of
	 * series, renderers and types differ, or for a type this stand-in does not draw.
	 */
	public static final GraphicalView getCombinedXYChartView(Context context, XYMultipleSeriesDataset dataset,
			XYMultipleSeriesRenderer renderer, String[] types) {
		if (dataset == null || renderer == null || dataset.getSeriesCount() != renderer.getSeriesRendererCount())
			throw new IllegalArgumentException("Dataset and renderer should be not null and should have the same number of series");
		if (types == null || dataset.getSeriesCount() != types.length)
			throw new IllegalArgumentException("Dataset, renderer and types should be not null and the datasets series count should be equal to the types length");
		for (String type : types) {
			// Only Line and Bar pass here; AChartEngine's combined chart also accepts other types,
			// such as Scatter and Cubic.
			if (!GraphicalView.LINE.equals(type) && !GraphicalView.BAR.equals(type))
				throw new IllegalArgumentException("Unknown chart type " + type);
		}
		return new GraphicalView(context, dataset, renderer, types);
	}
}
