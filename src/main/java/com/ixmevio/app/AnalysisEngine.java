/*
 * Builds chat-coaching results from short Chinese (and a few English) texts by matching keywords,
 * with no model or lookup beyond the literals in this class. `rewrite` starts from the user's own
 * draft and `analyze` starts from the other person's words plus scene and context labels. Both
 * produce candidate reply lists from ordered if-chains where the first matching branch wins. Each
 * list then goes through `applyPreferenceToReplies` and `polishReplies`, which cleans lines, swaps
 * weak or near-duplicate ones for fallbacks and trims to three. `defaultReplyOptionsFor` then
 * pairs the three lines with fixed labels by position. The class holds no fields, so every result
 * depends only on the arguments of the call.
 */
package com.ixmevio.app;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Package-private and stateless: only the arguments of each call, which it does not modify, decide
 * the output, so one instance can be shared freely.
 */
final class AnalysisEngine {
    /**
     * Delegates with a null preference, which makes `applyPreferenceToReplies` hand both reply
     * lists back untouched before polishing.
     */
    AnalysisResult rewrite(String draft, String relation, String tone) {
        return rewrite(draft, relation, tone, null);
    }

    /**
     * A null tone falls back to a gentler-tone label and a null relation to an "other" label, so
     * the keyword checks below never see null. An empty draft is allowed, and `rewriteReplies`
     * substitutes its own stock sentence for it.
     */
    AnalysisResult rewrite(String draft, String relation, String tone, ReplyPreference replyPreference) {
        String toneText = tone == null ? "更温和" : tone;
        String safeDraft = draft == null ? "" : draft.trim();
        String safeRelation = relation == null ? "其他" : relation;
        // The preference is applied before polishing, so any line a preference makes too short,
        // too long or too similar is still caught and replaced by `polishReplies`.
        List<String> replies = applyPreferenceToReplies(rewriteReplies(safeDraft, safeRelation, toneText), replyPreference);
        // The tone text fills both the tone and energy slots, and the literal rewrite label stands
        // in the partner-words slot. Fallback selection in `fallbackReply` therefore searches
        // relation, tone twice, that label and the draft.
        replies = polishReplies(replies, safeRelation, toneText, toneText, "改写", safeDraft);
        List<String> inspirationReplies = polishReplies(
            applyPreferenceToReplies(rewriteInspirationReplies(safeDraft, safeRelation, toneText), replyPreference),
            safeRelation,
            toneText,
            toneText,
            "改写",
            safeDraft
        );
        // Only the risk line and the two reply lists vary here. The reading, the three steps, the
        // evidence line and the tip are fixed texts for every rewrite.
        return new AnalysisResult(
            "核心意思保留，把语气调整得更适合发送。",
            Arrays.asList("先保留你真正想表达的意思。", "再根据关系把语气收得更自然。", "避免质问、讨好或过度解释。"),
            "依据来自你选择的关系、语气，以及原句里的核心诉求。",
            rewriteRisk(safeRelation, toneText),
            replies,
            inspirationReplies,
            replyOptionsFor(replies, "改写"),
            "发出前可以把称呼、时间和具体细节换成真实情况。"
        );
    }

    AnalysisResult analyze(String partnerWords, String relation, String context, String energy, String scene) {
        return analyze(partnerWords, relation, context, energy, scene, null);
    }

    /**
     * Unlike `relation`, which only reaches string methods in this overload, `context` and `scene`
     * are called with `contains` before any null check, so callers must pass non-null values for
     * them. Only `partnerWords` is null-guarded.
     */
    AnalysisResult analyze(String partnerWords, String relation, String context, String energy, String scene, ReplyPreference replyPreference) {
        String words = partnerWords == null ? "" : partnerWords.trim();
        // `contains` is case-sensitive, so the English phrases are matched against a lower-cased
        // copy. Chinese characters are unaffected by `Locale.ROOT` lowering.
        String lowerWords = words.toLowerCase(Locale.ROOT);
        // `tired`, `cold` and `sorry` look only at the partner's words, while `invite`, `boundary`
        // and `ending` look only at the context and scene labels.
        boolean tired = words.contains("累") || words.contains("烦") || words.contains("难受") || words.contains("忙")
            || lowerWords.contains("tired") || lowerWords.contains("busy") || lowerWords.contains("exhausted") || lowerWords.contains("not really");
        boolean cold = words.contains("哦") || words.contains("嗯") || words.contains("随便") || words.contains("你忙吧");
        boolean sorry = words.contains("对不起") || words.contains("不好意思");
        boolean invite = context.contains("邀约") || scene.contains("邀约");
        boolean boundary = context.contains("边界") || scene.contains("边界") || context.contains("不委屈") || context.contains("换个角度") || context.contains("说清楚") || scene.contains("说清楚");
        boolean ending = context.contains("结束") || scene.contains("结束");
        // `relation` is dereferenced here, so it must be non-null even though the rewrite path
        // defaults it.
        boolean work = relation.contains("客户") || scene.contains("客户") || scene.contains("成交") || context.contains("成交") || context.contains("信任") || context.contains("售后");
        boolean family = relation.contains("家人") || relation.contains("长辈") || relation.contains("领导");
        // Joining the four inputs with newlines lets a money, blame-shifting or help keyword in
        // any of them raise the flag. For example, a 借钱 in the scene label alone sets `money`.
        String mergedScene = words + "\n" + relation + "\n" + context + "\n" + scene;
        boolean money = containsAny(mergedScene, "借钱", "还钱", "转钱", "红包", "垫付", "AA", "费用", "手头紧");
        boolean deflection = containsAny(mergedScene, "甩锅", "加班", "代做", "背锅", "推给我", "你来做", "帮我做", "安排一下");
        boolean help = containsAny(mergedScene, "帮忙", "帮我", "麻烦你", "求你", "拜托", "能不能帮");
        // Pulls the most recent line the partner said, marked with the full-width colon prefix.
        // For "我：在吗\n对方：嗯\n对方：你忙吧" it returns "你忙吧". It returns an empty string when no such line
        // exists.
        String lastPartner = lastLineFrom(words, "对方：");

        // Each reading method walks its own priority order over the same flags. For instance,
        // `work` outranks everything in `currentRead`, but in `riskFor` a money chat with family
        // is judged by `money` before `family`.
        String currentMeaning = currentRead(scene, relation, context, lastPartner, tired, cold, sorry, invite, boundary, ending, work, family, money, deflection, help);
        String meaningA = meaningOne(scene, relation, context, tired, cold, sorry, work, family, money, deflection, help);
        String meaningB = meaningTwo(scene, relation, context, invite, boundary, ending, work, family, money, deflection, help);
        String meaningC = nextTurnMeaning(scene, relation, context, words, tired, cold, work, money, deflection, help);
        List<String> options = Arrays.asList(meaningA, meaningB, meaningC);
        String evidence = "依据来自对方最后一句、回应长度变化，以及你选择的场景：" + scene + "。";
        String risk = riskFor(scene, relation, context, tired, cold, sorry, boundary, ending, work, family, money, deflection, help);
        // `repliesFor` recomputes its own flags from a merged text that also includes `energy`.
        // Its money and help decisions can therefore differ from the flags computed above.
        List<String> replies = repliesFor(scene, relation, context, energy, words);
        List<String> inspirationReplies = inspirationRepliesFor(scene, relation, context, words);
        // Preference first, then polishing, matching the order used in `rewrite`, so polishing has
        // the last say on every sendable line.
        replies = polishReplies(applyPreferenceToReplies(replies, replyPreference), relation, context, energy, scene, words);
        inspirationReplies = polishReplies(applyPreferenceToReplies(inspirationReplies, replyPreference), relation, context, energy, scene, words);
        List<ReplyOption> replyOptions = replyOptionsFor(replies, scene);
        String tip = tipFor(scene, context, words);
        return new AnalysisResult(currentMeaning, options, evidence, risk, replies, inspirationReplies, replyOptions, tip);
    }

