/*
 * Holds the inputs for one app payment launch on either WeChat or Alipay. The wechat and alipay
 * factories fill only the fields of their own channel and leave the rest empty, and
 * fromClientPayload builds the same kind of request from a JSON payload plus a channel name. The
 * constructor trims every string and turns null into "", so all length and pattern checks run on
 * trimmed text. Launchers call isValid before passing the fields to an SDK and use validationError
 * to report which fields failed.
 */
package com.ixmevio.app.payment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public final class PaymentLaunchRequest {
    private final PaymentChannel channel;
    private final String merchantOrderId;
    private final String weChatAppId;
    private final String weChatPartnerId;
    private final String weChatPrepayId;
    private final String weChatPackageValue;
    private final String weChatNonceStr;
    private final String weChatTimeStamp;
    private final String weChatSign;
    private final String alipayOrderInfo;

    private PaymentLaunchRequest(PaymentChannel channel, String merchantOrderId,
            String weChatAppId, String weChatPartnerId, String weChatPrepayId,
            String weChatPackageValue, String weChatNonceStr, String weChatTimeStamp,
            String weChatSign, String alipayOrderInfo) {
        this.channel = channel == null ? PaymentChannel.UNKNOWN : channel;
        this.merchantOrderId = clean(merchantOrderId);
        this.weChatAppId = clean(weChatAppId);
        this.weChatPartnerId = clean(weChatPartnerId);
        this.weChatPrepayId = clean(weChatPrepayId);
        this.weChatPackageValue = clean(weChatPackageValue);
        this.weChatNonceStr = clean(weChatNonceStr);
        this.weChatTimeStamp = clean(weChatTimeStamp);
        this.weChatSign = clean(weChatSign);
        this.alipayOrderInfo = clean(alipayOrderInfo);
    }

    public static PaymentLaunchRequest wechat(String merchantOrderId, String appId,
            String partnerId, String prepayId, String packageValue, String nonceStr,
            String timeStamp, String sign) {
        return new PaymentLaunchRequest(PaymentChannel.WECHAT_APP, merchantOrderId,
                appId, partnerId, prepayId, packageValue, nonceStr, timeStamp, sign, "");
    }

    public static PaymentLaunchRequest alipay(String merchantOrderId, String orderInfo) {
        return new PaymentLaunchRequest(PaymentChannel.ALIPAY_APP, merchantOrderId,
                "", "", "", "", "", "", "", orderInfo);
    }

    public static PaymentLaunchRequest fromClientPayload(String merchantOrderId,
            String channelValue, JSONObject payload) {
        // A null payload is treated as empty, so every field falls back to "" and validation then
        // names each missing field.
        JSONObject json = payload == null ? new JSONObject() : payload;
        // Channel aliases are resolved here; an unrecognised name builds an UNKNOWN request, which
        // can never be valid.
        PaymentChannel channel = PaymentChannel.fromWireValue(channelValue);
        if (channel == PaymentChannel.WECHAT_APP) {
            return wechat(merchantOrderId,
                    json.optString("appId", ""),
                    json.optString("partnerId", ""),
                    json.optString("prepayId", ""),
                    json.optString("package", json.optString("packageValue", "")),
                    json.optString("nonceStr", ""),
                    json.optString("timeStamp", json.optString("timestamp", "")),
                    json.optString("sign", ""));
        }
        if (channel == PaymentChannel.ALIPAY_APP) {
            return alipay(merchantOrderId, json.optString("orderInfo", ""));
        }
        return new PaymentLaunchRequest(PaymentChannel.UNKNOWN, merchantOrderId,
                "", "", "", "", "", "", "", "");
    }

    public boolean isValid() {
        // Recomputes the full check on each call, because the request caches no result.
        return validationError().isEmpty();
    }

    /**
     * Returns the names of the failing fields joined by commas in a fixed order, or "" when all
     * pass. For example, a WeChat request with appId "wx123" (three characters after "wx", fewer
     * than 10) and package "prepay_id=1" gives "appId,package".
     */
    public String validationError() {
        List<String> fields = new ArrayList<>();
        // Lengths are counted after trimming, so an order id made only of spaces is empty and
        // fails.
        if (!bounded(merchantOrderId, 1, 128)) {
            fields.add("merchantOrderId");
        }
        if (channel == PaymentChannel.WECHAT_APP) {
            // matches requires the whole string to fit, so "wx" must be followed by 10 to 62
            // letters or digits and nothing else.
            if (!weChatAppId.matches("wx[A-Za-z0-9]{10,62}")) {
                fields.add("appId");
            }
            if (!weChatPartnerId.matches("[0-9]{6,32}")) {
                fields.add("partnerId");
            }
            if (!bounded(weChatPrepayId, 1, 128)) {
                fields.add("prepayId");
            }
            // The package value must equal "Sign=WXPay" exactly; a different case or any extra
            // text fails.
            if (!"Sign=WXPay".equals(weChatPackageValue)) {
                fields.add("package");
            }
            if (!bounded(weChatNonceStr, 1, 64)) {
                fields.add("nonceStr");
            }
            // Accepts 9 to 13 digits only, so a signed, decimal or empty timestamp fails.
            if (!weChatTimeStamp.matches("[0-9]{9,13}")) {
                fields.add("timeStamp");
            }
            if (!bounded(weChatSign, 1, 512)) {
                fields.add("sign");
            }
        } else if (channel == PaymentChannel.ALIPAY_APP) {
            if (!bounded(alipayOrderInfo, 1, 20_000)) {
                fields.add("orderInfo");
            }
        } else {
            // UNKNOWN always adds "channel", so such a request is never valid.
            fields.add("channel");
        }
        return String.join(",", fields);
    }

    private static boolean bounded(String value, int min, int max) {
        // Counts UTF-16 chars, not bytes; null counts as length 0 and so fails any minimum of 1.
        int length = value == null ? 0 : value.length();
        return length >= min && length <= max;
    }

    private static String clean(String value) {
        return value == null ? "" : value.trim();
    }

    public PaymentChannel channel() { return channel; }
    public String merchantOrderId() { return merchantOrderId; }
    public String weChatAppId() { return weChatAppId; }
    public String weChatPartnerId() { return weChatPartnerId; }
    public String weChatPrepayId() { return weChatPrepayId; }
    public String weChatPackageValue() { return weChatPackageValue; }
    public String weChatNonceStr() { return weChatNonceStr; }
    public String weChatTimeStamp() { return weChatTimeStamp; }
    public String weChatSign() { return weChatSign; }
    public String alipayOrderInfo() { return alipayOrderInfo; }
}
