/*
 * Registers seven broadcast receivers at runtime on the context given at construction, each with
 * its own action filter. registerAll is the one public entry point and calls each registration
 * once. Each call creates new receiver instances, which stay registered for as long as that
 * context does.
 */
package com.ixvoza.sn.vpn;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;

import com.ixvoza.lib.seclibng.internal.ConnectivityReceiver;
import com.ixvoza.sn.vpn.connector.GigacubeReceiver;
import com.ixvoza.sn.vpn.receiver.ConnectivityCheckReceiver;
import com.ixvoza.sn.vpn.receiver.InstallReferrerReceiver;
import com.ixvoza.sn.vpn.receiver.VpnHealthCheckReceiver;
import com.ixvoza.sn.vpn.receiver.VpnStateReceiver;
import com.ixvoza.sn.vpn.receiver.WifiStateReceiver;

/**
 * Used as a single place to register for all the types of broadcasts we're interested in.
 */

public class ReceiverRegistrar {
    /**
     * VpnApplication passes itself, so the registrations are tied to the application context
     * rather than to an activity.
     */
    private Context context;

    public ReceiverRegistrar(Context context) {
        this.context = context;
    }

    private void registerConnectivityCheckReceiver(Context context) {
        ConnectivityCheckReceiver receiver = new ConnectivityCheckReceiver();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action.connectivity_check");
        // Priority only orders delivery of ordered broadcasts, higher first; 100 is used for most
        // filters here.
        intentFilter.setPriority(100);

        context.registerReceiver(receiver, intentFilter);
    }

    private void registerConnectivityReceiver(Context context) {
        ConnectivityReceiver receiver = new ConnectivityReceiver();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // This receiver also gets the boot-completed action alongside connectivity changes.
        intentFilter.addAction(Intent.ACTION_BOOT_COMPLETED);
        intentFilter.setPriority(100);

        context.registerReceiver(receiver, intentFilter);
    }

    private void registerGigacubeReceiver(Context context) {
        GigacubeReceiver gigacubeReceiver = new GigacubeReceiver();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action.gigacube_detected");
        // Priority 0 is the default, unlike the 100 used for the others, so this receiver comes
        // after higher-priority receivers of an ordered broadcast with this action.
        intentFilter.setPriority(0);

        context.registerReceiver(gigacubeReceiver, intentFilter);
    }

    private void registerVpnHealthReceiver(Context context) {
        VpnHealthCheckReceiver receiver = new VpnHealthCheckReceiver();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action.vpn_health_check");
        intentFilter.setPriority(100);

        context.registerReceiver(receiver, intentFilter);
    }

    private void registerInstallReferrerReceiver(Context context) {
        InstallReferrerReceiver receiver = new InstallReferrerReceiver();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.android.vending.INSTALL_REFERRER");
        intentFilter.setPriority(100);

        context.registerReceiver(receiver, intentFilter);
    }

    private void registerVpnStatusReceiver(Context context) {
        VpnStateReceiver receiver = new VpnStateReceiver();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("org.strongswan.android.VPN_STATUS");
        intentFilter.setPriority(100);

        context.registerReceiver(receiver, intentFilter);
    }

    private void registerWifiReceiver(Context context) {
        WifiStateReceiver receiver = new WifiStateReceiver();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        // Wi-Fi on/off changes and network connection changes both go to the same receiver.
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intentFilter.setPriority(100);

        context.registerReceiver(receiver, intentFilter);
    }

    /**
     * The order here is only registration order; ordering between receivers of the same broadcast
     * comes from the filter priority.
     */
    public void registerAll() {
        registerGigacubeReceiver(context);
        registerConnectivityCheckReceiver(context);
        registerVpnHealthReceiver(context);
        registerWifiReceiver(context);
        registerInstallReferrerReceiver(context);
        registerVpnStatusReceiver(context);
        registerConnectivityReceiver(context);
    }
}
