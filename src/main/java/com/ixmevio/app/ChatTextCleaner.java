/*
 * Turns ML Kit OCR output of a chat screenshot into labelled plain text: lines are collected and
 * sorted top-to-bottom, the platform is detected, and on WECHAT extra passes merge same-row
 * fragments and drop repeated overlays, sender names and detached photo captions. The remaining
 * lines are noise-filtered, chosen as conversation lines, merged into per-side messages and
 * written one labelled line per message. Geometry rules compare each box with fractions of
 * displayWidth and displayHeight, and an optional Bitmap lets colour sampling judge bubbles and
 * photos. Looser recall text built from the less-filtered recallLines replaces the structured
 * result when it is empty or holds fewer lines.
 */
package com.ixmevio.app;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.google.mlkit.vision.text.Text;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

final class ChatTextCleaner {
    /**
     * Chooses which rule set applies; clean() gives WECHAT its own pre-passes and recall path, and
     * routes every other value through the generic loose-recall branches.
     */
    private enum Platform {
        WECHAT, QQ, SOUL, TANTAN, MOMO, DOUYIN, XIAOHONGSHU, DINGTALK, FEISHU, WECOM, UNKNOWN
    }

    /**
     * One merged message; side is compared with the literal strings "me", "other" and "unknown",
     * box grows to cover every appended fragment, and lastBox holds only the most recent fragment.
     */
    private static final class MessageItem {
        String side;
        String text;
        Rect box;
        Rect lastBox;

        MessageItem(String side, String text, Rect box) {
            this.side = side;
            this.text = text;
            // Both rectangles are copies because box is later mutated by union, which would
            // otherwise enlarge the caller's LineItem box.
            this.box = new Rect(box);
            this.lastBox = new Rect(box);
        }

        void append(String nextText, Rect nextBox) {
            // A fragment that starts with Chinese or ASCII sentence punctuation is glued on
            // directly, so "好的" plus "！" gives "好的！", while "好的" plus "明天" gives "好的 明天".
            if (nextText.matches("[，。！？,.!?].*")) {
                text += nextText;
            } else {
                text += " " + nextText;
            }
            box.union(nextBox);
            lastBox = new Rect(nextBox);
        }
    }

    /**
     * One OCR line with its own box plus the box, line count and text of the block it came from;
     * box is stored as given, blockBox is copied when present, and a null blockText becomes empty.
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
     * Passes a null bitmap, so every bitmap-dependent step that checks for null is skipped; for
     * example the detached-caption pass then returns its lines unchanged.
     */
    CleanedChatResult clean(Text ocrText, int displayWidth, int displayHeight) {
        return clean(ocrText, displayWidth, displayHeight, null);
    }

