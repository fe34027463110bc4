/*
 * Static helpers used across the app: they turn "key|value" string-array resources into maps,
 * broadcast error codes, post and cancel notifications that reopen LoadingScreenActivity, and fill
 * the shared info-box layout. The methods keep no state. A notification id passed to
 * showNotification is the same id that cancelNotification later uses to remove it.
 */
package com.ixvoza.sn.vpn;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

/**
 * Helper class for two-liners
 */
public final class AppUtils {

    /**
     * Each array entry is split at the first match of the separator regex. The limit of 2 keeps
     * any further separators inside the value, so "a|b|c" with "\\|" gives key "a" and value
     * "b|c". Every entry must contain the separator; otherwise split yields one element and
     * reading keyValue[1] throws ArrayIndexOutOfBoundsException. When a key repeats, the later
     * entry overwrites the earlier one.
     */
    public static Map<String, String> parseKeyValues(Context context, int arrayId, String separator) {
        String[] rawValues = context.getResources().getStringArray(arrayId);
        Map<String, String> result = new HashMap<>(rawValues.length);

        for (String value : rawValues) {
            String[] keyValue = value.split(separator, 2);
            result.put(keyValue[0], keyValue[1]);
        }

        return result;
    }

    public static Map<String, String> loadKeyValues(Context context, int arrayResourceId) {
        // The pipe is escaped because split treats the separator as a regular expression, and a
        // bare "|" would match the empty string.
        return parseKeyValues(context, arrayResourceId, "\\|");
    }

    public static void broadcastError(Context context, int errorCode) {
        // Receivers registered for this action read the code from the "extra.error_code" extra.
        Intent intent = new Intent("action.error_event");
        intent.putExtra("extra.error_code", errorCode);
        context.sendBroadcast(intent);
    }

    public static void showNotification(Context context, String title, String text,
                                         int notificationId, boolean cancelable) {
        // A cancelable notification is dismissed when tapped; a non-cancelable one is ongoing. The
        // suppression covers the context-only Builder constructor, and on Android O and later the
        // channel id set below supplements it.
        @SuppressWarnings("deprecation")
        final Notification.Builder builder = new Notification.Builder(context)
                .setOngoing(!cancelable).setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(R.drawable.status_notification_icon)
                .setAutoCancel(cancelable)
                .setStyle(new Notification.BigTextStyle().bigText(text));

        Intent notificationIntent = new Intent(context, LoadingScreenActivity.class);
        notificationIntent.setAction(Intent.ACTION_MAIN);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        notificationIntent.putExtra("notification_id", notificationId);
        // Every call uses request code 0 with the same component, action and category, so all
        // these notifications share one PendingIntent. FLAG_UPDATE_CURRENT replaces its extras, so
        // tapping any of them delivers the most recently posted notification_id.
        PendingIntent intent = PendingIntent.getActivity(context, 0, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(intent);

        final NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);

        // From Android O on, a notification is only shown if channel "10001" already exists when
        // it is posted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId("10001");
        }

        notificationManager.notify(notificationId, builder.build());
    }

    /**
     * Shows an info box with the specified texts and image.
     *
     * @param view current view
     * @param imageId the image to appear
     * @param infoBoxBg the drawable for the text box
     * @param infoBoxTextId the info text in the box
     */
    public static void fillInfoBox(View view, int imageId, int infoBoxBg, int infoBoxTextId) {
        RelativeLayout infoBoxParent = view.findViewById(R.id.info_box_layout);
        infoBoxParent.setBackgroundResource(infoBoxBg);

        TextView infoBoxHeading = view.findViewById(R.id.info_box_heading);
        infoBoxHeading.setVisibility(View.GONE);

        TextView infoBoxContent = view.findViewById(R.id.info_box_text);
        infoBoxContent.setText(Html.fromHtml(view.getResources().getString(infoBoxTextId)));

        // The content text takes the hidden heading's left and top padding, so it starts where the
        // heading would have been. It keeps its own right and bottom padding.
        infoBoxContent.setPadding(infoBoxHeading.getPaddingLeft(),
                                  infoBoxHeading.getPaddingTop(),
                                  infoBoxContent.getPaddingRight(),
                                  infoBoxContent.getPaddingBottom());

        ImageView imageView = view.findViewById(R.id.image_view);
        imageView.setImageResource(imageId);
    }

    public static void cancelNotification(Context context, int notificationId) {
        NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(notificationId);
    }

    public static void showNotificationIfOnline(Context context, String title, String text,
                                                 int notificationId, boolean cancelable) {
        ConnectivityManager connectivityManager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only the Wi-Fi network is checked, so a device on mobile data alone gets no
        // notification.
        NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (networkInfo.isConnected()) {
            showNotification(context, title, text, notificationId, cancelable);
        }
    }
}
