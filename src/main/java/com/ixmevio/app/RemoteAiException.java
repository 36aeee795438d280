/*
 * Checked error for failed backend calls, carrying the HTTP status, a never-null server code and
 * any quota. Either the status or the code alone flags quota exhaustion or lost authorization.
 */
package com.ixmevio.app;

final class RemoteAiException extends Exception {
    final int status;
    final String code;
    final AccountQuota quota;

    RemoteAiException(int status, String code, String message, AccountQuota quota) {
        super(message);
        this.status = status;
        this.code = code == null ? "" : code;
        this.quota = quota;
    }

    boolean isQuotaExhausted() {
        return status == 402 || "QUOTA_EXHAUSTED".equals(code);
    }

    boolean isUnauthorized() {
        return status == 401 || "UNAUTHORIZED".equals(code);
    }
}
