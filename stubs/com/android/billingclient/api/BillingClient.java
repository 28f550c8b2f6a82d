// Stand-in for the Play Billing client: it plays the store, with no network. Its products are
// filled by the example or a test (addStoreProduct). It answers unpaid: a flow is cancelled unless
// a test's own call lets the next one complete (payNextFlow) or adds an owned purchase, as if made
// on another device (addOwnedPurchase). Flow and consume answers come on the main thread.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class BillingClient {

    public static class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static class SkuType {
        public static final String INAPP = "inapp";
    }

    private static final Map<String, SkuDetails> PRODUCTS = new LinkedHashMap<>();
    private static final Map<String, Purchase> OWNED = new LinkedHashMap<>();
    private static volatile boolean payNext;

    public static void addStoreProduct(String json) throws JSONException {
        SkuDetails details = new SkuDetails(json);
        PRODUCTS.put(details.getSku(), details);
    }

    public static void payNextFlow() {
        payNext = true;
    }

    public static Purchase addOwnedPurchase(String sku) {
        Purchase purchase = new Purchase(sku);
        OWNED.put(purchase.getPurchaseToken(), purchase);
        return purchase;
    }

    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * Ignores the context, which Play Billing's client keeps in order to bind its service.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Connects at once and answers on the caller's thread. Play Billing answers asynchronously
     * once its service binds, and may later call onBillingServiceDisconnected, which this stub
     * never does.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        ready = true;
        stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
    }

    public void endConnection() {
        ready = false;
    }

    /**
     * Answers synchronously with only the stocked products, never with an error.
     */
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener detailsListener) {
        List<SkuDetails> found = new ArrayList<>();
        for (String sku : params.skus) {
            if (PRODUCTS.containsKey(sku)) {
                found.add(PRODUCTS.get(sku));
            }
        }
        detailsListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), found);
    }

    /**
     * Ignores skuType and returns every owned purchase.
     */
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(new ArrayList<>(OWNED.values()));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED);
        }
        final boolean paid = payNext;
        payNext = false;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (paid) {
                listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK),
                        List.of(addOwnedPurchase(params.getSku())));
            } else {
                listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null);
            }
        });
        return new BillingResult(BillingResponseCode.OK);
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener consumeListener) {
        new Handler(Looper.getMainLooper()).post(() -> consumeListener.onConsumeResponse(new BillingResult(
                OWNED.remove(params.purchaseToken) != null ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED),
                params.purchaseToken));
    }

    /**
     * Answers synchronously, unlike Play Billing.
     */
    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener ackListener) {
        Purchase purchase = OWNED.get(params.purchaseToken);
        if (purchase != null) {
            purchase.acknowledged = true;
        }
        ackListener.onAcknowledgePurchaseResponse(new BillingResult(
                purchase != null ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED));
    }

    public static class Builder {

        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Does nothing here; Play Billing turns on support for pending purchases.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
