package org.solvonex.recognizer.billing.iab;

import java.util.HashMap;
import java.util.Map;

/**
 * The purchases the store reported, by sku.
 */
public class Inventory {
    private final Map<String, Purchase> purchases = new HashMap<>();

    void addPurchase(Purchase purchase) {
        purchases.put(purchase.getSku(), purchase);
    }

    /**
     * @return the purchase of the sku, or null when the store reported none
     */
    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }
}
