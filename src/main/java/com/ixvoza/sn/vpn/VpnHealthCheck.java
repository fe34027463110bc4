/*
 * Checks whether the service is reachable by probing two configured hosts over HTTP, then acts on
 * the outcome. On success it cancels the retry alarm and the outage notification and, once per
 * outage, logs a restore event. On failure it stops the VPN, schedules another check five minutes
 * later, reports an error code and notifies at most once per outage. The
 * "preferences.show_healthcheck_notification" flag carries the outage state between runs. Because
 * of blocking network calls and a 10-second sleep, run must not execute on the main thread.
 */
package com.ixvoza.sn.vpn;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.ixvoza.sn.vpn.connector.ConnectionService;
import com.ixvoza.sn.vpn.smapi.SmapiClient;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Executes a network health check.
 * If the check fails, it is scheduled again via an alarm.
 */
public class VpnHealthCheck implements Runnable {

    private final static String TAG = VpnHealthCheck.class.getName();

    private Context context;

    public VpnHealthCheck(Context context) {
        this.context = context;
    }

    /**
     * The second host is tried only after the first fails, and only after a 10-second pause.
     */
    private boolean isServiceReachable() {
        // check service
        return probeHost(context.getString(R.string.url_healthcheck_host_1), false)
                || probeHost(context.getString(R.string.url_healthcheck_host_2), true);
    }

    private boolean probeHost(String host, boolean paused) {
        HttpURLConnection urlConnection = null;

        try {
            if (paused) {
                // An interrupt during the pause lands in the InterruptedException branch, which
                // restores the interrupt flag and reports the host as unreachable.
                Thread.sleep(10000L);
            }

            // open connection
            urlConnection = (HttpURLConnection) new URL(host).openConnection();
            urlConnection.setRequestProperty("User-Agent", "Android Application");
            urlConnection.setRequestProperty("Connection", "close");
            urlConnection.setConnectTimeout(15000);
            urlConnection.connect();
            // Opening the stream sends the request, and for status codes of 400 and above it
            // throws an IOException, which counts as unreachable.
            urlConnection.getInputStream().close();

            // Only 2xx and 3xx count as reachable: 204 / 100 is 2 and 302 / 100 is 3, while 500 /
            // 100 is 5.
            return urlConnection.getResponseCode() / 100 == 2 ||
                    urlConnection.getResponseCode() / 100 == 3;
        } catch (IOException ex) {
            ex.getMessage();
        } catch (InterruptedException e) {
            e.getMessage();
            Thread.currentThread().interrupt();
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return false;
    }

    private void scheduleHealthAlarm() {
        Intent intent;
        PendingIntent pendingIntent;
        AlarmManager alarmManager = (AlarmManager)
                context.getSystemService(Context.ALARM_SERVICE);
        intent = new Intent("action.vpn_health_check");
        // The action and request code must match those that run uses to cancel, or the cancel
        // would miss this alarm. Reusing one PendingIntent means repeated failures leave a single
        // pending alarm.
        pendingIntent = PendingIntent.getBroadcast(context,
                0xDEADBEEF, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // RTC does not wake the device, so a sleeping device may run the check later than 300000
        // ms (five minutes).
        alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() +
                300000L, pendingIntent);
    }

    /**
     * Checks the service and updates notifications, the alarm and the tunnel accordingly.
     */
    @Override
    public void run() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The default of true means no outage has been reported yet. The flag is false only
        // between a failed check that cleared it and the next successful check.
        final boolean showNotification = prefs.getBoolean("preferences.show_healthcheck_notification", true);

        if (isServiceReachable()) {
            // report the restored connectivity once after a failure
            if (!showNotification) {
                SmapiClient.requireInstance().trackEvent("VPN_restored", "connectivity");
                prefs.edit().putBoolean("preferences.show_healthcheck_notification", true).apply();
            }

            AlarmManager alarmManager;
            Intent intent;
            PendingIntent pendingIntent;
            // cancel the health check alarm
            alarmManager = (AlarmManager)
                    context.getSystemService(Context.ALARM_SERVICE);
            intent = new Intent("action.vpn_health_check");
            pendingIntent = PendingIntent.getBroadcast(context,
                    0xDEADBEEF, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            alarmManager.cancel(pendingIntent);

            // remove any previous notification when this method is called repeatedly
            AppUtils.cancelNotification(context, 4);
        } else {
            // remove any previous notification when this method is called repeatedly
            AppUtils.cancelNotification(context, 7);

            if (showNotification) {
                // The notification is posted only when Wi-Fi is connected, but the flag is cleared
                // either way, so later failed checks in the same outage show nothing.
                AppUtils.showNotificationIfOnline(context,
                        context.getString(R.string.notification_no_securenet_service_title),
                        context.getString(R.string.notification_no_securenet_service_text),
                        4, true);

                // prevent further notifications
                prefs.edit().putBoolean("preferences.show_healthcheck_notification", false).apply();
            }

            // stop the tunnel
            ConnectionService.stopVpn(context);

            // try again later
            scheduleHealthAlarm();

            SmapiClient.reportErrorCode(8193);
        }
    }
}