    /**
     * Returns the text of the first matching case in this order: work, family, money,
     * blame-shifting, help, boundary, ending, apology, invite, tired, cold, then the partner's
     * last line, then a default. A client chat whose partner says 对不起 still gets a work reading.
     */
    private String currentRead(String scene, String relation, String context, String lastPartner, boolean tired,
                               boolean cold, boolean sorry, boolean invite, boolean boundary, boolean ending,
                               boolean work, boolean family, boolean money, boolean deflection, boolean help) {
        if (work) {
            // Within work chats the closing-the-deal check runs before the after-sales check, so a
            // label mentioning both gets the closing text.
            if (context.contains("成交") || scene.contains("成交")) {
                return "这是成交前沟通，重点是解除顾虑，不要急着逼单。";
            }
            if (context.contains("售后") || scene.contains("售后")) {
                return "这是售后安抚场景，先承担和确认问题，再给清楚方案。";
            }
            return "客户更需要可信和确定感，先回应顾虑，再轻轻推进。";
        }
        if (family) {
            // The relation label is spliced in verbatim, e.g. 长辈 yields "和长辈沟通要先尊重…".
            return "和" + relation + "沟通要先尊重，再表达自己的真实想法。";
        }
        if (money) {
            return "这像是钱或人情压力，别一口答应，也别把话说绝。";
        }
        if (deflection) {
            return "这像是工作责任被推过来，重点是把边界和下一步说清。";
        }
        if (help) {
            return "对方在求帮忙，先听清具体事，再决定能不能接。";
        }
        if (boundary) {
            return "这里适合把话说清楚，但不要用责备口吻把关系推重。";
        }
        if (ending) {
            return "如果想体面结束，重点是尊重和收住，不继续拉扯。";
        }
        if (sorry || scene.contains("道歉") || scene.contains("修复")) {
            return "这是修复关系的场景，先承认感受，再轻轻解释。";
        }
        if (invite) {
            return "可以顺势邀约，但要给对方退路，别让邀请像压力。";
        }
        if (tired || scene.contains("累") || scene.contains("烦")) {
            return "对方更像在表达情绪，先陪一下，比立刻给方案更好。";
        }
        if (cold || scene.contains("变冷") || scene.contains("敷衍")) {
            return "对方回应变短时，先稳住节奏，别急着追问原因。";
        }
        // Reached only when no flag fired; quotes the partner's last line so the reading is tied
        // to the actual chat. `lastPartner` is never null because `lastLineFrom` returns an empty
        // string on no match.
        if (lastPartner.length() > 0) {
            return "重点看对方最后一句：" + lastPartner + "。先接住情绪，再决定推进。";
        }
        return "这段聊天适合先降低误会，再用一句自然的话接回连接。";
    }

    /**
     * Order differs from `currentRead`: work, money, blame-shifting, help, family, ending,
     * boundary, apology, tired, cold. The invite flag is not taken here, so an invitation with no
     * other signal falls to the generic warning.
     */
    private String riskFor(String scene, String relation, String context, boolean tired, boolean cold, boolean sorry, boolean boundary, boolean ending, boolean work, boolean family, boolean money, boolean deflection, boolean help) {
        if (work) {
            return "别急着催成交或承诺做不到的事，先把对方顾虑说清。";
        }
        if (money) {
            return "别因为怕尴尬就立刻答应，钱和人情最好都讲清楚。";
        }
        if (deflection) {
            return "别默默接锅，先确认责任、时间和你能配合到哪一步。";
        }
        if (help) {
            return "别只说“可以”，先问清具体要帮什么，避免后面被拖住。";
        }
        if (family) {
            return "别一上来反驳或讲道理，先给对方被尊重的感觉。";
        }
        if (ending) {
            return "别一边说结束一边继续试探，否则会显得拧巴，也消耗双方。";
        }
        if (boundary) {
            return "话要说清，但别变成审判，对方更容易防御。";
        }
        if (sorry || scene.contains("道歉")) {
            return "道歉别急着解释自己多委屈，先让对方感到被看见。";
        }
        if (tired) {
            return "别立刻追问细节或讲大道理，对方可能只是想被接住。";
        }
        if (cold) {
            return "别连续追问“你怎么了”，容易让对方更想退。";
        }
        return "不建议质问、冷回或长篇自证，容易让关系变重。";
    }

    /**
     * First possible meaning, focused on the partner's motive. It checks work, money,
     * blame-shifting, help, family, apology, tired and cold in that order, with a neutral
     * fallback.
     */
    private String meaningOne(String scene, String relation, String context, boolean tired, boolean cold, boolean sorry, boolean work, boolean family, boolean money, boolean deflection, boolean help) {
        if (work) {
            return "对方可能不是拒绝，而是在确认风险、价值和信任。";
        }
        if (money) {
            return "对方可能真有难处，也可能在试探你会不会松口。";
        }
        if (deflection) {
            return "对方可能想快速解决问题，但责任不一定该你全接。";
        }
        if (help) {
            return "对方可能需要帮助，但你要先知道具体范围。";
        }
        if (family) {
            return "对方可能更在意态度和礼貌，而不只是事情本身。";
        }
        if (sorry || scene.contains("道歉")) {
            return "对方可能在等你的态度，而不是等更多解释。";
        }
        if (tired) {
            return "可能只是想倾诉，不一定需要你马上解决问题。";
        }
        if (cold || scene.contains("变冷")) {
            return "可能是情绪降温，也可能只是暂时没精力。";
        }
        return "可能是在表达真实状态，希望你别误会。";
    }

    /**
     * Second possible meaning, focused on what the user can do next. Invite, boundary and ending
     * are checked after the work, money, blame-shifting, help and family cases. A quarrel scene is
     * checked last before the fallback.
     */
    private String meaningTwo(String scene, String relation, String context, boolean invite, boolean boundary, boolean ending, boolean work, boolean family, boolean money, boolean deflection, boolean help) {
        if (work) {
            return "这时适合补证据、给选择，让客户感觉自己能掌控。";
        }
        if (money) {
            return "可以先问清急用原因，再决定帮不帮、帮到哪。";
        }
        if (deflection) {
            return "适合把事项拆开：谁负责、什么时候交、你配合哪块。";
        }
        if (help) {
            return "你可以帮忙想办法，但不一定要直接替对方承担。";
        }
        if (family) {
            return "可以表达立场，但要把语气放软，别像顶撞。";
        }
        if (invite) {
            return "如果气氛不紧，可以轻轻提出见面。";
        }
        if (boundary) {
            return "你可以表达不舒服，同时保留沟通空间。";
        }
        if (ending) {
            return "对方可能需要一个清楚但不难看的收尾。";
        }
        if (scene.contains("吵架")) {
            return "现在更需要降温，不适合继续争输赢。";
        }
        return "可能在观察你会不会主动把话接住。";
    }

    /**
     * Work chats, or any text mentioning price, quote, plan, consideration or after-sales, skip
     * all the casual branches and get the final value-question line.
     */
    private String nextTurnMeaning(String scene, String relation, String context, String partnerWords, boolean tired, boolean cold, boolean work, boolean money, boolean deflection, boolean help) {
        // Rebuilt locally with its own null guard on the partner text, so this method can search
        // all four inputs at once.
        String mergedScene = (partnerWords == null ? "" : partnerWords) + "\n" + relation + "\n" + context + "\n" + scene;
        if (!work && !containsAny(mergedScene, "价格", "报价", "方案", "考虑", "售后")) {
            if (containsAny(mergedScene, "看剧", "追剧", "网剧", "电视剧", "电影", "爽剧", "综艺", "看电视")) {
                return "对方可能说：随便看看；你接：那你给我推荐一部不费脑但上头的。";
            }
            if (containsAny(mergedScene, "认识一下", "你发")) {
                return "对方可能说：那你发啊；你接：行，那我发个不尬的开场，你平时喜欢别人怎么开头？";
            }
            // `(?s)` lets `.` span newlines, so the pattern finds a partner line anywhere in the
            // joined text. It matches the partner prefix with an ASCII or full-width colon, then
            // optional whitespace, then an ASCII question mark. "对方：?" matches, but a full-width
            // "？" does not.
            if (containsAny(mergedScene, "系统自动发", "没事 系统自动发的") || mergedScene.matches("(?s).*对方[:：]\\s*\\?.*")) {
                return "对方可能问：你啥意思；你接：哈哈别误会，刚刚像系统开场，我本人现在上线了。";
            }
            if (containsAny(mergedScene, "早啊", "早起", "醒得够早")) {
                return "对方可能回：嗯；你接：是习惯早起，还是今天刚好睡不着？";
            }
            if (containsAny(mergedScene, "罚单", "违章", "扣分", "贴条")) {
                return "对方可能继续吐槽罚单；你接：真的假的，喜提哪种罚单？我先替你心疼三秒。";
            }
            // These are plain substring checks, so "8+1" is matched literally, not as a regex.
            if (containsAny(mergedScene, "喝多", "没喝", "戒了", "八加一", "8+1")) {
                return "对方可能在纠正误会；你接：我还以为你在说自己，原来锅扣我头上了。";
            }
            if (containsAny(mergedScene, "自由职业", "不上班", "上班时间", "辛苦吗", "难怪啦")) {
                return "对方可能问：自由职业累不累；你接：自由是真的，自己负责也是真的，你平时几点下班？";
            }
            if (containsAny(mergedScene, "侧脸", "正脸", "照片", "长得丑", "不敢见人", "遇见熟人")) {
                return "对方可能继续自嘲照片；你接：那我们先当侧脸党，等熟一点再交换正脸证据。";
            }
            if (containsAny(mergedScene, "浇花", "喂猫", "赏景", "花草", "喂喂猫")) {
                return "对方可能继续聊日常；你接：听着挺舒服，你家的猫是黏人型还是高冷型？";
            }
            if (containsAny(mergedScene, "董事长助理", "人事行政", "行政经理", "比较保守", "职责经理")) {
                return "对方可能收住夸赞；你接：那我先收住夸奖，董事长助理平时是不是挺考验稳重的？";
            }
            if (containsAny(mergedScene, "玩手机", "刷视频", "刷抖音", "刷小红书", "打游戏", "游戏")) {
                return "对方可能说：无聊刷着；你接：那我来占用你两分钟，聊个不无聊的。";
            }
            if (containsAny(mergedScene, "烧饭", "做饭", "吃饭", "煮饭", "外卖", "宵夜")) {
                return "对方可能说：随便吃点；你接：那今天这顿是敷衍胃，还是认真犒劳自己？";
            }
            // The lower-cased copy serves only the English phrases, which may appear in any of the
            // four joined inputs.
            String lower = mergedScene.toLowerCase(Locale.ROOT);
            if (tired || containsAny(mergedScene, "不想聊", "冷静", "烦", "累", "忙") || lower.contains("tired") || lower.contains("busy") || lower.contains("not really")) {
                return "对方可能说：不想说；你接：好，那我不追问，你缓一会儿我还在。";
            }
            // Money, blame-shifting or help flags are consulted only after the casual topics and
            // the tired check have failed, so a money chat that mentions food gets the food line.
            if (money || deflection || help) {
                return "对方可能继续要你答应；你接：我先听具体情况，但能不能接我得按实际来。";
            }
            if (cold || containsAny(mergedScene, "嗯嗯", "再说", "忙", "随便")) {
                return "对方可能继续说：嗯；你接：那我先不硬聊，等你想说的时候我再接着。";
            }
            return "对方如果继续聊，你接着问细节；如果冷下来，就体面收住不追着跑。";
        }
        // Reached for every work chat and for any text with a price, quote, plan, consideration or
        // after-sales keyword.
        return "对方可能问：这个值吗；你接：我先把差别说清楚，你再判断值不值。";
    }

