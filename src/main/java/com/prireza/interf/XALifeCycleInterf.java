package com.prireza.interf;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import org.json.JSONObject;

/**
 * What every SDK manager has: the Activity's lifecycle, forwarded by XAMain, and its set-up from
 * the game's config (initParams, then init where that returned true).
 */
public interface XALifeCycleInterf {
    void onCreate(Bundle savedInstanceState);

    void onStart();

    void onRestart();

    void onResume();

    void onPause();

    void onStop();

    void onNewIntent(Intent intent);

    void onDestroy();

    void onBackPressed();

    void onSaveInstanceState(Bundle outState);

    void onRestoreInstanceState(Bundle savedInstanceState);

    void onConfigurationChanged(Configuration newConfig);

    void onActivityResult(int requestCode, int resultCode, Intent data);

    boolean initParams(JSONObject params);

    void init(JSONObject params);

    boolean inited();
}
