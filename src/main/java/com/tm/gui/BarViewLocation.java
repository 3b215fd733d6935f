/*
 * Sizes a plain view to a percentage of its offered width, and keeps the offered height. The
 * percentage comes from UsageLocation's getScaling, keyed by the Integer stored in the view's tag.
 * The container attribute is read and stored but plays no part in measuring.
 */
package com.tm.gui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

import com.tm.usage.UsageLocation;
import com.tm.view.R;

/**
 * Helper Class to resize location-quota-depending Views
 */
public class BarViewLocation extends View {
private String mcontainer;

public void setContainer (String _container) {
mcontainer = _container;
}

public String getContainer () {
return mcontainer;
}

public BarViewLocation(Context context) {
super(context);
}

public BarViewLocation(Context context, AttributeSet attrs) {
super(context, attrs);
TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.BarView);
CharSequence container = arr.getString(0);
if (container != null) {
mcontainer = container.toString();
}
arr.recycle();
}

public BarViewLocation(Context context, AttributeSet attrs, int defStyle) {
super(context, attrs, defStyle);
TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.BarView);
CharSequence container = arr.getString(0);
if (container != null) {
mcontainer = container.toString();
}
arr.recycle();
}

//Scale the measured width
@Override
protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
super.onMeasure(widthMeasureSpec, heightMeasureSpec);
// The key is the tag, not the view id. The tag must hold an Integer before the first measure pass.
int nscale = UsageLocation.getScaling(( Integer ) getTag()); //get scale for UsageLocation by this view's tag
if (nscale>-1) {
int width = MeasureSpec.getSize(widthMeasureSpec);
int height = MeasureSpec.getSize(heightMeasureSpec);
// An offered width of 400 at scale 25 gives 400 * 25 / 100 = 100. A negative scale leaves the size
// from super.onMeasure in place.
setMeasuredDimension(width * nscale / 100, height);
}
}
}
