/*
 * One recognized text line with its box, null text stored as empty, and the box copied so later
 * changes to the caller's Rect do not leak in.
 */
package com.ixmevio.app;

import android.graphics.Rect;

final class OcrRecognizedLine {
    final String text;
    final Rect box;
    final float confidence;

    OcrRecognizedLine(String text, Rect box, float confidence) {
        this.text = text == null ? "" : text;
        this.box = box == null ? null : new Rect(box);
        this.confidence = confidence;
    }
}
