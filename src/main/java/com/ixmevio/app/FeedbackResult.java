/*
 * Immutable holder pairing a success flag and message with a reward flag and an AccountQuota, all
 * set once.
 */
package com.ixmevio.app;

final class FeedbackResult {
    final boolean ok;
    final String message;
    final boolean rewardGranted;
    final AccountQuota quota;

    FeedbackResult(boolean ok, String message, boolean rewardGranted, AccountQuota quota) {
        this.ok = ok;
        this.message = message;
        this.rewardGranted = rewardGranted;
        this.quota = quota;
    }
}
