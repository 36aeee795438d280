package com.ixmevio.app;

import org.junit.Before;

/** Tests that run against the backend stand-in, started fresh of hooks before each test. */
public abstract class BackendTest {
    @Before
    public void startBackend() throws Exception {
        TestBackend.start();
    }
}
