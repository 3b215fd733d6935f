/*
 * Image view whose size comes from SpeedoView's measured size: a digit is 1/27 of that width and a
 * separator 1/96, and both are 1/13 of that height. Only the two-argument constructor sets the
 * type. Otherwise it stays -1 and the width is 0. With a width of 540, a digit gets 20 and a
 * separator 5, by integer division.
 */
package com.tm.speedtest;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class NumberView extends ImageView {
	private int type = -1;
	public static final int TYPE_NUMBER = 1;
	public static final int TYPE_SEPERATOR = 2;

	public NumberView(Context context) {
		super(context);
	}

	public NumberView(Context context, int _type) throws Exception {
		super(context);

		if (_type == TYPE_NUMBER)
			type = TYPE_NUMBER;
		else if (_type == TYPE_SEPERATOR)
			type = TYPE_SEPERATOR;
	}

	public NumberView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NumberView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int width = 0, height;
		if (type == TYPE_NUMBER)
			width = SpeedoView.getWidthMeasureSpec() / 27;
		else if (type == TYPE_SEPERATOR)
			width = SpeedoView.getWidthMeasureSpec() / 96;
		height = SpeedoView.getHeightMeasureSpec() / 13;

		setMeasuredDimension(width, height);
	}
}
