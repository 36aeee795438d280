/*
 * Filters OCR lines from a chat screenshot and reassembles them into speaker-labelled transcript
 * text. The should…LooseRecall checks compare the raw OCR line count with an already formatted
 * output to decide whether a looser pass is worth running. The loose passes keep lines that pass
 * position and noise tests, prefix each with a me, other or context label, and join them with
 * newlines. For the WECHAT constant the result is then repaired by repairSplitSameSpeakerLines,
 * which rejoins wrapped same-speaker lines and drops keyboard-key clusters.
 * hasMissingImportantRecallLine reports whether lines with listed keywords or long digit runs were
 * lost from an output.
 */
package com.ixmevio.app;

import android.graphics.Bitmap;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

final class ChatTextCleaner {
    private enum Platform {
        WECHAT,
        QQ,
        SOUL,
        TANTAN,
        MOMO,
        DOUYIN,
        XIAOHONGSHU,
        DINGTALK,
        FEISHU,
        WECOM,
        UNKNOWN
    }

    /**
     * One OCR line: its text and box, plus the box, line count and text of the block it came from.
     * blockBox is copied so later edits to the caller's Rect don't reach it, and a null blockText
     * becomes empty; box is stored as given.
     */
    private static final class LineItem {
        final String text;
        final Rect box;
        final Rect blockBox;
        final int blockLineCount;
        final String blockText;

        LineItem(String text, Rect box, Rect blockBox, int blockLineCount, String blockText) {
            this.text = text;
            this.box = box;
            this.blockBox = blockBox == null ? null : new Rect(blockBox);
            this.blockLineCount = blockLineCount;
            this.blockText = blockText == null ? "" : blockText;
        }
    }

    /**
     * Mutable message built from consecutive lines; box grows to cover every appended line, while
     * lastBox holds only the most recent one. Both are copied in the constructor so union() never
     * changes the caller's Rect.
     */
    private static final class MessageItem {
        String side;
        String text;
        Rect box;
        Rect lastBox;

        MessageItem(String side, String text, Rect box) {
            this.side = side;
            this.text = text;
            this.box = new Rect(box);
            this.lastBox = new Rect(box);
        }

        void append(String line, Rect nextBox) {
            // A line starting with punctuation is glued on directly, any other gets a separating
            // space, e.g. "ok" + ", see you" gives "ok, see you", but "ok" + "see you" gives "ok
            // see you".
            if (line.matches("[，。！？,.!?].*")) {
                text = text + line;
            } else {
                text = text + " " + line;
            }
            box.union(nextBox);
            lastBox = new Rect(nextBox);
        }
    }

    /**
     * Only strings of two or more characters made entirely of the listed punctuation and bracket
     * marks count; a single "?" returns false.
     */
    private boolean isPunctuationOnlyOcrNoise(String text) {
        return text != null && text.length() > 1
            && text.matches("[?？!！.。,，…·•:：;；~～|｜/\\\\()（）\\[\\]【】{}<>《》_\\-+=＋]+");
    }

    /**
     * Lengths outside 8 to 32 are rejected first; a match then needs both a leading L (optionally
     * followed by a dot-like mark and one Han character) and one of the listed mixed-case tokens
     * or bar/bracket characters anywhere.
     */
    private boolean isLeadingOcrGibberishNoise(String text) {
        if (text == null || text.length() < 8 || text.length() > 32) {
            return false;
        }
        boolean hasLeadingMark = text.matches("(?i)^L[\\.。·]?[子\\p{IsHan}]?.*");
        boolean hasMixedOcrToken = text.matches("(?i).*(CAEE|ChE|IUUI|JX).*")
            || text.matches(".*[|｜』」].*");
        return hasLeadingMark && hasMixedOcrToken;
    }

    /**
     * Decides whether the formatted output kept too little of the OCR lines. Example: with 20
     * lines and 3 output lines the ratio gate is skipped (3 is not above 4), so at least max(5, 5)
     * = 5 lines must pass; with 6 output lines, 24 >= 20 returns false at once.
     */
    private boolean shouldUseWechatLooseRecall(List<LineItem> lines, String formattedOutput) {
        int outputLines = countNonEmptyLines(formattedOutput);
        if (lines.size() < 10) {
            return false;
        }
        if (outputLines > 4 && outputLines * 4 >= lines.size()) {
            return false;
        }
        int recallable = 0;
        for (LineItem item : lines) {
            // Screen size 0 skips the height-ratio checks inside, so this count is judged without
            // position bands.
            if (isWechatLooseRecallLine(item, 0, 0)) {
                recallable++;
            }
        }
        return recallable >= Math.max(5, outputLines + 2);
    }