    /**
     * Topic keywords go first, with business terms ahead of the casual topics. Then come the tired
     * case, after-sales, client, colleague, elder or leader and friend jealousy, then money and
     * help, then scene labels, then the romantic and friend defaults. Every branch returns three
     * lines.
     */
    private List<String> repliesFor(String scene, String relation, String context, String energy, String partnerWords) {
        // Unlike `analyze`, this merged text includes `energy`, so a reply-energy label such as 忙
        // can trip the tired branch.
        String mergedScene = scene + "\n" + relation + "\n" + context + "\n" + energy + "\n" + partnerWords;
        String lower = mergedScene.toLowerCase(Locale.ROOT);
        boolean money = containsAny(mergedScene, "借钱", "还钱", "转钱", "红包", "垫付", "AA", "费用", "手头紧");
        boolean deflection = containsAny(mergedScene, "甩锅", "加班", "代做", "背锅", "推给我", "你来做", "帮我做", "安排一下");
        boolean help = containsAny(mergedScene, "帮忙", "帮我", "麻烦你", "求你", "拜托", "能不能帮");
        // `crush` comes from the relation label alone, and `flirt` additionally needs a warm
        // keyword somewhere in the merged text, so `flirt` implies `crush`.
        boolean crush = isRomanticRelationship(relation);
        boolean flirt = crush && containsAny(mergedScene, "暧昧", "甜", "撩", "热情", "升温", "邀约");
        boolean cold = isColdSignal(mergedScene);
        // `casual` and `firm` read only the energy label and only choose between variants inside
        // the cold, slow-reply, invite and flirt branches.
        boolean casual = containsAny(energy, "松弛", "接梗", "幽默", "逗", "轻松");
        boolean firm = containsAny(energy, "不卑微", "别太卑微", "坚定", "硬气", "有边界", "不委屈");
        boolean tired = containsAny(mergedScene, "累", "烦", "难受", "忙", "不想聊", "没精神") || lower.contains("tired") || lower.contains("busy") || lower.contains("exhausted") || lower.contains("not really");

        // These business terms beat even the tired check. A chat that mentions 合同 and 累 gets the
        // formal lines.
        if (containsAny(mergedScene, "陈总", "权限", "审批", "项目", "资料", "合同")) {
            return Arrays.asList(
                "您担心这点正常，我先把关键差异说清楚。",
                "我把资料和下一步列出来，您看完再确认。",
                "如果还不合适也没关系，我按实际情况给建议。"
            );
        }
        if (containsAny(mergedScene, "认识一下", "你发", "你好呀", "你是做什么", "做什么的")) {
            return Arrays.asList(
                "我先简单说下我自己，也想听听你是做什么的。",
                "那我直接问个轻松的，你今天是在忙还是摸鱼？",
                "我先不硬聊，你想从工作聊起还是日常聊起？"
            );
        }
        if (containsAny(mergedScene, "系统自动发", "没事 系统自动发的") || mergedScene.matches("(?s).*对方[:：]\\s*\\?.*")) {
            return Arrays.asList(
                "哈哈别误会，刚刚像系统开场，我本人现在上线了。",
                "这个问号我接住了：我就是想重新认真打个招呼。",
                "那我换个真人一点的说法，你今天心情怎么样？"
            );
        }
        if (containsAny(mergedScene, "早啊", "早起", "醒得够早")) {
            return Arrays.asList(
                "是习惯早起，还是今天刚好睡不着？",
                "醒这么早，那我是不是赶上你一天里最清醒的时候了？",
                "那我先不吵你，等你彻底醒了再继续聊。"
            );
        }
        if (containsAny(mergedScene, "罚单", "违章", "扣分", "贴条")) {
            return Arrays.asList(
                "真的假的，喜提哪种罚单？我先替你心疼三秒。",
                "这也太突然了，罚单是因为停车还是开车？",
                "666归666，罚单这事我笑完还是得关心一下。"
            );
        }
        if (containsAny(mergedScene, "喝多", "没喝", "戒了", "八加一", "8+1")) {
            return Arrays.asList(
                "我还以为你在说自己，原来锅扣我头上了。",
                "那我澄清一下：没喝，而且已经进入自律模式。",
                "行，那这个误会先记账，下次你得还我一个解释。"
            );
        }
        if (containsAny(mergedScene, "自由职业", "不上班", "上班时间", "辛苦吗", "难怪啦")) {
            return Arrays.asList(
                "辛苦肯定有，但自由也是真的，算是自己给自己打工。",
                "有时候挺爽，有时候也挺自律。你平时几点才算真正下班？",
                "我这算没有老板盯着，但也没人替我兜底，所以还挺真实的。"
            );
        }
        if (containsAny(mergedScene, "侧脸", "正脸", "照片", "长得丑", "不敢见人", "遇见熟人")) {
            return Arrays.asList(
                "那我们先当侧脸党，谁也别急着拆穿谁。",
                "你这叫保留神秘感，不叫不敢见人。等熟一点再交换正脸证据？",
                "行，那我先不逼你发正脸，我也继续保持一点悬念。"
            );
        }
        if (containsAny(mergedScene, "浇花", "喂猫", "赏景", "花草", "喂喂猫")) {
            return Arrays.asList(
                "听着挺舒服，你家的猫是黏人型还是高冷型？",
                "那你这个日常还挺治愈的，花和猫谁更难伺候？",
                "我先记住了：赏景、浇花、喂猫。下次可以交换一下日常。"
            );
        }
        if (containsAny(mergedScene, "董事长助理", "人事行政", "行政经理", "比较保守", "职责经理")) {
            return Arrays.asList(
                "那我先收住夸奖，董事长助理听着确实挺考验稳重的。",
                "这个岗位应该挺杂也挺忙吧？平时更多是协调人还是处理事？",
                "比较保守也挺好，至少听起来不是随便被人带节奏的人。"
            );
        }
        if (containsAny(mergedScene, "看剧", "追剧", "网剧", "电视剧", "电影", "爽剧", "综艺", "看电视")) {
            return Arrays.asList(
                "看的什么剧啊？我也想找一部不费脑但上头的。",
                "那你先给我剧透一点点，别剧透结局，我看看要不要入坑。",
                "无脑爽剧也挺好，至少比现实少费脑子。哪一段最上头？"
            );
        }
        if (containsAny(mergedScene, "玩手机", "刷视频", "刷抖音", "刷小红书", "打游戏", "游戏")) {
            return Arrays.asList(
                "那我来占用你两分钟，聊个比刷手机有意思的。",
                "刷到什么好玩的没？发我看看，我判断一下你现在的快乐含量。",
                "那你继续玩，我先留个位置，等你无聊了再回来找我。"
            );
        }
        if (containsAny(mergedScene, "烧饭", "做饭", "吃饭", "煮饭", "外卖", "宵夜")) {
            return Arrays.asList(
                "今天吃什么？我先隔空参与一下这顿饭。",
                "那你先忙饭，等你吃上了跟我说好不好吃。",
                "这顿是认真做，还是随便填饱肚子？"
            );
        }
        // Tired wins over client, colleague and family branches because it comes first. Romantic
        // relations get a softer, more personal wording.
        if (tired) {
            if (crush) {
                return Arrays.asList(
                    "听起来你今天有点累，那我先不闹你，陪你缓一会儿。",
                    "那你先放松一下，不想说也没事，我在。",
                    "我不追着问了，你舒服一点再回我就好。"
                );
            }
            return Arrays.asList(
                "听起来你现在挺累的，先别硬撑，缓一会儿也行。",
                "不想展开也没关系，你先休息，后面想说我再听。",
                "我先不催你，等你有精力了我们再接着说。"
            );
        }
        // After-sales is tested before the general client branch, so an after-sales client scene
        // gets the problem-handling lines.
        if (context.contains("售后") || scene.contains("售后")) {
            return Arrays.asList(
                "这事先让您不舒服了，我先确认问题，再给您处理方案。",
                "您把具体情况发我一下，我现在先把处理路径和时间点定下来。",
                "能处理的我会说清楚，暂时做不到的我也不含糊承诺。"
            );
        }
        if (relation.contains("客户") || scene.contains("客户") || scene.contains("成交") || context.contains("成交") || context.contains("信任")) {
            return Arrays.asList(
                "您这个顾虑很正常，我先把关键点说清楚，您再判断。",
                "如果方向没问题，我们今天先把下一步和时间点对齐一下。",
                "我不硬推，合不合适您直接说，我按实际情况给建议。"
            );
        }
        // Blame-shifting picks the pushback variant only inside colleague or work scenes.
        // Elsewhere the same flag has no branch of its own and falls through to later cases.
        if (relation.contains("同事") || scene.contains("工作") || scene.contains("推进")) {
            if (deflection) {
                return Arrays.asList(
                    "我可以配合一部分，但这件事不能直接算我全负责。",
                    "我们先把谁负责哪块说清楚，不然今天推进会很乱。",
                    "这块我不直接接过来，你把你那边的信息先补齐。"
                );
            }
            return Arrays.asList(
                "我这边先按现有信息推进，有变化你再同步我。",
                "这个今天要交，我们先把时间点和下一步对齐一下。",
                "我可以配合，但责任和截止时间我们得先说清楚。"
            );
        }
        // Only the elder and leader labels are handled here; a relation labelled only 家人 is not
        // caught by this branch.
        if (relation.contains("长辈") || relation.contains("领导")) {
            // With no money or help signal and no money or favour wording in the scene, the
            // respectful-stance lines are used. Otherwise the lines decline money while offering
            // to talk it through.
            if (!money && !help && !scene.contains("要钱") && !scene.contains("帮忙")) {
                return Arrays.asList(
                    "您说的我听到了，我先想一下，也把我的想法跟您说清楚。",
                    "您的担心我知道，但这事我也想按实际情况往前走。",
                    "我不是非要顶着来，只是有些地方我得说明白。"
                );
            }
            return Arrays.asList(
                "你们的难处我知道，但我这边也有固定开销，不能硬撑着答应。",
                "这事我可以一起想办法，但金额和时间得按我实际情况来。",
                "我不是不管家里，只是不能把自己也压到扛不住。"
            );
        }
        if (containsAny(mergedScene, "普通朋友", "那些朋友", "朋友出去", "真在乎", "自己看着办", "别老跟")) {
            return Arrays.asList(
                "我知道你会介意，但他们只是普通朋友，这点我不想让你误会。",
                "你可以跟我说你真正不舒服在哪，我们把相处的分寸说清楚。",
                "我在乎你，但正常社交我不会直接断掉，这个要求我不能照做。"
            );
        }
        if (money) {
            return Arrays.asList(
                "我知道你开口也不容易，但这次我不能直接答应。",
                "你先跟我说下具体急在哪，我再看能帮到哪一步。",
                "钱这块我得按自己的实际情况来，不能为了面子硬撑。"
            );
        }
        if (help) {
            return Arrays.asList(
                "你先把具体要我帮什么说清楚，我看看能不能接。",
                "我可以一起想办法，但不一定能直接替你做完。",
                "这事如果超出我能承担的范围，我得先跟你说清。"
            );
        }
        if (scene.contains("累") || scene.contains("烦")) {
            return Arrays.asList(
                "听起来今天不太顺，先别硬撑，想说我就在。",
                "别自己闷着，愿意的话跟我说说到底怎么了。",
                "你现在不想说也行，我不追问，但别一个人扛。"
            );
        }
        // These scene-label branches use `scene` only, not the merged text, so cold words typed in
        // the context do not select them.
        if (scene.contains("变冷") || scene.contains("敷衍") || scene.contains("回得冷")) {
            if (crush) {
                if (firm) {
                    return Arrays.asList(
                        "你这个嗯我先收下，但我也不一直猜。",
                        "那我问直接点，你是累了，还是想先别聊？",
                        "我不追着你回，你想聊的时候再给我个信号。"
                    );
                }
                return Arrays.asList(
                    "你这个嗯我先收下，但我有点想知道，是累了还是在逗我？",
                    "那我大胆问一句，你是想我靠近一点，还是先别闹你？",
                    "行，那我先不追你，等你想理我的时候我再接住。"
                );
            }
            if (relation.contains("朋友")) {
                return Arrays.asList(
                    "感觉你现在不太想展开，那我先不追问。",
                    "你要是愿意说，就直接丢重点给我，我陪你捋。",
                    "不想说也没事，我先收住，别把你越问越烦。"
                );
            }
            return Arrays.asList(
                "感觉你现在兴致不高，那我先不逼着聊。",
                "我直接问一句，是今天累，还是我刚刚哪句让你不舒服？",
                "我不太想一直猜，你要是愿意，就直接跟我说。"
            );
        }
        if (scene.contains("很久") || scene.contains("晚回") || scene.contains("回得冷")) {
            if (firm) {
                return Arrays.asList(
                    "没事，忙的时候先忙，我也不会一直等着。",
                    "刚忙完吗？那我抓住这个空档问你一句。",
                    "我不追着你回，但也不想一直在这边猜。"
                );
            }
            return Arrays.asList(
                "没事，忙的时候先忙，不用硬回。",
                "那我直接问一句，是最近真忙，还是不太想聊了？",
                "我不追着你回，但也不想一直在这边猜。"
            );
        }
        if (scene.contains("冷静")) {
            return Arrays.asList(
                "好，那你先缓一下，我不继续逼你聊。",
                "你想安静我尊重，但等你愿意说的时候，我们把问题说清楚。",
                "我给你空间，但不想用冷处理把事一直拖着。"
            );
        }
        if (scene.contains("吵架")) {
            return Arrays.asList(
                "刚刚我语气也有点冲，我们先别继续顶着说。",
                "我不是想赢你，我想把问题摊开说清楚。",
                "如果只是互相刺对方，我们先停，等能好好说再聊。"
            );
        }
        // Invitation is recognised from either scene or context label, and the casual energy picks
        // a low-pressure variant.
        if (scene.contains("邀约") || scene.contains("约出来") || context.contains("邀约") || context.contains("约出来")) {
            if (casual) {
                return Arrays.asList(
                    "那先不正式约，就当出来喝点东西透口气？",
                    "你哪天轻松一点，我找个近的地方坐会儿。",
                    "这事先欠着也行，等你不忙我再约你。"
                );
            }
            return Arrays.asList(
                "那改天别只在手机里聊了，一起喝点东西？",
                "如果你这两天有空，我想见你一面，当面聊会儿。",
                "不方便也可以直说，我不想让这个邀请变成压力。"
            );
        }
        if (scene.contains("道歉") || scene.contains("修复") || context.contains("道歉")) {
            return Arrays.asList(
                "刚刚那样回确实不太照顾你感受，对不起。",
                "我想重新好好说，也想知道你真正介意的是哪一点。",
                "你可以不马上原谅我，但我不能假装这件事没伤到你。"
            );
        }
        if (scene.contains("边界") || context.contains("边界") || scene.contains("说清楚")
            || context.contains("把话说清") || context.contains("不委屈") || context.contains("换个角度")) {
            return Arrays.asList(
                "我可以好好聊，但不想一直猜来猜去。",
                "这件事我有点不舒服，我们直接说开吧。",
                "我在意你，但这件事我也得有自己的想法。"
            );
        }
        // A refusal scene or context gets lines that decline an arrangement made on the user's
        // behalf.
        if (scene.contains("拒绝") || context.contains("拒绝")) {
            return Arrays.asList(
                "这次我先不答应了，别替我定哈。",
                "下次你提前跟我说，我能去再明确回你。",
                "你这就帮我安排上了？我这周末真按不了这个走。"
            );
        }
        if (scene.contains("结束") || context.contains("结束")) {
            return Arrays.asList(
                "你的感受我尊重，也谢谢你认真说到这里。",
                "那我们先到这里吧，别再越聊越累了。",
                "我不想再拉扯了，最后这句话就体面一点说完。"
            );
        }
        // crush requires a romantic relation label, and cold scans the whole joined text, so a
        // cold word in the context also triggers this.
        if (crush && cold) {
            return Arrays.asList(
                "你回这么短，我有点想逗你，但也怕打扰你。",
                "那我问直接点，你现在是没状态，还是想我哄一下？",
                "我先不连环追问，你想继续的时候给我个信号就行。"
            );
        }
        // Friends that reached this point had no topic, tired, money or scene match.
        if (relation.contains("朋友")) {
            return Arrays.asList(
                "我听出来你有点不对劲，要不要直接跟我说重点？",
                "那我先不猜，你说一句最烦的，我陪你捋。",
                "不想展开也行，我在这儿，等你想说再说。"
            );
        }
        // Only romantic relations reach here. `flirt` chooses bolder lines, and `casual` within
        // `flirt` tones them down.
        if (crush) {
            if (flirt) {
                if (casual) {
                    return Arrays.asList(
                        "你这句我接住了，但我先不把气氛搞太满。",
                        "那我问个轻一点的，你现在想认真聊还是随便逗两句？",
                        "我不追着要答案，你给我一点信号我就知道怎么接。"
                    );
                }
                return Arrays.asList(
                    "你这句我收到了，但我还是想靠近你一点。",
                    "那我大胆一点问，你是想继续暧昧，还是给我个准信号？",
                    "我先不追问了，你要是想我靠近，就给我一点暗示。"
                );
            }
            return Arrays.asList(
                "我有点想靠近你，但不想让你有压力。",
                "那我认真问一句，你是想我哄你，还是想我说明白？",
                "我先不乱猜了，你给我一点信号，我就知道往哪走。"
            );
        }
        // The generic fallback keeps two fixed lines and lets the context label choose the middle
        // one.
        return Arrays.asList(
            "我看到你这句了，感觉你不是随口一说。",
            goalReplyLine(context),
            "我不想乱猜，你愿意的话就直接说清楚。"
        );
    }

