/*
 * Decides whether the user has full access by combining a local three-day trial with one yearly
 * Google Play subscription, and keeps a 30-day offline cache of a confirmed subscription. Each
 * plugin method first goes through connect, then optionally through queryProduct to load the
 * product, and then through queryEntitlement or the billing flow. Most paths end in resolveState,
 * which merges the billing result with trialState, using a clock from effectiveNow that does not
 * run backwards between calls. The trial start, the last seen time and the offline expiry are
 * stored in SharedPreferences. The fields annualProduct and pendingPurchaseCall are shared between
 * plugin calls and the purchase listener.
 */
package com.galbezo.engineeringfileviewer;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.SystemClock;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.Collections;
import java.util.List;

@CapacitorPlugin(name = "GooglePlayBilling")
public class GooglePlayBillingPlugin extends Plugin {
    private static final String PRODUCT_ID = "cad_viewer_friendly_annual";
    private static final String PREFS = "cad_viewer_entitlement";
    private static final String KEY_TRIAL_START = "trial_start_ms";
    private static final String KEY_LAST_WALL = "last_wall_ms";
    private static final String KEY_LAST_ELAPSED = "last_elapsed_ms";
    private static final String KEY_OFFLINE_PREMIUM_UNTIL = "offline_premium_until_ms";
    /**
     * Durations are in milliseconds; for example, the trial is 3 × 86,400,000 = 259,200,000 ms.
     */
    private static final long TRIAL_MS = 3L * 24L * 60L * 60L * 1000L;
    private static final long OFFLINE_GRACE_MS = 30L * 24L * 60L * 60L * 1000L;
    private static final long DAY_MS = 24L * 60L * 60L * 1000L;

    /**
     * Built in load, and every plugin method assumes it already exists.
     */
    private BillingClient billingClient;
    private SharedPreferences prefs;
    /**
     * Set by queryProduct; it is null when the query fails or returns nothing, which makes
     * purchase reject and displayPrice return null.
     */
    private ProductDetails annualProduct;
    /**
     * Holds the purchase call between launchBillingFlow and onPurchasesUpdated; every branch that
     * finishes that call clears it, and an update that arrives with no waiting call is ignored.
     */
    private PluginCall pendingPurchaseCall;

    @Override
    public void load() {
        prefs = getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        ensureTrialStart();
        billingClient = BillingClient.newBuilder(getContext())
            .setListener(this::onPurchasesUpdated)
            .enablePendingPurchases(
                PendingPurchasesParams.newBuilder().enableOneTimeProducts().build()
            )
            .enableAutoServiceReconnection()
            .build();
    }

    /**
     * Writes the trial start only once, on the first load that finds no stored value. It uses the
     * package's first install time when that is available, caps it at now, and seeds the two clock
     * anchors that effectiveNow reads.
     */
    private void ensureTrialStart() {
        if (prefs.contains(KEY_TRIAL_START)) return;
        long trustedStart = System.currentTimeMillis();
        try {
            PackageInfo info = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
            if (info.firstInstallTime > 0) trustedStart = info.firstInstallTime;
        } catch (Exception ignored) {}
        long now = System.currentTimeMillis();
        if (trustedStart > now) trustedStart = now;
        prefs.edit().putLong(KEY_TRIAL_START, trustedStart).putLong(KEY_LAST_WALL, now).putLong(KEY_LAST_ELAPSED, SystemClock.elapsedRealtime()).apply();
    }

    /**
     * Moves the stored wall time forward by the change in time since boot, then takes the largest
     * of that estimate, the current wall clock and the stored value. For example, with stored wall
     * 1,000 and stored elapsed 500, a current elapsed of 800 and a wall clock of 900 give an
     * estimate of 1,300, which is returned and stored. After a reboot, elapsed falls below the
     * stored value, so the wall clock is used as the estimate instead.
     */
    private long effectiveNow() {
        long wall = System.currentTimeMillis();
        long elapsed = SystemClock.elapsedRealtime();
        long storedWall = prefs.getLong(KEY_LAST_WALL, wall);
        long storedElapsed = prefs.getLong(KEY_LAST_ELAPSED, elapsed);
        long elapsedEstimate = elapsed >= storedElapsed ? storedWall + (elapsed - storedElapsed) : wall;
        long effective = Math.max(wall, Math.max(elapsedEstimate, storedWall));
        prefs.edit().putLong(KEY_LAST_WALL, effective).putLong(KEY_LAST_ELAPSED, elapsed).apply();
        return effective;
    }

