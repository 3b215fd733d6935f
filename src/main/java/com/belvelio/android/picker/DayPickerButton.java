package com.belvelio.android.picker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ImageButton;

import com.tm.view.R;

/**
 * The up or down button of a {@link DayPicker}. Releasing it stops the repeated
 * stepping that a long press on it started.
 */
public class DayPickerButton extends ImageButton {

    private DayPicker mNumberPicker;

    public DayPickerButton(Context context) {
        super(context);
    }

    public DayPickerButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DayPickerButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setNumberPicker(DayPicker picker) {
        mNumberPicker = picker;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        cancelLongpressIfRequired(event);
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onTrackballEvent(MotionEvent event) {
        cancelLongpressIfRequired(event);
        return super.onTrackballEvent(event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER) || (keyCode == KeyEvent.KEYCODE_ENTER)) {
            cancelLongpress();
        }
        return super.onKeyUp(keyCode, event);
    }

    private void cancelLongpressIfRequired(MotionEvent event) {
        if ((event.getAction() == MotionEvent.ACTION_CANCEL) || (event.getAction() == MotionEvent.ACTION_UP)) {
            cancelLongpress();
        }
    }

    private void cancelLongpress() {
        // The id tells which of the picker's repeats this button started.
        if (R.id.uincrement == getId()) {
            mNumberPicker.cancelIncrement();
        } else if (R.id.udecrement == getId()) {
            mNumberPicker.cancelDecrement();
        }
    }
}
