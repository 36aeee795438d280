/*
 * Runnable that captures a draft, relation, tone and preference, the earlier replies, an auth
 * snapshot, an idempotency key and an endpoint. On run() it forwards them unchanged to
 * MainActivity.runRerollRewrite.
 */
package com.ixmevio.app;

import java.util.List;

public final class RerollRewriteTask implements Runnable {
    public final MainActivity activity;
    public final String draft;
    public final String relation;
    public final String tone;
    public final ReplyPreference preference;
    /**
     * Stored by reference, not copied, so changes the creator makes later show up when run()
     * executes.
     */
    public final List previousReplies;
    public final MainActivity.AccountAuthSnapshot auth;
    public final String idempotencyKey;
    public final String endpoint;

    public RerollRewriteTask(MainActivity activity, String draft, String relation, String tone, ReplyPreference preference, List previousReplies, MainActivity.AccountAuthSnapshot auth, String idempotencyKey, String endpoint) {
        this.activity = activity;
        this.draft = draft;
        this.relation = relation;
        this.tone = tone;
        this.preference = preference;
        this.previousReplies = previousReplies;
        this.auth = auth;
        this.idempotencyKey = idempotencyKey;
        this.endpoint = endpoint;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // The five String arguments must stay in runRerollRewrite's order, because a swap between
        // two of them still compiles.
        this.activity.runRerollRewrite(this.draft, this.relation, this.tone, this.preference, this.previousReplies, this.auth, this.idempotencyKey, this.endpoint);
    }
}
