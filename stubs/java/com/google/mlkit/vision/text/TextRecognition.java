// Stand-in for ML Kit's TextRecognition entry point: the real library is not served here.
package com.google.mlkit.vision.text;

import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions;

public class TextRecognition {
    private TextRecognition() {}

    /** A recognizer for Simplified Chinese mixed with English. */
    public static TextRecognizer getClient(ChineseTextRecognizerOptions options) {
        if (options == null) {
            throw new NullPointerException("options");
        }
        return new TesseractTextRecognizer("chi_sim+eng");
    }
}
