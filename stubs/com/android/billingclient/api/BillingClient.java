// Stand-in for Google Play's billing service, which cannot run here. It acts as the store on a
// device: the store it talks to holds no product and no purchase, so every caller is unpaid, until
// a test's own call lists a product, owns a purchase, fails the connection or ends the next flow.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class BillingClient {
    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ERROR = 6;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class ProductType {
        public static final String SUBS = "subs";
    }

    public interface PurchasesUpdatedListener {
        void onPurchasesUpdated(BillingResult result, List<Purchase> purchases);
    }

    public interface ProductDetailsResponseListener {
        void onProductDetailsResponse(BillingResult result, QueryProductDetailsResult productResult);
    }

    public interface PurchasesResponseListener {
        void onQueryPurchasesResponse(BillingResult result, List<Purchase> purchases);
    }

    public interface AcknowledgePurchaseResponseListener {
        void onAcknowledgePurchaseResponse(BillingResult result);
    }

    public static final class QueryProductDetailsResult {
        private final List<ProductDetails> productDetailsList;
        QueryProductDetailsResult(List<ProductDetails> productDetailsList) { this.productDetailsList = productDetailsList; }
        public List<ProductDetails> getProductDetailsList() { return productDetailsList; }
    }

    private static final List<ProductDetails> listed = new ArrayList<>();
    private static final List<Purchase> owned = new ArrayList<>();
    private static int connectionCode;
    private static BillingResult nextFlowResult;
    private static Purchase nextFlowPurchase;

    /** Empties the store: no product, no purchase, a working connection and a flow the user cancels. */
    public static void resetStore() {
        listed.clear(); owned.clear(); connectionCode = BillingResponseCode.OK;
        cancelNextFlow();
    }

    private static void cancelNextFlow() { endNextFlow(new BillingResult(BillingResponseCode.USER_CANCELED, "User canceled"), null); }

    public static void listProduct(ProductDetails product) { listed.add(product); }
    public static void ownPurchase(Purchase purchase) { owned.add(purchase); }
    public static void failConnection(int responseCode) { connectionCode = responseCode; }

    /** How the next billing flow ends; an OK end with a purchase makes that purchase owned. */
    public static void endNextFlow(BillingResult result, Purchase purchase) { nextFlowResult = result; nextFlowPurchase = purchase; }

    static { resetStore(); }

    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) { this.listener = listener; }

    public static Builder newBuilder(Context context) { return new Builder(); }

    /** A failed connection drops clients that were connected too. */
    public boolean isReady() { return ready && connectionCode == BillingResponseCode.OK; }

    /**
     * Answers the setup listener at once on the calling thread and never calls
     * onBillingServiceDisconnected, while the real client reports setup asynchronously.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        ready = connectionCode == BillingResponseCode.OK;
        stateListener.onBillingSetupFinished(new BillingResult(connectionCode, ready ? "" : "Billing service unavailable"));
    }

    /**
     * This method and queryPurchasesAsync answer OK whether or not the client is ready. The real
     * client reports an error when called while disconnected.
     */
    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        List<ProductDetails> found = listed.stream()
            .filter(p -> params.products.stream().anyMatch(q -> q.productId.equals(p.getProductId()) && q.productType.equals(p.getProductType())))
            .collect(Collectors.toList());
        responseListener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), new QueryProductDetailsResult(found));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        List<Purchase> found = owned.stream().filter(p -> p.productType.equals(params.productType)).collect(Collectors.toList());
        responseListener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK, ""), found);
    }

    /** Opens the flow; its end reaches the listener given to setListener afterwards, on the main thread. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        BillingResult result = nextFlowResult;
        Purchase purchase = nextFlowPurchase;
        cancelNextFlow();
        if (result.getResponseCode() == BillingResponseCode.OK && purchase != null) owned.add(purchase);
        new Handler(Looper.getMainLooper()).post(() -> listener.onPurchasesUpdated(result, purchase == null ? null : List.of(purchase)));
        return new BillingResult(BillingResponseCode.OK, "");
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        Purchase purchase = owned.stream().filter(p -> p.getPurchaseToken().equals(params.purchaseToken)).findFirst().orElse(null);
        // Sets the flag on the very Purchase object the test holds, whereas a real Purchase keeps
        // the state it was parsed with.
        if (purchase != null) purchase.acknowledged = true;
        responseListener.onAcknowledgePurchaseResponse(purchase != null
            ? new BillingResult(BillingResponseCode.OK, "")
            : new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "Item not owned"));
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) { this.listener = listener; return this; }
        public Builder enablePendingPurchases(PendingPurchasesParams params) { return this; }
        public Builder enableAutoServiceReconnection() { return this; }
        public BillingClient build() { return new BillingClient(listener); }
    }
}
