/*
 * Starts a WeChat app payment synchronously on the calling thread and reports only whether the
 * WeChat app was launched. After the same request checks as the Alipay launcher, it registers the
 * app id and confirms WeChat is installed. It then builds a PayReq from the request fields,
 * reserves a pending attempt in WeChatPayResultBridge, and sends the request. Every path calls the
 * callback once before launch returns; the payment's own outcome is not reported here.
 */
package com.ixmevio.app.payment;

import android.app.Activity;

import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public final class WeChatAppPaymentLauncher implements PaymentLauncher {
    @Override
    public void launch(Activity activity, PaymentLaunchRequest request, Callback callback) {
        Callback resultCallback = callback == null ? result -> { } : callback;
        if (activity == null || request == null || request.channel() != PaymentChannel.WECHAT_APP
                || !request.isValid()) {
            resultCallback.onResult(PaymentClientResult.invalid(
                    activity == null || request == null ? PaymentChannel.WECHAT_APP : request.channel(),
                    request == null ? "" : request.merchantOrderId(),
                    activity == null || request == null ? "activity,request" : request.validationError()));
            return;
        }
        // The app id comes from the request, so registration uses the id carried by this
        // particular request.
        IWXAPI api = WXAPIFactory.createWXAPI(activity, request.weChatAppId(), true);
        api.registerApp(request.weChatAppId());
        // The install check comes before tryBegin, so a missing WeChat app reserves no attempt.
        if (!api.isWXAppInstalled()) {
            resultCallback.onResult(PaymentClientResult.failed(
                    PaymentChannel.WECHAT_APP, request.merchantOrderId(),
                    "WECHAT_NOT_INSTALLED", "未安装微信或当前微信版本不可用"));
            return;
        }
        PayReq weChatRequest = new PayReq();
        weChatRequest.appId = request.weChatAppId();
        weChatRequest.partnerId = request.weChatPartnerId();
        weChatRequest.prepayId = request.weChatPrepayId();
        weChatRequest.packageValue = request.weChatPackageValue();
        weChatRequest.nonceStr = request.weChatNonceStr();
        weChatRequest.timeStamp = request.weChatTimeStamp();
        weChatRequest.sign = request.weChatSign();
        // Both extData and transaction carry the merchant order id on the request sent to WeChat.
        weChatRequest.extData = request.merchantOrderId();
        weChatRequest.transaction = request.merchantOrderId();
        // A false from tryBegin is reported as WECHAT_ATTEMPT_IN_PROGRESS and nothing is sent; it
        // is the last check before sending, so no earlier failure leaves an attempt reserved.
        if (!WeChatPayResultBridge.tryBegin(
                activity.getApplicationContext(), request.weChatAppId(),
                request.merchantOrderId())) {
            resultCallback.onResult(PaymentClientResult.failed(
                    PaymentChannel.WECHAT_APP, request.merchantOrderId(),
                    "WECHAT_ATTEMPT_IN_PROGRESS", "上一笔微信支付尚未返回，请先确认上一笔订单"));
            return;
        }
        if (!api.sendReq(weChatRequest)) {
            // When the send fails, the attempt reserved by tryBegin is cleared for this order id,
            // so the bridge does not keep it pending.
            WeChatPayResultBridge.clearPendingAttempt(
                    activity.getApplicationContext(), request.merchantOrderId());
            resultCallback.onResult(PaymentClientResult.failed(
                    PaymentChannel.WECHAT_APP, request.merchantOrderId(),
                    "SEND_REQUEST_FAILED", "微信支付未能拉起"));
            return;
        }
        // LAUNCHED means only that sendReq returned true; it says nothing about whether the
        // payment succeeded.
        resultCallback.onResult(PaymentClientResult.launched(
                PaymentChannel.WECHAT_APP, request.merchantOrderId()));
    }
}
