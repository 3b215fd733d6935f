/*
 * Places its children side by side, each as wide as the switcher, and shows one at a time by
 * scrolling its own content horizontally. onInterceptTouchEvent takes a gesture away from the
 * chart once it moves past the touch slop. onTouchEvent then drags the content and, on release,
 * picks a target screen from the fling speed or the position. snapToScreen starts a Scroller
 * animation that computeScroll advances frame by frame. When the animation ends, mCurrentScreen,
 * mChartView and the listener are updated, with mNextScreen carrying the target from the start of
 * the snap to its end.
 */
package com.tm.gui;

import org.achartengine.GraphicalView;

import android.content.Context;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * Horizontal pager for the usage charts. Each child is one screen of the switcher's width; a
 * swipe moves to the neighbouring screen and the switcher snaps to it. It opens on screen 0.
 */
public class RealViewSwitcher extends ViewGroup {

	/**
	 * Told the index of the screen the switcher has come to rest on after a snap.
	 */
	public static interface OnScreenSwitchListener {
		void onScreenSwitched(int screen);
	}

	/**
	 * In pixels per second, because computeCurrentVelocity(1000) below reports velocity in that
	 * unit.
	 */
	private static final int SNAP_VELOCITY = 1000;
	/**
	 * Value of mNextScreen while no snap is pending. computeScroll finishes a switch only when
	 * mNextScreen differs from it.
	 */
	private static final int INVALID_SCREEN = -1;

	private static final int TOUCH_STATE_REST = 0;
	/**
	 * SCROLLING means this view owns the current gesture and the chart gets no more events from
	 * it.
	 */
	private static final int TOUCH_STATE_SCROLLING = 1;

	/**
	 * The chart on the screen shown; it follows the screen after each snap.
	 */
	public GraphicalView mChartView;

	private Scroller mScroller;
	private VelocityTracker mVelocityTracker;

	private int mTouchState = TOUCH_STATE_REST;
	/**
	 * Smallest sideways move, in pixels, that counts as a swipe rather than a touch on the chart.
	 */
	private int mTouchSlop;
	/**
	 * X of the previous event; each move scrolls by the difference from it.
	 */
	private float mLastMotionX;

	/**
	 * Changes only when a snap finishes, so during a drag it still names the screen the drag
	 * started on.
	 */
	private int mCurrentScreen;
	private int mNextScreen = INVALID_SCREEN;

	private OnScreenSwitchListener mOnScreenSwitchListener;