    private static class TrialState {
        final boolean active;
        final boolean expired;
        final int daysRemaining;
        final long endsAt;
        TrialState(boolean active, boolean expired, int daysRemaining, long endsAt) {
            this.active = active; this.expired = expired; this.daysRemaining = daysRemaining; this.endsAt = endsAt;
        }
    }

    private TrialState trialState(long now) {
        // The default of now would restart the trial, but ensureTrialStart in load has already
        // stored a start time.
        long end = prefs.getLong(KEY_TRIAL_START, now) + TRIAL_MS;
        long remaining = Math.max(0L, end - now);
        boolean active = remaining > 0;
        // Days are rounded up, so 1.5 days left gives 2 and 1 ms left gives 1; an ended trial
        // reports 0.
        int days = active ? (int) Math.max(1L, (remaining + DAY_MS - 1L) / DAY_MS) : 0;
        return new TrialState(active, !active, days, end);
    }

    @PluginMethod
    public void getStatus(PluginCall call) {
        // Product details are loaded first so that the status can include displayPrice and an
        // accurate productAvailable.
        connect(() -> queryProduct(() -> queryEntitlement(call, true), call), call);
    }

    @PluginMethod
    public void purchase(PluginCall call) {
        connect(() -> queryProduct(() -> {
            // Only the first subscription offer is used, and its token is required to launch the
            // flow.
            if (annualProduct == null || annualProduct.getSubscriptionOfferDetails() == null || annualProduct.getSubscriptionOfferDetails().isEmpty()) {
                call.reject("Subscription is not available from Google Play."); return;
            }
            String token = annualProduct.getSubscriptionOfferDetails().get(0).getOfferToken();
            BillingFlowParams.ProductDetailsParams item = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(annualProduct).setOfferToken(token).build();
            // The outcome arrives later through onPurchasesUpdated, which reads this field; if the
            // launch itself fails, the field is cleared and the call is rejected here.
            pendingPurchaseCall = call;
            BillingResult result = billingClient.launchBillingFlow(getActivity(), BillingFlowParams.newBuilder().setProductDetailsParamsList(Collections.singletonList(item)).build());
            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) { pendingPurchaseCall = null; call.reject(result.getDebugMessage()); }
        }, call), call);
    }

    @PluginMethod
    public void restore(PluginCall call) {
        // Skips queryProduct, so the result has no displayPrice, and productAvailable reflects
        // whatever annualProduct was last loaded.
        connect(() -> queryEntitlement(call, false), call);
    }

    /**
     * Runs ready immediately when the client is already connected, otherwise once setup succeeds;
     * a failed setup resolves from the offline cache rather than rejecting.
     */
    private void connect(Runnable ready, PluginCall call) {
        if (billingClient.isReady()) { ready.run(); return; }
        billingClient.startConnection(new BillingClientStateListener() {
            @Override public void onBillingSetupFinished(BillingResult result) {
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) ready.run();
                else resolveOffline(call, true, "offline");
            }
            @Override public void onBillingServiceDisconnected() {}
        });
    }

    /**
     * A failed query leaves annualProduct null but still continues, so the caller decides what a
     * missing product means.
     */
    private void queryProduct(Runnable done, PluginCall call) {
        QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.newBuilder()
            .setProductId(PRODUCT_ID).setProductType(BillingClient.ProductType.SUBS).build();
        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder().setProductList(Collections.singletonList(product)).build();
        billingClient.queryProductDetailsAsync(params, (result, productResult) -> {
            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                annualProduct = null; done.run(); return;
            }
            annualProduct = productResult.getProductDetailsList().isEmpty() ? null : productResult.getProductDetailsList().get(0);
            done.run();
        });
    }

    /**
     * When includePrice is true, displayPrice is added to the result.
     */
    private void queryEntitlement(PluginCall call, boolean includePrice) {
        // Only a PURCHASED subscription for this product counts; it is acknowledged if needed and
        // the offline cache is refreshed. Otherwise the cached grant is removed so that only the
        // trial can give access, and the state becomes pending if any returned purchase is
        // pending.
        QueryPurchasesParams params = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build();
        billingClient.queryPurchasesAsync(params, (result, purchases) -> {
            // If the purchase query fails, the cached offline grant decides.
            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) { resolveOffline(call, includePrice, "offline"); return; }
            Purchase active = purchases.stream().filter(p -> p.getProducts().contains(PRODUCT_ID) && p.getPurchaseState() == Purchase.PurchaseState.PURCHASED).findFirst().orElse(null);
            if (active != null) acknowledge(active, () -> { cacheOnlinePremium(); resolveState(call, true, true, includePrice ? displayPrice() : null, "purchased"); });
            else {
                prefs.edit().remove(KEY_OFFLINE_PREMIUM_UNTIL).apply();
                boolean pending = purchases.stream().anyMatch(p -> p.getPurchaseState() == Purchase.PurchaseState.PENDING);
                resolveState(call, false, false, includePrice ? displayPrice() : null, pending ? "pending" : "none");
            }
        });
    }

    /**
     * Each confirmed subscription sets offline validity to 30 days after the current effective
     * time.
     */
    private void cacheOnlinePremium() { prefs.edit().putLong(KEY_OFFLINE_PREMIUM_UNTIL, effectiveNow() + OFFLINE_GRACE_MS).apply(); }
    private void resolveOffline(PluginCall call, boolean includePrice, String state) {
        // True only while the stored expiry is later than the effective time; when nothing is
        // stored the default of 0 makes it false.
        boolean premium = prefs.getLong(KEY_OFFLINE_PREMIUM_UNTIL, 0L) > effectiveNow();
        resolveState(call, premium, premium, includePrice ? displayPrice() : null, state);
    }
    private String displayPrice() {
        if (annualProduct == null || annualProduct.getSubscriptionOfferDetails() == null || annualProduct.getSubscriptionOfferDetails().isEmpty()) return null;
        // Takes the price from the last pricing phase of the first offer.
        List<ProductDetails.PricingPhase> phases = annualProduct.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList();
        return phases.isEmpty() ? null : phases.get(phases.size() - 1).getFormattedPrice();
    }

    /**
     * Cancellation and pending purchases resolve with state cancelled or pending, other failures
     * reject, and a purchased subscription is acknowledged before it resolves as purchased.
     */
    private void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        PluginCall call = pendingPurchaseCall; if (call == null) return;
        if (result.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) { pendingPurchaseCall = null; resolveState(call, false, false, displayPrice(), "cancelled"); return; }
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK || purchases == null) { pendingPurchaseCall = null; call.reject(result.getDebugMessage()); return; }
        Purchase purchase = purchases.stream().filter(p -> p.getProducts().contains(PRODUCT_ID)).findFirst().orElse(null);
        if (purchase == null) { pendingPurchaseCall = null; call.reject("Purchase result did not contain the subscription."); return; }
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) { pendingPurchaseCall = null; resolveState(call, false, false, displayPrice(), "pending"); return; }
        // The field is cleared only after acknowledgement succeeds, because the failure path in
        // acknowledge rejects through pendingPurchaseCall.
        acknowledge(purchase, () -> { cacheOnlinePremium(); pendingPurchaseCall = null; resolveState(call, true, true, displayPrice(), "purchased"); });
    }

    private void acknowledge(Purchase purchase, Runnable onReady) {
        // A purchase that is already acknowledged goes straight to onReady; otherwise onReady runs
        // only after a successful acknowledgement.
        if (purchase.isAcknowledged()) { onReady.run(); return; }
        AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
        billingClient.acknowledgePurchase(params, result -> {
            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) onReady.run();
            else if (pendingPurchaseCall != null) { PluginCall c = pendingPurchaseCall; pendingPurchaseCall = null; c.reject(result.getDebugMessage()); }
        });
    }

    private void resolveState(PluginCall call, boolean subscriptionActive, boolean offlineCache, String price, String billingState) {
        TrialState trial = trialState(effectiveNow());
        // fullAccess, which is also sent as isPremium, is true when the subscription is active or
        // the trial is still running; offlineCache is reported only when the state is offline.
        boolean fullAccess = subscriptionActive || trial.active;
        JSObject out = new JSObject();
        out.put("isPremium", fullAccess); out.put("fullAccess", fullAccess); out.put("subscriptionActive", subscriptionActive);
        out.put("trialActive", trial.active); out.put("trialExpired", trial.expired); out.put("trialDaysRemaining", trial.daysRemaining); out.put("trialEndsAt", trial.endsAt);
        out.put("offlineValidUntil", prefs.getLong(KEY_OFFLINE_PREMIUM_UNTIL, 0L)); out.put("state", billingState);
        out.put("productAvailable", annualProduct != null); out.put("offlineCache", offlineCache && "offline".equals(billingState));
        if (price != null) out.put("displayPrice", price);
        call.resolve(out);
    }
}
