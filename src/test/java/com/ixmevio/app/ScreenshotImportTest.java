/*
 * Checks screenshot import end to end: a chat screen is painted onto a bitmap, saved as a PNG and
 * handed to MainActivity, either as the image picker's result or through ScreenCaptureService. The
 * recognised draft is then compared line by line, with its 对方：/我： speaker prefixes. Native
 * graphics mode makes the saved PNG hold the drawn text. The last two tests skip recognition and
 * feed ChatTextCleaner hand-built OCR boxes, to pin down how positions become speakers.
 */
package com.ixmevio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;

import com.google.mlkit.vision.text.Text;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenshotImportTest extends BackendTest {
    /**
     * Each row gives the speaker, "other" or "me", then the message; drawChat puts "me" rows on
     * the right.
     */
    private static final String[][] CHAT = {
            {"other", "周末一起去爬山吗"},
            {"me", "好啊几点出发"},
            {"other", "早上八点地铁站见"},
            {"me", "没问题我带水"},
    };

    /** A phone-sized chat screenshot: the other side's bubbles on the left, mine in green on the right. */
    static Bitmap drawChat(String[][] messages) {
        // Each bubble is the text width plus 60 (30 on each side) and 100 tall, and each row
        // starts 180 below the last, from 260. The other side's bubble starts at x 170 with its
        // avatar at 30. Mine ends at 910 with its avatar at 940, so a 300-wide reply spans 610 to
        // 910.
        Bitmap bitmap = Bitmap.createBitmap(1080, 2160, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.rgb(0xed, 0xed, 0xed));
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(48);
        paint.setColor(Color.BLACK);
        // A title line above the bubbles; the expected draft below leaves it out.
        canvas.drawText("小林", 492, 120, paint);
        int top = 260;
        for (String[] message : messages) {
            boolean mine = "me".equals(message[0]);
            int width = (int) paint.measureText(message[1]) + 60;
            int left = mine ? 1080 - 170 - width : 170;
            paint.setColor(mine ? Color.rgb(0x95, 0xec, 0x69) : Color.WHITE);
            canvas.drawRect(left, top, left + width, top + 100, paint);
            paint.setColor(Color.rgb(0x88, 0x99, 0xaa));
            int avatar = mine ? 1080 - 140 : 30;
            canvas.drawRect(avatar, top, avatar + 100, top + 100, paint);
            paint.setColor(Color.BLACK);
            canvas.drawText(message[1], left + 30, top + 67, paint);
            top += 180;
        }
        return bitmap;
    }

    /**
     * Written to the app's cache directory so a file URI can point at it; PNG ignores the quality
     * argument.
     */
    static File save(Bitmap bitmap, String name) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /**
     * Clicks import and checks that the started intent asks for content. It then answers that
     * intent as the picker would, with the image's URI as data.
     */
    static void pick(MainActivity activity, Uri image) {
        Ui.click(activity, "导入聊天截图");
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(image));
    }

    @Test
    public void aPickedChatScreenshotFillsTheDraftWithBothSidesLines() throws Exception {
        MainActivity activity = Ui.launchSynced();
        pick(activity, Uri.fromFile(save(drawChat(CHAT), "chat.png")));
        Ui.waitForText(activity, "已识别");
        assertEquals("对方：周末一起去爬山吗\n我：好啊几点出发\n对方：早上八点地铁站见\n我：没问题我带水", activity.ui.draftChat);
        // A picked image is tagged "screenshot"; a frame from the capture service is tagged
        // "screen".
        assertEquals("screenshot", activity.ui.pendingOcrSourceType);

        Ui.click(activity, "识别得不对？反馈给我们");
        Ui.waitFor(() -> ShadowToast.showedToast("已收到，谢谢反馈"));
    }

    @Test
    public void theCaptureServiceHandsItsFrameToMainActivityWhichReadsIt() throws Exception {
        MainActivity start = Ui.launchSynced();
        Ui.click(start, "识别当前屏幕");
        // The permission activity is only checked as started; the service below is created
        // directly rather than through it.
        assertEquals(CapturePermissionActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());

        ScreenCaptureService service = Robolectric.buildService(ScreenCaptureService.class).create().get();
        service.handFrame(drawChat(CHAT));
        Intent opened = shadowOf(service).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        // The frame reaches MainActivity as a file path extra, and that file must exist on disk.
        assertTrue(new File(opened.getStringExtra(MainActivity.EXTRA_CAPTURE_PATH)).isFile());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class, opened).setup().get();
        Ui.waitForText(activity, "已识别");
        assertEquals("screen", activity.ui.pendingOcrSourceType);
        assertTrue(activity.ui.draftChat, activity.ui.draftChat.startsWith("对方：周末一起去爬山吗\n我：好啊几点出发"));
    }

    @Test
    public void aBlankImageSaysNothingWasReadAndAnUnreadableOneSaysSo() throws Exception {
        MainActivity activity = Ui.launchSynced();
        Bitmap blank = Bitmap.createBitmap(1080, 2160, Bitmap.Config.ARGB_8888);
        blank.eraseColor(Color.WHITE);
        pick(activity, Uri.fromFile(save(blank, "blank.png")));
        Ui.waitForText(activity, "没有识别到聊天文字");
        // A blank page leaves the draft empty.
        assertEquals("", activity.ui.draftChat);

        // This file is never written, so reading the image fails and the message for the
        // image_read stage is shown.
        pick(activity, Uri.fromFile(new File(activity.getCacheDir(), "missing.png")));
        Ui.waitForText(activity, OcrImportFailure.fromStage("image_read").userMessage);
    }

    @Test
    public void aQqFriendAddedScreenKeepsItsSystemLineAsQqDoes() {
        // The title sits at the top and the system line spans the middle. The bubbles lie on the
        // left at x 180 or on the right from x 560 of the 1080-wide page. The system line must
        // survive cleaning, and the right-hand line must be attributed to me.
        String[][] lines = {
                {"小明", "480", "90", "600", "140"},
                {"我们已成为好友，现在可以开始聊天啦", "200", "300", "880", "340"},
                {"你好呀", "180", "450", "360", "500"},
                {"你好，很高兴认识你", "560", "600", "900", "650"},
                {"周末有空吗", "180", "750", "420", "800"},
        };
        CleanedChatResult cleaned = clean(lines);
        assertTrue(cleaned.text, cleaned.text.contains("现在可以开始聊天啦"));
        assertTrue(cleaned.text, cleaned.text.contains("我：你好，很高兴认识你"));
    }

    @Test
    public void aMisreadTitleIsCompletedAndACorrectOneIsLeftAlone() {
        String[][] lines = {
                {"我是董事长助", "180", "450", "480", "500"},
                {"我是董事长助理", "180", "600", "520", "650"},
        };
        // Both rows are on the left and both come out under the other side's prefix, with the
        // cut-off text replaced by the full one.
        assertEquals("对方：我是董事长助理\n对方：我是董事长助理", clean(lines).text);
    }

    /** Each row is one OCR line: its text, then its box's left, top, right and bottom. */
    static CleanedChatResult clean(String[][] lines) {
        // Each row becomes one TextBlock holding a single Line with the same text and box. The
        // full text joins the rows with newlines, ending in one, and the page size passed is
        // drawChat's 1080 by 2160.
        List<Text.TextBlock> blocks = new ArrayList<>();
        StringBuilder all = new StringBuilder();
        for (String[] line : lines) {
            Rect box = new Rect(Integer.parseInt(line[1]), Integer.parseInt(line[2]), Integer.parseInt(line[3]), Integer.parseInt(line[4]));
            List<Text.Line> blockLines = new ArrayList<>();
            blockLines.add(new Text.Line(line[0], box));
            blocks.add(new Text.TextBlock(line[0], box, blockLines));
            all.append(line[0]).append('\n');
        }
        return new ChatTextCleaner().clean(new Text(all.toString(), blocks), 1080, 2160);
    }
}
