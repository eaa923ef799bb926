package com.android.billingclient.api;

// Stand-in for Google Play Billing (not served by any registry here): only the members that
// MenuFragment calls. It always answers unpaid; BillingClient.setPurchasedForTest is for tests.

public class BillingResult {
    private final int responseCode;
    private final String debugMessage;

    BillingResult(int responseCode, String debugMessage) {
        this.responseCode = responseCode;
        this.debugMessage = debugMessage;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getDebugMessage() {
        return debugMessage;
    }
}
