/*
 * Cleans chat transcripts built from OCR lines. It re-labels each "speaker：content" output line by
 * scoring the OCR items that match its text, and changes the label only when one side clearly
 * wins. A set of regex predicates sorts short fragments into UI chrome, platform prompts, input
 * placeholders, numeric chat and allowed short replies. Every predicate removes whitespace before
 * matching. String.matches anchors each pattern to the whole string unless the pattern is wrapped
 * in .*.
 */
package com.ixmevio.app;

import android.graphics.Bitmap;
import android.graphics.Rect;
import java.util.List;

final class ChatTextCleaner {
    private enum Platform {
        WECHAT, QQ, SOUL, TANTAN, MOMO, DOUYIN, XIAOHONGSHU,
        DINGTALK, FEISHU, WECOM, UNKNOWN
    }

    /**
     * One OCR line with its box, plus the box, line count and text of the block it came from. The
     * constructor copies blockBox into a new Rect and turns a null blockText into an empty string,
     * but it stores box as given.
     */
    private static final class LineItem {
        final String text;
        final Rect box;
        // 保留这一行「OCR 块」的整体字符外接框 + 该块行数 + 块整体文本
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
     * A null output yields "", and blank output or no items returns output unchanged. Runs of
     * newlines collapse to one, each line is trimmed, and blank lines are dropped. A line keeps
     * its text unless a non-empty speaker that differs from the current one is found; an
     * unlabelled line can gain a label this way.
     */
    private String correctWechatSpeakerLabels(String output, List<LineItem> items, int topCut, int bottomCut, Bitmap bitmap) {
        if (output == null || output.trim().isEmpty() || items == null || items.isEmpty()) return output == null ? "" : output;
        StringBuilder rebuilt = new StringBuilder();
        String[] lines = output.trim().split("\\n+");
        for (String rawLine : lines) {
            String line = rawLine == null ? "" : rawLine.trim();
            if (line.isEmpty()) continue;
            String oldSpeaker = outputSpeaker(line);
            String content = stripLeadingSpeaker(line);
            String newSpeaker = highConfidenceWechatSpeakerForText(content, items, topCut, bottomCut, bitmap);
            String fixed = line;
            if (newSpeaker.length() > 0 && !newSpeaker.equals(oldSpeaker)) {
                fixed = newSpeaker + "：" + content;
            }
            if (rebuilt.length() > 0) rebuilt.append('\n');
            rebuilt.append(fixed);
        }
        return rebuilt.toString();
    }

    private String highConfidenceWechatSpeakerForText(String outputText, List<LineItem> items, int topCut, int bottomCut, Bitmap bitmap) {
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
            if (isDateOrTimeSeparator(compactItem) || isWechatHeaderText(item, topCut, bottomCut) || isWechatAvatarOrThumbnailTinyText(item, topCut)
                    || isWechatMediaWatermarkText(compactItem) || isWechatEmbeddedPreviewText(item, topCut, bottomCut, bitmap)
                    || isHardBottomControlText(compactItem) || isGiftOrQuickActionOcrNoise(compactItem)
                    || isWechatLooseRecallUiNoise(compactItem) || isMessageNoise(item.text, Platform.WECHAT) || isWeakUiPhrase(compactItem)) {
                continue;
            }
            String side = classifyWechatSide(item, topCut, bottomCut, bitmap);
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
        char a = first.charAt(first.length() - 1);
        char b = second.charAt(0);
        return isCjk(a) && isCjk(b);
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
                || compact.matches("\\d{2,4}[个多]?[平方平米]?")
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

}
