/*
 * Parses the signed JSON once in the constructor, keeping the raw string and signature unchanged
 * and reading productId and purchaseToken. A missing field reads as the empty string, through
 * optString. Invalid JSON throws JSONException before any field is set.
 */
package com.prireza.sdks.googleplay.util;

import org.json.JSONException;
import org.json.JSONObject;

/** An in-app purchase as the billing service signed it: its JSON and that JSON's signature. */
public class Purchase {
    private final String originalJson;
    private final String signature;
    private final String sku;
    private final String token;

    public Purchase(String originalJson, String signature) throws JSONException {
        JSONObject json = new JSONObject(originalJson);
        this.originalJson = originalJson;
        this.signature = signature;
        this.sku = json.optString("productId");
        this.token = json.optString("purchaseToken");
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    public String getSku() {
        return sku;
    }

    public String getToken() {
        return token;
    }

    @Override
    public String toString() {
        return "Purchase: " + originalJson;
    }
}
