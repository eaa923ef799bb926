package com.android.billingclient.api;

// Stand-in for Google Play Billing (not served by any registry here): only the members that
// MenuFragment calls. It always answers unpaid; BillingClient.setPurchasedForTest is for tests.

public class ProductDetails {
    final String productId;

    ProductDetails(String productId) {
        this.productId = productId;
    }
}
