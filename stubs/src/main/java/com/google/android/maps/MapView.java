/*
 * Stand-in for com.google.android.maps.MapView (Google Maps API v1). That add-on library is not
 * served by any registry here, so this view gives just what the TM app calls. It has no map tiles
 * (no map servers here): it paints a plain ground, then its overlays, then its child views.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * A map in Web-Mercator pixels (the world is 256 * 2^zoom px wide) around a centre point. Child
 * views added with MapView.LayoutParams sit at the pixel of their GeoPoint.
 */
public class MapView extends ViewGroup {
	private static final int MAX_ZOOM_LEVEL = 21;
	private static final int STREET_GROUND = Color.rgb(0xEA, 0xE6, 0xDC);
	private static final int SATELLITE_GROUND = Color.rgb(0x33, 0x40, 0x2F);

	private final List<Overlay> mOverlays = new ArrayList<Overlay>();
	private final MapController mController = new MapController(this);
	private final Paint mGround = new Paint();
	private GeoPoint mCenter = new GeoPoint(0, 0);
	private int mZoom = 1;
	private boolean mSatellite = false;

	private final Projection mProjection = new Projection() {
		public Point toPixels(GeoPoint in, Point out) {
			if (out == null)
				out = new Point();
			out.x = (int) Math.round(worldX(in.getLongitudeE6()) - worldX(mCenter.getLongitudeE6()) + getWidth() / 2.0);
			out.y = (int) Math.round(worldY(in.getLatitudeE6()) - worldY(mCenter.getLatitudeE6()) + getHeight() / 2.0);
			return out;
		}

		public GeoPoint fromPixels(int x, int y) {
			double wx = worldX(mCenter.getLongitudeE6()) + x - getWidth() / 2.0;
			double wy = worldY(mCenter.getLatitudeE6()) + y - getHeight() / 2.0;
			double lon = (wx / worldSize() - 0.5) * 360;
			double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy / worldSize()))));
			return new GeoPoint((int) Math.round(lat * 1E6), (int) Math.round(lon * 1E6));
		}
	};

	/** The key was for the map servers, which this stand-in does not use. */
	public MapView(Context context, String apiKey) {
		super(context);
	}

	public MapController getController() {
		return mController;
	}

	/** The live list: overlays added here are drawn, in list order. */
	public List<Overlay> getOverlays() {
		return mOverlays;
	}

	public Projection getProjection() {
		return mProjection;
	}

	public int getMaxZoomLevel() {
		// Fixed at 21 here; the real MapView's maximum depended on the map data at the current
		// centre.
		return MAX_ZOOM_LEVEL;
	}

	public boolean isSatellite() {
		return mSatellite;
	}

	public void setSatellite(boolean on) {
		mSatellite = on;
		invalidate();
	}

	/** No traffic data is at hand, so there is no traffic layer to show. */
	public void setTraffic(boolean on) {
	}

	/** This stand-in has no zoom buttons; MapController.setZoom zooms. */
	public void setBuiltInZoomControls(boolean on) {
	}

	int setZoom(int zoomLevel) {
		mZoom = Math.max(1, Math.min(MAX_ZOOM_LEVEL, zoomLevel));
		requestLayout();
		invalidate();
		return mZoom;
	}

	void setCenter(GeoPoint point) {
		mCenter = point;
		requestLayout();
		invalidate();
	}

	private double worldSize() {
		return 256.0 * (1 << mZoom);
	}

	private double worldX(int longitudeE6) {
		return (longitudeE6 / 1E6 / 360 + 0.5) * worldSize();
	}

	private double worldY(int latitudeE6) {
		double lat = Math.max(-85.05112878, Math.min(85.05112878, latitudeE6 / 1E6));
		double sin = Math.sin(Math.toRadians(lat));
		return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		measureChildren(widthMeasureSpec, heightMeasureSpec);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	/**
	 * A child with MapView.LayoutParams goes to its point's pixel plus (x, y), aligned there by
	 * alignment (Gravity bits: CENTER centres it on that pixel); any other child fills the view.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		Point anchor = new Point();
		Rect bounds = new Rect();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE)
				continue;
			if (child.getLayoutParams() instanceof LayoutParams) {
				LayoutParams lp = (LayoutParams) child.getLayoutParams();
				if (lp.point != null)
					mProjection.toPixels(lp.point, anchor);
				else
					anchor.set(0, 0);
				anchor.offset(lp.x, lp.y);
				Gravity.apply(lp.alignment, child.getMeasuredWidth(), child.getMeasuredHeight(),
						new Rect(anchor.x, anchor.y, anchor.x, anchor.y), bounds);
			} else {
				bounds.set(0, 0, r - l, b - t);
			}
			child.layout(bounds.left, bounds.top, bounds.right, bounds.bottom);
		}
	}

	/** Ground, then all overlays with shadow true, then all with shadow false, then the children. */
	@Override
	protected void dispatchDraw(Canvas canvas) {
		// In satellite mode only the ground colour changes here; the real view showed imagery.
		mGround.setColor(mSatellite ? SATELLITE_GROUND : STREET_GROUND);
		canvas.drawRect(0, 0, getWidth(), getHeight(), mGround);
		long when = getDrawingTime();
		for (int i = 0; i < mOverlays.size(); i++)
			mOverlays.get(i).draw(canvas, this, true, when);
		for (int i = 0; i < mOverlays.size(); i++)
			mOverlays.get(i).draw(canvas, this, false, when);
		super.dispatchDraw(canvas);
	}

	/** Overlays get the touch first, the top one first; the first that returns true keeps it. */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		for (int i = mOverlays.size() - 1; i >= 0; i--) {
			if (mOverlays.get(i).onTouchEvent(event, this))
				return true;
		}
		// Dragging does not pan the map here, unlike the real MapView; only MapController moves
		// the centre.
		return super.onTouchEvent(event);
	}

	/**
	 * Places a child at a map position: at the pixel of point, moved by (x, y) px, aligned by
	 * alignment.
	 */
	public static class LayoutParams extends ViewGroup.LayoutParams {
		/**
		 * Only CENTER is given here; the real class also had other alignment constants.
		 */
		public static final int CENTER = Gravity.CENTER;

		public GeoPoint point;
		public int x;
		public int y;
		public int alignment;

		public LayoutParams(int width, int height, GeoPoint point, int x, int y, int alignment) {
			super(width, height);
			this.point = point;
			this.x = x;
			this.y = y;
			this.alignment = alignment;
		}
	}
}
