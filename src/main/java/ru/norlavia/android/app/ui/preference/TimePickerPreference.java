/*
 * A dialog preference that stores a time of day as a persisted long of seconds and shows it as an
 * HH:MM summary. SettingsFragment asks it for its dialog through get(). The nested dialog fragment
 * inflates a TimePicker and seeds it from the hour and minute fields. On a positive close it calls
 * setTime, which converts the time back to seconds, persists it and refreshes the summary.
 */
package ru.norlavia.android.app.ui.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.preference.DialogPreference;
import androidx.preference.PreferenceDialogFragmentCompat;

import java.util.Locale;

import dialogs.DialogFragmentProvider;

import ru.norlavia.android.app.util.NavigationUtils;

public class TimePickerPreference extends DialogPreference implements DialogFragmentProvider<TimePickerPreference.TimePickerDialogFragment> {
    public int hour;
    public int minute;

    public TimePickerPreference(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initDialogLayout();
    }

    public TimePickerPreference(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initDialogLayout();
    }

    public TimePickerPreference(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initDialogLayout();
    }

    public TimePickerPreference(@NonNull Context context) {
        super(context);
        initDialogLayout();
    }

    /**
     * Every constructor calls this, so the dialog layout is set however the preference is created.
     * TimePickerDialogFragment expects the root view of that layout to be a TimePicker.
     */
    public final void initDialogLayout() {
        setDialogLayoutResource(2131427494);
    }

    @Override
    public TimePickerDialogFragment get() {
        return TimePickerDialogFragment.newInstance(getKey());
    }

    @Override
    public Object onGetDefaultValue(TypedArray a, int index) {
        // A default missing from XML reads as 0.
        return a.getInteger(index, 0);
    }

    @Override
    public void onSetInitialValue(@Nullable Object defaultValue) {
        // The persisted value wins when present; otherwise the XML default is used, or 0 when none
        // was given. The cast unboxes the Integer returned by onGetDefaultValue.
        long seconds = (defaultValue == null) ? getPersistedLong(0) : getPersistedLong(((int) defaultValue));
        final int[] hm = NavigationUtils.secondsToHoursMinutes(seconds);
        this.hour = hm[0];
        this.minute = hm[1];
        setSummary(getSummary());
    }

    @Override
    public CharSequence getSummary() {
        // Locale.US keeps ASCII digits; hour 7 and minute 5 yield 07:05.
        return String.format(Locale.US, "%02d", hour) + ":"
                + String.format(Locale.US, "%02d", minute);
    }

    public void setTime(int h, int m) {
        hour = h;
        minute = m;
        final long seconds = NavigationUtils.toSeconds(hour, minute);
        // A change listener may veto the new value, and then nothing is persisted. notifyChanged
        // makes the list rebind, which redraws the summary from the new fields.
        if (callChangeListener(seconds)) {
            persistLong(seconds);
            notifyChanged();
        }
    }

    public static class TimePickerDialogFragment extends PreferenceDialogFragmentCompat {
        @Nullable
        public TimePicker timePicker;

        public static TimePickerDialogFragment newInstance(String key) {
            final Bundle args = new Bundle(1);
            args.putString(ARG_KEY, key);
            TimePickerDialogFragment fragment = new TimePickerDialogFragment();
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public void onBindDialogView(@NonNull View view) {
            super.onBindDialogView(view);
            if (timePicker != null) {
                timePicker.setIs24HourView(true);
                final TimePickerPreference pref = getPreference();
                timePicker.setCurrentHour(pref.hour);
                timePicker.setCurrentMinute(pref.minute);
            }
        }

        @Override
        public View onCreateDialogView(Context context) {
            // The base class inflates the layout set by initDialogLayout. Keeping the TimePicker
            // lets bind and close read it later.
            return timePicker = (TimePicker) super.onCreateDialogView(context);
        }

        @Override
        public void onDialogClosed(boolean positiveResult) {
            // Only a confirmed dialog saves; a cancel or dismiss leaves the stored time unchanged.
            if (positiveResult && timePicker != null) {
                TimePickerPreference pref = getPreference();
                pref.setTime(timePicker.getCurrentHour(), timePicker.getCurrentMinute());
            }
        }

        @Override
        public TimePickerPreference getPreference() {
            return (TimePickerPreference) super.getPreference();
        }
    }
}
