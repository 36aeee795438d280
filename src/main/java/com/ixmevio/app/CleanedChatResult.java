/*
 * Carries cleaned chat text with its message count and flags for structure and low confidence.
 */
package com.ixmevio.app;

final class CleanedChatResult {
    final String text;
    final int messageCount;
    final boolean structured;
    final boolean lowConfidence;

    /**
     * This three-argument form sets lowConfidence to false.
     */
    CleanedChatResult(String text, int messageCount, boolean structured) {
        this(text, messageCount, structured, false);
    }

    CleanedChatResult(String text, int messageCount, boolean structured, boolean lowConfidence) {
        this.text = text;
        this.messageCount = messageCount;
        this.structured = structured;
        this.lowConfidence = lowConfidence;
    }
}
