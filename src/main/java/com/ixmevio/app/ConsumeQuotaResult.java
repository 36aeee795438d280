/*
 * Holds the outcome of a request to consume quota, including the resulting quota and whether the
 * request was a replay.
 */
package com.ixmevio.app;

final class ConsumeQuotaResult {
    final boolean ok;
    final String code;
    final String error;
    final AccountQuota quota;
    final boolean replayed;
    final int requiredUnits;

    ConsumeQuotaResult(
            boolean ok,
            String code,
            String error,
            AccountQuota quota,
            boolean replayed,
            int requiredUnits
    ) {
        this.ok = ok;
        // The code is trimmed and never null, so the fresh-login check compares clean text.
        this.code = code == null ? "" : code.trim();
        this.error = error;
        this.quota = quota;
        this.replayed = replayed;
        // Negative values are clamped, so -3 becomes 0.
        this.requiredUnits = Math.max(0, requiredUnits);
    }

    boolean requiresFreshLogin() {
        return AccountApiException.requiresFreshLoginCode(code);
    }
}
