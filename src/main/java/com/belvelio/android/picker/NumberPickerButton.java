/*
 * Up or down button tied to a NumberPicker. When a press ends, cancelLongpress uses the view id to
 * stop the matching repeat in the picker. setNumberPicker must be called before the first release,
 * because mNumberPicker is used without a null check.
 */
package com.belvelio.android.picker;

import android.content.Context;
import android.util.AttributeSet;

import com.tm.view.R;

/**
 * The up or down button of a {@link NumberPicker}.
 */
public class NumberPickerButton extends PickerButton {

    private NumberPicker mNumberPicker;

    public NumberPickerButton(Context context) {
        super(context);
    }

    public NumberPickerButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NumberPickerButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setNumberPicker(NumberPicker picker) {
        mNumberPicker = picker;
    }

    @Override
    void cancelLongpress() {
        // Only the increment and decrement ids map to a cancel call; a button with any other id is
        // ignored.
        if (R.id.increment == getId()) {
            mNumberPicker.cancelIncrement();
        } else if (R.id.decrement == getId()) {
            mNumberPicker.cancelDecrement();
        }
    }
}
