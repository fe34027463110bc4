package com.ixvoza.sn.vpn.connectivity;

import static com.ixvoza.sn.vpn.ServiceSupport.alarmAction;
import static com.ixvoza.sn.vpn.ServiceSupport.alarms;
import static com.ixvoza.sn.vpn.ServiceSupport.enable;
import static com.ixvoza.sn.vpn.ServiceSupport.events;
import static com.ixvoza.sn.vpn.ServiceSupport.notification;
import static com.ixvoza.sn.vpn.ServiceSupport.setBssid;
import static com.ixvoza.sn.vpn.ServiceSupport.started;
import static com.ixvoza.sn.vpn.ServiceSupport.vpnStatus;
import static com.ixvoza.sn.vpn.TestSupport.app;
import static com.ixvoza.sn.vpn.TestSupport.prefs;
import static com.ixvoza.sn.vpn.TestSupport.setWifi;
import static com.ixvoza.sn.vpn.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ixvoza.sn.vpn.TestSupport;
import com.ixvoza.sn.vpn.WithBackend;
import com.ixvoza.sn.vpn.connector.ConnectionService;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.strongswan.android.logic.VpnStateService;

@RunWith(RobolectricTestRunner.class)
public class ConnectivityCheckTest extends WithBackend {

    private static final String CONNECT = "action.connect_vpn";

    @Before
    public void setUp() {
        setWifi(true);
    }

    private void check(int walledGarden) {
        backend.setWalledGarden(walledGarden);
        new ConnectivityCheckThread(app()).run();
    }

    // The scheduled check fires, the walled garden answers 204: the alarm is stopped and
    // the VPN started.
    @Test
    public void scheduledCheckOnOpenInternetStopsAlarmAndStartsVpn() throws Exception {
        enable("wifi_state");
        ConnectivityCheckThread.scheduleConnectivityCheck(app());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertEquals("action.connectivity_check", alarmAction());
        assertEquals(20000, alarm.interval);
        alarm.operation.send();
        waitFor(() -> started(ConnectionService.class, CONNECT) != null);
        assertNull(alarmAction());
    }

    // A redirect asks for the Wi-Fi login, an error tells of no internet in its place, and
    // with the Wi-Fi state off an error changes nothing.
    @Test
    public void redirectAsksForLoginAndErrorTellsOfNoInternetWhileWifiOn() {
        enable("wifi_state");
        check(302);
        assertNotNull(notification(5));
        check(500);
        assertNull(notification(5));
        assertNotNull(notification(6));
        prefs().edit().putBoolean("preferences.wifi_state", false).commit();
        check(302);
        check(503);
        assertNotNull(notification(5));
        assertNull(notification(6));
        assertNull(started(ConnectionService.class, CONNECT));
    }

    // Five unreachable-server errors on one access point blacklist it: the check starts no
    // VPN and shows the blacklist notice; a connected tunnel clears it and the check connects again.
    @Test
    public void fiveUnreachableErrorsBlacklistAccessPointUntilTunnelConnects() throws Exception {
        enable("wifi_state");
        setBssid("a4:2b:b0:11:22:33");
        for (int i = 0; i < 5; i++) {
            vpnStatus("error", VpnStateService.ErrorState.UNREACHABLE);
        }
        check(204);
        assertNull(started(ConnectionService.class, CONNECT));
        assertNotNull(notification(13));

        // the connected tunnel's health check runs two seconds later: the test waits for its
        // "restored" report
        prefs().edit().putBoolean("preferences.show_healthcheck_notification", false).commit();
        vpnStatus("state", VpnStateService.State.CONNECTED);
        assertNull(notification(13));
        check(204);
        assertNotNull(started(ConnectionService.class, CONNECT));
        waitFor(() -> prefs().getBoolean("preferences.show_healthcheck_notification", false)
                && events(backend, "VPN backend errors") == 5);
    }

    // The fifth failure blacklists, the fourth does not; the placeholder BSSID reported
    // when the real one is withheld is never counted.
    @Test
    public void fifthFailureBlacklistsButPlaceholderBssidIsNeverCounted() {
        WifiBlacklist blacklist = new WifiBlacklist(app());
        for (String bssid : new String[]{"a4:2b:b0:11:22:33", "02:00:00:00:00:00"}) {
            setBssid(bssid);
            for (int i = 0; i < 4; i++) {
                blacklist.recordFailure();
            }
            assertFalse(blacklist.isBlacklisted());
            blacklist.recordFailure();
            assertEquals(bssid, !bssid.startsWith("02:"), blacklist.isBlacklisted());
        }
    }

    // Only an address of the backbone host inside a private range means a private network.
    @Test
    public void privateNetworkOnlyForBackboneAddressInPrivateRange() throws Exception {
        String[] addresses = {"10.20.30.40", "172.31.0.1", "192.168.178.1", "172.32.0.1", "8.8.8.8", null};
        for (int i = 0; i < addresses.length; i++) {
            String address = addresses[i];
            PrivateNetworkDetector detector = new PrivateNetworkDetector();
            Field resolver = PrivateNetworkDetector.class.getDeclaredField("resolver");
            resolver.setAccessible(true);
            resolver.set(detector, new PrivateNetworkDetector.DnsResolver() {
                @Override
                InetAddress resolve(String host) throws UnknownHostException {
                    if (address == null) {
                        throw new UnknownHostException(host);
                    }
                    return InetAddress.getByName(address);
                }
            });
            assertEquals(address, i < 3, detector.isPrivateNetwork());
        }
    }
}
