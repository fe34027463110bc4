/*
 * Tests the VPN connector service under Robolectric. Each test first resets the process-wide
 * singletons, then sets preference flags with ServiceSupport.enable. It then pairs each static
 * ConnectionService.startVpn or stopVpn call with a run of the service on the matching action.
 * Results are read from recorded service and activity starts, from the service's stopped-by-self
 * flag, from preferences and from posted notifications.
 */
package com.ixvoza.sn.vpn.connector;

import static com.ixvoza.sn.vpn.ServiceSupport.broadcast;
import static com.ixvoza.sn.vpn.ServiceSupport.enable;
import static com.ixvoza.sn.vpn.ServiceSupport.notification;
import static com.ixvoza.sn.vpn.ServiceSupport.run;
import static com.ixvoza.sn.vpn.ServiceSupport.started;
import static com.ixvoza.sn.vpn.ServiceSupport.storeProfile;
import static com.ixvoza.sn.vpn.TestSupport.app;
import static com.ixvoza.sn.vpn.TestSupport.prefs;
import static com.ixvoza.sn.vpn.TestSupport.setWifi;
import static com.ixvoza.sn.vpn.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.ixvoza.sn.vpn.MainActivity;
import com.ixvoza.sn.vpn.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVpnService;
import org.strongswan.android.logic.CharonVpnService;

@RunWith(RobolectricTestRunner.class)
public class ConnectionServiceTest {

    /**
     * The three flags connect needs besides a stored profile; each is stored under "preferences."
     * plus its name, which the second test uses to remove them one at a time.
     */
    private static final String[] CONDITIONS = {"configuration_done", "wifi_auto_protect", "wifi_state"};

    @Before
    public void setUp() throws Exception {
        // Drops the SmapiClient, ConnectionService and SecLibContext singletons and sets SMAPI up
        // again, so no service instance from an earlier test carries over.
        TestSupport.freshProcess();
    }

    // Without a stored profile the connector starts nothing; connect starts the strongSwan
    // stand-in with the stored profile; disconnect stops it and its DISABLED state reaches the
    // app's VPN state receiver.
    @Test
    public void connectStartsStrongSwanWithProfileAndDisconnectStopsIt() throws Exception {
        enable(CONDITIONS);
        enable("vpn_connected");
        // Called before storeProfile, so no profile exists yet and no CharonVpnService start may
        // be recorded.
        new StrongSwanVpnConnector(app()).startVpn();
        assertNull(started(CharonVpnService.class, null));
        storeProfile();
        // A null prepare result means VPN permission is already held, so connect goes on to start
        // the tunnel rather than asking.
        ShadowVpnService.setPrepareResult(null);
        ConnectionService.startVpn(app());
        run(ConnectionService.class, "action.connect_vpn");
        Intent[] tunnel = new Intent[1];
        // The tunnel start can come later than run returns, so waitFor idles the main looper until
        // it is recorded; the one-element array carries the intent out of the lambda.
        waitFor(() -> (tunnel[0] = started(CharonVpnService.class, null)) != null);
        // The default of 0 makes a missing "_id" extra fail, so the profile id must really be
        // passed along.
        assertEquals(1L, tunnel[0].getLongExtra("_id", 0));
        assertEquals("Secure Net", tunnel[0].getStringExtra("org.strongswan.android.MainActivity.PROFILE_NAME"));

        ConnectionService.stopVpn(app());
        run(ConnectionService.class, "action.disconnect_vpn");
        run(CharonVpnService.class, null);
        // The default true means the check only passes if the flag set at the start was really
        // written false.
        assertFalse(prefs().getBoolean("preferences.vpn_connected", true));
    }

    // Connect stops (and the service with it) while configuration, auto-protect, Wi-Fi or
    // the profile is missing, and opens the home screen to ask for the VPN permission when it is
    // not granted yet.
    @Test
    public void connectStopsAtEachMissingConditionAndAsksForPermission() throws Exception {
        // A non-null prepare result means permission is not yet granted; it stays so for the whole
        // test, so the final connect must ask for it.
        ShadowVpnService.setPrepareResult(new Intent());
        enable(CONDITIONS);
        // Checked before storeProfile with all three flags on, so the profile is the only missing
        // condition.
        assertConnectStops("profile");
        storeProfile();
        // Each flag is removed, checked and enabled again before the next one, so exactly one
        // condition is missing at a time.
        for (String condition : CONDITIONS) {
            prefs().edit().remove("preferences." + condition).commit();
            assertConnectStops(condition);
            enable(condition);
        }
        ConnectionService.startVpn(app());
        run(ConnectionService.class, "action.connect_vpn");
        Intent home = shadowOf(app()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertEquals("action.start.home", home.getAction());
        assertNull(started(CharonVpnService.class, null));
    }

    /**
     * The missing condition's name is the assertion message, so a failure says which case broke;
     * stopping itself and starting no activity is what a refused connect must do.
     */
    private static void assertConnectStops(String missing) {
        ConnectionService.startVpn(app());
        ConnectionService service = run(ConnectionService.class, "action.connect_vpn");
        assertTrue(missing, shadowOf(service).isStoppedBySelf());
        assertNull(missing, shadowOf(app()).getNextStartedActivity());
    }

    // The private-network broadcast ConnectionService sends shows the gigacube notice.
    @Test
    public void gigacubeBroadcastShowsNotification() {
        setWifi(true);
        broadcast(new Intent("action.gigacube_detected"));
        assertNotNull(notification(12));
    }
}
