/*
 * Ranks recognized image variants and judges their quality: score weighs lines, length, message
 * count and structure, chooseBest favours the first variant unless another is clearly better or
 * much more complete, and isFastPassReady with isLowConfidence let the engine stop trying variants
 * early. All static methods read only the cleaned text and counts in each OcrCandidateResult.
 */
package com.ixmevio.app;

import java.util.List;

final class OcrCandidateSelector {
    private OcrCandidateSelector() {}

    static OcrCandidateResult chooseBest(List<OcrCandidateResult> candidates) {
        if (candidates == null || candidates.isEmpty()) return null;

        // Ties keep the earlier candidate, since only a strictly higher score replaces best.
        OcrCandidateResult best = candidates.get(0);
        for (OcrCandidateResult candidate : candidates) {
            if (score(candidate) > score(best)) best = candidate;
        }

        // The first candidate wins unless another one scores clearly higher.
        OcrCandidateResult preferredOriginal = candidates.get(0);
        int bestScore = score(best);
        int originalScore = score(preferredOriginal);
        // The first candidate wins whenever it has text and scores within 45 of the best.
        if (preferredOriginal.cleaned.text.length() > 0
                && originalScore >= bestScore - 45) {
            return preferredOriginal;
        }

        OcrCandidateResult more = findMoreCompleteCandidate(candidates, best);
        if (more != null) return more;
        return best;
    }

    private static OcrCandidateResult findMoreCompleteCandidate(
            List<OcrCandidateResult> candidates,
            OcrCandidateResult best
    ) {
        int bestLines = countNonEmptyLines(best.cleaned.text);
        int bestLength = best.cleaned.text.length();
        int bestScore = score(best);
        OcrCandidateResult picked = null;
        for (OcrCandidateResult candidate : candidates) {
            if (candidate == null || candidate == best || candidate.cleaned.text.length() == 0) continue;
            int lines = countNonEmptyLines(candidate.cleaned.text);
            int length = candidate.cleaned.text.length();
            // A rival must add at least two lines and max(24, one sixth of best's length)
            // characters; for a 120-character best that is 24, for 300 it is 50.
            boolean muchMoreComplete = lines >= bestLines + 2
                    && length >= bestLength + Math.max(24, bestLength / 6);
            boolean closeEnough = score(candidate) >= bestScore - 90;
            boolean canContainMessages = candidate.cleaned.messageCount >= best.cleaned.messageCount
                    || lines >= bestLines + 3;
            if (!muchMoreComplete || !closeEnough || !canContainMessages) continue;
            if (picked == null || completenessScore(candidate) > completenessScore(picked)) {
                picked = candidate;
            }
        }
        return picked;
    }

    /**
     * Lines dominate at 100 each; length adds at most 1200, so long runs of text cannot outweigh
     * many lines.
     */
    private static int completenessScore(OcrCandidateResult candidate) {
        return countNonEmptyLines(candidate.cleaned.text) * 100 + Math.min(1200, candidate.cleaned.text.length());
    }

    /**
     * Example: 3 lines, 60 characters, 2 messages, structured, named "original" gives 240 + 12 +
     * 70 + 60 + 25 = 407.
     */
    static int score(OcrCandidateResult candidate) {
        if (candidate == null) return Integer.MIN_VALUE;
        int lines = countNonEmptyLines(candidate.cleaned.text);
        int value = lines * 80;
        value += Math.min(900, candidate.cleaned.text.length()) / 5;
        value += candidate.cleaned.messageCount * 35;
        if (candidate.cleaned.structured) value += 60;
        if ("original".equals(candidate.name)) value += 25;
        // Text removed entirely by cleaning despite raw lines is penalised so it loses to any
        // variant that kept text.
        if (candidate.cleaned.text.length() == 0 && candidate.rawLineCount > 0) value -= 200;
        return value;
    }

    static boolean isLowConfidence(
            OcrCandidateResult best,
            List<OcrCandidateResult> candidates
    ) {
        if (best == null) return true;
        int lines = countNonEmptyLines(best.cleaned.text);
        // Raw line count is the maximum over all candidates, so one variant that saw many lines
        // can flag another's sparse text.
        int rawLines = 0;
        if (candidates != null) {
            for (OcrCandidateResult candidate : candidates) {
                rawLines = Math.max(rawLines, candidate.rawLineCount);
            }
        }
        if (best.cleaned.text.length() == 0) return true;
        if (rawLines >= 14 && lines <= 2) return true;
        if (rawLines >= 18 && lines * 4 < rawLines) return true;
        // Example: 20 characters while some variant saw 8 or more raw lines counts as low
        // confidence.
        if (best.cleaned.text.length() < 28 && rawLines >= 8) return true;
        return false;
    }

    static boolean isFastPassReady(OcrCandidateResult candidate) {
        if (candidate == null || candidate.cleaned == null || candidate.cleaned.text.length() == 0) return false;
        int lines = countNonEmptyLines(candidate.cleaned.text);
        int length = candidate.cleaned.text.length();
        if (candidate.cleaned.structured && candidate.cleaned.messageCount >= 2 && lines >= 2 && length >= 40) {
            return true;
        }
        if (candidate.cleaned.messageCount >= 3 && length >= 48) return true;
        if (candidate.rawLineCount >= 8 && lines >= 4 && length >= 60) return true;
        return false;
    }

    static int countNonEmptyLines(String text) {
        if (text == null || text.trim().length() == 0) return 0;
        int count = 0;
        // Only newline separates lines, and whitespace-only lines are not counted.
        for (String line : text.split("\\n")) {
            if (line.trim().length() > 0) count++;
        }
        return count;
    }
}
