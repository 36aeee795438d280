/*
 * Holds one in-flight purchase with trimmed text fields, a lower-cased payment channel and an
 * optional account or device owner. It checks whether the purchase is complete and still young
 * enough to resume, matches it against a caller identity, and makes copies with a new owner.
 */
package com.ixmevio.app;

import java.util.Locale;

/** Immutable, bounded return context for one in-flight purchase. */
final class PendingPurchaseIntent {
    /**
     * 30 minutes, that is 1,800,000 ms.
     */
    static final long MAX_AGE_MS = 30L * 60_000L;

    final String planKey;
    final String planName;
    final String price;
    final String description;
    final boolean subscription;
    final String returnTab;
    final String paymentChannel;
    final String idempotencyKey;
    final long createdAt;
    final String accountId;
    final String deviceId;

    /**
     * Builds an intent with no owner; both owner ids become "".
     */
    PendingPurchaseIntent(String planKey, String planName, String price, String description,
        boolean subscription, String returnTab, String paymentChannel,
        String idempotencyKey, long createdAt
    ) {
        this(planKey, planName, price, description, subscription, returnTab,
            paymentChannel, idempotencyKey, createdAt, "", "");
    }

    PendingPurchaseIntent(String planKey, String planName, String price, String description,
        boolean subscription, String returnTab, String paymentChannel,
        String idempotencyKey, long createdAt, String accountId, String deviceId
    ) {
        this.planKey = clean(planKey);
        this.planName = clean(planName);
        this.price = clean(price);
        this.description = clean(description);
        this.subscription = subscription;
        this.returnTab = clean(returnTab);
        // Locale.ROOT lower-casing lets "WeChat" or "ALIPAY" pass the channel check in isComplete.
        this.paymentChannel = clean(paymentChannel).toLowerCase(Locale.ROOT);
        this.idempotencyKey = clean(idempotencyKey);
        this.createdAt = createdAt;
        this.accountId = clean(accountId);
        this.deviceId = clean(deviceId);
    }

    /**
     * With createdAt 1000, a now of 1,800,999 gives age 1,799,999 and resumes, while 1,801,000
     * does not. A negative age, where now is before createdAt, also fails.
     */
    boolean canResume(long now) {
        long age = now - createdAt;
        return isComplete() && age >= 0L && age < MAX_AGE_MS;
    }

    boolean isComplete() {
        // The idempotency key must be 12–80 characters of letters, digits, underscore or hyphen.
        return planKey.length() > 0 && planName.length() > 0
            && ("wechat".equals(paymentChannel) || "alipay".equals(paymentChannel))
            && idempotencyKey.matches("[A-Za-z0-9_-]{12,80}");
    }

    boolean hasOwner() {
        return accountId.length() > 0 || deviceId.length() > 0;
    }

    /**
     * An account-owned intent matches only that account. A device-owned intent matches only when
     * no user id is given and the trimmed device ids are equal. An intent with no owner matches
     * nothing.
     */
    boolean belongsTo(String userId, String identityDeviceId) {
        String user = clean(userId);
        if (accountId.length() > 0) return accountId.equals(user);
        return user.length() == 0 && deviceId.length() > 0
            && deviceId.equals(clean(identityDeviceId));
    }

    PendingPurchaseIntent withOwner(String newAccountId, String newDeviceId) {
        return new PendingPurchaseIntent(planKey, planName, price, description,
            subscription, returnTab, paymentChannel, idempotencyKey, createdAt,
            newAccountId, newDeviceId);
    }

    /**
     * Every field is compared, including both owner ids.
     */
    boolean hasSamePersistedState(PendingPurchaseIntent other) {
        return other != null
            && planKey.equals(other.planKey) && planName.equals(other.planName)
            && price.equals(other.price) && description.equals(other.description)
            && subscription == other.subscription && returnTab.equals(other.returnTab)
            && paymentChannel.equals(other.paymentChannel)
            && idempotencyKey.equals(other.idempotencyKey) && createdAt == other.createdAt
            && accountId.equals(other.accountId) && deviceId.equals(other.deviceId);
    }

    private static String clean(String value) {
        return value == null ? "" : value.trim();
    }
}
