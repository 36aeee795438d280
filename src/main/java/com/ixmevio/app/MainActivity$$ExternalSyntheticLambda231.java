package com.ixmevio.app;

import android.view.View;

/**
 * A click listener that passes captured values and the clicked view to the MainActivity handler
 * for compactReplyRow.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda231 implements View.OnClickListener {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ String f$1;
    public final /* synthetic */ boolean f$2;
    public final /* synthetic */ int f$3;
    public final /* synthetic */ String f$4;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda231(MainActivity mainActivity, String str, boolean z, int i, String str2) {
        this.f$0 = mainActivity;
        this.f$1 = str;
        this.f$2 = z;
        this.f$3 = i;
        this.f$4 = str2;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // The two strings are separated by the flag and the int; their order must match the
        // handler.
        this.f$0._lambda$compactReplyRow$167$com_ixmevio_app_MainActivity(this.f$1, this.f$2, this.f$3, this.f$4, view);
    }
}
