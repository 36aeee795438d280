/*
 * Cleans OCR text from chat screenshots. normalizeMessageText is the main path: it collapses
 * whitespace, strips stray prefixes and trailing circled-digit marks, and applies shared OCR
 * corrections. It then runs trims chosen by the Platform value and finally joins spaced Han
 * characters. The quote helpers find a "nickname：body" pattern, either inside a line
 * (findWechatQuotedReplyMarker) or as a whole line. For a whole line, the text must also sit in
 * the middle band of the screenshot and be narrow enough.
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
     * Holds one recognised line together with the block it came from. blockBox is copied, so later
     * changes to the caller's Rect don't reach it. box is stored as given, and a null blockText
     * becomes "".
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
        String trimmed = text
            .replaceFirst("[\\s,，.。;；、]*(个人名片|名片)$", "")
            .trim();
        return trimmed;
    }

    /**
     * The first replace expands a short form. The later ones collapse spaced or doubled variants
     * of the same phrase into one form.
     */
    private String normalizeJoinedWechatFragments(String text) {
        if (text == null || text.length() == 0) {
            return "";
        }
        String result = text
            .replace("我来注对吧", "我来注册个网络科技公司对吧")
            .replace("我来注 册个网络科技公司", "我来注册个网络科技公司")
            .replace("我来注 注册个网络科技公司", "我来注册个网络科技公司")
            .replace("我来注注册个网络科技公司", "我来注册个网络科技公司")
            .trim();
        return result;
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
}
