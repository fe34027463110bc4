package com.ixvoza.sn.vpn;

import backend.StubBackend;

import org.junit.After;
import org.junit.Before;

/**
 * Base of the tests that run a fresh process against the stand-in backend.
 */
public abstract class WithBackend {

    protected StubBackend backend;

    @Before
    public void startProcessAndBackend() throws Exception {
        TestSupport.freshProcess();
        backend = TestSupport.startBackend();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }
}
