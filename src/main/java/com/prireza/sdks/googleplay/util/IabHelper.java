/*
 * Keeps one billing service binding, one background HandlerThread started in the constructor and
 * the name of the running operation. The caller runs startSetup and waits for its listener, then
 * runs queryInventoryAsync, consumeAsync or launchPurchaseFlow one at a time. flagStartAsync
 * throws while another operation is marked, and flagEndAsync frees the slot on the main thread
 * before each listener runs. A purchase flow ends only when the Activity passes its result to
 * handleActivityResult. disposeWhenFinished unbinds and stops the thread, waiting until the
 * running operation has ended.
 */
package com.prireza.sdks.googleplay.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.json.JSONException;

/**
 * In-app billing through the Play Store's billing service: set-up, the owned purchases, the
 * purchase flow and consumption. One asynchronous operation runs at a time; its service calls run
 * on a background thread and its listener is called on the main thread. A purchase counts only
 * when its signature verifies against the app's public key.
 */
public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    // A failure that the helper found itself: a remote error, a bad reply or a bad signature.
    public static final int IABHELPER_ERROR = -1000;

    public static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    public static final String ITEM_TYPE_INAPP = "inapp";
    private static final int API_VERSION = 3;
    private static final String TAG = "IabHelper";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public interface OnConsumeMultiFinishedListener {
        void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public static class IabAsyncInProgressException extends Exception {
        IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    private final Context context;
    private final String publicKey;
    /**
     * Listeners are posted here, so they run on the main thread whichever thread did the work.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final HandlerThread worker = new HandlerThread(TAG);
    private boolean debugLog = false;
    private ServiceConnection connection;
    private IInAppBillingService service;
    /**
     * Name of the running operation, or null when none; set by flagStartAsync and cleared by
     * flagEndAsync.
     */
    private String asyncOperation;
    /**
     * Set by disposeWhenFinished while an operation runs, so flagEndAsync disposes once that
     * operation ends.
     */
    private boolean disposeAfterAsync = false;
    /**
     * This field and purchaseListener carry the running purchase flow from launchPurchaseFlow to
     * handleActivityResult; a null listener means no flow is waiting.
     */
    private int purchaseRequestCode;
    private OnIabPurchaseFinishedListener purchaseListener;

    public IabHelper(Context context, String base64PublicKey) {
        // Binding and unbinding go through the application context, so the helper keeps no
        // reference to the context passed in.
        this.context = context.getApplicationContext();
        this.publicKey = base64PublicKey;
        worker.start();
    }

    public void enableDebugLogging(boolean enable) {
        debugLog = enable;
    }

    /** Binds the billing service and reports whether it supports in-app purchases. */
    public void startSetup(OnIabSetupFinishedListener listener) {
        // Connection callbacks arrive on the main thread, so the set-up listener runs there with
        // the result of checkBillingSupported.
        connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service = IInAppBillingService.Stub.asInterface(binder);
                listener.onIabSetupFinished(checkBillingSupported());
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Only the service reference is dropped; the connection stays for dispose to
                // unbind.
                service = null;
            }
        };
        Intent intent = new Intent(BIND_ACTION).setPackage("com.android.vending");
        // When the system cannot bind, set-up fails at once with response 3 and there is nothing
        // to unbind later.
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            connection = null;
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    private IabResult checkBillingSupported() {
        if (service == null) {
            return new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "No billing service connected.");
        }
        try {
            int response = service.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP);
            // A non-zero reply is kept as the result's response, so the caller sees the service's
            // own code.
            return new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                    ? "Setup successful." : "In-app billing is not supported.");
        } catch (RemoteException e) {
            return new IabResult(IABHELPER_ERROR, "RemoteException in set-up.");
        }
    }

    private void flagStartAsync(String operation) throws IabAsyncInProgressException {
        if (asyncOperation != null) {
            // Operations are refused, not queued: the caller must wait for the running operation's
            // listener before starting another.
            throw new IabAsyncInProgressException("Can't start " + operation + " because "
                    + asyncOperation + " is in progress.");
        }
        asyncOperation = operation;
    }

    private void flagEndAsync() {
        asyncOperation = null;
        // dispose runs before the finished operation's listener, so that listener already sees an
        // unbound helper.
        if (disposeAfterAsync) {
            dispose();
        }
    }

    // Runs work on the background thread; on the main thread, ends the operation and hands on its value.
    private <T> void runAsync(Supplier<T> work, Consumer<T> done) {
        // Each call posts to the one worker looper, so the service calls of successive operations
        // run in order, off the main thread.
        new Handler(worker.getLooper()).post(() -> {
            final T value = work.get();
            mainHandler.post(() -> {
                // The slot is freed before the callback, so a listener may start the next
                // operation at once, e.g. a consume from inside the inventory listener.
                flagEndAsync();
                done.accept(value);
            });
        });
    }

    /** Lists the owned in-app purchases; a purchase whose signature does not verify is left out. */
    public void queryInventoryAsync(QueryInventoryFinishedListener listener)
            throws IabAsyncInProgressException {
        flagStartAsync("queryInventory");
        // Filled on the worker thread and handed to the listener after the main-thread post, even
        // when the query failed and it stays empty.
        final Inventory inventory = new Inventory();
        runAsync(() -> queryPurchases(inventory),
                result -> listener.onQueryInventoryFinished(result, inventory));
    }

    private IabResult queryPurchases(Inventory inventory) {
        try {
            Bundle owned = service.getPurchases(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, null);
            int response = getResponseCode(owned);
            ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            // A missing RESPONSE_CODE counts as 0; an OK reply that lacks either list becomes
            // IABHELPER_ERROR, while a non-zero reply keeps its own code.
            if (response != BILLING_RESPONSE_RESULT_OK || data == null || signatures == null) {
                return new IabResult(response == BILLING_RESPONSE_RESULT_OK ? IABHELPER_ERROR : response,
                        "Error querying owned items.");
            }
            // The lists are parallel: signature i signs data entry i.
            for (int i = 0; i < data.size(); i++) {
                if (verifyPurchase(data.get(i), signatures.get(i))) {
                    inventory.addPurchase(new Purchase(data.get(i), signatures.get(i)));
                } else {
                    Log.w(TAG, "Purchase signature does not verify, left out: " + data.get(i));
                }
            }
            return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
        } catch (RemoteException | JSONException e) {
            // A JSONException from building a verified Purchase ends the query, but purchases
            // added before it stay in the inventory that the listener gets.
            return new IabResult(IABHELPER_ERROR, "Error querying owned items: " + e);
        }
    }

    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener)
            throws IabAsyncInProgressException {
        // Reuses the list path with a one-element list, so results.get(0) is this purchase's
        // result.
        consume(Collections.singletonList(purchase), results -> listener.onConsumeFinished(purchase, results.get(0)));
    }

    public void consumeAsync(List<Purchase> purchases, OnConsumeMultiFinishedListener listener)
            throws IabAsyncInProgressException {
        consume(purchases, results -> listener.onConsumeMultiFinished(purchases, results));
    }

    private void consume(List<Purchase> purchases, Consumer<List<IabResult>> done)
            throws IabAsyncInProgressException {
        flagStartAsync("consume");
        runAsync(() -> {
            List<IabResult> results = new ArrayList<>();
            // Each purchase gets its own result in list order and one failure does not stop the
            // rest; e.g. three purchases always give three results.
            for (Purchase purchase : purchases) {
                results.add(consumePurchase(purchase));
            }
            return results;
        }, done);
    }

    private IabResult consumePurchase(Purchase purchase) {
        try {
            int response = service.consumePurchase(API_VERSION, context.getPackageName(), purchase.getToken());
            return new IabResult(response, "Consuming " + purchase.getSku());
        } catch (RemoteException e) {
            return new IabResult(IABHELPER_ERROR, "RemoteException consuming " + purchase.getSku());
        }
    }

    /**
     * Asks the service for the buy intent and starts it for result; handleActivityResult then
     * reports the purchase. A refusal, such as 7 for an item already owned, is reported at once.
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener, String developerPayload) throws IabAsyncInProgressException {
        // Marked before getBuyIntent, which runs on the caller's thread rather than the worker.
        flagStartAsync("launchPurchaseFlow");
        try {
            Bundle buy = service.getBuyIntent(API_VERSION, context.getPackageName(), sku, ITEM_TYPE_INAPP,
                    developerPayload);
            int response = getResponseCode(buy);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                // A refusal ends the operation here, because no buy screen will return a result.
                flagEndAsync();
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item " + sku), null);
                return;
            }
            PendingIntent buyIntent = buy.getParcelable("BUY_INTENT");
            // Stored before the screen starts so handleActivityResult can match it; the operation
            // stays marked until that result comes.
            purchaseRequestCode = requestCode;
            purchaseListener = listener;
            activity.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (RemoteException | IntentSender.SendIntentException e) {
            // Cleared so that a later result with the same code is not taken for this failed flow.
            purchaseListener = null;
            flagEndAsync();
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_ERROR, "Failed to start the purchase: " + e), null);
        }
    }

    /** Takes the buy screen's result for the request code of the running purchase flow. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns false for other request codes, or when no flow is waiting, so the caller can
        // pass the result on.
        if (requestCode != purchaseRequestCode || purchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = purchaseListener;
        purchaseListener = null;
        flagEndAsync();
        // A null Intent counts as a cancel; an Intent without RESPONSE_CODE counts as OK.
        int response = data == null ? BILLING_RESPONSE_RESULT_USER_CANCELED : getResponseCode(data.getExtras());
        if (resultCode != Activity.RESULT_OK || response != BILLING_RESPONSE_RESULT_OK) {
            // A non-OK resultCode with an OK response reports 1; otherwise the service's code is
            // kept, e.g. RESULT_OK with response 7 reports 7.
            listener.onIabPurchaseFinished(new IabResult(response == BILLING_RESPONSE_RESULT_OK
                    ? BILLING_RESPONSE_RESULT_USER_CANCELED : response, "Purchase not made."), null);
            return true;
        }
        String json = data.getStringExtra("INAPP_PURCHASE_DATA");
        String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
        Purchase purchase = null;
        try {
            // A Purchase is built only from verified data; missing extras, a bad signature or
            // unparsable JSON all end in IABHELPER_ERROR with a null purchase.
            if (json != null && signature != null && verifyPurchase(json, signature)) {
                purchase = new Purchase(json, signature);
            }
        } catch (JSONException e) {
            Log.w(TAG, "Bad purchase data: " + e);
        }
        listener.onIabPurchaseFinished(purchase == null
                ? new IabResult(IABHELPER_ERROR, "Purchase data missing or its signature does not verify.")
                : new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
        return true;
    }

    private static int getResponseCode(Bundle bundle) {
        // A null Bundle or absent code reads as OK; a number of any boxed type is taken as an int,
        // and anything else is IABHELPER_ERROR.
        Object code = bundle == null ? null : bundle.get("RESPONSE_CODE");
        if (code == null) {
            return BILLING_RESPONSE_RESULT_OK;
        }
        return code instanceof Number ? ((Number) code).intValue() : IABHELPER_ERROR;
    }

    /** Checks the SHA1withRSA signature of signedData against the Base64 X.509 public key. */
    private boolean verifyPurchase(String signedData, String signature) {
        try {
            // The key is decoded on every check; any decoding, key or signature failure returns
            // false instead of throwing.
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT))));
            // The signature covers the exact JSON string as UTF-8 bytes, which is why Purchase
            // keeps the string it was given.
            verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            Log.w(TAG, "Cannot verify a purchase signature: " + e);
            return false;
        }
    }

    /** Unbinds the billing service now, or once the running operation has finished. */
    public void disposeWhenFinished() {
        if (asyncOperation != null) {
            disposeAfterAsync = true;
        } else {
            dispose();
        }
    }

    private void dispose() {
        if (debugLog) {
            Log.d(TAG, "Disposing.");
        }
        disposeAfterAsync = false;
        if (connection != null) {
            context.unbindService(connection);
        }
        connection = null;
        service = null;
        // quitSafely lets tasks already queued on the worker finish before its looper stops.
        worker.quitSafely();
    }
}
