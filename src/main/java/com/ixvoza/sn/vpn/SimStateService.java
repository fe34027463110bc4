package com.ixvoza.sn.vpn;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import com.ixvoza.sn.vpn.connectivity.ConnectivityCheckThread;
import com.ixvoza.sn.vpn.updatenotifier.NotificationFactory;

/**
 * Small service to listen to SIM state. onServiceStateChanged is only called if the service state changes.
 * The service waits for the SIM to be ready, then stores the operator code, schedules a
 * connectivity check and stops itself.
 */
public class SimStateService extends Service {
    private TelephonyManager telephonyManager;

    private PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onServiceStateChanged(ServiceState serviceState) {
            if (telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY) {
                ((VpnApplication) getApplication()).storeOperatorIfSimReady();
                ConnectivityCheckThread.scheduleConnectivityCheck(SimStateService.this);
                telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
                stopSelf();
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationFactory factory = new NotificationFactory(this);
            startForeground(10001, factory.buildNotification());
        }

        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_SERVICE_STATE);
    }
}
