/*
 * Runs one of two billing flows, chosen by the intent action, and reports the outcome in a single
 * TextView. Restore runs on an AsyncTask: it first clears an unreadable license database, then
 * copies verified store purchases into it, and finally asks LicenseManager whether the sku is
 * licensed. Buying goes through IabHelper: setup, then the purchase flow, whose listener verifies
 * the signature, saves the record and checks the license again. onDestroy stops both helpers.
 */
package org.solvonex.recognizer.billing;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.solvonex.recognizer.R;
import org.solvonex.recognizer.RecognizerApplication;
import org.solvonex.recognizer.billing.iab.IabHelper;
import org.solvonex.recognizer.billing.iab.IabResult;
import org.solvonex.recognizer.billing.iab.Purchase;

/**
 * Handles the actions &lt;package&gt;.REDEEM_LICENSE (restore purchases from the store) and
 * &lt;package&gt;.UPGRADE (buy the full version), and shows the store's answer.
 */
public class PurchaseActivity extends AppCompatActivity {
    private static final String TAG = PurchaseActivity.class.getSimpleName();

    private TextView messageText;
    private BillingService billingService;
    private IabHelper iabHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        messageText = new TextView(this);
        // Converts 16 density-independent pixels to pixels, truncated; at density 2.0 this gives
        // 32.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        messageText.setPadding(padding, padding, padding, padding);
        setContentView(messageText);
        String action = getIntent().getAction();
        // Any other action, including a missing one, falls through to restore.
        if ((getPackageName() + ".UPGRADE").equals(action)) {
            setTitle(R.string.get_full_version);
            upgrade();
        } else {
            setTitle(R.string.redeem_license_title);
            restore();
        }
    }

    private LicenseManager getLicenseManager() {
        return RecognizerApplication.getInstance().getLicenseManager();
    }

    private void restore() {
        messageText.setText(R.string.restoring_transactions);
        // Kept in a field so onDestroy can unbind it.
        billingService = new BillingService(this);
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                // The store is the record of what was bought: an unreadable database is rebuilt from it.
                LicenseDatabase.getInstance(PurchaseActivity.this).resetIfCorrupt();
                // Both calls block on disk and store access, so they run on the background thread.
                // The result is false when billing is unsupported or the service was already
                // unbound.
                return billingService.restoreTransactions();
            }

            @Override
            protected void onPostExecute(Boolean wentThrough) {
                // The task can outlive the activity; this check keeps a closed screen from being
                // updated.
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                if (!wentThrough) {
                    messageText.setText(R.string.restore_tranasactions_failed);
                } else if (getLicenseManager().isLicensed(PurchaseActivity.this)) {
                    messageText.setText(R.string.license_restored);
                } else {
                    messageText.setText(R.string.no_purchase_found);
                }
            }
        }.execute();
    }

    private void upgrade() {
        messageText.setText(R.string.contacting_store);
        iabHelper = new IabHelper(this);
        // With the shown IabHelper, setup answers on this thread before startSetup returns.
        iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                if (result.isFailure()) {
                    messageText.setText(getString(R.string.purchase_not_completed, result.getMessage()));
                    return;
                }
                iabHelper.launchPurchaseFlow(getLicenseManager().getSku(), purchaseListener);
            }
        });
    }

    private final IabHelper.OnIabPurchaseFinishedListener purchaseListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            // The purchase can be null even with a success result, when the store sends RESULT_OK
            // without purchase data.
            if (result.isFailure() || purchase == null) {
                Log.d(TAG, "Purchase not completed: " + result);
                messageText.setText(getString(R.string.purchase_not_completed, result.getMessage()));
                return;
            }
            // Only a purchase with a valid signature is stored.
            if (!Security.verifyPurchase(purchase.getOriginalJson(), purchase.getSignature())) {
                messageText.setText(getString(R.string.purchase_not_completed, getString(R.string.purchase_not_verified)));
                return;
            }
            try {
                // Replaces any earlier record of the sku. stateFor may throw
                // IllegalArgumentException and the database SQLiteException; the catch below
                // handles both.
                LicenseDatabase.getInstance(PurchaseActivity.this).saveRecord(LicenseRecord.fromPurchase(purchase));
                // A saved state other than PURCHASED, for example CANCELED from state 1, shows
                // no_purchase_found.
                messageText.setText(getLicenseManager().isLicensed(PurchaseActivity.this)
                        ? R.string.license_restored : R.string.no_purchase_found);
            } catch (RuntimeException e) {
                Log.e(TAG, "Cannot save the purchase: " + e.getMessage(), e);
                messageText.setText(getString(R.string.purchase_not_completed, e.getMessage()));
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (billingService != null) {
            // restoreTransactions checks this flag only on entry, so a restore that is already
            // running still finishes.
            billingService.unbind();
        }
        if (iabHelper != null) {
            // After dispose, pending results are dropped and further IabHelper requests throw
            // IllegalStateException.
            iabHelper.dispose();
            iabHelper = null;
        }
    }
}
