package com.ixmevio.app;

import java.util.List;

/**
 * A Runnable for the rerollRewrite step. The auth snapshot and other values are fixed when it is
 * created, so a run uses those values even if the activity has changed since.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda57 implements Runnable {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ String f$1;
    public final /* synthetic */ String f$2;
    public final /* synthetic */ String f$3;
    public final /* synthetic */ ReplyPreference f$4;
    public final /* synthetic */ List f$5;
    public final /* synthetic */ MainActivity.AccountAuthSnapshot f$6;
    public final /* synthetic */ String f$7;
    public final /* synthetic */ String f$8;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda57(MainActivity mainActivity, String str, String str2, String str3, ReplyPreference replyPreference, List list, MainActivity.AccountAuthSnapshot request, String str4, String str5) {
        this.f$0 = mainActivity;
        this.f$1 = str;
        this.f$2 = str2;
        this.f$3 = str3;
        this.f$4 = replyPreference;
        this.f$5 = list;
        this.f$6 = request;
        this.f$7 = str4;
        this.f$8 = str5;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // The order must match the target method. Its first three arguments are all Strings, and a
        // swap would still compile.
        this.f$0._lambda$rerollRewrite$145$com_ixmevio_app_MainActivity(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8);
    }
}
