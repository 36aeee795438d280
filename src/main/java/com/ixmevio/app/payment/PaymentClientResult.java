/*
 * Immutable outcome of a client-side payment attempt, built only through static factories that
 * turn SDK codes or launcher checks into a PaymentClientStatus. The constructor normalises every
 * field: a null channel becomes UNKNOWN, a null status becomes FAILED, and strings are trimmed
 * with null stored as "". As a result, no getter returns null. Even a reported success is marked
 * as needing server verification rather than as proof of payment.
 */
package com.ixmevio.app.payment;

import java.util.Map;

public final class PaymentClientResult {
    private final PaymentChannel channel;
    private final String merchantOrderId;
    private final PaymentClientStatus status;
    private final String sdkCode;
    private final String message;

    private PaymentClientResult(PaymentChannel channel, String merchantOrderId,
            PaymentClientStatus status, String sdkCode, String message) {
        this.channel = channel == null ? PaymentChannel.UNKNOWN : channel;
        this.merchantOrderId = clean(merchantOrderId);
        this.status = status == null ? PaymentClientStatus.FAILED : status;
        this.sdkCode = clean(sdkCode);
        this.message = clean(message);
    }

    public static PaymentClientResult launched(PaymentChannel channel, String merchantOrderId) {
        return new PaymentClientResult(channel, merchantOrderId,
                PaymentClientStatus.LAUNCHED, "", "支付应用已拉起");
    }

    public static PaymentClientResult invalid(PaymentChannel channel,
            String merchantOrderId, String field) {
        // The failing field list, such as "appId,package", is stored as the message, while sdkCode
        // is the fixed marker INVALID_REQUEST.
        return new PaymentClientResult(channel, merchantOrderId,
                PaymentClientStatus.INVALID_REQUEST, "INVALID_REQUEST", clean(field));
    }

    public static PaymentClientResult failed(PaymentChannel channel, String merchantOrderId,
            String sdkCode, String message) {
        return new PaymentClientResult(channel, merchantOrderId,
                PaymentClientStatus.FAILED, sdkCode, message);
    }

    public static PaymentClientResult fromWeChat(String merchantOrderId,
            int errorCode, String message) {
        PaymentClientStatus status;
        // Only 0 and -2 get their own status; any other code, for example -1, is FAILED, and the
        // code is kept as text ("-1") in sdkCode.
        if (errorCode == 0) {
            status = PaymentClientStatus.CLIENT_REPORTED_SUCCESS;
        } else if (errorCode == -2) {
            status = PaymentClientStatus.CANCELED;
        } else {
            status = PaymentClientStatus.FAILED;
        }
        return new PaymentClientResult(PaymentChannel.WECHAT_APP, merchantOrderId,
                status, String.valueOf(errorCode), message);
    }

    public static PaymentClientResult fromAlipay(String merchantOrderId,
            Map<String, String> rawResult) {
        // A null map or a missing key gives "", which matches no branch below and so yields FAILED
        // with an empty sdkCode.
        String code = value(rawResult, "resultStatus");
        String message = value(rawResult, "memo");
        PaymentClientStatus status;
        if ("9000".equals(code)) {
            status = PaymentClientStatus.CLIENT_REPORTED_SUCCESS;
        } else if ("8000".equals(code) || "6002".equals(code) || "6004".equals(code)) {
            status = PaymentClientStatus.PENDING;
        } else if ("6001".equals(code)) {
            status = PaymentClientStatus.CANCELED;
        } else {
            status = PaymentClientStatus.FAILED;
        }
        return new PaymentClientResult(PaymentChannel.ALIPAY_APP, merchantOrderId,
                status, code, message);
    }

    /**
     * Package-private; rebuilds a result from separately held parts with the same normalisation,
     * so a null status comes back as FAILED.
     */
    static PaymentClientResult restored(PaymentChannel channel, String merchantOrderId,
            PaymentClientStatus status, String sdkCode, String message) {
        return new PaymentClientResult(channel, merchantOrderId, status, sdkCode, message);
    }

    public boolean requiresServerVerification() {
        // True only for CLIENT_REPORTED_SUCCESS and PENDING; LAUNCHED, CANCELED, FAILED and
        // INVALID_REQUEST all return false.
        return status == PaymentClientStatus.CLIENT_REPORTED_SUCCESS
                || status == PaymentClientStatus.PENDING;
    }

    public boolean isAuthoritativePaymentSuccess() {
        // Client SDK callbacks are never treated as authoritative.
        return false;
    }

    private static String value(Map<String, String> rawResult, String key) {
        if (rawResult == null) {
            return "";
        }
        return clean(rawResult.get(key));
    }

    private static String clean(String value) {
        return value == null ? "" : value.trim();
    }

    public PaymentChannel channel() {
        return channel;
    }

    public String merchantOrderId() {
        return merchantOrderId;
    }

    public PaymentClientStatus status() {
        return status;
    }

    public String sdkCode() {
        return sdkCode;
    }

    public String message() {
        return message;
    }
}