    /**
     * Topic keywords are searched across all three inputs, but the tired, cold and quarrel checks
     * look only at the scene label.
     */
    private String tipFor(String scene, String context, String partnerWords) {
        // The partner text is null-guarded here, but `scene` and `context` are used directly below
        // and must be non-null.
        String mergedScene = (partnerWords == null ? "" : partnerWords) + "\n" + scene + "\n" + context;
        if (containsAny(mergedScene, "自由职业", "不上班", "上班时间", "辛苦吗", "难怪啦")) {
            return "你这作息听起来挺自由的，那平时最忙一般是什么时候？";
        }
        if (containsAny(mergedScene, "侧脸", "正脸", "照片", "长得丑", "不敢见人", "遇见熟人")) {
            return "哈哈那我先不乱夸，等你哪天愿意露正脸我再认真评价。";
        }
        if (containsAny(mergedScene, "浇花", "喂猫", "赏景", "花草", "喂喂猫")) {
            return "你这日常还挺舒服的，是猫比较黏你还是花比较难伺候？";
        }
        if (containsAny(mergedScene, "董事长助理", "人事行政", "行政经理", "比较保守", "职责经理")) {
            return "那你这个岗位应该挺杂的吧，平时最费神的是人还是事？";
        }
        if (containsAny(mergedScene, "看剧", "追剧", "网剧", "电视剧", "电影", "爽剧", "综艺", "看电视")) {
            return "那你先说一个最上头的点，我看看我会不会也入坑。";
        }
        if (containsAny(mergedScene, "玩手机", "刷视频", "刷抖音", "刷小红书", "打游戏", "游戏")) {
            return "你刷到什么有意思的了？发我看看。";
        }
        if (containsAny(mergedScene, "烧饭", "做饭", "吃饭", "煮饭", "外卖", "宵夜")) {
            return "今天吃什么？我先隔空参与一下。";
        }
        if (scene.contains("累") || scene.contains("烦")) {
            return "那你先缓缓，我在这儿，你想说的时候再跟我说。";
        }
        if (scene.contains("变冷") || scene.contains("敷衍")) {
            return "没事，我不追着问，你想聊的时候我再接着听。";
        }
        if (scene.contains("吵架")) {
            return "我不想跟你争输赢，我更想把这件事好好说清楚。";
        }
        // Invitation and boundary tips key off `context` only; a scene label alone does not pick
        // them.
        if (context.contains("邀约")) {
            return "不急，你方便的话我们找个轻松点的时间见一下。";
        }
        if (context.contains("边界") || context.contains("不委屈") || context.contains("换个角度")) {
            return "我可以好好说，但这件事我也想按自己的节奏来。";
        }
        return "我先接住你这句，也想听你再多说一点。";
    }

