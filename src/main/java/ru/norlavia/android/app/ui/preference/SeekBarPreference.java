/*
 * Lets the user pick an integer in a range through a dialog with a slider and a live value label.
 * The range and unit come from XML attributes, or from fixed defaults when no attributes are
 * given. The slider itself always runs from 0, and every method adds or subtracts minValue to
 * convert between slider progress and the stored value. The value is persisted as an int, and the
 * summary shows it with its unit.
 */
package ru.norlavia.android.app.ui.preference;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.Nullable;

import app.viewutil.ViewFinder;

import ru.norlavia.android.app.R;

import styleable.Styleable;

public class SeekBarPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener {

    public int minValue;
    public int maxValue;
    public String unit;
    /**
     * Holds the current value in the min..max range. The summary and the dialog's starting
     * position are both built from this field.
     */
    public int value;

    @Nullable
    public SeekBar seekBar;
    @Nullable
    public TextView valueText;

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SeekBarPreference(Context context) {
        super(context);
        readAttributes(context, null);
    }

    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SeekBarPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        readAttributes(context, attrs);
    }

    public SeekBarPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs);
    }

    public final void readAttributes(Context context, AttributeSet attrs) {
        if (attrs != null) {
            // The TypedArray is recycled in finally, so it is released even if reading an
            // attribute throws.
            TypedArray a = context.obtainStyledAttributes(attrs, Styleable.SeekBarPreference);

            try {
                // The defaults give 0..100 with no unit.
                minValue = a.getInteger(R.styleable.ScreensSeekBarPreference_min, 0);
                maxValue = a.getInteger(R.styleable.ScreensSeekBarPreference_android_max, 100);
                unit = a.getString(R.styleable.ScreensSeekBarPreference_unit);
                if (unit == null) {
                    unit = "";
                }
            } finally {
                a.recycle();
            }

        } else {
            minValue = 0;
            maxValue = 100;
            unit = "";
        }
        // Both branches end here, so every constructor uses the same dialog layout.
        setDialogLayoutResource(R.layout.preference_dialog_seekbar);
    }

    @Override
    public CharSequence getSummary() {
        // For example, a value of 30 with unit "%" gives the summary "30%".
        return value + unit;
    }

    @Override
    public void onBindDialogView(View view) {
        super.onBindDialogView(view);

        if (seekBar != null) {
            // With min 10, max 50 and value 25, the slider gets max 40 and progress 15.
            seekBar.setMax(maxValue - minValue);
            seekBar.setProgress(value - minValue);
        }
    }

    @Override
    public View onCreateDialogView() {
        View view = super.onCreateDialogView();
        valueText = (TextView) ViewFinder.findView(view, R.id.value_text);
        seekBar = (SeekBar) ViewFinder.findView(view, R.id.seek_bar);
        // DialogPreference creates the dialog view before binding it, so the listener is already
        // in place when onBindDialogView sets the progress, which fills the value label.
        seekBar.setOnSeekBarChangeListener(this);
        return view;
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        // The value field is set before the change listener is asked. If the listener refuses, the
        // field keeps the new value but nothing is persisted or notified. With min 10, a progress
        // of 15 gives 25.
        if (positiveResult && seekBar != null && callChangeListener((value = seekBar.getProgress() + minValue))) {
            persistInt(value);
            notifyChanged();
        }
    }

    @Override
    public Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInteger(index, 0);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (valueText != null) {
            // Shows the value in real units as the slider moves, for example progress 15 with min
            // 10 and unit "%" reads "25%".
            valueText.setText((progress + minValue) + unit);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // do nothing
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // do nothing
    }

    @Override
    public void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        if (restorePersistedValue) {
            // The default from onGetDefaultValue is an Integer, and 0 is used when none was
            // declared. The non-restore branch casts defaultValue directly, so it needs a non-null
            // default.
            value = getPersistedInt(defaultValue == null ? 0 : (int) defaultValue);
        } else {
            value = (int) defaultValue;
        }
        setSummary(getSummary());
    }
}
