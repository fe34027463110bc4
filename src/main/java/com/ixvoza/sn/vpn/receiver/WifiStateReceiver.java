/*
 * Reacts to Wi-Fi network state broadcasts by storing whether Wi-Fi is connected. When that value
 * changes, it either schedules a connectivity check or stops the VPN. The unauthorized
 * notification is checked on every such broadcast, before the no-SIM and no-change early exits.
 * After a change, the receiver clears notification 12 and sends an ordered action.updated_state
 * broadcast.
 */
package com.ixvoza.sn.vpn.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;

import com.ixvoza.sn.vpn.AppUtils;
import com.ixvoza.sn.vpn.R;
import com.ixvoza.sn.vpn.connectivity.ConnectivityCheckThread;
import com.ixvoza.sn.vpn.connector.ConnectionService;

public class WifiStateReceiver extends BroadcastReceiver {

    private void autoConnectIfConfigured(Context context, SharedPreferences preferences) {
        // Until configuration is done, a Wi-Fi connection only updates the stored state.
        if (preferences.getBoolean("preferences.configuration_done", false)) {
            recordSmapiStartTime(preferences);
            ConnectivityCheckThread.scheduleConnectivityCheck(context);
        }
    }

    private void recordSmapiStartTime(SharedPreferences preferences) {
        preferences.edit().putLong("preferences.smapi.start_time", System.currentTimeMillis())
                .apply();
    }

    private void showUnauthorizedNotification(Context context, SharedPreferences preferences) {
        if (preferences.getBoolean("preferences.silent_update_failed", false)) {
            AppUtils.showNotification(
                    context,
                    context.getString(R.string.notification_phone_not_authorized_title),
                    context.getString(R.string.setup_vpn_text2),
                    10,
                    false);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (!WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
            return;
        }
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        showUnauthorizedNotification(context, preferences);
        if (preferences.getBoolean("preferences.no_sim_present", false)) {
            return;
        }
        NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
        boolean connected = info.isConnected();
        // Example: if the stored value is true and connected is true, the method returns here, so
        // repeated connected broadcasts do nothing after the first.
        if (preferences.getBoolean("preferences.wifi_state", false) == connected) {
            return; //return when no change
        }
        preferences.edit().putBoolean("preferences.wifi_state", connected).apply();
        // Any change other than a connect with auto-protect on stops the VPN, including a
        // disconnect or a connect with auto-protect off.
        if (connected && preferences.getBoolean("preferences.wifi_auto_protect", false)) {
            AppUtils.cancelNotification(context, 12);
            autoConnectIfConfigured(context, preferences);
        } else {
            ConnectionService.stopVpn(context);
        }
        AppUtils.cancelNotification(context, 12);
        context.sendOrderedBroadcast(new Intent("action.updated_state"), null);
    }
}