    CleanedChatResult clean(Text ocrText, int displayWidth, int displayHeight, Bitmap bitmap) {
        List<LineItem> lines = collectLines(ocrText);
        Platform platform = detectPlatform(lines, displayWidth, displayHeight);
        // Calls run innermost first: same-row fragments are merged before the overlay, sender-name
        // and caption passes, so those passes judge whole rows rather than pieces of one row.
        if (platform == Platform.WECHAT) {
            lines = dropWechatDetachedPhotoCaptionLines(
                    dropWechatGroupSenderNameLines(
                            dropWechatRepeatedOverlayLines(
                                    mergeWechatSameRowFragments(lines, displayWidth),
                                    displayHeight),
                            displayWidth,
                            displayHeight),
                    displayWidth,
                    displayHeight,
                    bitmap);
        }
        // The strict chain (contextual filter, then noise filter) feeds message building, while
        // recallLines keeps everything except AI suggestion cards, so the recall paths can recover
        // lines the strict filters removed.
        List<LineItem> contextualFilteredLines = filterContextualSystemLines(lines, platform);
        List<LineItem> recallLines = dropAiSuggestionCardLines(lines);
        List<LineItem> filteredLines = filterNoiseLines(contextualFilteredLines, platform, displayWidth, displayHeight, bitmap);
        // When strict filtering leaves nothing, only non-WECHAT platforms try loose recall; WECHAT
        // returns empty text with a count of zero.
        if (filteredLines.isEmpty()) {
            if (platform != Platform.WECHAT) {
                String recall = loosePlatformRecallText(recallLines, platform, displayWidth, displayHeight);
                if (recall.length() > 0) {
                    recall = ensureRecallCompleteness(recall, recallLines, platform, displayWidth, displayHeight, bitmap);
                    return new CleanedChatResult(recall, countNonEmptyLines(recall), false);
                }
            }
            return new CleanedChatResult("", 0, false);
        }

        // Without any conversation line the fallback text is reported as a single message when
        // non-empty and zero otherwise, never as a conversation.
        List<LineItem> selectedLines = selectConversationLines(filteredLines, recallLines, platform, displayWidth, displayHeight, bitmap);
        boolean hasConversation = !selectedLines.isEmpty();
        if (!hasConversation) {
            String fallback = fallbackText(filteredLines, platform, displayWidth, displayHeight);
            if (fallback.length() == 0 && platform != Platform.WECHAT) {
                fallback = loosePlatformRecallText(recallLines, platform, displayWidth, displayHeight);
            }
            fallback = ensureRecallCompleteness(fallback, recallLines, platform, displayWidth, displayHeight, bitmap);
            return new CleanedChatResult(fallback, fallback.length() == 0 ? 0 : 1, false);
        }

        List<MessageItem> mergedMessages = mergeMessages(selectedLines, platform, displayWidth, displayHeight, bitmap);
        boolean hasKnownSide = false;
        for (MessageItem item : mergedMessages) {
            if (!"unknown".equals(item.side)) {
                hasKnownSide = true;
                break;
            }
        }

        StringBuilder builder = new StringBuilder();
        int countedMessages = 0;

        // Empty messages and noise are skipped, except that QQ friend system text survives the
        // noise check so it still appears in the output.
        for (MessageItem item : mergedMessages) {
            String text = normalizeMessageText(item.text, platform);
            boolean qqFriendSystemLine = platform == Platform.QQ && isQqFriendSystemText(text);
            if (text.length() < 1) continue;
            if (isMessageNoise(text, platform) && !qqFriendSystemLine) continue;
            if (builder.length() > 0) builder.append('\n');
            // Only "me" and "other" messages get a speaker label, have a leading speaker stripped
            // and are counted; unknown-side text is labelled as context except on WECHAT, where
            // only context-only text gets that label and the rest is appended bare.
            if ("me".equals(item.side)) {
                builder.append("我：");
                text = stripLeadingSpeaker(text);
                countedMessages++;
            } else if ("other".equals(item.side)) {
                builder.append("对方：");
                text = stripLeadingSpeaker(text);
                countedMessages++;
            } else {
                if (platform != Platform.WECHAT || isWechatContextOnlyMessage(text)) {
                    builder.append("上下文：");
                }
            }
            builder.append(normalizeMediaMessage(text));
        }

        String result = builder.toString().trim();
        // A conversation needs at least two side-attributed messages, so one "me" line plus any
        // number of context lines yields false even though the text is non-empty.
        hasConversation = countedMessages >= 2;
        if (!hasConversation && result.length() == 0) {
            result = fallbackText(selectedLines, platform, displayWidth, displayHeight);
        }
        if (platform == Platform.WECHAT) {
            String wechatLooseRecall = looseWechatRecallText(recallLines, displayWidth, displayHeight, bitmap);
            wechatLooseRecall = ensureRecallCompleteness(wechatLooseRecall, recallLines, platform, displayWidth, displayHeight, bitmap);
            // The WECHAT loose recall wins either when shouldUseWechatLooseRecall allows it and it
            // has more non-empty lines, or whenever it contains an important line the structured
            // result lacks.
            if ((shouldUseWechatLooseRecall(recallLines, result)
                    && countNonEmptyLines(wechatLooseRecall) > countNonEmptyLines(result))
                    || hasMissingImportantRecallLine(result, wechatLooseRecall)) {
                return new CleanedChatResult(wechatLooseRecall, countNonEmptyLines(wechatLooseRecall), false);
            }
        }
        // Other platforms switch to loose recall only when it is allowed and strictly longer in
        // non-empty lines; a tie keeps the labelled result.
        if (platform != Platform.WECHAT && shouldUsePlatformLooseRecall(recallLines, result)) {
            String platformLooseRecall = loosePlatformRecallText(recallLines, platform, displayWidth, displayHeight);
            platformLooseRecall = ensureRecallCompleteness(platformLooseRecall, recallLines, platform, displayWidth, displayHeight, bitmap);
            if (countNonEmptyLines(platformLooseRecall) > countNonEmptyLines(result)) {
                return new CleanedChatResult(platformLooseRecall, countNonEmptyLines(platformLooseRecall), false);
            }
        }
        if (result.length() == 0 && platform != Platform.WECHAT) {
            String looseFallback = loosePlatformRecallText(recallLines, platform, displayWidth, displayHeight);
            if (looseFallback.length() > 0) {
                looseFallback = ensureRecallCompleteness(looseFallback, recallLines, platform, displayWidth, displayHeight, bitmap);
                return new CleanedChatResult(looseFallback, countNonEmptyLines(looseFallback), false);
            }
        }
        // The reported count is the larger of the labelled messages and the output's non-empty
        // lines, so unlabelled context lines still raise it.
        result = ensureRecallCompleteness(result, recallLines, platform, displayWidth, displayHeight, bitmap);
        if (platform == Platform.WECHAT) {
            result = repairWechatBusinessContinuationFromRaw(result, recallLines);
        }
        return new CleanedChatResult(result, Math.max(countedMessages, countNonEmptyLines(result)), hasConversation);
    }

