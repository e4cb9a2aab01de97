/*
 * Persists a SeekBarPreference value as a string instead of a float. Both the XML default and the
 * stored string are reduced to their leading number, and a confirmed dialog writes
 * getValueString() back.
 */
package com.dravilix.calltalk;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SeekBarPreferenceString extends SeekBarPreference {
    public SeekBarPreferenceString(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Keeps the leading decimal number and ignores any suffix: "12.5 dB" gives 12.5, "3." gives
     * 3.0, and text not starting with a digit gives 0.
     */
    private static Pattern numberPattern = Pattern.compile("(\\d+\\.?\\d*).*");

    private float parseNumber(String string) {
        Matcher m = numberPattern.matcher(string);
        if (!m.matches()) {
            return 0;
        } else {
            return Float.valueOf(m.group(1));
        }
    }

    @Override
    protected Float onGetDefaultValue(TypedArray a, int index) {
        return parseNumber(a.getString(index));
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        // Cancelling reverts to the previous value through restoreValue, with nothing persisted.
        if (!positiveResult) {
            restoreValue();
            return;
        }


        if (shouldPersist()) {
            commitValue();
            persistString(getValueString());
        }
        notifyChanged();
    }

    @Override
    protected void onSetInitialValue(boolean restore, Object defaultValue) {
        // When restoring, it reads the stored string, using "0.0" if none exists; otherwise it
        // uses the default that onGetDefaultValue already parsed.
        setValue(restore ? parseNumber(getPersistedString("0.0")) : (Float) defaultValue);
        commitValue();
    }
}
