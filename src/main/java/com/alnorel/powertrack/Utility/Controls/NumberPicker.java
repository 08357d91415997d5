/*
 * A vertical "+", number field and "-" control for picking an integer between mStart and mEnd. The
 * two click handlers step to the next or previous multiple of mInterval and wrap to the other end
 * of the range. Focus leaving the field parses the typed text. Every change passes through
 * changeCurrent, which clamps the value, redraws the text and notifies the listener only when the
 * value differs. setCurrent, setRange and setFormatter redraw without notifying.
 */
package com.alnorel.powertrack.Utility.Controls;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.Locale;

/**
 * Picks a whole number in a range: "+" above the number, "-" below it, the digits editable in
 * between. The buttons step to the next multiple of the interval and wrap at the ends of the
 * range. Only the buttons and typed text report a change to the listener; setCurrent does not.
 * Declared in the footers' XML, so it builds its own children.
 */
public class NumberPicker extends LinearLayout {

    public interface OnChangedListener {
        void onChanged(NumberPicker picker, int oldVal, int newVal);
    }

    public interface Formatter {
        String toString(int value);
    }

    public static final Formatter TWO_DIGIT_FORMATTER = new Formatter() {
        public String toString(int value) {
            return String.format(Locale.US, "%02d", value);
        }
    };

    // Holds the digits of the current value; callers parse it to commit typed text.
    public EditText mText;
    private Button mIncrement;
    private Button mDecrement;
    private OnChangedListener mListener;
    private Formatter mFormatter;
    private int mStart = 0;
    private int mEnd = 99;
    private int mCurrent = 0;
    private int mInterval = 1;

    public NumberPicker(Context context) {
        this(context, null);
    }

    public NumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);

        mIncrement = new Button(context);
        mIncrement.setText("+");
        mText = new EditText(context);
        mText.setInputType(InputType.TYPE_CLASS_NUMBER);
        mText.setGravity(Gravity.CENTER);
        mText.setMinEms(2);
        mDecrement = new Button(context);
        mDecrement.setText("-");
        addView(mIncrement, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(mText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(mDecrement, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        mIncrement.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Steps to the next multiple of the interval above the current value, e.g. current
                // 7, interval 5: (7/5 + 1) * 5 = 10; current 10 gives 15. Past mEnd it wraps to
                // mStart.
                int next = (mCurrent / mInterval + 1) * mInterval;
                if (next > mEnd) next = mStart;
                changeCurrent(next);
            }
        });
        mDecrement.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A value already on a multiple goes one interval down (10 to 5); otherwise it
                // drops to the multiple below (7 to 5). Below mStart it wraps to the highest
                // multiple not above mEnd, e.g. end 59, interval 5: 55.
                int previous = (mCurrent % mInterval == 0) ? mCurrent - mInterval : mCurrent - mCurrent % mInterval;
                if (previous < mStart) previous = (mEnd / mInterval) * mInterval;
                changeCurrent(previous);
            }
        });
        mText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                // Typed text is only taken in when the field loses focus, so until then getCurrent
                // returns the earlier value.
                if (!hasFocus) commitText();
            }
        });
        updateText();
    }

    public void setOnChangeListener(OnChangedListener listener) {
        mListener = listener;
    }

    public void setFormatter(Formatter formatter) {
        mFormatter = formatter;
        updateText();
    }

    public void setRange(int start, int end) {
        mStart = start;
        mEnd = end;
        // Pulls the current value into the new range, e.g. current 80 with range 0 to 59 becomes
        // 59; the listener is not called.
        mCurrent = clamp(mCurrent);
        updateText();
    }

    public void setCurrent(int current) {
        mCurrent = clamp(current);
        updateText();
    }

    public int getCurrent() {
        return mCurrent;
    }

    public void setInterval(int interval) {
        // Values below 1 become 1, which keeps the divisions and remainders in the click handlers
        // from dividing by zero.
        mInterval = interval < 1 ? 1 : interval;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        mIncrement.setEnabled(enabled);
        mDecrement.setEnabled(enabled);
        mText.setEnabled(enabled);
    }

    private void commitText() {
        int typed;
        try {
            // Text that is empty or not a whole number restores the displayed value and leaves
            // mCurrent unchanged.
            typed = Integer.parseInt(mText.getText().toString().trim());
        } catch (NumberFormatException e) {
            updateText();
            return;
        }
        changeCurrent(clamp(typed));
    }

    private void changeCurrent(int current) {
        int old = mCurrent;
        mCurrent = clamp(current);
        updateText();
        // The listener gets the old and new values after clamping, and hears nothing when a click
        // or typed text gives the same value, such as a wrap in a range of one number.
        if (mListener != null && old != mCurrent) mListener.onChanged(this, old, mCurrent);
    }

    private int clamp(int value) {
        if (value < mStart) return mStart;
        if (value > mEnd) return mEnd;
        return value;
    }

    private void updateText() {
        // Without a formatter the value is shown as a plain decimal; with TWO_DIGIT_FORMATTER 5
        // shows as "05".
        mText.setText(mFormatter != null ? mFormatter.toString(mCurrent) : String.valueOf(mCurrent));
    }
}
