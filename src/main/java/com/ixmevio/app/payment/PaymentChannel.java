/*
 * Maps loosely written channel names onto the two supported app payment channels, or UNKNOWN for
 * anything else, and gives each channel its canonical wire name.
 */
package com.ixmevio.app.payment;

import java.util.Locale;

public enum PaymentChannel {
    WECHAT_APP("wechat"),
    ALIPAY_APP("alipay"),
    UNKNOWN("");

    private final String wireValue;

    PaymentChannel(String wireValue) {
        this.wireValue = wireValue;
    }

    public static PaymentChannel fromWireValue(String value) {
        // Input is trimmed and lower-cased with Locale.ROOT, so " WXPay " becomes "wxpay" and maps
        // to WECHAT_APP; null maps to UNKNOWN.
        String normalized = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        if ("wechat".equals(normalized) || "wechat_app".equals(normalized)
                || "wxpay".equals(normalized) || "wx_app".equals(normalized)) {
            return WECHAT_APP;
        }
        if ("alipay".equals(normalized) || "alipay_app".equals(normalized)
                || "ali_app".equals(normalized)) {
            return ALIPAY_APP;
        }
        return UNKNOWN;
    }

    public String wireValue() {
        return wireValue;
    }
}
