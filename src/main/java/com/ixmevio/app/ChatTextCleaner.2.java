/*
 * Decides which chat app a screenshot's recognized text lines came from, and removes lines in
 * WeChat group screenshots that look like a sender's nickname printed above their message. Every
 * test works on whitespace-stripped line text plus pixel boxes, with positions compared against
 * fractions of the screen width and height. Platform detection joins all the text into one string
 * and checks it against phrase lists in a fixed priority order, falling back on a layout
 * heuristic. Nickname removal tests each line against its neighbours and the screen header.
 */
package com.ixmevio.app;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

final class ChatTextCleaner {

    /**
     * One recognized line with its box and the box, line count and text of the block that holds
     * it. blockBox is copied so later changes to the caller's Rect don't reach it, and a null
     * blockText becomes empty so detectPlatform can append it.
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
        boolean nextOnTheseSide = next.box.left < width * 0.45f && next.box.right > width * 0.20f;
        return nextLooksLikeChat && nextOnTheseSide;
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
        boolean hasOnlineCommerce = false;
        boolean hasGroupNotice = false;
        boolean hasFriendPrompt = false;
        for (LineItem line : source) {
            String raw = normalizeLine(line.text).replaceAll("\\s+", "");
            if (raw.matches(".*([请清]求添加你为好友|我们[已己].{0,4}添加为好友|现在可以开始聊天啦|开始聊天啦).*")) {
                hasFriendPrompt = true;
            }
            if (height <= 0 || line.box.top / (float) height > 0.24f) continue;
            if (raw.matches(".*99\\+.*")) hasGroupNotice = true;
            if (raw.matches(".*在线[>›〉》]?$")) hasOnlineCommerce = true;
        }
        if (hasOnlineCommerce && hasGroupNotice) return true;
        if (hasOnlineCommerce && hasFriendPrompt) return true;
        return hasOnlineCommerce;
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

}
