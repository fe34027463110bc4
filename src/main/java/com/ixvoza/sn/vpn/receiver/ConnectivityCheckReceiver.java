/*
 * Starts a new ConnectivityCheckThread for each broadcast whose action is
 * action.connectivity_check, and ignores any other action.
 */
package com.ixvoza.sn.vpn.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixvoza.sn.vpn.connectivity.ConnectivityCheckThread;

/**
 * Broadcast Receiver that receives the intent for connectivity checks.
 */
public class ConnectivityCheckReceiver extends BroadcastReceiver {

    private static final String TAG = ConnectivityCheckReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Comparing from the constant side lets an intent without an action fall through instead
        // of throwing.
        if ("action.connectivity_check".equals(action)) {
            new ConnectivityCheckThread(context).start();
        }
    }
}
