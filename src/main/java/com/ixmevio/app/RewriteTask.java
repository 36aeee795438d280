/*
 * Like the reroll task but without earlier replies. The constructor captures the rewrite inputs,
 * and run() passes them in order to MainActivity.runRewrite.
 */
package com.ixmevio.app;

public final class RewriteTask implements Runnable {
    public final MainActivity activity;
    public final String draft;
    public final String relation;
    public final String tone;
    public final ReplyPreference preference;
    public final MainActivity.AccountAuthSnapshot auth;
    public final String idempotencyKey;
    public final String endpoint;

    public RewriteTask(MainActivity activity, String draft, String relation, String tone, ReplyPreference preference, MainActivity.AccountAuthSnapshot auth, String idempotencyKey, String endpoint) {
        this.activity = activity;
        this.draft = draft;
        this.relation = relation;
        this.tone = tone;
        this.preference = preference;
        this.auth = auth;
        this.idempotencyKey = idempotencyKey;
        this.endpoint = endpoint;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Draft, relation, tone, idempotencyKey and endpoint are all Strings. They must stay in
        // runRewrite's order, because swapping two of them still compiles.
        this.activity.runRewrite(this.draft, this.relation, this.tone, this.preference, this.auth, this.idempotencyKey, this.endpoint);
    }
}
