/*
 * Carries an image to OCR as an ML Kit image, a bitmap or both, with a size the engine checks
 * before building candidates.
 */
package com.ixmevio.app;

import android.graphics.Bitmap;

import com.google.mlkit.vision.common.InputImage;

final class OcrInput {
    final InputImage mlKitImage;
    final Bitmap bitmap;
    final int width;
    final int height;

    private OcrInput(InputImage mlKitImage, Bitmap bitmap, int width, int height) {
        this.mlKitImage = mlKitImage;
        this.bitmap = bitmap;
        this.width = width;
        this.height = height;
    }

    static OcrInput fromMlKitImage(InputImage mlKitImage, Bitmap bitmap) {
        int width = mlKitImage == null ? 0 : mlKitImage.getWidth();
        int height = mlKitImage == null ? 0 : mlKitImage.getHeight();
        // Size comes from the ML Kit image and falls back to the bitmap when not positive; with
        // neither present it stays 0×0, which the engine treats as no input.
        if ((width <= 0 || height <= 0) && bitmap != null) {
            width = bitmap.getWidth();
            height = bitmap.getHeight();
        }
        return new OcrInput(mlKitImage, bitmap, width, height);
    }

    static OcrInput fromBitmap(Bitmap bitmap) {
        // The ML Kit image is built with rotation 0, so bitmaps must already be upright.
        InputImage image = bitmap == null ? null : InputImage.fromBitmap(bitmap, 0);
        return new OcrInput(
                image,
                bitmap,
                bitmap == null ? 0 : bitmap.getWidth(),
                bitmap == null ? 0 : bitmap.getHeight()
        );
    }
}
