package com.ixmevio.app;

import android.app.Dialog;
import android.view.View;

/**
 * A click listener that passes a dialog, four strings, a flag and the clicked view to the
 * MainActivity handler for showPurchaseConfirm.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda224 implements View.OnClickListener {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ Dialog f$1;
    public final /* synthetic */ String f$2;
    public final /* synthetic */ String f$3;
    public final /* synthetic */ String f$4;
    public final /* synthetic */ String f$5;
    public final /* synthetic */ boolean f$6;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda224(MainActivity mainActivity, Dialog dialog, String str, String str2, String str3, String str4, boolean z) {
        this.f$0 = mainActivity;
        this.f$1 = dialog;
        this.f$2 = str;
        this.f$3 = str2;
        this.f$4 = str3;
        this.f$5 = str4;
        this.f$6 = z;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // The clicked view goes last, after all captured values.
        this.f$0._lambda$showPurchaseConfirm$186$com_ixmevio_app_MainActivity(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, view);
    }
}
