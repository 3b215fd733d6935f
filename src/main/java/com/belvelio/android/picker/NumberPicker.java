/*
 * Inflates a layout with two step buttons and a numeric text field, and keeps the chosen value in
 * mCurrent, which wraps between mStart and mEnd. A click steps once. A long press sets mIncrement
 * or mDecrement and posts mRunnable on mHandler, which keeps stepping until the button's release
 * calls cancelIncrement or cancelDecrement. Typed text becomes the value only when the field loses
 * focus or getCurrent is called. Text that is out of range or not a number is replaced by the
 * current value, and updateView is the only place the field is rewritten.
 */
package com.belvelio.android.picker;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tm.view.R;

/**
 * A widget that enables the user to select a number from a range. The range
 * comes from the MIN and MAX attributes of the layout. The widget presents an
 * input field and up and down buttons for selecting the current value.
 */
public class NumberPicker extends RelativeLayout implements View.OnClickListener,
        View.OnFocusChangeListener, View.OnLongClickListener {

    /**
     * Range used when the layout gives no MIN or MAX attribute.
     */
    private static final int DEFAULT_MIN = 0;
    private static final int DEFAULT_MAX = 200;

    // -------
    // MEMBERS
    // -------
    protected final Handler mHandler;
    /**
     * Each button gets this picker through setNumberPicker, so that releasing it can stop a
     * repeat.
     */
    private final NumberPickerButton mIncrementButton;
    private final NumberPickerButton mDecrementButton;

    /**
     * Shows mCurrent and also takes typed input. setRawInputType below limits the keyboard to
     * numbers.
     */
    private final TextView mText;

    /**
     * Steps once, then reposts itself every mSpeed milliseconds until the matching flag is
     * cleared. If both flags are set, increment wins.
     */
    private final Runnable mRunnable = new Runnable() {
        public void run() {

            // Runs on mHandler's thread. Once neither flag is set, a run does nothing and the
            // chain of posts ends.
            if (mIncrement) {
                changeCurrent(mCurrent + 1);
                mHandler.postDelayed(this, mSpeed);
            } else if (mDecrement) {
                changeCurrent(mCurrent - 1);
                mHandler.postDelayed(this, mSpeed);
            }

        }
    };

    /**
     * Set by onLongClick and cleared by the buttons' release. mRunnable reads them on its next
     * run.
     */
    protected boolean mIncrement;
    protected boolean mDecrement;

    /**
     * May lie outside [mStart, mEnd], because setCurrent stores any value.
     */
    protected int mCurrent;
    /**
     * Delay in milliseconds between repeated steps while a button is held.
     */
    protected long mSpeed = 300;
    /**
     * Inclusive bounds. changeCurrent wraps mEnd + 1 to mStart and mStart - 1 to mEnd.
     */
    protected int mStart;
    protected int mEnd;

    // ------------
    // CONSTRUCTORS
    // ------------
    public NumberPicker(Context context) {
        this(context, null);
    }

    public NumberPicker(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NumberPicker(Context context, AttributeSet attrs, int defStyle) {

        super(context, attrs);

        final LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // attachToRoot true places the layout's children inside this RelativeLayout, which is why
        // the findViewById calls below can find the buttons and the field.
        inflater.inflate(R.layout.picker_number_picker, this, true);

        // Bound to the looper of the constructing thread, so mRunnable and the repeated steps run
        // on that thread.
        mHandler = new Handler();

        mIncrementButton = (NumberPickerButton) findViewById(R.id.increment);
        mIncrementButton.setOnClickListener(this);
        mIncrementButton.setOnLongClickListener(this);
        mIncrementButton.setNumberPicker(this);

        mDecrementButton = (NumberPickerButton) findViewById(R.id.decrement);
        mDecrementButton.setOnClickListener(this);
        mDecrementButton.setOnLongClickListener(this);
        mDecrementButton.setNumberPicker(this);

        mText = (TextView) findViewById(R.id.timepicker_input);
        mText.setOnFocusChangeListener(this);

        mText.setRawInputType(InputType.TYPE_CLASS_NUMBER);

        // Pushes a disabled state from the layout attributes down to the buttons and text field,
        // which keep their own enabled flags.
        if (!isEnabled()) {
            setEnabled(false);
        }

        // The range is read from the layout; the picker starts at its lower end.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.NumberPicker);
        // Example: MIN 1 and MAX 31 give a picker that starts at 1 and wraps from 31 to 1.
        mStart = a.getInt(R.styleable.NumberPicker_MIN, DEFAULT_MIN);
        mEnd = a.getInt(R.styleable.NumberPicker_MAX, DEFAULT_MAX);
        // Returns the TypedArray to the framework; it must not be read after this.
        a.recycle();

        mCurrent = mStart;
        updateView();
    }

    // -------
    // EVENTS
    // -------

    @Override
    public void setEnabled(boolean enabled) {

        super.setEnabled(enabled);
        mIncrementButton.setEnabled(enabled);
        mDecrementButton.setEnabled(enabled);
        mText.setEnabled(enabled);
    }

    // ------------
    // ACCESSORS
    // ------------
    /**
     * Set the current value.
     *
     * @param current
     *            The current value.
     */
    public void setCurrent(int current) {
        // Not checked against the range, as in DayPicker.
        mCurrent = current;
        updateView();
    }

    /**
     * @return the current value
     */
    public int getCurrent() {
        // A number still being typed counts, as if the field had lost focus.
        if (mText.hasFocus()) {
            validateInput(mText);
        }
        return mCurrent;
    }

    // ----------------
    // CLICK LISTENERS
    // ----------------

    public void onClick(View v) {
        // Taking focus here means a later loss of focus runs validateInput.
        if (!mText.hasFocus()) {
            mText.requestFocus();
        }

        // Compares view ids rather than view references, so any view with these ids steps the
        // value.
        if (R.id.increment == v.getId()) {
            changeCurrent(mCurrent + 1);
        } else if (R.id.decrement == v.getId()) {
            changeCurrent(mCurrent - 1);
        }
    }

    /**
     * Any value past an end goes to the opposite end instead of being clamped. With 0..200, 201
     * becomes 0, -1 becomes 200, and 350 also becomes 0.
     */
    protected void changeCurrent(int current) {

        // Wrap around the values if we go past the start or end
        if (current > mEnd) {
            current = mStart;
        } else if (current < mStart) {
            current = mEnd;
        }

        mCurrent = current;
        updateView();
    }

    /**
     * Each call replaces whatever the user was typing with mCurrent.
     */
    protected void updateView() {
        mText.setText(String.valueOf(mCurrent));
    }

    private void validateCurrentView(CharSequence str) {
        // A typed number inside the range becomes the current value; anything else is replaced
        // by the old value.
        try {
            // Example with range 0..200: "150" sets 150, while "250" and "abc" keep the old value.
            // updateView then rewrites the field in every case.
            int val = Integer.parseInt(str.toString());
            if ((val >= mStart) && (val <= mEnd)) {
                mCurrent = val;
            }
        } catch (NumberFormatException e) {
            // keep the old value
        }
        updateView();
    }

    public void onFocusChange(View v, boolean hasFocus) {

        // Input is checked only when the field loses focus.
        if (!hasFocus) {
            validateInput(v);
        }
    }

    private void validateInput(View v) {
        String str = String.valueOf(((TextView) v).getText());
        if ("".equals(str)) {
            // Restore to the old value as we don't allow empty values
            updateView();
        } else {
            validateCurrentView(str);
        }
    }

    // --------------
    // USER INTERACTIONS
    // --------------
    public boolean onLongClick(View v) {

        // clear current focus
        mText.clearFocus();

        // Clearing focus above runs validateInput before repeating starts. The first step is
        // posted with no delay.
        if (R.id.increment == v.getId()) {
            mIncrement = true;
            mHandler.post(mRunnable);
        } else if (R.id.decrement == v.getId()) {
            mDecrement = true;
            mHandler.post(mRunnable);
        }
        // Returning true consumes the long press, so no click step follows it.
        return true;
    }

    public void cancelIncrement() {
        // The pending post is not removed. Its next run sees the flag cleared and does not repost.
        mIncrement = false;
    }

    /**
     * Clears only the decrement flag. A pending run sees the flag cleared and does not post again.
     */
    public void cancelDecrement() {
        mDecrement = false;
    }
}