    /**
     * Same idea with stricter thresholds: at least 12 lines, output counted as sufficient when
     * above 2 lines and five times it reaches the line count, then max(3, output + 1) lines must
     * pass the UNKNOWN-platform test. Example: 15 lines and 2 output lines need 3 recallable
     * lines.
     */
    private boolean shouldUsePlatformLooseRecall(List<LineItem> lines, String formattedOutput) {
        int outputLines = countNonEmptyLines(formattedOutput);
        if (lines.size() < 12) {
            return false;
        }
        if (outputLines > 2 && outputLines * 5 >= lines.size()) {
            return false;
        }
        int recallable = 0;
        for (LineItem item : lines) {
            if (isLoosePlatformRecallLine(item, Platform.UNKNOWN, 0, 0)) {
                recallable++;
            }
        }
        return recallable >= Math.max(3, outputLines + 1);
    }

    private String looseWechatRecallText(List<LineItem> lines, int screenWidth, int screenHeight,
                                         Bitmap screenBitmap) {
        List<LineItem> filtered = new ArrayList<>();
        for (LineItem item : lines) {
            String compact = normalizeLine(item.text).replaceAll("\\s+", "");
            // Preview noise is removed before the important-line check, so even a line with key
            // terms is dropped when it is recognised as part of such a preview.
            if (isWechatCommercePreviewNoise(item, screenWidth, screenHeight, screenBitmap)
                || isWechatEmbeddedPreviewText(item, screenWidth, screenHeight, screenBitmap)) {
                continue;
            }
            if (isWechatLooseRecallLine(item, screenWidth, screenHeight, screenBitmap)
                || isImportantRecallLine(item, compact, screenHeight)) {
                filtered.add(item);
            }
        }
        if (filtered.isEmpty()) {
            return "";
        }
        // Merging runs on the surviving lines only; each merged message is then normalized and
        // screened for noise again as a whole.
        List<MessageItem> messages = mergeMessages(filtered, Platform.WECHAT, screenWidth, screenHeight, screenBitmap);
        StringBuilder builder = new StringBuilder();
        for (MessageItem message : messages) {
            String clean = normalizeMediaMessage(normalizeMessageText(message.text, Platform.WECHAT));
            if (clean.length() == 0 || isMessageNoise(clean, Platform.WECHAT)) {
                continue;
            }
            if (builder.length() > 0) {
                builder.append('\n');
            }
            // A known side gets the me or other prefix; an unknown side gets the context prefix
            // only when isWechatContextOnlyMessage accepts the text, otherwise the text is written
            // without any prefix.
            if ("me".equals(message.side)) {
                builder.append("我：");
            } else if ("other".equals(message.side)) {
                builder.append("对方：");
            } else if (isWechatContextOnlyMessage(clean)) {
                builder.append("上下文：");
            }
            builder.append(clean);
        }
        return builder.toString().trim();
    }

    /**
     * Unlike the merging pass, each accepted OCR line becomes its own output line, and only the
     * result for the WECHAT constant is repaired afterwards.
     */
    private String loosePlatformRecallText(List<LineItem> lines, Platform platform,
                                           int screenWidth, int screenHeight) {
        StringBuilder builder = new StringBuilder();
        for (LineItem item : lines) {
            String compact = normalizeLine(item.text).replaceAll("\\s+", "");
            if (!isLoosePlatformRecallLine(item, platform, screenWidth, screenHeight)
                && !isImportantRecallLine(item, compact, screenHeight)) {
                continue;
            }
            String clean = normalizeMediaMessage(normalizeMessageText(item.text, platform));
            if (clean.length() == 0) {
                continue;
            }
            if (builder.length() > 0) {
                builder.append('\n');
            }
            // Side is classified per line with a null bitmap.
            String side = classifySide(item, platform, screenWidth, screenHeight, null);
            // Bare greetings (hi, hello or hey in any case) are labelled as context whatever their
            // side.
            if (clean.replaceAll("\\s+", "").matches("(?i)^(hi|hello|hey)$")) {
                builder.append("上下文：").append(clean);
            } else if ("me".equals(side)) {
                builder.append("我：").append(clean);
            } else if ("other".equals(side)) {
                builder.append("对方：").append(clean);
            } else {
                builder.append("上下文：").append(clean);
            }
        }
        String result = builder.toString().trim();
        if (platform == Platform.WECHAT) {
            result = repairSplitSameSpeakerLines(result);
        }
        return result;
    }

