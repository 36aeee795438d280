/*
 * Stores the text of a saved reply with its source and creation time, as an immutable record.
 */
package com.ixmevio.app;

final class FavoriteReply {
    final long createdAt;
    final String source;
    final String text;

    FavoriteReply(long createdAt, String source, String text) {
        this.createdAt = createdAt;
        this.source = source;
        this.text = text;
    }
}
