/*
 * Decides whether an OCR'd chat-screenshot line is interface noise rather than message text, using
 * the line's text, its box position relative to the image size, its surrounding block and the
 * detected platform. isNoise is the entry point; it runs a fixed order of early-exit checks, and a
 * few of them return false to keep a line before later broad rules can drop it. The region helpers
 * (top, bottom, middle card and keyboard panel) divide by the image size, so isNoise only calls
 * them once both dimensions are positive. Every check re-normalizes item.text itself through
 * normalizeLine, so callers may pass raw OCR strings.
 */
package com.ixmevio.app;

import android.graphics.Bitmap;
import android.graphics.Rect;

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
     * One OCR line plus the block it came from; blockBox is copied so later changes to the
     * caller's Rect do not move it, but box is kept as the same object.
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
            // A null block text becomes empty so the block rules can run regex and length checks
            // without null tests.
            this.blockText = blockText == null ? "" : blockText;
        }
    }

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
        boolean compact = item.box.width() < imageWidth * 0.82f;
        boolean chatLike = isAllowedShortChat(plain)
                || looksLikeSentence(plain)
                || containsHan(plain)
                || isWechatNumericChat(plain);
        return (peerSide || selfSide) && aboveBottomControl && compact && chatLike;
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

}
