/*
 * Immutable outcome of an invite redemption. It holds a success flag, a message, a quota, and a
 * code that is never null.
 */
package com.ixmevio.app;

final class InviteRedeemResult {
    final boolean ok;
    final String code;
    final String message;
    final AccountQuota quota;

    InviteRedeemResult(boolean ok, String code, String message, AccountQuota quota) {
        this.ok = ok;
        this.code = code == null ? "" : code;
        this.message = message;
        this.quota = quota;
    }
}
