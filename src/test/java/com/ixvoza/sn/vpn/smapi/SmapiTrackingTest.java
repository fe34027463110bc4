package com.ixvoza.sn.vpn.smapi;

import static com.ixvoza.sn.vpn.ServiceSupport.broadcast;
import static com.ixvoza.sn.vpn.ServiceSupport.events;
import static com.ixvoza.sn.vpn.TestSupport.prefs;
import static com.ixvoza.sn.vpn.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.ixvoza.sn.vpn.TestSupport;
import com.ixvoza.sn.vpn.WithBackend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmapiTrackingTest extends WithBackend {

    // The install referrer broadcast reaches the collector with its referrer.
    @Test
    public void installReferrerReachesCollector() throws Exception {
        broadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=shop"));
        waitFor(() -> events(backend, "\"referrer\":\"utm_source\\u003dshop\"") == 1);
        assertEquals(1, events(backend, "\"install_referrer\""));
    }

    // Events and error reports reach the collector through SecLib with the common
    // parameters, the ACR (also as user id) and the MSISDN.
    @Test
    public void eventsAndErrorReportsCarryCommonParameters() throws Exception {
        prefs().edit().putString("preferences.lifecycle.msisdn", "491701234567").commit();
        SmapiClient.requireInstance().setAcr("acr-7");
        SmapiClient.trackShowMain();
        SmapiClient.reportErrorCode(0x0201);
        waitFor(() -> events(backend, "\"acr\":\"acr-7\"") == 2);
        for (String event : backend.events()) {
            for (String part : new String[]{"\"os_platform\":\"android\"", "\"client_version\":\"700\"",
                    "\"msisdn\":\"491701234567\"", "\"userId\":\"acr-7\""}) {
                assertTrue(event, !event.contains("acr-7") || event.contains(part));
            }
        }
        assertEquals(1, events(backend, "\"show_main\""));
        assertEquals(1, events(backend, "\"Lifecycle API network errors\""));
        assertEquals(1, events(backend, "\"error-code\":\"513\""));
    }

    // An error code missing from SMAPI's table is not reported; known ones still are.
    @Test
    public void unknownErrorCodeIsNotReported() throws Exception {
        SmapiClient.reportErrorCode(0x0203);
        SmapiClient.reportErrorCode(0x2001);
        // reports go out in order: 515, reported first, would be in before 8193
        waitFor(() -> events(backend, "\"error-code\":\"8193\"") == 1);
        assertEquals(0, events(backend, "\"error-code\":\"515\""));
    }
}
