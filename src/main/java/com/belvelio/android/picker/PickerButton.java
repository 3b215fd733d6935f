/*
 * Base class for the picker step buttons. It watches touch, trackball and key events, and when a
 * press ends it calls cancelLongpress so the owning picker stops any repeat that a long press
 * started. Every event is still passed to ImageButton, so normal click and long-click handling is
 * unchanged. Subclasses only map their view id to the picker's cancel method.
 */
package com.belvelio.android.picker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ImageButton;

/**
 * The up or down button of a picker. Releasing it stops the repeated stepping that a long press on
 * it started.
 */
abstract class PickerButton extends ImageButton {

    PickerButton(Context context) {
        super(context);
    }

    PickerButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    PickerButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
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
        // Only these two keys press an ImageButton, so only their release ends a long press. Other
        // key releases pass straight through.
        if ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER) || (keyCode == KeyEvent.KEYCODE_ENTER)) {
            cancelLongpress();
        }
        return super.onKeyUp(keyCode, event);
    }

    private void cancelLongpressIfRequired(MotionEvent event) {
        // UP ends a normal press. CANCEL covers a gesture that a parent takes over; without it the
        // repeat would keep running.
        if ((event.getAction() == MotionEvent.ACTION_CANCEL) || (event.getAction() == MotionEvent.ACTION_UP)) {
            cancelLongpress();
        }
    }

    /**
     * Stops the picker's repeat that this button started; the id tells which one.
     */
    abstract void cancelLongpress();
}
