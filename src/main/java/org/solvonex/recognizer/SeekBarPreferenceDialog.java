/*
 * Edits a SeekBarPreference in a dialog. newInstance packs the key, message and max into the
 * arguments. onCreate takes the working value from the preference, or from saved state after
 * recreation. The bar updates that value live, and onDialogClosed writes it back only on the
 * positive button and only if the change listener accepts it.
 */
package org.solvonex.recognizer;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.preference.PreferenceDialogFragmentCompat;

/**
 * Dialog of a SeekBarPreference: a seek bar from 0 to max with the value under it. The value is
 * saved when the dialog is closed with the positive button.
 */
public class SeekBarPreferenceDialog extends PreferenceDialogFragmentCompat {
    private static final String ARG_MESSAGE = "message";
    private static final String ARG_MAX = "max";
    private static final String SAVE_STATE_VALUE = "SeekBarPreferenceDialog.value";

    private int value;
    private TextView valueText;

    public static SeekBarPreferenceDialog newInstance(String key, CharSequence message, int max) {
        SeekBarPreferenceDialog f = new SeekBarPreferenceDialog();
        Bundle b = new Bundle(3);
        // ARG_KEY is the base class's argument through which getPreference() finds the edited
        // preference.
        b.putString(ARG_KEY, key);
        b.putCharSequence(ARG_MESSAGE, message);
        b.putInt(ARG_MAX, max);
        f.setArguments(b);
        return f;
    }

    private SeekBarPreference getSeekBarPreference() {
        return (SeekBarPreference) getPreference();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state takes priority, so a value dragged but not yet confirmed survives recreation
        // instead of reverting to the stored one.
        value = savedInstanceState == null ? getSeekBarPreference().getValue()
                : savedInstanceState.getInt(SAVE_STATE_VALUE);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(SAVE_STATE_VALUE, value);
    }

    @Override
    protected View onCreateDialogView(Context context) {
        return LayoutInflater.from(context).inflate(R.layout.seekbar_preference_dialog, null);
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        CharSequence message = getArguments().getCharSequence(ARG_MESSAGE);
        TextView messageView = view.findViewById(android.R.id.message);
        // Both the view and the text are optional; if either is missing, the message view is left
        // as the layout has it.
        if (messageView != null && message != null) {
            messageView.setText(message);
            messageView.setVisibility(View.VISIBLE);
        }
        valueText = view.findViewById(R.id.seekbar_value);
        SeekBar seekBar = view.findViewById(R.id.seekbar);
        // The bar's range comes from the arguments and not from the preference, with 100 when none
        // was passed; setValue clamps again to the preference's own max.
        seekBar.setMax(getArguments().getInt(ARG_MAX, 100));
        // The progress is set before the listener is attached, so showValue is called directly to
        // display the starting value.
        seekBar.setProgress(value);
        showValue();
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // Only the dialog's field changes here; nothing is persisted until the dialog
                // closes.
                value = progress;
                showValue();
            }

            public void onStartTrackingTouch(SeekBar bar) {
            }

            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
    }

    private void showValue() {
        valueText.setText(Integer.toString(value));
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            SeekBarPreference preference = getSeekBarPreference();
            // A listener returning false vetoes the change and the old value stays; a negative
            // close discards the value.
            if (preference.callChangeListener(value)) {
                preference.setValue(value);
            }
        }
    }
}
