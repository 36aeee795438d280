/*
 * Immutable outcome of a generation recovery attempt. It is built only through its four static
 * factories, and each one sets the status and fills only the fields that status uses; code is
 * never null.
 */
package com.ixmevio.app;

final class GenerationRecoveryResult {
    enum Status { COMPLETED, ACTIVE, NOT_FOUND, EXPIRED }
    final Status status;
    final AnalysisResult result;
    final AccountQuota quota;
    final int retryAfterMs;
    final String code;

    private GenerationRecoveryResult(Status status, AnalysisResult result, AccountQuota quota,
                                     int retryAfterMs, String code) {
        this.status = status;
        this.result = result;
        this.quota = quota;
        this.retryAfterMs = retryAfterMs;
        this.code = code == null ? "" : code;
    }

    static GenerationRecoveryResult completed(AnalysisResult result) {
        return new GenerationRecoveryResult(
                Status.COMPLETED, result, result == null ? null : result.quota, 0, "");
    }

    static GenerationRecoveryResult active(int retryAfterMs) {
        return new GenerationRecoveryResult(Status.ACTIVE, null, null, retryAfterMs, "");
    }

    static GenerationRecoveryResult notFound(String code) {
        return new GenerationRecoveryResult(Status.NOT_FOUND, null, null, 0, code);
    }

    /**
     * Unlike notFound, an expiry still carries a quota, but never a result.
     */
    static GenerationRecoveryResult expired(String code, AccountQuota quota) {
        return new GenerationRecoveryResult(Status.EXPIRED, null, quota, 0, code);
    }
}
