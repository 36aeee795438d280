/*
 * Binds one plan's details and its dialog to a click handler. onClick hands them, plus the clicked
 * view, to MainActivity.onPurchaseChannelClick, so the listener carries what the activity needs
 * when the view is tapped.
 */
package com.ixmevio.app;

import android.app.Dialog;
import android.view.View;

public final class PurchaseChannelClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final Dialog dialog;
    public final String planKey;
    public final String planName;
    public final String price;
    public final String description;
    public final boolean subscription;

    public PurchaseChannelClickListener(MainActivity activity, Dialog dialog, String planKey, String planName, String price, String description, boolean subscription) {
        this.activity = activity;
        this.dialog = dialog;
        this.planKey = planKey;
        this.planName = planName;
        this.price = price;
        this.description = description;
        this.subscription = subscription;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // The clicked view is passed last. The other values are the ones fixed at construction.
        this.activity.onPurchaseChannelClick(this.dialog, this.planKey, this.planName, this.price, this.description, this.subscription, view);
    }
}
