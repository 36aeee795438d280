/*
 * Tests reply generation: the server analysis and its history entry, rerolling for new replies,
 * copying and favouriting, the input checks and the daily guest limit, the offline engine with
 * later usage replay, and recovering a lost reply by its idempotency key. analyze fills the chat
 * box, optionally picks a relation and presses the analyse button, and waitForResult waits for the
 * result header. Other test classes reuse both helpers.
 */
package com.ixmevio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;

import backend.BackendServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ReplyAnalysisTest extends BackendTest {
    private static final String CHAT = "对方：今天加班到十点，好累\n我：辛苦了";

    static void analyze(MainActivity activity, String chat, String relation) {
        Ui.type(activity, "把聊天内容粘贴到这里", chat);
        // A null relation leaves the current selection as it is.
        if (relation != null) Ui.click(activity, relation);
        Ui.click(activity, "分析并给回复");
    }

    static void waitForResult(MainActivity activity) {
        Ui.waitForText(activity, "推荐回复");
    }

    @Test
    public void analysesTheChatThroughTheServerAndKeepsItInHistory() {
        MainActivity activity = Ui.launchSynced();
        analyze(activity, CHAT, "朋友");
        waitForResult(activity);
        assertTrue(activity.ui.lastResult.currentRead.contains("今天加班到十点，好累"));
        assertTrue(activity.ui.lastResult.currentRead.contains("你想接着聊，语气偏自然点"));
        assertNotNull(activity.ui.lastResult.quota);
        assertTrue(Ui.hasText(activity, activity.ui.lastResult.replies.get(0)));
        assertTrue(Ui.hasText(activity, "小提示"));
        assertEquals(1, activity.historyStore.all().size());
        // A guest starts with three uses, so one successful analysis leaves two.
        assertEquals(2, activity.currentQuota().totalRemaining);

        // Writing the saved state to a Parcel throws if any saved value cannot be parcelled, so
        // this step checks that the result survives state saving.
        Bundle saved = new Bundle();
        activity.onSaveInstanceState(saved);
        Parcel parcel = Parcel.obtain();
        saved.writeToParcel(parcel, 0);
        parcel.recycle();
    }

    @Test
    public void rerollAsksForRepliesOtherThanThoseShown() {
        MainActivity activity = Ui.launchSynced();
        analyze(activity, CHAT, "朋友");
        waitForResult(activity);
        // The list is copied because the shown list is replaced on reroll; the loop then requires
        // that no new reply repeats one that was shown.
        List<String> first = new ArrayList<>(activity.ui.lastResult.replies);
        Ui.click(activity, "换一批");
        Ui.waitFor(() -> !activity.ui.lastResult.replies.equals(first));
        for (String reply : activity.ui.lastResult.replies) assertFalse(first.contains(reply));
    }

    @Test
    public void aReplyIsCopiedAndRememberedAndCanBeFavourited() {
        MainActivity activity = Ui.launchSynced();
        analyze(activity, CHAT, "朋友");
        waitForResult(activity);
        String reply = activity.ui.lastResult.replies.get(0);
        Ui.click(activity, "复制");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(reply, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // Copying a reply also records it first in the style memory's recent list.
        assertEquals(reply, activity.styleMemoryStore.recent().get(0));

        Ui.click(activity, "收藏这条");
        assertTrue(activity.favoriteStore.contains(reply));
        // After favouriting, the button text changes to 已收藏, and pressing it removes the favourite
        // again.
        Ui.click(activity, "已收藏");
        assertFalse(activity.favoriteStore.contains(reply));
    }

    @Test
    public void anEmptyChatOrNoRelationIsRefusedAndTheFourthGuestAnalysisMeetsTheGate() {
        MainActivity activity = Ui.launchSynced();
        analyze(activity, "  ", "朋友");
        assertTrue(Ui.hasText(activity, "先把聊天内容粘贴进来。"));
        // Cleared directly so the second attempt has no relation to fall back on.
        activity.ui.relation = "";
        analyze(activity, CHAT, null);
        assertTrue(Ui.hasText(activity, "先选一下你们的关系"));

        for (int i = 0; i < 3; i++) {
            // Each chat differs by the appended digit. Each wait requires the next history entry
            // and the analyse button to be shown again before the next press.
            analyze(activity, CHAT + i, i == 0 ? "朋友" : null);
            int done = i + 1;
            Ui.waitFor(() -> activity.historyStore.all().size() == done && Ui.hasText(activity, "分析并给回复"));
        }
        // The fourth attempt meets the gate dialog and adds no history entry.
        analyze(activity, CHAT, null);
        AlertDialog gate = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("今天免费次数已经用完", shadowOf(gate).getTitle().toString());
        assertEquals(3, activity.historyStore.all().size());
    }

    @Test
    public void withoutTheServerTheOfflineEngineAnswersAndTheUseIsReplayedLater() {
        MainActivity activity = Ui.launchSynced();
        TestBackend.stop();
        analyze(activity, CHAT, "朋友");
        waitForResult(activity);
        assertTrue(Ui.hasText(activity, "网络不可用，先用本机分析"));
        // An offline result carries no quota; the use is queued instead.
        assertNull(activity.ui.lastResult.quota);
        String owner = activity.quotaStore.accountId();
        String device = activity.quotaStore.deviceId();
        assertEquals(1, activity.quotaStore.pendingServerUsageEntries(owner, device).size());

        try {
            TestBackend.start();
        } catch (Exception error) {
            throw new AssertionError(error);
        }
        // Syncing after the restart replays the queued use, so the server quota ends at two, as if
        // the analysis had run online.
        activity.syncAccount();
        Ui.waitFor(() -> activity.quotaStore.pendingServerUsageEntries(owner, device).isEmpty());
        assertEquals(2, activity.currentQuota().totalRemaining);
    }

    @Test
    public void anInterruptedGenerationIsRecoveredByItsKey() {
        MainActivity activity = Ui.launchSynced();
        // The server drops the analyse response, yet the result still arrives and only one use is
        // charged, which shows that the client recovered the generation by its key.
        BackendServer.dropAnalyzeReplies(true);
        analyze(activity, CHAT, "朋友");
        waitForResult(activity);
        assertTrue(activity.ui.lastResult.currentRead.contains("今天加班到十点，好累"));
        assertEquals(2, activity.currentQuota().totalRemaining);

        // Forcing the status to expired makes the same recovery path report that the result is no
        // longer available.
        BackendServer.forceAnalyzeStatus(null, "expired");
        analyze(activity, CHAT + "？", null);
        Ui.waitForText(activity, "这次生成的结果已过期，请重新生成。");
    }
}
