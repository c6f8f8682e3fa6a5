// Stand-in for Google Play's billing service, which cannot run here (see BillingClient).
package com.android.billingclient.api;

import java.util.List;

public final class Purchase {
    public static final class PurchaseState {
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;
    }

    final String productType;
    private final List<String> products;
    private final int purchaseState;
    private final String purchaseToken;
    boolean acknowledged;

    /**
     * The library builds a Purchase from the store's JSON and signature; this constructor takes
     * the fields directly.
     */
    public Purchase(String productType, List<String> products, int purchaseState, String purchaseToken, boolean acknowledged) {
        this.productType = productType;
        this.products = products;
        this.purchaseState = purchaseState;
        this.purchaseToken = purchaseToken;
        this.acknowledged = acknowledged;
    }

    public List<String> getProducts() { return products; }
    public int getPurchaseState() { return purchaseState; }
    public String getPurchaseToken() { return purchaseToken; }
    public boolean isAcknowledged() { return acknowledged; }
}
