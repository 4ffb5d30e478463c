/*
 * Sends the library's messages to the platform log at info, debug or error level, using one fixed
 * tag when the caller gives none.
 */
package com.prireza.util;

import android.util.Log;

/** The library's log, over android.util.Log. D logs only when debugMode is 1. */
public class XALog {
    /**
     * Shared by every caller in the process; any value but 1, including the default 0, silences D.
     */
    public static int debugMode = 0;
    private static final String TAG = "XALog";

    public static void I(String msg) {
        I(TAG, msg);
    }

    public static void I(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void D(String tag, String msg) {
        if (debugMode == 1) {
            Log.d(tag, msg);
        }
    }

    public static void E(String msg) {
        E(TAG, msg);
    }

    public static void E(String tag, String msg) {
        Log.e(tag, msg);
    }
}
