package com.ixvoza.lib.seclibng.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixvoza.lib.seclibng.SecLibContext;
import com.ixvoza.lib.seclibng.comms.CommsStringUtils;
import com.ixvoza.lib.seclibng.comms.Logger;

/**
 * Registered for connectivity changes and boot: once the device is online, the events held while
 * it was offline are sent.
 */
public class ConnectivityReceiver extends BroadcastReceiver {

    private static String TAG = "ConnectivityReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (CommsStringUtils.isDeviceOnline(context)) {
            Logger.info(TAG, "Device is online");
            SecLibContext.getInstance().sendHeldEvents();
        }
    }
}
