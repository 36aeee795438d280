/*
 * Holds a wallet snapshot of display-ready labels, a withdraw flag, and lists of rewards and
 * withdrawals. The snapshot is built either from fixed defaults or from a JSON object. fromJson
 * reads the top-level fields and a nested summary object, and hands the two arrays to
 * WalletReward.fromArray and WalletWithdrawal.fromArray. Any absent key falls back to the value
 * empty() uses.
 */
package com.ixmevio.app;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

final class WalletInfo {
    final String rateText;
    final String minWithdrawLabel;
    final boolean canWithdraw;
    final String availableLabel;
    final String waitingLabel;
    final String requestedLabel;
    final String settledLabel;
    final List<WalletReward> rewards;
    final List<WalletWithdrawal> withdrawals;

    WalletInfo(String rateText, String minWithdrawLabel, boolean canWithdraw, String availableLabel, String waitingLabel, String requestedLabel, String settledLabel, List<WalletReward> rewards, List<WalletWithdrawal> withdrawals) {
        this.rateText = rateText;
        this.minWithdrawLabel = minWithdrawLabel;
        this.canWithdraw = canWithdraw;
        this.availableLabel = availableLabel;
        this.waitingLabel = waitingLabel;
        this.requestedLabel = requestedLabel;
        this.settledLabel = settledLabel;
        this.rewards = rewards;
        this.withdrawals = withdrawals;
    }

    /**
     * Gives the same values that fromJson produces for an empty JSON object: a zero-state wallet
     * with two new mutable lists.
     */
    static WalletInfo empty() {
        return new WalletInfo("20%", "¥30", false, "¥0", "¥0", "¥0", "¥0", new ArrayList<>(), new ArrayList<>());
    }

    static WalletInfo fromJson(JSONObject object) throws Exception {
        JSONObject summary = object.optJSONObject("summary");
        // A missing or non-object summary is replaced by an empty object, so each of the four
        // amount labels falls back to ¥0 without null checks.
        if (summary == null) summary = new JSONObject();
        return new WalletInfo(
                object.optString("rateText", "20%"),
                object.optString("minWithdrawLabel", "¥30"),
                object.optBoolean("canWithdraw", false),
                summary.optString("availableLabel", "¥0"),
                summary.optString("waitingLabel", "¥0"),
                summary.optString("requestedLabel", "¥0"),
                summary.optString("settledLabel", "¥0"),
                WalletReward.fromArray(object.optJSONArray("rewards")),
                WalletWithdrawal.fromArray(object.optJSONArray("withdrawals"))
        );
    }
}
