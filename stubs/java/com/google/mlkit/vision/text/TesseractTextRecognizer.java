// Stand-in for ML Kit's on-device text recognizer: the real library is not served here. Writes the
// image to a temporary PNG, runs Debian's tesseract on it and reads its TSV output into a Text.
package com.google.mlkit.vision.text;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

final class TesseractTextRecognizer implements TextRecognizer {
    private static final long TIMEOUT_SECONDS = 120;
    /** Words with no letter or digit below this confidence are edges of icons and avatars. */
    private static final float SYMBOL_MIN_CONFIDENCE = 60f;
    /** Images darker than this mean brightness (0 to 255) are inverted before recognition. */
    private static final int DARK_MEAN_BRIGHTNESS = 100;

    private final String languages;
    private final ExecutorService executor;
    private volatile boolean closed;

    TesseractTextRecognizer(String languages) {
        this.languages = languages;
        executor = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, "tesseract-ocr");
            thread.setDaemon(true);
            return thread;
        });
    }

    @Override
    public Task<Text> process(InputImage image) {
        if (closed) {
            return Tasks.forException(new IllegalStateException("TextRecognizer is closed"));
        }
        if (image == null) {
            return Tasks.forException(new NullPointerException("image"));
        }
        return Tasks.call(executor, () -> recognize(image));
    }

    /** Work already queued still finishes; later calls to process fail. */
    @Override
    public void close() {
        closed = true;
        executor.shutdown();
    }

    private Text recognize(InputImage image) throws Exception {
        Bitmap bitmap = image.getBitmapInternal();
        if (bitmap.isRecycled()) {
            throw new IllegalStateException("The image's bitmap is recycled");
        }
        Bitmap prepared = bitmap;
        if (image.getRotationDegrees() != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(image.getRotationDegrees());
            prepared = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        Bitmap lightened = lightenIfDark(prepared);
        if (lightened != prepared && prepared != bitmap) {
            prepared.recycle();
        }
        prepared = lightened;
        File png = File.createTempFile("ocr-", ".png");
        try {
            try (OutputStream out = new FileOutputStream(png)) {
                if (!prepared.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                    throw new IOException("Could not write the image as PNG");
                }
            }
            return parseTsv(runTesseract(png));
        } finally {
            png.delete();
            if (prepared != bitmap) {
                prepared.recycle();
            }
        }
    }

    /**
     * Tesseract misreads light text on dark backgrounds (dark mode), so an image whose mean
     * brightness is low is handed over inverted; the caller's bitmap is never changed.
     */
    private static Bitmap lightenIfDark(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        long sum = 0;
        for (int pixel : pixels) {
            sum += ((pixel >> 16 & 0xff) * 299 + (pixel >> 8 & 0xff) * 587 + (pixel & 0xff) * 114) / 1000;
        }
        if (pixels.length == 0 || sum / pixels.length >= DARK_MEAN_BRIGHTNESS) {
            return bitmap;
        }
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = 0xff000000 | (~pixels[i] & 0xffffff);
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * Page segmentation 3 (automatic layout) keeps bubbles on the left and right of a chat apart;
     * Sauvola thresholding (method 2) keeps dark text on coloured bubbles, which the default
     * global threshold turns black. One OpenMP thread is several times faster on small machines.
     */
    private String runTesseract(File png) throws IOException, InterruptedException {
        File out = File.createTempFile("ocr-", ".tsv");
        File err = File.createTempFile("ocr-", ".err");
        Process process = null;
        try {
            ProcessBuilder builder = new ProcessBuilder(
                    "tesseract", png.getPath(), "stdout",
                    "-l", languages, "--psm", "3", "-c", "thresholding_method=2", "tsv");
            builder.environment().put("OMP_THREAD_LIMIT", "1");
            builder.redirectOutput(out);
            builder.redirectError(err);
            try {
                process = builder.start();
            } catch (IOException e) {
                throw new IOException("tesseract could not be started; is Debian's tesseract-ocr"
                        + " (with tesseract-ocr-chi-sim) installed? " + e.getMessage(), e);
            }
            if (!process.waitFor(TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                throw new IOException("tesseract did not finish within " + TIMEOUT_SECONDS + " s");
            }
            if (process.exitValue() != 0) {
                String message = new String(Files.readAllBytes(err.toPath()), StandardCharsets.UTF_8).trim();
                throw new IOException("tesseract failed with exit code " + process.exitValue() + ": " + message);
            }
            return new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
        } finally {
            if (process != null && process.isAlive()) {
                process.destroyForcibly();
            }
            out.delete();
            err.delete();
        }
    }

    /**
     * Reads tesseract's TSV: level 2 rows start a block, level 4 rows a line and level 5 rows are
     * words with their box, confidence and text. A tesseract block often holds several chat
     * bubbles, so it is split where the gap to the next line is wider than most of a line height.
     * Boxes are the union of the kept words' boxes.
     */
    static Text parseTsv(String tsv) {
        List<Text.TextBlock> blocks = new ArrayList<>();
        List<LineBuilder> blockLines = new ArrayList<>();
        LineBuilder line = null;
        for (String row : tsv.split("\r?\n")) {
            String[] fields = row.split("\t", 12);
            if (fields.length < 12 || !fields[0].matches("\\d+")) {
                continue;
            }
            int level = Integer.parseInt(fields[0]);
            if (level == 2) {
                addBlocks(blockLines, blocks);
                blockLines.clear();
                line = null;
            } else if (level == 4) {
                line = new LineBuilder();
                blockLines.add(line);
            } else if (level == 5 && line != null) {
                String word = fields[11].trim();
                float confidence = parseFloat(fields[10]);
                if (word.isEmpty() || (!hasLetterOrDigit(word) && confidence < SYMBOL_MIN_CONFIDENCE)) {
                    continue;
                }
                int left = Integer.parseInt(fields[6]);
                int top = Integer.parseInt(fields[7]);
                line.add(word, new Rect(left, top,
                        left + Integer.parseInt(fields[8]), top + Integer.parseInt(fields[9])));
            }
        }
        addBlocks(blockLines, blocks);

        StringBuilder text = new StringBuilder();
        for (Text.TextBlock block : blocks) {
            if (text.length() > 0) {
                text.append('\n');
            }
            text.append(block.getText());
        }
        return new Text(text.toString(), blocks);
    }

    private static void addBlocks(List<LineBuilder> lines, List<Text.TextBlock> blocks) {
        List<Text.Line> group = new ArrayList<>();
        Rect previous = null;
        for (LineBuilder builder : lines) {
            if (builder.box == null) {
                continue;
            }
            if (previous != null) {
                int gap = builder.box.top - previous.bottom;
                if (gap > 0.75f * Math.min(previous.height(), builder.box.height())) {
                    blocks.add(toBlock(group));
                    group = new ArrayList<>();
                }
            }
            group.add(new Text.Line(builder.text.toString(), new Rect(builder.box)));
            previous = builder.box;
        }
        if (!group.isEmpty()) {
            blocks.add(toBlock(group));
        }
    }

    private static Text.TextBlock toBlock(List<Text.Line> lines) {
        StringBuilder text = new StringBuilder();
        Rect box = null;
        for (Text.Line line : lines) {
            if (box == null) {
                box = new Rect(line.getBoundingBox());
                text.append(line.getText());
            } else {
                box.union(line.getBoundingBox());
                text.append('\n').append(line.getText());
            }
        }
        return new Text.TextBlock(text.toString(), box, lines);
    }

    private static float parseFloat(String value) {
        try {
            return Float.parseFloat(value.trim());
        } catch (NumberFormatException e) {
            return -1f;
        }
    }

    private static boolean hasLetterOrDigit(String word) {
        return word.codePoints().anyMatch(Character::isLetterOrDigit);
    }

    /**
     * Tesseract puts a space between every two Chinese characters. Chinese text is joined without
     * one, as is punctuation next to Chinese; Latin words and numbers keep their spaces.
     */
    private static boolean needsSpace(String before, String after) {
        int last = before.codePointBefore(before.length());
        int first = after.codePointAt(0);
        boolean cjkBefore = isCjk(last);
        boolean cjkAfter = isCjk(first);
        if (cjkBefore && cjkAfter) {
            return false;
        }
        if (cjkBefore) {
            return Character.isLetterOrDigit(first);
        }
        if (cjkAfter) {
            return Character.isLetterOrDigit(last);
        }
        return true;
    }

    private static boolean isCjk(int codePoint) {
        Character.UnicodeScript script = Character.UnicodeScript.of(codePoint);
        if (script == Character.UnicodeScript.HAN
                || script == Character.UnicodeScript.HIRAGANA
                || script == Character.UnicodeScript.KATAKANA
                || script == Character.UnicodeScript.HANGUL) {
            return true;
        }
        Character.UnicodeBlock block = Character.UnicodeBlock.of(codePoint);
        return block == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION
                || block == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS;
    }

    private static final class LineBuilder {
        final StringBuilder text = new StringBuilder();
        Rect box;
        private String lastWord;

        void add(String word, Rect wordBox) {
            if (lastWord != null && needsSpace(lastWord, word)) {
                text.append(' ');
            }
            text.append(word);
            lastWord = word;
            if (box == null) {
                box = wordBox;
            } else {
                box.union(wordBox);
            }
        }
    }
}
