/*
 * Decides which recognised screen-text lines are app chrome, system prompts, profile data or
 * timestamps rather than real chat messages, using whole-string regular expressions over Chinese
 * UI phrases. Most checks first strip all whitespace so that text split up by recognition still
 * matches. The main check chains several helper predicates with phrase lists, and its order
 * matters: an early true ends the check, and the permission exception must run before the final
 * broad list. The context, separator and bottom-bar checks are separate predicates that share some
 * helpers.
 */
package com.ixmevio.app;

final class ChatTextCleaner {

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
}
