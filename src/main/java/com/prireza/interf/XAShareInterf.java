package com.prireza.interf;

import org.json.JSONObject;

/** Sharing to an SDK's network. */
public interface XAShareInterf {
    void share(JSONObject params);
}
