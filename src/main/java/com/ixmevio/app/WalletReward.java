/*
 * Represents one reward entry and converts a JSON array of reward objects into a list. Elements
 * that are not objects are skipped, and absent fields get defaults.
 */
package com.ixmevio.app;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class WalletReward {
    final String planName;
    final String orderAmountLabel;
    final String rewardLabel;
    final String status;
    final long createdAt;
    final long availableAt;

    WalletReward(String planName, String orderAmountLabel, String rewardLabel, String status, long createdAt, long availableAt) {
        this.planName = planName;
        this.orderAmountLabel = orderAmountLabel;
        this.rewardLabel = rewardLabel;
        this.status = status;
        this.createdAt = createdAt;
        this.availableAt = availableAt;
    }

    static List<WalletReward> fromArray(JSONArray array) {
        List<WalletReward> list = new ArrayList<>();
        // A null array yields an empty list rather than null.
        if (array == null) return list;
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item != null) {
                // planName falls back to the plan key, then to an empty string. For example,
                // {"plan":"Pro"} gives planName Pro, orderAmountLabel empty, rewardLabel ¥0,
                // status pending and both timestamps 0.
                list.add(new WalletReward(item.optString("planName", item.optString("plan", "")), item.optString("orderAmountLabel", ""), item.optString("rewardLabel", "¥0"), item.optString("status", "pending"), item.optLong("createdAt", 0), item.optLong("availableAt", 0)));
            }
        }
        return list;
    }
}
