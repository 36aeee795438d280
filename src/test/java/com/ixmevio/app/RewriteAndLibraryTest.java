/*
 * Drives MainActivity through the Ui helpers against the backend started by BackendTest, covering
 * rewriting a draft, a punctuation preference, a practice scenario, the review history and
 * favourites. Each test starts from Ui.launchSynced, so a session token exists before the first
 * click. Results are read from the fields of activity.ui and from the history and favourite
 * stores, not only from the screen. ReplyAnalysisTest supplies the shared analyze and wait steps.
 */
package com.ixmevio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RewriteAndLibraryTest extends BackendTest {
    @Test
    public void aDraftIsRewrittenInTheChosenToneAndRerollsToOtherLines() {
        MainActivity activity = Ui.launchSynced();
        Ui.click(activity, "改写");
        Ui.type(activity, "把你想发的话写在这里", "明天我不去了，你们玩吧");
        Ui.click(activity, "更温和");
        Ui.click(activity, "微调");
        Ui.click(activity, "缓和气氛");
        Ui.click(activity, "帮我改写");
        Ui.waitFor(() -> activity.ui.lastRewriteResult != null);
        assertTrue(activity.ui.lastRewriteResult.currentRead.contains("明天我不去了"));
        // The chosen tone and goal labels appear together in the read, joined by a full-width
        // comma, tone first.
        assertTrue(activity.ui.lastRewriteResult.currentRead.contains("更温和，缓和气氛"));
        // Copied so the first batch survives even if the reroll refills the same list object.
        List<String> first = new ArrayList<>(activity.ui.lastRewriteResult.replies);

        Ui.click(activity, "换一批改法");
        Ui.waitFor(() -> !activity.ui.lastRewriteResult.replies.equals(first));
        // Stricter than the wait above: no reply in the new batch may repeat any reply from the
        // first.
        for (String reply : activity.ui.lastRewriteResult.replies) assertFalse(first.contains(reply));
        assertTrue(Ui.hasText(activity, activity.ui.lastRewriteResult.replies.get(0)));
    }

    @Test
    public void aChangedPunctuationPreferenceShowsInTheNextReplies() {
        MainActivity activity = Ui.launchSynced();
        Ui.click(activity, "我的");
        Ui.click(activity, "回复偏好：自然真诚 · 正常标点 · 正常");
        Ui.click(activity, "不用标点，用空格断句");
        Ui.click(activity, "完成");
        assertEquals("我的", activity.ui.activeTab);
        Ui.click(activity, "回复");
        ReplyAnalysisTest.analyze(activity, "对方：周末去哪儿玩？", "朋友");
        ReplyAnalysisTest.waitForResult(activity);
        for (String reply : activity.ui.lastResult.replies) {
            // Fails if a reply holds a full-width comma, full stop, question mark or exclamation
            // mark, or an ASCII comma, question mark or exclamation mark; the reply itself is the
            // failure message.
            assertFalse(reply, reply.matches(".*[，。？！,?!].*"));
        }
    }

    @Test
    public void aPracticeScenarioIsAnalysedWithItsOwnRelationAndGoal() {
        MainActivity activity = Ui.launchSynced();
        Ui.click(activity, "练习");
        // Takes the first scenario of its category from the library itself, so the test follows
        // whatever that entry's title, subtitle, judgment, relation and goal are.
        PracticeScenario scenario = PracticeLibrary.byCategory("开场白").get(0);
        Ui.click(activity, scenario.title + "｜" + scenario.subtitle);
        assertTrue(Ui.hasText(activity, scenario.judgment));
        Ui.type(activity, "写下你会怎么回", "对方：你好呀\n我：看你也喜欢爬山？");
        Ui.click(activity, "练这一句");
        Ui.waitFor(() -> activity.ui.lastPracticeResult != null);
        assertTrue(activity.ui.lastPracticeResult.currentRead.contains(scenario.relation));
        assertTrue(activity.ui.lastPracticeResult.currentRead.contains(scenario.goal));
    }

    @Test
    public void theReviewListsFiltersReopensAndClearsEarlierAnalyses() {
        MainActivity activity = Ui.launchSynced();
        ReplyAnalysisTest.analyze(activity, "对方：在忙吗", "朋友");
        ReplyAnalysisTest.waitForResult(activity);
        ReplyAnalysisTest.analyze(activity, "对方：方案今天能发我吗", "客户");
        // A result from the first analysis is already present, so this waits for the stored
        // history to reach two entries instead.
        Ui.waitFor(() -> activity.historyStore.all().size() == 2);

        Ui.click(activity, "复盘");
        assertTrue(Ui.hasText(activity, "对方：在忙吗"));
        // Choosing this relation filter hides the analysis made for the other relation.
        Ui.click(activity, "朋友");
        assertFalse(Ui.hasText(activity, "方案今天能发我吗"));
        Ui.click(activity, "打开这次分析");
        assertEquals("回复", activity.ui.activeTab);
        assertEquals("朋友", activity.ui.relation);
        assertEquals("对方：在忙吗", activity.ui.draftChat);
        assertTrue(Ui.hasText(activity, activity.ui.lastResult.currentRead));

        Ui.click(activity, "复盘");
        Ui.click(activity, "清空复盘");
        assertTrue(activity.historyStore.all().isEmpty());
        assertTrue(Ui.hasText(activity, "还没有分析记录。"));
    }

    @Test
    public void aFavouriteIsListedAndCanBeRemoved() {
        MainActivity activity = Ui.launchSynced();
        ReplyAnalysisTest.analyze(activity, "对方：今天好冷", "朋友");
        ReplyAnalysisTest.waitForResult(activity);
        String reply = activity.ui.lastResult.replies.get(0);
        Ui.click(activity, "收藏这条");
        // The second click opens the favourites list, where the saved reply must now be shown.
        Ui.click(activity, "收藏");
        assertNotNull(Ui.find(activity, reply));
        Ui.click(activity, "删除");
        assertFalse(Ui.hasText(activity, reply));
        assertTrue(activity.favoriteStore.all().isEmpty());
    }
}