	public RealViewSwitcher(Context context, GraphicalView chartView) {
		super(context);
		mChartView = chartView;
		mScroller = new Scroller(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setOnScreenSwitchListener(OnScreenSwitchListener onScreenSwitchListener) {
		mOnScreenSwitchListener = onScreenSwitchListener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Every screen gets the whole width the parent offers; the height is the tallest child's.
		final int width = MeasureSpec.getSize(widthMeasureSpec);
		// EXACTLY forces every child to one screen width, whatever its own layout params ask for.
		final int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		int height = 0;

		final int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			child.measure(childWidthSpec, heightMeasureSpec);
			height = Math.max(height, child.getMeasuredHeight());
		}
		// resolveSize respects an exact or at-most height given by the parent.
		setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// The screens lie side by side.
		int childLeft = 0;

		final int count = getChildCount();
		for (int i = 0; i < count; i++) {
			final View child = getChildAt(i);
			// A GONE child takes no horizontal slot.
			if (child.getVisibility() != View.GONE) {
				final int childWidth = child.getMeasuredWidth();
				child.layout(childLeft, 0, childLeft + childWidth, child.getMeasuredHeight());
				childLeft += childWidth;
			}
		}
		// A new size keeps the current screen in view.
		if (changed && mScroller.isFinished()) {
			// Example: on screen 2 with a new width of 480, the content scrolls to x 960. This is
			// skipped while a snap is animating, because the snap has its own target.
			scrollTo(mCurrentScreen * (r - l), 0);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Takes the gesture from the chart once it moves sideways further than the touch slop.
		final int action = ev.getAction();
		// Once this view is scrolling, every further move goes straight to onTouchEvent without
		// checking the slop again.
		if ((action == MotionEvent.ACTION_MOVE) && (mTouchState != TOUCH_STATE_REST)) {
			return true;
		}

		final float x = ev.getX();

		switch (action) {
		case MotionEvent.ACTION_MOVE:
			if (Math.abs(x - mLastMotionX) > mTouchSlop) {
				mTouchState = TOUCH_STATE_SCROLLING;
			}
			break;

		case MotionEvent.ACTION_DOWN:
			mLastMotionX = x;
			// A touch during a running snap is taken at once, so onTouchEvent can stop the
			// animation.
			mTouchState = mScroller.isFinished() ? TOUCH_STATE_REST : TOUCH_STATE_SCROLLING;
			break;

		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			mTouchState = TOUCH_STATE_REST;
			break;
		}

		// Returning true sends the rest of the gesture to onTouchEvent; the child receives a
		// CANCEL.
		return mTouchState != TOUCH_STATE_REST;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Created on demand for each gesture and recycled at UP or CANCEL.
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(ev);

		final float x = ev.getX();

		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// A touch during a snap stops it where it is.
			if (!mScroller.isFinished()) {
				mScroller.abortAnimation();
			}
			mLastMotionX = x;
			break;

		case MotionEvent.ACTION_MOVE:
			// The delta is positive when the finger moves left, which scrolls toward the next
			// screen.
			final int deltaX = (int) (mLastMotionX - x);
			mLastMotionX = x;
			// Dragging stops at the first and the last screen.
			final int maxScrollX = (getChildCount() - 1) * getWidth();
			// Example: 3 screens of width 480 allow 0..960, so a drag past either end stops at the
			// edge.
			final int newScrollX = Math.max(0, Math.min(maxScrollX, getScrollX() + deltaX));
			scrollTo(newScrollX, 0);
			break;

		case MotionEvent.ACTION_UP:
			mVelocityTracker.computeCurrentVelocity(1000);
			// A positive velocity means the finger moved right, toward the previous screen.
			final int velocityX = (int) mVelocityTracker.getXVelocity();

			// A fast fling goes one screen on; a slow drag snaps to the nearest screen.
			if ((velocityX > SNAP_VELOCITY) && (mCurrentScreen > 0)) {
				snapToScreen(mCurrentScreen - 1);
			} else if ((velocityX < -SNAP_VELOCITY) && (mCurrentScreen < getChildCount() - 1)) {
				snapToScreen(mCurrentScreen + 1);
			} else {
				snapToDestination();
			}

			mVelocityTracker.recycle();
			mVelocityTracker = null;
			mTouchState = TOUCH_STATE_REST;
			break;

		case MotionEvent.ACTION_CANCEL:
			// A cancelled gesture settles on the nearest screen instead of stopping between two.
			snapToDestination();
			if (mVelocityTracker != null) {
				mVelocityTracker.recycle();
				mVelocityTracker = null;
			}
			mTouchState = TOUCH_STATE_REST;
			break;
		}

		return true;
	}

	private void snapToDestination() {
		final int screenWidth = getWidth();
		// Adding half a width rounds to the nearest screen. With width 480, scrollX 700 gives (700
		// + 240) / 480 = 1, and scrollX 740 gives 980 / 480 = 2.
		snapToScreen((getScrollX() + (screenWidth / 2)) / screenWidth);
	}

	private void snapToScreen(int whichScreen) {
		// Clamped so that callers may pass -1 or the child count.
		whichScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
		mNextScreen = whichScreen;

		final int newX = whichScreen * getWidth();
		final int delta = newX - getScrollX();
		// The duration is twice the distance in milliseconds: 480 px takes 960 ms, and a zero
		// delta gives zero duration.
		mScroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta) * 2);
		// The redraw calls computeScroll, which drives the animation.
		invalidate();
	}

	@Override
	public void computeScroll() {
		// computeScrollOffset stays true while the animation runs. Each frame scrolls and requests
		// the next frame.
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			postInvalidate();
		} else if (mNextScreen != INVALID_SCREEN) {
			// The snap has ended: the screen it reached becomes the current one.
			mCurrentScreen = mNextScreen;
			mNextScreen = INVALID_SCREEN;
			// Every child is expected to be a GraphicalView; any other child throws
			// ClassCastException here.
			mChartView = (GraphicalView) getChildAt(mCurrentScreen);

			if (mOnScreenSwitchListener != null) {
				mOnScreenSwitchListener.onScreenSwitched(mCurrentScreen);
			}
		}
	}
}
