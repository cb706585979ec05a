/*
 * Adds rules to the stroke-order database switch in the shared settings screen. The switch is
 * disabled when storage is not writable. Turning it off is always passed to the base handler.
 * Turning it on needs the paid feature and the installed database. If the database is missing,
 * free space is checked and a download is offered instead of accepting the change.
 */
package org.solvonex.kanjirecognizer.detail;

import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import androidx.preference.Preference;
import androidx.preference.SwitchPreferenceCompat;

import org.solvonex.recognizer.R;
import org.solvonex.kanjirecognizer.sod.StrokeOrderDatabase;
import org.solvonex.recognizer.FeatureDialogs;
import org.solvonex.recognizer.RecognizerApplication;
import org.solvonex.recognizer.SettingsFragment;

public class KanjiPreferencesFragment extends SettingsFragment {

    private final static String TAG = KanjiPreferencesFragment.class.getSimpleName();
    private SwitchPreferenceCompat sodDbPreference;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        super.onCreatePreferences(savedInstanceState, rootKey);
        // The switch is enabled only when storage is writable.
        boolean storageAvailable = RecognizerApplication.isStorageWritable();
        sodDbPreference = findPreference("pref_use_sod_db");
        sodDbPreference.setOnPreferenceChangeListener(this);
        sodDbPreference.setEnabled(storageAvailable);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // The host activity must be KanjiRecognizerPreferences, because the resource manager and
        // the download prompt come from it.
        KanjiRecognizerPreferences activity = (KanjiRecognizerPreferences) getActivity();
        if ("pref_use_sod_db".equals(preference.getKey())) {
            // Switching off is passed straight to the base handler with no checks.
            if (!((Boolean) newValue)) {
                // just let the user turn this off
                return super.onPreferenceChange(preference, newValue);
            }

            boolean hasPaid = RecognizerApplication.getInstance().getFeatures().isFeatureEnabled(activity);
            if (!hasPaid) {
                // Returning false rejects the change, so the switch stays off.
                FeatureDialogs.createFeatureDialog(activity, R.string.feature_sod_db).show();
                return false;
            }

            if (!StrokeOrderDatabase.isDatabaseInstalled(activity)) {

                // make sure there is room for the download
                StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
                // The cast makes the product long. With 4096-byte blocks, about 1,000,000 free
                // blocks give roughly 4.1e9 bytes, beyond the int range.
                long free = (long) stat.getBlockSize() * stat.getAvailableBlocks();
                Log.d(TAG, String.format("Free space on SD card %d bytes", free));
                long requiredSpace = activity.getResourceManager().getResource(KanjiRecognizerPreferences.STROKE_ORDER_DB).getSize();
                Log.d(TAG, String.format("Needed free space: %d bytes", requiredSpace));
                // Example: 4,096,000 bytes free against a 5,000,000-byte resource shows the
                // not-enough-space dialog and rejects the change.
                if (free < requiredSpace) {
                    Log.w(TAG, String.format("Need %d free space but only have %d", requiredSpace, free));
                    FeatureDialogs.createNotEnoughSpaceDialog(activity, requiredSpace, free).show();
                    return false;
                }

                // The change is rejected while the download is offered, so the switch is not
                // turned on here.
                activity.promptSodDbDownload();
                return false;
            }
            // The database is installed, so the change is accepted directly without calling the
            // base handler.
            return true;
        }
        return super.onPreferenceChange(preference, newValue);
    }


}