    /**
     * Side lines need both a known side and the isLikelySideMessage check; with two or more, lines
     * that are side lines or fallback lines are kept in filteredLines order, otherwise the
     * fallback lines alone are used.
     */
    private List<LineItem> selectConversationLines(
            List<LineItem> filteredLines,
            List<LineItem> recallLines,
            Platform platform,
            int displayWidth,
            int displayHeight,
            Bitmap bitmap) {
        List<LineItem> sideLines = new ArrayList<>();
        for (LineItem line : filteredLines) {
            String side = classifySide(line, platform, displayWidth, displayHeight, bitmap);
            if (!"unknown".equals(side) && isLikelySideMessage(line, platform, displayWidth, displayHeight)) {
                sideLines.add(line);
            }
        }
        List<LineItem> fallbackLines = new ArrayList<>();
        for (LineItem line : filteredLines) {
            if (isLikelyFallbackChatLine(line, platform, displayWidth, displayHeight)) {
                fallbackLines.add(line);
            }
        }
        List<LineItem> selected;
        if (sideLines.size() >= 2) {
            selected = new ArrayList<>();
            for (LineItem line : filteredLines) {
                // contains relies on Object identity, because LineItem does not override equals,
                // so only the same LineItem instance matches.
                if (sideLines.contains(line) || fallbackLines.contains(line)) {
                    selected.add(line);
                }
            }
        } else {
            selected = fallbackLines;
        }
        return includeShortContinuationLines(selected, recallLines, platform, displayWidth, displayHeight);
    }

    /**
     * Walks recallLines in their top-then-left order, copying selected lines and inserting short
     * lines that continue the last copied line; the output order follows recallLines, so a
     * selected line not present there is left out.
     */
    private List<LineItem> includeShortContinuationLines(
            List<LineItem> selected,
            List<LineItem> recallLines,
            Platform platform,
            int displayWidth,
            int displayHeight) {
        if (selected.isEmpty() || recallLines.isEmpty()) {
            return selected;
        }
        List<LineItem> expanded = new ArrayList<>();
        for (LineItem line : recallLines) {
            if (selected.contains(line)) {
                expanded.add(line);
                continue;
            }
            if (!isShortContinuationLine(line, platform, displayWidth, displayHeight)) {
                continue;
            }
            if (!continuesPreviousSelectedLine(expanded, line, displayWidth)) {
                continue;
            }
            expanded.add(line);
        }
        return expanded;
    }

