/*
 * Checks the billing path from Native down to the stub Play Billing client. It covers which skus
 * set-up loads, how a completed, cancelled or already owned purchase reaches the game's script,
 * and that onDestroy ends the connection. Each test refills the store in @Before and then starts a
 * host through GameHost.
 */
package jp.torverix.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {

    /**
     * Kept as one string because querySkuDetails must return the store's JSON unchanged.
     */
    private static final String GEM = "{\"productId\":\"gem\",\"price\":\"¥120\",\"title\":\"Gem\"}";

    @Before
    public void fillTheStore() throws Exception {
        BillingClient.addStoreProduct(GEM);
        // An id with an apostrophe and quotes tests escaping into the script literal; this product
        // has no title.
        BillingClient.addStoreProduct("{\"productId\":\"king's \\\"crown\\\"\",\"price\":\"¥980\"}");
        // It is in the store but not in CONFIG's skus, so set-up never loads it and Native answers
        // "{}" and "NULL".
        BillingClient.addStoreProduct("{\"productId\":\"unasked\",\"price\":\"¥1\"}");
    }

    @Test
    public void setUpLoadsTheConfiguredSkusOnly() {
        GameHost.startAndCooperate();

        assertEquals(GEM, Native.querySkuDetails("gem"));
        assertEquals("¥120", Native.querySkuPrice("gem"));
        assertEquals("¥980", Native.querySkuPrice(GameHost.CROWN));
        assertEquals("{}", Native.querySkuDetails("unasked"));
        assertEquals("NULL", Native.querySkuPrice("unasked"));
    }

    @Test
    public void completedPurchaseIsConsumedAcknowledgedAndReported() throws Exception {
        GameHost.startAndCooperate();
        // Without this the stub cancels the flow, which the cancelled-purchase test relies on.
        BillingClient.payNextFlow();

        Native.launchBillingFlow(GameHost.CROWN);

        List<String> scripts = GameHost.scriptsReachingGame();
        Purchase purchase = BillingManager.getInstance().purchases.get(0);
        assertTrue(purchase.getOriginalJson().contains("king's \\\"crown\\\""));
        // The JSON's quote and backslashes are escaped inside the single-quoted literal.
        String literal = purchase.getOriginalJson().replace("\\", "\\\\").replace("'", "\\'");
        assertEquals(List.of("window.onInAppPurchaseFinished('completed','" + literal + "')"), scripts);
        // The stub acknowledges only a token still in its owned map, which the consume answer
        // removes once the main looper runs it.
        assertTrue(purchase.isAcknowledged());
    }

    @Test
    public void cancelledPurchaseReachesTheGameWithNothing() throws Exception {
        GameHost.startAndCooperate();

        Native.launchBillingFlow("gem");

        assertEquals(List.of(), GameHost.scriptsReachingGame());
        assertTrue(GameHost.logs("BillingLifecycle").contains("onPurchasesUpdated: User canceled the purchase"));
    }

    @Test
    public void ownedPurchaseIsRestoredAtSetUp() throws Exception {
        // The purchase is owned before start, so the purchase query made at set-up already finds
        // it.
        BillingClient.addOwnedPurchase("gem");

        GameHost.startAndCooperate();

        List<String> scripts = GameHost.scriptsReachingGame();
        assertEquals(1, scripts.size());
        assertTrue(scripts.get(0).startsWith("window.onInAppPurchaseFinished('completed','{"));
        assertTrue(scripts.get(0).contains("\"productId\":\"gem\""));
    }

    @Test
    public void onDestroyEndsTheBillingConnectionAndReleasesTheWakeLock() {
        GameHost.startAndCooperate();

        // Native.onDestroy ends the stub's connection, so the flow below finds it not ready.
        Native.onDestroy();
        Native.launchBillingFlow("gem");

        assertTrue(GameHost.logs("BillingLifecycle").contains("launchBillingFlow: BillingClient is not ready"));
        assertEquals(false, ShadowPowerManager.getLatestWakeLock().isHeld());
    }
}
