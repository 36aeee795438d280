package com.ixmevio.app;

/**
 * A Runnable for the rewrite step. It carries the strings, preference and auth snapshot captured
 * when it was created.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda7 implements Runnable {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ String f$1;
    public final /* synthetic */ String f$2;
    public final /* synthetic */ String f$3;
    public final /* synthetic */ ReplyPreference f$4;
    public final /* synthetic */ MainActivity.AccountAuthSnapshot f$5;
    public final /* synthetic */ String f$6;
    public final /* synthetic */ String f$7;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda7(MainActivity mainActivity, String str, String str2, String str3, ReplyPreference replyPreference, MainActivity.AccountAuthSnapshot request, String str4, String str5) {
        this.f$0 = mainActivity;
        this.f$1 = str;
        this.f$2 = str2;
        this.f$3 = str3;
        this.f$4 = replyPreference;
        this.f$5 = request;
        this.f$6 = str4;
        this.f$7 = str5;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // The order must match the rewrite handler. Neighbouring String arguments can be swapped
        // without a compile error.
        this.f$0._lambda$rewrite$141$com_ixmevio_app_MainActivity(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7);
    }
}