    /**
     * Keeps only very short Han text: one to three characters, four only for a four-character
     * continuation token, longer only for a recoverable business continuation, which still needs a
     * Han character.
     */
    private boolean isShortContinuationLine(LineItem line, Platform platform, int displayWidth, int displayHeight) {
        String text = normalizeLine(line.text);
        String compact = text.replaceAll("\\s+", "");
        boolean businessContinuation = isWechatRecoverableBusinessContinuationText(compact);
        if (compact.length() == 0 || compact.length() > 4 && !businessContinuation || !containsHan(compact)) return false;
        if (compact.length() > 3 && !businessContinuation && !isFourCharContinuationToken(compact)) return false;
        if (isMessageNoise(text, platform) || isWeakUiPhrase(text) || isDateOrTimeSeparator(text)) return false;
        if (isStandaloneUiWord(text) && !isAllowedShortChat(text)) return false;
        // The line must lie between 8% and 94% of the screen height; on a 2400 px screen its top
        // must be at least 192 and its bottom at most 2256.
        if (displayHeight > 0) {
            float topRatio = line.box.top / (float) displayHeight;
            float bottomRatio = line.box.bottom / (float) displayHeight;
            if (topRatio < 0.08f || bottomRatio > 0.94f) return false;
        }
        // Outside business continuations the box must be no wider than 22% of the screen, 237.6 px
        // on a 1080 px display; an unknown width skips this check.
        return displayWidth <= 0 || businessContinuation || line.box.width() <= displayWidth * 0.22f;
    }

    /**
     * A line ending in sentence-final punctuation closes its bubble, so nothing can continue it.
     */
    private boolean continuesPreviousSelectedLine(List<LineItem> selected, LineItem current, int displayWidth) {
        if (selected.isEmpty()) return false;
        LineItem previous = selected.get(selected.size() - 1);
        String previousText = normalizeLine(previous.text);
        if (previousText.matches(".*[。！？!?~～]$")) {
            return false;
        }

        int verticalGap = current.box.top - previous.box.bottom;
        // With a 48 px previous line the current line may overlap it by up to 16 px, since max(10,
        // 48/3) is 16, or start up to 84 px below it, since max(72, 48+36) is 84.
        int allowedGap = Math.max(72, previous.box.height() + 36);
        if (verticalGap < -Math.max(10, previous.box.height() / 3) || verticalGap > allowedGap) {
            return false;
        }

        // On a 1080 px display the tolerance is max(54, 75), so 75 px; the line continues if its
        // left edge or right edge aligns within that, or its centre falls inside the widened
        // previous box.
        int xTolerance = Math.max(54, displayWidth > 0 ? (int) (displayWidth * 0.07f) : 54);
        boolean sameLeft = Math.abs(current.box.left - previous.box.left) <= xTolerance;
        boolean sameRight = Math.abs(current.box.right - previous.box.right) <= xTolerance;
        boolean insideCenter = current.box.centerX() >= previous.box.left - xTolerance
                && current.box.centerX() <= previous.box.right + xTolerance;
        return sameLeft || sameRight || insideCenter;
    }

    /**
     * Each line carries its block's box, text and line count; lines without a box or empty after
     * normalization are dropped, and the top-then-left sort gives every later pass reading order.
     */
    private List<LineItem> collectLines(Text ocrText) {
        List<LineItem> lines = new ArrayList<>();
        for (Text.TextBlock block : ocrText.getTextBlocks()) {
            for (Text.Line line : block.getLines()) {
                Rect box = line.getBoundingBox();
                String text = normalizeLine(line.getText());
                Rect blockBox = block.getBoundingBox();
                String blockText = normalizeLine(block.getText());
                int blockLineCount = block.getLines().size();
                if (box != null && text.length() != 0) {
                    lines.add(new LineItem(text, box, blockBox, blockLineCount, blockText));
                }
            }
        }
        Collections.sort(lines, Comparator.comparingInt((LineItem line) -> line.box.top)
                .thenComparingInt(line -> line.box.left));
        return lines;
    }

