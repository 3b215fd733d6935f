/*
 * Stand-in for org.achartengine.GraphicalView (AChartEngine <= 1.1.0). That library is not served by
 * any registry here, so this view draws a combined XY chart (line and bar series) itself from the
 * dataset and renderer that ChartFactory hands it.
 */
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.view.View;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

import java.util.Arrays;
import java.util.Map;

/**
 * Maps the x and y ranges onto the area inside the margins and draws each series there, in
 * dataset order, then the margins, the axes, the text labels and the title.
 */
public class GraphicalView extends View {
	static final String LINE = "Line";
	static final String BAR = "Bar";

	private final XYMultipleSeriesDataset mDataset;
	private final XYMultipleSeriesRenderer mRenderer;
	private final String[] mTypes;
	private final Paint mPaint = new Paint();

	private float mLeft, mTop, mRight, mBottom;
	private double mXMin, mXMax, mYMin, mYMax;

	/**
	 * Package-private, so views come only from ChartFactory; AChartEngine's GraphicalView has a
	 * public constructor taking an AbstractChart.
	 */
	GraphicalView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer, String[] types) {
		super(context);
		mDataset = dataset;
		mRenderer = renderer;
		mTypes = types;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int[] margins = mRenderer.getMargins();
		int width = getWidth();
		int height = getHeight();
		mTop = margins[0];
		mLeft = margins[1];
		mBottom = height - margins[2];
		mRight = width - margins[3];
		if (mRight <= mLeft || mBottom <= mTop)
			return;
		setRanges();
		mPaint.setAntiAlias(mRenderer.isAntialiasing());

		canvas.save();
		canvas.clipRect(mLeft, mTop, mRight, mBottom);
		float barSlot = getBarSlot();
		for (int i = 0; i < mDataset.getSeriesCount(); i++) {
			if (BAR.equals(mTypes[i]))
				drawBars(canvas, mDataset.getSeriesAt(i), mRenderer.getSeriesRendererAt(i), barSlot);
			else
				drawLine(canvas, mDataset.getSeriesAt(i), mRenderer.getSeriesRendererAt(i));
		}
		canvas.restore();

		mPaint.setShader(null);
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(mRenderer.getMarginsColor());
		canvas.drawRect(0, 0, width, mTop, mPaint);
		canvas.drawRect(0, mBottom, width, height, mPaint);
		canvas.drawRect(0, mTop, mLeft, mBottom, mPaint);
		canvas.drawRect(mRight, mTop, width, mBottom, mPaint);

		if (mRenderer.isShowAxes()) {
			mPaint.setStrokeWidth(0);
			mPaint.setColor(mRenderer.getAxesColor());
			canvas.drawLine(mLeft, mBottom, mRight, mBottom, mPaint);
			canvas.drawLine(mLeft, mTop, mLeft, mBottom, mPaint);
		}

		if (mRenderer.isShowLabels())
			drawLabels(canvas, width, height);
	}

	/**
	 * Axis bounds the renderer leaves unset (NaN) come from the data; an empty range is widened to
	 * one unit.
	 */
	private void setRanges() {
		double xMin = Double.NaN, xMax = Double.NaN, yMin = Double.NaN, yMax = Double.NaN;
		for (int i = 0; i < mDataset.getSeriesCount(); i++) {
			XYSeries series = mDataset.getSeriesAt(i);
			for (int k = 0; k < series.getItemCount(); k++) {
				double x = series.getX(k);
				double y = series.getY(k);
				xMin = Double.isNaN(xMin) ? x : Math.min(xMin, x);
				xMax = Double.isNaN(xMax) ? x : Math.max(xMax, x);
				yMin = Double.isNaN(yMin) ? y : Math.min(yMin, y);
				yMax = Double.isNaN(yMax) ? y : Math.max(yMax, y);
			}
		}
		mXMin = pick(mRenderer.getXAxisMin(), xMin, 0);
		mXMax = pick(mRenderer.getXAxisMax(), xMax, mXMin + 1);
		mYMin = pick(mRenderer.getYAxisMin(), yMin, 0);
		mYMax = pick(mRenderer.getYAxisMax(), yMax, mYMin + 1);
		if (mXMax <= mXMin)
			mXMax = mXMin + 1;
		if (mYMax <= mYMin)
			mYMax = mYMin + 1;
	}

	private static double pick(double set, double fromData, double fallback) {
		return !Double.isNaN(set) ? set : !Double.isNaN(fromData) ? fromData : fallback;
	}

	private float toX(double x) {
		return (float) (mLeft + (x - mXMin) * (mRight - mLeft) / (mXMax - mXMin));
	}

	private float toY(double y) {
		return (float) (mBottom - (y - mYMin) * (mBottom - mTop) / (mYMax - mYMin));
	}

	/** Pixel row of y = 0, or of the nearer bound when 0 lies outside the y range. */
	private float baseY() {
		return toY(Math.max(mYMin, Math.min(0, mYMax)));
	}

	/**
	 * Width a bar may take: the smallest gap between the x values of all bar series, or one x unit
	 * when there is no gap (e.g. each bar series holds one point).
	 */
	private float getBarSlot() {
		int count = 0;
		for (int i = 0; i < mDataset.getSeriesCount(); i++) {
			if (BAR.equals(mTypes[i]))
				count += mDataset.getSeriesAt(i).getItemCount();
		}
		double[] xs = new double[count];
		count = 0;
		for (int i = 0; i < mDataset.getSeriesCount(); i++) {
			if (BAR.equals(mTypes[i])) {
				XYSeries series = mDataset.getSeriesAt(i);
				for (int k = 0; k < series.getItemCount(); k++)
					xs[count++] = series.getX(k);
			}
		}
		Arrays.sort(xs);
		double gap = 1;
		boolean found = false;
		for (int k = 1; k < xs.length; k++) {
			double d = xs[k] - xs[k - 1];
			if (d > 0 && (!found || d < gap)) {
				gap = d;
				found = true;
			}
		}
		return toX(mXMin + gap) - mLeft;
	}

	private void drawLine(Canvas canvas, XYSeries series, SimpleSeriesRenderer renderer) {
		int count = series.getItemCount();
		if (count == 0)
			return;
		Path path = new Path();
		path.moveTo(toX(series.getX(0)), toY(series.getY(0)));
		for (int k = 1; k < count; k++)
			path.lineTo(toX(series.getX(k)), toY(series.getY(k)));

		float lineWidth = 1;
		mPaint.setShader(null);
		if (renderer instanceof XYSeriesRenderer) {
			XYSeriesRenderer xyRenderer = (XYSeriesRenderer) renderer;
			lineWidth = xyRenderer.getLineWidth();
			if (xyRenderer.isFillBelowLine() && count > 1) {
				Path fill = new Path(path);
				fill.lineTo(toX(series.getX(count - 1)), baseY());
				fill.lineTo(toX(series.getX(0)), baseY());
				fill.close();
				mPaint.setStyle(Paint.Style.FILL);
				mPaint.setColor(xyRenderer.getFillBelowLineColor());
				canvas.drawPath(fill, mPaint);
			}
		}
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(lineWidth);
		mPaint.setColor(renderer.getColor());
		canvas.drawPath(path, mPaint);
	}

	/**
	 * One bar per point, centred on x, from y = 0 to the value. A gradient runs in data y from the
	 * start value's colour to the stop value's colour.
	 */
	private void drawBars(Canvas canvas, XYSeries series, SimpleSeriesRenderer renderer, float slot) {
		float halfWidth = (float) (slot / (1 + mRenderer.getBarSpacing()) / 2);
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setShader(null);
		mPaint.setColor(renderer.getColor());
		if (renderer.isGradientEnabled()) {
			float startY = toY(renderer.getGradientStartValue());
			float stopY = toY(renderer.getGradientStopValue());
			mPaint.setColor(renderer.getGradientStartColor());
			if (startY != stopY)
				mPaint.setShader(new LinearGradient(0, startY, 0, stopY, renderer.getGradientStartColor(),
						renderer.getGradientStopColor(), Shader.TileMode.CLAMP));
		}
		float base = baseY();
		for (int k = 0; k < series.getItemCount(); k++) {
			float x = toX(series.getX(k));
			float y = toY(series.getY(k));
			canvas.drawRect(x - halfWidth, Math.min(y, base), x + halfWidth, Math.max(y, base), mPaint);
		}
		mPaint.setShader(null);
	}

	/**
	 * Y texts start at the left edge of the plot at their y, x texts sit under the plot (kept
	 * inside the view) at their x; texts outside the axis range are skipped. The title is centred
	 * on top.
	 */
	private void drawLabels(Canvas canvas, int width, int height) {
		mPaint.setShader(null);
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setTextSize(mRenderer.getLabelsTextSize());

		mPaint.setColor(mRenderer.getYLabelsColor());
		mPaint.setTextAlign(mRenderer.getYLabelsAlign());
		for (Map.Entry<Double, String> label : mRenderer.getYTextLabels().entrySet()) {
			double y = label.getKey();
			if (y >= mYMin && y <= mYMax)
				canvas.drawText(label.getValue(), mLeft, toY(y) + mPaint.getTextSize() / 3, mPaint);
		}

		mPaint.setColor(mRenderer.getXLabelsColor());
		mPaint.setTextAlign(mRenderer.getXLabelsAlign());
		float xLabelsY = Math.min(mBottom + mPaint.getTextSize() * 4 / 3, height - mPaint.descent());
		for (Map.Entry<Double, String> label : mRenderer.getXTextLabels().entrySet()) {
			double x = label.getKey();
			if (x >= mXMin && x <= mXMax)
				canvas.drawText(label.getValue(), toX(x), xLabelsY, mPaint);
		}

		String title = mRenderer.getChartTitle();
		if (title != null && title.length() > 0) {
			mPaint.setColor(mRenderer.getLabelsColor());
			mPaint.setTextAlign(Paint.Align.CENTER);
			mPaint.setTextSize(mRenderer.getChartTitleTextSize());
			canvas.drawText(title, width / 2f, mPaint.getTextSize(), mPaint);
		}
	}
}
