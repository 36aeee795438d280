/*
 * Decides from OCR results whether a capture shows a screen-sharing protection notice instead of a
 * chat. It returns true only when some raw line has a sharing marker, some raw line has a
 * protection marker, and no cleaned text has both speaker labels. Null or empty input gives false.
 */
package com.ixmevio.app;

import java.util.List;
import java.util.Locale;

final class ScreenCaptureProtectionDetector {

    private ScreenCaptureProtectionDetector() {
    }

    static boolean isProtectedCapture(List<OcrCandidateResult> results) {
        if (results == null || results.isEmpty()) {
            return false;
        }
        boolean sharing = false;
        boolean protectedCapture = false;
        boolean speakerSeen = false;
        for (OcrCandidateResult result : results) {
            if (result == null) {
                continue;
            }
            if (result.cleaned != null) {
                // Speakers are checked in cleaned text, while the markers below are checked in raw
                // lines.
                speakerSeen |= hasBothSpeakers(result.cleaned.text);
            }
            for (OcrRecognizedLine line : result.rawLines) {
                String text = compact(line == null ? "" : line.text);
                // Lines are compacted first, so "Screen Sharing" matches "screensharing".
                sharing |= text.contains("屏幕共享") || text.contains("共享屏幕") || text.contains("screensharing");
                protectedCapture |= text.contains("防护中") || text.contains("屏幕防护")
                        || text.contains("protected");
            }
        }
        return sharing && protectedCapture && !speakerSeen;
    }

    private static boolean hasBothSpeakers(String text) {
        String normalized = compact(text);
        // Each label matches with either a full-width or an ASCII colon.
        boolean me = normalized.contains("我：") || normalized.contains("我:");
        boolean other = normalized.contains("对方：") || normalized.contains("对方:");
        return me && other;
    }

    private static String compact(String value) {
        return value == null ? "" : value.replaceAll("\\s+", "").toLowerCase(Locale.US);
    }
}