    /**
     * Rejections run first: empty or overlay text, top and bottom bands, quick-reply and UI noise
     * outside WECHAT, separators and listed phrases. Acceptance then comes from allowed short
     * chat, the listed phrase, a Han line of 3 to 30 characters with a known side (non-WECHAT
     * only), or finally a Han sentence of at most 50 characters.
     */
    private boolean isLoosePlatformRecallLine(LineItem item, Platform platform,
                                              int screenWidth, int screenHeight) {
        String compact = normalizeLine(item.text).replaceAll("\\s+", "");
        if (compact.length() == 0
            || isSystemOrOverlayText(compact)
            || isNonWechatTopHeaderNickname(item, platform, screenWidth, screenHeight)) {
            return false;
        }
        if (screenHeight > 0) {
            float topRatio = item.box.top / (float) screenHeight;
            float bottomRatio = item.box.bottom / (float) screenHeight;
            // Example on a 2000-pixel screen: a box with top 200 (ratio 0.10) or bottom 1840
            // (ratio 0.92) lies outside the 0.12 to 0.91 band and is rejected.
            if (topRatio < 0.12f || bottomRatio > 0.91f) {
                return false;
            }
            // The bottom quick-control test applies only when the box ends below 82% of the screen
            // height.
            if (platform != Platform.WECHAT
                && (isPlatformQuickReplyNoise(compact) || (bottomRatio > 0.82f
                && isLooseRecallBottomQuickControl(item, compact, screenWidth)))) {
                return false;
            }
        }
        if (platform != Platform.WECHAT && isLoosePlatformUiNoise(item, platform, screenWidth, screenHeight)) {
            return false;
        }
        if (isDateOrTimeSeparator(compact)
            || isHardBottomControlText(compact)
            || isGiftOrQuickActionOcrNoise(compact)
            || (platform != Platform.WECHAT && isPlatformQuickReplyNoise(compact))
            || compact.matches(".*(关系花园|测测社交性格|热度升至|立即测试|去查看|她的照片|刚刚看过的照片|夸夸她的照片|引用聊聊|输入新消息).*")) {
            return false;
        }
        // Strong standalone noise is still kept when it also qualifies as allowed short chat.
        if (isStrongStandalonePlatformNoise(compact, platform) && !isAllowedShortChat(compact)) {
            return false;
        }
        if (isAllowedShortChat(compact)
            || compact.contains("在干嘛")
            || (platform != Platform.WECHAT && containsHan(compact) && compact.length() >= 3 && compact.length() <= 30
            && !"unknown".equals(classifySide(item, platform, screenWidth, screenHeight, null)))) {
            return true;
        }
        return containsHan(compact) && looksLikeSentence(compact) && compact.length() <= 50;
    }

    /**
     * Zero width returns false before any ratio is taken. Centered means the box center lies
     * within 34% of the width from the middle; on 1080 pixels that is roughly 173 to 907. Narrow
     * boxes must match a bar, quick-reply, action or greeting test, while any centered box matches
     * on quick-reply noise or the listed phrases.
     */
    private boolean isLooseRecallBottomQuickControl(LineItem item, String compact, int screenWidth) {
        if (screenWidth <= 0) {
            return false;
        }
        boolean centered = Math.abs(item.box.centerX() - screenWidth / 2f) < screenWidth * 0.34f;
        boolean narrow = item.box.width() < screenWidth * 0.34f;
        if (centered && narrow
            && (isBottomBarText(compact)
            || isQuickReplyText(compact)
            || isBottomQuickActionText(compact)
            || isBottomQuickGreetingText(compact))) {
            return true;
        }
        return centered && (isPlatformQuickReplyNoise(compact)
            || compact.matches(".*(在干嘛呢|在千嘛呢|酱酱|醬醬).*"));
    }

