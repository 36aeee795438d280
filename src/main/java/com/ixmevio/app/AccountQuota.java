/*
 * Immutable, serializable snapshot of an account's analysis allowance, as the server reports it.
 * It holds the daily free count and how much of it was used today, bonus credits split into
 * expiring and legacy counts, the next bonus expiry, and the total remaining.
 */
package com.ixmevio.app;

import java.io.Serializable;

import org.json.JSONObject;

final class AccountQuota implements Serializable {
    private static final long serialVersionUID = 1L;

    final int dailyFree;
    final int usedToday;
    final int dailyRemaining;
    final int bonusCredits;
    final int expiringBonusCredits;
    final int legacyBonusCredits;
    final long nextBonusCreditExpiresAt;
    final String nextBonusCreditExpiresAtText;
    final int totalRemaining;

    AccountQuota(int dailyFree, int usedToday, int dailyRemaining, int bonusCredits, int expiringBonusCredits, int legacyBonusCredits, long nextBonusCreditExpiresAt, String nextBonusCreditExpiresAtText, int totalRemaining) {
        this.dailyFree = dailyFree;
        this.usedToday = usedToday;
        this.dailyRemaining = dailyRemaining;
        this.bonusCredits = bonusCredits;
        this.expiringBonusCredits = expiringBonusCredits;
        this.legacyBonusCredits = legacyBonusCredits;
        this.nextBonusCreditExpiresAt = nextBonusCreditExpiresAt;
        // Null expiry text is stored as an empty string, so callers can show it without a null
        // check.
        this.nextBonusCreditExpiresAtText = nextBonusCreditExpiresAtText == null ? "" : nextBonusCreditExpiresAtText;
        this.totalRemaining = totalRemaining;
    }

    /**
     * Missing keys get defaults: dailyFree is 3, expiringBonusCredits copies bonusCredits, and
     * everything else is 0 or empty. So {"bonusCredits":5} gives 5 expiring credits and 0 total
     * remaining.
     */
    static AccountQuota fromJson(JSONObject json) {
        int bonusCredits = json.optInt("bonusCredits", 0);
        return new AccountQuota(
                json.optInt("dailyFree", 3),
                json.optInt("usedToday", 0),
                json.optInt("dailyRemaining", 0),
                bonusCredits,
                json.optInt("expiringBonusCredits", bonusCredits),
                json.optInt("legacyBonusCredits", 0),
                json.optLong("nextBonusCreditExpiresAt", 0L),
                json.optString("nextBonusCreditExpiresAtText", ""),
                json.optInt("totalRemaining", 0)
        );
    }
}