    private List<LineItem> filterNoiseLines(
            List<LineItem> lines,
            Platform platform,
            int displayWidth,
            int displayHeight,
            Bitmap bitmap) {
        List<LineItem> filtered = new ArrayList<>();
        for (LineItem line : lines) {
            if (!isNoise(line, platform, displayWidth, displayHeight, bitmap)) {
                filtered.add(line);
            }
        }
        return filtered;
    }

    /**
     * Groups are built greedily against the first line of each group only, so a fragment that
     * matches a later member but not the first stays in its own group.
     */
    private List<LineItem> mergeWechatSameRowFragments(List<LineItem> lines, int displayWidth) {
        if (lines.size() < 2) {
            return lines;
        }
        boolean[] used = new boolean[lines.size()];
        List<LineItem> merged = new ArrayList<>();
        for (int i = 0; i < lines.size(); i++) {
            if (used[i]) {
                continue;
            }
            LineItem first = lines.get(i);
            List<LineItem> group = new ArrayList<>();
            group.add(first);
            used[i] = true;
            for (int j = i + 1; j < lines.size(); j++) {
                if (used[j]) {
                    continue;
                }
                LineItem candidate = lines.get(j);
                if (isSameTextRow(first, candidate, displayWidth)) {
                    group.add(candidate);
                    used[j] = true;
                }
            }
            if (group.size() == 1) {
                merged.add(first);
                continue;
            }
            // Fragments are joined left to right; when joinTextFragments adds nothing but the
            // horizontal gap exceeds 4% of the width (43.2 px at 1080), a space is inserted
            // anyway.
            Collections.sort(group, Comparator.comparingInt(line -> line.box.left));
            Rect box = new Rect(group.get(0).box);
            Rect blockBox = group.get(0).blockBox == null ? new Rect(group.get(0).box) : new Rect(group.get(0).blockBox);
            StringBuilder text = new StringBuilder();
            LineItem previous = null;
            for (LineItem item : group) {
                if (text.length() > 0) {
                    String joiner = joinTextFragments(text.charAt(text.length() - 1), item.text);
                    if (joiner.length() == 0 && previous != null && displayWidth > 0
                            && item.box.left - previous.box.right > displayWidth * 0.04f) {
                        joiner = " ";
                    }
                    text.append(joiner);
                }
                text.append(item.text);
                box.union(item.box);
                if (item.blockBox != null) {
                    blockBox.union(item.blockBox);
                } else {
                    blockBox.union(item.box);
                }
                previous = item;
            }
            // Only a row wider than 42% of the screen or made of three or more fragments becomes
            // one item with blockLineCount 1 and its own text as block text; narrower pairs go
            // back as separate lines.
            if ((displayWidth > 0 && box.width() > displayWidth * 0.42f) || group.size() >= 3) {
                merged.add(new LineItem(text.toString(), box, blockBox, 1, text.toString()));
            } else {
                merged.addAll(group);
            }
        }
        // Re-sorting is needed because a merged box takes the smallest top of its fragments, which
        // can move it ahead of lines between them.
        Collections.sort(merged, Comparator.comparingInt((LineItem line) -> line.box.top)
                .thenComparingInt(line -> line.box.left));
        return merged;
    }

    /**
     * Avatar, thumbnail and row-utility fragments never join a row, whatever their position.
     */
    private boolean isSameTextRow(LineItem first, LineItem second, int displayWidth) {
        if (isWechatAvatarOrThumbnailTinyText(first, displayWidth)
                || isWechatAvatarOrThumbnailTinyText(second, displayWidth)
                || isWechatRowUtilityFragment(first, displayWidth)
                || isWechatRowUtilityFragment(second, displayWidth)) {
            return false;
        }
        // xGap is the horizontal distance between the boxes and is negative when they overlap;
        // more than 10% of the width apart means different rows.
        int xGap = Math.max(first.box.left, second.box.left) - Math.min(first.box.right, second.box.right);
        if (displayWidth > 0 && xGap > displayWidth * 0.10f) {
            return false;
        }
        int overlap = Math.min(first.box.bottom, second.box.bottom) - Math.max(first.box.top, second.box.top);
        int minHeight = Math.max(1, Math.min(first.box.height(), second.box.height()));
        // For heights 40 and 50 the boxes share a row when they overlap vertically by at least 18
        // px (0.45 of 40), or otherwise when their centres are at most 28 px apart (max(12,
        // 20+8)).
        if (overlap >= minHeight * 0.45f) {
            return true;
        }
        int centerGap = Math.abs(first.box.centerY() - second.box.centerY());
        return centerGap <= Math.max(12, minHeight / 2 + 8);
    }

