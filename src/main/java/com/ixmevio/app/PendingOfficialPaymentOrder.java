/*
 * Holds one payment order's recovery data and normalises every string when it is built, so later
 * checks compare trimmed values and a lowercase channel. isValid decides whether a record is
 * usable, belongsTo decides which caller may resume it, withOwner changes the owner while keeping
 * the timing fields, and hasSamePersistedState compares all seven fields by value.
 */
package com.ixmevio.app;

import java.util.Locale;

/** Immutable recovery record for one official-app payment order that may still be pending. */
final class PendingOfficialPaymentOrder {
    final String orderId;
    final String channel;
    final String accountId;
    final String deviceId;
    final long createdAt;
    final long nextQueryAt;
    final boolean closeRequested;

    PendingOfficialPaymentOrder(String orderId, String channel, String accountId, String deviceId,
        long createdAt, long nextQueryAt, boolean closeRequested
    ) {
        this.orderId = clean(orderId);
        // clean turns null into an empty string first, so lowercasing cannot throw; " Alipay "
        // becomes "alipay".
        this.channel = clean(channel).toLowerCase(Locale.ROOT);
        this.accountId = clean(accountId);
        this.deviceId = clean(deviceId);
        this.createdAt = createdAt;
        this.nextQueryAt = nextQueryAt;
        this.closeRequested = closeRequested;
    }

    boolean isValid() {
        // The id needs one to 128 letters, digits, underscores or hyphens, and at least one owner
        // must be set.
        return orderId.matches("[A-Za-z0-9_-]{1,128}")
            && ("wechat".equals(channel) || "alipay".equals(channel))
            && (accountId.length() > 0 || deviceId.length() > 0)
            && createdAt > 0L;
    }

    boolean belongsTo(String userId, String identityDeviceId) {
        String user = clean(userId);
        // As with PendingPurchaseIntent, an account owner matches only that exact account and a
        // device-owned order only a caller with no user id.
        if (accountId.length() > 0) return accountId.equals(user);
        // With accountId empty and deviceId "d1", a caller passing user "u" fails even with device
        // "d1".
        return user.length() == 0 && deviceId.length() > 0
            && deviceId.equals(clean(identityDeviceId));
    }

    PendingOfficialPaymentOrder withOwner(String newAccountId, String newDeviceId) {
        // The new owner strings pass through the constructor again, so they are trimmed and a null
        // becomes empty.
        return new PendingOfficialPaymentOrder(orderId, channel, newAccountId, newDeviceId,
            createdAt, nextQueryAt, closeRequested);
    }

    boolean hasSamePersistedState(PendingOfficialPaymentOrder other) {
        return other != null
            && orderId.equals(other.orderId) && channel.equals(other.channel)
            && accountId.equals(other.accountId) && deviceId.equals(other.deviceId)
            && createdAt == other.createdAt && nextQueryAt == other.nextQueryAt
            && closeRequested == other.closeRequested;
    }

    private static String clean(String value) {
        return value == null ? "" : value.trim();
    }
}
