/*
 * Parses a payment order from backend JSON and answers status questions about it. fromJson accepts
 * several response shapes: it searches for the client payload, provider and channel both at the
 * top level and inside a nested payment object. The status checks each compare a trimmed,
 * lowercased copy of the status against a fixed word list. All fields are final, so an order never
 * changes after parsing.
 */
package com.ixmevio.app;

import java.util.Locale;

import org.json.JSONObject;

final class BillingOrder {
    final String id;
    final String accountId;
    final String planName;
    final int amountCents;
    final String status;
    final String payUrl;
    final String channel;
    final String provider;
    final JSONObject clientPayload;
    final String paymentHint;
    final String merchantName;
    final String amountLabel;

    BillingOrder(String id, String accountId, String planName, int amountCents, String status, String payUrl,
                 String channel, String provider, JSONObject clientPayload,
                 String paymentHint, String merchantName, String amountLabel) {
        this.id = id;
        this.accountId = accountId;
        this.planName = planName;
        this.amountCents = amountCents;
        this.status = status;
        this.payUrl = payUrl;
        this.channel = channel;
        this.provider = provider;
        // A null payload is replaced with an empty object, so callers can read keys from it
        // without a null check.
        this.clientPayload = clientPayload == null ? new JSONObject() : clientPayload;
        this.paymentHint = paymentHint;
        this.merchantName = merchantName;
        this.amountLabel = amountLabel;
    }

    /**
     * The payload is searched in this order: top-level clientPayload, top-level payload,
     * payment.clientPayload, payment.payload, and last the payment object itself if it has appId
     * or orderInfo. The first non-null one wins; if none is found, the constructor supplies an
     * empty object.
     */
    static BillingOrder fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }
        JSONObject payment = json.optJSONObject("payment");
        JSONObject clientPayload = json.optJSONObject("clientPayload");
        if (clientPayload == null) {
            clientPayload = json.optJSONObject("payload");
        }
        if (clientPayload == null && payment != null) {
            clientPayload = payment.optJSONObject("clientPayload");
        }
        if (clientPayload == null && payment != null) {
            clientPayload = payment.optJSONObject("payload");
        }
        if (clientPayload == null && payment != null && (payment.has("appId") || payment.has("orderInfo"))) {
            clientPayload = payment;
        }
        // An empty top-level provider falls back to payment.provider, then to payment.channel, so
        // {payment:{channel:"x"}} gives provider "x".
        String provider = json.optString("provider", "");
        if (provider.length() == 0 && payment != null) {
            provider = payment.optString("provider", payment.optString("channel", ""));
        }
        // Channel is resolved after provider so that it can default to it. With a payment object
        // that has no channel, the channel becomes the resolved provider; without a payment object
        // it stays empty.
        String channel = json.optString("channel", "");
        if (channel.length() == 0 && payment != null) {
            channel = payment.optString("channel", provider);
        }
        return new BillingOrder(
                json.optString("id", ""),
                json.optString("accountId", ""),
                json.optString("planName", ""),
                json.optInt("amountCents", 0),
                json.optString("status", ""),
                json.optString("payUrl", ""),
                channel,
                provider,
                clientPayload,
                json.optString("paymentHint", ""),
                json.optString("merchantName", ""),
                json.optString("amountLabel", "")
        );
    }

    /**
     * Falls back to channel when provider is null or only whitespace.
     */
    String effectiveProvider() {
        return provider == null || provider.trim().length() == 0 ? channel : provider;
    }

    JSONObject effectiveClientPayload() {
        return clientPayload == null ? new JSONObject() : clientPayload;
    }

    /**
     * The paid, failure and pending word lists do not overlap. A status in none of them, including
     * an empty one, makes all three checks return false.
     */
    boolean isPaid() {
        String safeStatus = normalizedStatus();
        return "paid".equals(safeStatus)
                || "succeeded".equals(safeStatus)
                || "success".equals(safeStatus)
                || "completed".equals(safeStatus);
    }

    boolean isTerminalFailure() {
        String safeStatus = normalizedStatus();
        return "failed".equals(safeStatus)
                || "closed".equals(safeStatus)
                || "canceled".equals(safeStatus)
                || "cancelled".equals(safeStatus)
                || "expired".equals(safeStatus)
                || "refunded".equals(safeStatus)
                || "partially_refunded".equals(safeStatus)
                || "refund_succeeded".equals(safeStatus)
                || "refunded_success".equals(safeStatus);
    }

    boolean isPending() {
        String safeStatus = normalizedStatus();
        return "pending".equals(safeStatus)
                || "created".equals(safeStatus);
    }

    /**
     * Lowercasing with the root locale does not depend on the device language, so "PAID " always
     * becomes "paid".
     */
    private String normalizedStatus() {
        return status == null ? "" : status.trim().toLowerCase(Locale.ROOT);
    }
}
