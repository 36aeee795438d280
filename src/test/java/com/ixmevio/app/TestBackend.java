package com.ixmevio.app;

import backend.BackendServer;

/**
 * Starts the backend stand-in once per Robolectric sandbox and points BuildConfig.BACKEND_BASE_URL
 * at it before the app's classes first read it there.
 */
final class TestBackend {
    private static BackendServer server;
    private static int port;

    private TestBackend() {
    }

    static synchronized BackendServer start() throws Exception {
        if (server == null) {
            server = BackendServer.start(port);
            port = server.port();
            System.setProperty("ixmevio.backend.url", server.baseUrl());
        }
        BackendServer.resetTestHooks();
        return server;
    }

    /** Stops the server; the next start() brings it back on the same port. */
    static synchronized void stop() {
        if (server != null) server.stop();
        server = null;
    }
}
