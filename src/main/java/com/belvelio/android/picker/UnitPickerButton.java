/*
 * Up or down button tied to a UnitPicker. When a press ends, cancelLongpress uses the view id to
 * stop the picker's repeating step. setNumberPicker must be called before the first release,
 * because mNumberPicker is used without a null check.
 */
package com.belvelio.android.picker;

import android.content.Context;
import android.util.AttributeSet;

import com.tm.view.R;

/**
 * The up or down button of a {@link UnitPicker}.
 */
public class UnitPickerButton extends PickerButton {

    private UnitPicker mNumberPicker;

    public UnitPickerButton(Context context) {
        super(context);
    }

    public UnitPickerButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UnitPickerButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setNumberPicker(UnitPicker picker) {
        mNumberPicker = picker;
    }

    @Override
    void cancelLongpress() {
        // Shares the uincrement and udecrement ids with DayPickerButton. Any other id does
        // nothing.
        if (R.id.uincrement == getId()) {
            mNumberPicker.cancelIncrement();
        } else if (R.id.udecrement == getId()) {
            mNumberPicker.cancelDecrement();
        }
    }
}
