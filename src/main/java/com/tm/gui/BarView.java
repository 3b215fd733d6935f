/*
 * Sizes a plain view to a percentage of the width it is offered, for quota bars. The container
 * name comes from the layout attribute or setContainer, and it picks which activity's getScaling
 * supplies the percentage for this view's id. onMeasure then rescales only the width and keeps the
 * offered height.
 */
package com.tm.gui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

import com.tm.quality.QualityActivity;
import com.tm.usage.UsageActivity;
import com.tm.view.R;

/**
 * Helper Class to resize quota-depending Views
 */
public class BarView extends View {
private String mcontainer;

public void setContainer (String _container) {
mcontainer = _container;
}

public String getContainer () {
return mcontainer;
}

public BarView(Context context) {
super(context);
}

public BarView(Context context, AttributeSet attrs) {
super(context, attrs);
// Only the first attribute of the BarView styleable is read. If the attribute is missing, the
// container stays null.
TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.BarView);
CharSequence container = arr.getString(0);
if (container != null) {
mcontainer = container.toString();
}
arr.recycle();
}

public BarView(Context context, AttributeSet attrs, int defStyle) {
super(context, attrs, defStyle);
TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.BarView);
CharSequence container = arr.getString(0);
if (container != null) {
mcontainer = container.toString();
}
arr.recycle();
}

@Override
protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
super.onMeasure(widthMeasureSpec, heightMeasureSpec);
int nscale = 100;
if (mcontainer==null)
nscale = 100;
else {
// A null or unrecognised container keeps the default of 100, so the bar fills the whole offered
// width.
if (mcontainer.equals("QualityActivity"))
nscale = QualityActivity.getScaling(getId()); //get scale for QualityActivity of this view
else if (mcontainer.equals("UsageActivity"))
nscale = UsageActivity.getScaling(getId()); //get scale for UsageActivity of this view
}

//scale width by nscale percent
if (nscale>-1) {
int width = MeasureSpec.getSize(widthMeasureSpec);
int height = MeasureSpec.getSize(heightMeasureSpec);
// Integer arithmetic truncates, so an offered width of 333 at 50 percent gives 333 * 50 / 100 =
// 166. The spec mode is ignored. A negative scale skips this call and keeps the size from
// super.onMeasure.
setMeasuredDimension(width * nscale / 100, height);
}
}
}
