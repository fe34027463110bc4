package com.ixvoza.sn.vpn.updatenotifier;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.ixvoza.sn.vpn.connectivity.ConnectivityCheckThread;

/**
 * Started in the foreground; it schedules the connectivity check, whose connected branch starts
 * the VPN when configured, and stops itself.
 */
public class StartVpnOnBootService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(10001, new NotificationFactory(this).buildNotification());
        ConnectivityCheckThread.scheduleConnectivityCheck(this);
        stopSelf();
        return START_NOT_STICKY;
    }
}
