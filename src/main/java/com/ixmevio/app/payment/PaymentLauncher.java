package com.ixmevio.app.payment;

import android.app.Activity;

/**
 * In the implementations in this package, the callback runs once per launch: either before
 * launch returns, or later on the main thread.
 */
public interface PaymentLauncher {
    void launch(Activity activity, PaymentLaunchRequest request, Callback callback);

    interface Callback {
        void onResult(PaymentClientResult result);
    }
}
