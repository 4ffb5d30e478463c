package com.prireza.interf;

import org.json.JSONObject;

/** Purchases: workParams takes the item, then work buys it where that returned true. */
public interface XAWorkInterf {
    boolean workParams(JSONObject data);

    void work();
}
