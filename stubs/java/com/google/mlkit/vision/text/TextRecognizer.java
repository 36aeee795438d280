// Stand-in for ML Kit's TextRecognizer: the real library is not served here. The one implementation
// hands the image to Debian's tesseract.
package com.google.mlkit.vision.text;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;

import java.io.Closeable;

public interface TextRecognizer extends Closeable {
    /** Recognizes text in the background; the task fails when recognition cannot run. */
    Task<Text> process(InputImage image);

    /** Releases the recognizer; later calls to process fail. */
    @Override
    void close();
}
