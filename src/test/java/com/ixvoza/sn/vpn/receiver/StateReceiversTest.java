package com.ixvoza.sn.vpn.receiver;

import static com.ixvoza.sn.vpn.ServiceSupport.alarmAction;
import static com.ixvoza.sn.vpn.ServiceSupport.broadcast;
import static com.ixvoza.sn.vpn.ServiceSupport.enable;
import static com.ixvoza.sn.vpn.ServiceSupport.events;
import static com.ixvoza.sn.vpn.ServiceSupport.notification;
import static com.ixvoza.sn.vpn.ServiceSupport.started;
import static com.ixvoza.sn.vpn.ServiceSupport.vpnStatus;
import static com.ixvoza.sn.vpn.TestSupport.prefs;
import static com.ixvoza.sn.vpn.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.ixvoza.sn.vpn.TestSupport;
import com.ixvoza.sn.vpn.WithBackend;
import com.ixvoza.sn.vpn.connector.ConnectionService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.strongswan.android.logic.VpnStateService.ErrorState;
import org.strongswan.android.logic.VpnStateService.State;

@RunWith(RobolectricTestRunner.class)
public class StateReceiversTest extends WithBackend {

    private static boolean pref(String name) {
        return prefs().getBoolean(name, false);
    }

    private static void wifi(boolean connected) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        broadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, info));
    }

    // Wi-Fi up on a configured device with auto-protect is stored and schedules the
    // connectivity check; Wi-Fi down is stored and stops the VPN.
    @Test
    public void wifiUpSchedulesCheckAndWifiDownStopsVpn() {
        prefs().edit().putBoolean("preferences.no_sim_present", false).commit();
        enable("configuration_done", "wifi_auto_protect");
        wifi(true);
        assertTrue(pref("preferences.wifi_state"));
        assertEquals("action.connectivity_check", alarmAction());
        wifi(false);
        assertFalse(pref("preferences.wifi_state"));
        assertNotNull(started(ConnectionService.class, "action.disconnect_vpn"));
    }

    // While the silent update failed every Wi-Fi change shows the unauthorized notice;
    // without a SIM the change is not stored, on an unconfigured device no check is scheduled.
    @Test
    public void unauthorizedNoticeShownAndNoSimOrUnconfiguredDeviceSchedulesNothing() {
        enable("silent_update_failed", "no_sim_present", "wifi_auto_protect");
        wifi(true);
        assertNotNull(notification(10));
        assertFalse(pref("preferences.wifi_state"));
        prefs().edit().putBoolean("preferences.no_sim_present", false).commit();
        wifi(true);
        assertTrue(pref("preferences.wifi_state"));
        assertNull(alarmAction());
    }

    // strongSwan's CONNECTING, CONNECTED and DISABLED reach the preferences and SMAPI, and
    // the connected tunnel gets its health check.
    @Test
    public void vpnStatesReachPreferencesSmapiAndHealthCheck() throws Exception {
        // the health check reports "VPN_restored" when it finds this notice flag cleared
        prefs().edit().putBoolean("preferences.show_healthcheck_notification", false).commit();
        vpnStatus("state", State.CONNECTING);
        assertTrue(pref("preferences.vpn_connecting"));
        vpnStatus("state", State.CONNECTED);
        assertTrue(pref("preferences.vpn_connected"));
        assertFalse(pref("preferences.vpn_connecting"));
        waitFor(() -> pref("preferences.show_healthcheck_notification"));
        vpnStatus("state", State.DISABLED);
        assertFalse(pref("preferences.vpn_connected"));
        waitFor(() -> events(backend, "\"vpn_stop\"") == 1);
        assertEquals(1, events(backend, "\"vpn_start\""));
        assertEquals(1, events(backend, "\"VPN_restored\""));
    }

    // An unreachable server is told, reported as error 8194, stops the VPN and schedules
    // the connectivity check; the next state clears the unreachable mark.
    @Test
    public void unreachableServerNotifiesReportsStopsVpnAndSchedulesCheck() throws Exception {
        vpnStatus("error", ErrorState.UNREACHABLE);
        assertTrue(pref("ipsec_server_unreachable"));
        assertNotNull(notification(4));
        assertNotNull(started(ConnectionService.class, "action.disconnect_vpn"));
        assertEquals("action.connectivity_check", alarmAction());
        waitFor(() -> events(backend, "VPN backend errors") == 1);
        vpnStatus("state", State.DISABLED);
        assertFalse(pref("ipsec_server_unreachable"));
    }
}
