/*
 * Immutable account snapshot: identity and session token, phone verification, profile fields,
 * subscription, last and pending orders, and quota. Each shorter constructor fills defaults and
 * delegates down to the fifteen-argument one, the only place where fields are assigned. fromJson
 * maps a server reply into that constructor, treating every nested object except quota as
 * optional.
 */
package com.ixmevio.app;

import org.json.JSONObject;

final class AccountState {
    final String accountId;
    final String sessionToken;
    final String deviceId;
    final boolean phoneVerified;
    final String phoneMasked;
    final String nickname;
    final String displayName;
    final String avatarStyle;
    final String inviteCode;
    final long createdAt;
    final long updatedAt;
    final AccountSubscription subscription;
    final BillingOrder lastOrder;
    final BillingOrder pendingOfficialOrder;
    final AccountQuota quota;

    /**
     * Device-only state: empty account id and session token, zero timestamps, an unverified phone,
     * empty profile names, the "brand" avatar and no pending order.
     */
    AccountState(String deviceId, String inviteCode, AccountSubscription subscription, BillingOrder lastOrder, AccountQuota quota) {
        this("", "", deviceId, inviteCode, 0L, 0L, subscription, lastOrder, quota);
    }

    AccountState(String accountId, String sessionToken, String deviceId, String inviteCode, long createdAt, long updatedAt, AccountSubscription subscription, BillingOrder lastOrder, AccountQuota quota) {
        this(accountId, sessionToken, deviceId, false, "", "", "", "brand", inviteCode, createdAt, updatedAt, subscription, lastOrder, quota);
    }

    /**
     * Leaves out the profile fields, which become an empty nickname, an empty display name and the
     * "brand" avatar.
     */
    AccountState(String accountId, String sessionToken, String deviceId, boolean phoneVerified, String phoneMasked, String inviteCode, long createdAt, long updatedAt, AccountSubscription subscription, BillingOrder lastOrder, AccountQuota quota) {
        this(accountId, sessionToken, deviceId, phoneVerified, phoneMasked, "", "", "brand", inviteCode, createdAt, updatedAt, subscription, lastOrder, quota);
    }

    AccountState(String accountId, String sessionToken, String deviceId, boolean phoneVerified, String phoneMasked, String inviteCode, long createdAt, long updatedAt, AccountSubscription subscription, BillingOrder lastOrder, BillingOrder pendingOfficialOrder, AccountQuota quota) {
        this(accountId, sessionToken, deviceId, phoneVerified, phoneMasked, "", "", "brand", inviteCode, createdAt, updatedAt, subscription, lastOrder, pendingOfficialOrder, quota);
    }

    AccountState(String accountId, String sessionToken, String deviceId, boolean phoneVerified, String phoneMasked, String nickname, String displayName, String avatarStyle, String inviteCode, long createdAt, long updatedAt, AccountSubscription subscription, BillingOrder lastOrder, AccountQuota quota) {
        // Supplies null for the pending official order.
        this(accountId, sessionToken, deviceId, phoneVerified, phoneMasked, nickname, displayName, avatarStyle, inviteCode, createdAt, updatedAt, subscription, lastOrder, null, quota);
    }

    AccountState(String accountId, String sessionToken, String deviceId, boolean phoneVerified, String phoneMasked, String nickname, String displayName, String avatarStyle, String inviteCode, long createdAt, long updatedAt, AccountSubscription subscription, BillingOrder lastOrder, BillingOrder pendingOfficialOrder, AccountQuota quota) {
        this.accountId = accountId;
        this.sessionToken = sessionToken;
        this.deviceId = deviceId;
        this.phoneVerified = phoneVerified;
        this.phoneMasked = phoneMasked;
        // Only nickname, displayName and avatarStyle are null-normalized here; other strings and
        // the nested objects are stored exactly as passed.
        this.nickname = nickname == null ? "" : nickname;
        this.displayName = displayName == null ? "" : displayName;
        this.avatarStyle = avatarStyle == null ? "brand" : avatarStyle;
        this.inviteCode = inviteCode;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
        this.subscription = subscription;
        this.lastOrder = lastOrder;
        this.pendingOfficialOrder = pendingOfficialOrder;
        this.quota = quota;
    }

    /**
     * Subscription and orders are read with optJSONObject, so a missing one reaches its own
     * fromJson as null, and a null subscription becomes the inactive default. Quota uses
     * getJSONObject, so a reply without it throws JSONException.
     */
    static AccountState fromJson(JSONObject json) throws Exception {
        return new AccountState(
                json.optString("accountId", ""),
                json.optString("sessionToken", ""),
                json.optString("deviceId", ""),
                json.optBoolean("phoneVerified", false),
                json.optString("phoneMasked", ""),
                json.optString("nickname", ""),
                json.optString("displayName", json.optString("nickname", "")),
                json.optString("avatarStyle", "brand"),
                json.optString("inviteCode", ""),
                json.optLong("createdAt", 0L),
                json.optLong("updatedAt", 0L),
                AccountSubscription.fromJson(json.optJSONObject("subscription")),
                BillingOrder.fromJson(json.optJSONObject("lastOrder")),
                BillingOrder.fromJson(json.optJSONObject("pendingOfficialOrder")),
                AccountQuota.fromJson(json.getJSONObject("quota"))
        );
    }
}
