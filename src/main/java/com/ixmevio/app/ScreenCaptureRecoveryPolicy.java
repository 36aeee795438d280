/*
 * Picks a startup delay from the manufacturer string: 0 ms when it contains one of three listed
 * family names, ignoring case, and 350 ms otherwise, including for null.
 */
package com.ixmevio.app;

import java.util.Locale;

final class ScreenCaptureRecoveryPolicy {

    private static final int IMMEDIATE_FIRST_FRAME_MS = 0;
    private static final int CONFIRMATION_TRANSITION_MS = 350;

    private ScreenCaptureRecoveryPolicy() {
    }

    static int startupDelayMs(String manufacturer) {
        String value = manufacturer == null ? "" : manufacturer.trim().toLowerCase(Locale.US);
        boolean xiaomiFamily = value.contains("xiaomi") || value.contains("redmi") || value.contains("poco");
        return xiaomiFamily ? IMMEDIATE_FIRST_FRAME_MS : CONFIRMATION_TRANSITION_MS;
    }
}