    /**
     * Delegates with a null bitmap.
     */
    private boolean isWechatLooseRecallLine(LineItem item, int screenWidth, int screenHeight) {
        return isWechatLooseRecallLine(item, screenWidth, screenHeight, null);
    }

    /**
     * Rejects tiny mixed bottom artifacts, the top 4.5% of the screen and near-bottom lines
     * without Han or numeric content, then a long list of header, keyboard, preview and UI tests;
     * what remains is accepted for Han text, numeric chat, a voice duration or sentence-like text.
     */
    private boolean isWechatLooseRecallLine(LineItem item, int screenWidth, int screenHeight,
                                            Bitmap screenBitmap) {
        String compact = normalizeLine(item.text).replaceAll("\\s+", "");
        if (compact.length() == 0) {
            return false;
        }
        if (isShortMixedBottomControlArtifact(item, compact, screenWidth, screenHeight)) {
            return false;
        }
        if (screenHeight > 0) {
            float topRatio = item.box.top / (float) screenHeight;
            float bottomRatio = item.box.bottom / (float) screenHeight;
            if (topRatio < 0.045f) {
                return false;
            }
            if (bottomRatio > 0.93f && !containsHan(compact) && !isWechatNumericChat(compact)) {
                return false;
            }
        }
        String side = classifyWechatSide(item, screenWidth, screenHeight, screenBitmap);
        if (!"unknown".equals(side) && !containsHan(compact) && !isWechatNumericChat(compact)) {
            isWechatVoiceDurationText(compact);
        }
        if (isDateOrTimeSeparator(compact)
            || isWechatKeyboardPanelNoise(item, compact, screenWidth, screenHeight)
            || isWechatHeaderText(item, screenWidth, screenHeight)
            || isWechatAvatarOrThumbnailTinyText(item, screenWidth)
            || isWechatMediaWatermarkText(compact)
            || isWechatCommercePreviewNoise(item, screenWidth, screenHeight, screenBitmap)
            || isWechatEmbeddedPreviewText(item, screenWidth, screenHeight, screenBitmap)
            || isStandaloneWechatQuotedReplyLine(item, screenWidth, screenHeight, screenBitmap)
            || isHardBottomControlText(compact)
            || isGiftOrQuickActionOcrNoise(compact)
            || isWechatLooseRecallUiNoise(compact)) {
            return false;
        }
        // Lines made only of the listed symbols and bullets are dropped even though they passed
        // every noise test above.
        if (compact.matches("[+＋…·•●○◯□■\\-_=|｜:：]+")) {
            return false;
        }
        return containsHan(compact)
            || isWechatNumericChat(compact)
            || isWechatVoiceDurationText(compact)
            || looksLikeSentence(compact);
    }

    /**
     * Null or blank gives 0; splitting on runs of newlines and skipping whitespace-only pieces
     * makes "a\n\n \nb" count 2.
     */
    private int countNonEmptyLines(String text) {
        if (text == null || text.trim().length() == 0) {
            return 0;
        }
        int count = 0;
        for (String line : text.split("\\n+")) {
            if (line.trim().length() > 0) {
                count++;
            }
        }
        return count;
    }

    /**
     * Three passes: drop unlabelled keyboard lines while joining wrapped same-speaker lines,
     * remove keyboard clusters, then strip trailing keyboard keys from each line before the final
     * fragment normalization.
     */
    private String repairSplitSameSpeakerLines(String text) {
        if (text == null || text.trim().length() == 0) {
            return "";
        }
        String[] rawLines = text.trim().split("\\n+");
        List<String> merged = new ArrayList<>();
        for (String raw : rawLines) {
            String line = raw == null ? "" : raw.trim();
            if (line.length() == 0) {
                continue;
            }
            // Keyboard-like lines that carry a speaker prefix are left for the cluster pass, which
            // removes them only in runs.
            if (outputSpeaker(line).length() == 0 && isOutputKeyboardNoiseLine(line)) {
                continue;
            }
            // Each line is compared with the last merged line, so a chain of several fragments
            // folds into one line.
            if (!merged.isEmpty() && shouldJoinOutputLines(merged.get(merged.size() - 1), line)) {
                int last = merged.size() - 1;
                merged.set(last, joinOutputLines(merged.get(last), line));
            } else {
                merged.add(line);
            }
        }
        List<String> calibrated = dropOutputKeyboardNoiseClusters(merged);
        StringBuilder builder = new StringBuilder();
        for (String line : calibrated) {
            String withoutKeyboard = stripOutputKeyboardSuffix(line);
            if (withoutKeyboard.length() == 0) {
                continue;
            }
            if (builder.length() > 0) {
                builder.append('\n');
            }
            builder.append(withoutKeyboard);
        }
        return normalizeJoinedWechatFragments(builder.toString());
    }

