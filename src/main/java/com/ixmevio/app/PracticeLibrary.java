/*
 * Holds a fixed, in-code catalogue of Chinese chat-practice scenarios grouped under six labels:
 * opening lines, keeping a chat going, warming things up, asking to meet, tactful replies, and
 * refusals with boundaries. categories() supplies the labels, all() builds every scenario afresh
 * on each call, and byCategory() filters that fresh list by exact label match. Nothing is kept
 * between calls, so a caller may alter what it receives without affecting later results.
 */
package com.ixmevio.app;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Final with only static methods and package-private, so it serves as a plain lookup helper inside
 * com.ixmevio.app.
 */
final class PracticeLibrary {
    static List<String> categories() {
        // Arrays.asList gives a fixed-size list: set works, but add or remove throws
        // UnsupportedOperationException. The label order matches the order of the scenario blocks
        // in all(), and each label must stay character-identical to the strings used there, or
        // byCategory finds nothing for it.
        return Arrays.asList("开场白", "破冰续聊", "暧昧升温", "约见面", "高情商回复", "拒绝与边界");
    }

    /**
     * Returns a new list on each call, in the order of all(); with the current data every label
     * from categories() yields four scenarios. An unknown label, or null, yields an empty list,
     * because scenario.category.equals(null) is simply false.
     */
    static List<PracticeScenario> byCategory(String category) {
        ArrayList<PracticeScenario> result = new ArrayList<>();
        // Calls all() once per query, so all 24 scenarios are rebuilt each time and the cost
        // follows the catalogue size, not the result size.
        for (PracticeScenario scenario : all()) {
            // String.equals is exact, with no trimming or normalisation, so a label with an extra
            // space or a different quotation mark never matches.
            if (scenario.category.equals(category)) result.add(scenario);
        }
        return result;
    }

