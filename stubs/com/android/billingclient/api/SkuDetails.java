// Stand-in for the Play Billing client; see BillingClient.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {

    private final String json;
    private final JSONObject fields;

    public SkuDetails(String json) throws JSONException {
        this.json = json;
        this.fields = new JSONObject(json);
    }

    public String getSku() {
        return fields.optString("productId");
    }

    public String getPrice() {
        return fields.optString("price");
    }

    public String getOriginalJson() {
        return json;
    }
}