    /**
     * Scans from the last line backwards and returns the first trimmed line that starts with
     * `prefix` and has text after it. Trimming also drops a trailing carriage return from CRLF
     * input. `text` must be non-null.
     */
    private String lastLineFrom(String text, String prefix) {
        String[] lines = text.split("\\n");
        for (int i = lines.length - 1; i >= 0; i--) {
            String line = lines[i].trim();
            if (line.startsWith(prefix) && line.length() > prefix.length()) {
                return line.substring(prefix.length()).trim();
            }
        }
        return "";
    }

    /**
     * Matches whole energy labels with `equals`, not `contains`, and returns an empty string for
     * any other label.
     */
    private String styleReplyPrefix(String energy) {
        if ("幽默".equals(energy)) {
            return "我人回来了，刚刚短暂掉线。";
        }
        if ("热情".equals(energy)) {
            return "我其实挺想继续跟你聊的。";
        }
        if ("有边界".equals(energy)) {
            return "我刚刚在处理事情，不是故意冷你。";
        }
        if ("含蓄".equals(energy)) {
            return "刚刚有点忙，但我有看到你的消息。";
        }
        return "";
    }

    /**
     * Checked in order; the first context keyword found picks the line. A context with both 邀约 and
     * 道歉 gets the meeting line.
     */
    private String goalReplyLine(String context) {
        if (context.contains("邀约")) {
            return "如果你这两天方便，要不见面聊聊。";
        }
        if (context.contains("道歉")) {
            return "刚刚那句我没说好，我重新说一次。";
        }
        if (context.contains("边界") || context.contains("不委屈")) {
            return "我可以聊，但不想越说越累。";
        }
        if (context.contains("结束")) {
            return "我尊重现在的距离，也希望我们都好好的。";
        }
        if (context.contains("信任")) {
            return "我先把关键信息讲清楚，你不用急着马上决定。";
        }
        if (context.contains("成交")) {
            return "合适才继续，不合适我也会直接跟你说清楚。";
        }
        if (context.contains("售后")) {
            return "这件事我先跟进处理，别让你来回折腾。";
        }
        if (context.contains("理解")) {
            return "我想把真实想法说出来，不想让你误会。";
        }
        if (context.contains("升温")) {
            return "不想把话题放掉，我更想知道你真正想说什么。";
        }
        return "我想把你刚刚那句话认真接住。";
    }

