/*
 * Immutable record of one recognized image variant, with null or empty inputs replaced by defaults
 * so selector code can read fields without null checks.
 */
package com.ixmevio.app;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class OcrCandidateResult {
    final String engineName;
    final String name;
    final CleanedChatResult cleaned;
    final int rawLineCount;
    final int width;
    final int height;
    final long elapsedMs;
    final List<OcrRecognizedLine> rawLines;

    OcrCandidateResult(
            String engineName,
            String name,
            CleanedChatResult cleaned,
            int rawLineCount,
            int width,
            int height,
            long elapsedMs,
            List<OcrRecognizedLine> rawLines
    ) {
        this.engineName = engineName == null || engineName.length() == 0 ? "unknown" : engineName;
        this.name = name == null || name.length() == 0 ? "unknown" : name;
        // A missing cleaning result becomes empty text with zero messages, which score and
        // isLowConfidence treat as an empty candidate.
        this.cleaned = cleaned == null ? new CleanedChatResult("", 0, false) : cleaned;
        this.rawLineCount = rawLineCount;
        this.width = width;
        this.height = height;
        this.elapsedMs = elapsedMs;
        // The lines are copied into an unmodifiable list, so later changes to the caller's list do
        // not affect this result.
        this.rawLines = rawLines == null
                ? Collections.<OcrRecognizedLine>emptyList()
                : Collections.unmodifiableList(new ArrayList<>(rawLines));
    }
}
