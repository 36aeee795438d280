/*
 * Persists the reply preference in a private SharedPreferences file and rebuilds a ReplyPreference
 * from it on each current() call. Style, punctuation and length are plain strings. Each list is
 * stored as one length-prefixed string written by encodeItems and read by decodeItems, a format
 * ReplyStyleMemoryStore reuses. Setters write asynchronously with apply, while the owner-switch
 * clear uses commit so it can report the outcome.
 */
package com.ixmevio.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class ReplyPreferenceStore {
    static final String STYLE_NATURAL = "自然真诚";
    static final String STYLE_SWEET = "嘴甜一点";
    static final String STYLE_HUMOR = "幽默轻松";
    static final String STYLE_MATURE = "稳重成熟";
    static final String STYLE_FLIRTY = "暧昧一点";
    static final String STYLE_BOUNDARY = "有边界";
    /**
     * The light and space punctuation values must equal the literals
     * RemoteAiClient.applyPreference compares against, or punctuation rewriting is skipped.
     */
    static final String PUNCT_NORMAL = "正常标点";
    static final String PUNCT_LIGHT = "少用标点";
    static final String PUNCT_SPACE = "不用标点，用空格断句";
    static final String LENGTH_SHORT = "短一点";
    static final String LENGTH_NORMAL = "正常";
    static final String LENGTH_LONG = "多说一点";

    private static final String PREFS = "reply_preferences";
    private static final String KEY_STYLE = "style";
    private static final String KEY_PUNCTUATION = "punctuation";
    private static final String KEY_LENGTH = "length";
    private static final String KEY_VOICE_EXAMPLES = "voice_examples";
    private static final String KEY_AVOID_PHRASES = "avoid_phrases";

    private final SharedPreferences prefs;

    ReplyPreferenceStore(Context context) {
        this(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE));
    }

    ReplyPreferenceStore(SharedPreferences prefs) {
        if (prefs == null) {
            throw new IllegalArgumentException("SharedPreferences are required");
        }
        this.prefs = prefs;
    }

    /**
     * Missing keys fall back to the natural style, normal punctuation and normal length. Lists are
     * re-cleaned through create, so stored lists over the limits are cut down on read.
     */
    ReplyPreference current() {
        return ReplyPreference.create(
            prefs.getString(KEY_STYLE, STYLE_NATURAL),
            prefs.getString(KEY_PUNCTUATION, PUNCT_NORMAL),
            prefs.getString(KEY_LENGTH, LENGTH_NORMAL),
            decodeItems(prefs.getString(KEY_VOICE_EXAMPLES, "")),
            decodeItems(prefs.getString(KEY_AVOID_PHRASES, ""))
        );
    }

    void setStyle(String style) {
        prefs.edit().putString(KEY_STYLE, clean(style, STYLE_NATURAL)).apply();
    }

    void setPunctuation(String punctuation) {
        prefs.edit().putString(KEY_PUNCTUATION, clean(punctuation, PUNCT_NORMAL)).apply();
    }

    void setLength(String length) {
        prefs.edit().putString(KEY_LENGTH, clean(length, LENGTH_NORMAL)).apply();
    }

    /**
     * A throwaway ReplyPreference is built only to apply the voice-example limits of 3 items of 80
     * characters. Its placeholder settings are discarded, and only the cleaned list is stored.
     */
    void setVoiceExamples(List<String> examples) {
        ReplyPreference preference = ReplyPreference.create(
            STYLE_NATURAL,
            PUNCT_NORMAL,
            LENGTH_NORMAL,
            examples,
            Collections.<String>emptyList()
        );
        prefs.edit()
            .putString(KEY_VOICE_EXAMPLES, encodeItems(preference.voiceExamples))
            .apply();
    }

    /**
     * Same approach as setVoiceExamples, applying the avoid-phrase limits of 5 items of 20
     * characters.
     */
    void setAvoidPhrases(List<String> phrases) {
        ReplyPreference preference = ReplyPreference.create(
            STYLE_NATURAL,
            PUNCT_NORMAL,
            LENGTH_NORMAL,
            Collections.<String>emptyList(),
            phrases
        );
        prefs.edit()
            .putString(KEY_AVOID_PHRASES, encodeItems(preference.avoidPhrases))
            .apply();
    }

    /**
     * Removes only the two list keys, leaving style, punctuation and length. Returns true only if
     * the synchronous commit succeeded and neither key remains.
     */
    boolean clearSensitiveForOwnerSwitch() {
        return prefs.edit()
            .remove(KEY_VOICE_EXAMPLES)
            .remove(KEY_AVOID_PHRASES)
            .commit()
            && !prefs.contains(KEY_VOICE_EXAMPLES)
            && !prefs.contains(KEY_AVOID_PHRASES);
    }

    /**
     * Writes each item as its length, a colon and the item, with nothing between items, so ["hi",
     * "a:b"] becomes "2:hi3:a:b". Because the length prefix marks where a value ends, colons and
     * digits inside items need no escaping. A null item is stored as empty. Lengths are
     * String.length() counts, which is how decodeItems slices.
     */
    static String encodeItems(List<String> items) {
        StringBuilder encoded = new StringBuilder();
        if (items == null) {
            return "";
        }
        for (String raw : items) {
            String value = raw == null ? "" : raw;
            encoded.append(value.length()).append(':').append(value);
        }
        return encoded.toString();
    }

    /**
     * Reverses encodeItems: "2:hi3:a:b" reads length 2 and takes "hi", then from index 4 reads
     * length 3 and takes "a:b". It stops and keeps what it has when a colon has no length before
     * it or the length is not an integer. It also stops when the declared length runs past the
     * end, so "2:hi5:ab" yields only ["hi"]. A negative length is treated as zero.
     */
    static List<String> decodeItems(String encoded) {
        ArrayList<String> items = new ArrayList<>();
        String value = encoded == null ? "" : encoded;
        int cursor = 0;
        while (cursor < value.length()) {
            int separator = value.indexOf(':', cursor);
            if (separator <= cursor) {
                break;
            }
            int length;
            try {
                length = Integer.parseInt(value.substring(cursor, separator));
            } catch (NumberFormatException error) {
                return items;
            }
            int start = separator + 1;
            int end = start + Math.max(0, length);
            if (end > value.length()) {
                break;
            }
            items.add(value.substring(start, end));
            cursor = end;
        }
        return items;
    }

    /**
     * Trims the value and substitutes the fallback when it is null or blank, so setters never
     * store an empty setting.
     */
    private String clean(String value, String fallback) {
        String cleaned = value == null ? "" : value.trim();
        return cleaned.length() == 0 ? fallback : cleaned;
    }
}
