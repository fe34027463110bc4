/*
 * Each referrer broadcast becomes one SMAPI event named "install_referrer" with action "install"
 * and a single "referrer" attribute.
 */
package com.ixvoza.sn.vpn.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixvoza.sn.vpn.smapi.SmapiClient;

import java.util.HashMap;
import java.util.Map;

/**
 * Reports the install referrer through SMAPI.
 */
public class InstallReferrerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Map<String, String> attributes = new HashMap<>();
        // getStringExtra gives null for a missing extra, and HashMap keeps that null value.
        attributes.put("referrer", intent.getStringExtra("referrer"));
        SmapiClient.requireInstance().trackEventWithParams("install_referrer", "install", attributes);
    }
}
