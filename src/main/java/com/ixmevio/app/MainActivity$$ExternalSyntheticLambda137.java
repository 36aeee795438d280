package com.ixmevio.app;

import java.util.List;

/**
 * A Runnable holding values captured when it was created. When run, it passes them in the same
 * order to the MainActivity method for the verifyPhoneLogin step.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda137 implements Runnable {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ String f$1;
    public final /* synthetic */ String f$2;
    public final /* synthetic */ String f$3;
    public final /* synthetic */ String f$4;
    public final /* synthetic */ String f$5;
    public final /* synthetic */ List f$6;
    public final /* synthetic */ List f$7;
    public final /* synthetic */ String f$8;
    public final /* synthetic */ PendingPurchaseIntent f$9;
    public final /* synthetic */ PendingOfficialPaymentOrder f$10;
    public final /* synthetic */ long f$11;
    public final /* synthetic */ String f$12;
    public final /* synthetic */ String f$13;

    /**
     * Arguments are stored unchanged and in parameter order. The first one is the activity that
     * receives the call.
     */
    public /* synthetic */ MainActivity$$ExternalSyntheticLambda137(MainActivity mainActivity, String str, String str2, String str3, String str4, String str5, List list, List list2, String str6, PendingPurchaseIntent pendingPurchaseIntent, PendingOfficialPaymentOrder pendingOfficialPaymentOrder, long j, String str7, String str8) {
        this.f$0 = mainActivity;
        this.f$1 = str;
        this.f$2 = str2;
        this.f$3 = str3;
        this.f$4 = str4;
        this.f$5 = str5;
        this.f$6 = list;
        this.f$7 = list2;
        this.f$8 = str6;
        this.f$9 = pendingPurchaseIntent;
        this.f$10 = pendingOfficialPaymentOrder;
        this.f$11 = j;
        this.f$12 = str7;
        this.f$13 = str8;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // The order must match the target method exactly. Many neighbouring parameters share a
        // type, so a swap would still compile.
        this.f$0._lambda$verifyPhoneLogin$222$com_ixmevio_app_MainActivity(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, this.f$10, this.f$11, this.f$12, this.f$13);
    }
}
