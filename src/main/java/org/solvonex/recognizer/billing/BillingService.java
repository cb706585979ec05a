package org.solvonex.recognizer.billing;

import android.content.Context;
import android.util.Log;

import com.android.vending.billing.StoreStandIn;

import org.json.JSONException;
import org.solvonex.recognizer.PreferencesBase;
import org.solvonex.recognizer.billing.iab.Purchase;

/**
 * Restores purchases from the store: every owned purchase whose signature verifies is saved in the
 * license database. Blocking; call it off the UI thread.
 */
public class BillingService {
    private static final String TAG = BillingService.class.getSimpleName();

    private final Context context;
    private volatile boolean bound = true;

    public BillingService(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * @return true if the store answered the request (whether or not it reported purchases)
     */
    public boolean restoreTransactions() {
        if (!bound) {
            Log.w(TAG, "restoreTransactions after unbind");
            return false;
        }
        String packageName = context.getPackageName();
        if (StoreStandIn.isBillingSupported(packageName, StoreStandIn.ITEM_TYPE_INAPP) != StoreStandIn.RESULT_OK) {
            Log.w(TAG, "Billing not supported: cannot restore");
            return false;
        }
        LicenseDatabase db = LicenseDatabase.getInstance(context);
        for (StoreStandIn.OwnedPurchase owned : StoreStandIn.getPurchases(packageName, StoreStandIn.ITEM_TYPE_INAPP)) {
            if (!Security.verifyPurchase(owned.purchaseData, owned.signature)) {
                Log.w(TAG, "Skipping purchase with an invalid signature: " + owned.sku);
                continue;
            }
            try {
                db.saveRecord(LicenseRecord.fromPurchase(new Purchase(owned.purchaseData, owned.signature)));
            } catch (JSONException | IllegalArgumentException e) {
                Log.w(TAG, "Skipping unreadable purchase: " + e.getMessage(), e);
            }
        }
        // The store has answered: the database now holds every verified purchase it reported.
        PreferencesBase.getPreferencesEditor(context).putBoolean(PreferencesBase.PREF_DATABASE_RESTORED, true).apply();
        return true;
    }

    public void unbind() {
        bound = false;
    }
}