    /**
     * Bodies under 8 characters are returned unchanged. At most one trailing language-switch mark
     * and one space-separated key label are removed, e.g. "see you tomorrow ABC" becomes "see you
     * tomorrow", and the speaker prefix is rebuilt with a full-width colon.
     */
    private String stripOutputKeyboardSuffix(String line) {
        String speaker = outputSpeaker(line);
        String body = stripLeadingSpeaker(line == null ? "" : line.trim());
        if (body.length() < 8) {
            return line == null ? "" : line;
        }
        String cleaned = body
            .replaceFirst("(?i)\\s*(中\\s*)?C英$", "")
            .replaceFirst("(?i)\\s+(ABC|DEF|GHI|JKL|MNO|PQRS|TUV|WXYZ|123|@#)$", "")
            .trim();
        if (cleaned.equals(body)) {
            return line;
        }
        if (cleaned.length() == 0) {
            return "";
        }
        if (speaker.length() == 0) {
            return cleaned;
        }
        return speaker + "：" + cleaned;
    }

    /**
     * Null or single-line input is returned as the same list. Runs of consecutive keyboard-noise
     * lines are removed when three or more long, or when a shorter run is a numeric cluster;
     * single lines stay. Example: "123" then "5" is removed as a numeric cluster.
     */
    private List<String> dropOutputKeyboardNoiseClusters(List<String> lines) {
        if (lines == null || lines.size() < 2) {
            return lines;
        }
        boolean[] remove = new boolean[lines.size()];
        int index = 0;
        while (index < lines.size()) {
            if (!isOutputKeyboardNoiseLine(lines.get(index))) {
                index++;
                continue;
            }
            int end = index + 1;
            while (end < lines.size() && isOutputKeyboardNoiseLine(lines.get(end))) {
                end++;
            }
            if (end - index >= 3 || isShortNumericKeyboardOutputCluster(lines, index, end)) {
                for (int i = index; i < end; i++) {
                    remove[i] = true;
                }
            }
            index = end;
        }
        List<String> cleaned = new ArrayList<>();
        for (int i = 0; i < lines.size(); i++) {
            if (!remove[i]) {
                cleaned.add(lines.get(i));
            }
        }
        return cleaned;
    }

    /**
     * Every line of the run must be question marks, a language switch or a number of up to three
     * digits; the literal 123 counts as both number and switch. Since the run has at least two
     * lines here, any run containing a switch returns true.
     */
    private boolean isShortNumericKeyboardOutputCluster(List<String> lines, int start, int end) {
        if (end - start < 2) {
            return false;
        }
        boolean hasSwitch = false;
        boolean hasNumber = false;
        for (int i = start; i < end; i++) {
            String compact = stripLeadingSpeaker(lines.get(i) == null ? "" : lines.get(i))
                .replaceAll("\\s+", "");
            if (compact.matches("[?？]+")) {
                continue;
            }
            if (isKeyboardLanguageSwitchOutput(compact)) {
                hasSwitch = true;
                continue;
            }
            if (compact.matches("[?？]?[0-9]{1,3}")) {
                hasNumber = true;
                if ("123".equals(compact)) {
                    hasSwitch = true;
                }
                continue;
            }
            return false;
        }
        return hasSwitch && (hasNumber || end - start >= 2);
    }

    /**
     * After removing speaker and whitespace, empty text or text over 6 characters is never
     * keyboard noise.
     */
    private boolean isOutputKeyboardNoiseLine(String line) {
        String compact = stripLeadingSpeaker(line == null ? "" : line).replaceAll("\\s+", "");
        if (compact.length() == 0 || compact.length() > 6) {
            return false;
        }
        return compact.matches("(?i)(ABC|DEF|GHI|JKL|MNO|PQRS|TUV|WXYZ|123|@#|a[:：]|C英)")
            || isKeyboardLanguageSwitchOutput(compact)
            || compact.matches("[◎+＋,，.。!！?？:：]+")
            || compact.matches("[?？]?[0-9]{1,3}");
    }

