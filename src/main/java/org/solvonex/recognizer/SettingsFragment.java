/*
 * Builds the settings screen from the preferences XML and keeps each list preference's summary
 * showing the label of its chosen value. The hosting activity must be a PreferencesBase, since
 * every handler casts to it. Choosing a model already on disk is accepted; otherwise free space is
 * checked and a download starts while the change itself is rejected. Taps on some entries confirm
 * and delete the model directory, start license or upgrade intents, or open a color picker. The
 * picked color is saved and sent back through onPreferenceChange to refresh its summary.
 */
package org.solvonex.recognizer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.text.format.Formatter;
import android.util.Log;
import android.widget.Toast;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.solvonex.recognizer.uitl.LicenseChecker;

import java.io.File;
import java.util.List;

public class SettingsFragment extends PreferenceFragmentCompat
	implements Preference.OnPreferenceChangeListener, ColorPickerDialog.OnColorSelectedListener
{
	private static final String TAG = SettingsFragment.class.getSimpleName();

	protected ListPreference modelPreference;
	private ListPreference candidatesPreference;
	private ListPreference penSizePreference;
	private PreferenceScreen penColorPreference;
	private ListPreference deleteOnShakePreference;

	/**
	 * The summary is left as it was when newValue matches no entry value; preference must be a
	 * ListPreference and newValue a String, or the casts fail.
	 */
	private static void updateSummary(Preference preference, Object newValue) {
		String newSummary = findEntryLabel((ListPreference)preference, (String)newValue);
		if(newSummary != null) {
			preference.setSummary(newSummary);
		}
	}

	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		setPreferencesFromResource(R.xml.preferences, rootKey);
		PreferencesBase context = (PreferencesBase)getActivity();

		modelPreference = findPreference("pref_kr_model");
		modelPreference.setOnPreferenceChangeListener(this);
		// A default is stored first because findEntryLabel calls equals on the value and cannot
		// take null.
		if(modelPreference.getValue() == null) {
			modelPreference.setValue(context.getDefaultModel());
		}

		/* Show information about the model files. */
		CharSequence[] vals = modelPreference.getEntryValues();
		CharSequence[] names = modelPreference.getEntries();
		// Each entry label is a format string filled with the model's formatted download size, so
		// a label "Basic %s" with 12 MB becomes "Basic 12 MB", plus the installed marker when the
		// file is already in the model directory.
		for(int i = 0; i < vals.length; ++i) {
			CharSequence v = vals[i];
			String size = Formatter.formatFileSize(context, context.getResourceManager().getModelInfo(v.toString()).getDownloadSize());
			names[i] = String.format(names[i].toString(), size);
			File modelFile = new File(context.getModelDirectory(), v.toString());
			if(modelFile.exists()) {
				// Add a note that says the variant has already been downloaded.
				String installedMarkerStr = getResources().getString(R.string.installed_marker);
				names[i] = names[i] + " " + installedMarkerStr;
			}
		}
		// The edited labels are set back before the summary is computed, so the summary shows the
		// size and marker too.
		modelPreference.setEntries(names);
		updateSummary(modelPreference, modelPreference.getValue());

		candidatesPreference = findPreference("pref_candidates_size");
		candidatesPreference.setOnPreferenceChangeListener(this);
		updateSummary(candidatesPreference, candidatesPreference.getValue());
		penSizePreference = findPreference("pref_pen_size");
		penSizePreference.setOnPreferenceChangeListener(this);
		updateSummary(penSizePreference, penSizePreference.getValue());
		penColorPreference = findPreference("pref_pen_color");
		penColorPreference.setOnPreferenceChangeListener(this);
		// The pen color is a PreferenceScreen, not a list, so its summary comes from the stored
		// color string rather than an entry lookup.
		penColorPreference.setSummary(PreferencesBase.getPenColorString(context));
		deleteOnShakePreference = findPreference("pref_delete_stroke_on_shake");
		deleteOnShakePreference.setOnPreferenceChangeListener(this);
		updateSummary(deleteOnShakePreference, deleteOnShakePreference.getValue());
		findPreference("acra.enabled").setOnPreferenceChangeListener(this);

		Preference upgradePreference = findPreference("pref_premium_upgrade");
		// Enabled only when an upgrade is available and this is the free version.
		upgradePreference.setEnabled(LicenseChecker.isUpgradeAvailable(context) && RecognizerApplication.isFreeVersion());
	}

	@Override
	public void onDisplayPreferenceDialog(Preference preference) {
		// The base class only builds dialogs for its own preference types, so seek bar preferences
		// get a custom dialog targeted back at this fragment.
		if (preference instanceof SeekBarPreference) {

			SeekBarPreference pref = (SeekBarPreference)preference;
			final SeekBarPreferenceDialog f = SeekBarPreferenceDialog.newInstance(
					pref.getKey(), pref.getDialogMessage(), pref.getMax());
			f.setTargetFragment(this, 0);
			f.show(getFragmentManager(), "androidx.preference.PreferenceFragment.DIALOG");
		} else {
			super.onDisplayPreferenceDialog(preference);
		}
	}

	/**
	 * Returning true lets the preference store newValue; returning false discards it.
	 */
	public boolean onPreferenceChange(final Preference preference, Object newValue) {
		final PreferencesBase context = (PreferencesBase)getActivity();
		final String key = preference.getKey();

		if("pref_kr_model".equals(key)) {
			final String requestedKrModel = (String)newValue;

			File targetFile = new File(PreferencesBase.getModelPath(context.getModelDirectory(), requestedKrModel));
			if(targetFile.exists()) {
				updateSummary(preference, newValue);
				return true;
			}

			// check how much free space we have avaible
			StatFs fs = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
			// The cast to long comes before the multiply, so 4096-byte blocks times 1,000,000
			// blocks gives 4,096,000,000 instead of overflowing the int maximum of 2,147,483,647.
			long freeSpaceBytes = (long)fs.getBlockSize() * fs.getAvailableBlocks();
			Log.d(TAG, String.format("Free space on SD card %d bytes", freeSpaceBytes));

			long neededSpaceBytes = context.getResourceManager().getModelInfo(requestedKrModel).getRequiredSpace();
			Log.d(TAG, String.format("Needed free space: %d bytes", neededSpaceBytes));

			// With too little space, a dialog shows both byte counts and the choice is rejected.
			if(freeSpaceBytes < neededSpaceBytes) {
				Log.w(TAG, String.format("Need %d free space but only have %d",
							neededSpaceBytes, freeSpaceBytes));
				FeatureDialogs.createNotEnoughSpaceDialog(
						context, neededSpaceBytes, freeSpaceBytes).show();
				return false;
			}

			// download the new model files
			context.downloadModel(requestedKrModel);
			// False keeps the old model as the stored value and summary while the download runs.
			return false;
		} else if("pref_pen_size".equals(key) ||
				"pref_delete_stroke_on_shake".equals(key) ||
				"pref_candidates_size".equals(key)) {
			updateSummary(preference, newValue);
		}
		// This is a separate if rather than an else branch; pen color and crash-report changes
		// fall through to return true, as do the three list keys above.
		if("pref_pen_color".equals(key)) {
			preference.setSummary((String)newValue);
		}
		if("acra.enabled".equals(key)) {
			// The cast expects the two-state value of the crash reporting switch.
			FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled((Boolean)newValue);
		}
		return true;
	}

	@Override
	public boolean onPreferenceTreeClick(Preference preference) {
		final PreferencesBase context = (PreferencesBase)getActivity();
		final String key = preference.getKey();
		if("pref_delete_resources".equals(key)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			// The dialog cannot be cancelled, so the user must answer yes or no.
			builder.setMessage(R.string.confirm_delete_resources)
				.setCancelable(false)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Deletion runs on a background thread, and the progress indicator and
						// toast run before and after it on the UI thread.
						new AsyncTask<Void, Void, Boolean>() {
							protected Boolean doInBackground(Void ... params) {
								File modelDir = new File(context.getModelDirectory());
								Log.d(TAG, "will try to delete all contents from " + modelDir.getAbsolutePath());
								return PreferencesBase.deleteRecursively(modelDir);
							}
							protected void onPreExecute() {
								context.setProgressBarIndeterminateVisibility(true);
							}
							protected void onPostExecute(Boolean result) {
								context.setProgressBarIndeterminateVisibility(false);

								String toastText = getResources().getString(R.string.delete_success);
								if(!result) {
									toastText = getResources().getString(R.string.delete_failure);
								}
								// Both messages are format strings filled with the model directory
								// path.
								toastText = String.format(toastText, context.getModelDirectory());
								Toast.makeText(context, toastText, Toast.LENGTH_SHORT).show();
								// The activity closes after the delete whether it succeeded or
								// not.
								context.finish();
							}
						}.execute();
					}
				}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
			AlertDialog alert = builder.create();
			alert.show();
			return true;
		} else if("pref_redeem_license".equals(key)) {
			String pkgName = context.getApplication().getPackageName();
			// The action is this app's package name plus a suffix; startActivity throws if no
			// activity handles it.
			startActivity(new Intent(pkgName + ".REDEEM_LICENSE"));
			return true;
		} else if("pref_premium_upgrade".equals(key)) {
			String pkgName = context.getApplication().getPackageName();
			Intent intent = new Intent(pkgName + ".UPGRADE");
			// Matching activities are only logged, and the intent is started whether or not any
			// were found.
			List<ResolveInfo> packages = context.getPackageManager().queryIntentActivities(intent, 0);
			for(ResolveInfo ri : packages) {
				Log.d(TAG, "package name: " + ri.resolvePackageName);
				Log.d(TAG, "package name: " + ri.activityInfo.name);
				Log.d(TAG, "ri: " + ri);
			}
			startActivity(intent);
			return true;
		} else if("pref_pen_color".equals(key)) {
			// The picker opens at the current pen color and reports back to onColorPicked on this
			// fragment.
			ColorPickerDialog colorDialog = new ColorPickerDialog(context, this, PreferencesBase.getPenColor(context));
			colorDialog.setTitle(R.string.pick_color);
			colorDialog.show();
			return true;
		}
		return super.onPreferenceTreeClick(preference);
	}

	/**
	 * Finds the first entry value equal to prefVal and returns the label at the same index, or
	 * null if none matches; with values {"1","2"}, labels {"Small","Large"} and prefVal "2", the
	 * index is 1 and the result is "Large".
	 */
	private static String findEntryLabel(ListPreference p, String prefVal) {
		CharSequence[] entries = p.getEntries();
		CharSequence[] entryValues = p.getEntryValues();
		int valIndex = -1;
		for(int i = 0; i < entryValues.length; ++i) {
			if(prefVal.equals(entryValues[i].toString())) {
				valIndex = i;
				break;
			}
		}
		String entryLabel = null;
		if(valIndex != -1)
			entryLabel = entries[valIndex].toString();
		return entryLabel;
	}

	@Override
	public void onColorPicked(int color) {
		PreferencesBase context = (PreferencesBase)getActivity();

		// Writes ARGB as eight lowercase hex digits, so opaque red 0xFFFF0000 becomes "#ffff0000".
		String colorStr = String.format("#%02x%02x%02x%02x",
				Color.alpha(color),
				Color.red(color),
				Color.green(color),
				Color.blue(color));

		SharedPreferences.Editor editor = PreferencesBase.getPreferencesEditor(getActivity());
		editor.putString("pref_pen_color", colorStr);
		// commit writes synchronously, so the value is stored before the summary is refreshed
		// below.
		editor.commit();

		// Writing through the editor does not call the change listener, so it is called by hand
		// with the new string to update the summary; its return value is ignored.
		Preference.OnPreferenceChangeListener onPreferenceChangeListener =
			penColorPreference.getOnPreferenceChangeListener();
		if(onPreferenceChangeListener != null) {
			onPreferenceChangeListener.onPreferenceChange(penColorPreference, colorStr);
		}
	}

}
