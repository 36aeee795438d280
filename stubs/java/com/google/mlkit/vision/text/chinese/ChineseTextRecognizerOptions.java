// Stand-in for ML Kit's ChineseTextRecognizerOptions: the real library is not served here. The
// recognizer it selects reads Simplified Chinese and English with Debian's tesseract.
package com.google.mlkit.vision.text.chinese;

public class ChineseTextRecognizerOptions {
    private ChineseTextRecognizerOptions() {}

    public static class Builder {
        public Builder() {}

        public ChineseTextRecognizerOptions build() {
            return new ChineseTextRecognizerOptions();
        }
    }
}
