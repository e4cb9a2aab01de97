/*
 * Keeps a float setting edited through a SeekBar in the preference's dialog, plus a committed copy
 * used for restoring. setValue clamps the number and copies it into the bar when one exists. The
 * bar's listener writes every move back into value, and commitValue and restoreValue copy between
 * the two fields, with commitValue also refreshing the summary.
 */
package com.dravilix.calltalk;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;

/**
 * A dialog preference whose dialog holds a SeekBar. The bar edits a float value; the edit is kept
 * apart from the last committed value so that a cancelled dialog can restore it. android:max sets
 * the bar's range (0 to max).
 */
public class SeekBarPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener {
    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    private final int max;
    private float value;
    private float committedValue;
    private SeekBar seekBar;

    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The range comes from the android:max attribute in the XML, and is 100 when that
        // attribute is absent.
        max = attrs.getAttributeIntValue(ANDROID_NS, "max", 100);
    }

    public void setValue(float value) {
        // Clamps to 0..max, so with max 100 a value of 150 becomes 100 and -3 becomes 0; the bar
        // gets the rounded number, so 42.6 shows as 43.
        this.value = Math.max(0, Math.min(max, value));
        if (seekBar != null) {
            seekBar.setProgress(Math.round(this.value));
        }
    }

    public void commitValue() {
        committedValue = value;
        setSummary(getValueString());
    }

    public void restoreValue() {
        setValue(committedValue);
    }

    public String getValueString() {
        return String.valueOf(value);
    }

    @Override
    protected View onCreateDialogView() {
        seekBar = new SeekBar(getContext());
        seekBar.setMax(max);
        seekBar.setProgress(Math.round(value));
        seekBar.setOnSeekBarChangeListener(this);
        return seekBar;
    }

    @Override
    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
        // Any progress change, whether from the user or from setValue, stores the integer
        // progress, so a fractional value is replaced as soon as the bar's progress changes.
        value = progress;
    }

    @Override
    public void onStartTrackingTouch(SeekBar bar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar bar) {
    }
}
