/*
 * Maps a remaining-use count plus membership and login state to one of four gate kinds, together
 * with the prompt texts shown for it.
 */
package com.ixmevio.app;

/**
 * User quota gate decision.
 *
 * <p>It turns the current remaining quota into a user-facing state.</p>
 */
final class QuotaGateDecision {
    enum Kind { NONE, FREE_EXHAUSTED, MEMBER_EXHAUSTED, SYNC_REQUIRED }

    final Kind kind;
    final String title;
    final String body;
    final String primary;
    final String secondary;

    private QuotaGateDecision(Kind kind, String title, String body, String primary, String secondary) {
        this.kind = kind;
        this.title = title;
        this.body = body;
        this.primary = primary;
        this.secondary = secondary;
    }

    /**
     * Any positive count gives NONE with empty texts. At zero or below, a logged-out user gets
     * SYNC_REQUIRED whatever the membership, a logged-in member gets MEMBER_EXHAUSTED, and anyone
     * else FREE_EXHAUSTED; from(0, true, false) gives SYNC_REQUIRED.
     */
    static QuotaGateDecision from(int remainingUses, boolean activeMember, boolean loggedIn) {
        if (remainingUses > 0) return new QuotaGateDecision(Kind.NONE, "", "", "", "");
        if (!loggedIn) {
            return new QuotaGateDecision(
                    Kind.SYNC_REQUIRED,
                    "次数暂时没同步",
                    "先重新同步账号次数，确认后再生成。",
                    "重新同步",
                    "先返回"
            );
        }
        if (activeMember) {
            return new QuotaGateDecision(
                    Kind.MEMBER_EXHAUSTED,
                    "今天的会员次数已经用完",
                    "明天 0 点恢复，也可以购买加量包。",
                    "看看加量包",
                    "明天再用"
            );
        }
        return new QuotaGateDecision(
                Kind.FREE_EXHAUSTED,
                "今天免费次数已经用完",
                "开通会员，每天 30 次。月度会员不到 1 元/天。",
                "看看会员",
                "明天再用"
        );
    }
}
