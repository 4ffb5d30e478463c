/*
 * Stand-in for the Play Store app's side of in-app billing, a billing host that is not rebuilt
 * here. It supports "inapp", keeps the owned purchases, lists them with their signatures, consumes
 * by token and answers 7 for a SKU already owned. Every other buy is answered unpaid (1, user
 * cancelled): only a test's own call may add an owned purchase or let buys through, signed with a
 * key pair that the test makes for itself.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayStoreBilling extends IInAppBillingService.Stub {
    private final Context context;
    /** sku to {purchase json, signature, token} */
    private final Map<String, String[]> owned = new LinkedHashMap<>();
    private PrivateKey buyKey;

    public PlayStoreBilling(Context context) {
        this.context = context;
    }

    /** A test's own call: the user owns sku, bought earlier and signed with key. */
    public synchronized String[] addOwned(String sku, String developerPayload, PrivateKey key) {
        try {
            String token = UUID.randomUUID().toString();
            String json = new JSONObject().put("orderId", "GPA." + token.substring(0, 8))
                    .put("packageName", context.getPackageName()).put("productId", sku)
                    .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                    .put("developerPayload", developerPayload).put("purchaseToken", token).toString();
            Signature signer = Signature.getInstance("SHA1withRSA");
            signer.initSign(key);
            signer.update(json.getBytes(StandardCharsets.UTF_8));
            String[] purchase = {json, Base64.encodeToString(signer.sign(), Base64.NO_WRAP), token};
            owned.put(sku, purchase);
            return purchase;
        } catch (JSONException | GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A test's own call: the buy screen takes the user's payment, signed with key. */
    public void letBuysThrough(PrivateKey key) {
        buyKey = key;
    }

    public synchronized boolean owns(String sku) {
        return owned.containsKey(sku);
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return "inapp".equals(type) ? 0 : 3;
    }

    /** The buy screen's intent holds the result that the screen gives when the user pays. */
    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) {
        Bundle reply = new Bundle();
        if (owned.containsKey(sku) || buyKey == null) {
            reply.putInt("RESPONSE_CODE", owned.containsKey(sku) ? 7 : 1);
            return reply;
        }
        String[] purchase = addOwned(sku, developerPayload, buyKey);
        Intent screen = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending")
                .putExtra("INAPP_PURCHASE_DATA", purchase[0]).putExtra("INAPP_DATA_SIGNATURE", purchase[1]);
        reply.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        return reply;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> data = new ArrayList<>(), signatures = new ArrayList<>();
        for (String[] purchase : owned.values()) {
            data.add(purchase[0]);
            signatures.add(purchase[1]);
        }
        Bundle reply = new Bundle();
        reply.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        reply.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return reply;
    }

    /** 0 consumed, 8 not owned. */
    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return owned.values().removeIf(purchase -> purchase[2].equals(purchaseToken)) ? 0 : 8;
    }
}
