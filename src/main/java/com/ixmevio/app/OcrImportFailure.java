/*
 * Maps a failure stage to a user message and telemetry reason: "mlkit_init", "engine_init" and
 * "engine_schedule" keep their stage as reason with ENGINE_START_MESSAGE, and every other value,
 * null included, becomes "image_read".
 */
package com.ixmevio.app;

final class OcrImportFailure {
    private static final String ENGINE_START_MESSAGE = "识别组件启动失败。请彻底退出AI会聊后重试。";
    private static final String IMAGE_READ_MESSAGE = "图片打不开。换张截图。";

    final String userMessage;
    final String telemetryReason;

    private OcrImportFailure(String userMessage, String telemetryReason) {
        this.userMessage = userMessage;
        this.telemetryReason = telemetryReason;
    }

    static OcrImportFailure fromStage(String failureStage) {
        if ("mlkit_init".equals(failureStage)
                || "engine_init".equals(failureStage)
                || "engine_schedule".equals(failureStage)) {
            return new OcrImportFailure(ENGINE_START_MESSAGE, failureStage);
        }
        return new OcrImportFailure(IMAGE_READ_MESSAGE, "image_read");
    }
}
