package com.ixmevio.app;

/**
 * A Runnable that passes fifteen captured values, including four RuntimeExceptions and three
 * booleans, to MainActivity's handler for the verifyPhoneLogin step.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda60 implements Runnable {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ long f$1;
    public final /* synthetic */ String f$2;
    public final /* synthetic */ PhoneLoginResult f$3;
    public final /* synthetic */ RuntimeException f$4;
    public final /* synthetic */ boolean f$5;
    public final /* synthetic */ RuntimeException f$6;
    public final /* synthetic */ RuntimeException f$7;
    public final /* synthetic */ boolean f$8;
    public final /* synthetic */ RuntimeException f$9;
    public final /* synthetic */ MainActivity.PendingUsageReconciliation f$10;
    public final /* synthetic */ String f$11;
    public final /* synthetic */ String f$12;
    public final /* synthetic */ String f$13;
    public final /* synthetic */ PendingPurchaseIntent f$14;
    public final /* synthetic */ boolean f$15;

    /**
     * Each argument is stored in its own field in parameter order. The exceptions and booleans are
     * interleaved, so their positions carry the meaning.
     */
    public /* synthetic */ MainActivity$$ExternalSyntheticLambda60(MainActivity mainActivity, long j, String str, PhoneLoginResult phoneLoginResult, RuntimeException runtimeException, boolean z, RuntimeException runtimeException2, RuntimeException runtimeException3, boolean z2, RuntimeException runtimeException4, MainActivity.PendingUsageReconciliation pendingUsageReconciliation, String str2, String str3, String str4, PendingPurchaseIntent pendingPurchaseIntent, boolean z3) {
        this.f$0 = mainActivity;
        this.f$1 = j;
        this.f$2 = str;
        this.f$3 = phoneLoginResult;
        this.f$4 = runtimeException;
        this.f$5 = z;
        this.f$6 = runtimeException2;
        this.f$7 = runtimeException3;
        this.f$8 = z2;
        this.f$9 = runtimeException4;
        this.f$10 = pendingUsageReconciliation;
        this.f$11 = str2;
        this.f$12 = str3;
        this.f$13 = str4;
        this.f$14 = pendingPurchaseIntent;
        this.f$15 = z3;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Swapping any two arguments of the same type still compiles, so the order must be kept by
        // hand to match the handler.
        this.f$0._lambda$verifyPhoneLogin$220$com_ixmevio_app_MainActivity(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, this.f$10, this.f$11, this.f$12, this.f$13, this.f$14, this.f$15);
    }
}
