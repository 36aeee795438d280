package com.ixmevio.app;

import android.content.Context;

import com.google.mlkit.common.MlKit;

final class ManualMlKitInitializer {
    private static final ManualMlKitInitializer PROCESS_INSTANCE = new ManualMlKitInitializer();

    private boolean attempted;
    private RuntimeException failure;

    static void initializeForOcr(Context context) {
        // Only the application context is captured, so an activity passed in is never held by the
        // initializer.
        Context appContext = context.getApplicationContext();
        PROCESS_INSTANCE.initializeOnce(() -> MlKit.initialize(appContext));
    }

    /**
     * Runs the action at most once per process; a runtime failure is remembered and rethrown
     * on later calls, while an Error allows a retry.
     */
    synchronized void initializeOnce(InitializationAction action) {
        if (attempted) {
            rethrowFailure();
            return;
        }

        // Set before running, so a re-entrant call from inside the action returns without running
        // it again.
        attempted = true;
        try {
            action.run();
        } catch (RuntimeException exception) {
            // The same exception instance is rethrown to every later caller.
            failure = exception;
            throw exception;
        } catch (Error error) {
            attempted = false;
            throw error;
        }
    }

    private void rethrowFailure() {
        if (failure != null) {
            throw failure;
        }
    }

    interface InitializationAction {
        void run();
    }
}
