// Stand-in for the Play Billing client; see BillingClient.
package com.android.billingclient.api;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class Purchase {

    private final String token = UUID.randomUUID().toString();
    private final String json;
    boolean acknowledged;

    Purchase(String sku) {
        json = new JSONObject(Map.of("productId", sku, "purchaseToken", token,
                "purchaseTime", System.currentTimeMillis())).toString();
    }

    /**
     * Always 1, Play Billing's PURCHASED; a purchase is never pending here.
     */
    public int getPurchaseState() {
        return 1;
    }

    public String getOriginalJson() {
        return json;
    }

    public String getPurchaseToken() {
        return token;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    public static class PurchasesResult {

        private final List<Purchase> purchases;

        PurchasesResult(List<Purchase> purchases) {
            this.purchases = purchases;
        }

        public List<Purchase> getPurchasesList() {
            return purchases;
        }
    }
}
