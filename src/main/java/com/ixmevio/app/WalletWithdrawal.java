/*
 * Represents one withdrawal record and converts a JSON array of them into a list. Non-object
 * elements are skipped, and each absent field gets a default.
 */
package com.ixmevio.app;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class WalletWithdrawal {
    final String amountLabel;
    final String payoutMethod;
    final String payoutAccount;
    final String status;
    final long createdAt;

    WalletWithdrawal(String amountLabel, String payoutMethod, String payoutAccount, String status, long createdAt) {
        this.amountLabel = amountLabel;
        this.payoutMethod = payoutMethod;
        this.payoutAccount = payoutAccount;
        this.status = status;
        this.createdAt = createdAt;
    }

    static List<WalletWithdrawal> fromArray(JSONArray array) {
        List<WalletWithdrawal> list = new ArrayList<>();
        // A null array yields an empty list, so WalletInfo.fromJson gets a list even when
        // withdrawals is absent.
        if (array == null) return list;
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item != null) {
                // An element with no fields becomes amount ¥0, empty payout method and account,
                // status pending and createdAt 0.
                list.add(new WalletWithdrawal(item.optString("amountLabel", "¥0"), item.optString("payoutMethod", ""), item.optString("payoutAccount", ""), item.optString("status", "pending"), item.optLong("createdAt", 0)));
            }
        }
        return list;
    }
}
