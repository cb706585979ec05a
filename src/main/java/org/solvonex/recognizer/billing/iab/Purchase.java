/*
 * Parses the store's purchase JSON once, in the constructor, and keeps the original string and its
 * signature so the signature can be checked against the exact text received. Missing fields do not
 * throw: strings become empty, and purchaseTime and purchaseState become 0. Only unparsable JSON
 * throws JSONException.
 */
package org.solvonex.recognizer.billing.iab;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the store reports it: the signed JSON, its signature and the fields read from the JSON.
 */
public class Purchase {
    private final String originalJson;
    private final String signature;
    private final String orderId;
    private final String sku;
    private final long purchaseTime;
    private final int purchaseState;
    private final String token;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        this.originalJson = jsonPurchaseInfo;
        this.signature = signature;
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        orderId = o.optString("orderId");
        sku = o.optString("productId");
        purchaseTime = o.optLong("purchaseTime");
        // A missing state reads as 0, which LicenseRecord.stateFor maps to PURCHASED.
        purchaseState = o.optInt("purchaseState");
        // Prefers "token", then "purchaseToken", then an empty string.
        token = o.optString("token", o.optString("purchaseToken"));
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getToken() {
        return token;
    }

    public String getSku() {
        return sku;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }
}
