/*
 * Immutable subscription status parsed from server JSON, with an inactive default used when no
 * subscription object is present.
 */
package com.ixmevio.app;

import org.json.JSONObject;

final class AccountSubscription {
    final boolean active;
    final String plan;
    final String planName;
    final int dailyAnalyses;
    final long expiresAt;
    final String expiresAtText;

    AccountSubscription(boolean active, String plan, String planName, int dailyAnalyses, long expiresAt, String expiresAtText) {
        this.active = active;
        this.plan = plan;
        this.planName = planName;
        this.dailyAnalyses = dailyAnalyses;
        this.expiresAt = expiresAt;
        this.expiresAtText = expiresAtText;
    }

    static AccountSubscription fromJson(JSONObject json) {
        // A null object yields the inactive default rather than failing, so fromJson never returns
        // null.
        if (json == null) return inactive();
        // Missing keys mean inactive, no plan, zero daily analyses and no expiry. The plan name
        // falls back to the same not-activated label that inactive() uses.
        return new AccountSubscription(
                json.optBoolean("active", false),
                json.optString("plan", ""),
                json.optString("planName", "未开通"),
                json.optInt("dailyAnalyses", 0),
                json.optLong("expiresAt", 0L),
                json.optString("expiresAtText", "")
        );
    }

    static AccountSubscription inactive() {
        return new AccountSubscription(false, "", "未开通", 0, 0L, "");
    }
}
