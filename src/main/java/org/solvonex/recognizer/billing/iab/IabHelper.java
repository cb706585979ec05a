/*
 * Wraps the store's in-app billing calls for one package. startSetup must succeed before
 * queryInventoryAsync or launchPurchaseFlow; otherwise they throw IllegalStateException, and
 * dispose undoes setup for good. Query and purchase results are posted to the main looper through
 * deliver, which drops them once disposed is set. The volatile flags are written on the caller's
 * thread and read on the worker and main threads.
 */
package org.solvonex.recognizer.billing.iab;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.vending.billing.StoreStandIn;

import org.json.JSONException;

/**
 * Talks to the store's billing service: setup, inventory query and purchase requests. Results are
 * delivered on the main thread; nothing is delivered after dispose().
 */
public class IabHelper {
    private static final String TAG = IabHelper.class.getSimpleName();

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    private final String packageName;
    /**
     * Bound to the main looper, so callbacks run on the UI thread whichever thread starts a
     * request.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean setupDone;
    private volatile boolean disposed;

    public IabHelper(Context context) {
        packageName = context.getApplicationContext().getPackageName();
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        int response = StoreStandIn.isBillingSupported(packageName, StoreStandIn.ITEM_TYPE_INAPP);
        // Only RESULT_OK marks setup done. Calling startSetup again after dispose still leaves
        // requests throwing, because checkSetupDone also tests disposed.
        setupDone = response == StoreStandIn.RESULT_OK;
        IabResult result = new IabResult(response, setupDone ? "Setup successful" : "Billing unavailable");
        Log.d(TAG, "setup: " + result);
        // Called directly on the caller's thread before startSetup returns, not posted through
        // deliver.
        listener.onIabSetupFinished(result);
    }

    /**
     * Runs the inventory query on a worker thread and calls back on the main thread.
     */
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        checkSetupDone();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Keyed by sku, so a later purchase of the same sku replaces an earlier one.
                final Inventory inventory = new Inventory();
                IabResult result;
                try {
                    for (StoreStandIn.OwnedPurchase p : StoreStandIn.getPurchases(packageName, StoreStandIn.ITEM_TYPE_INAPP)) {
                        inventory.addPurchase(new Purchase(p.purchaseData, p.signature));
                    }
                    result = new IabResult(StoreStandIn.RESULT_OK, "Inventory refresh successful");
                } catch (JSONException e) {
                    Log.e(TAG, "Bad purchase data from the store: " + e.getMessage(), e);
                    result = new IabResult(StoreStandIn.RESULT_BILLING_UNAVAILABLE, "Bad purchase data: " + e.getMessage());
                }
                final IabResult finalResult = result;
                deliver(new Runnable() {
                    @Override
                    public void run() {
                        listener.onQueryInventoryFinished(finalResult, inventory);
                    }
                });
            }
        }, "iab-inventory").start();
    }

    /**
     * Asks the store to buy the sku and calls back on the main thread with the store's answer.
     */
    public void launchPurchaseFlow(final String sku, final OnIabPurchaseFinishedListener listener) {
        checkSetupDone();
        // A blocking store call on the caller's thread; only the callback is posted.
        StoreStandIn.BuyResponse response = StoreStandIn.buy(packageName, sku, StoreStandIn.ITEM_TYPE_INAPP);
        Purchase purchase = null;
        IabResult result;
        // Only this branch can yield a purchase. RESULT_OK without purchase data falls to the last
        // branch, which gives a success result with a null purchase.
        if (response.responseCode == StoreStandIn.RESULT_OK && response.purchase != null) {
            try {
                purchase = new Purchase(response.purchase.purchaseData, response.purchase.signature);
                result = new IabResult(StoreStandIn.RESULT_OK, "Purchase successful");
            } catch (JSONException e) {
                result = new IabResult(StoreStandIn.RESULT_BILLING_UNAVAILABLE, "Bad purchase data: " + e.getMessage());
            }
        } else if (response.responseCode == StoreStandIn.RESULT_ITEM_ALREADY_OWNED) {
            result = new IabResult(response.responseCode, "Item already owned");
        } else if (response.responseCode == StoreStandIn.RESULT_USER_CANCELED) {
            result = new IabResult(response.responseCode, "Not purchased");
        } else {
            result = new IabResult(response.responseCode, "Billing unavailable");
        }
        Log.d(TAG, "purchase of " + sku + ": " + result);
        final IabResult finalResult = result;
        final Purchase finalPurchase = purchase;
        deliver(new Runnable() {
            @Override
            public void run() {
                listener.onIabPurchaseFinished(finalResult, finalPurchase);
            }
        });
    }

    public void dispose() {
        disposed = true;
        setupDone = false;
        // Clears callbacks already queued; the check in deliver covers any posted afterwards.
        mainHandler.removeCallbacksAndMessages(null);
    }

    private void deliver(final Runnable callback) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Checked when the callback runs, not when it is posted, because dispose can
                // happen in between.
                if (disposed) {
                    return;
                }
                callback.run();
            }
        });
    }

    private void checkSetupDone() {
        // Also throws after dispose, which clears setupDone and sets disposed.
        if (disposed || !setupDone) {
            throw new IllegalStateException("IabHelper is not set up");
        }
    }
}
