/*
 * Runs the Alipay app payment off the main thread and reports the result back on the main thread.
 * launch checks the request synchronously and reports an invalid result before returning when the
 * activity or request is null, the channel is not ALIPAY_APP, or validation fails. Otherwise it
 * queues a blocking PayTask.payV2 call on the executor, maps the raw map through
 * PaymentClientResult.fromAlipay, and posts the result to mainHandler. close stops the executor,
 * so the launcher should not be used after it.
 */
package com.ixmevio.app.payment;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.alipay.sdk.app.PayTask;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class AlipayAppPaymentLauncher implements PaymentLauncher, AutoCloseable {
    private final ExecutorService executor;
    private final Handler mainHandler;

    public AlipayAppPaymentLauncher() {
        this(Executors.newSingleThreadExecutor(), new Handler(Looper.getMainLooper()));
    }

    AlipayAppPaymentLauncher(ExecutorService executor, Handler mainHandler) {
        this.executor = executor;
        this.mainHandler = mainHandler;
    }

    @Override
    public void launch(Activity activity, PaymentLaunchRequest request, Callback callback) {
        // A null callback becomes a no-op, so every later path can report a result without a null
        // check.
        final Callback resultCallback = callback == null ? result -> { } : callback;
        if (activity == null || request == null
                || request.channel() != PaymentChannel.ALIPAY_APP || !request.isValid()) {
            resultCallback.onResult(PaymentClientResult.invalid(
                    activity == null || request == null ? PaymentChannel.ALIPAY_APP : request.channel(),
                    request == null ? "" : request.merchantOrderId(),
                    activity == null || request == null ? "activity,request" : request.validationError()));
            return;
        }
        executor.execute(() -> {
            PaymentClientResult result;
            try {
                Map<String, String> rawResult = new PayTask(activity)
                        .payV2(request.alipayOrderInfo(), true);
                result = PaymentClientResult.fromAlipay(request.merchantOrderId(), rawResult);
            } catch (RuntimeException exception) {
                result = PaymentClientResult.failed(PaymentChannel.ALIPAY_APP,
                        request.merchantOrderId(), "SDK_EXCEPTION", "支付宝支付未能完成");
            }
            final PaymentClientResult finalResult = result;
            // Posting through mainHandler delivers the result on that handler's looper, which is
            // the main looper for the default constructor.
            mainHandler.post(() -> resultCallback.onResult(finalResult));
        });
    }

    @Override
    public void close() {
        // shutdownNow tries to interrupt a running pay call and drops queued ones, and a dropped
        // launch never calls back.
        executor.shutdownNow();
    }
}
