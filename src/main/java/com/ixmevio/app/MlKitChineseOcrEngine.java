/*
 * Produces recognized chat text from one screenshot by running the ML Kit Chinese text recognizer
 * over up to four variants of the image: the original, a border-cropped upscale, a grayscale
 * contrast-boosted copy and a plain upscale. Variants are built and processed in that fixed order
 * on one daemon thread, each result is passed through the supplied ChatTextCleaner, and
 * OcrCandidateSelector decides after each one whether to stop early. When the chain ends, whether
 * it succeeded or failed, every candidate bitmap is recycled, including the caller's input bitmap,
 * so callers must not reuse that bitmap afterwards.
 */
package com.ixmevio.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class MlKitChineseOcrEngine implements OcrEngine {
    private final TextRecognizer recognizer;
    private final ExecutorService ocrExecutor;

    MlKitChineseOcrEngine(Context context) {
        // A single thread runs candidate building, every recognizer continuation and cleanup, so
        // the shared results list in processCandidates is only ever mutated from this thread.
        ocrExecutor = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, "huiliao-mlkit-ocr");
            thread.setDaemon(true);
            return thread;
        });
        // ML Kit must be initialized before getClient; a remembered initialization failure is
        // rethrown here, so the constructor fails and no executor work is submitted.
        ManualMlKitInitializer.initializeForOcr(context);
        recognizer = TextRecognition.getClient(new ChineseTextRecognizerOptions.Builder().build());
    }

    @Override
    public Task<List<OcrCandidateResult>> recognize(OcrInput input, ChatTextCleaner cleaner) {
        // Bitmap decoding and scaling happen on the OCR thread rather than the caller's thread.
        return Tasks.call(ocrExecutor, () -> buildCandidates(input))
                .continueWithTask(ocrExecutor, task -> {
                    if (!task.isSuccessful()) {
                        Exception exception = task.getException();
                        return Tasks.forException(exception == null ? new IllegalStateException("OCR failed") : exception);
                    }
                    List<OcrCandidate> candidates = task.getResult();
                    // Input with no usable image or non-positive size yields an empty list, not an
                    // error, and nothing is recycled.
                    if (candidates == null || candidates.isEmpty()) {
                        return Tasks.forResult(new ArrayList<OcrCandidateResult>());
                    }
                    return processCandidates(candidates, new ArrayList<OcrCandidateResult>(), cleaner, 0)
                            .continueWithTask(ocrExecutor, resultTask -> {
                                // Runs for both success and failure of the chain, so bitmaps are
                                // freed even when recognition throws.
                                releaseCandidateBitmaps(candidates);
                                if (!resultTask.isSuccessful()) {
                                    Exception exception = resultTask.getException();
                                    return Tasks.forException(exception == null ? new IllegalStateException("OCR failed") : exception);
                                }
                                return Tasks.forResult(resultTask.getResult());
                            });
                });
    }

    /** Recognizes candidates one by one, stopping early once a confident result is found. */
    private Task<List<OcrCandidateResult>> processCandidates(
            List<OcrCandidate> candidates,
            List<OcrCandidateResult> results,
            ChatTextCleaner cleaner,
            int index
    ) {
        // Recursion ends when every candidate has been tried; the list then holds only candidates
        // whose recognition succeeded.
        if (index >= candidates.size()) {
            return Tasks.forResult(results);
        }
        OcrCandidate candidate = candidates.get(index);
        // Elapsed time covers both recognition and cleaning for this candidate.
        long start = System.currentTimeMillis();
        return recognizer.process(candidate.image)
                .continueWithTask(ocrExecutor, task -> {
                    // A failed or empty recognition is skipped silently and the next candidate is
                    // tried.
                    if (task.isSuccessful() && task.getResult() != null) {
                        Text mlText = task.getResult();
                        CleanedChatResult cleaned = cleaner.clean(mlText, candidate.width, candidate.height, candidate.bitmap);
                        OcrCandidateResult result = new OcrCandidateResult(
                                name(),
                                candidate.name,
                                cleaned,
                                countRawOcrLines(mlText),
                                candidate.width,
                                candidate.height,
                                System.currentTimeMillis() - start,
                                collectRawLines(mlText)
                        );
                        results.add(result);
                        // Stops only when this result is rich enough and not low-confidence
                        // against all results so far; e.g. 3 messages in 50 characters passes the
                        // fast check, but if some candidate saw 20 raw lines while this text has 4
                        // lines, 4×4 < 20 marks it low-confidence and processing continues.
                        if (OcrCandidateSelector.isFastPassReady(result)
                                && !OcrCandidateSelector.isLowConfidence(result, results)) {
                            return Tasks.forResult(results);
                        }
                    }
                    return processCandidates(candidates, results, cleaner, index + 1);
                });
    }

    private List<OcrCandidate> buildCandidates(OcrInput input) {
        ArrayList<OcrCandidate> candidates = new ArrayList<>();
        if (input == null || input.width <= 0 || input.height <= 0) {
            return candidates;
        }
        InputImage originalImage = input.mlKitImage;
        // With no prebuilt ML Kit image, the original candidate is built from the bitmap with
        // rotation 0.
        if (originalImage == null && input.bitmap != null) {
            originalImage = InputImage.fromBitmap(input.bitmap, 0);
        }
        if (originalImage != null) {
            // Order matters: chooseBest favours the first candidate, and score gives the name
            // "original" a bonus.
            candidates.add(new OcrCandidate("original", originalImage, input.bitmap, input.width, input.height));
        }

        // The crop and scale variants need a bitmap; input carrying only an ML Kit image produces
        // just the original candidate.
        Bitmap contentCrop = createContentCropScaledOcrBitmap(input.bitmap);
        if (contentCrop != null) {
            candidates.add(new OcrCandidate(
                    "content_crop_scaled",
                    InputImage.fromBitmap(contentCrop, 0),
                    contentCrop,
                    contentCrop.getWidth(),
                    contentCrop.getHeight()
            ));
        }

        Bitmap scaled = createScaledOcrBitmap(input.bitmap);
        // The enhanced copy is made from the upscaled bitmap when one exists, so it is tried
        // before the plain upscale.
        Bitmap enhanced = createEnhancedOcrBitmap(scaled != null ? scaled : input.bitmap);
        if (enhanced != null) {
            candidates.add(new OcrCandidate(
                    "enhanced",
                    InputImage.fromBitmap(enhanced, 0),
                    enhanced,
                    enhanced.getWidth(),
                    enhanced.getHeight()
            ));
        }
        if (scaled != null) {
            candidates.add(new OcrCandidate(
                    "scaled",
                    InputImage.fromBitmap(scaled, 0),
                    scaled,
                    scaled.getWidth(),
                    scaled.getHeight()
            ));
        }
        return candidates;
    }

    private void releaseCandidateBitmaps(List<OcrCandidate> candidates) {
        ArrayList<Bitmap> released = new ArrayList<>();
        for (OcrCandidate candidate : candidates) {
            Bitmap bitmap = candidate.bitmap;
            // Several candidates can share one bitmap (the scaled one feeds both scaled and
            // enhanced paths only by source, but duplicates are still guarded), so each bitmap is
            // recycled once.
            if (bitmap == null || bitmap.isRecycled() || released.contains(bitmap)) {
                continue;
            }
            released.add(bitmap);
            bitmap.recycle();
        }
    }

    /** Crops away black borders around the content and upscales the crop when worthwhile. */
    private Bitmap createContentCropScaledOcrBitmap(Bitmap source) {
        if (source == null || source.isRecycled()) {
            return null;
        }
        Rect content = detectNonBlackContentBounds(source);
        if (content == null) {
            return null;
        }
        int sourceWidth = source.getWidth();
        int sourceHeight = source.getHeight();
        // No crop when content already fills at least 96% of both sides, since cropping would
        // barely change the image.
        if (content.width() >= sourceWidth * 0.96f && content.height() >= sourceHeight * 0.96f) {
            return null;
        }
        // Also no crop when content is under half the width or 60% of the height, which would
        // discard too much.
        if (content.width() < sourceWidth * 0.50f || content.height() < sourceHeight * 0.60f) {
            return null;
        }
        // Padding keeps edge characters intact; a 1080×2400 source gives max(4, 1080/160 = 6) = 6
        // pixels.
        int padding = Math.max(4, Math.min(sourceWidth, sourceHeight) / 160);
        int left = clamp(content.left - padding, 0, sourceWidth - 1);
        int top = clamp(content.top - padding, 0, sourceHeight - 1);
        // Clamping to left + 1 and top + 1 guarantees a crop of at least one pixel in each
        // dimension.
        int right = clamp(content.right + padding, left + 1, sourceWidth);
        int bottom = clamp(content.bottom + padding, top + 1, sourceHeight);
        int cropWidth = right - left;
        int cropHeight = bottom - top;
        try {
            Bitmap cropped = Bitmap.createBitmap(source, left, top, cropWidth, cropHeight);
            Bitmap scaled = createScaledOcrBitmap(cropped);
            if (scaled != null) {
                // The intermediate crop is recycled only when an upscaled copy replaces it.
                cropped.recycle();
                return scaled;
            }
            return cropped;
        } catch (Exception exception) {
            return null;
        }
    }

    private Rect detectNonBlackContentBounds(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (width <= 1 || height <= 1) {
            return null;
        }
        // Samples a grid of about 160 columns by 220 rows; a 1080×2400 bitmap is read every 6
        // pixels across and every 10 down.
        int stepX = Math.max(1, width / 160);
        int stepY = Math.max(1, height / 220);
        int left = width;
        int top = height;
        int right = -1;
        int bottom = -1;
        for (int y = 0; y < height; y += stepY) {
            for (int x = 0; x < width; x += stepX) {
                int pixel = bitmap.getPixel(x, y);
                if (!isNearBlack(pixel)) {
                    left = Math.min(left, x);
                    top = Math.min(top, y);
                    right = Math.max(right, x);
                    bottom = Math.max(bottom, y);
                }
            }
        }
        // Every sampled pixel was near black, so no content box exists.
        if (right < left || bottom < top) {
            return null;
        }
        // The box is widened by one step because content may continue up to the next unsampled
        // pixel, then capped at the bitmap edge.
        return new Rect(left, top, Math.min(width, right + stepX), Math.min(height, bottom + stepY));
    }

    private int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    private Bitmap createScaledOcrBitmap(Bitmap source) {
        if (source == null || source.isRecycled()) {
            return null;
        }
        int maxSide = Math.max(source.getWidth(), source.getHeight());
        if (maxSide <= 0) {
            return null;
        }
        // Only upscales, capped at 1.45× and at a longest side of 3400; a 1080×2400 image gives
        // 3400/2400 ≈ 1.417 and becomes about 1530×3400, while a 3200-pixel side gives 1.0625,
        // which is below the 1.08 threshold and returns null.
        float scale = Math.min(1.45f, 3400f / maxSide);
        if (scale <= 1.08f) {
            return null;
        }
        int width = Math.max(1, Math.round(source.getWidth() * scale));
        int height = Math.max(1, Math.round(source.getHeight() * scale));
        try {
            return Bitmap.createScaledBitmap(source, width, height, true);
        } catch (Exception exception) {
            return null;
        }
    }

    /** Grayscale plus a mild contrast boost. */
    private Bitmap createEnhancedOcrBitmap(Bitmap source) {
        if (source == null || source.isRecycled()) {
            return null;
        }
        try {
            Bitmap output = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(output);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            ColorMatrix saturation = new ColorMatrix();
            saturation.setSaturation(0f);
            // Each channel becomes 1.18 × value − 14, clamped to 0–255: gray 128 maps to about
            // 137, and 12 to almost 0, darkening faint strokes.
            ColorMatrix contrast = new ColorMatrix(new float[] {
                    1.18f, 0f, 0f, 0f, -14f,
                    0f, 1.18f, 0f, 0f, -14f,
                    0f, 0f, 1.18f, 0f, -14f,
                    0f, 0f, 0f, 1f, 0f
            });
            // preConcat applies desaturation first, so the contrast acts on gray values.
            contrast.preConcat(saturation);
            paint.setColorFilter(new ColorMatrixColorFilter(contrast));
            canvas.drawBitmap(source, 0f, 0f, paint);
            return output;
        } catch (Exception exception) {
            return null;
        }
    }

    /**
     * Counts every line ML Kit returned, including blank ones, so this can exceed the size of
     * collectRawLines.
     */
    private int countRawOcrLines(Text result) {
        if (result == null) {
            return 0;
        }
        int lines = 0;
        for (Text.TextBlock block : result.getTextBlocks()) {
            lines += block.getLines().size();
        }
        return lines;
    }

    private List<OcrRecognizedLine> collectRawLines(Text result) {
        ArrayList<OcrRecognizedLine> lines = new ArrayList<>();
        if (result == null) {
            return lines;
        }
        for (Text.TextBlock block : result.getTextBlocks()) {
            for (Text.Line line : block.getLines()) {
                Rect box = line.getBoundingBox();
                String text = line.getText() == null ? "" : line.getText();
                // Lines without a bounding box or with only whitespace are dropped; confidence is
                // fixed at 1 because none is read from ML Kit here.
                if (box != null && text.trim().length() > 0) {
                    lines.add(new OcrRecognizedLine(text, box, 1f));
                }
            }
        }
        return lines;
    }

    @Override
    public String name() {
        return "mlkit_chinese";
    }

    @Override
    public void close() {
        // shutdownNow interrupts the OCR thread and drops queued work, so pending recognize tasks
        // may never complete.
        recognizer.close();
        ocrExecutor.shutdownNow();
    }

    private boolean isNearBlack(int color) {
        // Alpha is ignored, so transparent black pixels also count as border.
        int red = color >> 16 & 0xff;
        int green = color >> 8 & 0xff;
        int blue = color & 0xff;
        return red <= 18 && green <= 18 && blue <= 18;
    }

    /**
     * One image variant to recognize; bitmap is null for an original candidate built only from an
     * ML Kit image, and width and height are the variant's own size.
     */
    private static final class OcrCandidate {
        final String name;
        final InputImage image;
        final Bitmap bitmap;
        final int width;
        final int height;

        OcrCandidate(String name, InputImage image, Bitmap bitmap, int width, int height) {
            this.name = name;
            this.image = image;
            this.bitmap = bitmap;
            this.width = width;
            this.height = height;
        }
    }
}
