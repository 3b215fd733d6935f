package com.belvelio.android.picker;

import android.content.Context;
import android.os.Handler;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tm.util.Tools.DayOfWeek;
import com.tm.view.R;

/**
 * A widget that enables the user to select a day of the week from a predefined
 * range. The widget presents an input field and up and down buttons for
 * selecting the current value.
 */
public class DayPicker extends RelativeLayout implements View.OnClickListener,
        View.OnFocusChangeListener, View.OnLongClickListener {

    private static final int DEFAULT_MIN = 0;
    private static final int DEFAULT_MAX = 6;

    /**
     * Shares one builder and formatter across every call, so use it from one thread only. Each
     * call clears the builder first, so 7 formats as "07" and 12 as "12".
     */
    public static final Formatter TWO_DIGIT_FORMATTER = new Formatter() {
        final StringBuilder mBuilder = new StringBuilder();
        final java.util.Formatter mFmt = new java.util.Formatter(mBuilder);
        final Object[] mArgs = new Object[1];

        public String toString(int value) {
            mArgs[0] = value;
            mBuilder.delete(0, mBuilder.length());
            mFmt.format("%02d", mArgs);
            return mFmt.toString();
        }
    };

    // -------
    // MEMBERS
    // -------
    protected final Handler mHandler;
    private final DayPickerButton mIncrementButton;
    private final DayPickerButton mDecrementButton;

    private final TextView mText;

    private OnChangedListener mListener;
    /**
     * Steps once, then reposts itself every mSpeed milliseconds until the matching flag is
     * cleared. If both flags are set, increment wins.
     */
    private final Runnable mRunnable = new Runnable() {
        public void run() {

            if (mIncrement) {
                changeCurrent(mCurrent.ordinal() + 1);
                mHandler.postDelayed(this, mSpeed);
            } else if (mDecrement) {
                changeCurrent(mCurrent.ordinal() - 1);
                mHandler.postDelayed(this, mSpeed);
            }

        }
    };

    protected boolean mIncrement;
    protected boolean mDecrement;

    protected DayOfWeek mPrevious;
    protected DayOfWeek mCurrent;
    /**
     * Delay in milliseconds between repeated steps while a button is held.
     */
    protected long mSpeed = 300;
    protected DayOfWeek mStart = DayOfWeek.Sun;
    protected DayOfWeek mEnd = DayOfWeek.Sun;
    private String[] mDisplayedValues;

    // ------------
    // CONSTRUCTORS
    // ------------
    public DayPicker(Context context) {

        this(context, null);
        // The chained constructor leaves mCurrent unset, so it is set here before updateView reads
        // it.
        mCurrent = DayOfWeek.Sun;
        updateView();
    }

    public DayPicker(Context context, AttributeSet attrs) {

        this(context, attrs, 0);
        mCurrent = DayOfWeek.Sun;
        updateView();
    }

    /**
     * Only this constructor leaves mCurrent unset, so setCurrent or setRange must run before any
     * step, focus loss or updateView.
     */
    public DayPicker(Context context, AttributeSet attrs, int defStyle) {

        super(context, attrs);

        final LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        inflater.inflate(R.layout.picker_day_picker, this, true);

        mHandler = new Handler();

        mIncrementButton = (DayPickerButton) findViewById(R.id.uincrement);
        mIncrementButton.setOnClickListener(this);
        mIncrementButton.setOnLongClickListener(this);
        mIncrementButton.setNumberPicker(this);

        mDecrementButton = (DayPickerButton) findViewById(R.id.udecrement);
        mDecrementButton.setOnClickListener(this);
        mDecrementButton.setOnLongClickListener(this);
        mDecrementButton.setNumberPicker(this);

        mText = (TextView) findViewById(R.id.daypicker_input);
        mText.setOnFocusChangeListener(this);

        mText.setRawInputType(InputType.TYPE_CLASS_NUMBER);

        // Pushes a disabled state from the layout attributes down to the buttons and text field,
        // which keep their own enabled flags.
        if (!isEnabled()) {
            setEnabled(false);
        }

        // Needs at least seven DayOfWeek constants, or this throws ArrayIndexOutOfBoundsException.
        mStart = DayOfWeek.values()[0];
        mEnd = DayOfWeek.values()[6];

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
     * Set the listener to be notified on change of value.
     *
     * @param listener
     *            The listener.
     */
    public void setOnChangeListener(OnChangedListener listener) {
        mListener = listener;
    }

    /**
     * Set the picker range.
     *
     * @param start
     *            The start of the range (inclusive).
     * @param end
     *            The end of the range (inclusive).
     */
    public void setRange(int start, int end) {
        // Arguments are ordinals into DayOfWeek.values(), and an out-of-range index throws. The
        // current value resets to start without notifying the listener.
        mStart = DayOfWeek.values()[start];
        mEnd = DayOfWeek.values()[end];

        mCurrent = DayOfWeek.values()[start];

        updateView();
    }

    /**
     * Set the picker range.
     *
     * @param start
     *            The start of the range (inclusive).
     * @param end
     *            The end of the range (inclusive).
     * @param displayedValues
     *            The values displayed for the given range.
     */
    public void setRange(int start, int end, String[] displayedValues) {
        // While this is non-null, updateView shows the entry for the current value, indexed from start.
        mDisplayedValues = displayedValues;
        mStart = DayOfWeek.values()[start];
        mEnd = DayOfWeek.values()[end];
        mCurrent = DayOfWeek.values()[start];
        updateView();
    }

    /**
     * Set the current value.
     *
     * @param current
     *            The current value.
     */
    public void setCurrent(int current) {
        // Not checked against the range and not reported to the listener.
        mCurrent = DayOfWeek.values()[current];
        updateView();
    }

    public void setSpeed(long speed) {
        mSpeed = speed;
    }

    // ----------------
    // CLICK LISTENERS
    // ----------------

    public void onClick(View v) {
        // Taking focus here means a later loss of focus runs validateInput.
        if (!mText.hasFocus()) {
            mText.requestFocus();
        }

        if (R.id.uincrement == v.getId()) {
            changeCurrent(mCurrent.ordinal() + 1);
        } else if (R.id.udecrement == v.getId()) {
            changeCurrent(mCurrent.ordinal() - 1);
        }
    }

    protected void changeCurrent(int current) {
        DayOfWeek temp_current;

        // Wrap around the values if we go past the start or end
        if (current > mEnd.ordinal()) {
            temp_current = mStart;
        } else if (current < mStart.ordinal()) {
            temp_current = mEnd;
        } else {
            temp_current = DayOfWeek.values()[current];
        }

        mPrevious = mCurrent;
        mCurrent = temp_current;

        // Fires even when the value is unchanged, as with a one-day range. The listener sees the
        // new value before the text is updated.
        notifyChange();
        updateView();
    }

    /**
     * Relies on mPrevious, which only changeCurrent sets.
     */
    protected void notifyChange() {
        if (mListener != null) {
            mListener.onChanged(this, mPrevious.ordinal(), mCurrent.ordinal());
        }
    }

    protected void updateView() {

        // Display the string values
        if (mDisplayedValues == null) {
            mText.setText(mCurrent.toString());
        } else {
            mText.setText(mDisplayedValues[mCurrent.ordinal() - mStart.ordinal()]);
        }
    }

    private void validateCurrentView(CharSequence str) {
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
        if (R.id.uincrement == v.getId()) {
            mIncrement = true;
            mHandler.post(mRunnable);
        } else if (R.id.udecrement == v.getId()) {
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

    public void cancelDecrement() {
        mDecrement = false;
    }

    /**
     * @return the ordinal of the current day
     */
    public int getCurrent() {
        // This is the ordinal in DayOfWeek, not a position within the range.
        return mCurrent.ordinal();
    }

    public DayOfWeek getCurrentUnit() {
        return mCurrent;
    }

    public void setCurrent(DayOfWeek current) {
        // Accepts any value, even one outside the range, and the listener is not told.
        mCurrent = current;
        updateView();
    }

    /**
     * Interface to listen for changes of the current value.
     */
    public interface OnChangedListener {
        /**
         * Called upon a change of the current value.
         *
         * @param picker
         *            The DayPicker associated with this listener.
         * @param oldVal
         *            The previous value.
         * @param newVal
         *            The new value.
         */
        void onChanged(DayPicker picker, int oldVal, int newVal);
    }

    /**
     * Interface used to format current value into a string for presentation
     */
    public interface Formatter {
        String toString(int value);
    }
}
