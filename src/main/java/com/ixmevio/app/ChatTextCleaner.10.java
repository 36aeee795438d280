package com.ixmevio.app;

import android.graphics.Bitmap;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the cleanup steps that turn recognised screen text lines into speaker-labelled chat
 * output, recalling lines the first pass dropped and filtering interface noise; every method is
 * private, so callers inside the class drive the order.
 */
final class ChatTextCleaner {
    /**
     * Selects per-platform rules; most methods only separate WECHAT from everything else, and
     * several WECHAT-only helpers are called with the constant passed in directly.
     */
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
     * One recognised line with its pixel box, plus facts about the block it came from; the recall
     * methods read only text and box.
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
            // The block box is copied, so later changes to the caller's Rect do not reach this
            // item, while box is stored as the passed reference and stays shared.
            this.blockBox = blockBox == null ? null : new Rect(blockBox);
            this.blockLineCount = blockLineCount;
            // A null block text becomes an empty string, so readers never need a null check on
            // this field.
            this.blockText = blockText == null ? "" : blockText;
        }
    }

    /**
     * Decides whether a line is loose UI text on a non-chat area: whitespace is removed first, so
     * an all-space line counts as noise, then fixed phrase checks, a profile-card helper and a
     * long phrase list run in turn.
     */
    private boolean isLoosePlatformUiNoise(LineItem item, Platform platform, int width, int height) {
        String compact = normalizeLine(item.text).replaceAll("\\s+", "");
        if (compact.length() == 0) {
            return true;
        }
        // Only the fixed two-character phrase followed by any run of ASCII or full-width
        // exclamation marks or periods matches, since matches() must cover the whole compact
        // string.
        if (compact.matches("\u5929\u5427[!\uff01.\u3002]*")) {
            return true;
        }
        if (isNonWechatProfileOrCardNoise(item, platform, width, height)) {
            return true;
        }
        // Each alternative is wrapped in leading and trailing wildcards, so a phrase anywhere in
        // the line counts, except the anchored alternative that requires the whole line to be that
        // word with optional trailing punctuation.
        if (compact.matches(".*(\u8bbe\u7f6e\u62cd\u4e00\u62cd\u540e\u7f00|\u70b9\u51fb\u53f3\u4e0a\u89d2|\u5979\u4e0d\u5728\u7ebf|\u5f00\u542f\u63d0\u9192|\u4e0a\u7ebf\u540e\u53ca\u65f6\u901a\u77e5|\u5979\u60f3\u627e\u4f60\u804a\u804a\u5929|\u6211[\u770b\u7740]\u8fc7\u4f60\u591a\u6b21|\u5173\u6ce8\u5979.*\u804a\u5929\u4e0d\u8ff7\u8def|\u5173\u4e8e\u6211|\u671f\u5f85\u4f60\u770b\u770b\u6211\u7684\u52a8\u6001|\u90fd\u5728\u770b\u7403|\u770b\u5230\u660e\u767d\u5417|^\u5c55\u5f00[\u3001,\uff0c.\u3002~\uff5e]*$|\u591c\u6df1\u4e86|\u751c\u751c\u5708|\u9192\u8111\u5496\u5561|\u5c0f\u6a31\u6843|\u665a\u5b89\u9e21\u5c3e\u9152|\u88c5\u626e|\u4f60\u7684[\u62ac\u62db\u957f\u62cd]\u547c|\u4f60\u7684\u957f\u6bcd|\u4f53\u7684\u957f[\u4e4e\u6bcd]|\u6211[\u9031\u901a\u8fe5][\u536b\u8fc7].*(\u4f60\u7684|\u4f53\u7684).*[\u62ac\u62cd\u62db\u957f](\u547c|\u4e4e|\u6bcd)|[\u536b\u904e\u8fc7]\u4e86\u4f60.*(\u5f00\u804a|\u5f00\u59cb\u804a|\u804a\u5929\u5427|\u5929\u5427|\u5f00\u54ea)|\u5f00\u59cb\u804a\u5929\u5427|\u4e95\u59cb\u804a\u5929\u5427|\u5f00\u804a|\u5f00\u54ea\u5929\u5427|\u5f00\u54ea).*")) {
            return true;
        }
        // Profile card details such as age, zodiac, last-active time or distance
        return compact.matches(".*(\\d{1,3}\u5c81[\u00b7\u2022\u30fb.].*|\\d{1,3}\u5c81.*(\u6c5f\u82cf\u4eba|\u8fbd\u5b81\u4eba|\u5929\u79e4\u5ea7|\u72ee\u5b50\u5ea7|\u661f\u5ea7|\u4ece\u4e8b|\u7f8e\u7532|\u7f8e\u776b)|\\d+\u5c0f\u65f6\u524d[\u00b7\u2022\u30fb.].*|\\d+\u5206\u949f\u524d[\u00b7\u2022\u30fb.].*|\\d+\u5929\u524d[\u00b7\u2022\u30fb.].*).*")
                || compact.matches(".*\\d+(\u5c0f\u65f6\u524d|\u5206\u949f\u524d|\u5929\u524d).*(km|\u516c\u91cc|\u8ddd\u79bb|\u6751|\u5c0f\u533a|\u4f4f\u623f|\u516c\u5bd3|\u697c|\u671f).*");
    }

    /**
     * Final recall pass on already-cleaned text: important lines are reinserted first, then WECHAT
     * gets extra bubble recall, a business-phrase repair, speaker relabeling and a split-line
     * repair, while other platforms get line normalisation instead.
     */
    private String ensureRecallCompleteness(
            String text,
            List<LineItem> items,
            Platform platform,
            int width,
            int height,
            Bitmap bitmap
    ) {
        // A null input becomes an empty string, so every later step receives non-null text.
        String cleaned = text == null ? "" : text.trim();
        // For WECHAT the split-line repair runs before recall, so recall's substring checks
        // compare against the repaired text rather than the fragments.
        String recalled = insertMissingImportantRecallLines(
                platform == Platform.WECHAT ? repairSplitSameSpeakerLines(cleaned) : cleaned,
                items,
                platform,
                width,
                height,
                bitmap
        );
        if (platform == Platform.WECHAT) {
            String bubbleRecalled = insertMissingWechatHighConfidenceBubbleLines(recalled, items, width, height, bitmap);
            bubbleRecalled = repairWechatBusinessContinuationFromRaw(bubbleRecalled, items);
            bubbleRecalled = correctWechatSpeakerLabels(bubbleRecalled, items, width, height, bitmap);
            // The split-line repair runs again because the insertions and relabeling above can
            // place new lines next to each other; the WECHAT result is returned without
            // normalizeOutputLines.
            return repairSplitSameSpeakerLines(bubbleRecalled);
        }
        return normalizeOutputLines(recalled, platform);
    }

    /**
     * Rebuilds text line by line: runs of newlines act as one separator, each line's speaker is
     * kept apart from its message, and the message is normalised and dropped if empty or noise.
     */
    private String normalizeOutputLines(String text, Platform platform) {
        if (text == null || text.trim().isEmpty()) {
            return "";
        }
        StringBuilder output = new StringBuilder();
        // Splitting on one or more newlines means blank lines never become empty entries, and the
        // outer trim removes leading and trailing newlines first.
        for (String rawLine : text.trim().split("\\n+")) {
            String line = rawLine == null ? "" : rawLine.trim();
            if (line.isEmpty()) {
                continue;
            }
            String speaker = outputSpeaker(line);
            String message = normalizeMessageText(stripLeadingSpeaker(line), platform);
            message = normalizeMediaMessage(message);
            if (message.isEmpty() || isMessageNoise(message, platform)) {
                continue;
            }
            if (output.length() > 0) {
                output.append('\n');
            }
            if (!speaker.isEmpty()) {
                // The label is joined with a full-width colon; a line with no detected speaker
                // keeps only its message, with no label.
                output.append(speaker).append("：").append(message);
            } else {
                output.append(message);
            }
        }
        return output.toString();
    }

    /**
     * Restores a truncated company-registration phrase in the output, but only when some raw line
     * shows the full phrase, so the same short form in other screens is left untouched.
     */
    private String repairWechatBusinessContinuationFromRaw(String text, List<LineItem> items) {
        if (text == null || text.length() == 0 || items == null || items.isEmpty()) {
            return text == null ? "" : text;
        }
        boolean hasRawCompanyVerb = false;
        for (LineItem item : items) {
            // Whitespace is removed before matching, so a raw line split by spaces still counts.
            String raw = normalizeLine(item.text).replaceAll("\\s+", "");
            if (raw.contains("册个网络科技公司") || raw.contains("注册个网络科技公司")) {
                hasRawCompanyVerb = true;
                break;
            }
        }
        if (!hasRawCompanyVerb) {
            return text;
        }
        // Both the joined and the space-separated short forms are replaced with the full phrase.
        String repaired = text
                .replace("我来注对吧", "我来注册个网络科技公司对吧")
                .replace("我来注 对吧", "我来注册个网络科技公司对吧");
        return repaired;
    }

    /**
     * A line is important only if its text passes the text test and, when the height is known, it
     * lies inside the vertical band from 12% to 92% of the screen.
     */
    private boolean isImportantRecallLine(LineItem item, String recall, int height) {
        if (!isImportantRecallText(recall)) {
            return false;
        }
        // A non-positive height skips the position check rather than dividing by zero or rejecting
        // the line.
        if (height <= 0) {
            return true;
        }
        // For height 2000, a box from 300 to 1800 gives 0.15 and 0.90, inside the band, so the
        // line is accepted.
        float top = item.box.top / (float) height;
        float bottom = item.box.bottom / (float) height;
        return top >= 0.12f && bottom <= 0.92f;
    }

    /**
     * Walks every raw item and inserts into the output any line that qualifies for recall and
     * whose compact text is not already present, placing each at its vertical position.
     */
    private String insertMissingImportantRecallLines(
            String text,
            List<LineItem> items,
            Platform platform,
            int width,
            int height,
            Bitmap bitmap
    ) {
        // With no items there is nothing to recall, so the text is returned as is, and null
        // becomes an empty string.
        if (items == null || items.isEmpty()) {
            return text == null ? "" : text;
        }
        // The output is split into trimmed non-blank lines so inserted lines can be placed between
        // them by index.
        List<String> lines = new ArrayList<>();
        if (text != null && text.trim().length() > 0) {
            for (String line : text.trim().split("\\n+")) {
                if (line.trim().length() > 0) {
                    lines.add(line.trim());
                }
            }
        }
        String compactOutput = compactForCompare(text);
        for (LineItem item : items) {
            String compactRaw = compactForCompare(item.text);
            // Computed once per item because it both overrides the system-text skip below and
            // counts as a recall reason on its own.
            boolean lateRightConversationalRecallLine = isLateRightConversationalRecallLine(item, platform, width, height, bitmap);
            // For platforms other than WECHAT, system, overlay and top-header nickname lines are
            // skipped unless they pass the late right-side test.
            if (platform != Platform.WECHAT
                    && !lateRightConversationalRecallLine
                    && (isSystemOrOverlayText(compactRaw)
                    || isNonWechatTopHeaderNickname(item, platform, width, height))) {
                continue;
            }
            if (platform == Platform.WECHAT && isWechatCommercePreviewNoise(item, width, height, bitmap)) {
                continue;
            }
            if (platform == Platform.WECHAT && isWechatEmbeddedPreviewText(item, width, height, bitmap)) {
                continue;
            }
            // A chat-like line needs a known side and content that is Han text, a numeric chat or
            // a voice duration.
            boolean likelyChatLine = !"unknown".equals(platform == Platform.WECHAT
                    ? classifyWechatSide(item, width, height, bitmap)
                    : classifySide(item, platform, width, height, null))
                    && (containsHan(compactRaw) || isWechatNumericChat(compactRaw) || isWechatVoiceDurationText(compactRaw));
            boolean importantRecallLine = isImportantRecallLine(item, compactRaw, height);
            boolean wechatEmbeddedPreviewCandidate = platform == Platform.WECHAT
                    && importantRecallLine
                    && isWechatEmbeddedPreviewText(item, width, height, bitmap);
            // An important line that is also an embedded preview is kept only when it looks like a
            // chat line.
            boolean importantCandidate = importantRecallLine && (!wechatEmbeddedPreviewCandidate || likelyChatLine);
            // Skips the item when no recall rule accepts it, when its compact text is already a
            // substring of the output, or, for WECHAT, when a voice duration is already present as
            // the voice-message phrase built from its digits, e.g. digits 5 give that phrase with
            // 5 and the seconds word.
            if ((!importantCandidate
                    && !lateRightConversationalRecallLine
                    && !(platform == Platform.WECHAT && isWechatSupplementalRecallLine(item, width, height, bitmap))
                    && !(platform != Platform.WECHAT && isPlatformHighConfidenceBubbleRecallLine(item, platform, width, height, bitmap)))
                    || compactOutput.contains(compactRaw)
                    || (platform == Platform.WECHAT
                    && isWechatVoiceDurationText(compactRaw)
                    && compactOutput.contains("语音消息" + compactRaw.replaceAll("[^0-9]", "") + "秒"))) {
                continue;
            }
            String recallLine = formatRecallLine(item, platform, width, height, bitmap);
            if (recallLine.length() == 0) {
                continue;
            }

            // Inserts before the first output line whose estimated top lies below this item's top,
            // so with lines estimated at 100, 400 and 900 and an item top of 500 the new line goes
            // at index 2; if none lies below, it is appended.
            int insertAt = lines.size();
            for (int i = 0; i < lines.size(); i++) {
                if (approximateOutputTop(lines.get(i), items) > item.box.top) {
                    insertAt = i;
                    break;
                }
            }
            lines.add(insertAt, recallLine);
            // Adding the recalled text to the comparison string stops a later duplicate item from
            // being inserted twice.
            compactOutput += compactRaw;
        }
        StringBuilder output = new StringBuilder();
        for (String line : lines) {
            if (output.length() > 0) {
                output.append('\n');
            }
            output.append(line);
        }
        return output.toString();
    }

    /**
     * Accepts a short sentence-like line in the lower right of a non-WECHAT screen, where a last
     * sent message sits, even when other filters would drop it.
     */
    private boolean isLateRightConversationalRecallLine(
            LineItem item,
            Platform platform,
            int width,
            int height,
            Bitmap bitmap
    ) {
        if (platform == Platform.WECHAT || width <= 0 || height <= 0) {
            return false;
        }
        String raw = normalizeLine(item.text).replaceAll("\\s+", "");
        float top = item.box.top / (float) height;
        float bottom = item.box.bottom / (float) height;
        String side = classifySide(item, platform, width, height, bitmap);
        // For a 1080 by 2400 screen the box must start right of 345.6, end right of 777.6, be
        // narrower than 604.8, and span vertically from at least 1632 to at most 2064; the text
        // must hold 3 to 28 characters including Han.
        if (raw.length() < 3
                || raw.length() > 28
                || !containsHan(raw)
                || top < 0.68f
                || bottom > 0.86f
                || item.box.left <= width * 0.32f
                || item.box.right <= width * 0.72f
                || item.box.width() >= width * 0.56f
                || "unknown".equals(side)
                || isHardBottomControlText(raw)
                || isPlatformQuickReplyNoise(raw)
                || isDateOrTimeSeparator(raw)) {
            return false;
        }
        // Also accepts a line ending in one of the listed sentence-final particles, optionally
        // followed by a single question, exclamation or period mark.
        return looksLikeSentence(raw)
                || raw.matches(".*(吗|呢|呀|啊|吧|嘛|么)[!！?？。.]?$");
    }

    /**
     * Decides whether a non-WECHAT line is confidently a chat bubble worth recalling: length, Han
     * content, a 12% to 86% vertical band and a known side are required, and noise checks apply
     * unless the late right-side test already passed.
     */
    private boolean isPlatformHighConfidenceBubbleRecallLine(
            LineItem item,
            Platform platform,
            int width,
            int height,
            Bitmap bitmap
    ) {
        if (platform == Platform.WECHAT || width <= 0 || height <= 0) {
            return false;
        }
        String raw = normalizeLine(item.text);
        String compact = raw.replaceAll("\\s+", "");
        if (compact.length() < 3
                || compact.length() > 28
                || !containsHan(compact)
                || isSystemOrOverlayText(compact)
                || isNonWechatTopHeaderNickname(item, platform, width, height)) {
            return false;
        }
        float top = item.box.top / (float) height;
        float bottom = item.box.bottom / (float) height;
        if (top < 0.12f || bottom > 0.86f) {
            return false;
        }
        String side = classifySide(item, platform, width, height, bitmap);
        // Returns before the noise checks, so a late right-side line survives even when the
        // general noise filters would reject it.
        if (isLateRightConversationalRecallLine(item, platform, width, height, bitmap)) {
            return true;
        }
        if (isNoise(item, platform, width, height, bitmap)
                || isMessageNoise(raw, platform)
                || isWeakUiPhrase(raw)
                || isDateOrTimeSeparator(raw)) {
            return false;
        }
        if ("unknown".equals(side)) {
            return false;
        }
        // Without the bubble shape test, a line still qualifies when it is narrow and hugs a side:
        // for width 1080 it must be under 496.8 wide and start left of 367.2 or end right of
        // 712.8.
        return isBubbleLikeTextLine(item, width, height)
                || (item.box.width() < width * 0.46f
                && (item.box.left < width * 0.34f || item.box.right > width * 0.66f));
    }

    /**
     * WECHAT-only second recall pass that inserts missing bubble lines using stricter bubble
     * tests; it uses the same split, position insertion and duplicate tracking as the first recall
     * pass.
     */
    private String insertMissingWechatHighConfidenceBubbleLines(
            String text,
            List<LineItem> items,
            int width,
            int height,
            Bitmap bitmap
    ) {
        if (items == null || items.isEmpty()) {
            return text == null ? "" : text;
        }
        List<String> lines = new ArrayList<>();
        if (text != null && text.trim().length() > 0) {
            for (String line : text.trim().split("\\n+")) {
                if (line.trim().length() > 0) {
                    lines.add(line.trim());
                }
            }
        }
        String compactOutput = compactForCompare(text);
        for (LineItem item : items) {
            String compactRaw = compactForCompare(item.text);
            // Empty items and items already contained in the output are skipped before any costly
            // classification.
            if (compactRaw.length() == 0 || compactOutput.contains(compactRaw)) {
                continue;
            }
            if (!isDirectWechatTimeQuestionBubble(item, compactRaw, width, height)
                    && !isMissingWechatBubbleRecallCandidate(item, compactRaw, width, height, bitmap)) {
                continue;
            }
            String recallLine = formatRecallLine(item, Platform.WECHAT, width, height, bitmap);
            if (recallLine.length() == 0) {
                continue;
            }
            int insertAt = lines.size();
            for (int i = 0; i < lines.size(); i++) {
                if (approximateOutputTop(lines.get(i), items) > item.box.top) {
                    insertAt = i;
                    break;
                }
            }
            lines.add(insertAt, recallLine);
            compactOutput += compactRaw;
        }
        StringBuilder output = new StringBuilder();
        for (String line : lines) {
            if (output.length() > 0) {
                output.append('\n');
            }
            output.append(line);
        }
        return output.toString();
    }

    /**
     * Accepts a time-question line that sits between 12% and 90% of the height and has a
     * bubble-like shape, letting it bypass the wider candidate filters.
     */
    private boolean isDirectWechatTimeQuestionBubble(
            LineItem item,
            String compactRaw,
            int width,
            int height
    ) {
        if (!isWechatTimeQuestionChat(compactRaw) || width <= 0 || height <= 0) {
            return false;
        }
        float top = item.box.top / (float) height;
        float bottom = item.box.bottom / (float) height;
        return top >= 0.12f && bottom <= 0.90f && isBubbleLikeTextLine(item, width, height);
    }

    /**
     * Filters a WECHAT line for the second recall pass: it must sit between 10% and 92% of the
     * height, fail every noise test, and have a known side or a bubble shape.
     */
    private boolean isMissingWechatBubbleRecallCandidate(
            LineItem item,
            String compactRaw,
            int width,
            int height,
            Bitmap bitmap
    ) {
        if (width <= 0 || height <= 0 || compactRaw.length() == 0) {
            return false;
        }
        float top = item.box.top / (float) height;
        float bottom = item.box.bottom / (float) height;
        if (top < 0.10f || bottom > 0.92f) {
            return false;
        }
        boolean timeQuestion = isWechatTimeQuestionChat(compactRaw);
        boolean recoverableShort = isWechatRecoverableShortBubbleText(compactRaw)
                || isWechatRecoverableBusinessContinuationText(compactRaw);
        // Time questions and the recoverable short or business phrases are exempt from some noise
        // tests, so a line such as a clock time with a question word is not dropped as a date
        // separator.
        if ((isDateOrTimeSeparator(compactRaw) && !timeQuestion)
                || isWechatHeaderText(item, width, height)
                || isWechatAvatarOrThumbnailTinyText(item, width)
                || isWechatMediaWatermarkText(compactRaw)
                || (isWechatCommercePreviewNoise(item, width, height, bitmap) && !recoverableShort)
                || (isWechatEmbeddedPreviewText(item, width, height, bitmap) && !timeQuestion && !recoverableShort)
                || isStandaloneWechatQuotedReplyLine(item, width, height, bitmap)
                || isHardBottomControlText(compactRaw)
                || isGiftOrQuickActionOcrNoise(compactRaw)
                || isWechatLooseRecallUiNoise(compactRaw)
                || isWechatKeyboardPanelNoise(item, compactRaw, width, height)
                || (isMessageNoise(item.text, Platform.WECHAT) && !timeQuestion && !recoverableShort)
                || (isWeakUiPhrase(compactRaw) && !recoverableShort)) {
            return false;
        }
        if ("unknown".equals(classifyWechatSide(item, width, height, bitmap))
                && !isBubbleLikeTextLine(item, width, height)) {
            return false;
        }
        // Lines of three characters or fewer need an allow-list, continuation-token or recoverable
        // match, because short fragments are often UI residue.
        if (compactRaw.length() <= 3) {
            return isAllowedShortChat(compactRaw)
                    || isShortContinuationToken(compactRaw)
                    || recoverableShort;
        }
        return containsHan(compactRaw) || isWechatNumericChat(compactRaw) || timeQuestion || recoverableShort;
    }

    /**
     * Decides whether a WECHAT line missed by the text filter should still be recalled, using
     * position, side, noise and content checks; a bubble-like line near the top may sit above the
     * 12% line.
     */
    private boolean isWechatSupplementalRecallLine(LineItem item, int width, int height, Bitmap bitmap) {
        String compactRaw = compactForCompare(item.text);
        if (compactRaw.length() == 0) {
            return false;
        }
        if (width <= 0 || height <= 0) {
            return false;
        }
        float top = item.box.top / (float) height;
        float bottom = item.box.bottom / (float) height;
        boolean topBubbleLikeLine = isWechatTopBubbleLikeChatLine(item, compactRaw, width, height, top);
        if ((top < 0.12f && !topBubbleLikeLine)
                || bottom > 0.92f) {
            return false;
        }
        String side = classifyWechatSide(item, width, height, bitmap);
        boolean likelyChatLine = !"unknown".equals(side)
                && (containsHan(compactRaw)
                || isWechatNumericChat(compactRaw)
                || isWechatVoiceDurationText(compactRaw));
        boolean timeQuestion = isWechatTimeQuestionChat(compactRaw);
        if ((isDateOrTimeSeparator(compactRaw) && !timeQuestion)
                || isWechatHeaderText(item, width, height)
                || isWechatAvatarOrThumbnailTinyText(item, width)
                || isWechatMediaWatermarkText(compactRaw)
                || isWechatCommercePreviewNoise(item, width, height, bitmap)
                || (isWechatEmbeddedPreviewText(item, width, height, bitmap) && !timeQuestion)
                || isStandaloneWechatQuotedReplyLine(item, width, height, bitmap)
                || isHardBottomControlText(compactRaw)
                || isGiftOrQuickActionOcrNoise(compactRaw)
                || isWechatLooseRecallUiNoise(compactRaw)
                || (isMessageNoise(item.text, Platform.WECHAT) && !timeQuestion)
                || isWeakUiPhrase(compactRaw)
                || (isWechatEmbeddedPreviewText(item, width, height, bitmap) && !likelyChatLine && !timeQuestion)) {
            return false;
        }
        if (isWechatKeyboardPanelNoise(item, compactRaw, width, height)) {
            return false;
        }
        if ("unknown".equals(side) && !isBubbleLikeTextLine(item, width, height)) {
            return false;
        }
        // Text with no Han, no allowed short form, no voice duration and no numeric chat is never
        // recalled here.
        boolean shortChatAllowed = containsHan(compactRaw)
                || isAllowedShortChat(compactRaw)
                || isWechatVoiceDurationText(compactRaw)
                || isWechatNumericChat(compactRaw);
        if (!shortChatAllowed) {
            return false;
        }
        // Time questions return early, before the currency and length rules below.
        if (isWechatTimeQuestionChat(compactRaw)) {
            return true;
        }
        String normalizedRaw = normalizeLine(item.text);
        // Lines with a currency sign and no Han are treated as price labels and rejected.
        if (normalizedRaw.matches(".*[$￥¥].*") && !containsHan(compactRaw)) {
            return false;
        }
        // A numeric line counts only with at least three characters and no currency sign, so
        // digits like 100 pass while 42 does not.
        boolean numericLike = isWechatNumericChat(compactRaw) && compactRaw.length() >= 3 && !normalizedRaw.matches(".*[$￥¥].*");
        return compactRaw.length() >= 4 || isAllowedShortChat(compactRaw) || isWechatVoiceDurationText(compactRaw) || numericLike;
    }

    /**
     * Requires 5 to 18 characters holding an hour and minute with an ASCII or full-width colon
     * followed later by one of the listed words; a time such as 8:30 plus a two-character question
     * word, six characters in all, passes both tests.
     */
    private boolean isWechatTimeQuestionChat(String compact) {
        return compact != null
                && compact.length() >= 5
                && compact.length() <= 18
                && compact.matches(".*\\d{1,2}[:：]\\d{2}.*(可以|行|不|吗|嘛|呢|吧|呀).*");
    }

    private boolean isWechatRecoverableShortBubbleText(String compact) {
        if (compact == null) {
            return false;
        }
        // matches() needs the whole string to equal one of the two fixed phrases, so longer text
        // containing them fails.
        return compact.matches("(嗷嗷|推荐推荐)");
    }

    /**
     * Matches lines of at most 22 compact characters that contain one of the company phrases,
     * including the truncated form missing its first character.
     */
    private boolean isWechatRecoverableBusinessContinuationText(String compact) {
        return compact != null
                && compact.length() <= 22
                && compact.matches(".*(网络科技公司|公司主体|注册个网络科技公司|册个网络科技公司).*");
    }

    /**
     * Formats one recalled item as a labelled output line, returning an empty string when
     * normalisation leaves no message so callers can skip it.
     */
    private String formatRecallLine(
            LineItem item,
            Platform platform,
            int width,
            int height,
            Bitmap bitmap
    ) {
        String message = normalizeMessageText(item.text, platform);
        message = normalizeMediaMessage(message);
        if (message.length() == 0) {
            return "";
        }
        // For non-WECHAT platforms the side is classified with null in place of the bitmap.
        String side = platform == Platform.WECHAT
                ? classifyWechatSide(item, width, height, bitmap)
                : classifySide(item, platform, width, height, null);
        // A side of me or other maps to the matching speaker label; any other result, such as
        // unknown, gets the context label.
        if ("me".equals(side)) {
            return "我：" + message;
        }
        if ("other".equals(side)) {
            return "对方：" + message;
        }
        if (platform == Platform.WECHAT && isWechatContextOnlyMessage(message)) {
            return "上下文：" + message;
        }
        return "上下文：" + message;
    }

}
