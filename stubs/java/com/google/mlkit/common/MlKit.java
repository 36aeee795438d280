// Stand-in for ML Kit's MlKit entry point: the real library is not served here. There is nothing
// to set up, since recognition is handed to Debian's tesseract.
package com.google.mlkit.common;

import android.content.Context;

public class MlKit {
    private MlKit() {}

    public static void initialize(Context context) {
        if (context == null) {
            throw new NullPointerException("context");
        }
    }
}
