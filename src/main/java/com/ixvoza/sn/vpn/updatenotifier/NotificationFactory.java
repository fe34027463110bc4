/*
 * Builds a status notification with the app name and a pending-service text, and on Android 8.0
 * and later registers the low-importance channel "10001" that both it and UpdateBroadcastReceiver
 * post to.
 */
package com.ixvoza.sn.vpn.updatenotifier;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.ixvoza.sn.vpn.R;

public class NotificationFactory {
    private Context context;
    public NotificationFactory(Context context) {
        this.context = context;
    }

    public Notification buildNotification() {
        // This channel id must match the one created below, since on Android 8.0 and later a
        // notification posted to an unregistered channel does not appear.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "10001");
        builder.setSmallIcon(R.drawable.status_notification_icon);
        builder.setContentTitle(context.getString(R.string.app_name));
        builder.setContentText(context.getString(R.string.pending_service_notification_text));
        Notification notification = builder.build();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("10001",
                    context.getString(R.string.notification_channel_name), NotificationManager.IMPORTANCE_LOW);
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
        }

        return notification;
    }
}
