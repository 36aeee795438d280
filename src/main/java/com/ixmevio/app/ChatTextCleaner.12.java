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
package com.ixmevio.app;

import android.graphics.Rect;

final class ChatTextCleaner {

    /**
     * Selects the pattern set isPlatformNoise applies; UNKNOWN, having no branch of its own, falls
     * through to the generic list at the end.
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

    private static final class MessageItem {
        String side;
        String text;
        Rect box;
        Rect lastBox;

        /**
         * The box is copied into both fields, so later unions never alter the caller's Rect.
         */
        MessageItem(String side, String text, Rect box) {
            this.side = side;
            this.text = text;
            this.box = new Rect(box);
            this.lastBox = new Rect(box);
        }

        void append(String nextText, Rect nextBox) {
            // Text starting with punctuation is joined directly: "你好" plus "，在吗" gives "你好，在吗",
            // whereas "在吗" would give "你好 在吗".
            if (nextText.matches("[，。！？,.!?].*")) text += nextText;
            else text += " " + nextText;
            // box grows to cover every fragment, while lastBox holds a copy of only the most
            // recent one.
            box.union(nextBox);
            lastBox = new Rect(nextBox);
        }
    }

    private static final class LineItem {
        final String text;
        final Rect box;
        final Rect blockBox;
        final int blockLineCount;
        final String blockText;

        LineItem(String text, Rect box, Rect blockBox, int blockLineCount, String blockText) {
            this.text = text;
            // box keeps the caller's Rect itself, unlike blockBox, which is copied; a null
            // blockBox stays null and a null blockText becomes empty.
            this.box = box;
            this.blockBox = blockBox == null ? null : new Rect(blockBox);
            this.blockLineCount = blockLineCount;
            this.blockText = blockText == null ? "" : blockText;
        }
    }
}
