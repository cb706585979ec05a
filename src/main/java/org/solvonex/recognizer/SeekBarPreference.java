/*
 * Holds an int setting clamped to 0..max, with max read from android:max in the preference XML.
 * setValue both persists the value and notifies listeners, and the summary is formatted with the
 * current value.
 */
package org.solvonex.recognizer;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

/**
 * An int setting from 0 to android:max, edited in SeekBarPreferenceDialog. A summary with a
 * format placeholder (e.g. "%1$d%%") shows the value.
 */
public class SeekBarPreference extends DialogPreference {
    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    private final int max;
    private int value;

    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The android-namespace max attribute defaults to 100 when absent, as it does with no
        // attributes.
        max = attrs != null ? attrs.getAttributeIntValue(ANDROID_NS, "max", 100) : 100;
    }

    public int getMax() {
        return max;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int newValue) {
        // Clamped before saving: with max 100, setValue(150) stores 100 and setValue(-5) stores 0.
        value = Math.max(0, Math.min(max, newValue));
        persistInt(value);
        notifyChanged();
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInt(index, 0);
    }

    @Override
    protected void onSetInitialValue(Object defaultValue) {
        // A stored value wins; the XML default is used only when nothing is persisted yet.
        setValue(getPersistedInt(defaultValue instanceof Integer ? (Integer) defaultValue : 0));
    }

    @Override
    public CharSequence getSummary() {
        CharSequence summary = super.getSummary();
        if (summary == null) {
            return null;
        }
        // With the summary "%1$d%%" and a value of 40 this gives "40%"; a summary without a
        // placeholder comes back unchanged.
        return String.format(summary.toString(), value);
    }
}
