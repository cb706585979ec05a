package org.solvonex.recognizer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.format.Formatter;

import org.solvonex.recognizer.uitl.LicenseChecker;

public class FeatureDialogs {

    private static final String PREF_TIP_SHOWN_PREFIX = "pref_tip_shown_";

    public static Dialog createMessageDialog(Context context, int titleId, int messageId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(titleId);
        builder.setMessage(messageId);
        builder.setPositiveButton(R.string.ok, dismissListener());
        return builder.create();
    }

    public static Dialog createFeatureDialog(Context context, int featureNameId) {
        return createFeatureDialog(context, featureNameId, false);
    }

    /**
     * "This feature is not in this version": a close button and, when upgrades are offered, a button
     * that opens the upgrade screen.
     *
     * @param fromOtherApp true when the screen was opened by another app (e.g. from an input method)
     *                     and must stay as it is: the upgrade screen then opens in a task of its own,
     *                     and the calling screen keeps its state for when the user comes back.
     */
    public static Dialog createFeatureDialog(final Context context, int featureNameId, final boolean fromOtherApp) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.feature_not_available_title);
        builder.setMessage(context.getString(R.string.feature_not_available_message, context.getString(featureNameId)));
        builder.setIcon(android.R.drawable.ic_dialog_info);
        if (LicenseChecker.isUpgradeAvailable(context)) {
            builder.setPositiveButton(R.string.get_full_version, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    Intent intent = new Intent(context.getPackageName() + ".UPGRADE");
                    if (fromOtherApp) {
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }
                    context.startActivity(intent);
                }
            });
        }
        builder.setNegativeButton(R.string.close, dismissListener());
        return builder.create();
    }

    public static Dialog createNotEnoughSpaceDialog(Context context, long neededBytes, long freeBytes) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.not_enough_space_title);
        builder.setMessage(context.getString(R.string.not_enough_space_message,
                Formatter.formatFileSize(context, neededBytes), Formatter.formatFileSize(context, freeBytes)));
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setPositiveButton(R.string.ok, dismissListener());
        return builder.create();
    }

    /**
     * Shows the tip the first time it is asked for under this key; later calls do nothing.
     */
    public static void showTip(Context context, String key, int messageId) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String prefKey = PREF_TIP_SHOWN_PREFIX + key;
        if (prefs.getBoolean(prefKey, false)) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.tip);
        builder.setMessage(messageId);
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setPositiveButton(R.string.ok, dismissListener());
        builder.create().show();
        prefs.edit().putBoolean(prefKey, true).apply();
    }

    private static DialogInterface.OnClickListener dismissListener() {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        };
    }
}
