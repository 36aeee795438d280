/*
 * Bundles the outcome of a billing call: a success flag, an error code, a message, and any order,
 * subscription and quota returned with it.
 */
package com.ixmevio.app;

final class BillingResult {
    final boolean ok;
    final String code;
    final String message;
    final BillingOrder order;
    final AccountSubscription subscription;
    final AccountQuota quota;

    BillingResult(boolean ok, String code, String message, BillingOrder order, AccountSubscription subscription, AccountQuota quota) {
        this.ok = ok;
        this.code = code == null ? "" : code;
        this.message = message;
        this.order = order;
        this.subscription = subscription;
        this.quota = quota;
    }

    /**
     * The code passed to the check is never null, because the constructor turns null into empty.
     */
    boolean requiresFreshLogin() {
        return AccountApiException.requiresFreshLoginCode(code);
    }
}
