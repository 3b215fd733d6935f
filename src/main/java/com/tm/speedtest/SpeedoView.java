/*
 * An ImageView that copies its own current width and height into static fields on every measure
 * pass, so other code can read the size without holding the view; with several instances, the last
 * one measured wins.
 */
package com.tm.speedtest;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class SpeedoView extends ImageView
{
	private static int widthMeasureSpec;
	private static int heightMeasureSpec;

	public SpeedoView(Context context)
	{
		super(context);
	}

	public SpeedoView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public SpeedoView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// getWidth and getHeight give the pixel size from the most recent layout pass, not the
		// measure specs passed in, so both values stay 0 until the view has been laid out once.
		SpeedoView.widthMeasureSpec = this.getWidth();
		SpeedoView.heightMeasureSpec = this.getHeight();
	}

	public static int getWidthMeasureSpec()
	{
		return widthMeasureSpec;
	}

	public static int getHeightMeasureSpec()
	{
		return heightMeasureSpec;
	}

}
