// Stand-in for the app store's billing service (outside code, not part of this app). It answers as the
// store does for a user who has not paid: the inventory holds no purchase and a purchase request ends
// unpaid. Only a test's own call to addPurchaseForTest puts a purchase into the inventory.
package com.android.vending.billing;

import java.util.ArrayList;
import java.util.List;

public final class StoreStandIn {
    public static final int RESULT_OK = 0;
    public static final int RESULT_USER_CANCELED = 1;
    public static final int RESULT_BILLING_UNAVAILABLE = 3;
    public static final int RESULT_ITEM_ALREADY_OWNED = 7;

    public static final String ITEM_TYPE_INAPP = "inapp";

    /** One owned purchase as the store hands it out: the signed JSON and its signature. */
    public static final class OwnedPurchase {
        public final String sku;
        public final String purchaseData;
        public final String signature;

        OwnedPurchase(String sku, String purchaseData, String signature) {
            this.sku = sku;
            this.purchaseData = purchaseData;
            this.signature = signature;
        }
    }

    /** The answer to a purchase request: a response code, plus the purchase only when it is RESULT_OK. */
    public static final class BuyResponse {
        public final int responseCode;
        public final OwnedPurchase purchase;

        BuyResponse(int responseCode, OwnedPurchase purchase) {
            this.responseCode = responseCode;
            this.purchase = purchase;
        }
    }

    private static final List<OwnedPurchase> owned = new ArrayList<>();

    private StoreStandIn() {
    }

    /** Only in-app items are sold, so that is the only supported type. */
    public static int isBillingSupported(String packageName, String itemType) {
        return ITEM_TYPE_INAPP.equals(itemType) && packageName != null ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
    }

    public static synchronized List<OwnedPurchase> getPurchases(String packageName, String itemType) {
        if (isBillingSupported(packageName, itemType) != RESULT_OK) {
            return new ArrayList<>();
        }
        return new ArrayList<>(owned);
    }

    /** No payment can be made through this stand-in: an unowned item stays unpaid. */
    public static synchronized BuyResponse buy(String packageName, String sku, String itemType) {
        if (isBillingSupported(packageName, itemType) != RESULT_OK) {
            return new BuyResponse(RESULT_BILLING_UNAVAILABLE, null);
        }
        for (OwnedPurchase p : owned) {
            if (p.sku.equals(sku)) {
                return new BuyResponse(RESULT_ITEM_ALREADY_OWNED, null);
            }
        }
        return new BuyResponse(RESULT_USER_CANCELED, null);
    }

    /** For tests only: puts a purchase (signed JSON and signature) into the inventory. */
    public static synchronized void addPurchaseForTest(String sku, String purchaseData, String signature) {
        owned.add(new OwnedPurchase(sku, purchaseData, signature));
    }

    /** For tests only: empties the inventory again. */
    public static synchronized void clearPurchasesForTest() {
        owned.clear();
    }
}
