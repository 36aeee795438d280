/*
 * Cleans OCR text taken from chat screenshots. It rewrites known misread phrases, turns bare media
 * labels into bracketed tags, and decides whether a line is interface chrome or a system notice
 * rather than a chat message. Noise decisions take a Platform, so the same string can be kept for
 * one app and dropped for another. Each check first removes whitespace and then matches the result
 * with regular expressions, so callers pass single lines.
 */
package com.ixmevio.app;

final class ChatTextCleaner {
    /**
     * Only WECHAT and QQ are tested by name below. Every other value takes the non-WeChat
     * branches.
     */
    private enum Platform {
        WECHAT, QQ, SOUL, TANTAN, MOMO, DOUYIN, XIAOHONGSHU, DINGTALK, FEISHU, WECOM, UNKNOWN
    }

    // Replaces characters that OCR commonly misreads in chat screenshots with the intended ones.
    private String applyCommonOcrCorrections(String text) {
        // The replacements are literal and run in sequence on the growing result, so a longer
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
                .replace("的太驾", "的大驾").replace("董事长助", "董事长助理").replace("动靜", "动静")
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
}
