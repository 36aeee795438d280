// Stand-in for ML Kit's Text result: the real library is not served here. Blocks hold lines; every
// box is in the pixels of the image given to the recognizer.
package com.google.mlkit.vision.text;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Text {
    private final String text;
    private final List<TextBlock> textBlocks;

    /** Public so tests can build results by hand. */
    public Text(String text, List<TextBlock> textBlocks) {
        this.text = text == null ? "" : text;
        this.textBlocks = Collections.unmodifiableList(new ArrayList<>(textBlocks));
    }

    /** All blocks' text, one block after another, separated by newlines. */
    public String getText() {
        return text;
    }

    public List<TextBlock> getTextBlocks() {
        return textBlocks;
    }

    public static class TextBlock {
        private final String text;
        private final Rect boundingBox;
        private final List<Line> lines;

        public TextBlock(String text, Rect boundingBox, List<Line> lines) {
            this.text = text == null ? "" : text;
            this.boundingBox = boundingBox;
            this.lines = Collections.unmodifiableList(new ArrayList<>(lines));
        }

        /** The lines' text separated by newlines. */
        public String getText() {
            return text;
        }

        public Rect getBoundingBox() {
            return boundingBox;
        }

        public List<Line> getLines() {
            return lines;
        }
    }

    public static class Line {
        private final String text;
        private final Rect boundingBox;

        public Line(String text, Rect boundingBox) {
            this.text = text == null ? "" : text;
            this.boundingBox = boundingBox;
        }

        public String getText() {
            return text;
        }

        public Rect getBoundingBox() {
            return boundingBox;
        }
    }
}
