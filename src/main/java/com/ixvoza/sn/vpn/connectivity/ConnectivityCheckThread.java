/*
 * Probes a walled-garden URL once per run, without following redirects, and sorts the network into
 * online, captive portal or no internet. Each result gets a different reaction.
 * scheduleConnectivityCheck sets a repeating alarm that broadcasts "action.connectivity_check".
 * handleConnected cancels that alarm through a matching PendingIntent, so the checks stop once a
 * probe succeeds. Notification 5 is the portal login notice and 6 the no-internet notice; each
 * handler cancels the others, so at most one of them stays visible.
 */
package com.ixvoza.sn.vpn.connectivity;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.ixvoza.sn.vpn.R;
import com.ixvoza.sn.vpn.AppUtils;
import com.ixvoza.sn.vpn.connector.ConnectionService;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class ConnectivityCheckThread extends Thread {

    /**
     * Used for resources, preferences, alarms and notifications; it must be set before run() is
     * called.
     */
    private Context context = null;

    public ConnectivityCheckThread(Context context) {
        this.setContext(context);
    }

    /**
     * Helper to schedule the repeating connectivity check.
     *
     * @param context context used for scheduling
     */
    public static void scheduleConnectivityCheck(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pi = PendingIntent.getBroadcast(
                context
                , -889278466
                , new Intent("action.connectivity_check")
                , PendingIntent.FLAG_UPDATE_CURRENT
        );
        // Cancelling first means repeated calls leave a single schedule. The first broadcast comes
        // about 500 ms later, then roughly every 20 000 ms. The timing is inexact, so the system
        // may batch these broadcasts.
        am.cancel(pi);
        am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime()+ 500, 20 * 1000, pi);
    }

    private boolean isWifiStateEnabled() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        // An unset preference counts as disabled.
        return prefs.getBoolean("preferences.wifi_state", false);
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    // Show notification regarding need for login in captive portal
    protected void showWifiLoginNotification() {
        // Cancels 6 (no internet) and 4 so that only the login notice remains.
        AppUtils.showNotificationIfOnline(getContext(), getContext().getString(R.string.notification_wifi_login_title), getContext().getString(R.string.notification_wifi_login_text), 5, false);
        AppUtils.cancelNotification(getContext(), 6);
        AppUtils.cancelNotification(getContext(), 4);
    }

    protected void handleConnected() {
        AlarmManager am = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent("action.connectivity_check");
        // The request code and action must match scheduleConnectivityCheck, or the cancel below
        // would not hit the scheduled alarm.
        PendingIntent pi = PendingIntent.getBroadcast(getContext(), -889278466, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        am.cancel(pi);

        // The VPN starts only when the setting is on and the current access point is not
        // blacklisted; isBlacklisted also updates the blacklist notification.
        if (isWifiStateEnabled() && !new WifiBlacklist(context).isBlacklisted()) {
            ConnectionService.startVpn(getContext());
        }
        AppUtils.cancelNotification(getContext(), 5);
        AppUtils.cancelNotification(getContext(), 6);
    }

    protected void handleNoInternet() {
        // With the setting off, a failed probe changes nothing.
        if (isWifiStateEnabled()) {
            AppUtils.showNotificationIfOnline(getContext(), getContext().getString(R.string.notification_no_internet_title), getContext().getString(R.string.notification_no_internet_text), 6, false);
            AppUtils.cancelNotification(getContext(), 5);
            AppUtils.cancelNotification(getContext(), 4);
        }
    }

    @Override
    public void run() {
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(getContext().getString(R.string.url_walled_garden));
            urlConnection = (HttpURLConnection) url.openConnection();
            // A captive portal answers with a 3xx. Without this line the redirect would be
            // followed and the portal page could look like success.
            urlConnection.setInstanceFollowRedirects(false);
            urlConnection.setConnectTimeout(5000);
            urlConnection.setReadTimeout(5000);
            urlConnection.setUseCaches(false);
            // For 4xx and 5xx replies this throws, so those cases end in the catch block rather
            // than the switch.
            urlConnection.getInputStream();

            int respCode = urlConnection.getResponseCode();
            // 200 or 204 counts as online. 301, 302 or 303 means a login page, for example a
            // portal replying 302. Any other code counts as no internet.
            switch (respCode) {
                case HttpURLConnection.HTTP_OK:
                case HttpURLConnection.HTTP_NO_CONTENT:
                    handleConnected();
                    break;
                case HttpURLConnection.HTTP_MOVED_TEMP:
                case HttpURLConnection.HTTP_MOVED_PERM:
                case HttpURLConnection.HTTP_SEE_OTHER:
                    showWifiLoginNotification();
                    break;
                default:
                    handleNoInternet();
            }
        } catch (IOException e) {
            e.getMessage();
            handleNoInternet();
        } finally {
            // Runs on every path, including timeouts after 5000 ms.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }
}
