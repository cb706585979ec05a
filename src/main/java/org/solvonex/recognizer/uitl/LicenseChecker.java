package org.solvonex.recognizer.uitl;

import android.content.Context;

import org.solvonex.recognizer.BoolResources;

public class LicenseChecker {

    /**
     * Whether the upgrade to the full version is offered (bool resource enable_market_upgrades).
     */
    public static boolean isUpgradeAvailable(Context context) {
        return context.getResources().getBoolean(BoolResources.enable_market_upgrades);
    }
}
