/*
 * Checks the SIM state service and the boot and package-replaced receivers with Robolectric
 * shadows. Services are run from the starts the app recorded, broadcasts go through the receivers
 * the app registered, and the results are read from preferences, notification 11 and the first
 * scheduled alarm. The boot test also runs a backend so that the scheduled connectivity check can
 * go on to start the VPN connection service.
 */
package com.ixvoza.sn.vpn;

import static com.ixvoza.sn.vpn.ServiceSupport.alarmAction;
import static com.ixvoza.sn.vpn.ServiceSupport.alarms;
import static com.ixvoza.sn.vpn.ServiceSupport.broadcast;
import static com.ixvoza.sn.vpn.ServiceSupport.enable;
import static com.ixvoza.sn.vpn.ServiceSupport.notification;
import static com.ixvoza.sn.vpn.ServiceSupport.run;
import static com.ixvoza.sn.vpn.ServiceSupport.started;
import static com.ixvoza.sn.vpn.TestSupport.app;
import static com.ixvoza.sn.vpn.TestSupport.prefs;
import static com.ixvoza.sn.vpn.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import com.ixvoza.sn.vpn.connector.ConnectionService;
import com.ixvoza.sn.vpn.updatenotifier.StartVpnOnBootService;

import backend.StubBackend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTelephonyManager;

@RunWith(RobolectricTestRunner.class)
public class SimAndBootTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.freshProcess();
    }

    // The SIM state service the app starts without a ready SIM waits; once the SIM is
    // ready it stores the operator, schedules the connectivity check and stops listening.
    @Test
    public void simStateServiceStoresOperatorOnceSimReadyAndStops() {
        ShadowTelephonyManager telephony =
                shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE));
        telephony.setSimState(TelephonyManager.SIM_STATE_ABSENT);
        // The app has already started the service with no action; run finds that start, fails if
        // it is missing, and creates the service.
        SimStateService service = run(SimStateService.class, null);
        // A service state change is what makes the service look at the SIM again; with the SIM
        // absent, no operator is stored and no alarm is scheduled.
        telephony.setServiceState(new ServiceState());
        assertFalse(shadowOf(service).isStoppedBySelf());
        assertNull(alarmAction());

        telephony.setSimState(TelephonyManager.SIM_STATE_READY);
        telephony.setSimOperator("26202");
        // The SIM state and operator are set before the next service state change, so that change
        // sees a ready SIM.
        telephony.setServiceState(new ServiceState());
        assertTrue(prefs().getBoolean("preferences.network_operator", false));
        assertFalse(prefs().getBoolean("preferences.no_sim_present", true));
        assertEquals("action.connectivity_check", alarmAction());
        assertTrue(shadowOf(service).isStoppedBySelf());
        // The operator flag is removed and the service state changes again; since the flag stays
        // absent, the service no longer reacts after stopping.
        prefs().edit().remove("preferences.network_operator").commit();
        telephony.setServiceState(new ServiceState());
        assertFalse(prefs().contains("preferences.network_operator"));
    }

    // Boot on an updated, unconfigured app shows the update notice; the boot service goes
    // to the foreground, schedules the check (which on open internet starts the VPN) and stops.
    @Test
    public void bootShowsUpdateNoticeAndBootServiceCheckStartsVpn() throws Exception {
        // The update flag and the wifi_state flag are set while configuration_done is left unset,
        // so boot takes the unconfigured path.
        enable("update_2_0_6.show_notification", "wifi_state");
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals("10001", notification(11).getChannelId());

        // The backend is stopped in the finally block even when an assertion fails.
        StubBackend backend = TestSupport.startBackend();
        try {
            // Starting the service records the start, which run then finds and executes.
            app().startForegroundService(new Intent(app(), StartVpnOnBootService.class));
            StartVpnOnBootService service = run(StartVpnOnBootService.class, null);
            assertNotNull(shadowOf(service).getLastForegroundNotification());
            assertTrue(shadowOf(service).isStoppedBySelf());
            // The alarm's PendingIntent is sent directly instead of advancing the clock to its
            // time.
            alarms().peekNextScheduledAlarm().operation.send();
            // The connect start comes after the check runs asynchronously, so the test polls for
            // it.
            waitFor(() -> started(ConnectionService.class, "action.connect_vpn") != null);
        } finally {
            backend.stop();
        }
    }

    // After an update the notice needs both the update flag and an unconfigured app.
    @Test
    public void updateNoticeOnlyWhenFlaggedAndNotConfigured() {
        enable("update_2_0_6.show_notification", "configuration_done");
        // With the app configured, the package-replaced broadcast must not post the notice.
        broadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        prefs().edit().remove("preferences.configuration_done")
                .remove("preferences.update_2_0_6.show_notification").commit();
        broadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        // Both cases so far, configured and then unflagged, have left notification 11 unposted.
        assertNull(notification(11));
        enable("update_2_0_6.show_notification");
        broadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        assertNotNull(notification(11));
    }
}
