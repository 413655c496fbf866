/*
 * Lets the user choose a time of day in a dialog with a 24-hour TimePicker and stores it as a
 * single long value. hour and minute hold the current choice. They are written when the dialog is
 * confirmed and read back from storage in onSetInitialValue. TimeUtils packs the two values into
 * the stored long and unpacks them again.
 */
package ru.norlavia.android.app.ui.preference;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

import androidx.annotation.Nullable;

import java.util.Locale;

import ru.norlavia.android.app.R;
import ru.norlavia.android.app.util.TimeUtils;

public class TimePreference extends DialogPreference {

    @Nullable
    public TimePicker timePicker;
    public int hour;
    public int minute;

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public TimePreference(Context context) {
        super(context);
        initLayout();
    }

    public TimePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLayout();
    }

    public TimePreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initLayout();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public TimePreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initLayout();
    }

    public final void initLayout() {
        setDialogLayoutResource(R.layout.view_time_picker);
    }

    @Override
    public CharSequence getSummary() {
        // Locale.US keeps the digits Western, so hour 7 and minute 5 always read "07:05".
        return String.format(Locale.US, "%02d", hour) + ":" + String.format(Locale.US, "%02d", minute);
    }

    @Override
    public void onBindDialogView(View view) {
        super.onBindDialogView(view);

        if (timePicker != null) {
            timePicker.setIs24HourView(true);
            timePicker.setCurrentHour(hour);
            timePicker.setCurrentMinute(minute);
        }
    }

    @Override
    public View onCreateDialogView() {
        // The root of the inflated layout is cast to a TimePicker, so the layout's top-level view
        // must be one.
        return (timePicker = (TimePicker) super.onCreateDialogView());
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        if (positiveResult && timePicker != null) {
            hour = timePicker.getCurrentHour();
            minute = timePicker.getCurrentMinute();
            // hour and minute are updated before the listener is asked, so a refused change still
            // shows in the summary but is not persisted.
            long time = TimeUtils.packTime(hour, minute);
            if (callChangeListener(time)) {
                persistLong(time);
                notifyChanged();
            }
        }
    }

    @Override
    public Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInteger(index, 0);
    }

    @Override
    public void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        long time;

        if (restorePersistedValue) {
            // The default declared in XML comes back as an Integer, so it is unboxed to int before
            // being widened to long.
            time = getPersistedLong((defaultValue == null ? 0 : (long) (int) defaultValue));
        } else {
            // Without restoring, the default is cast straight to int, so a default value must be
            // declared.
            time = (int) defaultValue;
        }

        // split the stored value into hour and minute
        int[] hourAndMinute = TimeUtils.unpackTime(time);
        hour = hourAndMinute[0];
        minute = hourAndMinute[1];
        // Refreshes the summary from the values just unpacked.
        setSummary(getSummary());
    }
}
