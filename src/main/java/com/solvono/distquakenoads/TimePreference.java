package com.solvono.distquakenoads;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

/**
 * Opens a TimePicker and allows the user to choose a time of the day.
 * Uses 24 hours format, stored as hour:minute.
 * */

@SuppressWarnings({"FieldCanBeLocal", "CanBeFinal"})
public class TimePreference extends DialogPreference {
    private int hour = 0;
    private int minute = 0;

    private TimePicker picker = null;

    @SuppressWarnings("deprecation")
    public TimePreference(Context ctxt, AttributeSet attrs) {
        super(ctxt, attrs);
        this.setPositiveButtonText(R.string.options_set);
        this.setNegativeButtonText(R.string.options_cancel);
    }

    /**
     * Parses the hour value from a time string.
     * @param time String representing a time. Format hour:minute, using 24 hours format.
     * @return the hour value.
     */
    private static int parseHour(String time) {
        // Throws NumberFormatException if the text before the colon is not an integer. The hour is
        // not range-checked.
        return (Integer.parseInt(time.split(":")[0]));
    }

    /**
     * Parses the minute value from a time string.
     * @param time String representing a time. Format hour:minute, using 24 hours format.
     * @return the minute value.
     */
    private static int parseMinute(String time) {
        // Throws ArrayIndexOutOfBoundsException when the string has no colon.
        return (Integer.parseInt(time.split(":")[1]));
    }

    @Override
    public CharSequence getSummary() {
        String min = String.valueOf(minute); // Get the minute chosen by user.
        if (min.length() == 1) min = "0" + min; // Add a 0 to have always 2 digits.
        // The hour is not padded, so 9 h 5 min shows as "9:05".
        return (hour + ":" + min);
    }

    @Override
    protected void onBindDialogView(View v) {
        super.onBindDialogView(v);

        // picker is created in onCreateDialogView, which the dialog calls before this binding
        // step.
        picker.setHour(hour);
        picker.setMinute(minute);
    }

    @Override
    protected View onCreateDialogView() {
        picker = new TimePicker(getContext());
        picker.setIs24HourView(true);
        return (picker);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);

        if (positiveResult) {
            hour = picker.getHour();
            minute = picker.getMinute();

            // Stored without padding, so 9 h 5 min persists as "9:5". parseHour and parseMinute
            // read both this form and "09:05".
            String time = hour + ":" + minute;

            if (callChangeListener(time)) {
                persistString(time);
            }
            // Refreshed even when the listener rejects the value, so the summary shows the picked
            // time rather than the stored one.
            setSummary(getSummary());
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return (a.getString(index));
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        String time;

        if (restoreValue) {
            if (defaultValue == null) {
                // Falls back to midnight when no default value is declared.
                time = getPersistedString("00:00");
            } else {
                time = getPersistedString(defaultValue.toString());
            }
        } else {
            // When nothing is restored, a default value must be declared, or this call throws.
            time = defaultValue.toString();
        }

        hour = parseHour(time);
        minute = parseMinute(time);
        setSummary(getSummary());
    }
}
