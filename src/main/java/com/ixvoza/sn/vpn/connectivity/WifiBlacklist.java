package com.ixvoza.sn.vpn.connectivity;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;

import com.ixvoza.sn.vpn.R;
import com.ixvoza.sn.vpn.AppUtils;

/**
 * Counts connection failures per access point, keyed by BSSID in a private preferences file. Five
 * or more failures blacklist that access point.
 */
public class WifiBlacklist {

    private final SharedPreferences prefs;
    private final WifiManager wifiManager;
    private Context context;

    public WifiBlacklist(Context context) {
        prefs = context.getSharedPreferences("wifi-blacklist", Context.MODE_PRIVATE);
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        this.context = context;
    }

    /**
     * When blacklisted, notification 4 is replaced by 13; otherwise only 13 is removed.
     */
    private void updateNotification(boolean isBlacklisted) {
        if (isBlacklisted) {
            dismissConnectionNotification();
            showBlacklistNotification();
        } else {
            dismissBlacklistNotification();
        }
    }

    /**
     * Cancels the notification that the access point is blacklisted.
     */
    private void dismissBlacklistNotification() {
        AppUtils.cancelNotification(this.context, 13);
    }

    private void dismissConnectionNotification() {
        AppUtils.cancelNotification(this.context, 4);
    }


    /**
     * Show the warning notification that a WiFi access point is blacklisted.
     */
    private void showBlacklistNotification() {
        AppUtils.showNotification(this.context, this.context.getString(R.string.notification_blacklist_title), this.context.getString(R.string.notification_blacklist_text), 13, false);
    }

    /**
     * In case the current WiFi bssid is blacklisted the method will return true.
     *
     * @return whether the current WiFi bssid is blacklisted and must not be used to start VPN
     */
    public boolean isBlacklisted() {
        String bssid = this.wifiManager.getConnectionInfo().getBSSID();
        // A null BSSID is never blacklisted. The fifth recordFailure for a BSSID makes the count 5
        // and trips the check.
        boolean isBlacklisted = bssid != null && prefs.getInt(bssid, 0) >= 5;
        // Every check refreshes the notifications, so polling this also toggles notification 13.
        updateNotification(isBlacklisted);
        return isBlacklisted;
    }

    /**
     * Resets the failure count of the current bssid.
     */
    public void resetBssid() {
        String bssid = this.wifiManager.getConnectionInfo().getBSSID();
        // The count is set to 0, not removed, so the key remains.
        prefs.edit().putInt(bssid, 0).apply();
        dismissBlacklistNotification();
    }

    /**
     * Increments the failure count in case connection is tried to be made but failed.
     */
    public void recordFailure() {
        String bssid = this.wifiManager.getConnectionInfo().getBSSID();

        // This skips the placeholder the platform reports when the real BSSID is withheld, so
        // unrelated networks don't share one counter.
        if (!"02:00:00:00:00:00".equals(bssid)) {
            int prevValue = prefs.getInt(bssid, 0);
            int newValue = prevValue + 1;
            // apply persists asynchronously.
            prefs.edit().putInt(bssid, newValue).apply();
        }
    }

}
