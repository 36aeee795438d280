package com.ixmevio.app;

import backend.BackendServer;

/**
 * Starts the backend stand-in once per Robolectric sandbox and points BuildConfig.BACKEND_BASE_URL
 * at it before the app's classes first read it there.
 */
final class TestBackend {
    private static BackendServer server;
    private static boolean stopped;

    private TestBackend() {
    }

    static synchronized BackendServer start() throws Exception {
        if (server == null) {
            server = BackendServer.start(0);
            System.setProperty("ixmevio.backend.url", server.baseUrl());
        } else if (stopped) {
            server.restart();
        }
        stopped = false;
        BackendServer.resetTestHooks();
        return server;
    }

    /** Stops listening; the next start() brings the server back on the same port with its state. */
    static synchronized void stop() {
        server.stop();
        stopped = true;
    }
}