    /**
     * An empty draft is replaced by a stock "want to confirm this" sentence before matching. The
     * same text is what the short-tone branch compacts.
     */
    private List<String> rewriteReplies(String draft, String relation, String tone) {
        String cleaned = draft.length() == 0 ? "这件事我想再确认一下" : draft;
        // Relation and tone are joined in, so a keyword in a label can select a branch as easily
        // as one in the draft.
        String source = cleaned + "\n" + relation + "\n" + tone;
        // Content branches come before relation and tone branches: money, declining a plan,
        // accusatory phrasing, chasing progress, pricing or business, family pressure. A
        // colleague's draft about 房租 gets the money lines.
        if (containsAny(source, "借钱", "还钱", "转钱", "红包", "垫付", "手头紧", "周转", "房租")) {
            return Arrays.asList(
                "我知道你开口也不容易，但这次我不能直接答应。",
                "你先跟我说清楚急在哪，我再看自己能帮到哪一步。",
                "钱这块我得按实际情况来，不能为了面子硬撑。"
            );
        }
        if (containsAny(source, "不想去", "没空", "不方便", "别替我", "你替我", "就这么定", "饭局", "周末", "陪我去")) {
            return Arrays.asList(
                "这次我先不去了，你们按自己的安排来就行。",
                "下次你提前问我，时间合适我再看能不能一起。",
                "你先别替我定，我还没答应这件事。"
            );
        }
        if (containsAny(source, "你老是", "你总是", "你到底", "凭什么", "为什么不", "怎么又", "每次都", "受够了")) {
            return Arrays.asList(
                "这件事我有点不舒服，想好好跟你说一下。",
                "我不想用质问的方式说，但也希望你能正面回应一下。",
                "我们先别互相猜了，把真正卡住的地方说清楚。"
            );
        }
        if (containsAny(source, "什么时候", "多久", "还没", "尽快", "抓紧", "进度", "催", "拖", "回复我", "没回")) {
            return Arrays.asList(
                "我知道这事可能有卡点，但我需要先确认现在进度。",
                "你看今天能不能先给我一个明确时间，我好安排后面。",
                "如果今天给不了结果，也请先说明卡点，我这边不能一直空等。"
            );
        }
        if (containsAny(source, "贵", "价格", "报价", "质量", "售后", "方案", "合同", "订单", "客户")) {
            return Arrays.asList(
                "你担心这点正常，我先把差异和风险说清楚。",
                "我把范围、费用和时间点列出来，你看完我们再定下一步。",
                "如果现在不合适也没关系，我先把可验证的信息给你。"
            );
        }
        if (containsAny(source, "爸", "妈", "家里", "长辈", "亲戚", "催婚", "为你好", "一家人")) {
            return Arrays.asList(
                "我知道你是为我好，这点我听到了。",
                "这件事我会认真考虑，但也想按自己的实际情况来。",
                "我不是要顶着来，只是希望你也听听我的想法。"
            );
        }
        if (relation.contains("客户")) {
            return Arrays.asList(
                "您看这件事还有哪里需要我再说明？方向没问题的话我继续推进。",
                "如果方向没问题，我们今天先把下一步确认下来。",
                "我不硬推，您觉得不合适也可以直接说，我按实际情况给建议。"
            );
        }
        if (relation.contains("同事")) {
            return Arrays.asList(
                "我这边想再确认一下你的想法，方便的话我们把下一步对齐。",
                "这件事我想推进得更清楚一点，你看今天能不能定下来？",
                "我先把我的想法和条件说清楚，避免后面大家都被动。"
            );
        }
        if (relation.contains("家人") || relation.contains("长辈")) {
            return Arrays.asList(
                "你的担心我知道，我也想把自己的想法说清楚。",
                "这事我会考虑，但也希望你听听我真实怎么想。",
                "我不是要顶着来，只是有些地方我得说清楚。"
            );
        }
        if (tone.contains("正式")) {
            return Arrays.asList(
                "这件事我想再和你确认一下，方便的话我们把后续安排说清楚。",
                "如果你方便，我们今天先把后续安排确认下来。",
                "有些话我也想提前说清楚，避免后续产生误会。"
            );
        }
        if (tone.contains("直接")) {
            return Arrays.asList(
                "我直接说吧，这件事我想和你对齐一下。",
                "我的想法是这样：我们先把问题说开，再决定下一步。",
                "我挺在意这件事，但不想一直靠猜。"
            );
        }
        if (tone.contains("边界") || tone.contains("别太软") || tone.contains("不委屈") || tone.contains("换个角度")) {
            return Arrays.asList(
                "我可以好好说，但不想一直在原地绕。",
                "这件事我有点不舒服，我们直接说开吧。",
                "我在意你，但这件事我也想换个角度说。"
            );
        }
        // The short tone puts the user's own draft, cut by `compactRewrite`, as the first option.
        if (tone.contains("简短")) {
            return Arrays.asList(compactRewrite(cleaned), "明白，我们先把这事说清楚。", "我想重新说一下，别让误会继续。");
        }
        if (tone.contains("真诚") || tone.contains("像我")) {
            return Arrays.asList("这件事我想认真说一下，不想变成误会。", "刚刚那句可能没说好，我真正想表达的是我挺在意。", "我不想绕，也不想委屈自己，所以想直接说清楚。");
        }
        return Arrays.asList("这件事我想说清楚，但不想给你压力。", "我不是要逼你回应，但我想知道你真实怎么想。", "我可以继续聊，但不想一直模糊着。");
    }

    /**
     * Client, colleague or formal tone take precedence over the boundary tones when choosing the
     * warning.
     */
    private String rewriteRisk(String relation, String tone) {
        if (relation.contains("客户") || relation.contains("同事") || tone.contains("正式")) {
            return "别把语气写得像催促或责备，先说清事情，再给对方选择空间。";
        }
        if (tone.contains("边界") || tone.contains("别太软") || tone.contains("不委屈") || tone.contains("换个角度")) {
            return "话要说清楚，但不要变成攻击；换个角度说，反而更容易被听见。";
        }
        return "别过度讨好或解释太长，短一点反而更自然。";
    }

    /**
     * Newlines become spaces. Text up to 36 characters is kept whole, and longer text is cut to 34
     * characters plus "...", so a 50-character draft becomes 37 characters.
     */
    private String compactRewrite(String text) {
        String compact = text.replace("\n", " ").trim();
        if (compact.length() <= 36) {
            return compact;
        }
        return compact.substring(0, 34) + "...";
    }

    /**
     * Alternative replies with a looser voice. The romantic and friend branches key off
     * `relation`, the rest search the merged text in order: business, work, meeting, money or
     * favours, then cold words.
     */
    private List<String> inspirationRepliesFor(String scene, String relation, String context, String partnerWords) {
        String mergedScene = scene + "\n" + relation + "\n" + context + "\n" + partnerWords;
        boolean crush = isRomanticRelationship(relation);
        // The cold word list includes single characters, so one such character anywhere in the
        // scene, relation, context or partner text counts as a cold signal.
        boolean cold = isColdSignal(mergedScene);
        if (crush && cold) {
            return Arrays.asList(
                "你现在不想聊也行，我先不闹你。",
                "我不猜了，你要是想我靠近，就直接给我个信号。",
                "那我先把位置留着，不追着你要答案。"
            );
        }
        if (crush) {
            return Arrays.asList(
                "我先不把话说满，但我确实有点想靠近你。",
                "要不你给我个方向，我是该继续逗你，还是认真一点？",
                "我不想把暧昧聊成考试，你轻松点回我就行。"
            );
        }
        if (relation.contains("朋友")) {
            return Arrays.asList(
                "那我先不劝你，你把最烦的那点丢给我。",
                "要不换个轻松点的，今天有没有什么离谱小事？",
                "你不想说细节也行，我先陪你待一会儿。"
            );
        }
        if (containsAny(mergedScene, "客户", "成交", "销售", "报价", "方案", "售后", "订单", "价格", "质量")) {
            return Arrays.asList(
                "我先不急着劝你，直接把差别和风险列清楚，你看完再判断。",
                "你最担心的是价格、效果还是售后？我可以先把这块说明白。",
                "如果这版不合适也没关系，我按你的顾虑再给你一个更稳的方案。"
            );
        }
        if (containsAny(mergedScene, "同事", "领导", "工作", "推进", "协作", "交付", "责任", "截止", "甩锅")) {
            return Arrays.asList(
                "我先把现在能确定的部分整理出来，剩下的我们按时间点对齐。",
                "这件事我可以配合，但负责范围和截止时间最好先说清。",
                "如果今天定不下来，我们先确认谁来拍板，别后面都被动。"
            );
        }
        if (containsAny(mergedScene, "邀约", "见面", "约", "咖啡", "吃饭", "喝杯")) {
            return Arrays.asList(
                "那先不正式约，就当找个舒服的时间出来坐坐。",
                "你选个不赶的时间，我找个近一点的地方。",
                "如果这周忙也没关系，先欠着，等你轻松点我再约你。"
            );
        }
        if (containsAny(mergedScene, "借钱", "还钱", "红包", "费用", "帮忙", "麻烦你", "求你")) {
            return Arrays.asList(
                "我先听你具体什么情况，但能不能帮我得按实际来。",
                "这件事我不想一口答应后又做不到，我们先把范围说清。",
                "我可以帮你想办法，但不一定能直接替你扛下来。"
            );
        }
        if (containsAny(mergedScene, "嗯", "哦", "好吧", "哈哈", "行", "随便", "冷淡")) {
            return Arrays.asList(
                "那我先不硬聊，等你想说的时候我再接着。",
                "我换个轻松点的问法，你今天最想吐槽哪件事？",
                "收到，我不追问了，先给你一点空间。"
            );
        }
        return Arrays.asList(
            "那我先不乱猜，你愿意的话直接跟我说。",
            "换个轻松点的问法，你今天有没有什么新鲜事？",
            "我先收住，不追着问，你想聊的时候我在。"
        );
    }

