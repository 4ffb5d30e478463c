/* Stand-in for the Facebook SDK (no registry here serves it): only what FBSDKManager calls. */
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;
import java.util.TreeSet;

/** Keeps the app events and, on flush, logs each with its name and parameters (tag "AppEvents"). */
public class AppEventsLogger {
    private final List<String> events = new ArrayList<>();

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logEvent(String eventName, Bundle parameters) {
        StringBuilder event = new StringBuilder(eventName);
        for (String key : new TreeSet<>(parameters.keySet())) {
            event.append(' ').append(key).append('=').append(parameters.get(key));
        }
        events.add(event.toString());
    }

    public void logPurchase(BigDecimal purchaseAmount, Currency currency, Bundle parameters) {
        Bundle purchase = new Bundle(parameters);
        purchase.putString("_valueToSum", purchaseAmount.toPlainString());
        purchase.putString("fb_currency", currency.getCurrencyCode());
        logEvent("fb_mobile_purchase", purchase);
    }

    public void flush() {
        for (String event : events) {
            Log.i("AppEvents", event);
        }
        events.clear();
    }
}
