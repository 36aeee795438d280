/*
 * Click handler that captures a reply's text, favourite flag, index and source when it is built.
 * It passes them, with the clicked view, to MainActivity.onReplyRowClick.
 */
package com.ixmevio.app;

import android.view.View;

public final class ReplyRowClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final String reply;
    public final boolean favorite;
    /**
     * Stored as given and never rechecked here, so it keeps the value it had when the listener was
     * built.
     */
    public final int index;
    public final String source;

    public ReplyRowClickListener(MainActivity activity, String reply, boolean favorite, int index, String source) {
        this.activity = activity;
        this.reply = reply;
        this.favorite = favorite;
        this.index = index;
        this.source = source;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        this.activity.onReplyRowClick(this.reply, this.favorite, this.index, this.source, view);
    }
}