    /**
     * Joins Han text without a gap, but puts a space between two ASCII letters or digits and after
     * a question or exclamation mark in either width.
     */
    private String joinTextFragments(char previous, String nextText) {
        if (nextText == null || nextText.length() == 0) {
            return "";
        }
        char next = nextText.charAt(0);
        if (isAsciiLetterOrDigit(previous) && isAsciiLetterOrDigit(next)) {
            return " ";
        }
        if (previous == '?' || previous == '？' || previous == '!' || previous == '！') {
            return " ";
        }
        return "";
    }

    /**
     * A line of five or more compact characters is dropped when an earlier identical line exists,
     * or when its nickname-and-colon body matches an earlier line, and it lies between 16% and 72%
     * of the height; the first copy is always kept.
     */
    private List<LineItem> dropWechatRepeatedOverlayLines(List<LineItem> lines, int displayHeight) {
        List<LineItem> kept = new ArrayList<>();
        for (int i = 0; i < lines.size(); i++) {
            LineItem line = lines.get(i);
            String text = normalizeLine(line.text).replaceAll("\\s+", "");
            String overlayBody = wechatNicknameOverlayBody(text);
            if (text.length() < 5 || isAllowedShortChat(text)) {
                kept.add(line);
                continue;
            }
            int sameCount = 0;
            boolean seenBefore = false;
            for (int j = 0; j < lines.size(); j++) {
                String otherText = normalizeLine(lines.get(j).text).replaceAll("\\s+", "");
                // The line matches itself here, so two identical lines already give sameCount 2,
                // while seenBefore demands that one of them comes earlier.
                if (text.equals(otherText)) {
                    sameCount++;
                    seenBefore |= j < i;
                } else if (j < i && overlayBody.length() > 0 && isWechatOverlayBodyMatch(overlayBody, otherText)) {
                    sameCount = Math.max(sameCount, 2);
                    seenBefore = true;
                }
            }
            // Without a known display height nothing is dropped.
            if (sameCount >= 2 && seenBefore && displayHeight > 0) {
                float topRatio = line.box.top / (float) displayHeight;
                float bottomRatio = line.box.bottom / (float) displayHeight;
                if (topRatio > 0.16f && bottomRatio < 0.72f) {
                    continue;
                }
            }
            kept.add(line);
        }
        return kept;
    }

