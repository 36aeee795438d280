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
package com.ixmevio.app;

import android.graphics.Bitmap;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

final class ChatTextCleaner {

    /**
     * Apps the cleaner distinguishes; the shown code branches on WECHAT, QQ, SOUL and MOMO and
     * applies the generic rules to every other value.
     */
    private enum Platform {
        WECHAT, QQ, SOUL,TANTAN, MOMO,DOUYIN, XIAOHONGSHU, DINGTALK,FEISHU, WECOM, UNKNOWN
    }

    /**
     * One text line plus the block it was grouped into; blockBox, blockLineCount and blockText
     * describe that block and drive the wide-card and multi-line checks.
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
            // blockBox is copied, so later changes to the caller's Rect cannot move it, while box
            // is kept by reference; blockText is forced non-null so normalizeLine and the regex
            // checks never see null.
            this.blockBox = blockBox == null ? null : new Rect(blockBox);
            this.blockLineCount = blockLineCount;
            this.blockText = blockText == null ? "" : blockText;
        }
    }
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

        // 把屏幕宽高和截图一起传给预览噪声判定
        if (isWechatCommercePreviewNoise(line, screenW, screenH, bitmap)) return "unknown";
        if (isWechatEmbeddedPreviewText(line, screenW, 1)) return "unknown";

        String colorSide = classifyWechatSideByBubbleColor(line, screenW, screenH, bitmap);
        // Overrides an "other" colour verdict when the text lies right of centre, with left above
        // 38%, right above 70% and centre above 53% of the width.
        boolean centeredText = leftRatio > 0.38f && rightRatio > 0.70f && centerRatio > 0.53f;
        if ("other".equals(colorSide) && centeredText) {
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

        Rect map = new Rect(
                clamp(Math.round(line.box.left * scaleX), 0, maxX),
                clamp(Math.round(line.box.top * scaleY), 0, maxY),
                clamp(Math.round(line.box.right * scaleX), 1, bw),
                clamp(Math.round(line.box.bottom * scaleY), 1, bh));

        // The padding reaches into the bubble around the text: for a mapped height of 20 px, padX
        // is max(42, 40) = 42 and padY is max(12, 20) = 20.
        int padX = Math.max(42, map.height() * 2);
        int padY = Math.max(12, map.height());

        int left = clamp(map.left - padX, 0, maxX);
        int top = clamp(map.top - padY, 0, maxY);
        int right = clamp(map.right + padX, 1, bw);
        int bottom = clamp(map.bottom + padY, 1, bh);
        if (right <= left || bottom <= top) return "unknown";

        int minSpan = Math.min(right - left, bottom - top);
        // The sampling grid has about 18 steps across the shorter side and is never finer than 4
        // px, so cost stays bounded for large boxes.
        int step = Math.max(4, minSpan / 18);
        int excludeInsetX = 3;
        int excludeInsetY = 3;
        // Pixels within 3 px of the text box are skipped, so glyph strokes and their edges do not
        // count as bubble colour.
        int excludeLeft = Math.max(0, map.left - excludeInsetX);
        int excludeTop = Math.max(0, map.top - excludeInsetY);
        int excludeRight = Math.min(bw, map.right + excludeInsetX);
        int excludeBottom = Math.min(bh, map.bottom + excludeInsetY);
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
        float xRatio = (float) line.box.left / screenW;
        float yRatio = (float) line.box.height() / screenH;
        if (xRatio < 0.14f || yRatio < 0.012f || line.box.height() < 30) {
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

    /**
     * A merged message: box grows to cover every appended line, while lastBox holds only the
     * latest line for the gap and alignment checks.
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

        /**
         * A fragment starting with Chinese or ASCII punctuation is joined directly, and any other
         * fragment gets a single space; side is not changed.
         */
        void append(String next, Rect nextBox) {
            if (next.matches("[，。！？,.!?].*")) text += next;
            else text += " " + next;
            box.union(nextBox);
            lastBox = new Rect(nextBox);
        }
    }
}