    /**
     * Unlike `rewriteReplies`, an empty draft gets no stock sentence here; with no keyword in
     * relation or tone it falls to the generic lines.
     */
    private List<String> rewriteInspirationReplies(String draft, String relation, String tone) {
        String source = draft + "\n" + relation + "\n" + tone;
        if (containsAny(source, "借钱", "还钱", "转钱", "红包", "垫付", "手头紧", "周转", "房租")) {
            return Arrays.asList(
                "我可以听你具体什么情况，但钱这块我不能马上答应。",
                "如果真着急，你先说用途和时间，我再看有限能帮多少。",
                "这次钱我不直接借，但不代表我不在乎你。"
            );
        }
        if (containsAny(source, "不想去", "没空", "不方便", "别替我", "你替我", "就这么定", "饭局", "周末", "陪我去")) {
            return Arrays.asList(
                "这次我不按这个安排走，你们先去就好。",
                "我知道你想找人一起，但这次我确实不方便。",
                "别默认我一定有空，这样我会有点被架住。"
            );
        }
        if (containsAny(source, "你老是", "你总是", "你到底", "凭什么", "为什么不", "怎么又", "每次都", "受够了")) {
            return Arrays.asList(
                "我先不把话说重，但这件事确实影响到我了。",
                "我想听你怎么想，也想把我的感受说完整。",
                "如果现在聊容易吵，我们晚点再把这件事说清楚。"
            );
        }
        if (containsAny(source, "什么时候", "多久", "还没", "尽快", "抓紧", "进度", "催", "拖", "回复我", "没回")) {
            return Arrays.asList(
                "我知道可能有卡点，你先说现状就行。",
                "如果今天不方便处理，你告诉我明天哪个时间可以。",
                "我这边不能一直空等，先把卡点说清也可以。"
            );
        }
        // The formal tone label is included, so a formal rewrite with no other keyword gets the
        // business-style inspiration lines.
        if (containsAny(source, "客户", "成交", "报价", "方案", "售后", "正式")) {
            return Arrays.asList(
                "我先把关键信息整理给你，你看完再判断下一步。",
                "如果你还担心某一块，我可以先把那块单独说清。",
                "这件事不急着定，我先把可验证的部分发你。"
            );
        }
        if (containsAny(source, "同事", "领导", "工作", "责任", "截止", "边界")) {
            return Arrays.asList(
                "我可以配合推进，但负责范围我们先对齐一下。",
                "这块我先按现有信息处理，有变化你及时同步我。",
                "如果不是我负责的部分，我先不乱接结论。"
            );
        }
        return Arrays.asList(
            "我想把这件事说清楚，但不想把话说重。",
            "我认真说一下我的想法，也想听听你怎么想。",
            "我们先别绕了，把真正卡住的地方说开。"
        );
    }

    /**
     * A null preference returns the same list object. Otherwise a new list is built, null items
     * become empty strings, and each line goes through style, length and punctuation in that
     * order, keeping its index so position-specific tweaks land on the right line.
     */
    private List<String> applyPreferenceToReplies(List<String> replies, ReplyPreference preference) {
        if (preference == null) {
            return replies;
        }
        List<String> adjusted = new ArrayList<>();
        for (int i = 0; i < replies.size(); i++) {
            String item = replies.get(i) == null ? "" : replies.get(i).trim();
            item = applyStylePreference(item, preference.style, i);
            item = applyLengthPreference(item, preference.length, i);
            item = applyPunctuationPreference(item, preference.punctuation);
            adjusted.add(item);
        }
        return adjusted;
    }

    /**
     * The playful, sweet and flirty styles each touch exactly one position (index 2, 0 and 1
     * respectively), while the steady and boundary styles rewrite every line.
     */
    private String applyStylePreference(String line, String style, int index) {
        if ("幽默轻松".equals(style) && index == 2 && line.length() > 0) {
            return softenEnding(line, "我也不乱猜了，你给我个提示呗");
        }
        if ("嘴甜一点".equals(style) && index == 0 && line.length() > 0) {
            return softenEnding(line, "我还挺想听你继续说的");
        }
        if ("暧昧一点".equals(style) && index == 1 && line.length() > 0) {
            return softenEnding(line, "你这样说我还挺想继续接你的话");
        }
        if ("稳重成熟".equals(style)) {
            // Removes casual particles, then collapses the spaces the removal can leave behind.
            return line.replace("哈哈", "").replace("啦", "").replace("呀", "").replaceAll("\\s+", " ").trim();
        }
        if ("有边界".equals(style)) {
            return line.replace("我在意你，但", "我想好好说，但")
                .replace("我有看到你这句", "我看到你这句了")
                .replace("你愿意的话可以多跟我说一点", "你想说的时候再说");
        }
        return line;
    }

    /**
     * Returns the trimmed line unchanged when it is empty, already ends up containing the
     * addition, or is over 46 characters. A 40-character line grows to 40 + 1 + the addition's
     * length.
     */
    private String softenEnding(String line, String addition) {
        String base = line == null ? "" : line.trim();
        if (base.contains(addition) || base.length() == 0) {
            return base;
        }
        if (base.length() > 46) {
            return base;
        }
        return base + " " + addition;
    }

    /**
     * Short mode cuts lines over 42 characters to the first 40 plus "...", so a 50-character line
     * becomes 43. Longer mode appends a fixed extra to lines under 38 characters, chosen by index,
     * with indexes 2 and up sharing the last extra.
     */
    private String applyLengthPreference(String line, String length, int index) {
        if ("短一点".equals(length) && line.length() > 42) {
            return line.substring(0, 40) + "...";
        }
        if ("多说一点".equals(length) && line.length() < 38) {
            String[] extras = new String[] {
                " 你愿意的话可以多跟我说一点。",
                " 我也想听听你真正怎么想。",
                " 不急，我们慢慢说清楚。"
            };
            return line + extras[Math.min(index, extras.length - 1)];
        }
        return line;
    }

    /**
     * The no-punctuation mode turns each run of marks into one space, then collapses spaces. The
     * less-punctuation mode deletes everything but commas, then merges runs of commas: "好，，行。"
     * becomes "好，行".
     */
    private String applyPunctuationPreference(String line, String punctuation) {
        if ("不用标点，用空格断句".equals(punctuation)) {
            return line.replaceAll("[，,。！？!?；;：:、.。…]+", " ").replaceAll("\\s+", " ").trim();
        }
        if ("少用标点".equals(punctuation)) {
            String compact = line.replaceAll("[。！？!?；;：:、.。…]+", "");
            compact = compact.replaceAll("[，,]{2,}", "，");
            return compact.replaceAll("\\s+", " ").trim();
        }
        return line;
    }

    /**
     * Re-runs polishing on an existing result: a null result is returned as is, reply options are
     * rebuilt from the polished lines, the tip is sanitised, and the reading, meanings, evidence
     * and risk are carried over unchanged.
     */
    static AnalysisResult polishResult(AnalysisResult result, String relation, String tone, String energy, String partnerWords, String draft) {
        if (result == null) {
            return result;
        }
        List<String> replies = polishReplies(result.replies, relation, tone, energy, partnerWords, draft);
        List<String> inspirationReplies = polishReplies(result.inspirationReplies, relation, tone, energy, partnerWords, draft);
        return new AnalysisResult(result.currentRead, result.possibleMeanings, result.evidence, result.risk, replies, inspirationReplies, defaultReplyOptionsFor(replies), sanitizeSendableLine(result.tip));
    }

    // Always yields exactly three sendable lines; unusable or near-duplicate lines are swapped for fallbacks.
    static List<String> polishReplies(List<String> originalReplies, String relation, String tone, String energy, String partnerWords, String draft) {
        List<String> rewritten = new ArrayList<>();
        // The loop is also capped at three, so lines past the third are dropped and missing ones
        // are filled.
        int count = Math.max(3, originalReplies == null ? 0 : originalReplies.size());
        for (int index = 0; index < count && index < 3; index++) {
            // A null list or a missing index yields an empty string, which `needsReplacement`
            // rejects as shorter than 8 characters.
            String candidate = originalReplies != null && index < originalReplies.size() ? sanitizeSendableLine(originalReplies.get(index)) : "";
            if (needsReplacement(candidate) || isTooSimilar(candidate, rewritten)) {
                // Replacement goes in two steps: a context-aware fallback for the same slot, then
                // the neutral line for that slot if the fallback also resembles an earlier pick.
                candidate = fallbackReply(index, relation, tone, energy, partnerWords, draft);
            }
            if (isTooSimilar(candidate, rewritten)) {
                candidate = neutralFallbackReply(index);
            }
            rewritten.add(candidate);
        }
        while (rewritten.size() < 3) {
            rewritten.add(neutralFallbackReply(rewritten.size()));
        }
        return rewritten;
    }

    /**
     * Labels, tips, expected feelings, follow-ups and softeners are picked by position, with any
     * index past 2 reusing the last set.
     */
    private static List<ReplyOption> defaultReplyOptionsFor(List<String> replies) {
        List<ReplyOption> options = new ArrayList<>();
        String[] labels = new String[] {"先接住", "问一句", "先收住"};
        String[] tips = new String[] {
            "想先不出错，就发这条。",
            "想把话接下去，就发这条。",
            "不想追着聊，就发这条。"
        };
        String[] expectedFeelings = new String[] {
            "对方会觉得你听到了。",
            "对方会觉得这话好接。",
            "对方会觉得你没逼着聊。"
        };
        String[] followups = new String[] {
            "那你刚刚最想说的是哪一句？",
            "那你更想怎么往下聊？",
            "那我换个轻松点的问法，你今天怎么样？"
        };
        String[] softeners = new String[] {
            "没事，我先不追问，你想说再说。",
            "不急，你方便的时候再回我。",
            "那我先收住，不硬聊。"
        };
        for (int i = 0; i < replies.size(); i++) {
            int labelIndex = Math.min(i, labels.length - 1);
            options.add(new ReplyOption(replies.get(i), labels[labelIndex], tips[labelIndex], expectedFeelings[labelIndex], followups[labelIndex], softeners[labelIndex]));
        }
        return options;
    }

