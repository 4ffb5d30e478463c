package com.prireza.sdks.googleplay.util;

import java.util.ArrayList;
import java.util.List;

/** The purchases that the user owns, as the billing service listed them. */
public class Inventory {
    private final List<Purchase> purchases = new ArrayList<>();

    void addPurchase(Purchase purchase) {
        purchases.add(purchase);
    }

    public List<Purchase> getAllPurchases() {
        return new ArrayList<>(purchases);
    }
}
