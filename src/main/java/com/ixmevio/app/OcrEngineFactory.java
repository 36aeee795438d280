/*
 * Creates OCR engines by name, where only the ML Kit Chinese engine exists; blank names and the
 * aliases "default", "mlkit" and "mlkit-chinese" map to it.
 */
package com.ixmevio.app;

import android.content.Context;

import java.util.Locale;

final class OcrEngineFactory {
    static final String DEFAULT_ENGINE = "mlkit_chinese";

    private OcrEngineFactory() {}

    static OcrEngine createDefault(Context context) {
        return create(context, DEFAULT_ENGINE);
    }

    static OcrEngine create(Context context, String requestedName) {
        String engineName = normalize(requestedName);
        if (DEFAULT_ENGINE.equals(engineName)) {
            return new MlKitChineseOcrEngine(context);
        }
        // Any other normalized name fails immediately rather than falling back to the default.
        throw new IllegalArgumentException("Unsupported OCR engine: " + engineName);
    }

    static String normalize(String requestedName) {
        if (requestedName == null || requestedName.trim().length() == 0) {
            return DEFAULT_ENGINE;
        }
        // Names are trimmed and lowercased with a fixed locale, so " MLKit " normalizes to "mlkit"
        // and then to the default.
        String normalized = requestedName.trim().toLowerCase(Locale.US);
        if ("default".equals(normalized) || "mlkit".equals(normalized) || "mlkit-chinese".equals(normalized)) {
            return DEFAULT_ENGINE;
        }
        return normalized;
    }

    static String supportedEnginesLabel() {
        return DEFAULT_ENGINE;
    }
}
