/*
 * Responds to its broadcast by passing the gigacube notification title and text to
 * AppUtils.showNotificationIfOnline.
 */
package com.ixvoza.sn.vpn.connector;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixvoza.sn.vpn.AppUtils;
import com.ixvoza.sn.vpn.R;

public class GigacubeReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    String title = context.getString(R.string.notification_gigacube_title);
    String text = context.getString(R.string.notification_gigacube_text);

    AppUtils.showNotificationIfOnline(context, title, text, 12, true);
  }
}
