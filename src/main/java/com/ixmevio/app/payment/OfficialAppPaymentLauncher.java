/*
 * Routes each launch to the WeChat or Alipay launcher by the request's channel and exposes the
 * stored WeChat results. A null request or a channel other than the two supported ones gets an
 * INVALID_REQUEST result through the callback before launch returns. Everything else, including a
 * null activity, is left to the chosen launcher to check. The WeChat result methods delegate to
 * static WeChatPayResultBridge calls, so what they return does not depend on which instance calls
 * them.
 */
package com.ixmevio.app.payment;

import android.app.Activity;
import android.content.Context;

public final class OfficialAppPaymentLauncher implements PaymentLauncher, AutoCloseable {
    private final WeChatAppPaymentLauncher weChatLauncher;
    private final AlipayAppPaymentLauncher alipayLauncher;

    public OfficialAppPaymentLauncher() {
        this(new WeChatAppPaymentLauncher(), new AlipayAppPaymentLauncher());
    }

    OfficialAppPaymentLauncher(WeChatAppPaymentLauncher weChatLauncher,
            AlipayAppPaymentLauncher alipayLauncher) {
        this.weChatLauncher = weChatLauncher;
        this.alipayLauncher = alipayLauncher;
    }

    @Override
    public void launch(Activity activity, PaymentLaunchRequest request, Callback callback) {
        if (request == null) {
            // With no request there is no channel or order id, so the result reports UNKNOWN, an
            // empty id and "request" as the failing field.
            safe(callback).onResult(PaymentClientResult.invalid(
                    PaymentChannel.UNKNOWN, "", "request"));
            return;
        }
        if (request.channel() == PaymentChannel.WECHAT_APP) {
            weChatLauncher.launch(activity, request, callback);
            return;
        }
        if (request.channel() == PaymentChannel.ALIPAY_APP) {
            alipayLauncher.launch(activity, request, callback);
            return;
        }
        // Only UNKNOWN reaches this point, and its validationError always contains "channel", for
        // example "channel" alone or "merchantOrderId,channel" for an empty order id.
        safe(callback).onResult(PaymentClientResult.invalid(
                request.channel(), request.merchantOrderId(), request.validationError()));
    }

    public WeChatPayResultBridge.Registration observeWeChatResults(
            WeChatPayResultBridge.Listener listener) {
        return WeChatPayResultBridge.observe(listener);
    }

    public PaymentClientResult consumeLatestWeChatResult(Context context) {
        return WeChatPayResultBridge.consumeLatest(context);
    }

    public PaymentClientResult peekLatestWeChatResult(Context context) {
        return WeChatPayResultBridge.peekLatest(context);
    }

    public boolean acknowledgeLatestWeChatResult(Context context, String merchantOrderId) {
        return WeChatPayResultBridge.acknowledgeLatest(context, merchantOrderId);
    }

    @Override
    public void close() {
        // Only the Alipay launcher owns an executor; the WeChat launcher holds no state to
        // release.
        alipayLauncher.close();
    }

    private static Callback safe(Callback callback) {
        return callback == null ? result -> { } : callback;
    }
}
