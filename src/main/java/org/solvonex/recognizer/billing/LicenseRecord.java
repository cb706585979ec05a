package org.solvonex.recognizer.billing;

import org.solvonex.recognizer.billing.iab.Purchase;

/**
 * One stored purchase of a sku, as the store reported it.
 */
public class LicenseRecord {

    public enum State {
        PURCHASED, CANCELED, REFUNDED
    }

    private final State state;
    private final String orderId;
    private final String token;
    private final String sku;
    private final long purchaseTime;
    private final String developerPayload;

    public LicenseRecord(State state, String orderId, String token, String sku, long purchaseTime, String developerPayload) {
        this.state = state;
        this.orderId = orderId;
        this.token = token;
        this.sku = sku;
        this.purchaseTime = purchaseTime;
        this.developerPayload = developerPayload;
    }

    /**
     * The record of a purchase the store reported (no developer payload is kept).
     *
     * @throws IllegalArgumentException for an unknown purchase state
     */
    public static LicenseRecord fromPurchase(Purchase purchase) {
        return new LicenseRecord(stateFor(purchase.getPurchaseState()), purchase.getOrderId(), purchase.getToken(),
                purchase.getSku(), purchase.getPurchaseTime(), null);
    }

    /**
     * Maps the store's purchase state: 0 purchased, 1 canceled, 2 refunded.
     *
     * @throws IllegalArgumentException for any other value
     */
    public static State stateFor(int purchaseState) {
        switch (purchaseState) {
            case 0:
                return State.PURCHASED;
            case 1:
                return State.CANCELED;
            case 2:
                return State.REFUNDED;
            default:
                throw new IllegalArgumentException("Unknown purchase state: " + purchaseState);
        }
    }

    public State getState() {
        return state;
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

    public String getDeveloperPayload() {
        return developerPayload;
    }
}
