/*
 * Chooses how to decode an OCR bitmap: a direct file read for a trimmed, non-empty path with kind
 * "file" in any case, otherwise a content stream.
 */
package com.ixmevio.app;

final class OcrBitmapSourcePolicy {
    private OcrBitmapSourcePolicy() {}

    enum Source {
        DIRECT_FILE,
        CONTENT_STREAM
    }

    interface Decoder<T> {
        T decodeFile(String path);

        T decodeStream();
    }

    static Source select(String sourceKind, String sourcePath) {
        String kind = clean(sourceKind);
        String path = clean(sourcePath);
        if ("file".equalsIgnoreCase(kind) && path.length() > 0) {
            return Source.DIRECT_FILE;
        }
        return Source.CONTENT_STREAM;
    }

    static <T> T decode(String sourceKind, String sourcePath, Decoder<T> decoder) {
        if (select(sourceKind, sourcePath) == Source.DIRECT_FILE) {
            // The untrimmed path is passed on; a null decode from the file falls back to the
            // stream, so stream decoding is always the last resort.
            T fromFile = decoder.decodeFile(sourcePath);
            if (fromFile != null) return fromFile;
        }
        return decoder.decodeStream();
    }

    private static String clean(String value) {
        return value == null ? "" : value.trim();
    }
}
