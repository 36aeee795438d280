/*
 * Merges two lists of voice examples into at most three distinct entries, each trimmed, cut to 80
 * characters and non-blank. Entries from the first list come before the second, so on overlap or
 * overflow the first list wins.
 */
package com.ixmevio.app;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

final class ReplyStyleMemory {
    private ReplyStyleMemory() {}

    static List<String> mergeVoiceExamples(List<String> first, List<String> second) {
        LinkedHashSet<String> merged = new LinkedHashSet<>();
        addAll(merged, first);
        addAll(merged, second);
        ArrayList<String> result = new ArrayList<>();
        for (String item : merged) {
            result.add(item);
            if (result.size() >= 3) {
                break;
            }
        }
        return result;
    }

    private static void addAll(LinkedHashSet<String> target, List<String> source) {
        if (source == null) {
            return;
        }
        for (String raw : source) {
            String value = raw == null ? "" : raw.trim();
            if (value.length() > 80) {
                value = value.substring(0, 80);
            }
            if (value.length() > 0) {
                target.add(value);
            }
        }
    }
}