    private List<LineItem> dropWechatDetachedPhotoCaptionLines(
            List<LineItem> lines,
            int displayWidth,
            int displayHeight,
            Bitmap bitmap) {
        // Needs a bitmap, known display size and at least five lines, then at least one
        // colour-classified line per side and four in total, so screens without clear bubbles are
        // left untouched.
        if (lines.size() < 5 || displayWidth <= 0 || displayHeight <= 0 || bitmap == null) {
            return lines;
        }
        int meCount = 0;
        int otherCount = 0;
        for (LineItem line : lines) {
            String side = classifyWechatSideByBubbleColor(line, displayWidth, displayHeight, bitmap);
            if ("me".equals(side)) {
                meCount++;
            } else if ("other".equals(side)) {
                otherCount++;
            }
        }
        if (meCount < 1 || otherCount < 1 || meCount + otherCount < 4) {
            return lines;
        }

        List<LineItem> kept = new ArrayList<>();
        for (LineItem line : lines) {
            String text = normalizeLine(line.text).replaceAll("\\s+", "");
            float topRatio = line.box.top / (float) displayHeight;
            // Only unclassified Han lines of 4 to 30 characters with tops between 12% and 55% of
            // the height, and not dates or system text, are candidates for removal.
            if (text.length() < 4 || text.length() > 30
                    || !containsHan(text)
                    || topRatio < 0.12f
                    || topRatio > 0.55f
                    || isDateOrTimeSeparator(text)
                    || isSystemOrOverlayText(text)) {
                kept.add(line);
                continue;
            }
            String side = classifyWechatSideByBubbleColor(line, displayWidth, displayHeight, bitmap);
            if (!"unknown".equals(side)) {
                kept.add(line);
                continue;
            }
            int nextAnchorTop = Integer.MAX_VALUE;
            int belowAnchorCount = 0;
            for (LineItem other : lines) {
                if (other.box.top <= line.box.bottom) {
                    continue;
                }
                String otherSide = classifyWechatSideByBubbleColor(other, displayWidth, displayHeight, bitmap);
                if (!"unknown".equals(otherSide)) {
                    belowAnchorCount++;
                    nextAnchorTop = Math.min(nextAnchorTop, other.box.top);
                }
            }
            int gapBelow = nextAnchorTop == Integer.MAX_VALUE ? 0 : nextAnchorTop - line.box.bottom;
            // A caption needs three bubble-coloured lines below it and a gap to the nearest one
            // above max(10% of height, three line heights); on 2400 px with a 40 px line that gap
            // must exceed 240 px.
            int detachedGapThreshold = Math.max((int) (displayHeight * 0.10f), line.box.height() * 3);
            boolean looksLikeDetachedPhotoCaption = belowAnchorCount >= 3
                    && gapBelow > detachedGapThreshold
                    && isWechatPhotoBackedText(line, displayWidth, displayHeight, bitmap);
            if (!looksLikeDetachedPhotoCaption) {
                kept.add(line);
            }
        }
        return kept;
    }

    /**
     * Maps the display box into bitmap pixels by the width and height ratios, which relies on the
     * caller having checked both display sizes are positive.
     */
    private boolean isWechatPhotoBackedText(LineItem line, int displayWidth, int displayHeight, Bitmap bitmap) {
        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();
        if (bitmapWidth <= 0 || bitmapHeight <= 0) {
            return false;
        }
        float sx = bitmapWidth / (float) displayWidth;
        float sy = bitmapHeight / (float) displayHeight;
        Rect box = new Rect(
                clamp(Math.round(line.box.left * sx), 0, bitmapWidth - 1),
                clamp(Math.round(line.box.top * sy), 0, bitmapHeight - 1),
                clamp(Math.round(line.box.right * sx), 1, bitmapWidth),
                clamp(Math.round(line.box.bottom * sy), 1, bitmapHeight));
        // Samples a ring around the text, up to max(42, twice the height) sideways and max(12, the
        // height) vertically, on a grid of about an eighteenth of the ring's smaller side, at
        // least 4 px, skipping the text box plus 3 px.
        int pad = Math.max(42, box.height() * 2);
        int verticalPad = Math.max(12, box.height());
        int left = clamp(box.left - pad, 0, bitmapWidth - 1);
        int top = clamp(box.top - verticalPad, 0, bitmapHeight - 1);
        int right = clamp(box.right + pad, 1, bitmapWidth);
        int bottom = clamp(box.bottom + verticalPad, 1, bitmapHeight);
        int step = Math.max(4, Math.min(right - left, bottom - top) / 18);
        int samples = 0;
        int bubbleColorSamples = 0;
        int colorfulSamples = 0;
        int minLuma = 255;
        int maxLuma = 0;
        for (int y = top; y < bottom; y += step) {
            for (int x = left; x < right; x += step) {
                if (x >= box.left - 3 && x <= box.right + 3 && y >= box.top - 3 && y <= box.bottom + 3) {
                    continue;
                }
                int color = bitmap.getPixel(x, y);
                // Nearly transparent pixels, with alpha below 32, are not counted as samples.
                if (((color >>> 24) & 0xff) < 32) {
                    continue;
                }
                int red = (color >>> 16) & 0xff;
                int green = (color >>> 8) & 0xff;
                int blue = color & 0xff;
                samples++;
                if (isWechatOutgoingGreen(red, green, blue)
                        || isOutgoingBlueBubble(red, green, blue)
                        || isWechatIncomingWhite(red, green, blue)) {
                    bubbleColorSamples++;
                }
                int max = Math.max(red, Math.max(green, blue));
                int min = Math.min(red, Math.min(green, blue));
                if (max - min >= 35) {
                    colorfulSamples++;
                }
                // Luma weights red, green and blue as 3, 6 and 1 tenths; the spread between the
                // darkest and brightest sample measures contrast.
                int luma = (red * 3 + green * 6 + blue) / 10;
                minLuma = Math.min(minLuma, luma);
                maxLuma = Math.max(maxLuma, luma);
            }
        }
        // With 100 samples the area counts as photo only if at most 4 are bubble colours, at least
        // 20 have a channel spread of 35 or more, and luma spans at least 80.
        return samples >= 32
                && bubbleColorSamples <= Math.max(4, samples / 25)
                && colorfulSamples >= samples / 5
                && maxLuma - minLuma >= 80;
    }

