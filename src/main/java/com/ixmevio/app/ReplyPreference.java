/*
 * Immutable bundle of a reply style, punctuation, length, voice examples and phrases to avoid. The
 * constructor copies both lists into unmodifiable lists and maps nulls to empty values, but sets
 * no limits. create additionally runs each list through cleanItems. Voice examples are capped at 3
 * items of 80 characters, and avoid phrases at 5 items of 20.
 */
package com.ixmevio.app;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

final class ReplyPreference {
    final String style;
    final String punctuation;
    final String length;
    final List<String> voiceExamples;
    final List<String> avoidPhrases;

    ReplyPreference(String style, String punctuation, String length) {
        this(style, punctuation, length, Collections.<String>emptyList(), Collections.<String>emptyList());
    }

    ReplyPreference(
        String style,
        String punctuation,
        String length,
        List<String> voiceExamples,
        List<String> avoidPhrases
    ) {
        this.style = style == null ? "" : style;
        this.punctuation = punctuation == null ? "" : punctuation;
        this.length = length == null ? "" : length;
        this.voiceExamples = Collections.unmodifiableList(
            new ArrayList<>(voiceExamples == null ? Collections.<String>emptyList() : voiceExamples)
        );
        this.avoidPhrases = Collections.unmodifiableList(
            new ArrayList<>(avoidPhrases == null ? Collections.<String>emptyList() : avoidPhrases)
        );
    }

    static ReplyPreference create(
        String style,
        String punctuation,
        String length,
        List<String> voiceExamples,
        List<String> avoidPhrases
    ) {
        return new ReplyPreference(
            style,
            punctuation,
            length,
            cleanItems(voiceExamples, 3, 80),
            cleanItems(avoidPhrases, 5, 20)
        );
    }

    /**
     * Joins the three text settings with " · ", so "a", "b", "c" gives "a · b · c".
     */
    String summary() {
        return style + " · " + punctuation + " · " + length;
    }

    /**
     * Trims each entry, cuts it to maxLength, drops blanks and removes duplicates while keeping
     * first-seen order. The loop stops once maxItems distinct entries are held. Truncation runs
     * before the duplicate check, so two entries sharing their first maxLength characters count as
     * one.
     */
    private static List<String> cleanItems(List<String> source, int maxItems, int maxLength) {
        LinkedHashSet<String> items = new LinkedHashSet<>();
        if (source == null) {
            return new ArrayList<>(items);
        }
        for (String raw : source) {
            String item = raw == null ? "" : raw.trim();
            if (item.length() > maxLength) {
                item = item.substring(0, maxLength);
            }
            if (item.length() > 0) {
                items.add(item);
            }
            if (items.size() >= maxItems) {
                break;
            }
        }
        return new ArrayList<>(items);
    }
}
