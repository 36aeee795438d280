/*
 * Describes a plan that can be bought and formats its price for display; fromArray builds a list
 * of plans from a JSON array. The constructor turns null strings into empty ones and clamps
 * negative numbers to zero, so the label methods never see negative amounts or days.
 */
package com.ixmevio.app;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class BillingPlan {
    final String key;
    final String name;
    final String type;
    final int days;
    final int amountCents;
    final int dailyAnalyses;
    final int bonusCredits;

    BillingPlan(String key, String name, String type, int days, int amountCents, int dailyAnalyses, int bonusCredits) {
        this.key = key == null ? "" : key;
        this.name = name == null ? "" : name;
        this.type = type == null ? "" : type;
        this.days = Math.max(0, days);
        this.amountCents = Math.max(0, amountCents);
        this.dailyAnalyses = Math.max(0, dailyAnalyses);
        this.bonusCredits = Math.max(0, bonusCredits);
    }

    boolean isSubscription() {
        return "subscription".equals(type);
    }

    /**
     * Integer division splits cents into yuan and fen: 1990 gives "¥19.90", while 3000 drops the
     * decimals and gives "¥30".
     */
    String amountLabel() {
        int yuan = amountCents / 100;
        int fen = amountCents % 100;
        if (fen == 0) {
            return "¥" + yuan;
        }
        return String.format(Locale.US, "¥%d.%02d", yuan, fen);
    }

    /**
     * Only subscriptions with a positive day count get a per-day price. For example, 1800 cents
     * over 30 days is 0.60 per day, printed with two decimals.
     */
    String dailyPriceLabel() {
        if (!isSubscription() || days <= 0) {
            return "";
        }
        double daily = amountCents / 100.0 / days;
        // With %.2f, values from 0.995 up to just below 1.0 would print as 1.00, so they get a
        // separate label instead; for example, 2990 cents over 30 days is about 0.9967.
        if (daily >= 0.995 && daily < 1.0) {
            return "不到 ¥1/天";
        }
        return String.format(Locale.US, "约 ¥%.2f/天", daily);
    }

    /**
     * Null gives an empty list. Entries that are not objects are skipped, so the list can be
     * shorter than the array.
     */
    static List<BillingPlan> fromArray(JSONArray array) {
        List<BillingPlan> plans = new ArrayList<>();
        if (array == null) {
            return plans;
        }
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.optJSONObject(i);
            if (json == null) {
                continue;
            }
            plans.add(new BillingPlan(
                    json.optString("key", ""),
                    json.optString("name", ""),
                    json.optString("type", ""),
                    json.optInt("days", 0),
                    json.optInt("amountCents", 0),
                    json.optInt("dailyAnalyses", 0),
                    json.optInt("bonusCredits", 0)
            ));
        }
        return plans;
    }
}
