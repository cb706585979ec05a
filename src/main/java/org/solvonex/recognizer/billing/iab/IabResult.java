/*
 * Pairs a store response code with a message for logging and display. Only RESULT_OK counts as
 * success, so codes such as item already owned or user canceled are failures.
 */
package org.solvonex.recognizer.billing.iab;

import com.android.vending.billing.StoreStandIn;

/**
 * Outcome of a store request: the store's response code and a message.
 */
public class IabResult {
    private final int response;
    private final String message;

    public IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return response == StoreStandIn.RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        // Includes the raw code so logs show which failure occurred.
        return "IabResult: " + message + " (response " + response + ")";
    }
}
