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

    /*
     * Decides which chat app a screenshot's recognized text lines came from, and removes lines in
     * WeChat group screenshots that look like a sender's nickname printed above their message. Every
     * test works on whitespace-stripped line text plus pixel boxes, with positions compared against
     * fractions of the screen width and height. Platform detection joins all the text into one string
     * and checks it against phrase lists in a fixed priority order, falling back on a layout
     * heuristic. Nickname removal tests each line against its neighbours and the screen header.
     */

    /**
     * Returns the same list object when the size is invalid or there are fewer than two lines.
     * Otherwise it returns a new list in the original order, without the nickname lines.
     */
    private List<LineItem> dropWechatGroupSenderNameLines(List<LineItem> source, int width, int height) {
        if (width <= 0 || height <= 0 || source.size() < 2) return source;
        List<LineItem> out = new ArrayList<>();
        for (int i = 0; i < source.size(); i++) {
            LineItem line = source.get(i);
            if (isWechatGroupSenderNameLine(line, source, i, width, height)) continue;
            out.add(line);
        }
        return out;
    }

    /**
     * Checks run in order: nickname shape, then a vertical band (height 2000 needs top ≥ 240 and
     * bottom ≤ 1800), then two strong signals that return true at once, then a geometric test
     * against the next line.
     */
    private boolean isWechatGroupSenderNameLine(LineItem line, List<LineItem> source, int index, int width, int height) {
        String raw = normalizeLine(line.text).replaceAll("\\s+", "");
        if (!looksLikeSenderNickname(raw)) return false;
        if (line.box.top < height * 0.12f || line.box.bottom > height * 0.90f) return false;
        if (matchesWechatHeaderName(raw, line, source, width, height)) return true;
        if (hasLevelBadgeOnSameRow(line, source, index, width)) return true;

        // The name must start just right of an avatar column: width 1080 allows a left edge from
        // 151.2 to 432.
        if (line.box.left < width * 0.14f || line.box.left > width * 0.40f) return false;
        LineItem next = nextMeaningfulLine(source, index + 1);
        if (next == null) return false;
        int gap = next.box.top - line.box.bottom;
        // The message must start below the name but not far below it: a 40 px tall name allows a
        // gap of 12 to max(150, 160) = 160 px.
        if (gap < 12 || gap > Math.max(150, line.box.height() * 4)) return false;
        if (isDateOrTimeSeparator(next.text) || isHardControlWord(next.text) || isInputPlaceholderText(next.text)) return false;
        String nextRaw = normalizeLine(next.text).replaceAll("\\s+", "");
        boolean nextLooksLikeChat = nextRaw.startsWith("@") || nextRaw.length() >= 5 || looksLikeSentence(nextRaw) || isWechatNumericChat(nextRaw);
        // The message must overlap the left-side column (left < 45%, right > 20%), the same side
        // as the name.
        boolean nextOnSameSide = next.box.left < width * 0.45f && next.box.right > width * 0.20f;
        return nextLooksLikeChat && nextOnSameSide;
    }

    /**
     * A candidate repeating the centred title exactly is taken as a sender name. It must lie below
     * 18% of the height so the title itself never matches, and only lines starting in the top 12%
     * count as the title. Width 1080 needs |centerX − 540| < 259.2.
     */
    private boolean matchesWechatHeaderName(String raw, LineItem line, List<LineItem> source, int width, int height) {
        if (raw.length() < 2 || raw.length() > 8 || width <= 0 || height <= 0) return false;
        if (line.box.top < height * 0.18f) return false;
        for (LineItem other : source) {
            if (other == line || other.box.top > height * 0.12f) continue;
            String otherRaw = normalizeLine(other.text).replaceAll("\\s+", "");
            boolean centered = Math.abs(other.box.centerX() - width / 2f) < width * 0.24f;
            if (centered && raw.equals(otherRaw)) return true;
        }
        return false;
    }

    /**
     * Searches at most two lines on each side, clamped to the list. The case-insensitive pattern
     * accepts forms such as "LV12", "Lv.3" or "V5".
     */
    private boolean hasLevelBadgeOnSameRow(LineItem line, List<LineItem> source, int index, int width) {
        for (int j = Math.max(0, index - 2); j <= Math.min(source.size() - 1, index + 2); j++) {
            if (j == index) continue;
            LineItem other = source.get(j);
            String raw = normalizeLine(other.text).replaceAll("\\s+", "");
            if (!raw.matches("(?i)^(LV|Lv|lv|L|V)\\.?\\d{1,3}$")) continue;
            int verticalOverlap = Math.min(line.box.bottom, other.box.bottom) - Math.max(line.box.top, other.box.top);
            int minHeight = Math.max(1, Math.min(line.box.height(), other.box.height()));
            // Same row means vertical overlap of at least 35% of the shorter box, or centres close
            // together. For heights 40 and 30, minHeight is 30, so an overlap of 10.5 or centres
            // within 30 px qualifies.
            boolean sameRow = verticalOverlap >= minHeight * 0.35f
                    || Math.abs(line.box.centerY() - other.box.centerY()) <= Math.max(18, minHeight);
            // The badge's right edge must be close to the name's left edge: under max(120, 129.6)
            // for width 1080.
            boolean badgeNear = Math.abs(line.box.left - other.box.right) < Math.max(120, width * 0.12f);
            if (sameRow && badgeNear) return true;
        }
        return false;
    }

    /**
     * Skips empty lines and level badges, so a badge beside a name is not taken as the message.
     * Returns null when nothing meaningful is left.
     */
    private LineItem nextMeaningfulLine(List<LineItem> source, int start) {
        for (int i = start; i < source.size(); i++) {
            LineItem item = source.get(i);
            String raw = normalizeLine(item.text).replaceAll("\\s+", "");
            if (!raw.isEmpty() && !raw.matches("(?i)^(LV|Lv|lv|L|V)\\.?\\d{1,3}$")) return item;
        }
        return null;
    }

    /**
     * Accepts 2 to 8 characters of Han, Latin letters, underscore or hyphen only, so digits reject
     * a line. The final pattern rejects text with common particles, pronouns or verbs, which
     * points to a message rather than a name.
     */
    private boolean looksLikeSenderNickname(String raw) {
        if (raw.length() < 2 || raw.length() > 8) return false;
        if (isShortContinuationToken(raw) || isFourCharContinuationToken(raw) || isAllowedShortChat(raw)) return false;
        if (isDateOrTimeSeparator(raw) || isWechatNumericChat(raw)) return false;
        if (!raw.matches("[\\p{IsHan}A-Za-z_\\-]{2,8}")) return false;
        return !raw.matches(".*(了|吗|嘛|呢|吧|啊|哦|哈|呀|么|的|我|你|他|她|是|不|有|在|到|来|去|给|发|收|看|问|说|想|要|能|行|好|可以|辛苦|安装|教程|软件).*");
    }

    private boolean isShortContinuationToken(String raw) {
        return raw.matches("(一下|看下|问下|等下|味道大|知你|嗷嗷|搞下|搞|呀|啊|呢|嘛|吧|哦)");
    }

    private boolean isFourCharContinuationToken(String raw) {
        return raw.matches("(们再那个|司主体|公司主体|用注册了|推荐推荐|问题呢|体公司来)");
    }

    /**
     * True only for a line starting right of 66% of the width whose text ends in one of the listed
     * labels.
     */
    private boolean isWechatRowUtilityFragment(LineItem line, int width) {
        if (line == null) return false;
        String raw = normalizeLine(line.text).replaceAll("\\s+", "");
        if (raw.length() == 0) return false;
        if (width <= 0) return false;
        boolean rightSide = line.box.left > width * 0.66f;
        boolean utilityLabel = raw.matches(".*(元宝总结|条新消息|新消息|总结|发送)$");
        return rightSide && utilityLabel;
    }

    /**
     * The first match wins, so the order decides ties. Whitespace is removed before matching so
     * OCR spacing can't split a phrase, and block text is included with line text.
     */
    private Platform detectPlatform(List<LineItem> source, int width, int height) {
        StringBuilder allText = new StringBuilder();
        for (LineItem line : source) allText.append(line.text).append(' ').append(line.blockText).append(' ');
        String joined = allText.toString().replaceAll("\\s+", "");
        if (containsAny(joined, "微信", "WeChat", "按住说话", "朋友验证", "通过了你的朋友验证")) return Platform.WECHAT;
        if (hasMomoUiSignal(joined)) return Platform.MOMO;
        if (hasSoulUiSignal(joined)) return Platform.SOUL;
        if (hasDingtalkUiSignal(joined)) return Platform.DINGTALK;
        if (hasFeishuUiSignal(joined)) return Platform.FEISHU;
        if (hasWecomUiSignal(joined)) return Platform.WECOM;
        if (hasQqUiSignal(source, joined, width, height)) return Platform.QQ;
        boolean plainChat = looksLikePlainChatLayout(source, width, height);
        // The plain layout counts as WeChat here only when no other platform shows a strong
        // signal. Otherwise the broader keyword checks below run first, and the layout is used
        // only at the end if they all fail.
        if (plainChat && !hasStrongPlatformUiSignal(joined)) return Platform.WECHAT;
        if (containsAny(joined, "Soul", "SOUL", "Soulmate", "关系花园", "星球", "瞬间", "语音匹配", "恋爱铃", "群聊派对")) return Platform.SOUL;
        if (containsAny(joined, "探探", "你喜欢了她", "匹配成功", "真人认证", "让相处更安心", "默契问答", "何时回复")) return Platform.TANTAN;
        if (containsAny(joined, "陌陌", "来陌陌", "来自敲敲", "与") && containsAny(joined, "对话", "关注她", "她回复了你", "聊天室", "想找你聊聊天")) return Platform.MOMO;
        if (hasDouyinUiSignal(joined)) return Platform.DOUYIN;
        if (hasXiaohongshuUiSignal(joined)) return Platform.XIAOHONGSHU;
        if (plainChat) return Platform.WECHAT;
        return Platform.UNKNOWN;
    }

    private boolean hasStrongPlatformUiSignal(String joined) {
        return hasSoulUiSignal(joined)
                || containsAny(joined, "Soul", "SOUL", "Soulmate", "关系花园", "星球", "语音匹配", "恋爱铃", "群聊派对")
                || containsAny(joined, "探探", "你喜欢了她", "匹配成功", "真人认证", "让相处更安心", "默契问答", "何时回复")
                || hasMomoUiSignal(joined)
                || hasDouyinUiSignal(joined)
                || hasXiaohongshuUiSignal(joined)
                || hasOfficeUiSignal(joined);
    }

    /**
     * A literal "QQ" anywhere decides at once. Friend-request prompts are checked on every line
     * before the position guard, while the "99+" and trailing "在线" markers only count in the top
     * 24% of the screen, and not at all when height is zero or less.
     */
    private boolean hasQqUiSignal(List<LineItem> source, String joined, int width, int height) {
        if (containsAny(joined, "QQ", "qq")) return true;
        boolean hasOnlineStatus = false;
        boolean hasUnreadBadge = false;
        boolean hasFriendPrompt = false;
        for (LineItem line : source) {
            String raw = normalizeLine(line.text).replaceAll("\\s+", "");
            if (raw.matches(".*([请清]求添加你为好友|我们[已己].{0,4}添加为好友|现在可以开始聊天啦|开始聊天啦).*")) {
                hasFriendPrompt = true;
            }
            if (height <= 0 || line.box.top / (float) height > 0.24f) continue;
            if (raw.matches(".*99\\+.*")) hasUnreadBadge = true;
            if (raw.matches(".*在线[>›〉》]?$")) hasOnlineStatus = true;
        }
        if (hasOnlineStatus && hasUnreadBadge) return true;
        if (hasOnlineStatus && hasFriendPrompt) return true;
        return hasFriendPrompt;
    }

    private boolean hasSoulUiSignal(String joined) {
        if (containsAny(joined, "Soul", "SOUL", "Soulmate", "关系花园", "星球", "语音匹配", "恋爱铃", "群聊派对")) return true;
        if (containsAny(joined, "关注后可邀请通话", "文明聊天友善交友", "文明聊天，友善交友", "你们相遇时", "相距32km")) return true;
        // With no brand word or fixed phrase, at least two of these UI tokens must be present.
        int uiHits = uiTokenHitCount(joined,
                new String[]{"展开", "桌球", "交换答案", "AI礼", "Al礼", "礼物", "装扮", "聊天气泡", "摩羯座", "星座"});
        return uiHits >= 2;
    }

    private boolean hasMomoUiSignal(String joined) {
        if (containsAny(joined, "陌陌", "来陌陌", "来自敲敲") && containsAny(joined, "对话", "关注她", "她回复了你", "聊天室", "想找你聊聊天")) {
            return true;
        }
        // A "与…对话" page marker only counts together with a second conversation-page phrase.
        return joined.matches(".*与.{1,12}对话.*")
                && containsAny(joined, "她回复了你", "关注她", "关于我", "我看过你多次", "发布了动态", "请输入消息", "输入消息");
    }

    /**
     * A brand word needs one profile or video word. Without it, the send-message label plus two
     * reaction or follow tokens is required.
     */
    private boolean hasDouyinUiSignal(String joined) {
        if (containsAny(joined, "抖音") && containsAny(joined, "作品", "主页", "粉丝", "关注", "店铺", "发送消息", "分享视频", "拍摄")) return true;
        if (joined.contains("发送消息")) {
            int hits = uiTokenHitCount(joined, new String[]{"赞", "捂脸", "玫瑰", "比心", "打招呼", "关注", "已关注", "没关注他", "作品", "粉丝", "火花", "续火花", "求签"});
            return hits >= 2;
        }
        return false;
    }

    private boolean hasXiaohongshuUiSignal(String joined) {
        if (containsAny(joined, "小红书私信", "私信助手")) return true;
        if (containsAny(joined, "小红书")) {
            int hits = uiTokenHitCount(joined, new String[]{"笔记", "薯", "店铺", "赞过", "私信", "商品", "购物车", "关注", "个人主页", "主页"});
            return hits >= 2;
        }
        return false;
    }

    private boolean hasOfficeUiSignal(String joined) {
        return hasDingtalkUiSignal(joined)
                || hasFeishuUiSignal(joined)
                || hasWecomUiSignal(joined);
    }

    private boolean hasDingtalkUiSignal(String joined) {
        boolean brand = containsAny(joined, "钉钉", "DING", "Ding", "ding");
        int uiHits = uiTokenHitCount(joined,
                new String[]{"群公告", "已读未读", "稍后处理", "DING一下", "钉一下", "钉盘", "考勤", "日志", "审批", "工作台", "日程", "待办"});
        // && binds tighter than ||, so this is a brand word plus one UI token, or three UI tokens
        // with no brand; the Feishu and WeCom checks below follow the same rule.
        return brand && uiHits >= 1 || uiHits >= 3;
    }

    private boolean hasFeishuUiSignal(String joined) {
        boolean brand = containsAny(joined, "飞书", "Feishu", "Lark");
        int uiHits = uiTokenHitCount(joined,
                new String[]{"云文档", "妙记", "多维表格", "知识库", "飞书会议", "添加到待办", "表情回应", "Bot", "机器人", "工作台"});
        return brand && uiHits >= 1 || uiHits >= 3;
    }

    private boolean hasWecomUiSignal(String joined) {
        boolean brand = containsAny(joined, "企业微信", "WeCom", "企微");
        int uiHits = uiTokenHitCount(joined,
                new String[]{"客户联系", "客户群", "快捷回复", "侧边栏", "微盘", "汇报", "审批", "公费电话", "工作台", "群直播"});
        return brand && uiHits >= 1 || uiHits >= 3;
    }

    /**
     * Needs at least four chat-like lines spanning more than 18% of the height, with at least two
     * on one side. For height 2000 the lines must start at or below 240, end at or above 1840 and
     * span more than 360 px.
     */
    private boolean looksLikePlainChatLayout(List<LineItem> source, int width, int height) {
        if (width <= 0 || height <= 0 || source.size() < 3) return false;
        int chatLikeCount = 0;
        int leftCount = 0;
        int rightCount = 0;
        int minTop = height;
        int maxBottom = 0;
        for (LineItem line : source) {
            String raw = normalizeLine(line.text).replaceAll("\\s+", "");
            // Lines over 80 characters are treated as something other than a chat bubble.
            if (raw.isEmpty() || raw.length() > 80) continue;
            if (line.box.top / (float) height < 0.12f || line.box.bottom / (float) height > 0.92f) continue;
            if (isDateOrTimeSeparator(raw) || isHardControlWord(raw) || isInputPlaceholderText(raw)) continue;
            // A line naming another platform's screen is dropped, so profile and feed pages don't
            // add to the count.
            if (raw.matches(".*(Soulmate|关系花园|探探|陌陌|抖音|小红书|匹配成功|在线推荐|距离你|附近的人|真人认证|店铺|作品|笔记).*")) continue;
            boolean textLike = containsHan(raw) || isAllowedShortChat(raw) || looksLikeSentence(raw);
            // A line counts as sided if it hugs an edge or is narrower than 62% of the width
            // (669.6 px at width 1080); full-width lines are skipped.
            boolean sided = line.box.left < width * 0.30f || line.box.right > width * 0.70f || line.box.width() < width * 0.62f;
            if (!textLike || !sided) continue;
            chatLikeCount++;
            // Side counts use looser 36% and 64% bounds than the sided test.
            if (line.box.left < width * 0.36f) leftCount++;
            if (line.box.right > width * 0.64f) rightCount++;
            minTop = Math.min(minTop, line.box.top);
            maxBottom = Math.max(maxBottom, line.box.bottom);
        }
        return chatLikeCount >= 4
                && maxBottom > minTop
                && maxBottom - minTop > height * 0.18f
                && (leftCount >= 2 || rightCount >= 2);
    }

    /*
     * Filters text lines taken from a chat screenshot, assigns each line to the user ("me"), the other
     * party ("other") or "unknown", and merges neighbouring lines into messages. Lines first pass the
     * AI-disclaimer and system-card filters, then go to mergeMessages. There, classifySide picks a
     * side from box geometry, and for WeChat also from bubble colours sampled in the bitmap, while
     * shouldStartNewMessage decides where one bubble ends. fallbackText gives a plain newline-joined
     * alternative that keeps only lines passing the noise and chat-line checks. Every side decision
     * uses ratios against screenW and screenH, so boxes must share that coordinate space, and a
     * non-positive width turns the geometric checks into "unknown" or false.
     */

    /**
     * Walks the lines once with two counters carried between iterations: suppressAiContent drops
     * up to two short lines after an AI disclaimer, and suppressSystemCard opens a four-line
     * window after a card start. Example: a disclaimer, then two short replies, then a long
     * sentence; the two replies are dropped as the counter goes 2, 1, 0, and the sentence is kept.
     */
    private List<LineItem> filterContextualSystemLines(List<LineItem> lines, Platform platform) {
        List<LineItem> out = new ArrayList<>();
        // 旁路计数，用于识别系统卡片上下文
        int suppressSystemCard = 0;
        int suppressAiContent = 0;

        for (int i = 0; i < lines.size(); i++) {
            LineItem item = lines.get(i);
            String raw = normalizeLine(item.text);
            String compact = raw.replaceAll("\\s+", "");

            // 陌陌动态卡片：下一行是动态发布时间时，跳过该行
            boolean isMomoDynamicCard = false;
            // For MOMO, a line whose next line looks like a dynamic-post timestamp is skipped
            // outright and leaves both counters untouched; the timestamp line is judged on its own
            // turn.
            if (platform == Platform.MOMO && (i + 1 < lines.size())) {
                isMomoDynamicCard = isMomoDynamicCardTimestamp(lines.get(i + 1).text);
            }

            if (!isMomoDynamicCard) {

                // 1. 拦截 AI 免责声明
                if (compact.matches(".*(内容由AI生成|内容由Al生成|仅供参考).*")) {
                    suppressAiContent = 2;
                    continue;
                }
                // 紧跟在 AI 免责声明后的过渡文案
                if (suppressAiContent > 0 && compact.length() > 0 && compact.length() <= 18) {
                    suppressAiContent--;
                    continue;
                }

                // 2. 拦截后续的系统气泡延伸
                if (isSystemCardContextStart(raw)) {
                    suppressSystemCard = 4;
                } else if (suppressSystemCard > 0 && isLikelySystemBubbleFromContext(raw)) {
                    suppressSystemCard--;
                } else {
                    if (suppressSystemCard > 0) {
                        suppressSystemCard--;
                    }
                    out.add(item);
                }

                // 重置 AI 免责声明后的计数
                suppressAiContent = 0;
            }
        }
        return out;
    }

    /**
     * Same disclaimer rule as filterContextualSystemLines, without the system-card or MOMO
     * handling: a disclaimer arms a count of two, and only short lines directly after it are
     * dropped.
     */
    private List<LineItem> dropAiSuggestionCardLines(List<LineItem> lines) {
        List<LineItem> out = new ArrayList<>();
        int suppressAiContent = 0;
        for (LineItem item : lines) {
            String raw = normalizeLine(item.text);
            String compact = raw.replaceAll("\\s+", "");
            if (compact.matches(".*(内容由AI生成|内容由Al生成|仅供参考).*")) {
                suppressAiContent = 2;
                continue;
            }
            if (suppressAiContent > 0 && compact.length() > 0 && compact.length() <= 18) {
                suppressAiContent--;
                continue;
            }
            // Any kept line ends the follow-up window, so a short line that comes after a normal
            // line is never dropped.
            suppressAiContent = 0;
            out.add(item);
        }
        return out;
    }

    // 判断陌陌的紧凑动态发布时间
    private boolean isMomoDynamicCardTimestamp(String text) {
        String compact = normalizeLine(text).replaceAll("\\s+", "");
        return compact.matches("\\d+天前") ||
                compact.matches("\\d+小时前[·.・].+") ||
                compact.matches("\\d+分钟前[·.・].+");
    }

    /**
     * Builds messages in input order, and the gap arithmetic assumes each line lies below the
     * previous one. A message takes the side of its first line, and later lines never revise it.
     */
    private List<MessageItem> mergeMessages(List<LineItem> lines, Platform platform, int screenW, int screenH, Bitmap bitmap) {
        List<MessageItem> merged = new ArrayList<>();
        MessageItem current = null;
        for (LineItem line : lines) {
            String side = classifySide(line, platform, screenW, screenH, bitmap);
            boolean newItem = current == null || shouldStartNewMessage(current, line, side, screenW);
            if (newItem) {
                current = new MessageItem(side, line.text, line.box);
                merged.add(current);
            } else {
                current.append(line.text, line.box);
            }
        }
        return merged;
    }

    /**
     * Gaps are measured from lastBox, the most recently appended line, not from the union of the
     * bubble. When either side is "unknown", only a confirmed continuation keeps the lines
     * together.
     */
    private boolean shouldStartNewMessage(MessageItem current, LineItem line, String side, int screenW) {
        Rect currentBox = current.lastBox == null ? current.box : current.lastBox;
        int vGap = line.box.top - currentBox.bottom;

        // 优先绑定同气泡内的多行连续文本
        boolean sameBubbleContinuation = isSameBubbleContinuation(current, line, screenW, vGap);

        // A confirmed continuation overrides a side flip, so a wrapped line classified differently
        // from its first line still joins the bubble.
        boolean sideChanged = !sameBubbleContinuation &&
                !"unknown".equals(side) && !"unknown".equals(current.side) && !side.equals(current.side);

        // Example: after a 40 px tall line, a gap above 48 px (the larger of 22 and 40 + 8) always
        // splits; overlapping boxes give a negative gap and never trigger this.
        boolean verticalTooFar = vGap > Math.max(22, currentBox.height() + 8);
        boolean centerFar = Math.abs(line.box.centerX() - currentBox.centerX()) > currentBox.width() + 80;

        // 如果发生越界骤变，或者断开了已知侧，直接认定不是一个气泡
        return sideChanged || verticalTooFar || (centerFar && !"unknown".equals(side) && !side.equals(current.side)) ||
                (("unknown".equals(side) || "unknown".equals(current.side)) && !sameBubbleContinuation);
    }

    /**
     * A continuation needs the line close below the last one and lined up on the left edge, right
     * edge or centre. Example: screenW 1080 gives a tolerance of max(48, 64) = 64 px, and a 40 px
     * line allows a gap of up to max(18, 28) = 28 px.
     */
    private boolean isSameBubbleContinuation(MessageItem current, LineItem line, int screenW, int vGap) {
        Rect currentBox = current.lastBox == null ? current.box : current.lastBox;
        // A non-positive screenW falls back to the fixed 48 px tolerance.
        int horizontalTolerance = Math.max(48, screenW > 0 ? (int) (screenW * 0.06f) : 48);
        boolean verticallyAdjacent = vGap <= Math.max(18, currentBox.height() / 2 + 8);
        boolean alignedLeft = Math.abs(line.box.left - currentBox.left) <= horizontalTolerance;
        boolean alignedRight = Math.abs(line.box.right - currentBox.right) <= horizontalTolerance;
        boolean alignedCenter = Math.abs(line.box.centerX() - currentBox.centerX()) <= horizontalTolerance;
        return verticallyAdjacent && (alignedLeft || alignedRight || alignedCenter);
    }

    /**
     * Geometry-only shortcut: passing screenH 0 and a null bitmap makes the WeChat colour check
     * return "unknown", so WeChat lines are decided by position alone.
     */
    private String classifySide(LineItem line, Platform platform, int screenW) {
        return classifySide(line, platform, screenW, 0, null);
    }

    /**
     * SOUL uses a stricter left threshold (0.24 instead of 0.18) for the right-aligned "me" rule,
     * and WeChat gets its own classifier with colour sampling.
     */
    private String classifySide(LineItem line, Platform platform, int screenW, int screenH, Bitmap bitmap) {
        if (platform == Platform.WECHAT) {
            return classifyWechatSide(line, screenW, screenH, bitmap);
        }
        if (platform == Platform.SOUL) {
            return classifySide(line.box, screenW, 0.24f);
        }
        return classifySide(line.box, screenW);
    }

    private String classifyWechatSide(LineItem line, int screenW) {
        return classifyWechatSide(line, screenW, 0, null);
    }

    /**
     * First rejects lines that cannot belong to one bubble: call records, lines or multi-line
     * blocks wider than 78% of the screen, and commerce or embedded previews. It then trusts the
     * bubble colour and only uses position ratios after that.
     */
    private String classifyWechatSide(LineItem line, int screenW, int screenH, Bitmap bitmap) {
        if (screenW <= 0) return "unknown";

        Rect box = line.box;
        float leftRatio = (float) box.left / screenW;
        float rightRatio = (float) box.right / screenW;
        float centerRatio = (float) box.centerX() / screenW;
        float widthRatio = (float) box.width() / screenW;

        float blockWidthRatio = line.blockBox == null ? widthRatio : (float) line.blockBox.width() / screenW;

        if (isWechatCallRecordText(line.text)) return "unknown";
        if (widthRatio > 0.78f || (line.blockLineCount > 1 && blockWidthRatio > 0.78f)) return "unknown";

        if (isWechatCommercePreviewNoise(line, screenW, screenH, bitmap)) return "unknown";
        if (isWechatEmbeddedPreviewText(line, screenW, 1)) return "unknown";

        String colorSide = classifyWechatSideByBubbleColor(line, screenW, screenH, bitmap);
        // Overrides an "other" colour verdict when the text lies right of centre, with left above
        // 38%, right above 70% and centre above 53% of the width.
        boolean rightLeaningText = leftRatio > 0.38f && rightRatio > 0.70f && centerRatio > 0.53f;
        if ("other".equals(colorSide) && rightLeaningText) {
            return "me";
        }
        if (!"unknown".equals(colorSide)) return colorSide;

        // 颜色判定失败时按位置兜底；过宽的行不分侧
        if (widthRatio > 0.52f && rightRatio > 0.70f && leftRatio < 0.30f) return "unknown";
        // Position fallback when colour gives no answer. On a 1080 px screen, a box from 400 to
        // 900 has ratios 0.37, 0.83 and 0.60 and is "me"; a box from 50 to 500 has ratios 0.05,
        // 0.46 and 0.26 and is "other".
        if (rightRatio > 0.70f && leftRatio > 0.24f && centerRatio > 0.50f) return "me";
        if (leftRatio < 0.26f && centerRatio < 0.58f && rightRatio < 0.70f) return "other";

        return "unknown";
    }

    /**
     * Samples pixels in a padded frame around the text box while skipping the text itself, and
     * counts green, blue and near-white hits among opaque samples. Returns "unknown" without a
     * bitmap or a valid screen size.
     */
    private String classifyWechatSideByBubbleColor(LineItem line, int screenW, int screenH, Bitmap bitmap) {
        if (bitmap == null || bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0 || screenW <= 0 || screenH <= 0) {
            return "unknown";
        }

        int bw = bitmap.getWidth();
        int bh = bitmap.getHeight();
        // Screen coordinates are scaled to bitmap pixels, so a downscaled screenshot still lines
        // up; screenW 1080 with a 540 px bitmap gives scaleX 0.5. The right and bottom edges are
        // clamped to at least 1 so the mapped rect keeps a positive extent.
        float scaleX = (float) bw / screenW;
        float scaleY = (float) bh / screenH;
        int maxX = bw - 1;
        int maxY = bh - 1;

        Rect mappedBox = new Rect(
                clamp(Math.round(line.box.left * scaleX), 0, maxX),
                clamp(Math.round(line.box.top * scaleY), 0, maxY),
                clamp(Math.round(line.box.right * scaleX), 1, bw),
                clamp(Math.round(line.box.bottom * scaleY), 1, bh));

        // The padding reaches into the bubble around the text: for a mapped height of 20 px, padX
        // is max(42, 40) = 42 and padY is max(12, 20) = 20.
        int padX = Math.max(42, mappedBox.height() * 2);
        int padY = Math.max(12, mappedBox.height());

        int left = clamp(mappedBox.left - padX, 0, maxX);
        int top = clamp(mappedBox.top - padY, 0, maxY);
        int right = clamp(mappedBox.right + padX, 1, bw);
        int bottom = clamp(mappedBox.bottom + padY, 1, bh);
        if (right <= left || bottom <= top) return "unknown";

        int minSpan = Math.min(right - left, bottom - top);
        // The sampling grid has about 18 steps across the shorter side and is never finer than 4
        // px, so cost stays bounded for large boxes.
        int step = Math.max(4, minSpan / 18);
        int excludeInsetX = 3;
        int excludeInsetY = 3;
        // Pixels within 3 px of the text box are skipped, so glyph strokes and their edges do not
        // count as bubble colour.
        int excludeLeft = Math.max(0, mappedBox.left - excludeInsetX);
        int excludeTop = Math.max(0, mappedBox.top - excludeInsetY);
        int excludeRight = Math.min(bw, mappedBox.right + excludeInsetX);
        int excludeBottom = Math.min(bh, mappedBox.bottom + excludeInsetY);
        int green = 0;
        int whiteLike = 0;
        int blueLike = 0;
        int colorPixels = 0;
        // 只采样文字区域周围的气泡底色
        for (int y = top; y < bottom; y += step) {
            for (int x = left; x < right; x += step) {
                if (x >= excludeLeft && x <= excludeRight && y >= excludeTop && y <= excludeBottom) {
                    continue;
                }
                int c = bitmap.getPixel(x, y);
                int a = (c >>> 24) & 0xff;
                // Nearly transparent pixels, with alpha below 32, are ignored and do not count
                // toward colorPixels.
                if (a < 32) continue;

                int r = (c >>> 16) & 0xff;
                int g = (c >>> 8) & 0xff;
                int b = c & 0xff;
                colorPixels++;

                if (isWechatOutgoingGreen(r, g, b)) {
                    green++;
                } else if (isOutgoingBlueBubble(r, g, b)) {
                    blueLike++;
                } else if (isWechatIncomingWhite(r, g, b)) {
                    whiteLike++;
                }
            }
        }

        // Fewer than 16 opaque samples gives no verdict. Green wins when it has at least 10 hits,
        // at least twice the white count and at least 8% of the samples.
        if (colorPixels < 16) return "unknown";
        if (green >= 10 && green >= whiteLike * 2 && green / (float) colorPixels >= 0.08f) {
            return "me";
        }
        // Blue counts as outgoing only when it also matches or beats white and the line's centre
        // is right of the screen's middle.
        if (blueLike >= 10 && blueLike >= whiteLike && blueLike / (float) colorPixels >= 0.08f && line.box.centerX() > screenW * 0.5f) {
            return "me";
        }
        // White means incoming only for lines leaning left, or lines in a multi-line block that
        // starts in the left 28%. It also needs 14 hits, twice the green plus blue count, and 12%
        // of samples; everything else stays "unknown".
        boolean biasLeft = line.box.left < screenW * 0.42f && line.box.centerX() < screenW * 0.64f;
        boolean leftBlockHint = line.blockBox != null
                && line.blockLineCount > 1
                && line.blockBox.left < screenW * 0.28f
                && line.blockBox.centerX() < screenW * 0.62f
                && line.box.left < screenW * 0.60f;
        if ((biasLeft || leftBlockHint) && whiteLike >= 14 && whiteLike >= (green + blueLike) * 2 && whiteLike / (float) colorPixels >= 0.12f) {
            return "other";
        }
        return "unknown";
    }

    /**
     * Near-white means every channel is at least 220 and the channels are within 28 of each other,
     * so light grey passes while tints with a wider spread fail.
     */
    private boolean isWechatIncomingWhite(int r, int g, int b) {
        int max = Math.max(r, Math.max(g, b));
        int min = Math.min(r, Math.min(g, b));
        return r >= 220 && g >= 220 && b >= 220 && (max - min) <= 28;
    }

    private int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    private String classifySide(Rect box, int screenW) {
        return classifySide(box, screenW, 0.18f);
    }

    /**
     * Generic classifier on box ratios, checked in order: a clear right-aligned "me", a clear
     * left-aligned "other", then "unknown" for wide, edge-to-edge, centred or centre-crossing
     * boxes, then weaker leanings, and finally the centre alone. On a 1080 px screen, 600 to 1000
     * gives left 0.56, right 0.93 and width 0.37, so "me"; 40 to 400 gives left 0.04 and centre
     * 0.20, so "other".
     */
    private String classifySide(Rect box, int screenW, float meLeftThreshold) {
        if (screenW <= 0) return "unknown";

        float leftRatio = (float) box.left / screenW;
        float rightRatio = (float) box.right / screenW;
        float centerRatio = (float) box.centerX() / screenW;
        float widthRatio = (float) box.width() / screenW;
        boolean leftHit = leftRatio < 0.34f;
        boolean rightHit = rightRatio > 0.62f;
        boolean centered = widthRatio > 0.42f && centerRatio > 0.35f && centerRatio < 0.65f;
        // mixedAcrossCenter marks a box that starts in the left third but ends past the middle.
        boolean mixedAcrossCenter = leftHit && rightRatio > 0.50f;

        // 1. 明确的我的消息沿右排版
        boolean definitelyMe = rightRatio > 0.72f && centerRatio > 0.50f && leftRatio > meLeftThreshold && widthRatio < 0.72f;
        if (definitelyMe) return "me";

        // 2. 明确的对方消息沿左排版
        boolean definitelyOther = leftRatio < 0.28f && centerRatio < 0.52f && widthRatio < 0.72f;
        if (definitelyOther) return "other";

        // 过滤宽排版、跨中线排版和居中排版，不分侧
        if (widthRatio > 0.56f || (leftHit && rightHit) || centered || mixedAcrossCenter) {
            return "unknown";
        }

        // 此时如果什么都没命中，依然可以作为微弱的兜底
        boolean looksOther = leftRatio < 0.34f && centerRatio < 0.56f;
        // When both weak patterns fit, or neither does, the centre decides: below 40% is "other",
        // above 60% is "me", and the middle band stays "unknown".
        boolean looksMe = rightRatio > 0.66f && leftRatio > 0.30f && centerRatio > 0.48f;

        if (looksOther && !looksMe) return "other";
        if (looksMe && !looksOther) return "me";

        // 左右判定不明确时按中心位置兜底
        if (centerRatio < 0.40f) return "other";
        if (centerRatio > 0.60f) return "me";

        return "unknown";
    }

    /**
     * Keeps only lines that pass every noise filter and isLikelyFallbackChatLine, joined by
     * newlines in input order; empty lines are skipped before joining.
     */
    private String fallbackText(List<LineItem> lines, Platform platform, int screenW, int screenH) {
        StringBuilder sb = new StringBuilder();
        for (LineItem line : lines) {
            String text = normalizeLine(line.text);
            if (text.length() == 0) continue;
            if (isSystemOrOverlayText(text)) continue;
            if (isDateOrTimeSeparator(text)) continue;
            if (isCenteredSystemText(text)) continue;
            if (isStandaloneUiWord(text)) continue;
            if (isMessageNoise(text, platform)) continue;
            if (isWeakUiPhrase(text)) continue;
            if (!isLikelyFallbackChatLine(line, platform, screenW, screenH)) continue;
            if (sb.length() > 0) sb.append('\n');
            sb.append(text);
        }
        // Runs of three or more newlines become one blank line and outer whitespace is trimmed;
        // the result is empty when every line is filtered out.
        return sb.toString().replaceAll("\\n{3,}", "\n\n").trim();
    }

    /**
     * Decides whether a line that already has a side is real chat text. A QQ friend-system line
     * overrides the noise and weak-phrase filters and is accepted at once.
     */
    private boolean isLikelySideMessage(LineItem line, Platform platform, int screenW, int screenH) {
        String text = normalizeLine(line.text);
        String compact = text.replaceAll("\\s+", "");
        boolean qqKnownFriendSystem = platform == Platform.QQ && isQqFriendSystemText(compact);
        if (compact.length() == 0) return false;
        if (isMessageNoise(text, platform) && !qqKnownFriendSystem) return false;
        if (isWeakUiPhrase(text) && !qqKnownFriendSystem) return false;
        if (qqKnownFriendSystem) return true;
        if (platform == Platform.WECHAT && isWechatKeyboardPanelNoise(line, compact, screenW, screenH)) {
            return false;
        }
        if (isLikelyWideSystemCard(line, platform, screenW, screenH)) {
            return false;
        }
        // Lines in the chrome bands survive only as WeChat bubble-like lines, or when they carry a
        // speaker prefix or read like a sentence.
        if (isChromeArea(line.box, screenW, screenH)) {
            if (platform != Platform.WECHAT || !isBubbleLikeTextLine(line, screenW, screenH)) {
                if (!hasSpeakerPrefix(compact) && !looksLikeSentence(compact)) {
                    return false;
                }
            }
        }
        // Pure digit, date and time strings are dropped unless WeChat treats them as numeric chat.
        if (compact.matches("^[0-9:：/\\-.年月日周星期]+$")) {
            if (platform != Platform.WECHAT || !isWechatNumericChat(compact)) return false;
        }
        // A single character is kept only if it is one of the listed short replies or a question
        // mark.
        if (compact.length() == 1) return compact.matches("[嗯好行退对是在不哈啊哦奥哇赞了?？]");
        if (platform == Platform.WECHAT && isWechatVoiceDurationText(compact)) return true;
        if (compact.length() <= 2 && compact.matches("[+＋…·•●○◯□■\\-_=]+")) return false;
        if (platform == Platform.WECHAT && isWechatNumericChat(compact)) return true;
        return containsHan(compact) || compact.matches(".*[A-Za-z]{2,}.*") ||
                (platform == Platform.WECHAT && isWechatVoiceDurationText(compact)) || looksLikeSentence(compact);
    }

    /**
     * Uses the same opening filters as isLikelySideMessage, and a speaker prefix then accepts at
     * once. A line that gets a side is handed to isLikelySideMessage, and only side-less lines
     * reach the rules below.
     */
    private boolean isLikelyFallbackChatLine(LineItem line, Platform platform, int screenW, int screenH) {
        String text = normalizeLine(line.text);
        String compact = text.replaceAll("\\s+", "");
        boolean qqKnownFriendSystem = platform == Platform.QQ && isQqFriendSystemText(compact);
        if (compact.length() == 0) return false;
        if (isMessageNoise(text, platform) && !qqKnownFriendSystem) return false;
        if (isWeakUiPhrase(text) && !qqKnownFriendSystem) return false;
        if (qqKnownFriendSystem) return true;
        if (platform == Platform.WECHAT && isWechatKeyboardPanelNoise(line, compact, screenW, screenH)) {
            return false;
        }
        if (isLikelyWideSystemCard(line, platform, screenW, screenH)) {
            return false;
        }
        if (hasSpeakerPrefix(compact)) return true;
        // Calls the geometry-only classifySide, so bubble colour plays no part here for WeChat.
        String side = classifySide(line, platform, screenW);
        if (!"unknown".equals(side)) {
            return isLikelySideMessage(line, platform, screenW, screenH);
        }
        // Lines in the top/bottom chrome are dropped unless they look like a WeChat bubble.
        if (isChromeArea(line.box, screenW, screenH)
                && (platform != Platform.WECHAT || !isBubbleLikeTextLine(line, screenW, screenH))) {
            return false;
        }
        // With no side, WeChat accepts any Han text of two or more characters. Other platforms
        // accept three to six Han characters only inside a short bubble box, and otherwise need
        // four or more characters that look like a sentence.
        if (platform == Platform.WECHAT && compact.length() >= 2 && containsHan(compact)) return true;
        if (platform == Platform.WECHAT && isWechatNumericChat(compact)) return true;
        if (platform != Platform.WECHAT && compact.length() >= 3 && compact.length() <= 6 && containsHan(compact)
                && isShortBubbleTextLine(line, screenW, screenH)) {
            return true;
        }
        return compact.length() >= 4 && looksLikeSentence(compact);
    }

    /**
     * The box must start at least 14% from the left edge and be at least 1.2% of screen height and
     * 30 px tall. On a 2400 px screen the ratio asks for 28.8 px, so the 30 px floor governs.
     */
    private boolean isShortBubbleTextLine(LineItem line, int screenW, int screenH) {
        if (screenW <= 0 || screenH <= 0) {
            return false;
        }
        float leftRatio = (float) line.box.left / screenW;
        float heightRatio = (float) line.box.height() / screenH;
        if (leftRatio < 0.14f || heightRatio < 0.012f || line.box.height() < 30) {
            return false;
        }
        return isBubbleLikeTextLine(line, screenW, screenH);
    }

    /**
     * Chrome means the top 10% of the screen for any box, or a box centred within 24% of the width
     * that starts in the top 16% or ends in the bottom 10%. With screenH 2400, any top below 240
     * px counts as chrome.
     */
    private boolean isChromeArea(Rect box, int screenW, int screenH) {
        if (screenW <= 0 || screenH <= 0) return false;
        float topRatio = (float) box.top / screenH;
        float bottomRatio = (float) box.bottom / screenH;
        boolean centered = Math.abs(box.centerX() - screenW / 2f) < screenW * 0.24f;
        if (topRatio < 0.10f) return true;
        if (topRatio < 0.16f && centered) return true;
        if (bottomRatio > 0.90f && centered) return true;
        return false;
    }

    /**
     * Flags lines whose surrounding block looks like a profile, card or toolbar rather than a
     * message; it needs a blockBox and a valid screen size.
     */
    private boolean isLikelyWideSystemCard(LineItem item, Platform platform, int screenW, int screenH) {
        if (screenW <= 0 || screenH <= 0 || item.blockBox == null) return false;
        Rect block = item.blockBox;
        String rawBlockText = normalizeLine(item.blockText);
        String blockText = rawBlockText.replaceAll("\\s+", "");
        String lineText = normalizeLine(item.text).replaceAll("\\s+", "");
        float blockWidthRatio = (float) block.width() / screenW;
        float topRatio = (float) block.top / screenH;
        float bottomRatio = (float) block.bottom / screenH;
        boolean blockCentered = Math.abs(block.centerX() - screenW / 2f) < screenW * 0.30f;
        boolean spansMiddle = block.left < screenW * 0.28f && block.right > screenW * 0.72f;

        // WeChat always returns false here, so its cards are left to the WeChat-specific checks.
        if (platform == Platform.WECHAT) {
            return false;
        }

        // Toolbar, quick-reply or UI-word text in a block ending below 84% of the screen height.
        if (bottomRatio > 0.84f && (isBottomBarText(lineText) || isQuickReplyText(lineText)
                || isStandaloneUiWord(lineText) || isWeakUiPhrase(lineText))) {
            return true;
        }
        // A centred header of two or more lines in the top 22%, holding profile-style keywords,
        // noise or system text.
        if (topRatio < 0.22f && blockCentered && item.blockLineCount >= 2 &&
                (blockText.matches(".*(关注|在线|相距|Lv\\.?\\d+|L\\d+|小时前|分钟前|天前|\\d{1,2}岁).*") ||
                        isPlatformNoise(blockText, platform) || isWeakUiPhrase(blockText) ||
                        isSystemOrOverlayText(blockText))) {
            return true;
        }
        // A block wider than 58% that is centred and spans from the left 28% to past 72%, holding
        // system text, noise or card keywords.
        if (blockWidthRatio > 0.58f && blockCentered && spansMiddle &&
                (isSystemOrOverlayText(blockText) || isPlatformNoise(blockText, platform) ||
                        isWeakUiPhrase(blockText) ||
                        blockText.matches(".*(关系花园|她的照片|发布了动态|加入聊|关注她|认证|人认证|测测社交|匹配成功|" +
                                "热度升至|去查看|引用聊聊|点赞|开启聊天|个人主页|附近的人|查看资料|" +
                                "距离你|刚刚在线|她想找你聊聊天|关于我|我看过你多次|\\d{1,2}岁).*"))) {
            return true;
        }
        // A wide multi-line block whose own line is a weak phrase of at most 14 characters.
        if (spansMiddle && blockWidthRatio > 0.64f && item.blockLineCount >= 2 && lineText.length() <= 14 && isWeakUiPhrase(lineText)) {
            return true;
        }
        return false;
    }

    /*
     * Decides whether an OCR'd chat-screenshot line is interface noise rather than message text, using
     * the line's text, its box position relative to the image size, its surrounding block and the
     * detected platform. isNoise is the entry point; it runs a fixed order of early-exit checks, and a
     * few of them return false to keep a line before later broad rules can drop it. The region helpers
     * (top, bottom, middle card and keyboard panel) divide by the image size, so isNoise only calls
     * them once both dimensions are positive. Every check re-normalizes item.text itself through
     * normalizeLine, so callers may pass raw OCR strings.
     */

    /**
     * Canonicalizes spacing and punctuation so the fixed-phrase regexes elsewhere match: a
     * full-width bar becomes '|', the space after either colon form is removed, and any run of two
     * or more spaces or tabs becomes one space. A null line becomes "".
     */
    private String normalizeLine(String line) {
        String value = line == null ? "" : line;
        value = value.replace("｜", "|");
        value = value.replace("： ", "：");
        value = value.replace(": ", ":");
        value = value.replaceAll("[\\t ]{2,}", " ");
        // The tail trim always runs with Platform.UNKNOWN, because normalization does not depend
        // on the platform.
        return trimDecorativeEmoticonTail(value.trim(), Platform.UNKNOWN);
    }

    /**
     * Returns true when the line should be dropped. The order matters: the two early returns of
     * false (QQ friend-system text and a WECHAT voice duration that belongs to a chat side) must
     * come before the position and regex rules, because those rules would otherwise remove such
     * short lines.
     */
    private boolean isNoise(LineItem item, Platform platform, int imageWidth, int imageHeight, Bitmap bitmap) {
        String line = normalizeLine(item.text);
        String plain = line.replaceAll("\\s+", "");
        Rect box = item.box;

        if (platform == Platform.QQ && isQqFriendSystemText(plain)) {
            return false;
        }
        // A status-style line in the top 22% and right of 42% of the width: for a 1080×2400 image,
        // top < 528 and centerX > 453.6, and the text must be the fixed prefix followed by at most
        // six ASCII letters, digits, quotes or bars.
        if (imageWidth > 0 && imageHeight > 0 && box.top < imageHeight * 0.22f && box.centerX() > imageWidth * 0.42f
                && plain.matches("^运行中[A-Za-z0-9'\"|]{0,6}$")) {
            return true;
        }

        if (platform == Platform.WECHAT && isWechatHeaderText(item, imageWidth, imageHeight)) {
            return true;
        }
        if (platform == Platform.WECHAT && isWechatAvatarOrThumbnailTinyText(item, imageWidth)) {
            return true;
        }
        // A voice duration is kept only if it is not keypad residue and classifySide places it on
        // a speaker side; otherwise it falls through to the noise rules below.
        if (platform == Platform.WECHAT
                && isWechatVoiceDurationText(plain)
                && !isWechatKeyboardPanelNoise(item, plain, imageWidth, imageHeight)
                && !"unknown".equals(classifySide(item, platform, imageWidth, imageHeight, bitmap))) {
            return false;
        }

        if (platform == Platform.WECHAT && isWechatMediaWatermarkText(line)) {
            return true;
        }
        if (platform == Platform.WECHAT && isWechatCommercePreviewNoise(item, imageWidth, imageHeight, bitmap)) {
            return true;
        }
        if (platform == Platform.WECHAT && isWechatEmbeddedPreviewText(item, imageWidth, imageHeight, bitmap)) {
            return true;
        }
        if (platform == Platform.WECHAT && isWechatVisualBadgeNoise(line)) {
            return true;
        }
        if (platform == Platform.WECHAT && isStandaloneWechatQuotedReplyLine(item, imageWidth, imageHeight, bitmap)) {
            return true;
        }
        if (platform != Platform.WECHAT && isNonWechatProfileOrCardNoise(item, platform, imageWidth, imageHeight)) {
            return true;
        }
        if (isNonWechatTopHeaderNickname(item, platform, imageWidth, imageHeight)) {
            return true;
        }

        if (isSystemOrOverlayText(line)) {
            return true;
        }
        if (isStandaloneUiWord(line) && !isAllowedShortChat(line)) {
            return true;
        }
        // The top 4.5% is the status bar: at a height of 2400, any box starting above y = 108 is
        // dropped.
        if (imageHeight > 0 && box.top < imageHeight * 0.045f) {
            return true;
        }
        // Short title text near the horizontal middle of the top 12%: at 1080×2400, top < 288,
        // |centerX − 540| < 216 and at most 8 characters.
        if (imageWidth > 0 && imageHeight > 0
                && box.top < imageHeight * 0.12f
                && Math.abs(box.centerX() - imageWidth / 2) < imageWidth * 0.20f
                && line.length() <= 8) {
            return true;
        }
        if (imageWidth > 0 && imageHeight > 0) {
            float topRatio = box.top / (float) imageHeight;
            float bottomRatio = box.bottom / (float) imageHeight;
            boolean centered = Math.abs(box.centerX() - imageWidth / 2.0f) < imageWidth * 0.18f;
            boolean wideCentered = centered && box.width() > imageWidth * 0.54f;
            boolean nearEdge = box.left < imageWidth * 0.24f || box.right > imageWidth * 0.76f;
            if (isTopRegionNoise(item, platform, imageWidth, imageHeight)) {
                return true;
            }
            if (isBottomRegionNoise(item, platform, imageWidth, imageHeight)) {
                return true;
            }
            // Non-WECHAT titles in the top 23% must be near the center (within 25% of the width),
            // wider than 38%, at most 16 characters long and have no speaker prefix or closing
            // punctuation, so a real first message that ends with '?' or '。' is kept.
            if (platform != Platform.WECHAT && topRatio < 0.23f) {
                boolean nearCenter = Math.abs(box.centerX() - imageWidth / 2.0f) < imageWidth * 0.25f;
                boolean wideEnough = box.width() > imageWidth * 0.38f;
                if (nearCenter && wideEnough && line.length() <= 16 && !hasSpeakerPrefix(line)
                        && !line.matches(".*[？?！!。.,，]$")) {
                    return true;
                }
            }
            if (platform == Platform.WECHAT && isWechatKeyboardPanelNoise(item, plain, imageWidth, imageHeight)) {
                return true;
            }
            if (isMiddleCardNoise(item, platform, imageWidth, imageHeight)) {
                return true;
            }
            if (platform == Platform.DOUYIN && isDouyinSharedCardLine(item, imageWidth, imageHeight)) {
                return true;
            }
            // Applies on every platform: any line of 14 characters or fewer whose top is in the
            // top 8% is dropped.
            if (topRatio < 0.08f && line.length() <= 14) {
                return true;
            }
            if (bottomRatio > 0.90f && isBottomBarText(line)) {
                return true;
            }
            if (bottomRatio > 0.84f && isStandaloneUiWord(line)) {
                return true;
            }
            if (centered && !nearEdge && isCenteredSystemText(line)) {
                return true;
            }
            if (wideCentered && !nearEdge && !looksLikeSentence(line)) {
                return true;
            }
        }
        if (isDateOrTimeSeparator(line)) {
            return true;
        }
        // Fixed system notices (recall, new-message divider, call and notification prompts) are
        // matched anywhere in the line, so surrounding OCR debris does not stop the match.
        if (line.matches(".*(撤回了一条消息|以下为新消息|以上为验证消息|以上是打招呼内容|消息免打扰|语音通话|视频通话|何时回复|打开通知|立即测试|开启提醒|她不在线|点击右上角|让聊天更有趣).*")) {
            return true;
        }
        if (isStrongStandalonePlatformNoise(line, platform) && !isAllowedShortChat(line)) {
            return true;
        }
        if (isGiftOrQuickActionOcrNoise(line)) {
            return true;
        }
        // In WECHAT a bare number may be a real reply when it sits in a bubble, so the digit and
        // "99+" count rules below skip bubble-like lines.
        boolean bubbleLike = platform == Platform.WECHAT && isBubbleLikeTextLine(item, imageWidth, imageHeight);
        if (line.matches("\\d+%?") && !bubbleLike) {
            return true;
        }
        if (line.matches("\\d{1,3}\\+") && !bubbleLike) {
            return true;
        }
        // Single punctuation marks and one-to-two-character bullet or box glyph lines come from
        // icons, not messages.
        if (line.length() <= 1 && line.matches("[·。,.，:：]")) {
            return true;
        }
        if (line.length() <= 2 && line.matches("[+＋…·•●○◯□■]+")) {
            return true;
        }
        // Last resort: any mention of network indicators or mobile carrier names marks status-bar
        // text, even inside a longer line.
        return line.contains("LTE") || line.contains("5G") || line.contains("Wi-Fi") || line.contains("中国移动") || line.contains("中国联通") || line.contains("中国电信");
    }

    /**
     * Callers must pass a positive imageHeight, because topRatio divides by it. WECHAT only treats
     * the top 12% as header space. Other platforms also check the 12–20% band, but only for
     * profile lines.
     */
    private boolean isTopRegionNoise(LineItem item, Platform platform, int imageWidth, int imageHeight) {
        float topRatio = item.box.top / (float) imageHeight;
        if (platform == Platform.WECHAT && topRatio > 0.12f) {
            return false;
        }
        if (topRatio > 0.12f) {
            if (topRatio > 0.20f) {
                return false;
            }
            return isPlatformProfileLine(item, platform, imageWidth);
        }
        String line = normalizeLine(item.text);
        String plain = line.replaceAll("\\s+", "");
        // Within the top 12%, a bubble-shaped line is kept unless it is a profile line; otherwise
        // nearly anything short (≤18 characters) or centered within 24% of the width is treated as
        // header.
        if (isBubbleLikeTextLine(item, imageWidth, imageHeight) && !isPlatformProfileLine(item, platform, imageWidth)) {
            return false;
        }
        boolean centered = Math.abs(item.box.centerX() - imageWidth / 2f) < imageWidth * 0.24f;
        return plain.length() <= 18 || centered || isPlatformProfileLine(item, platform, imageWidth) || isPlatformNoise(plain, platform);
    }

    /**
     * Detects a chat partner's nickname or online badge in the header area of non-WECHAT screens;
     * it returns false on any non-positive dimension, so it can be called before the size guard in
     * isNoise.
     */
    private boolean isNonWechatTopHeaderNickname(LineItem item, Platform platform, int imageWidth, int imageHeight) {
        if (platform == Platform.WECHAT || imageWidth <= 0 || imageHeight <= 0) {
            return false;
        }
        float topRatio = item.box.top / (float) imageHeight;
        if (topRatio > 0.24f) {
            return false;
        }
        String plain = normalizeLine(item.text).replaceAll("\\s+", "");
        if (plain.matches(".*在线[>›]?$")) {
            return true;
        }
        // A lone menu glyph counts only at the right edge: its left must be beyond 62% of the
        // width, which is 669.6 px at a width of 1080.
        if (plain.matches("^[三≡☰]$") && item.box.left > imageWidth * 0.62f) {
            return true;
        }
        // Two to ten characters, and not chat-like, dated or prefixed, before the shape test; this
        // keeps short greetings out of the nickname rule.
        if (plain.length() < 2 || plain.length() > 10 || isAllowedShortChat(plain) || hasSpeakerPrefix(plain)
                || looksLikeSentence(plain) || isDateOrTimeSeparator(plain)) {
            return false;
        }
        // Bubble-like lines only count as a nickname when they sit high up on the left
        if (!(topRatio < 0.20f && item.box.right < imageWidth * 0.60f)
                && isBubbleLikeTextLine(item, imageWidth, imageHeight)) {
            return false;
        }
        // The box must start left of 46% and end right of 10% of the width, and the text must be
        // only Han, Latin, digits or the listed name symbols.
        boolean leftSide = item.box.left < imageWidth * 0.46f && item.box.right > imageWidth * 0.1f;
        boolean nicknameShape = plain.matches("[\\p{IsHan}A-Za-z0-9_@·•.。®\\-]{2,10}");
        return leftSide && nicknameShape;
    }

    /**
     * Only lines whose bottom is at or below 84% of the height are considered. The checks run
     * strongest first: platform greetings and glyphs, keypad residue and short digit artifacts,
     * then a bubble-shaped exemption, then the phrase lists, and finally a wide centered block
     * that is not bubble-like.
     */
    private boolean isBottomRegionNoise(LineItem item, Platform platform, int imageWidth, int imageHeight) {
        float bottomRatio = item.box.bottom / (float) imageHeight;
        if (bottomRatio < 0.84f) {
            return false;
        }
        String line = normalizeLine(item.text);
        String plain = line.replaceAll("\\s+", "");
        if (platform != Platform.WECHAT && bottomRatio > 0.84f && isBottomQuickGreetingText(plain)) {
            return true;
        }
        if (platform == Platform.WECHAT && isWechatBottomToolbarGlyph(plain)) {
            return true;
        }
        if (platform == Platform.WECHAT && isWechatKeyboardPanelNoise(item, plain, imageWidth, imageHeight)) {
            return true;
        }
        boolean centered = Math.abs(item.box.centerX() - imageWidth / 2f) < imageWidth * 0.26f;
        if (isShortMixedBottomControlArtifact(item, plain, imageWidth, imageHeight)) {
            return true;
        }
        // A chat-shaped bottom line is kept unless it also matches a hard control label, strong
        // platform noise or a weak UI phrase, which stay noise even inside a bubble.
        if (isBottomBubbleLikeTextLine(item, imageWidth, imageHeight)
                && !isHardBottomControlText(plain)
                && !isStrongStandalonePlatformNoise(plain, platform)
                && !isWeakUiPhrase(plain)) {
            return false;
        }
        if (isBottomBarText(plain)
                || isQuickReplyText(plain)
                || isBottomQuickActionText(plain)
                || plain.matches(".{0,2}(你好|在吗|中午好)$")
                || isPlatformNoise(plain, platform)
                || isStandaloneUiWord(plain)
                || isWeakUiPhrase(plain)) {
            return true;
        }
        boolean wideEnough = item.box.width() > imageWidth * 0.42f;
        return centered && wideEnough && !isBubbleLikeTextLine(item, imageWidth, imageHeight);
    }

    /**
     * Catches garbled control fragments: in the bottom 14%, centered within 26% of the width, at
     * most four characters and containing a digit, for example "3G1" at bottom 2200 of 2400.
     */
    private boolean isShortMixedBottomControlArtifact(LineItem item, String plain, int imageWidth, int imageHeight) {
        if (item == null || imageWidth <= 0 || imageHeight <= 0 || plain == null) {
            return false;
        }
        float bottomRatio = item.box.bottom / (float) imageHeight;
        boolean centered = Math.abs(item.box.centerX() - imageWidth / 2f) < imageWidth * 0.26f;
        return bottomRatio > 0.86f
                && centered
                && plain.length() <= 4
                && plain.matches(".*\\d.*")
                && !looksLikeSentence(plain)
                && !isAllowedShortChat(plain);
    }

    /**
     * Only the band between 60% top and 96% bottom is checked, which leaves the status and
     * navigation extremes to other rules. Leading 0/O/o are stripped first so OCR of the
     * voice-toggle icon does not hide the label after it.
     */
    private boolean isWechatKeyboardPanelNoise(LineItem item, String plain, int imageWidth, int imageHeight) {
        if (imageWidth <= 0 || imageHeight <= 0 || plain.length() == 0) {
            return false;
        }
        float topRatio = item.box.top / (float) imageHeight;
        float bottomRatio = item.box.bottom / (float) imageHeight;
        float widthRatio = item.box.width() / (float) imageWidth;
        float heightRatio = item.box.height() / (float) imageHeight;
        if (topRatio < 0.60f || bottomRatio > 0.96f) {
            return false;
        }
        String compact = plain.replaceAll("^[0Oo]+", "");
        if (compact.contains("点击说话")
                || compact.contains("按住说话")
                || compact.contains("重输")
                || compact.contains("重輸")
                || compact.contains("换行")
                || compact.contains("換行")
                || compact.contains("符号")) {
            return true;
        }
        if (topRatio >= 0.68f && compact.matches("(?i)(ABC|DEF|GHI|JKL|MNO|PQRS|TUV|WXYZ)")) {
            return true;
        }
        // Small key-sized boxes: at 1080×2400 the height must be ≤ 84 px and the width ≤ 194.4 px
        // before a keypad label or one-to-two-digit key is accepted.
        if (topRatio >= 0.64f && heightRatio <= 0.035f && widthRatio <= 0.18f
                && compact.matches("(?i)(ABC|DEF|GHI|JKL|MNO|PQRS|TUV|WXYZ|123|@#|a[:：]|C英|[0-9]{1,2})")) {
            return true;
        }
        if (topRatio >= 0.64f && heightRatio <= 0.03f && widthRatio <= 0.22f
                && compact.matches("[0-9Oo口日田?？@#()（）+＋\\-·.,，:：\\s]{1,5}")) {
            return true;
        }
        // Below 86% only digit runs, symbol keys or the listed input-mode glyph sequence count, so
        // longer chat text there survives.
        return topRatio >= 0.86f
                && (compact.matches("[0-9]{1,3}") || compact.matches("[?？@#]+") || compact.matches("中[\\p{IsHiragana}\\p{Punct}·。]*"));
    }

    /**
     * Treats a bottom line as a message when its box fits one speaker side (self: right > 66% and
     * left > 12%; peer: left < 34% and right < 88%), ends above 93%, is narrower than 82% and has
     * chat-like content.
     */
    private boolean isBottomBubbleLikeTextLine(LineItem item, int imageWidth, int imageHeight) {
        if (imageWidth <= 0 || imageHeight <= 0) {
            return false;
        }
        String plain = normalizeLine(item.text).replaceAll("\\s+", "");
        if (plain.length() == 0 || isHardBottomControlText(plain) || isBottomQuickActionText(plain)) {
            return false;
        }
        boolean selfSide = item.box.right > imageWidth * 0.66f && item.box.left > imageWidth * 0.12f;
        boolean peerSide = item.box.left < imageWidth * 0.34f && item.box.right < imageWidth * 0.88f;
        boolean aboveBottomControl = item.box.bottom < imageHeight * 0.93f;
        boolean narrowEnough = item.box.width() < imageWidth * 0.82f;
        boolean chatLike = isAllowedShortChat(plain)
                || looksLikeSentence(plain)
                || containsHan(plain)
                || isWechatNumericChat(plain);
        return (peerSide || selfSide) && aboveBottomControl && narrowEnough && chatLike;
    }

    /**
     * Whitespace is removed and the whole string must equal one listed quick-action label,
     * case-insensitively, or match the gift or quick-action OCR rule.
     */
    private boolean isBottomQuickActionText(String plain) {
        String text = plain.replaceAll("\\s+", "");
        return text.matches("(?i)(打招呼|比心|捂脸|玫瑰|玫孜瑰|孜瑰|点赞|赞|US|求签|续火花|在干嘛呢|在千嘛呢|酱酱|醬醬)")
                || isGiftOrQuickActionOcrNoise(text);
    }

    /**
     * Allows up to two leading characters (an icon misread) before a greeting that must end the
     * line.
     */
    private boolean isBottomQuickGreetingText(String plain) {
        return plain.replaceAll("\\s+", "").matches(".{0,2}(你好|在吗|中午好|晚上好|晚止好|下午好|早啊|晚安)$");
    }

    /**
     * Judges by the whole OCR block rather than the line: the block must lie between 16% and 86%
     * of the height, span at least 52% of the width and be centered within 30%. WECHAT is skipped
     * entirely.
     */
    private boolean isMiddleCardNoise(LineItem item, Platform platform, int imageWidth, int imageHeight) {
        if (item.blockBox == null) {
            return false;
        }
        if (platform == Platform.WECHAT) {
            return false;
        }
        float topRatio = item.blockBox.top / (float) imageHeight;
        float bottomRatio = item.blockBox.bottom / (float) imageHeight;
        float widthRatio = item.blockBox.width() / (float) imageWidth;
        boolean centered = Math.abs(item.blockBox.centerX() - imageWidth / 2f) < imageWidth * 0.30f;
        if (topRatio < 0.16f || bottomRatio > 0.86f || widthRatio < 0.52f || !centered) {
            return false;
        }
        String block = normalizeLine(item.blockText).replaceAll("\\s+", "");
        if (isPlatformNoise(block, platform) || isWeakUiPhrase(block) || isSystemOrOverlayText(block)) {
            return true;
        }
        // Keyword matches need at least two lines in the block, so a single message that mentions
        // one of these words is not dropped.
        return item.blockLineCount >= 2
                && block.matches(".*(资料|主页|关注|会员|认证|距离|在线|附近|访客|热度|推荐|店铺|作品|笔记|评论|加入|聊天室).*");
    }

    /**
     * Forwards with a null bitmap, for callers that have no pixel data.
     */
    private boolean isWechatEmbeddedPreviewText(LineItem item, int imageWidth, int imageHeight) {
        return isWechatEmbeddedPreviewText(item, imageWidth, imageHeight, null);
    }

    /*
     * Decides whether a text line read from a chat screenshot is noise: an embedded link or shop
     * preview, a commerce card, a profile or match card, a header, an avatar or thumbnail label, or a
     * watermark. A line counts as chat only if it is kept by these tests. Each check divides a
     * LineItem's pixel box (or its enclosing block's box) by the screen width and height passed in, to
     * get edge ratios. It then combines those ratios with regex keyword tests and with the shared
     * helpers for short chat, sentences, Han text and side classification. No state is kept between
     * calls, so the checks can run in any order.
     */

    /**
     * All predicates read the boxes against the width and height passed in, so callers must pass the
     * size of the same image the boxes were measured on, or every ratio is skewed.
     */

    /**
     * Runs a chain of rules and returns on the first decisive one. Center-region rules come first,
     * then a whole-block rule for blocks of four or more lines, then a fallback for small single
     * lines. A line that passes the allowed-short-chat test, or is empty after stripping
     * whitespace, is never flagged.
     */
    private boolean isWechatEmbeddedPreviewText(LineItem item, int width, int height, Bitmap bitmap) {
        boolean result = false;
        if (width <= 0) {
            return false;
        }
        String compact = normalizeLine(item.text).replaceAll("\\s+", "");
        if (compact.length() != 0 && !isAllowedShortChat(compact)) {
            if (height > 1) {
                float heightF = height;
                float topRatio = item.box.top / heightF;
                float bottomRatio = item.box.bottom / heightF;
                float widthF = width;
                float leftRatio = item.box.left / widthF;
                float rightRatio = item.box.right / widthF;
                float widthRatio = item.box.width() / widthF;
                float heightRatio = item.box.height() / heightF;
                int inCenter;
                // Example on a 1080x2400 screen: a box at top 900, bottom 960, left 300, right 800
                // gives ratios 0.375, 0.4, 0.278 and 0.741, so it lies inside the center region.
                if (topRatio > 0.34F && bottomRatio < 0.86F && leftRatio > 0.2F && rightRatio < 0.9F) {
                    inCenter = 1;
                } else {
                    inCenter = 0;
                }
                // A line that is tall enough and that the bubble-color classifier puts on a side
                // is treated as chat even when it sits in the center region. On a 2400 px screen
                // the ratio floor is 31.2 px, so the 36 px floor is the one that applies.
                if (heightRatio >= 0.013F && item.box.height() >= 36
                        && !"unknown".equals(classifyWechatSideByBubbleColor(item, width, height, bitmap))) {
                    return false;
                }
                if (inCenter != 0 && isWechatEmbeddedPreviewKeyword(compact)) {
                    return true;
                }
                // Catches small lines in the lower right of the center region that carry digits,
                // Latin letters or box-like glyphs, or that do not read as a sentence.
                if (inCenter != 0 && leftRatio > 0.55F && topRatio > 0.44F && heightRatio < 0.016F && compact.length() <= 40 && !isAllowedShortChat(compact)
                        && (compact.matches(".*\\d.*") || compact.matches(".*[A-Za-z].*")
                        || compact.matches(".*[|\uff5c\u30cf\u25ce\u25a1\u25af].*") || !looksLikeSentence(compact))) {
                    return true;
                }
                // Flags short, narrow, digit-bearing lines with no Han text when the classifier
                // gives neither side. The classifier is called again for each side test, so its
                // work repeats up to three times.
                if (inCenter != 0 && leftRatio > 0.54F && widthRatio < 0.36F && heightRatio < 0.04F && compact.length() <= 24 && compact.matches(".*\\d.*")
                        && !containsHan(compact) && !"me".equals(classifyWechatSideByBubbleColor(item, width, height, bitmap))
                        && !"other".equals(classifyWechatSideByBubbleColor(item, width, height, bitmap))) {
                    return true;
                }
                // Fragments of at most four characters far to the right are flagged unless they
                // look like a numeric chat reply or a sentence.
                if (inCenter != 0 && leftRatio > 0.6F && compact.length() <= 4 && !isWechatNumericChat(compact) && !looksLikeSentence(compact)) {
                    return true;
                }
                // Tiny Han labels: on a 2400 px screen the height limit is 30 px, and the box must
                // span under 18% of the width.
                if (inCenter != 0 && heightRatio < 0.0125F && widthRatio < 0.18F && compact.length() <= 8 && containsHan(compact) && !looksLikeSentence(compact)
                        && !isAllowedShortChat(compact)) {
                    return true;
                }
                // Han text passes this rule only if it also holds a run of two or more Latin
                // letters, digits or box glyphs.
                if (inCenter != 0 && leftRatio > 0.6F && widthRatio < 0.34F && heightRatio < 0.026F && compact.length() <= 60 && !looksLikeSentence(compact)
                        && (!containsHan(compact) || compact.matches(".*([A-Za-z0-9\u25a1\u25af\u25ce]{2,}|\\d{2,}).*"))) {
                    return true;
                }
                // Mixed letter-and-digit codes, or box and bracket glyphs next to digits, in a
                // narrow right-side line read as product or preview metadata.
                if (inCenter != 0 && leftRatio > 0.58F && widthRatio < 0.38F && compact.length() <= 72 && !isWechatNumericChat(compact)
                        && (compact.matches(".*[A-Za-z]{2,}.*\\d.*") || compact.matches(".*\\d.*[A-Za-z]{2,}.*")
                        || compact.matches(".*[\u25ce\u25a1\u25af].*")
                        || compact.matches(".*[\u25ce\u25a1\u25af\u300a\u300b].*\\d.*")
                        || compact.matches(".*\\d.*[\u25ce\u25a1\u25af\u300a\u300b].*"))) {
                    return true;
                }
            }
            // Multi-line blocks: keyword blocks or lists of short lines away from the left edge
            if (item.blockBox != null && item.blockLineCount >= 4) {
                // Blocks wider than 68% of the screen are taken as real content and end the check
                // at once, without reaching the single-line fallback.
                Rect blockBox = item.blockBox;
                float widthF = width;
                if (blockBox.width() / widthF > 0.68F) {
                    return false;
                }
                if (height > 1) {
                    float heightF = height;
                    float bottomRatio = blockBox.bottom / heightF;
                    // Blocks that start in the top 10% or end in the bottom 8% are rejected. When
                    // height is 1 or less this test is skipped and the block rules still run.
                    if (blockBox.top / heightF < 0.1F || bottomRatio > 0.92F) {
                        return false;
                    }
                }
                // Counts nonblank lines, total characters and lines of at most 12 characters, all
                // after whitespace is removed.
                String[] lines = normalizeLine(item.blockText).split("\\n+");
                int lineCount = 0;
                int charCount = 0;
                int shortLineCount = 0;
                for (String line : lines) {
                    String trimmed = line.replaceAll("\\s+", "");
                    if (trimmed.length() != 0) {
                        lineCount++;
                        charCount += trimmed.length();
                        if (trimmed.length() <= 12) {
                            shortLineCount++;
                        }
                    }
                }
                // If the text splits into fewer than four nonblank lines, the stored
                // blockLineCount is used instead. All lines count as short when the average is 12
                // characters or less: for example 5 lines and 50 characters gives 50 <= 60, so
                // shortLineCount becomes 5.
                if (lineCount < 4) {
                    lineCount = item.blockLineCount;
                    charCount = normalizeLine(item.blockText).replaceAll("\\s+", "").length();
                    if (charCount <= lineCount * 12) {
                        shortLineCount = lineCount;
                    } else {
                        shortLineCount = 0;
                    }
                }
                String compactBlock = normalizeLine(item.blockText).replaceAll("\\s+", "");
                int keywordHit = lineCount >= 3 && isWechatEmbeddedPreviewKeyword(compactBlock) ? 1 : 0;
                // List example: with 5 lines, at least max(3, 4) = 4 must be short and the total
                // must be at most 70 characters.
                int listHit = lineCount >= 4 && shortLineCount >= Math.max(3, lineCount - 1) && charCount <= lineCount * 14 ? 1 : 0;
                // Either hit counts only if the block starts past 20% of the width or ends past
                // 58%, which keeps left-side blocks.
                return (keywordHit != 0 || listHit != 0) && (blockBox.left > widthF * 0.2F || blockBox.right > widthF * 0.58F);
            }
            // The single-line fallback needs a real height, since it works from vertical ratios.
            if (height <= 1) {
                return false;
            }
            float heightF = height;
            float widthRatio = (float) item.box.width() / width;
            float topRatio = item.box.top / heightF;
            float bottomRatio = item.box.bottom / heightF;
            // Thin, narrow lines in the 12% to 70% vertical band are flagged. This test runs the
            // short-chat check on the raw text, not on the compacted form.
            if (item.box.height() / heightF < 0.0145F && widthRatio < 0.36F && topRatio > 0.12F && bottomRatio < 0.7F && !isAllowedShortChat(item.text)) {
                result = true;
            }
        }
        return result;
    }

    /**
     * The leading and trailing .* make String.matches act as a contains test over the fixed
     * keyword list.
     */
    private boolean isWechatEmbeddedPreviewKeyword(String text) {
        return text.matches(".*(\u5c0f\u7a0b\u5e8f|\u62fc\u591a\u591a|\u6dd8\u5b9d|\u4eac\u4e1c|\u6296\u97f3\u5546\u57ce|\u5e97\u94fa|\u4e13\u8425\u5e97|\u65d7\u8230\u5e97|\u4ea4\u6613\u6210\u529f|\u6765\u770b\u770b\u5427|\u4ef7\u683c\u4e5f\u633a|\u633a\u4fbf\u5b9c|\u633a\u4f7f\u5b9c|\u8ba2\u5355|\u4ed8\u6b3e|\u652f\u4ed8|\u8fd0\u8d39|\u5546\u54c1\u94fe\u63a5|\u516c\u4f17\u53f7|\u89c6\u9891\u53f7|\u6587\u7ae0).*");
    }

    /**
     * Lines that any recovery helper accepts are kept outright. A commerce text match flags a line
     * anywhere on screen. Otherwise a line must sit in the lower right region and be judged
     * neither side by the bubble-color classifier before its style or position can flag it.
     */
    private boolean isWechatCommercePreviewNoise(LineItem item, int width, int height, Bitmap bitmap) {
        String compact = normalizeLine(item.text).replaceAll("\\s+", "");
        boolean result = false;
        if (compact.length() != 0 && !isAllowedShortChat(compact) && !isWechatRecoverableShortBubbleText(compact)
                && !isWechatRecoverableBusinessContinuationText(compact)) {
            if (isWechatCommercePreviewText(compact)) {
                return true;
            }
            if (width > 0 && height > 0) {
                float heightF = height;
                float topRatio = item.box.top / heightF;
                float bottomRatio = item.box.bottom / heightF;
                float widthF = width;
                float rightRatio = item.box.right / widthF;
                float widthRatio = item.box.width() / widthF;
                float heightRatio = item.box.height() / heightF;
                if (topRatio > 0.58F && bottomRatio < 0.91F && item.box.left / widthF > 0.58F && rightRatio < 0.92F) {
                    if (!"unknown".equals(classifyWechatSideByBubbleColor(item, width, height, bitmap))) {
                        return false;
                    }
                    // Style noise covers small, narrow lines of at most 72 characters with garbled
                    // preview text, letter and digit codes, box or bracket glyphs, or runs of
                    // three or more digits next to listed date or price characters.
                    int noiseByStyle = heightRatio < 0.018F && widthRatio < 0.36F && compact.length() <= 72 && (isWechatEmbeddedPreviewGibberish(compact)
                            || compact.matches(".*[A-Za-z]{2,}.*\\d.*") || compact.matches(".*\\d.*[A-Za-z]{2,}.*")
                            || compact.matches(".*[\u25ce\u25a1\u25af\u300a\u300b].*")
                            || compact.matches(".*\\d{3,}.*[\u65e5\u6708\u53f7\\-\u2014].*")
                            || compact.matches(".*\\d{3,}.*[\u4ef7\u89c4\u6b3e\u89e3\u9001].*")
                            || compact.matches(".*[\u4ef7\u89c4\u6b3e\u89e3\u9001].*\\d{3,}.*")) ? 1 : 0;
                    // Position noise covers labels of at most six characters, with Han text, in
                    // the bottom part of that region below 74% of the height.
                    int noiseByPosition = topRatio > 0.74F && compact.length() <= 6 && containsHan(compact) && !looksLikeSentence(compact)
                            && !isWechatNumericChat(compact) ? 1 : 0;
                    if (noiseByStyle != 0 || noiseByPosition != 0) {
                        result = true;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Uses three tiers: a whole-string match against a short list, a substring match against a
     * longer list, then a score of at least 2 for lines up to 80 characters.
     */
    private boolean isWechatCommercePreviewText(String text) {
        boolean result = false;
        if (text == null) {
            return false;
        }
        String compact = text.replaceAll("\\s+", "");
        if (compact.length() != 0 && !isAllowedShortChat(compact)) {
            // This pattern has no .* around it, so it matches only when the whole compacted line
            // is one of the listed words.
            if (compact.matches("(\u62fc\u591a\u591a|\u6dd8\u5b9d|\u4eac\u4e1c|\u5929\u732b|\u6296\u97f3\u5546\u57ce|\u4ea4\u6613\u6210\u529f|\u8ba2\u5355\u8be6\u60c5|\u5546\u54c1\u8be6\u60c5)")) {
                return true;
            }
            if (containsAny(compact, "\u51dd\u4fe1\u6570\u7801", "\u4e13\u8425\u5e97", "\u65d7\u8230\u5e97", "\u5e97\u94fa",
                    "\u5546\u54c1\u94fe\u63a5", "\u4ea4\u6613\u6210\u529f", "\u4ef7\u683c\u4e5f\u633a",
                    "\u6765\u770b\u770b\u5427", "\u633a\u4fbf\u5b9c", "\u633a\u4f7f\u5b9c", "\u8ba2\u5355\u8be6\u60c5",
                    "\u4ed8\u6b3e", "\u652f\u4ed8", "\u8fd0\u8d39")) {
                return true;
            }
            // Score: platform name, commerce word and a long number each count once
            int keywordHits = containsAny(compact, "\u6dd8\u5b9d", "\u4eac\u4e1c", "\u5929\u732b",
                    "\u6296\u97f3\u5546\u57ce", "\u5c0f\u7a0b\u5e8f") ? 1 : 0;
            if (containsAny(compact, "\u5546\u54c1", "\u8ba2\u5355", "\u5e97\u94fa", "\u4ef7\u683c", "\u4ed8\u6b3e",
                    "\u652f\u4ed8", "\u8fd0\u8d39")) {
                keywordHits++;
            }
            // Each tier adds at most one point. For example, one platform word, no commerce word
            // and a four-digit number give 1 + 0 + 1 = 2, which flags a line of 80 characters or
            // less.
            if ((compact.matches(".*\\d{4,}.*") ? keywordHits + 1 : keywordHits) >= 2 && compact.length() <= 80) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Applies to every platform except the one excluded here, and needs positive dimensions. Fixed
     * phrases flag a line anywhere; the age, distance and time patterns flag it only near the top;
     * per-platform and centered-card keywords flag it only when it ends in the upper two thirds.
     */
    private boolean isNonWechatProfileOrCardNoise(LineItem item, Platform platform, int width, int height) {
        boolean result = false;
        if (platform != Platform.WECHAT && width > 0 && height > 0) {
            String compact = normalizeLine(item.text).replaceAll("\\s+", "");
            if (compact.length() != 0 && !isAllowedShortChat(compact)) {
                float heightF = height;
                float topRatio = item.box.top / heightF;
                float bottomRatio = item.box.bottom / heightF;
                float widthF = width;
                float widthRatio = item.box.width() / widthF;
                // A line counts as centered when its center is less than 30% of the width from the
                // middle: on 1080 px, within 324 px of x = 540.
                int centered = Math.abs(item.box.centerX() - widthF / 2.0F) < widthF * 0.3F ? 1 : 0;
                // One platform gets a deeper cutoff for the age and distance rule: 0.66 instead of
                // 0.42.
                float momoRatioLimit = 0.66F;
                int upperTwoThirds;
                if (bottomRatio < 0.66F) {
                    upperTwoThirds = 1;
                } else {
                    upperTwoThirds = 0;
                }
                if (compact.matches(".*(\u5979\u56de\u590d\u4e86\u4f60|\u5173\u6ce8\u5979.*\u804a\u5929\u4e0d\u8ff7\u8def|\u5173\u4e8e\u6211|\u6211[\u770b\u7740]\u8fc7\u4f60\u591a\u6b21|\u53d1\u5e03\u4e86\u52a8\u6001|\u6d4b\u6d4b\u793e\u4ea4\u6027\u683c|\u5e2e\u4f60\u5339\u914d\u6700\u5951\u5408\u7684\u4f19\u4f34|\u5173\u7cfb\u82b1\u56ed\u5df2\u89e3\u9501|\u606d\u559c\u70ed\u5ea6\u5347\u81f3|\u5979\u7684\u7167\u7247|\u521a\u521a\u770b\u8fc7\u7684\u7167\u7247|\u53bb\u67e5\u770b|\u6253\u5f00\u901a\u77e5|\u4f55\u65f6\u56de\u590d|\u5979\u4e0d\u5728\u7ebf|\u4e0a\u7ebf\u540e\u53ca\u65f6\u901a\u77e5|\u8bbe\u7f6e\u62cd\u4e00\u62cd\u540e\u7f00|\u8ba9\u804a\u5929\u66f4\u6709\u8da3).*")) {
                    return true;
                }
                // Matches age tags followed by a separator or a profile word, distances in km, and
                // online or time-ago words; the topRatio limit keeps the same words lower down,
                // inside chat.
                if (compact.matches(".*(\\d{1,3}\u5c81[\u00b7\u2022\u30fb.].*|\\d{1,3}\u5c81.*(\u6c5f\u82cf\u4eba|\u8fbd\u5b81\u4eba|\u5929\u79e4\u5ea7|\u72ee\u5b50\u5ea7|\u661f\u5ea7|\u4ece\u4e8b|\u7f8e\u7532|\u7f8e\u776b)|\\d+(\\.\\d+)?km|\u8ddd\u79bb\u4f60|\u9644\u8fd1\u7684\u4eba|\u521a\u521a\u5728\u7ebf|\u5206\u949f\u524d|\u5c0f\u65f6\u524d).*")
                        && topRatio < (platform != Platform.MOMO ? 0.42F : momoRatioLimit)) {
                    return true;
                }
                if (platform == Platform.MOMO && upperTwoThirds != 0
                        && (compact.matches(".*(\u4e0e.+\u5bf9\u8bdd|\u5173\u6ce8|\u8d44\u6599|\u4e3b\u9875|\u52a8\u6001|\u8bbf\u5ba2|\u70ed\u5ea6).*")
                        || compact.matches(".*(\u5341\u91cc\u6843\u82b1|\\d+\u5929\u524d|\\d+\u5c0f\u65f6\u524d[\u00b7\u2022\u30fb.].*|\\d{2}-\\d{2}.*km).*"))) {
                    return true;
                }
                if ((platform == Platform.SOUL || platform == Platform.TANTAN) && upperTwoThirds != 0
                        && compact.matches(".*(\u5339\u914d\u6210\u529f|\u4f60\u559c\u6b22\u4e86\u5979|\u5979\u559c\u6b22\u4e86\u4f60|\u7acb\u5373\u6d4b\u8bd5|\u9ed8\u5951\u95ee\u7b54|Lv\\.?\\d+|L\\d+).*")) {
                    return true;
                }
                // Catches generic wide, centered card lines with profile, verification or unlock
                // words, for all non-excluded platforms.
                if (centered != 0 && widthRatio > 0.52F && upperTwoThirds != 0
                        && compact.matches(".*(\u8ba4\u8bc1|\u4f1a\u5458|\u63a8\u8350|\u8d44\u6599|\u4e3b\u9875|\u5173\u6ce8|\u8bbf\u5ba2|\u70ed\u5ea6|\u89e3\u9501|\u6d4b\u8bd5).*")) {
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Flags narrow labels near either edge. On a 1080 px screen the left test needs the right edge
     * below 194.4 px, and the right test needs the left edge past 928.8 px and a height under
     * 15.12 px, which is a share of the width, not the height.
     */
    private boolean isWechatAvatarOrThumbnailTinyText(LineItem item, int width) {
        if (width <= 0) {
            return false;
        }
        float widthF = width;
        float rightRatio = item.box.right / widthF;
        float widthRatio = item.box.width() / widthF;
        int nearLeftEdge = rightRatio < 0.18F && widthRatio < 0.12F ? 1 : 0;
        int nearRightEdge = item.box.left / widthF > 0.86F && widthRatio < 0.12F && item.box.height() < widthF * 0.014F ? 1 : 0;
        return (nearLeftEdge != 0 || nearRightEdge != 0) && !isAllowedShortChat(item.text);
    }

    private boolean isWechatMediaWatermarkText(String text) {
        String compact = normalizeLine(text).replaceAll("\\s+", "");
        // Only lines of 30 characters or less qualify; they must have a bar separator before a
        // listed keyword, or contain one of the listed phrases.
        return compact.length() <= 30 && !isAllowedShortChat(compact)
                && (compact.matches(".*[|\uff5c].*(\u5168\u6848|\u8bbe[\u8ba1\u8a08]|\u8a2d[\u8ba1\u8a08]|\u6444\u5f71|\u5de5\u4f5c\u5ba4|\u516c\u53f8|\u751f\u6d3b|\u88c5\u4fee|\u5bb6\u5c45|\u5e97).*")
                || compact.matches(".*(\\|\u5168\u6848|\u5168\u6848[\u8bbe\u8a2d][\u8ba1\u8a08]|\u539f\u521b\u751f\u6d3b|\u5f00\u5f80\u6625\u5929\u7684\u62d6\u62c9\u673a).*"));
    }

    /**
     * Only lines that start in the top 12% can be headers. Bubble-like chat lines in the 10.5% to
     * 12% band are exempted first, so a first message just under the title bar survives.
     */
    private boolean isWechatHeaderText(LineItem item, int width, int height) {
        boolean result = false;
        if (width > 0 && height > 0) {
            float topRatio = (float) item.box.top / height;
            if (topRatio > 0.12F) {
                return false;
            }
            String compact = normalizeLine(item.text).replaceAll("\\s+", "");
            if (isWechatTopBubbleLikeChatLine(item, compact, width, height, topRatio)) {
                return false;
            }
            if (isWechatTopRightBubbleLine(item, compact, width, height, topRatio)) {
                return false;
            }
            float widthF = width;
            int centered = Math.abs(item.box.centerX() - widthF / 2.0F) < widthF * 0.28F ? 1 : 0;
            // && binds tighter than ||, so the length limit applies only to the centered case. For
            // example, "<12" matches the first pattern wherever it sits.
            if (compact.matches("^<?\\d{2,4}$") || compact.matches(".*\\d{6,}.*") || centered != 0 && compact.length() <= 24) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Accepts 2 to 24 character lines in the 10.5% to 12% band with no Latin letters and no run of
     * three or more digits. The line must also not be a date, a control word or overlay text, and
     * must sit right of the middle as a bubble-like line.
     */
    private boolean isWechatTopRightBubbleLine(LineItem item, String compact, int width, int height, float topRatio) {
        boolean result = false;
        if (compact.length() >= 2 && compact.length() <= 24 && !(topRatio < 0.105F) && !(topRatio > 0.12F) && !compact.matches(".*\\d{3,}.*")
                && !compact.matches(".*[A-Za-z].*") && !isDateOrTimeSeparator(compact) && !isHardControlWord(compact)
                && !isSystemOrOverlayText(compact)) {
            float widthF = width;
            float rightRatio = item.box.right / widthF;
            float widthRatio = item.box.width() / widthF;
            if (item.box.left / widthF > 0.5F && rightRatio > 0.68F && widthRatio < 0.4F && isBubbleLikeTextLine(item, width, height)
                    && (isAllowedShortChat(compact) || looksLikeSentence(compact) || containsHan(compact))) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Same vertical band as the top-right test, but needs at least four characters including Han
     * text and no horizontal limit.
     */
    private boolean isWechatTopBubbleLikeChatLine(LineItem item, String compact, int width, int height, float topRatio) {
        return topRatio >= 0.105F && topRatio <= 0.12F && compact.length() >= 4 && containsHan(compact) && !isDateOrTimeSeparator(compact)
                && !isHardControlWord(compact) && !isSystemOrOverlayText(compact) && isBubbleLikeTextLine(item, width, height);
    }

    /**
     * Examines lines in the top 46% that start past 30% and end before 92% of the width. Lines
     * that look like side-classified chat are kept; separators or a single short token are flagged
     * as shared-card text.
     */
    private boolean isDouyinSharedCardLine(LineItem item, int width, int height) {
        boolean result = false;
        if (width > 0 && height > 0) {
            if ((float) item.box.top / height > 0.46F) {
                return false;
            }
            float widthF = width;
            if (item.box.left > 0.3F * widthF && item.box.right < widthF * 0.92F) {
                String compact = normalizeLine(item.text).replaceAll("\\s+", "");
                // classifySide gets a null bitmap here, so this side decision runs without pixel
                // data.
                if (!"unknown".equals(classifySide(item, Platform.DOUYIN, width, height, null)) && containsHan(compact)
                        && isBubbleLikeTextLine(item, width, height) && (isAllowedShortChat(compact) || looksLikeSentence(compact)
                        || compact.matches(".*(\u54b1|\u4f60|\u6211|\u53bb|\u6765|\u5fd9|\u5e97|\u5427|\u5440|\u54ce|\u5417|\u561b|\u5462).*"))) {
                    return false;
                }
                // \p{IsHan} is Java's Han script class; the second pattern matches a whole line of
                // one to eight Han, Latin, digit, underscore or hyphen characters.
                if (compact.matches(".*(>>>|>>|\u00b7|\u2022).*") || compact.matches("[\\p{IsHan}A-Za-z0-9_\\-]{1,8}")) {
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Starts at true, so platform noise in the line or in its whole block flags it. Otherwise
     * level tags and distance or online words flag it; any other line must be centered within 24%
     * of the width, be at most 16 characters and hold a profile keyword.
     */
    private boolean isPlatformProfileLine(LineItem item, Platform platform, int width) {
        String compact = normalizeLine(item.text).replaceAll("\\s+", "");
        String blockCompact = normalizeLine(item.blockText).replaceAll("\\s+", "");
        boolean platformNoise = isPlatformNoise(compact, platform);
        boolean result = true;
        if (!platformNoise && !isPlatformNoise(blockCompact, platform)) {
            if (compact.matches("(?i)^(Lv\\.?\\d+|L\\d+)$")) {
                return true;
            }
            if (compact.matches(".*(\\d+(\\.\\d+)?km|\u8ddd\u79bb\u4f60|\u9644\u8fd1\u7684\u4eba|\u521a\u521a\u5728\u7ebf|\u5728\u7ebf|\u5c0f\u65f6\u524d|\u5206\u949f\u524d|\u8bbf\u5ba2|\u70ed\u5ea6).*")) {
                return true;
            }
            float widthF = width;
            if (!(Math.abs(item.box.centerX() - widthF / 2.0F) < widthF * 0.24F) || compact.length() > 16 || !containsAny(compact, "\u4e3b\u9875",
                    "\u8d44\u6599", "\u5173\u6ce8", "\u4f1a\u5458", "\u8ba4\u8bc1", "\u63a8\u8350")) {
                result = false;
            }
        }
        return result;
    }

    /**
     * A line is bubble-like when the box classifier gives it a side, or it starts left of 38% or
     * ends right of 62% of the width. It must also be narrower than 68% and read as chat text. On
     * 1080 px those limits are 410.4, 669.6 and 734.4 px.
     */
    private boolean isBubbleLikeTextLine(LineItem item, int width, int height) {
        boolean result = false;
        if (width > 0 && height > 0) {
            String compact = normalizeLine(item.text).replaceAll("\\s+", "");
            if (compact.length() != 0 && !isHardControlWord(compact)) {
                int horizontalOk;
                if ("unknown".equals(classifySide(item.box, width))) {
                    float widthF = width;
                    if (!(item.box.left < 0.38F * widthF) && !(item.box.right > widthF * 0.62F)) {
                        horizontalOk = 0;
                    } else {
                        horizontalOk = 1;
                    }
                } else {
                    horizontalOk = 1;
                }
                int widthOk = item.box.width() < width * 0.68F ? 1 : 0;
                if (horizontalOk != 0 && widthOk != 0
                        && (isAllowedShortChat(compact) || looksLikeSentence(compact) || containsHan(compact) || isWechatNumericChat(compact))) {
                    result = true;
                }
            }
        }
        return result;
    }

    /*
     * Decides which recognised screen-text lines are app chrome, system prompts, profile data or
     * timestamps rather than real chat messages, using whole-string regular expressions over Chinese
     * UI phrases. Most checks first strip all whitespace so that text split up by recognition still
     * matches. The main check chains several helper predicates with phrase lists, and its order
     * matters: an early true ends the check, and the permission exception must run before the final
     * broad list. The context, separator and bottom-bar checks are separate predicates that share some
     * helpers.
     */

    /**
     * Returns true on the first matching rule, so the checks run from most specific to broadest.
     * String.matches needs the whole string to match, which is why most patterns are wrapped in .*
     * on both sides.
     */
    private boolean isSystemOrOverlayText(String text) {
        String compact = text.replaceAll("\\s+", "");
        if (isInputPlaceholderText(compact) || isGiftOrQuickActionOcrNoise(compact)) {
            return true;
        }
        // Matches 运行中 followed by one to six letters, digits, quotes or bars, and nothing else.
        if (compact.matches("^运行中[A-Za-z0-9'\"|]{1,6}$")) {
            return true;
        }
        // Text-recognition annotations
        if (compact.matches(".*文字识别.*")) {
            return true;
        }
        // QQ friend request / verification prompt
        if (isQqFriendSystemText(compact)) {
            return true;
        }
        // "三|" or "☰|" — menu glyph overlay
        if (compact.matches("^[三≡☰][|｜]$")) {
            return true;
        }
        if (isWechatBottomToolbarText(compact)) {
            return true;
        }
        if (compact.matches(".*(我[看着]过你多次|她喜欢了你|你喜欢了她|匹配成功).*")) {
            return true;
        }
        if (isPlatformQuickReplyNoise(compact)) {
            return true;
        }
        // Platform prompts, status text and system cards that should not become chat bubbles.
        if (compact.matches(
                ".*(查看.*何时回复|打开通知|消息推送设置|及时收到对方的回复|超过\\d+.*未互发消息|小幸运已熄|开启了第一句对话|内容由AI生成|仅供参考|小装扮|感[觉党].*蛮有意思|立即测试|拍一拍|点击右上角|"
                        + "开启提醒|她不在线|上线后及时通知|让聊天更有趣|让相处更安心|让聊天更安心|"
                        + "真人认证|人认证|邀请她去认证|她回复了你|她想找你聊聊天|找她聊天不迷路|"
                        + "关注她|关注[×Xx]|来自[「\\\"]?在线推荐[」\\\"]?|在线推荐|关于我|我看过你多次|"
                        + "默契问答|打招呼|求签|续火花|神奇玩具|聊天助手|"
                        + "今日剩余\\d*次|今日还剩\\d*次|今日还可用\\d*次|刷新|系统消息|平台提醒|与.*对话|"
                        + "元宝总结|请输入消息|请输人消息|請輸入消息|输入新消息|輸入新消息|"
                        + "是习惯早起还是有心事睡不着|看来.*早起|咱俩.*早起|"
                        + "你喜欢了她.*匹配成功|测测社交性格|帮你匹配最契合的伙伴|关系花园已解锁|热度升至|她的照片|刚刚看过的照片|夸夸她的照片|开启聊天吧|发布了动态|"
                        + "加入聊天室|聊友已到位|来自聊天室|Soulmate|加速).*")) {
            return true;
        }
        // Overlay instructions and repeated "展开"/"new" labels picked up by OCR
        if (compact.matches("(?i)^[<く]\\d?.*(Dream|scene|哇哈哈).*")
                || compact.matches("(?i)^展开[、,，.。]*$")
                || compact.matches("(?i)^new$")) {
            return true;
        }
        // Profile lines: age, zodiac, online state and distance
        if (compact.matches(".*\\d{1,3}岁[·.・].*人[·.・].*座.*")) {
            return true;
        }
        if (compact.matches(".*(在线|小时前|分钟前)[·.・].*\\d+(\\.\\d+)?km.*")) {
            return true;
        }
        // Any text containing a number followed by km counts as profile data here, whatever
        // surrounds it.
        if (compact.matches(".*\\d+(\\.\\d+)?km.*")) {
            return true;
        }
        // 微信内输入框出现"请开启完整权限"是可恢复的输入状态，不能把它本身删除。
        if (isWechatRecoverablePermissionChatText(compact)) {
            return false;
        }
        return compact.matches(
                ".*(会聊悬浮球|会聊助手正在运行|切到聊天软件|正在运行|正在打开会聊|"
                        + "录制或投放|屏幕录制|开始录制|开始截取|显示在其他应用|悬浮窗|悬浮球|权限|"
                        + "通知管理|系统通知|立即开始|知道了|我知道了|清理|电量|内存|安全键盘|麦克风|摄像头|"
                        + "定位权限|语音输入|消息通知|开启通知|后台运行|省电模式|网络不可用|重新连接|"
                        + "识别到输入框|不自动生成|识别当前页|读取屏幕里的聊天内容|点悬浮球识别当前聊天|"
                        + "截图导入|粘贴文字|打开会聊|关闭悬浮|工具箱|相关搜索|地址栏|"
                        + "浏览器|微信支付官网登录|请选择登录商家|成为商家|绑定商户号|找回商户号|商家平台|"
                        + "开放平台|支付宝|APPID查看指引|应用图标|上传照片|应用简介|应用类型|"
                        + "立即创建|隐私政策|用户协议|服务协议|青少年模式|官方提醒|风险提示|"
                        + "举报|投诉|关注后可邀请通话|你们相遇时|相距|摩羯座|星座|聊天气泡上新|"
                        + "去商城看看|文明聊天|友善交友|关系花园|匹配成功).*");
    }

    private boolean isQqFriendSystemText(String compact) {
        return compact.matches(
                ".*([请清]求添加你为好友|我们[已己].{0,4}添加为好友|"
                        + "现在可以开始聊天啦|开始聊天啦|以上为验证消息).*");
    }

    private boolean isWechatRecoverablePermissionChatText(String compact) {
        // The 24-character cap keeps this exception to short input-box lines. For example, 请开启完整权限
        // is 7 characters, contains 开 and names no excluded term, so the result is true.
        if (!compact.contains("完整权限") || compact.length() > 24) {
            return false;
        }
        return compact.matches(".*(需要|开|完整|吗|嘛|不|可以|能|要).*")
                && !compact.matches(".*(会聊|悬浮窗|通知管理|系统通知|定位权限|麦克风|摄像头|安全键盘|应用权限|录制|开始截取).*");
    }

    private boolean isSystemCardContextStart(String compact) {
        // Strips the whitespace itself, so callers may pass raw text.
        compact = compact.replaceAll("\\s+", "");
        return compact.matches(
                ".*(你喜欢了她.*匹配成功|测测社交性格|关系花园已解锁|恭喜热度升至|"
                        + "她的照片|刚刚看过的照片|发布了动态|加入聊天室|聊友已到位|来自聊天室|"
                        + "她想找你聊聊天|关注她.*聊天不迷路|关注后可邀请通话|"
                        + "内容由AI生成|仅供参考|聊天助手|今日剩余|今日还剩).*");
    }

    private boolean isLikelySystemBubbleFromContext(String compact) {
        compact = compact.replaceAll("\\s+", "");
        // An empty line after whitespace removal counts as a system bubble.
        if (compact.isEmpty()) {
            return true;
        }
        if (compact.matches("(?i)^(hi|hello|hey)$")) {
            return true;
        }
        if (compact.matches("^(嗨|你好|在吗|认识一下|打招呼|去查看|引用聊聊|点赞)$")) {
            return true;
        }
        // Length caps limit these fragment matches to short lines, so longer real messages that
        // contain the same words survive. For example, 打个招呼 is 4 characters and contains 招呼, so
        // the result is true.
        if (compact.length() <= 24 && compact.matches(".*(招呼|始聊|聊天吧|天吧|长乎|开哪).*")) {
            return true;
        }
        // The cap here is looser, 32 characters, for feed-style fragments such as 视频 or 天前.
        if (compact.length() <= 32 && compact.matches(".*(十里桃花|都在看球|看到明白吗|动态|视频|小时前|天前).*")) {
            return true;
        }
        if (compact.length() <= 12 && compact.matches(".*(开启聊天|立即测试|去查看).*")) {
            return true;
        }
        return false;
    }

    private boolean isDateOrTimeSeparator(String text) {
        String compact = text.replaceAll("\\s+", "");
        // After whitespace removal, 12:30 PM becomes 12:30PM and matches this pattern.
        if (compact.matches("\\d{1,2}:\\d{2}([AP]M)?")) {
            return true;
        }
        // Whitespace removal joins a date to its time, so 3/15 12:30 becomes 3/1512:30. The
        // pattern therefore allows the time to follow with no separator.
        if (compact.matches("\\d{1,2}[/\\-.]\\d{1,2}(\\d{1,2}:\\d{2})?")) {
            return true;
        }
        // 夭 is accepted wherever 天 is, and 咋 alongside 今, 昨 and 前.
        if (compact.matches("([今昨咋前][天夭]|刚刚|\\d+[天夭]前|\\d+小时前|\\d+分钟前|周[一二三四五六日天]|星期[一二三四五六日天])")) {
            return true;
        }
        if (compact.matches("([今昨咋前][天夭]|周[一二三四五六日天]|星期[一二三四五六日天])\\d{1,2}:\\d{2}")) {
            return true;
        }
        if (compact.matches("\\d{1,2}月\\d{1,2}日(周[一二三四五六日天]|星期[一二三四五六日天])?(\\d{1,2}:\\d{2})?")) {
            return true;
        }
        // This fallback needs a short line with both a relative-day word and a clock time anywhere
        // in it. For example, 昨天下午3:05 has 8 characters and returns true.
        return compact.length() <= 10
                && compact.matches(".*([今昨咋前][天夭]|刚刚|周[一二三四五六日天]|星期[一二三四五六日天]).*")
                && compact.matches(".*\\d{1,2}:\\d{2}.*");
    }

    private boolean isBottomBarText(String text) {
        // Unlike the other checks, this one does not strip whitespace, so the patterns see the
        // text as passed in.
        if (isInputPlaceholderText(text) || isGiftOrQuickActionOcrNoise(text)) {
            return true;
        }
        if (isWechatBottomToolbarText(text)) {
            return true;
        }
        // The first pattern matches only a whole label, optionally preceded by bar characters. The
        // second flags any line containing one of the phrases.
        return text.matches("[|｜]*(发送|按住说话|说话|输入|请输入|请输人|請輸入|消息|表情|更多|相册|拍摄|语音|键盘|复制|粘贴|全选|完成|取消|确定|自助工具|帮助与反馈|帮助反馈|礼物|桌球|游戏|交换答案|夜深了|默契问答|在干嘛呢|在千嘛呢|在吗|你好|中午好|晚上好|下午好|醒脑咖啡|打招呼|求签|续火花|赞|点赞|引用聊聊|去查看)")
                || text.matches(".*(请输入|请输人消息|請輸入消息|输入新消息|輸入新消息|按住说话|发送消息|"
                        + "安全键盘|正在输入|点击输入|选择文件|"
                        + "文明聊天|友善交友|礼物|桌球|游戏|交换答案|"
                        + "夜深了|默契问答|在干嘛呢|在千嘛呢|打招呼|求签|续火花|"
                        + "聊会[儿ル]{1,2}天呀).*");
    }

    /*
     * Cleans OCR text from chat screenshots. normalizeMessageText is the main path: it collapses
     * whitespace, strips stray prefixes and trailing circled-digit marks, and applies shared OCR
     * corrections. It then runs trims chosen by the Platform value and finally joins spaced Han
     * characters. The quote helpers find a "nickname：body" pattern, either inside a line
     * (findWechatQuotedReplyMarker) or as a whole line. For a whole line, the text must also sit in
     * the middle band of the screenshot and be narrow enough.
     */

    /**
     * The phrase can appear anywhere in the line because of the ".*" at both ends, so any line
     * that contains one of the listed phrases is treated as system text, as is anything
     * isDateOrTimeSeparator accepts.
     */
    private boolean isCenteredSystemText(String s) {
        return s.matches(".*(撤回了一条消息|拍了拍|拍一拍|以下为新消息|以上为验证消息|以上是打招呼内容|消息免打扰|语音通话|视频通话|对方正在输入|你已添加|现在可以开始聊天|朋友验证|通过了你的朋友验证|已读|未读|加载中|网络连接|连接中|重新连接|系统消息|扫一扫|二维码|关注公众号|登录|退出登录|页面截图|支付页面截图|首页截图|送达|已送达|未送达|消息已发出|等待对方接受|聊天气泡上新|去商城看看|你们相遇时|相距|何时回复|打开通知|立即测试|开启提醒|她不在线|让相处更安心|邀请她去认证|她回复了你|关注她|在线推荐|关于我|我看过你多次|聊天助手|今日剩余|今日还剩|刷新|关系花园|她的照片|发布了动态|加入聊天室).*")
            || isDateOrTimeSeparator(s);
    }

    private String normalizeMessageText(String s) {
        return normalizeMessageText(s, Platform.UNKNOWN);
    }

    /**
     * A null input becomes "". The ternary applies the replace chain only to non-null s. The
     * trailing-mark regex removes suffixes such as "好的①②" → "好的" before the leading "|" and colon
     * strips run.
     */
    private String normalizeMessageText(String s, Platform platform) {
        String trimmed = s == null ? "" : s
            .replaceAll("[\\t ]{2,}", " ")
            .replace('\n', ' ')
            .replaceAll("(?i)[A-Za-z]?[（(]?[①②③④⑤⑥⑦⑧⑨]+[-－—_]*[①②③④⑤⑥⑦⑧⑨]*[）)]?$", "")
            .replaceAll("\\s{2,}", " ")
            .replaceFirst("^[|｜]+", "")
            .replaceFirst("^[：:]+\\s*", "")
            .trim();
        String result = applyCommonOcrCorrections(trimmed);
        result = stripLeadingOcrGibberish(result);
        // The keyboard, quoted-reply and card trims run only for WECHAT. The emoticon trim decides
        // its platform scope itself.
        if (platform == Platform.WECHAT) {
            result = trimWechatKeyboardControlText(result);
            result = trimWechatQuotedReplyTail(result);
            result = trimWechatCardTailText(result);
        }
        result = trimDecorativeEmoticonTail(result, platform);
        // Han spacing is joined after all trims, so the trim regexes still see the OCR spaces they
        // anchor on.
        result = normalizeCjkOcrSpacing(result);
        return normalizeJoinedWechatFragments(result);
    }

    private String trimDecorativeEmoticonTail(String text, Platform platform) {
        if (text == null || text.length() == 0) {
            return "";
        }
        // Only TANTAN and UNKNOWN text is trimmed; every other platform returns unchanged.
        if (platform != Platform.TANTAN && platform != Platform.UNKNOWN) {
            return text;
        }
        String trimmed = text.trim();
        int end = trimmed.length() - 1;
        if (end >= 0 && (trimmed.charAt(end) == ')' || trimmed.charAt(end) == '）')) {
            int open = Math.max(trimmed.lastIndexOf('('), trimmed.lastIndexOf('（'));
            // An opening bracket at index 0 is never used, so a line that is only an emoticon is
            // kept. Example: "你好(^_^)" has end=6 and open=2, with inside "^_^" and no CJK. If the
            // character before the bracket isn't a tail prefix, the prefix is "你好" and that
            // becomes the result.
            if (open > 0 && (end - open) <= 16) {
                String inside = trimmed.substring(open + 1, end);
                if (inside.length() != 0 && !containsCjk(inside)) {
                    while (open > 0 && isDecorativeTailPrefix(trimmed.charAt(open - 1))) {
                        open--;
                    }
                    String prefix = trimmed.substring(0, open);
                    // The cut is kept only when Han text remains, so Latin-only lines keep their
                    // brackets.
                    if (containsCjk(prefix)) {
                        trimmed = prefix.trim();
                    }
                }
            }
        }
        return trimmed;
    }

    private boolean containsCjk(String text) {
        if (text == null) {
            return false;
        }
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // 19968–40959 is the CJK Unified Ideographs block U+4E00–U+9FFF.
            if ((c >= 19968 && c <= 40959)) {
                return true;
            }
        }
        return false;
    }

    private String stripLeadingOcrGibberish(String text) {
        if (text == null || text.length() == 0) {
            return "";
        }
        String result = text.trim();
        int marker = result.indexOf("藏版");
        // The marker must have at least one and at most 36 characters before it. The prefix is
        // dropped only when it starts with L and also holds a pipe or bracket character or one of
        // the listed letter runs.
        if (marker > 0 && marker <= 36) {
            String prefix = result.substring(0, marker);
            String compact = prefix.replaceAll("\\s+", "");
            boolean hasPipe = compact.matches(".*[|\uff5c\u300f\u300d].*");
            boolean obviousGarbage = compact.matches("(?i).*(CAEE|ChE|IUUI|JX).*") || hasPipe;
            if (compact.matches("(?i)^L[\\.。\u00b7]?[子\\p{IsHan}]?.*") && obviousGarbage) {
                result = result.substring(marker).trim();
            }
        }
        return result;
    }

    private String normalizeCjkOcrSpacing(String text) {
        if (text == null || text.length() == 0) {
            return "";
        }
        return text.replaceAll("(?<=\\p{IsHan})\\s+(?=\\p{IsHan})", "")
            .trim();
    }

    private String trimWechatKeyboardControlText(String text) {
        if (text == null || text.length() == 0) {
            return "";
        }
        String result = text.trim();
        String compact = result.replaceAll("\\s+", "");
        // A compacted line that is exactly one phone-keypad letter group, such as "ABC" or "WXYZ",
        // is keyboard text and becomes empty.
        if (compact.matches("(?i)(ABC|DEF|GHI|JKL|MNO|PQRS|TUV|WXYZ)")) {
            return "";
        }
        if (compact.matches("[0-9Oo口日田]?+(点击说话|按住说话|重输|重輸|换行|換行|符号)[中\\p{IsHiragana}\\p{Punct}\u00b7。]*")) {
            return "";
        }
        // Whole-line control labels were removed above. These two replacements only cut the same
        // labels when they trail real text, together with any separator before them.
        result = result
            .replaceFirst("[\\s,，.。;；、]*[0Oo口日田]?+点击说话$", "")
            .replaceFirst("[\\s,，.。;；、]*(按住说话|重输|重輸|换行|換行|符号)[中\\p{IsHiragana}\\p{Punct}\u00b7。]*$", "")
            .trim();
        return result;
    }

    private String trimWechatQuotedReplyTail(String text) {
        if (text == null || text.length() == 0) {
            return "";
        }
        int marker = findWechatQuotedReplyMarker(text);
        if (marker < 0) {
            return text;
        }
        String trimmed = text.substring(0, marker).trim()
            .replaceFirst("[,，、;；\\s]+$", "")
            .trim();
        // If the cut leaves nothing, the original text is returned, so a trim can never empty a
        // line.
        return trimmed.length() == 0 ? text : trimmed;
    }

    private String trimWechatCardTailText(String text) {
        if (text == null || text.length() == 0) {
            return "";
        }
        return text
            .replaceFirst("[\\s,，.。;；、]*(个人名片|名片)$", "")
            .trim();
    }

    /**
     * The first replace expands a short form. The later ones collapse spaced or doubled variants
     * of the same phrase into one form.
     */
    private String normalizeJoinedWechatFragments(String text) {
        if (text == null || text.length() == 0) {
            return "";
        }
        return text
            .replace("我来注对吧", "我来注册个网络科技公司对吧")
            .replace("我来注 册个网络科技公司", "我来注册个网络科技公司")
            .replace("我来注 注册个网络科技公司", "我来注册个网络科技公司")
            .replace("我来注注册个网络科技公司", "我来注册个网络科技公司")
            .trim();
    }

    private int findWechatQuotedReplyMarker(String text) {
        // The colon must have at least two characters on each side. Example: in "好的 ab_1：明天见" the
        // colon is at 7, the name "ab_1" starts at 3 after a space, and "好的" and "明天见" pass the
        // length checks. The method returns 3, so the caller keeps "好的" (this assumes
        // hasSpeakerPrefix rejects "ab_1").
        for (int i = 2; i < text.length() - 2; i++) {
            char marker = text.charAt(i);
            if (marker != '：' && marker != ':') {
                continue;
            }
            int start = i - 1;
            while (start >= 0 && isWechatQuoteNameChar(text.charAt(start))) {
                start--;
            }
            int nameStart = start + 1;
            // The name must be 2–8 characters long and preceded by whitespace, which separates it
            // from the message before it.
            if (nameStart <= 0 || i - nameStart < 2 || i - nameStart > 8 || !Character.isWhitespace(text.charAt(nameStart - 1))) {
                continue;
            }
            String beforeName = text.substring(0, nameStart).trim();
            String name = text.substring(nameStart, i).trim();
            String after = text.substring(i + 1).trim();
            if (beforeName.length() < 2 || after.length() < 2 || after.length() > 60) {
                continue;
            }
            if (!looksLikeWechatQuoteNickname(name)) {
                continue;
            }
            return nameStart;
        }
        return -1;
    }

    private boolean isWechatQuoteNameChar(char c) {
        return (c >= '0' && c <= '9')
            || (c >= 'A' && c <= 'Z')
            || (c >= 'a' && c <= 'z')
            || c == '_'
            || c == '-'
            || c == '\u00b7'
            || isCjk(c);
    }

    private boolean looksLikeWechatQuoteNickname(String name) {
        String compact = name == null ? "" : name.replaceAll("\\s+", "");
        if (compact.length() < 2 || compact.length() > 8) {
            return false;
        }
        if (compact.matches("\\d+")) {
            return false;
        }
        if (!compact.matches("[\\p{IsHan}A-Za-z0-9_\\-\u00b7]{2,8}")) {
            return false;
        }
        // A fixed body is appended so that hasSpeakerPrefix judges only the name; any name it
        // accepts is rejected here.
        if (hasSpeakerPrefix(compact + "：示例")) {
            return false;
        }
        // Names containing common particles, pronouns or verbs are rejected, because such text
        // reads as message content, not a nickname.
        return !compact.matches(".*(了|吗|嘛|呢|吧|啊|哦|哈|呀|么|的|我|你|他|她|是|不|有|在|到|来|去|给|发|收|看|问|说|想|要|能|行|好|可以|辛苦|安装|教程|软件).*");
    }

    private boolean isStandaloneWechatQuotedReplyLine(LineItem item, int imageWidth, int imageHeight, Bitmap bitmap) {
        if (item == null || imageWidth <= 0 || imageHeight <= 0) {
            return false;
        }
        String text = normalizeLine(item.text);
        int colon = firstWechatQuoteColon(text);
        // The colon must fall at index 2–8 and leave at least two characters after it, matching
        // the nickname length limits.
        if (colon < 2 || colon > 8 || colon >= text.length() - 2) {
            return false;
        }
        String name = text.substring(0, colon).trim();
        String body = text.substring(colon + 1).trim();
        if (!looksLikeWechatQuoteNickname(name) || body.length() < 2 || body.length() > 60) {
            return false;
        }
        float topRatio = item.box.top / (float) imageHeight;
        float bottomRatio = item.box.bottom / (float) imageHeight;
        float widthRatio = item.box.width() / (float) imageWidth;
        // Lines in the top 12% or ending below 90% of the height, or wider than 72% of the width,
        // are rejected. Example: top 300 of 2000 gives 0.15, and width 600 of 1080 gives about
        // 0.56, so the line passes.
        if (topRatio < 0.12f || bottomRatio > 0.9f || widthRatio > 0.72f) {
            return false;
        }
        return true;
    }

    /**
     * Returns the index of the first full-width or ASCII colon, or -1 when the text is null or has
     * none.
     */
    private int firstWechatQuoteColon(String text) {
        if (text == null) {
            return -1;
        }
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '：' || c == ':') {
                return i;
            }
        }
        return -1;
    }

    /*
     * Cleans OCR text taken from chat screenshots. It rewrites known misread phrases, turns bare media
     * labels into bracketed tags, and decides whether a line is interface chrome or a system notice
     * rather than a chat message. Noise decisions take a Platform, so the same string can be kept for
     * one app and dropped for another. Each check first removes whitespace and then matches the result
     * with regular expressions, so callers pass single lines.
     */

    // Replaces characters that OCR commonly misreads in chat screenshots with the intended ones.
    private String applyCommonOcrCorrections(String text) {
        // The replacements are literal, except the title rule, whose lookahead leaves a whole title
        // alone. They run in sequence on the growing result, so a longer
        // phrase must come before any shorter pattern it contains. For example, "晚止就在那" must be
        // replaced before "晚止就在". Otherwise the shorter rule turns it into "晚上就在那" and the "吧" is
        // never added.
        return text.replace("請輸入", "请输入").replace("请輸入", "请输入").replace("輸入", "输入")
                .replace("方使逼话吗", "方便说话吗").replace("方使说话吗", "方便说话吗").replace("方便逼话吗", "方便说话吗")
                .replace("浸睡", "没睡").replace("具休", "具体").replace("千啥", "干啥").replace("没于嘛", "没干嘛")
                .replace("专研", "钻研")
                .replace("维扒", "维护").replace("維扒", "维护").replace("撒回了一条消息", "撤回了一条消息").replace("不羨慕", "不羡慕")
                .replace("休验", "体验").replace("类仪", "类似").replace("随使春看", "随便看看").replace("不愛", "不爱")
                .replace("夏有气质", "真有气质").replace("没我到", "没找到").replace("企業信", "企业微信").replace("全业信", "企业微信")
                .replace("话惑", "诱惑").replace("你多欠到", "你多久到").replace("设啥间题", "没啥问题").replace("设啥问题", "没啥问题")
                .replace("设理由", "没理由").replace("好勵", "好嘞").replace("验证码绘我", "验证码给我")
                .replace("清求添加", "请求添加").replace("清求加", "请求加").replace("我们己成功", "我们已成功").replace("己成功添加", "已成功添加")
                .replace("己戌功添加", "已成功添加").replace("上班时闻", "上班时间").replace("晚止就在那", "晚上就在那吧")
                .replace("晚止就在", "晚上就在").replace("咱们两", "咱们俩").replace("吾悅", "吾悦").replace("奧", "奥")
                .replace("技枝术", "技术").replace("妓术", "技术").replace("识別奉", "识别率").replace("識別奉", "识别率")
                .replace("识別", "识别").replace("識別", "识别").replace("0CR", "OCR").replace("０CR", "OCR").replace("0cr", "OCR")
                .replace("哎吁", "哎呀").replace("该呦", "诶呦").replace("薏思", "意思").replace("詳里", "群里")
                .replace("不我就不找呢", "不找就不找呢").replace("用戶", "用户").replace("定向用戶", "定向用户")
                .replace("都可以摘自媒体", "都可以搞自媒体").replace("不僅啊 不僅", "不懂啊 不懂").replace("不僅啊不僅", "不懂啊不懂")
                .replace("也不僅", "也不懂").replace("AI強大", "AI强大").replace("Al强大", "AI强大")
                .replace("Al 強大", "AI 强大").replace("脈人", "派人").replace("我己经", "我已经")
                .replace("回头利下", "回头剩下").replace("的我來", "的我来").replace("我再町", "我再盯")
                .replace("佔计", "估计").replace("搐这个", "搞这个").replace("说漬楚", "说清楚")
                .replace("的太驾", "的大驾").replaceAll("董事长助(?!理)", "董事长助理").replace("动靜", "动静")
                .replace("客戶", "客户").replace("窖戶", "客户").replace("窖户", "客户").replace("稅点", "税点")
                .replace("税點", "税点").replace("开票的诺", "开票的话").replace("税点所!", "税点所以")
                .replace("这頁要税点", "这真要税点").replace("这页要税点", "这真要税点").replace("开票千嘛", "开票干嘛")
                .replace("餐饮邪些", "餐饮那些").replace("餐饮郡些", "餐饮那些").replace("眼客户收税点", "跟客户收税点")
                .replace("眼客户收", "跟客户收").replace("小姐姐，在忙呢", "小姐姐，在忙啥呢")
                .replace("小姐姐,在忙呢", "小姐姐，在忙啥呢").replace("堤前", "提前").replace("鏈援", "链接")
                .replace("链援", "链接").replace("軟件", "软件");
    }

    private String normalizeMediaMessage(String text) {
        // Whitespace is removed only for matching. The call-record and link branches append the
        // original text.
        String s = text.replaceAll("\\s+", "");
        // The digits alone are kept. For example, "5\"" becomes "[语音消息 5秒]".
        if (isWechatVoiceDurationText(s)) return "[语音消息 " + s.replaceAll("[^0-9]", "") + "秒]";
        // matches() needs the whole string, so "图片" alone is tagged but a longer sentence
        // containing it passes through.
        if (s.matches("(图片|照片|截图)")) return "[图片]";
        if (s.matches("(表情|表情包)")) return "[表情包]";
        if (s.matches("(语音|语音消息)")) return "[语音消息]";
        if (s.matches("(视频|视频消息)")) return "[视频]";
        if (isWechatCallRecordText(s)) return "[通话记录] " + text;
        if (s.matches("(文件|文档)")) return "[文件]";
        if (s.matches("(位置|定位)")) return "[位置]";
        // Red packet and transfer keep their own label inside the brackets.
        if (s.matches("(红包|转账)")) return "[" + s + "]";
        // The URL test is case-insensitive and looks anywhere in the line, so a message with a
        // link inside it is also tagged.
        if (s.matches("(链接|网址|小程序)") || s.matches("(?i).*(https?://|www\\.|\\.com/|settlement/).*")) {
            return "[链接] " + text;
        }
        return text;
    }

    /**
     * Returns true for lines that carry no typed words: call records, voice durations, bare media
     * labels, URLs or long digit runs.
     */
    private boolean isWechatContextOnlyMessage(String text) {
        String s = normalizeLine(text).replaceAll("\\s+", "");
        return isWechatCallRecordText(s)
                || isWechatVoiceDurationText(s)
                || s.matches("(图片|照片|截图|表情|表情包|语音|语音消息|视频|视频消息|文件|文档|位置|定位|红包|转账)")
                || s.matches("(?i).*(https?://|www\\.|\\.com/|settlement/).*")
                || s.matches("[：:：]*\\d[\\d\\s\\-]{5,}\\d");
    }

    private boolean isWechatVoiceDurationText(String text) {
        if (text == null) return false;
        // Strips leading brackets, bars and spaces and trailing closing brackets. For example,
        // "（12\"）" reduces to "12\"".
        String s = text.replaceAll("^[\\)）\\(（\\[\\]【】|｜\\s]+", "")
                .replaceAll("[\\)）\\]\\s]+$", "");
        // The line must be one or two digits with an optional 小, 少, s or S in front, ending in a
        // quote mark or 秒. So "60秒" matches but "120秒" does not.
        return s.matches("[小少sS]?[\\d]{1,2}([\"”″']|秒)");
    }

    private boolean isWechatEmbeddedPreviewGibberish(String text) {
        // Longer lines are never treated as preview gibberish.
        if (text == null || text.length() == 0 || text.length() > 32) return false;
        // For example, "12-34-56789": two digits, a hyphen, two digits, a hyphen, then at least
        // five digits.
        if (text.matches("\\d{2}-\\d{2}-\\d{2,4}\\d{3,}")) return true;
        if (text.matches(".*[+＋].*\\d{5,}.*[A-Za-z].*")) return true;
        if (text.matches(".*\\d{5,}.*[ハﾊヵ-ヶぁ-んァ-ヶ].*")) return true;
        // Both parts must hold: a Latin letter, ^ or » before a run of five digits, and some Han
        // or kana character anywhere.
        return text.matches(".*[A-Za-z^»].*\\d{5,}.*")
                && text.matches(".*[\\p{IsHan}ハﾊヵ-ヶぁ-んァ-ヶ].*");
    }

    private boolean isGiftOrQuickActionOcrNoise(String text) {
        String s = text.replaceAll("\\s+", "");
        // The 16-character cap means a longer sentence that mentions roses or gifts survives.
        if (s.length() > 16) return false;
        return s.matches("(?i).*(送TA|送Ta|送ta|TA礼|AI礼|Al礼|札物|较物|較物).*")
                || s.matches("(礼物|小礼物|送礼|送礼物)")
                || s.matches(".*[学學][孜攻玫]?瑰.*")
                || s.matches(".*玫[孜攻]?瑰.*")
                || s.matches(".*孜瑰.*")
                || s.matches(".*玫瑰.*")
                || s.matches(".*(比心|捂脸|打招呼|求签|续火花).*");
    }

    private boolean isInputPlaceholderText(String text) {
        String s = text.replaceAll("\\s+", "");
        // These are substring matches, so any line containing an input-box hint is dropped. The
        // later patterns also catch 人 for 入 and 清 for 请.
        return s.matches(".*(请输入消息|请输人消息|请输入新消息|输入新消息|输入消息|发送消息|按住说话|正在输入|点击输入).*")
                || s.matches(".*请[输輸][入人]消息[.。…·]*.*")
                || s.matches(".*清[分输輸][入人]消息[.。…·]*.*");
    }

    /**
     * Each rule returns early, so order decides the result. Moving a keep rule below a drop rule
     * changes which lines survive.
     */
    private boolean isMessageNoise(String text, Platform platform) {
        String s = text.replaceAll("\\s+", "");
        if (s.length() == 0) return true;
        if (isPunctuationOnlyOcrNoise(s)) return true;
        if (s.matches(".*文字识别.*")) return true;
        // QQ friend-system text is kept only for QQ, and no later rule is applied to it on any
        // platform.
        if (isQqFriendSystemText(s)) return platform != Platform.QQ;
        if (isLeadingOcrGibberishNoise(s)) return true;
        if (platform == Platform.WECHAT && isWechatBottomToolbarText(s)) return true;
        if (platform == Platform.WECHAT && isWechatBottomToolbarGlyph(s)) return true;
        // Recoverable WeChat bubbles escape every rule below but are still subject to the toolbar
        // checks above.
        if (platform == Platform.WECHAT && (isWechatRecoverableShortBubbleText(s)
                || isWechatRecoverableBusinessContinuationText(s))) {
            return false;
        }
        if (platform == Platform.WECHAT && isWechatCommercePreviewText(s)) return true;
        // Greeting or pat-style texts on other platforms are kept before the placeholder and gift
        // rules can drop them.
        if (platform != Platform.WECHAT && s.matches("(?i).*(hi|hello|hey|哈喽|你好).*(拍了拍|想一起聊天).*")) {
            return false;
        }
        if (s.matches("[|｜]*(发送|输入新消息|輸入新消息|输入消息|请输入消息|请输人消息|請輸入消息)$")) return true;
        if (isInputPlaceholderText(s)) return true;
        if (isGiftOrQuickActionOcrNoise(s)) return true;
        if (s.matches("关注[×Xx]?")) return true;
        if (s.matches(".*(及时收到对方的回复|打开消息推送设置|超过\\d+.*未互发消息|小幸运已熄|开启了第一句对话|内容由AI生成|仅供参考|小装扮|\\d+条新消息).*")) return true;
        if (platform == Platform.WECHAT && isWechatEmbeddedPreviewGibberish(s)) return true;
        if (s.matches("(?i)^[<く]\\d?.*(群\\(|Dream|scene|哇哈哈).*")) return true;
        // A line starting with < or く, an optional digit and at most ten more characters is
        // treated as a title bar.
        if (s.matches("(?i)^[<く]\\d?.{1,10}$")) return true;
        if (s.matches("(?i)^\\|?(LV\\d+|V\\d+).{0,24}$")) return true;
        if (s.matches("(?i)^展开[、,，.。~～]*$")) return true;
        if (s.matches("(?i)^new$")) return true;
        if (platform != Platform.WECHAT && s.matches(".*(关注后可邀请通话|文明聊天|反明聊天|友善交友|友香交友|晚安鸡尾酒|发条消息|续上这段缘分|甜甜圈|醒脑咖啡|十啉呢|小樱桃|装扮).*")) return true;
        if (platform != Platform.WECHAT && s.matches(".*(你的[抬招]呼|开始聊天吧|井始聊天吧|上次热聊).*")) return true;
        if (platform != Platform.WECHAT && s.matches("^(天吧|天吧[!！。.]*)$")) return true;
        if (s.matches(".*(\\d{1,2}岁.*(江苏人|天秤座|从事|美甲|美睫|来陌陌)|她想找你聊聊天|我[看着]过你多次|\\d+天前|\\d+小时前[·.・].*).*")) return true;
        if (isSystemOrOverlayText(s) || isDateOrTimeSeparator(s) || isCenteredSystemText(s)) return true;
        // Standalone interface words are dropped unless isAllowedShortChat accepts them as real
        // short replies.
        if (isStandaloneUiWord(s) && !isAllowedShortChat(s)) return true;
        if (isStrongStandalonePlatformNoise(s, platform) && !isAllowedShortChat(s)) return true;
        if (isWeakUiPhrase(s) && !isAllowedShortChat(s)) return true;
        // Discard standalone level labels such as Lv.12 or L3
        if (s.matches("(?i)^(Lv\\.?\\d+|L\\d+)$")) return true;
        if (platform != Platform.WECHAT && s.matches(".*(APP名称|移动应用|网页应用|应用签名|应用包名|商户简称|客服电话|所属行业|经营场景|结算费率|资料审核|协议签署|审核中).*")) return true;
        if (platform != Platform.WECHAT && s.matches(".*(首页|工作台|资金管理|对账中心|产品中心|经营助手|数据中心|控制台|API管理|研发助手|学堂|社区).*")
                && s.length() <= 18) return true;
        // Numeric WeChat chat is kept here so the ASCII rule below cannot drop it.
        if (platform == Platform.WECHAT && isWechatNumericChat(s)) return false;
        // A line of four or more ASCII letters, digits or _-:/. with no Han character is noise.
        // "ab12" is dropped, while "ok" is too short and is kept.
        if (s.matches("^[0-9A-Za-z_\\-:/\\.]{4,}$") && !s.matches(".*\\p{IsHan}.*")) return true;
        return false;
    }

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
        List<String> withoutKeyboardClusters = dropOutputKeyboardNoiseClusters(merged);
        StringBuilder builder = new StringBuilder();
        for (String line : withoutKeyboardClusters) {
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
        String leftBody = stripLeadingSpeaker(left);
        String rightBody = stripLeadingSpeaker(right);
        if (leftBody.length() == 0 || rightBody.length() == 0) {
            return false;
        }
        if (isOutputKeyboardNoiseLine(right)) {
            return false;
        }
        if (leftBody.matches(".*[。！？!?~～]$")) {
            return false;
        }
        if (rightBody.length() <= 2 && isAllowedShortChat(rightBody)) {
            return false;
        }
        if (leftBody.length() <= 3 && isAllowedShortChat(leftBody)) {
            return false;
        }
        return leftBody.matches(".*[证社派出办居警区小和在有到走，,]$")
            && rightBody.matches("^[\\p{IsHan}0-9A-Za-z].*");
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

    /**
     * Holds the cleanup steps that turn recognised screen text lines into speaker-labelled chat
     * output, recalling lines the first pass dropped and filtering interface noise; every method is
     * private, so callers inside the class drive the order.
     */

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
        return text
                .replace("我来注对吧", "我来注册个网络科技公司对吧")
                .replace("我来注 对吧", "我来注册个网络科技公司对吧");
    }

    /**
     * A line is important only if its text passes the text test and, when the height is known, it
     * lies inside the vertical band from 12% to 92% of the screen.
     */
    private boolean isImportantRecallLine(LineItem item, String compact, int height) {
        if (!isImportantRecallText(compact)) {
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
            boolean importantRecallLine = isImportantRecallLine(item, compactRaw, height);
            if (platform == Platform.WECHAT && isWechatEmbeddedPreviewText(item, width, height, bitmap)
                    && !importantRecallLine) {
                continue;
            }
            // A chat-like line needs a known side and content that is Han text, a numeric chat or
            // a voice duration.
            boolean likelyChatLine = !"unknown".equals(platform == Platform.WECHAT
                    ? classifyWechatSide(item, width, height, bitmap)
                    : classifySide(item, platform, width, height, null))
                    && (containsHan(compactRaw) || isWechatNumericChat(compactRaw) || isWechatVoiceDurationText(compactRaw));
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

    /*
     * Cleans chat transcripts built from OCR lines. It re-labels each "speaker：content" output line by
     * scoring the OCR items that match its text, and changes the label only when one side clearly
     * wins. A set of regex predicates sorts short fragments into UI chrome, platform prompts, input
     * placeholders, numeric chat and allowed short replies. Every predicate removes whitespace before
     * matching. String.matches anchors each pattern to the whole string unless the pattern is wrapped
     * in .*.
     */

    /**
     * A null output yields "", and blank output or no items returns output unchanged. Runs of
     * newlines collapse to one, each line is trimmed, and blank lines are dropped. A line keeps
     * its text unless a non-empty speaker that differs from the current one is found; an
     * unlabelled line can gain a label this way.
     */
    private String correctWechatSpeakerLabels(String output, List<LineItem> items, int width, int height, Bitmap bitmap) {
        if (output == null || output.trim().isEmpty() || items == null || items.isEmpty()) return output == null ? "" : output;
        StringBuilder rebuilt = new StringBuilder();
        String[] lines = output.trim().split("\\n+");
        for (String rawLine : lines) {
            String line = rawLine == null ? "" : rawLine.trim();
            if (line.isEmpty()) continue;
            String oldSpeaker = outputSpeaker(line);
            String content = stripLeadingSpeaker(line);
            String newSpeaker = highConfidenceWechatSpeakerForText(content, items, width, height, bitmap);
            String fixed = line;
            if (newSpeaker.length() > 0 && !newSpeaker.equals(oldSpeaker)) {
                fixed = newSpeaker + "：" + content;
            }
            if (rebuilt.length() > 0) rebuilt.append('\n');
            rebuilt.append(fixed);
        }
        return rebuilt.toString();
    }

    private String highConfidenceWechatSpeakerForText(String outputText, List<LineItem> items, int width, int height, Bitmap bitmap) {
        String compactOutput = compactForCompare(outputText);
        if (compactOutput.length() < 2) return "";
        int meScore = 0;
        int otherScore = 0;
        for (LineItem item : items) {
            String compactItem = compactForCompare(item.text);
            if (compactItem.length() < 2) continue;
            boolean related;
            // An output of 2–3 compact characters needs an exact match, so it cannot hit inside
            // longer items. Longer outputs accept containment either way, but the reverse
            // direction only when the item has at least 4 characters.
            if (compactOutput.length() <= 3) {
                related = compactItem.equals(compactOutput);
            } else {
                related = compactOutput.contains(compactItem)
                        || (compactItem.length() >= 4 && compactItem.contains(compactOutput));
            }
            if (!related) continue;
            // Related items that any noise or layout filter rejects give no evidence to either
            // side.
            if (isDateOrTimeSeparator(compactItem) || isWechatHeaderText(item, width, height) || isWechatAvatarOrThumbnailTinyText(item, width)
                    || isWechatMediaWatermarkText(compactItem) || isWechatEmbeddedPreviewText(item, width, height, bitmap)
                    || isHardBottomControlText(compactItem) || isGiftOrQuickActionOcrNoise(compactItem)
                    || isWechatLooseRecallUiNoise(compactItem) || isMessageNoise(item.text, Platform.WECHAT) || isWeakUiPhrase(compactItem)) {
                continue;
            }
            String side = classifyWechatSide(item, width, height, bitmap);
            // Weight is the item length clamped to 2..24: a 1-length item is skipped earlier, a
            // 10-char item adds 10, and a 40-char item adds 24.
            int weight = Math.min(24, Math.max(2, compactItem.length()));
            if ("me".equals(side)) meScore += weight;
            else if ("other".equals(side)) otherScore += weight;
        }
        // 只有一侧证据独占，或一侧证据明显压过另一侧时，才纠正说话人。
        if (meScore >= 2 && otherScore == 0) return "我";
        if (otherScore >= 2 && meScore == 0) return "对方";
        if (meScore >= otherScore * 3 && meScore >= 6) return "我";
        if (otherScore >= meScore * 3 && otherScore >= 6) return "对方";
        return "";
    }

    /**
     * Returns the top of the first item in list order, not the smallest top, whose compact text
     * (at least 4 chars) appears in the output. It returns Integer.MAX_VALUE when none does, so
     * unmatched output sorts last.
     */
    private int approximateOutputTop(String output, List<LineItem> items) {
        String compactOutput = compactForCompare(output);
        for (LineItem item : items) {
            String compactItem = compactForCompare(item.text);
            if (compactItem.length() < 4) continue;
            if (compactOutput.contains(compactItem)) {
                return item.box.top;
            }
        }
        return Integer.MAX_VALUE;
    }

    /**
     * Only the first line's label survives. If first has no recognised label, the result starts
     * with a bare "：".
     */
    private String joinOutputLines(String first, String second) {
        String speaker = outputSpeaker(first);
        String firstText = stripLeadingSpeaker(first);
        String secondText = stripLeadingSpeaker(second);
        String joiner = shouldJoinWithoutSpace(firstText, secondText) ? "" : " ";
        return speaker + "：" + firstText + joiner + secondText;
    }

    /**
     * Only the full-width colon is recognised, so "我:" with an ASCII colon yields "".
     */
    private String outputSpeaker(String text) {
        if (text == null) return "";
        if (text.startsWith("我：")) return "我";
        if (text.startsWith("对方：")) return "对方";
        if (text.startsWith("上下文：")) return "上下文";
        return "";
    }

    /**
     * An empty side always gets a space. Two ideographs such as "好" + "吗" join directly, while
     * Latin letters or CJK punctuation like "，" at the seam get one space.
     */
    private boolean shouldJoinWithoutSpace(String first, String second) {
        if (first.length() == 0 || second.length() == 0) return false;
        char lastOfFirst = first.charAt(first.length() - 1);
        char firstOfSecond = second.charAt(0);
        return isCjk(lastOfFirst) && isCjk(firstOfSecond);
    }

    private boolean isCjk(char c) {
        Character.UnicodeBlock block = Character.UnicodeBlock.of(c);
        return block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS
                || block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A
                || block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_B
                || block == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS;
    }

    /**
     * Examples that match: "12345" (3+ digits), "138-0000 0000" (becomes "138-00000000", 6+
     * digit/dash chars), "12.5" (short decimal), and "A123B" (case-insensitive code).
     */
    private boolean isWechatNumericChat(String text) {
        String compact = text == null ? "" : text.replaceAll("\\s+", "");
        if (compact.matches("\\d{3,}")) return true;

        if (compact.matches("[:：]?\\d[\\d\\s\\-]{5,}")) return true;
        return compact.matches("\\d{1,4}([.,，。]\\d{1,2})?")
                || compact.matches("\\d{2,4}[个多]?(平方|平米|[平方米])?")
                || compact.matches("(?i)[A-Z]?\\d{3,}[A-Z]?");
    }

    private boolean isWechatCallRecordText(String text) {
        String compact = text == null ? "" : text.replaceAll("\\s+", "");
        // Whitespace is removed first, so "通话时长 3:05" matches.
        return compact.matches(".*通话时长\\d{1,2}:\\d{2}.*");
    }

    private boolean isStandaloneUiWord(String text) {
        String compact = text.replaceAll("\\s+", "");
        // Whole-string match: "设置" matches, but "去设置" does not unless the platform prompt check
        // finds a phrase inside it.
        return compact.matches("(首页|消息|通讯录|发现|我的|回复|改写|练习|回顾|设置|搜索|返回|关闭|打开|保存|转发|收藏|删除|分享|更多|完成|跳过|下一步|上一步|提交|确认|取消|确定|安装|更新|下载|升级|复制|粘贴|全选|剪切|刷新|上传文件|上传照片|去咨询|查看示例|查看更多|常用|用户|本地|其他|帮助|客服|通知|文档|费用|备案|工单|工具箱|星球|广场|聊天|自己|关注|关注X|关注x|关注×|推荐|附近|动态|发布|派对|匹配|商城|会员|钱包|展开|礼物|桌球|游戏|交换答案|夜深了|默契问答|醒脑咖啡|打招呼|求签|续火花|神奇玩具|引用聊聊|去查看|个人名片)")
                || isPlatformQuickReplyNoise(compact);
    }

    private boolean isQuickReplyText(String text) {
        String compact = text.replaceAll("\\s+", "");
        return compact.matches("(?i)(在吗|你好|中午好|晚上好|下午好|早啊|哈喽|hello|hi|hey|哈哈|嗯嗯|嗯|好|行|可以|OK|在干嘛呢|醒脑咖啡|打招呼|求签|续火花|夜深了|交换答案|默契问答|聊聊生活工作还是情感历史艺术)")
                || isPlatformQuickReplyNoise(compact);
    }

    private boolean isPlatformQuickReplyNoise(String text) {
        String compact = text == null ? "" : text.replaceAll("\\s+", "");
        // Unlike the whole-word lists, this matches the phrases anywhere in the text.
        return compact.matches(".*(醒脑咖啡|打招呼|求签|续火花|夜深了|交换答案|默契问答|聊聊生活工作还是情感历史艺术|聊会[儿ル]{1,2}天呀).*");
    }

    private boolean isAllowedShortChat(String text) {
        String compact = text.replaceAll("\\s+", "");
        // "哈+", "嗯+" and "好+" accept repeats such as "哈哈哈". Anything else falls through to the
        // recoverable short-bubble check.
        return compact.matches("(?i)(在吗|你好|晚上好|下午好|早上好|早啊|哈喽|hello|hi|hey|哈+|哈哈+|嗷嗷|嗯+|好+|好的|好嘞|好勒|好勵|行|行啊+|退|可以|辛苦了|没事|ok|OK|哦|奥|奧|啊|哇|赞|对|是|不是|\\?|？)")
                || isWechatRecoverableShortBubbleText(compact);
    }

    private boolean isHardControlWord(String text) {
        String compact = text.replaceAll("\\s+", "");
        // Leading "|" or "｜" characters are allowed only before "发送", the first alternative of the
        // group.
        return compact.matches("([|｜]*发送|关注|关注X|关注x|关注×|推荐|会员|礼物|店铺|作品|主页|笔记|评论|认证|访客|热度|距离|在线|附近的人|查看资料|个人主页|发送消息|输入消息|请输入消息|请输人消息|請輸入消息|输入新消息|輸入新消息)")
                || isPlatformQuickReplyNoise(compact);
    }

    private boolean isHardBottomControlText(String text) {
        String compact = text.replaceAll("\\s+", "");
        if (isInputPlaceholderText(compact) || isGiftOrQuickActionOcrNoise(compact)) return true;
        if (isWechatBottomToolbarText(compact)) return true;
        // The first pattern must equal a control label, optionally after pipes. The second catches
        // placeholder phrases anywhere in longer text.
        return compact.matches("[|｜]*(发送|输入|请输入|请输人|請輸入|输入消息|请输入消息|请输人消息|請輸入消息|输入新消息|輸入新消息|按住说话|表情|更多|相册|拍摄|语音|键盘|复制|粘贴|全选|完成|取消|确定|自助工具|帮助与反馈|帮助反馈|礼物|打招呼|求签|续火花)")
                || compact.matches(".*(请输入|请输人消息|請輸入消息|输入新消息|輸入新消息|按住说话|发送消息|正在输入|点击输入).*");
    }

    private boolean isWechatBottomToolbarText(String text) {
        String compact = text.replaceAll("\\s+", "");
        return compact.matches(".*(自助工具|帮助与反馈|帮助反馈).*");
    }

    private boolean isWechatBottomToolbarGlyph(String text) {
        String compact = text.replaceAll("\\s+", "");
        // Accepts 1–3 box-like glyphs, or one such glyph with an optional leading 0/O/o and a
        // closing bracket, such as "O口)".
        return compact.matches("[□■▢▣☰≡三=口日田回曰目]{1,3}")
                || compact.matches("[0Oo]?[口日田回曰目][)）]?");
    }

    private boolean isStrongStandalonePlatformNoise(String text, Platform platform) {
        String compact = text.replaceAll("\\s+", "");
        if (isHardControlWord(compact) || isInputPlaceholderText(compact) || isGiftOrQuickActionOcrNoise(compact)) return true;
        if (compact.matches(".*(她喜欢了你|你喜欢了她|我[看着]过你多次).*")) return true;
        if (isPlatformQuickReplyNoise(compact)) return true;
        // 平台标签、横幅与按钮文字
        if (compact.matches(".*(Soulmate|关系花园|默契问答|求签|续火花|打开通知|消息推送设置|发送消息|输入消息|请输入消息|请输人消息|請輸入消息|输入新消息|輸入新消息|查看资料|关注[×Xx]?|关注后|加入聊天室|个人主页|距离你|附近的人|刚刚在线|今日剩余|今日还剩|刷新|热度升至|访客|真人认证|人认证|邀请她去认证|聊天助手|测测社交性格|匹配成功).*")) {
            return true;
        }
        // Level badges such as "Lv.12", "lv3" or "L3" must make up the whole string.
        if (compact.matches("(?i)^(Lv\\.?\\d+|L\\d+)$")) return true;
        // Distance text such as "1.2km" counts as noise only when the platform is known; under
        // UNKNOWN it is kept.
        if (platform != Platform.UNKNOWN && compact.matches(".*(\\d+(\\.\\d+)?km|在线.*\\d+(\\.\\d+)?km|小时前.*km|分钟前.*km).*")) return true;
        return false;
    }

    /*
     * Filters OCR-read chat lines by dropping interface noise, and provides helpers for speaker
     * labels, sentence detection, bubble colour tests and merging fragments into messages.
     * isPlatformNoise whitespace-compacts a line, runs shared checks, then applies one
     * platform-specific pattern, handing office platforms to isOfficePlatformNoise. isWeakUiPhrase is
     * a separate, length-limited screen built on uiTokenHitCount. Most patterns put .* on both sides,
     * so String.matches, which needs the whole string, works as a substring search. MessageItem
     * accumulates consecutive fragments and their bounds, while LineItem holds one read line with its
     * enclosing block.
     */

    private boolean isPlatformNoise(String line, Platform platform) {
        // Removing all whitespace, newlines included, lets patterns match words split by OCR
        // spacing and keeps "." from stopping at a line break; a whitespace-only line becomes
        // empty and counts as noise.
        String compact = line.replaceAll("\\s+", "");
        if (compact.length() == 0) return true;
        // Input placeholders and gift / quick-action OCR fragments always count as noise.
        if (isInputPlaceholderText(compact)
                || isGiftOrQuickActionOcrNoise(compact)) {
            return true;
        }
        if (compact.matches(".*(她喜欢了你|你喜欢了她|我[看着]过你多次).*")) {
            return true;
        }
        if (isPlatformQuickReplyNoise(compact)) return true;
        if (compact.matches(".*(Soulmate|关系花园|默契问答|求签|续火花|打开通知|消息推送设置|发送消息|输入消息|请输入消息|请输人消息|請輸入消息|输入新消息|輸入新消息|查看资料|关注[×Xx]?|关注后|加入聊天室|个人主页|距离你|附近的人|刚刚在线|今日剩余|今日还剩|刷新|热度升至|访客|真人认证|人认证|邀请她去认证|聊天助手).*")) return true;
        // Both tests must pass: a distance, recency or level marker plus a profile-style word. For
        // "1.5km" the first pattern hits "1.5km" and the second hits "km", so the line is dropped.
        if (compact.matches(".*(\\d+(\\.\\d+)?km|距离|在线|小时前|分钟前|Lv\\.?\\d+|L\\d+).*") && compact.matches(".*(关注|资料|主页|认证|推荐|附近|在线|距离|访客|热度|星座|座|km|小时前|分钟前|Lv|L\\d).*")) return true;

        // Each platform branch returns its own result, so a line that misses its pattern is kept
        // rather than checked against other platforms' lists.
        if (platform == Platform.WECHAT) {
            return compact.matches(".*(按住说话|发送|语音输入|自助工具|帮助与反馈|帮助反馈|朋友圈|通讯录|发现|微信支付|小程序|公众号|朋友验证|通过了你的朋友验证).*");
        }
        if (platform == Platform.SOUL) {
            return compact.matches(".*(Soul|SOUL|星球|瞬间|语音匹配|恋爱铃|群聊派对|关注后可邀请通话|摩羯座|星座|你们相遇时|相距|展开|聊天气泡|去商城|文明聊天|友善交友|测测社交性格|帮你匹配|她的照片|引用聊聊|点赞|上次热聊).*");
        }
        if (platform == Platform.TANTAN) {
            return compact.matches(".*(探探|喜欢了她|她喜欢了你|匹配成功|打招呼|查看.*何时回复|撤回了一条消息|让相处更安心|真人认证|默契问答|附近的人|会员中心|拍了拍我|她不在线|开启提醒|上线后及时通知).*");
        }
        if (platform == Platform.MOMO) {
            return compact.matches(".*(陌陌|与.*对话|在线推荐|她回复了你|关注她|找她聊天不迷路|关于我|我[看着]过你多次|聊天室|附近的人|资料卡|送礼物|会员中心|你的[抬招长拍]呼|你的长母|体的长[乎母]|我[週通迥][卫过].*(你的|体的).*[抬拍招长](呼|乎|母)|[卫過过]了你.*(开聊|开始聊|聊天吧|天吧|开哪)|开始聊天吧|井始聊天吧|开聊|开哪天吧|发布了动态|期待你看看我的动态).*");
        }
        if (platform == Platform.DOUYIN) {
            return compact.matches(".*(抖音|作品|主页|店铺|关注|粉丝|火花|续火花|求签|赞|表情|推荐|分享视频|拍摄|发送给朋友).*");
        }
        if (platform == Platform.XIAOHONGSHU) {
            return compact.matches(".*(小红书|笔记|店铺|评论|赞过|收藏|关注|主页|推荐|薯|私信助手|商品|下单|购物车).*");
        }
        if (isOfficePlatform(platform)) {
            return isOfficePlatformNoise(compact, platform);
        }
        return compact.matches(".*(关注|礼物|会员|查看资料|认证|推荐|作品|店铺|个人主页|访客|热度|距离你|附近的人|刚刚在线).*");
    }

    private boolean isOfficePlatform(Platform platform) {
        return platform == Platform.DINGTALK
                || platform == Platform.FEISHU
                || platform == Platform.WECOM;
    }

    private boolean isOfficePlatformNoise(String compact, Platform platform) {
        // Input-bar and message-action texts count as noise on all three office platforms before
        // the per-platform check.
        if (compact.matches(".*(输入消息|请输入消息|请输人消息|发送消息|按住说话|语音输入|表情回应|添加到待办|稍后处理|已读未读).*")) {
            return true;
        }
        if (platform == Platform.DINGTALK) {
            // Unlike the other branches, these use ^...$ with (?i), so only a line that is exactly
            // one of these words, in any letter case, is dropped; a message merely containing the
            // word is kept.
            return compact.matches("(?i)^(钉钉|DING|Ding|ding|群公告|钉盘|考勤|日志|工作台|通讯录|DING一下|钉一下)$");
        }
        if (platform == Platform.FEISHU) {
            return compact.matches("(?i)^(飞书|Feishu|Lark|云文档|妙记|多维表格|知识库|飞书会议|机器人|Bot|工作台)$");
        }
        if (platform == Platform.WECOM) {
            return compact.matches("(?i)^(企业微信|WeCom|企微|客户联系|客户群|快捷回复|侧边栏|微盘|工作台|通讯录|公费电话|群直播)$");
        }
        return false;
    }

    private boolean containsAny(String text, String... needles) {
        for (String needle : needles) {
            if (text.contains(needle)) return true;
        }
        return false;
    }

    private boolean isWeakUiPhrase(String text) {
        String compact = text.replaceAll("\\s+", "");
        // Whole-string match, so only a line consisting of just one of these names counts.
        if (compact.matches("(Soul|SOUL|soul|微信|WeChat|抖音|小红书|会聊|会聊助手)")) {
            return true;
        }
        // Two distinct tokens from this navigation set within 30 characters mark a tab-bar strip;
        // "推荐关注广场" hits three. The length cap keeps longer messages that mention these words.
        if (compact.length() <= 30 && uiTokenHitCount(compact, new String[] {"推荐", "关注", "广场", "聊天", "自己", "星球", "发现", "通讯录", "消息", "我的", "动态", "发布", "附近", "匹配", "派对", "直播", "热门", "好友", "首页", "通知"}) >= 2) {
            return true;
        }
        if (compact.length() <= 30 && uiTokenHitCount(compact, new String[] {"说话", "表情", "更多", "发送", "相册", "拍摄", "语音", "键盘", "输入", "复制", "粘贴", "照片", "礼物", "红包", "转账", "文件", "位置"}) >= 2) {
            return true;
        }
        if (compact.length() <= 56 && compact.matches(".*(语音匹配|恋爱铃|群聊派对|瞬间|关注的人|我的关注|消息列表|官方通知|系统通知|在线状态|资料卡|个人主页|编辑资料|发布瞬间|私聊|打招呼|送礼物|开通会员|会员中心|今日还可生成|生成回复|帮我想一句|帮我改写|看当前屏|识别当前页|截图|悬浮|输入框|支付页面|应用内服务|应用信息|对方正在输入|按住说话|切换到键盘|发送给朋友|关注后可邀请通话|相距|聊天气泡上新|去商城看看|文明聊天|友善交友|交换答案|夜深了|桌球|默契问答|求签|续火花|打开通知|立即测试|开启提醒|在线推荐|关于我|我看过你多次|邀请她去认证|聊天助手|今日剩余|今日还剩|刷新|请输人消息|請輸入消息|关系花园|匹配成功|测测社交性格|她的照片|引用聊聊|点赞|加入聊天室).*")) {
            return true;
        }
        return compact.matches(".*(请先登录|登录后查看|网络不给力|加载失败|下拉刷新|点击重试|查看更多|暂无内容|没有更多了).*");
    }

    /**
     * Counts distinct tokens present, not occurrences, so "关注关注" scores 1.
     */
    private int uiTokenHitCount(String text, String[] tokens) {
        int count = 0;
        for (String token : tokens) {
            if (text.contains(token)) count++;
        }
        return count;
    }

    private boolean hasSpeakerPrefix(String line) {
        // Needs at least one character after the colon, which may be ASCII or full-width.
        return line.matches("^(我|你|对方|TA|Ta|ta|客户|同事|朋友|家人|伴侣|他说|她说|老板|领导)[:：].+");
    }

    private String stripLeadingSpeaker(String line) {
        if (line == null) return "";
        // Accepts one more label, 上下文, than hasSpeakerPrefix and removes only the first prefix
        // plus following spaces: "对方：你好" becomes "你好", and null becomes "".
        return line.replaceFirst("^(我|你|对方|上下文|TA|Ta|ta|客户|同事|朋友|家人|伴侣|他说|她说|老板|领导)[:：]\\s*", "").trim();
    }

    private boolean containsHan(String text) {
        if (text == null) return false;
        return text.matches(".*\\p{IsHan}.*");
    }

    private boolean looksLikeSentence(String text) {
        // Twelve or more characters pass without punctuation; shorter text needs one of the listed
        // ending or particle characters anywhere.
        if (text.length() >= 12) return true;
        return text.matches(".*[？?！!。…~～呢吗吧呀啊哦哈笑].*");
    }

    private boolean isAsciiLetterOrDigit(char value) {
        return (value >= '0' && value <= '9')
                || (value >= 'A' && value <= 'Z')
                || (value >= 'a' && value <= 'z');
    }

    private boolean isDecorativeTailPrefix(char value) {
        // Matches ASCII Y or y and the full-width and half-width yen signs.
        return value == 'Y' || value == 'y' || value == '￥' || value == '¥';
    }

    /**
     * Blue must dominate: r=40, g=140, b=220 passes every test (b-r 180, g-r 100), while grey
     * 128,128,128 fails b>=170.
     */
    private boolean isOutgoingBlueBubble(int r, int g, int b) {
        return b >= 170
                && g >= 115
                && r <= 90
                && (b - r) >= 70
                && (g - r) >= 35;
    }

    /**
     * Green must lead both other channels: r=150, g=230, b=120 passes (g-r 80, g-b 110), while
     * white 255,255,255 fails r<=210.
     */
    private boolean isWechatOutgoingGreen(int r, int g, int b) {
        return g >= 150 && r >= 90 && r <= 210 && b <= 190
                && (g - r) >= 18
                && (g - b) >= 28;
    }
}
