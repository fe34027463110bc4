/*
 * Mirrors VPN state broadcasts into shared preferences and acts on them. onReceive reloads
 * preferences and the WifiBlacklist for each broadcast. onStateChanged then reads the state and
 * error extras, handles each one that is present, persists the unreachable flag and sends
 * action.updated_state. State changes set the vpn_connected and vpn_connecting flags, and a
 * connection also schedules a health check and tracks the start. An UNREACHABLE error records a
 * Wi-Fi failure, shows a notification, reports the error, stops the VPN and schedules a
 * connectivity check.
 */
package com.ixvoza.sn.vpn.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.ixvoza.sn.vpn.AppUtils;
import com.ixvoza.sn.vpn.R;
import com.ixvoza.sn.vpn.VpnHealthCheck;
import com.ixvoza.sn.vpn.connectivity.ConnectivityCheckThread;
import com.ixvoza.sn.vpn.connectivity.WifiBlacklist;
import com.ixvoza.sn.vpn.connector.ConnectionService;
import com.ixvoza.sn.vpn.smapi.SmapiClient;

import java.util.Timer;
import java.util.TimerTask;

import org.strongswan.android.logic.VpnStateService;

public class VpnStateReceiver extends BroadcastReceiver {
    private static final String TAG = VpnStateReceiver.class.getSimpleName();
    private SharedPreferences preferences;
    private WifiBlacklist wifiBlacklist;
    /**
     * Working copy of the ipsec_server_unreachable preference for a single broadcast; it is loaded
     * at the start of onStateChanged and written back at the end.
     */
    private boolean ipsecServerUnreachable = false;

    private void onVpnDisconnected() {
        preferences.edit().putBoolean("preferences.vpn_connected", false).apply();
        preferences.edit().putBoolean("preferences.vpn_connecting", false).apply();
        // A stop is tracked only if a start was tracked, through the smapi flag set in
        // onVpnConnected; that flag is not cleared here.
        if (preferences.getBoolean("preferences.smapi.vpn_connected", false)) {
            SmapiClient.trackVpnStop();
        }
    }

    private void onVpnConnected(final Context context) {
        wifiBlacklist.resetBssid();
        preferences.edit().putBoolean("preferences.vpn_connected", true).apply();
        preferences.edit().putBoolean("preferences.vpn_connecting", false).apply();
        preferences.edit().putBoolean("preferences.smapi.vpn_connected", true).apply();
        AppUtils.cancelNotification(context, 4);
        // The health check runs two seconds after connecting, on a new thread started from the
        // timer's thread.
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                new Thread(new VpnHealthCheck(context)).start();
            }
        }, 2000);
        SmapiClient.trackVpnStart();
    }

    private void onStateChanged(Context context, Intent intent) {
        ipsecServerUnreachable = preferences.getBoolean("ipsec_server_unreachable", false);
        VpnStateService.State state =
                (VpnStateService.State) intent.getSerializableExtra("state");
        VpnStateService.ErrorState errorState = (VpnStateService.ErrorState) intent
                .getSerializableExtra("error");
        // The state is handled before the error, so a state update resets the unreachable flag to
        // false and an UNREACHABLE error in the same intent sets it back to true.
        if (state != null) {
            handleState(state, context);
        }
        if (errorState != null) {
            handleErrorState(errorState, context);
        }
        preferences.edit().putBoolean("ipsec_server_unreachable", ipsecServerUnreachable)
                .apply();
        context.sendBroadcast(new Intent("action.updated_state"));
    }

    private void handleErrorState(VpnStateService.ErrorState errorState, Context context) {
        if (errorState == VpnStateService.ErrorState.UNREACHABLE) {
            wifiBlacklist.recordFailure();
            ipsecServerUnreachable = true;
            showNoSecureNetNotification(context);
            SmapiClient.reportErrorCode(8194);
            ConnectionService.stopVpn(context);
            ConnectivityCheckThread.scheduleConnectivityCheck(context);
        } else if (errorState != VpnStateService.ErrorState.AUTH_FAILED || ipsecServerUnreachable) {
            preferences.edit().putBoolean("preferences.vpn_connected", false).apply();
            preferences.edit().putBoolean("preferences.vpn_connecting", false).apply();
        }
    }

    private void handleState(VpnStateService.State state, Context context) {
        ipsecServerUnreachable = false;
        // Only the listed states change the flags; any other state leaves them unchanged.
        switch (state) {
            case DISCONNECTING:
            case DISABLED:
                onVpnDisconnected();
                break;
            case CONNECTING:
                preferences.edit().putBoolean("preferences.vpn_connected", false).apply();
                preferences.edit().putBoolean("preferences.vpn_connecting", true).apply();
                break;
            case CONNECTED:
                onVpnConnected(context);
                break;
        }
    }

    private void showNoSecureNetNotification(Context context) {
        AppUtils.showNotification(
                context, context.getString(R.string.notification_no_securenet_service_title),
                context.getString(R.string.notification_no_securenet_service_text), 4, true);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        wifiBlacklist = new WifiBlacklist(context);
        onStateChanged(context, intent);
    }
}