    private boolean isKeyboardLanguageSwitchOutput(String compact) {
        return compact.matches("(?i)(中|英|中英|C英|中/英|中\\\\英)");
    }

    /**
     * Joins only lines with the same non-empty speaker and non-empty bodies, where the right is
     * not keyboard noise, the left has no sentence-ending mark, neither is a short allowed reply,
     * the left ends in a listed character or comma and the right starts with a Han character,
     * digit or Latin letter.
     */
    private boolean shouldJoinOutputLines(String left, String right) {
        String leftSpeaker = outputSpeaker(left);
        String rightSpeaker = outputSpeaker(right);
        if (leftSpeaker.length() == 0 || !leftSpeaker.equals(rightSpeaker)) {
            return false;
        }
        String a = stripLeadingSpeaker(left);
        String b = stripLeadingSpeaker(right);
        if (a.length() == 0 || b.length() == 0) {
            return false;
        }
        if (isOutputKeyboardNoiseLine(right)) {
            return false;
        }
        if (a.matches(".*[。！？!?~～]$")) {
            return false;
        }
        if (b.length() <= 2 && isAllowedShortChat(b)) {
            return false;
        }
        if (a.length() <= 3 && isAllowedShortChat(a)) {
            return false;
        }
        return a.matches(".*[证社派出办居警区小和在有到走，,]$")
            && b.matches("^[\\p{IsHan}0-9A-Za-z].*");
    }

    /**
     * Catches visual badges and any line containing one of the listed UI phrases or a digit count
     * before the listed new-message text.
     */
    private boolean isWechatLooseRecallUiNoise(String compact) {
        return isWechatVisualBadgeNoise(compact)
            || compact.matches(".*(\\d+条新消息|元宝总结|发送|输入消息|请输入消息|请输人消息|按住说话|语音输入|自助工具|帮助与反馈|帮助反馈|朋友验证|通过了你的朋友验证|以下为新消息|开启了第一句对话|小幸运已熄|消息推送设置).*");
    }

    /**
     * Up to 6 characters: an optional opening bracket, one of two listed Han characters and one or
     * two digits, or a required opening bracket with one or two digits, each with an optional
     * closing mark.
     */
    private boolean isWechatVisualBadgeNoise(String text) {
        String compact = text == null ? "" : text.replaceAll("\\s+", "");
        if (compact.length() == 0 || compact.length() > 6) {
            return false;
        }
        return compact.matches("[\\(（\\[【{]?[小少][0-9一二三四五六七八九]{1,2}[\"'”’\\)）\\]】}]?")
            || compact.matches("[\\(（\\[【{][0-9一二三四五六七八九]{1,2}[\"'”’\\)）\\]】}]?");
    }

    /**
     * Returns true at the first full-text line that, with its speaker stripped and compacted,
     * matches the important patterns yet is not a substring of the compacted output; both sides go
     * through compactForCompare so spacing and prefixes don't cause misses.
     */
    private boolean hasMissingImportantRecallLine(String outputContent, String ocrFullText) {
        if (ocrFullText == null || ocrFullText.length() == 0) {
            return false;
        }
        String output = compactForCompare(outputContent);
        for (String raw : ocrFullText.split("\\n+")) {
            String line = raw == null ? "" : raw.trim();
            String compact = compactForCompare(stripLeadingSpeaker(line));
            if (compact.length() == 0 || !isImportantRecallText(compact)) {
                continue;
            }
            if (!output.contains(compact)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Any run of six or more digits also counts, e.g. a line containing 138001 matches.
     */
    private boolean isImportantRecallText(String compact) {
        return compact.matches(".*(验证码|电话|手机号|居住证|证明|地址|定位|身份证|银行卡|订单号|取件码|门牌|楼栋|单元|房号).*")
            || compact.matches(".*\\d{6,}.*");
    }

    /**
     * Normalizes first, then removes one leading speaker label with an ASCII or full-width colon,
     * then all whitespace.
     */
    private String compactForCompare(String text) {
        return normalizeMessageText(text == null ? "" : text)
            .replaceAll("^(我|对方|上下文)[:：]", "")
            .replaceAll("\\s+", "");
    }

}
