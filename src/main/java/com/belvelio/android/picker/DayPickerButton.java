/*
 * Up or down button tied to a DayPicker. When a press or long press ends, PickerButton calls
 * cancelLongpress, which uses the button's view id to stop the picker's repeating step.
 * setNumberPicker must be called before the first release, because cancelLongpress uses
 * mNumberPicker without a null check.
 */
package com.belvelio.android.picker;

import android.content.Context;
import android.util.AttributeSet;

import com.tm.view.R;

/**
 * The up or down button of a {@link DayPicker}.
 */
public class DayPickerButton extends PickerButton {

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
    void cancelLongpress() {
        // Ids other than uincrement and udecrement do nothing, so a reused button with another id
        // never touches the picker.
        if (R.id.uincrement == getId()) {
            mNumberPicker.cancelIncrement();
        } else if (R.id.udecrement == getId()) {
            mNumberPicker.cancelDecrement();
        }
    }
}
