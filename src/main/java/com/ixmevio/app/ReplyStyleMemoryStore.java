/*
 * Keeps a most-recent-first list of up to 12 copied replies in its own SharedPreferences file,
 * using ReplyPreferenceStore's length-prefixed encoding.
 */
package com.ixmevio.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

final class ReplyStyleMemoryStore {
    private static final String PREFS = "reply_style_memory";
    private static final String KEY_COPIED_REPLIES = "copied_replies";
    private static final int MAX_ITEMS = 12;

    private final SharedPreferences prefs;

    ReplyStyleMemoryStore(Context context) {
        this(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE));
    }

    ReplyStyleMemoryStore(SharedPreferences prefs) {
        if (prefs == null) {
            throw new IllegalArgumentException("SharedPreferences are required");
        }
        this.prefs = prefs;
    }

    /**
     * Trims the reply and cuts it to 80 characters, then moves it to the front, removing any
     * earlier copy so it appears once. With 12 items already stored, a new one makes 13, and the
     * oldest is dropped.
     */
    void rememberCopied(String reply) {
        String value = reply == null ? "" : reply.trim();
        if (value.length() == 0) {
            return;
        }
        if (value.length() > 80) {
            value = value.substring(0, 80);
        }
        ArrayList<String> items = new ArrayList<>(recent());
        items.remove(value);
        items.add(0, value);
        if (items.size() > MAX_ITEMS) {
            items = new ArrayList<>(items.subList(0, MAX_ITEMS));
        }
        prefs.edit().putString(KEY_COPIED_REPLIES, ReplyPreferenceStore.encodeItems(items)).apply();
    }

    List<String> recent() {
        return ReplyPreferenceStore.decodeItems(prefs.getString(KEY_COPIED_REPLIES, ""));
    }

    int size() {
        return recent().size();
    }

    void clear() {
        prefs.edit().remove(KEY_COPIED_REPLIES).apply();
    }

    /**
     * Unlike clear, which writes asynchronously, this commits synchronously and returns true only
     * if the write succeeded and the key is gone.
     */
    boolean clearForOwnerSwitch() {
        return prefs.edit().remove(KEY_COPIED_REPLIES).commit() && !prefs.contains(KEY_COPIED_REPLIES);
    }
}
