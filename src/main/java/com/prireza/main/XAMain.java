/*
 * Bridges the game's JS side and three SDK managers, held in one insertion-ordered static map
 * keyed "facebook", "gplogin" and "gpwork". onCreate stores the Activity in a static field and
 * fills the map, and every later lifecycle callback and activity result goes to each manager in
 * that order. dybCall parses a JSON request, moves to the UI thread through the stored Activity,
 * and route casts the manager to the interface that the function needs. dybCallback sends a
 * reply's JSON string to the listener given to setJSListener. dybCall needs onCreate to have run
 * first, since it posts through the static Activity.
 */
package com.prireza.main;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.prireza.interf.XAGameInterf;
import com.prireza.interf.XALifeCycleInterf;
import com.prireza.interf.XAShareInterf;
import com.prireza.interf.XAStatInterf;
import com.prireza.interf.XAWorkInterf;
import com.prireza.sdks.facebook.FBSDKManager;
import com.prireza.sdks.googleplay.GPLoginManager;
import com.prireza.sdks.googleplay.GPWorkManager;
import com.prireza.util.XALog;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The start: the Activity that Android launches. It creates the SDK managers, forwards its
 * lifecycle and results to each, routes the game's JS calls (dybCall) to them and hands their
 * replies (dybCallback) back to JS.
 */
public class XAMain extends Activity {
    private static final String TAG = "XAMain";
    /**
     * Set in onCreate and null until then; dybCall posts its work through it.
     */
    public static Activity activity;

    /** Set by the engine's glue: takes each reply to the JS side. */
    public interface JSListener {
        void onCallback(String json);
    }

    private static JSListener jsListener;
    /**
     * A LinkedHashMap, so lifecycle forwarding and a broadcast "init" visit managers in the order
     * onCreate put them.
     */
    private static final Map<String, XALifeCycleInterf> sdks = new LinkedHashMap<>();

    public static void setJSListener(JSListener listener) {
        jsListener = listener;
    }

    /**
     * The JS entry: {"sdk": NAME, "func": FUNC, "params": {...}}. "init" without "sdk" goes to
     * every manager.
     */
    public static void dybCall(String json) {
        // Parsing and routing run inside the posted task, so a malformed call is logged on the UI
        // thread and nothing is thrown back to the caller.
        activity.runOnUiThread(() -> {
            try {
                JSONObject call = new JSONObject(json);
                String func = call.getString("func");
                JSONObject params = call.optJSONObject("params");
                // A missing or non-object "params" becomes an empty object, so managers never get
                // null; e.g. {"sdk":"gplogin","func":"logout"} reaches route with {}.
                params = params == null ? new JSONObject() : params;
                // Only "init" broadcasts without "sdk"; any other function without "sdk" looks up
                // "" (optString's default), finds no manager and is logged by route.
                if (!call.has("sdk") && func.equals("init")) {
                    for (XALifeCycleInterf sdk : sdks.values()) {
                        init(sdk, params);
                    }
                } else {
                    route(sdks.get(call.optString("sdk")), func, params);
                }
            } catch (JSONException | ClassCastException e) {
                XALog.E(TAG, "cannot call " + json + ": " + e);
            }
        });
    }

    private static void init(XALifeCycleInterf sdk, JSONObject params) {
        // init runs only when initParams accepted the params, so a manager can reject its config
        // and stay uninitialized.
        if (sdk.initParams(params)) {
            sdk.init(params);
        }
    }

    private static void route(XALifeCycleInterf sdk, String func, JSONObject params) {
        if (sdk == null) {
            XALog.E(TAG, "unknown sdk for " + func);
            return;
        }
        switch (func) {
            case "init":
                init(sdk, params);
                break;
            case "login":
                ((XAGameInterf) sdk).login(params);
                break;
            case "logout":
                ((XAGameInterf) sdk).logout();
                break;
            case "exit":
                ((XAGameInterf) sdk).exit();
                break;
            case "upUserInfo":
                ((XAGameInterf) sdk).upUserInfo(params);
                break;
            case "share":
                ((XAShareInterf) sdk).share(params);
                break;
            case "upload":
                ((XAStatInterf) sdk).upload(params);
                break;
            case "work":
                // Buying takes two steps: workParams reads the item from params, and work starts
                // only when that returned true.
                XAWorkInterf work = (XAWorkInterf) sdk;
                if (work.workParams(params)) {
                    work.work();
                }
                break;
            default:
                XALog.E(TAG, "unknown func " + func);
        }
    }

    public static void dybCallback(JSONObject json) {
        XALog.I(TAG, "dybCallback: " + json);
        // With no listener set, the reply is only logged.
        if (jsListener != null) {
            jsListener.onCallback(json.toString());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stored before the managers' onCreate runs, so XAMain.activity is already set while they
        // handle it.
        activity = this;
        // put replaces an entry with the same key, so a re-created Activity still has three
        // entries.
        sdks.put("facebook", FBSDKManager.sharedManager());
        sdks.put("gplogin", GPLoginManager.sharedManager());
        sdks.put("gpwork", GPWorkManager.sharedManager());
        sdks.values().forEach(sdk -> sdk.onCreate(savedInstanceState));
    }

    @Override
    protected void onStart() {
        super.onStart();
        sdks.values().forEach(XALifeCycleInterf::onStart);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        sdks.values().forEach(XALifeCycleInterf::onRestart);
    }

    @Override
    protected void onResume() {
        super.onResume();
        sdks.values().forEach(XALifeCycleInterf::onResume);
    }

    @Override
    protected void onPause() {
        super.onPause();
        sdks.values().forEach(XALifeCycleInterf::onPause);
    }

    @Override
    protected void onStop() {
        super.onStop();
        sdks.values().forEach(XALifeCycleInterf::onStop);
    }

    @Override
    protected void onDestroy() {
        // Managers are told before super.onDestroy, while the Activity is still alive;
        // onBackPressed also tells them before the default handling finishes the Activity.
        sdks.values().forEach(XALifeCycleInterf::onDestroy);
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        sdks.values().forEach(sdk -> sdk.onNewIntent(intent));
    }

    @Override
    public void onBackPressed() {
        sdks.values().forEach(XALifeCycleInterf::onBackPressed);
        super.onBackPressed();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        sdks.values().forEach(sdk -> sdk.onSaveInstanceState(outState));
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        sdks.values().forEach(sdk -> sdk.onRestoreInstanceState(savedInstanceState));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        sdks.values().forEach(sdk -> sdk.onConfigurationChanged(newConfig));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        sdks.values().forEach(sdk -> sdk.onActivityResult(requestCode, resultCode, data));
    }
}
