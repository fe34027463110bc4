/*
 * On the action.vpn_health_check broadcast, reads the stored VPN and Wi-Fi flags. If the VPN is
 * marked connected, it runs a VpnHealthCheck on a new thread. If not, and auto-protect is on with
 * Wi-Fi marked connected, it starts the VPN.
 */
package com.ixvoza.sn.vpn.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.ixvoza.sn.vpn.VpnHealthCheck;
import com.ixvoza.sn.vpn.connector.ConnectionService;

public class VpnHealthCheckReceiver extends BroadcastReceiver {

    private static final String TAG = VpnHealthCheckReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (intent.getAction().equals("action.vpn_health_check")) {
            boolean autoConnect = preferences.getBoolean("preferences.wifi_auto_protect", false);
            boolean vpnConnected = preferences.getBoolean("preferences.vpn_connected", false);
            boolean wifiConnected = preferences.getBoolean("preferences.wifi_state", false);
            // A connected VPN takes priority: auto-connect is tried only when the VPN flag is
            // false, so the two actions never run together.
            if (vpnConnected) {
                new Thread(new VpnHealthCheck(context)).start();
            } else if (autoConnect && wifiConnected) {
                ConnectionService.startVpn(context);
            }
        }
    }
}
