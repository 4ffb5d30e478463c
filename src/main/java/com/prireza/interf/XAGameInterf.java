package com.prireza.interf;

import org.json.JSONObject;

/** The player's account with an SDK. */
public interface XAGameInterf {
    void login(JSONObject params);

    void logout();

    void exit();

    void upUserInfo(JSONObject userInfo);
}
