/*
 * Carries everything a phone-code login needs into a Runnable, so the verification can start on
 * whatever executor or thread runs it. The constructor captures the inputs, and run() forwards
 * them unchanged to MainActivity.verifyPhoneLoginInBackground.
 */
package com.ixmevio.app;

import java.util.List;

public final class PhoneLoginTask implements Runnable {
    public final MainActivity activity;
    public final String phone;
    public final String code;
    public final String deviceId;
    public final String oldAccountId;
    public final String sessionToken;
    /**
     * These raw lists are stored by reference, not copied. Changes the creator makes to them after
     * construction are visible when run() executes.
     */
    public final List accountEntries;
    public final List deviceEntries;
    public final String installProof;
    public final PendingPurchaseIntent purchase;
    public final PendingOfficialPaymentOrder order;
    public final long attempt;
    public final String returnTab;
    public final String oldPhoneMasked;

    public PhoneLoginTask(MainActivity activity, String phone, String code, String deviceId, String oldAccountId, String sessionToken, List accountEntries, List deviceEntries, String installProof, PendingPurchaseIntent purchase, PendingOfficialPaymentOrder order, long attempt, String returnTab, String oldPhoneMasked) {
        this.activity = activity;
        this.phone = phone;
        this.code = code;
        this.deviceId = deviceId;
        this.oldAccountId = oldAccountId;
        this.sessionToken = sessionToken;
        this.accountEntries = accountEntries;
        this.deviceEntries = deviceEntries;
        this.installProof = installProof;
        this.purchase = purchase;
        this.order = order;
        this.attempt = attempt;
        this.returnTab = returnTab;
        this.oldPhoneMasked = oldPhoneMasked;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Order must match verifyPhoneLoginInBackground. Eight of these arguments are Strings, so
        // swapping two of them still compiles.
        this.activity.verifyPhoneLoginInBackground(this.phone, this.code, this.deviceId, this.oldAccountId, this.sessionToken, this.accountEntries, this.deviceEntries, this.installProof, this.purchase, this.order, this.attempt, this.returnTab, this.oldPhoneMasked);
    }
}
