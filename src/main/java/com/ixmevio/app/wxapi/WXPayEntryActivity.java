/*
 * Activity the WeChat SDK opens to return a payment response. It builds an API object from the app
 * id the bridge has on record and lets the SDK dispatch the intent back to onReq or onResp, which
 * forwards pay responses to WeChatPayResultBridge.publish. It finishes itself once the response is
 * handled, or when there is nothing it can handle.
 */
package com.ixmevio.app.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.ixmevio.app.payment.WeChatPayResultBridge;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public final class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleWeChatIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the delivery now being handled.
        setIntent(intent);
        handleWeChatIntent(intent);
    }

    @Override
    public void onReq(BaseReq req) {
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        if (resp != null && resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            // publish accepts the id only if it equals the recorded merchant order id; extData is
            // preferred, and transaction is the fallback when extData is empty.
            String extData = resp instanceof PayResp ? clean(((PayResp) resp).extData) : "";
            WeChatPayResultBridge.publish(
                    this,
                    extData.isEmpty() ? clean(resp.transaction) : extData,
                    resp.errCode,
                    resp.errStr
            );
        }
        finish();
    }

    private void handleWeChatIntent(Intent intent) {
        String appId = WeChatPayResultBridge.pendingAppId(this);
        // With no recorded app id there is no attempt to match, so the intent is dropped.
        if (appId == null || appId.trim().isEmpty() || intent == null) {
            finish();
            return;
        }
        api = WXAPIFactory.createWXAPI(this, appId, true);
        api.registerApp(appId);
        if (!api.handleIntent(intent, this)) {
            finish();
        }
    }

    private static String clean(String value) {
        return value == null ? "" : value.trim();
    }
}
