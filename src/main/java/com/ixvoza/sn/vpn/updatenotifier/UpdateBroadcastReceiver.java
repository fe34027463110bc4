/*
 * Shows an update notification after device boot or after this app is replaced by an update, but
 * only while a stored flag asks for it and setup is not yet done; its button opens
 * LoadingScreenActivity.
 */
package com.ixvoza.sn.vpn.updatenotifier;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import com.ixvoza.sn.vpn.LoadingScreenActivity;
import com.ixvoza.sn.vpn.R;

import java.util.Arrays;

public class UpdateBroadcastReceiver extends BroadcastReceiver {

    private static final String[] ACTIONS = {Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED};

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // Any other action reaches this receiver without effect.
        if (Arrays.asList(ACTIONS).contains(action)) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            boolean showNotification = prefs.getBoolean("preferences.update_2_0_6.show_notification", false);
            boolean alreadyConfigured = prefs.getBoolean("preferences.configuration_done", false);

            // Both flags default to false, so nothing is shown unless the show flag was stored as
            // true and the configuration flag is still false or missing.
            if (showNotification && !alreadyConfigured) {
                showUpdateNotification(context);
            }

        }
    }

    private void showUpdateNotification(Context context) {
        Notification.Builder builder = new Notification.Builder(context)
                .setOngoing(false)
                .setContentTitle(context.getString(R.string.update_notification_title))
                .setStyle(new Notification.BigTextStyle().bigText(context.getString(R.string.update_notification_text)))
                .setSmallIcon(R.drawable.status_notification_icon);
        // From Android 8.0 on, a notification only appears with the channel NotificationFactory
        // registers.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId("10001");
        }

        Intent intent = new Intent(context, LoadingScreenActivity.class);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // CLEAR_TOP with SINGLE_TOP brings back an existing LoadingScreenActivity and clears
        // activities above it instead of stacking a new copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Request code 2 with FLAG_UPDATE_CURRENT reuses one PendingIntent across calls, updating
        // its intent rather than creating another.
        PendingIntent openIntent = PendingIntent.getActivity(context, 2, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        builder.addAction(0, context.getString(R.string.update_notification_button), openIntent);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id 11 means a repeat on the next boot replaces the earlier notification rather
        // than adding a second one.
        notificationManager.notify(11, builder.build());
    }
}