    /**
     * Exact equality after normalization matches at any length; otherwise both texts need eight or
     * more characters, lengths within one, and at most one edit between them.
     */
    private boolean isWechatOverlayBodyMatch(String overlayBody, String otherText) {
        String overlayMatchText = normalizeWechatOverlayMatchText(overlayBody);
        String otherMatchText = normalizeWechatOverlayMatchText(otherText);
        if (overlayMatchText.equals(otherMatchText)) {
            return true;
        }
        if (overlayMatchText.length() < 8 || otherMatchText.length() < 8) {
            return false;
        }
        if (Math.abs(overlayMatchText.length() - otherMatchText.length()) > 1) {
            return false;
        }
        return differsByAtMostOneCharacter(overlayMatchText, otherMatchText);
    }

    /**
     * Applies the shared OCR corrections, then removes all whitespace and any leading ASCII or
     * full-width vertical bars before comparing.
     */
    private String normalizeWechatOverlayMatchText(String text) {
        String normalized = applyCommonOcrCorrections(normalizeLine(text));
        return normalized.replaceAll("\\s+", "").replaceFirst("^[|｜]+", "");
    }

    /**
     * On a mismatch, equal lengths step both indexes as a substitution and unequal lengths skip a
     * character in the longer string as an insertion, so "abcd" against "abxd" or "abd" each gives
     * one difference and passes.
     */
    private boolean differsByAtMostOneCharacter(String first, String second) {
        int i = 0;
        int j = 0;
        int diffCount = 0;
        while (i < first.length() && j < second.length()) {
            if (first.charAt(i) == second.charAt(j)) {
                i++;
                j++;
                continue;
            }
            diffCount++;
            if (diffCount > 1) {
                return false;
            }
            if (first.length() == second.length()) {
                i++;
                j++;
            } else if (first.length() > second.length()) {
                i++;
            } else {
                j++;
            }
        }
        // Any unmatched tail counts as a single extra difference.
        if (i < first.length() || j < second.length()) {
            diffCount++;
        }
        return diffCount <= 1;
    }

    /**
     * Returns the text after the first full-width colon, or the first ASCII one if none, when a
     * nickname of 2 to 8 characters precedes it and at least 5 characters follow; a 3-character
     * nickname with a 6-character body puts the colon at index 3 of 10, which passes.
     */
    private String wechatNicknameOverlayBody(String text) {
        if (text == null || text.length() < 8) {
            return "";
        }
        String source = text.replaceFirst("^[|｜]+", "");
        int colon = source.indexOf('：');
        if (colon < 0) {
            colon = source.indexOf(':');
        }
        if (colon < 2 || colon > 8 || colon >= source.length() - 5) {
            return "";
        }
        String nickname = source.substring(0, colon);
        String body = source.substring(colon + 1);
        // Both parts are checked: the prefix must look like a sender nickname and the body must
        // contain Han text, otherwise the empty string means no overlay body.
        if (!looksLikeSenderNickname(nickname) || !containsHan(body)) {
            return "";
        }
        return body;
    }
}
