package com.prireza.interf;

import org.json.JSONObject;

/** Statistics: events uploaded to an SDK. */
public interface XAStatInterf {
    void upload(JSONObject params);

    int getChannelFlag();
}
