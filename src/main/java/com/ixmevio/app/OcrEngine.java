/*
 * Contract for OCR engines: asynchronous recognition returns one result per tried image variant,
 * and close throws no checked exception.
 */
package com.ixmevio.app;

import com.google.android.gms.tasks.Task;

import java.util.List;

interface OcrEngine extends AutoCloseable {
    Task<List<OcrCandidateResult>> recognize(OcrInput input, ChatTextCleaner cleaner);
    String name();

    @Override
    void close();
}
