/*
 * Drives the GooglePlayBilling plugin through the page's bridge against the stub store, and checks
 * the status object the page gets back: purchase state, trial, offline window and price. Each test
 * first arranges the store with the static BillingClient calls (list a product, own a purchase,
 * fail the connection, set how the next flow ends), then calls a plugin method. Time is moved by
 * idling Robolectric's paused main looper for a duration, which advances its clocks.
 */
package com.galbezo.engineeringfileviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClient.ProductType;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetails.PricingPhase;
import com.android.billingclient.api.ProductDetails.SubscriptionOfferDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.Purchase.PurchaseState;

import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowSystemClock;

public class GooglePlayBillingPluginTest extends BridgeTest {
    private static final String PRODUCT = "cad_viewer_friendly_annual";

    @Before
    public void emptyStore() {
        // The store's lists and next flow ending are static, so they outlive a test. JUnit runs
        // BridgeTest's launch before this method, so the activity is up first. Each test then
        // starts with no product, no purchase, a working connection and a cancelled next flow.
        BillingClient.resetStore();
    }

    @Test
    public void getStatusOnAFreshInstallIsTheTrial() throws Exception {
        // With nothing listed or owned, the answer is no subscription but an active three-day
        // trial, and the trial alone grants fullAccess. productAvailable stays false because no
        // product is listed.
        JSONObject status = status("getStatus");
        assertEquals("none", status.getString("state"));
        assertTrue(status.getBoolean("trialActive"));
        assertEquals(3, status.getInt("trialDaysRemaining"));
        assertTrue(status.getBoolean("fullAccess"));
        assertFalse(status.getBoolean("subscriptionActive"));
        assertFalse(status.getBoolean("productAvailable"));
    }

    @Test
    public void purchaseCompletesAcknowledgedWithTheOfflineWindow() throws Exception {
        listProduct();
        // It starts unacknowledged. Ending the flow OK makes the stub own it, so acknowledging by
        // its token finds it and sets the flag that is asserted below.
        Purchase bought = purchase(PurchaseState.PURCHASED, false);
        BillingClient.endNextFlow(new BillingResult(BillingResponseCode.OK, ""), bought);
        JSONObject status = status("purchase");
        assertEquals("purchased", status.getString("state"));
        assertTrue(status.getBoolean("subscriptionActive"));
        assertTrue(bought.isAcknowledged());
        // The offline window runs 30 days past the current time, checked with a 1000 ms tolerance
        // for the time the call takes.
        assertEquals(Duration.ofDays(30).toMillis(), status.getLong("offlineValidUntil") - System.currentTimeMillis(), 1000);
        // The first pricing phase is Free, so the expected price is the second phase.
        assertEquals("9.99 EUR", status.getString("displayPrice"));
    }

    @Test
    public void restoreFindsTheOwnedPurchaseWithoutAPrice() throws Exception {
        BillingClient.ownPurchase(purchase(PurchaseState.PURCHASED, true));
        JSONObject status = status("restore");
        assertEquals("purchased", status.getString("state"));
        // Nothing is listed here, so there is no price and the key is left out entirely.
        assertFalse(status.has("displayPrice"));
    }

    @Test
    public void purchaseEndsCancelledPendingFailedOrUnavailable() throws Exception {
        assertEquals("Subscription is not available from Google Play.", error(call("GooglePlayBilling", "purchase")));

        listProduct();
        // resetStore left the next flow ending USER_CANCELED, so the call resolves with state
        // cancelled instead of rejecting.
        assertEquals("cancelled", status("purchase").getString("state"));

        Purchase pending = purchase(PurchaseState.PENDING, false);
        BillingClient.endNextFlow(new BillingResult(BillingResponseCode.OK, ""), pending);
        JSONObject status = status("purchase");
        assertEquals("pending", status.getString("state"));
        assertFalse(status.getBoolean("subscriptionActive"));
        assertFalse(pending.isAcknowledged());

        BillingClient.endNextFlow(new BillingResult(BillingResponseCode.ERROR, "Payment declined"), null);
        assertEquals("Payment declined", error(call("GooglePlayBilling", "purchase")));
    }

    @Test
    public void offlineAnswersArePremiumOnlyInsideTheOfflineWindow() throws Exception {
        BillingClient.ownPurchase(purchase(PurchaseState.PURCHASED, true));
        // This first status, on a working connection, stores the purchase's offline window.
        // failConnection then also makes this client not ready, so the next status is answered
        // from that window.
        status("getStatus");
        BillingClient.failConnection(BillingResponseCode.BILLING_UNAVAILABLE);
        JSONObject status = status("getStatus");
        assertEquals("offline", status.getString("state"));
        assertTrue(status.getBoolean("subscriptionActive"));
        assertTrue(status.getBoolean("offlineCache"));

        // Thirty-one days moves past the 30-day window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofDays(31));
        status = status("getStatus");
        assertFalse(status.getBoolean("subscriptionActive"));
        assertFalse(status.getBoolean("fullAccess"));
    }

    @Test
    public void aLapsedSubscriptionClearsTheOfflineWindow() throws Exception {
        BillingClient.ownPurchase(purchase(PurchaseState.PURCHASED, true));
        status("getStatus");
        // Emptying the store stands for a lapsed subscription. A connected status that finds no
        // purchase sets offlineValidUntil to 0, so a later offline answer grants nothing.
        BillingClient.resetStore();
        assertEquals(0, status("getStatus").getLong("offlineValidUntil"));
        BillingClient.failConnection(BillingResponseCode.BILLING_UNAVAILABLE);
        assertFalse(status("getStatus").getBoolean("subscriptionActive"));
    }

    @Test
    public void theTrialRoundsItsDaysUpAndEndsAfterThreeDays() throws Exception {
        // After 36 hours, 1.5 of the 3 trial days are left, which is reported as 2. Another 36
        // hours reaches the full 72 hours, and the trial is over.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(36));
        assertEquals(2, status("getStatus").getInt("trialDaysRemaining"));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(36));
        JSONObject status = status("getStatus");
        assertFalse(status.getBoolean("trialActive"));
        assertTrue(status.getBoolean("trialExpired"));
        assertFalse(status.getBoolean("fullAccess"));
    }

    @Test
    public void aWallClockLeftBehindDoesNotExtendTheTrial() throws Exception {
        // Elapsed time goes on 3 days while the wall clock stands still, as if wound back.
        ShadowSystemClock.simulateDeepSleep(Duration.ofDays(3));
        assertFalse(status("getStatus").getBoolean("trialActive"));
    }

    /**
     * A rejected call has no data, so getJSONObject throws and the test fails there.
     */
    private JSONObject status(String method) throws Exception {
        return call("GooglePlayBilling", method).getJSONObject("data");
    }

    private static void listProduct() {
        // A single offer, offer-1, whose phases are a free one followed by 9.99 EUR.
        BillingClient.listProduct(new ProductDetails(PRODUCT, ProductType.SUBS,
            List.of(new SubscriptionOfferDetails("offer-1", List.of(new PricingPhase("Free"), new PricingPhase("9.99 EUR"))))));
    }

    private static Purchase purchase(int state, boolean acknowledged) {
        // Every purchase carries token-1, the token the stub matches when acknowledging.
        return new Purchase(ProductType.SUBS, List.of(PRODUCT), state, "token-1", acknowledged);
    }
}
