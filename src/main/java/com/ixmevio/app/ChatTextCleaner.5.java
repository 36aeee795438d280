/*
 * Decides whether a text line read from a chat screenshot is noise: an embedded link or shop
 * preview, a commerce card, a profile or match card, a header, an avatar or thumbnail label, or a
 * watermark. A line counts as chat only if it is kept by these tests. Each check divides a
 * LineItem's pixel box (or its enclosing block's box) by the screen width and height passed in, to
 * get edge ratios. It then combines those ratios with regex keyword tests and with the shared
 * helpers for short chat, sentences, Han text and side classification. No state is kept between
 * calls, so the checks can run in any order.
 */
package com.ixmevio.app;

import android.graphics.Bitmap;
import android.graphics.Rect;

/**
 * All predicates read the boxes against the width and height passed in, so callers must pass the
 * size of the same image the boxes were measured on, or every ratio is skewed.
 */
final class ChatTextCleaner {

    /**
     * Selects which rule set the profile and card checks apply; the checks compare constants by
     * identity.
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
     * One text line together with the block it was found in; the block fields let the preview
     * check judge multi-line cards as a whole.
     */
    private static final class LineItem {
        final String text;
        final Rect box;
        final Rect blockBox;
        final int blockLineCount;
        final String blockText;

        /**
         * box is kept by reference, while blockBox is copied so later changes to the caller's Rect
         * do not reach it; a null block string becomes empty so code reading blockText never gets
         * null.
         */
        LineItem(String text, Rect box, Rect rect, int blockLineCount, String s) {
            this.text = text;
            this.box = box;
            blockBox = rect == null ? null : new Rect(rect);
            this.blockLineCount = blockLineCount;
            blockText = s == null ? "" : s;
        }
    }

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
                float top = item.box.top;
                float heightF = height;
                float topRatio = top / heightF;
                float bottomRatio = item.box.bottom / heightF;
                float leftPx = item.box.left;
                float widthF = width;
                float leftRatio = leftPx / widthF;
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
                float blockWidthF = blockBox.width();
                float widthF = width;
                if (blockWidthF / widthF > 0.68F) {
                    return false;
                }
                if (height > 1) {
                    float topF = blockBox.top;
                    float heightF = height;
                    float bottomRatio = blockBox.bottom / heightF;
                    // Blocks that start in the top 10% or end in the bottom 8% are rejected. When
                    // height is 1 or less this test is skipped and the block rules still run.
                    if (topF / heightF < 0.1F || bottomRatio > 0.92F) {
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
                return (keywordHit != 0 || listHit != 0) && (blockBox.left > widthF * 0.2F || blockBox.right > widthF * 0.58F) ? true : result;
            }
            // The single-line fallback needs a real height, since it works from vertical ratios.
            if (height <= 1) {
                return false;
            }
            float boxHeight = item.box.height();
            float heightF = height;
            float widthRatio = (float) item.box.width() / width;
            float topRatio = item.box.top / heightF;
            float bottomRatio = item.box.bottom / heightF;
            // Thin, narrow lines in the 12% to 70% vertical band are flagged. This test runs the
            // short-chat check on the raw text, not on the compacted form.
            if (boxHeight / heightF < 0.0145F && widthRatio < 0.36F && topRatio > 0.12F && bottomRatio < 0.7F && !isAllowedShortChat(item.text)) {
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
        int length = compact.length();
        boolean result = false;
        if (length != 0 && !isAllowedShortChat(compact) && !isWechatRecoverableShortBubbleText(compact)
                && !isWechatRecoverableBusinessContinuationText(compact)) {
            if (isWechatCommercePreviewText(compact)) {
                return true;
            }
            if (width > 0 && height > 0) {
                float top = item.box.top;
                float heightF = height;
                float topRatio = top / heightF;
                float bottomRatio = item.box.bottom / heightF;
                float leftPx = item.box.left;
                float widthF = width;
                float rightRatio = item.box.right / widthF;
                float widthRatio = item.box.width() / widthF;
                float heightRatio = item.box.height() / heightF;
                if (topRatio > 0.58F && bottomRatio < 0.91F && leftPx / widthF > 0.58F && rightRatio < 0.92F) {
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
        Platform wechat = Platform.WECHAT;
        boolean result = false;
        if (platform != wechat && width > 0 && height > 0) {
            String compact = normalizeLine(item.text).replaceAll("\\s+", "");
            if (compact.length() != 0 && !isAllowedShortChat(compact)) {
                float top = item.box.top;
                float heightF = height;
                float topRatio = top / heightF;
                float bottomRatio = item.box.bottom / heightF;
                float boxWidth = item.box.width();
                float widthF = width;
                float widthRatio = boxWidth / widthF;
                // A line counts as centered when its center is less than 30% of the width from the
                // middle: on 1080 px, within 324 px of x = 540.
                int centered = Math.abs(item.box.centerX() - widthF / 2.0F) < widthF * 0.3F ? 1 : 0;
                // One platform gets a deeper cutoff for the age and distance rule: 0.66 instead of
                // 0.42.
                float momoRatioLimit = 0.66F;
                int upperHalf;
                if (bottomRatio < 0.66F) {
                    upperHalf = 1;
                } else {
                    upperHalf = 0;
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
                if (platform == Platform.MOMO && upperHalf != 0
                        && (compact.matches(".*(\u4e0e.+\u5bf9\u8bdd|\u5173\u6ce8|\u8d44\u6599|\u4e3b\u9875|\u52a8\u6001|\u8bbf\u5ba2|\u70ed\u5ea6).*")
                        || compact.matches(".*(\u5341\u91cc\u6843\u82b1|\\d+\u5929\u524d|\\d+\u5c0f\u65f6\u524d[\u00b7\u2022\u30fb.].*|\\d{2}-\\d{2}.*km).*"))) {
                    return true;
                }
                if ((platform == Platform.SOUL || platform == Platform.TANTAN) && upperHalf != 0
                        && compact.matches(".*(\u5339\u914d\u6210\u529f|\u4f60\u559c\u6b22\u4e86\u5979|\u5979\u559c\u6b22\u4e86\u4f60|\u7acb\u5373\u6d4b\u8bd5|\u9ed8\u5951\u95ee\u7b54|Lv\\.?\\d+|L\\d+).*")) {
                    return true;
                }
                // Catches generic wide, centered card lines with profile, verification or unlock
                // words, for all non-excluded platforms.
                if (centered != 0 && widthRatio > 0.52F && upperHalf != 0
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
        boolean result = false;
        if (width <= 0) {
            return false;
        }
        float left = item.box.left;
        float widthF = width;
        float rightRatio = item.box.right / widthF;
        float widthRatio = item.box.width() / widthF;
        int nearLeftEdge = rightRatio < 0.18F && widthRatio < 0.12F ? 1 : 0;
        int avatarEdge = left / widthF > 0.86F && widthRatio < 0.12F && item.box.height() < widthF * 0.014F ? 1 : 0;
        return (nearLeftEdge != 0 || avatarEdge != 0) && !isAllowedShortChat(item.text) ? true : result;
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
            float centerX = item.box.centerX();
            float widthF = width;
            int centered = Math.abs(centerX - widthF / 2.0F) < widthF * 0.28F ? 1 : 0;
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
        int length = compact.length();
        boolean result = false;
        if (length >= 2 && compact.length() <= 24 && !(topRatio < 0.105F) && !(topRatio > 0.12F) && !compact.matches(".*\\d{3,}.*")
                && !compact.matches(".*[A-Za-z].*") && !isDateOrTimeSeparator(compact) && !isHardControlWord(compact)
                && !isSystemOrOverlayText(compact)) {
            float left = item.box.left;
            float widthF = width;
            float rightRatio = item.box.right / widthF;
            float widthRatio = item.box.width() / widthF;
            if (left / widthF > 0.5F && rightRatio > 0.68F && widthRatio < 0.4F && isBubbleLikeTextLine(item, width, height)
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
            float left = item.box.left;
            float widthF = width;
            if (left > 0.3F * widthF && item.box.right < widthF * 0.92F) {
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
            float centerX = item.box.centerX();
            float widthF = width;
            if (!(Math.abs(centerX - widthF / 2.0F) < widthF * 0.24F) || compact.length() > 16 || !containsAny(compact, "\u4e3b\u9875",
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
                    float left = item.box.left;
                    float widthF = width;
                    if (!(left < 0.38F * widthF) && !(item.box.right > widthF * 0.62F)) {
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
}
