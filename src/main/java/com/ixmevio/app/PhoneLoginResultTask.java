/*
 * Bundles the outcome of one phone-login attempt into a Runnable. The constructor captures every
 * value, and run() passes them in the same order to MainActivity.showPhoneLoginResult. The object
 * does no work of its own, so whatever thread or queue runs it decides where that call happens.
 */
package com.ixmevio.app;

public final class PhoneLoginResultTask implements Runnable {
    public final MainActivity activity;
    public final long attempt;
    public final String message;
    public final PhoneLoginResult result;
    public final RuntimeException historyError;
    public final boolean historyMoved;
    public final RuntimeException favoriteError;
    public final RuntimeException usageError;
    public final boolean favoritesMoved;
    public final RuntimeException paymentError;
    public final MainActivity.PendingUsageReconciliation reconciliation;
    public final String oldAccountId;
    public final String deviceId;
    public final String returnTab;
    public final PendingPurchaseIntent resumable;
    public final boolean ownerChanged;

    /**
     * Stores references only. Arguments are neither checked nor copied, so a null given here
     * reaches showPhoneLoginResult as null.
     */
    public PhoneLoginResultTask(MainActivity activity, long attempt, String message, PhoneLoginResult result, RuntimeException historyError, boolean historyMoved, RuntimeException favoriteError, RuntimeException usageError, boolean favoritesMoved, RuntimeException paymentError, MainActivity.PendingUsageReconciliation reconciliation, String oldAccountId, String deviceId, String returnTab, PendingPurchaseIntent resumable, boolean ownerChanged) {
        this.activity = activity;
        this.attempt = attempt;
        this.message = message;
        this.result = result;
        this.historyError = historyError;
        this.historyMoved = historyMoved;
        this.favoriteError = favoriteError;
        this.usageError = usageError;
        this.favoritesMoved = favoritesMoved;
        this.paymentError = paymentError;
        this.reconciliation = reconciliation;
        this.oldAccountId = oldAccountId;
        this.deviceId = deviceId;
        this.returnTab = returnTab;
        this.resumable = resumable;
        this.ownerChanged = ownerChanged;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Argument order must match showPhoneLoginResult's parameter list. Several arguments share
        // a type (four RuntimeException, four String and three boolean), so swapping two of the
        // same type would still compile.
        this.activity.showPhoneLoginResult(this.attempt, this.message, this.result, this.historyError, this.historyMoved, this.favoriteError, this.usageError, this.favoritesMoved, this.paymentError, this.reconciliation, this.oldAccountId, this.deviceId, this.returnTab, this.resumable, this.ownerChanged);
    }
}
