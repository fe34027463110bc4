package com.ixvoza.sn.vpn;

import static com.ixvoza.sn.vpn.TestSupport.app;
import static com.ixvoza.sn.vpn.TestSupport.prefs;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import java.util.Objects;

import backend.StubBackend;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowWifiInfo;
import org.strongswan.android.data.VpnProfile;
import org.strongswan.android.data.VpnProfileDataSource;

/**
 * Set-up shared by the service and receiver tests: preferences, started services, broadcasts,
 * notifications, alarms, the access point and the stored VPN profile.
 */
public final class ServiceSupport {

    public static final String VPN_STATUS = "org.strongswan.android.VPN_STATUS";

    private ServiceSupport() {
    }

    /** Sets each named "preferences." flag to true. */
    public static void enable(String... names) {
        SharedPreferences.Editor editor = prefs().edit();
        for (String name : names) {
            editor.putBoolean("preferences." + name, true);
        }
        editor.commit();
    }

    /** The next started service of that class and action, skipping the others; null if none. */
    public static Intent started(Class<?> type, String action) {
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(type.getName())
                    && Objects.equals(action, intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    /** Runs the service the app started last with that class and action, as Android would. */
    public static <T extends Service> T run(Class<T> type, String action) {
        Intent intent = started(type, action);
        assertNotNull(type.getSimpleName() + " " + action + " not started", intent);
        return Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
    }

    /** Sends the broadcast to the receivers the app registered and runs them. */
    public static void broadcast(Intent intent) {
        shadowOf(Looper.getMainLooper()).idle();
        app().sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void vpnStatus(String extra, Enum<?> value) {
        broadcast(new Intent(VPN_STATUS).putExtra(extra, value));
    }

    public static Notification notification(int id) {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(id);
    }

    /** The action of the alarm scheduled first, null if none. */
    public static String alarmAction() {
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        return alarm == null ? null : shadowOf(alarm.operation).getSavedIntent().getAction();
    }

    public static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
    }

    public static void setBssid(String bssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setBSSID(bssid);
        shadowOf((WifiManager) app().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    /** Stores the VPN profile (id 1) as VPN setup does. */
    public static void storeProfile() {
        VpnProfileDataSource store = new VpnProfileDataSource(app());
        store.open();
        VpnProfile profile = new VpnProfile();
        profile.setName("Secure Net");
        store.insertProfile(profile);
        store.close();
    }

    /** How many events the collector received that contain the text. */
    public static long events(StubBackend backend, String text) {
        return backend.events().stream().filter(e -> e.contains(text)).count();
    }
}
