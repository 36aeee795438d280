/*
 * Stores whether the user accepted the privacy consent in private SharedPreferences, so the answer
 * outlives the process; an unset key reads as false, meaning not yet accepted.
 */
package com.ixmevio.app;

import android.content.Context;

/** Process-independent state shared by the screens: the user's answer to the privacy consent. */
final class FloatingBubbleState {
    private static final String PREFS = "floating_bubble";
    private static final String KEY_PRIVACY_CONSENT = "privacy_consent_accepted";

    private FloatingBubbleState() {
    }

    static boolean isPrivacyConsentAccepted(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getBoolean(KEY_PRIVACY_CONSENT, false);
    }

    /**
     * apply() writes to disk asynchronously, but the in-memory preferences are updated at once, so
     * a read right after in the same process sees the new value.
     */
    static void setPrivacyConsentAccepted(Context context, boolean accepted) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putBoolean(KEY_PRIVACY_CONSENT, accepted)
                .apply();
    }
}