    /**
     * Builds 24 new PracticeScenario objects in a new ArrayList, in six blocks of four that follow
     * the label order of categories(). Because the list is fresh, callers can sort, remove or add
     * entries without changing what the next caller sees.
     */
    static List<PracticeScenario> all() {
        ArrayList<PracticeScenario> scenarios = new ArrayList<>();
        // Each entry starts with its category label, which byCategory compares against. In every
        // entry the first array holds three suggested messages and the second holds two
        // contrasting messages to avoid. The four trailing strings reuse a small vocabulary across
        // entries; the last one, for example, repeats values such as 稳一点, 自然 and 有边界.
        scenarios.add(new PracticeScenario("开场白","刚匹配怎么开口","低压力开场，不像群发。","刚匹配时不要急着夸外貌，先给一个好回答的小问题。",new String[]{"我先发个不尬的开场：你今天是在忙，还是也在摸鱼？","看到你资料感觉挺舒服的，想认真认识一下。","我不太会群发式开场，那就直接问：你最近有什么开心的小事吗？"},new String[]{"美女你好漂亮","在吗在吗在吗"},"对方接住后，顺着对方提到的日常继续问一个具体小问题。","暧昧对象","刚匹配开场","开启聊天","稳一点"));
        scenarios.add(new PracticeScenario("开场白","没资料怎么破冰","没有资料时，从当下状态切入。","资料少就别硬编兴趣，先承认不知道，再用轻问题打开。",new String[]{"你资料留得挺克制的，那我先从简单的问：今天过得怎么样？","我先不乱猜你兴趣，直接问个轻的：你平时更宅还是更爱出去？","资料少也挺好，留点悬念。那我先问：你最近常刷什么？"},new String[]{"你资料太少了没法聊","看你照片应该很会玩吧"},"对方给出一个关键词后，就围绕那个关键词继续聊，不要跳太快。","暧昧对象","资料很少破冰","开启聊天","含蓄"));
        scenarios.add(new PracticeScenario("开场白","刚加微信怎么开口","别像推销，也别太熟。","刚加微信时先说明来意，再给一个好接的小话题，别一上来问太私人。",new String[]{"刚加上，先打个招呼。你今天忙完了吗？","我先不尬聊，简单问一句：你平时这个点是在休息还是还在忙？","刚加微信，先认识一下。你最近有什么比较常做的事吗？"},new String[]{"终于加到你了","发张照片看看"},"对方回应后，顺着状态聊一两句，再慢慢进入兴趣或日常。","朋友","刚加微信开口","开启聊天","自然"));
        scenarios.add(new PracticeScenario("开场白","从动态切入","用看见的内容开场，不像硬搭话。","动态是天然话题，但不要点评太多，抓一个轻点就够。",new String[]{"看到你刚发的那个动态，感觉还挺有意思的，是最近去的吗？","你朋友圈那个地方看着不错，是随手拍还是特意去的？","我本来想直接打招呼，结果被你那条动态带跑了，那个是在哪儿？"},new String[]{"我翻你朋友圈很久了","你朋友圈照片都挺好看的"},"对方回应后，只围绕动态聊两三句，再自然转到日常。","朋友","朋友圈动态切入","开启聊天","自然"));
        // The second block begins here; its label is the second entry of categories(), and entries
        // are grouped so that byCategory's output keeps this insertion order.
        scenarios.add(new PracticeScenario("破冰续聊","对方只回“哈哈”","不追问，不让气氛更干。","“哈哈”通常不是拒绝，只是话题没钩子了，换一个轻松具体的问题。",new String[]{"这个哈哈我先收下，那我换个好接的问：你今天心情几分？","看来刚刚那个话题一般，我换个：你最近有刷到什么好玩的没？","那我不硬聊这个了，问个轻的：你平时下班后最常干嘛？"},new String[]{"哈哈是什么意思","你怎么只回哈哈"},"如果对方仍短回，就先收住；如果补细节，就顺着细节聊。","暧昧对象","对方只回哈哈","继续聊下去","稳一点"));
        scenarios.add(new PracticeScenario("破冰续聊","聊天冷了怎么办","先稳住节奏，别追着问原因。","冷场时越追问越像压力，轻轻换话题或给对方台阶更有效。",new String[]{"感觉我们刚刚话题有点卡住了，我换个轻松的问你。","你先忙也没事，我留个话题：最近有什么想去的地方吗？","那我先不硬聊，等你有空我们再接着。"},new String[]{"你是不是不想理我了","怎么突然不说话"},"对方回来后，不要翻旧账，直接接新话题。","朋友","聊天突然冷场","继续聊下去","稳一点"));
        scenarios.add(new PracticeScenario("破冰续聊","对方回得很短","接住短回复，但不逼问。","短回复可能是忙、没状态，也可能是不知道怎么接。先给轻选择，比追问更稳。",new String[]{"我先不问太难的，给你两个选项：继续聊这个，还是换个轻松点的？","看你回得挺简短，我就不压迫你了，等你有空再慢慢说。","那我换个好接的：你今天是累多一点，还是心情还行？"},new String[]{"你能不能多回几个字","你是不是不想聊"},"如果对方继续短回，就先收住；对方补充细节，再顺着细节展开。","暧昧对象","对方短回","继续聊下去","自然"));
        scenarios.add(new PracticeScenario("破冰续聊","隔了一天怎么接上","不用解释太多，轻轻续上。","隔天续聊不要像补作业，直接给一个低压力话题更自然。",new String[]{"昨天有点忙，今天继续接上。你今天状态怎么样？","我来把昨天的话题捡回来，你后来那个事怎么样了？","隔了一天再聊也不尴尬吧，我先问个轻的：今天顺利吗？"},new String[]{"昨天怎么不回我","你是不是也忘了我"},"如果对方接住，就顺着昨天的事聊；如果只短回，就换轻松日常。","暧昧对象","隔天续聊","继续聊下去","自然"));
        scenarios.add(new PracticeScenario("暧昧升温","怎么夸人不油腻","夸具体感受，不夸空泛标签。","好夸奖不是堆词，而是说出你注意到的一个具体点。",new String[]{"你刚刚那个说法还挺可爱的，不是刻意的那种。","我发现你聊天有个优点，挺会把气氛变轻。","你这个反应很真实，我还挺喜欢这种不装的感觉。"},new String[]{"你太完美了","我已经被你迷住了"},"对方接住夸奖后，补一个轻问题，别连续猛夸。","暧昧对象","自然夸奖","自然升温","含蓄"));
        scenarios.add(new PracticeScenario("暧昧升温","表达好感但不舔","有欣赏，也保留自己的节奏。","表达好感可以直接，但不要把选择权全交出去。",new String[]{"跟你聊起来挺舒服的，所以我会想多了解一点。","我对你是有点好奇的，但不想太快把话说满。","我挺喜欢现在这个聊天节奏，轻松一点反而更想继续。"},new String[]{"你不回我我会很难受","我什么都听你的"},"对方回应积极时，可以顺势问一个更个人但不冒犯的问题。","暧昧对象","表达好感","自然升温","有边界"));
        scenarios.add(new PracticeScenario("暧昧升温","怎么试探对方","轻轻探，不逼表态。","试探兴趣不要问“你喜不喜欢我”，用轻松的假设更容易看出对方态度。",new String[]{"我发现跟你聊天还挺容易上头的，你会不会也有一点这种感觉？","如果我们继续这样聊下去，好像还挺容易变熟的。","我有点好奇，你跟我聊天是礼貌多一点，还是也觉得还不错？"},new String[]{"你到底喜不喜欢我","你不喜欢我就直说"},"对方接住就顺势加一点暧昧；对方回避就退回轻松日常。","暧昧对象","试探兴趣","自然升温","暧昧一点"));
        scenarios.add(new PracticeScenario("暧昧升温","对方夸你怎么回","接住夸奖，再轻轻回给对方。","被夸时别否定太狠，也别立刻自夸，接住再把气氛还回去。",new String[]{"那我先收下这句夸奖，今天心情直接加分。","你这么会夸人，我都不好意思只说谢谢了。","被你这么一说，我得认真表现一下，不能辜负这个评价。"},new String[]{"没有没有我很普通","你终于发现了"},"对方继续夸就轻松接；对方转话题就别追着要夸。","暧昧对象","对方夸你","自然升温","幽默轻松"));
        scenarios.add(new PracticeScenario("约见面","怎么自然约喝咖啡","给轻选择，不做强邀请。","邀约最好像顺势延伸，不像突然安排对方。",new String[]{"感觉这个话题线下聊会更有意思，哪天有空喝杯咖啡？","如果你这周不太忙，我们可以找个轻松的地方坐坐。","我先不正式邀约，就问问：你会排斥出来喝杯咖啡吗？"},new String[]{"今晚必须见一下","你不出来就是没兴趣"},"对方犹豫时，给时间和退路，不要追问。","暧昧对象","自然约咖啡","推进见面","稳一点"));
        scenarios.add(new PracticeScenario("约见面","对方犹豫怎么接","退半步，降低压力。","犹豫不一定是拒绝，可能只是需要安全感或时间。",new String[]{"没事，不急。你觉得舒服的时候再约也可以。","可以先不定，我只是觉得见面聊会更真实一点。","那我们先继续聊，等你有空有状态再说。"},new String[]{"你到底见不见","你是不是在吊着我"},"后面继续通过日常聊天建立安全感，不要反复提见面。","暧昧对象","对方犹豫见面","降低压力","有边界"));
        scenarios.add(new PracticeScenario("约见面","从聊天转线下","把见面说成自然延伸。","线下邀约不要突然跳出来，要承接前面聊到的兴趣、地点或时间。",new String[]{"你刚说的这个地方听着不错，哪天有空我们可以一起去看看。","这个话题感觉当面聊更有意思，找个不赶的时间坐会儿？","如果你不排斥，下次可以把这个聊天搬到线下，喝点东西慢慢聊。"},new String[]{"出来见我","你不出来就是没诚意"},"对方给出时间或地点后，立刻给一个轻方案，不要让对方继续费脑。","暧昧对象","从聊天转线下","推进见面","自然"));
        scenarios.add(new PracticeScenario("约见面","约好后怎么确认","确认清楚，但不显得催。","约好以后只确认时间地点和轻提醒，不要反复问对方会不会来。",new String[]{"那就先这么定，时间地点我记下了，到时候见。","好，我按这个时间过去。临出发前我们再确认一下就行。","收到，那天不用太赶，到了我们再联系。"},new String[]{"你一定要来啊别放我鸽子","你不会临时变卦吧"},"当天提前轻提醒一次就够，别把见面变成压力。","暧昧对象","约会确认","推进见面","稳一点"));
        scenarios.add(new PracticeScenario("高情商回复","对方说随便","把选择变轻，不让气氛僵。","“随便”可能是懒得选，也可能是情绪低；给两个简单选项最好接。",new String[]{"那我给两个选项，你挑一个：轻松点，还是认真聊？","好，那我先替你做个小决定，不满意你再改。","随便也行，但我想让你舒服一点，所以还是给你两个选择。"},new String[]{"你每次都随便","随便那就算了"},"对方选了之后立刻推进，不要继续追问为什么随便。","恋人","对方说随便","给出选择","稳一点"));
        scenarios.add(new PracticeScenario("高情商回复","对方情绪不好","先接情绪，再给空间。","情绪不好时不要急着讲道理，先让对方感觉不用解释也被接住。",new String[]{"听起来你今天真的有点累，我先不追问，你想说我就在。","你不用马上整理清楚，先缓一会儿也可以。","我不急着给建议，先陪你把这口气顺一下。"},new String[]{"你别想太多","这有什么好难受的"},"对方愿意说时，多问感受；不愿意说时，给安静陪伴。","朋友","对方情绪不好","安抚情绪","真诚"));
        scenarios.add(new PracticeScenario("高情商回复","对方说没空","给台阶，不制造压力。","没空不一定是不想理，别马上上价值，先尊重对方安排。",new String[]{"没事，你先忙你的，等你空一点我们再接着聊。","好，那我不打扰你。你忙完再回我也行。","收到。那我先把话题留着，等你有空再慢慢说。"},new String[]{"你怎么天天没空","算了你忙吧"},"对方忙完回来时，直接接新话题，不要翻旧账。","朋友","对方没空","降低压力","自然"));
        scenarios.add(new PracticeScenario("高情商回复","对方玩笑有点冒犯","不翻脸，也不硬忍。","轻微冒犯先用一句话把边界放出来，别上来就争输赢。",new String[]{"这个玩笑我知道你可能没恶意，但我听着有点不舒服。","这句我先打住一下，换个说法我会更好接。","你可以开玩笑，但这个点我不太喜欢。"},new String[]{"你嘴怎么这么欠","你这种人真没素质"},"对方收住就正常聊；对方继续冒犯，就减少回应或结束话题。","朋友","玩笑冒犯","设边界","有边界"));
        // The closing block; its label must equal the sixth entry of categories() for byCategory
        // to return these four entries.
        scenarios.add(new PracticeScenario("拒绝与边界","不想继续聊但不伤人","温和收住，不拖泥带水。","不想继续时，最重要是清楚，不要给模糊希望。",new String[]{"我觉得我们节奏可能不太合适，就先聊到这里吧。","谢谢你认真聊过，但我这边没有继续发展的感觉。","我不想拖着你，也不想勉强自己，所以先说清楚。"},new String[]{"你不是我喜欢的类型别烦我","以后别找我了"},"说完后不要反复解释，避免又把话题拉回去。","暧昧对象","不想继续聊","体面结束","有边界"));
        scenarios.add(new PracticeScenario("拒绝与边界","对方越界怎么回应","一句话说清边界。","越界时不要长篇解释，越解释越容易被拉扯。",new String[]{"这个话题我不太舒服，我们换一个吧。","我能理解你想问，但这个我暂时不想聊。","我可以继续聊天，但这个边界希望你尊重一下。"},new String[]{"你怎么这么没分寸","再这样我拉黑你"},"如果对方尊重，就换轻话题；如果继续越界，就减少回应。","其他","对方越界","设边界","有边界"));
        scenarios.add(new PracticeScenario("拒绝与边界","不想见面怎么拒绝","清楚拒绝，保留礼貌。","不想见面时不要编复杂理由，越编越容易被追问。",new String[]{"这次我就不去了，谢谢你邀请。","我现在不太想线下见面，我们先保持现在这样就好。","我考虑了一下，暂时不太适合见面，先说清楚比较好。"},new String[]{"别约我了烦不烦","你想太多了"},"对方尊重就正常收住；如果继续追问，就重复边界，不展开解释。","暧昧对象","拒绝见面","设边界","有边界"));
        scenarios.add(new PracticeScenario("拒绝与边界","不想借钱或帮忙","拒绝具体事，不否定对方。","拒绝帮忙时别讲太多理由，理由越多越容易被继续说服。",new String[]{"这件事我这边不太方便帮你，先跟你说清楚。","我理解你着急，但这个忙我暂时帮不了。","钱这块我不太适合借出去，希望你理解。"},new String[]{"别来找我借钱","你怎么总是麻烦我"},"对方继续追问时，重复“不方便”，不要进入长解释。","朋友","拒绝借钱帮忙","设边界","有边界"));
        // Unlike the fixed-size list from categories(), this ArrayList is fully mutable for the
        // caller.
        return scenarios;
    }
}
