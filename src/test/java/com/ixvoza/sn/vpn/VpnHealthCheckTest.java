package com.ixvoza.sn.vpn;

import static com.ixvoza.sn.vpn.ServiceSupport.alarms;
import static com.ixvoza.sn.vpn.ServiceSupport.alarmAction;
import static com.ixvoza.sn.vpn.ServiceSupport.broadcast;
import static com.ixvoza.sn.vpn.ServiceSupport.enable;
import static com.ixvoza.sn.vpn.ServiceSupport.events;
import static com.ixvoza.sn.vpn.ServiceSupport.notification;
import static com.ixvoza.sn.vpn.ServiceSupport.started;
import static com.ixvoza.sn.vpn.TestSupport.app;
import static com.ixvoza.sn.vpn.TestSupport.setWifi;
import static com.ixvoza.sn.vpn.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.ixvoza.sn.vpn.connector.ConnectionService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VpnHealthCheckTest extends WithBackend {

    private static final String OUTAGE = "VPN network errors";

    @Before
    public void setUp() {
        setWifi(true);
    }

    /**
     * Runs the check on an interrupted thread: the ten-second pause before the second host ends at
     * once and counts as a failed probe.
     */
    private static void checkWithoutPause() {
        Thread.currentThread().interrupt();
        try {
            new VpnHealthCheck(app()).run();
        } finally {
            Thread.interrupted();
        }
    }

    // The alarm's check on a connected tunnel reaching neither host tells the user, stops
    // the tunnel, sets the next check in five minutes and reports error 8193.
    @Test
    public void failedCheckNotifiesStopsTunnelReschedulesAndReports() throws Exception {
        enable("vpn_connected");
        backend.setHealth(500, 500);
        long now = System.currentTimeMillis();
        broadcast(new Intent("action.vpn_health_check"));
        waitFor(() -> events(backend, OUTAGE) == 1);
        assertNotNull(notification(4));
        assertNotNull(started(ConnectionService.class, "action.disconnect_vpn"));
        assertEquals("action.vpn_health_check", alarmAction());
        assertTrue(alarms().peekNextScheduledAlarm().triggerAtTime >= now + 300000);
    }

    // With the tunnel down the check's alarm starts the VPN, but only with auto-protect on.
    @Test
    public void alarmWithTunnelDownStartsVpnOnlyWithAutoProtect() {
        enable("wifi_state");
        broadcast(new Intent("action.vpn_health_check"));
        assertNull(started(ConnectionService.class, "action.connect_vpn"));
        enable("wifi_auto_protect");
        broadcast(new Intent("action.vpn_health_check"));
        assertNotNull(started(ConnectionService.class, "action.connect_vpn"));
    }

    // An outage is told once: a second failure adds no notice; recovery reports
    // "VPN_restored" once, stops the alarm and arms the notice again.
    @Test
    public void outageNoticeShownOnceAndRecoveryReportedOnce() throws Exception {
        backend.setHealth(500, 500);
        checkWithoutPause();
        assertNotNull(notification(4));
        AppUtils.cancelNotification(app(), 4);
        checkWithoutPause();
        assertNull(notification(4));

        backend.setHealth(204, 500);
        new VpnHealthCheck(app()).run();
        new VpnHealthCheck(app()).run();
        assertNull(alarmAction());
        backend.setHealth(500, 500);
        checkWithoutPause();
        assertNotNull(notification(4));
        waitFor(() -> events(backend, OUTAGE) == 3);
        assertEquals(1, events(backend, "\"VPN_restored\""));
    }
}
