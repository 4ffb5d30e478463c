package com.prireza.sdks.googleplay.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Hears that the user's purchases changed outside the app and tells its listener. */
public class IabBroadcastReceiver extends BroadcastReceiver {
    public interface IabBroadcastListener {
        void receivedBroadcast();
    }

    private final IabBroadcastListener listener;

    public IabBroadcastReceiver(IabBroadcastListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (listener != null) {
            listener.receivedBroadcast();
        }
    }
}