    /**
     * The scene argument does not affect the options.
     */
    private List<ReplyOption> replyOptionsFor(List<String> replies, String scene) {
        return defaultReplyOptionsFor(replies);
    }

    /**
     * Strips a leading label such as "推荐1：" (optional digit, ASCII or full-width colon), then
     * swaps stock phrases. Longer phrases are replaced before their prefixes, so "我们可以一起去" becomes
     * "要不咱们去" rather than "咱们一起去". Buzzwords are then deleted and spaces collapsed.
     */
    private static String sanitizeSendableLine(String line) {
        String cleaned = line == null ? "" : line.trim();
        cleaned = cleaned.replaceAll("^(推荐|稳妥|稳接|主动推进|换个角度|高情商回复|先接住|问一句|先收住|回复)[一二三123]?\\s*[:：]\\s*", "");
        cleaned = cleaned.replace("我们可以聊聊你的不安", "咱们找个时间把这点说清");
        cleaned = cleaned.replace("我们可以聊聊", "咱们找个时间说清楚");
        cleaned = cleaned.replace("我们可以一起", "要不咱们");
        cleaned = cleaned.replace("我们可以", "咱们");
        cleaned = cleaned.replace("希望你能理解", "也想让你知道");
        cleaned = cleaned.replace("希望你能", "你要是方便");
        cleaned = cleaned.replace("我理解你的感受", "我知道你不好受");
        cleaned = cleaned.replace("我知道你的感受", "我知道你不好受");
        cleaned = cleaned.replace("我理解你的顾虑", "你担心这点正常");
        cleaned = cleaned.replace("这个顾虑我理解", "你担心这点正常");
        cleaned = cleaned.replace("建议你可以", "");
        cleaned = cleaned.replace("建议你", "");
        cleaned = cleaned.replace("高情商", "");
        cleaned = cleaned.replace("情绪价值", "");
        cleaned = cleaned.replace("边界感", "");
        cleaned = cleaned.replace("有效沟通", "");
        cleaned = cleaned.replace("共情", "");
        return cleaned.replaceAll("\\s+", " ").trim();
    }

    /**
     * A line is kept only if it is 8 to 72 characters long, has none of the listed buzzwords or
     * vague phrases, and does not start with an advice-style opener. For example, a line starting
     * with 建议你 is replaced.
     */
    private static boolean needsReplacement(String line) {
        String value = line == null ? "" : line.trim();
        if (value.length() < 8 || value.length() > 72) {
            return true;
        }
        if (hasAnyStatic(value, "高情商", "情绪价值", "边界感", "有效沟通", "共情", "信息不足", "结合更多上下文")) {
            return true;
        }
        return value.matches("^(建议你|可以先|最好|应该|不要急着|先判断|我理解你的感受|我知道你的感受|希望你|我会陪你).*");
    }

    // Treats a line as a duplicate when it equals an existing one or shares at least 72% of its characters with it.
    private static boolean isTooSimilar(String line, List<String> existing) {
        if (line == null || existing == null) {
            return false;
        }
        // Overlap counts how many characters of this line appear anywhere in the other line,
        // ignoring order and repeats. A 20-character line with 15 such characters passes the 72%
        // bar (15 ≥ 14.4). The test is one-directional, and lines under 12 characters only match
        // on exact equality.
        String normalized = compactForSimilarity(line);
        for (String item : existing) {
            String other = compactForSimilarity(item);
            if (normalized.length() > 0 && normalized.equals(other)) {
                return true;
            }
            int common = 0;
            int nonBlankCount = 0;
            for (int i = 0; i < normalized.length(); i++) {
                char ch = normalized.charAt(i);
                if (!Character.isWhitespace(ch)) {
                    nonBlankCount++;
                    if (other.indexOf(ch) >= 0) {
                        common++;
                    }
                }
            }
            if (nonBlankCount >= 12 && common >= nonBlankCount * 0.72f) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes whitespace plus Chinese and ASCII punctuation and quotes, so lines differing only in
     * punctuation compare as equal.
     */
    private static String compactForSimilarity(String line) {
        return (line == null ? "" : line)
            .replaceAll("[\\s，。！？；：、,.!?;:…“”\"'（）()]", "")
            .trim();
    }

    /**
     * Searches the joined, null-guarded inputs in priority order: business, work, tired, romantic,
     * friend, else neutral. The slot index is capped at 2 so it always fits the three-line arrays.
     */
    private static String fallbackReply(int index, String relation, String tone, String energy, String partnerWords, String draft) {
        String source = (relation == null ? "" : relation) + "\n"
            + (tone == null ? "" : tone) + "\n"
            + (energy == null ? "" : energy) + "\n"
            + (partnerWords == null ? "" : partnerWords) + "\n"
            + (draft == null ? "" : draft);
        int slot = Math.min(index, 2);
        if (hasAnyStatic(source, "客户", "成交", "销售", "报价", "方案", "售后", "订单")) {
            String[] lines = new String[] {
                "您担心这点正常，我先把关键点说清。",
                "我把方案和时间点列出来，您看完再定。",
                "不合适也没关系，我按实际情况给建议。"
            };
            return lines[slot];
        }
        if (hasAnyStatic(source, "同事", "领导", "工作", "推进", "责任", "截止", "甩锅", "加班")) {
            String[] lines = new String[] {
                "收到，我先把现有信息整理出来。",
                "你看最晚几点能确认，我好排下一步。",
                "不在我范围内的部分，我先不乱接结论。"
            };
            return lines[slot];
        }
        String lower = source.toLowerCase(Locale.ROOT);
        if (hasAnyStatic(source, "累", "烦", "难受", "忙", "不想聊", "没精神")
            || lower.contains("tired")
            || lower.contains("busy")
            || lower.contains("exhausted")
            || lower.contains("not really")) {
            String[] lines = new String[] {
                "听起来你有点累，那我先不闹你。",
                "不想说也没事，你先缓一会儿。",
                "我先不追问，你舒服点再回我。"
            };
            return lines[slot];
        }
        if (isRomanticContext(source)) {
            String[] lines = new String[] {
                "我接住了，其实还挺想听你继续说。",
                "那我大胆一点问，你想我靠近点吗？",
                "我先不乱猜，你给我个信号就行。"
            };
            return lines[slot];
        }
        if (hasAnyStatic(source, "朋友", "普通朋友")) {
            String[] lines = new String[] {
                "听着有点不对劲，你直接说重点。",
                "你说最烦的那句，我陪你捋一下。",
                "不想展开也行，我先陪你待会儿。"
            };
            return lines[slot];
        }
        return neutralFallbackReply(index);
    }

    /**
     * Clamps the index on both sides, so a negative index gets the first line and anything past 2
     * gets the last.
     */
    private static String neutralFallbackReply(int index) {
        String[] lines = new String[] {
            "我接住了，那你刚刚最想说哪句？",
            "我问具体点，你现在是想聊还是先忙？",
            "我先不硬聊，你想接的时候再接。"
        };
        return lines[Math.min(Math.max(index, 0), lines.length - 1)];
    }

    /**
     * Wider than `isRomanticRelationship`: it also looks for dating and warmth words anywhere in
     * the text, not just the three relation labels.
     */
    private static boolean isRomanticContext(String values) {
        return hasAnyStatic(values, "暧昧", "伴侣", "恋人", "相亲", "喜欢", "升温", "甜", "撩");
    }

    /**
     * Static twin of `containsAny` for use from the static polishing helpers. Null text is treated
     * as empty, and null or empty needles are skipped.
     */
    private static boolean hasAnyStatic(String text, String... needles) {
        String safeText = text == null ? "" : text;
        for (String needle : needles) {
            if (needle != null && needle.length() > 0 && safeText.contains(needle)) {
                return true;
            }
        }
        return false;
    }

    private boolean containsAny(String text, String... needles) {
        String safeText = text == null ? "" : text;
        for (String needle : needles) {
            if (needle != null && needle.length() > 0 && safeText.contains(needle)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only these three relation labels count as romantic; everything else is treated as
     * non-romantic.
     */
    private boolean isRomanticRelationship(String relation) {
        String value = relation == null ? "" : relation;
        return value.contains("暧昧") || value.contains("伴侣") || value.contains("恋人");
    }

    /**
     * Any single listed word anywhere in the text counts, including one-character words inside
     * longer phrases.
     */
    private boolean isColdSignal(String text) {
        return containsAny(
            text,
            "冷淡", "敷衍", "变冷", "嗯嗯", "嗯", "哦", "好吧", "行", "随便", "不想说", "你忙吧"
        );
    }
}
