/*
 * Exercises the account screen against the backend started before each test: phone-code login and
 * logout, moving guest data to an existing account, saving the profile, invite codes, feedback
 * rewards and expired sessions. The static helpers requestCode, login and otherInstall either
 * drive the UI or use a separate AccountClient, and other test classes call them too, so login
 * must leave the activity signed in with a verified phone. Several tests stop and restart
 * TestBackend to create offline usage that later has to be replayed.
 */
package com.ixmevio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AccountLoginTest extends BackendTest {
    /** Asks for a code as the user would and returns the one the sign-in stand-in hands back. */
    static String requestCode(MainActivity activity, String phone) {
        Ui.click(activity, "我的");
        Ui.type(activity, "手机号", phone);
        Ui.click(activity, "获取验证码");
        Ui.waitFor(() -> activity.ui.loginMessage.contains("测试验证码"));
        // The server's test reply puts the code in the login message, and the regex keeps only the
        // digits after the label. If the message does not match, replaceAll returns it unchanged
        // and the login that follows fails.
        return activity.ui.loginMessage.replaceAll(".*测试验证码 (\\d+).*", "$1");
    }

    static void login(MainActivity activity, String phone) {
        Ui.type(activity, "验证码", requestCode(activity, phone));
        Ui.click(activity, "登录");
        // Waits until the message leaves the in-progress text. If the phone is still not verified,
        // the test fails with whatever message is shown.
        Ui.waitFor(() -> !activity.ui.loginMessage.equals("正在登录…"));
        assertTrue(activity.ui.loginMessage, activity.quotaStore.phoneVerified());
    }

    /** A second install that logs in with the phone first, so the phone belongs to another account. */
    static AccountState otherInstall(String deviceId, String phone) throws Exception {
        // This client has its own device id, so the account it creates is separate from the
        // activity's. With a null phone the account stays an unverified guest, which is all an
        // invite code needs.
        AccountClient client = new AccountClient(UsageQuotaStore.installProofFor("", deviceId));
        AccountState account = client.register(deviceId, "");
        if (phone == null) return account;
        PhoneCodeResult code = client.requestPhoneCode(deviceId, account.sessionToken, phone);
        // The code comes from the debugCode field of the request result, not from the UI.
        return client.verifyPhoneCode(deviceId, account.sessionToken, phone, code.debugCode).account;
    }

    @Test
    public void loginWithTheServersCodeShowsTheMaskedPhoneAndLogoutReturnsToGuest() {
        MainActivity activity = Ui.launchSynced();
        String guestDevice = activity.quotaStore.deviceId();
        login(activity, "13800138000");
        Ui.waitForText(activity, "手机号：138****8000");

        Ui.click(activity, "退出登录");
        // Logout counts as finished once a new session token exists; the changed device id shows
        // that the app started a new guest identity instead of reusing the old one.
        Ui.waitFor(() -> !activity.quotaStore.sessionToken().isEmpty());
        assertFalse(activity.quotaStore.phoneVerified());
        assertNotEquals(guestDevice, activity.quotaStore.deviceId());
        assertTrue(Ui.hasText(activity, "游客（未登录手机号）"));
    }

    @Test
    public void aWrongCodeShowsTheServersMessage() {
        MainActivity activity = Ui.launchSynced();
        String code = requestCode(activity, "13900139000");
        // Picks whichever of two fixed codes differs from the real one, so the entered code is
        // always wrong.
        Ui.type(activity, "验证码", code.equals("111111") ? "222222" : "111111");
        Ui.click(activity, "登录");
        Ui.waitForText(activity, "验证码不正确");
        assertFalse(activity.quotaStore.phoneVerified());
    }

    @Test
    public void onAnOwnerSwitchGuestHistoryFavouritesAndOfflineUseMoveToTheAccount() throws Exception {
        // The phone is first verified on another install, so logging in with it below switches
        // this install to that existing account.
        String owner = otherInstall("device-owner", "13700137000").accountId;
        MainActivity activity = Ui.launchSynced();
        ReplyAnalysisTest.analyze(activity, "对方：今天下雨了", "朋友");
        ReplyAnalysisTest.waitForResult(activity);
        Ui.click(activity, "收藏这条");
        // With the server stopped, the second analysis runs offline. It is still saved to history
        // and leaves one pending usage entry under the guest id.
        TestBackend.stop();
        ReplyAnalysisTest.analyze(activity, "对方：你带伞了吗", null);
        Ui.waitForText(activity, "网络不可用");
        TestBackend.start();
        String guest = activity.quotaStore.accountId();
        assertEquals(1, activity.quotaStore.pendingServerUsageEntries(guest, activity.quotaStore.deviceId()).size());

        login(activity, "13700137000");
        assertEquals(owner, activity.quotaStore.accountId());
        // Two history entries and one favourite show that both analyses and the favourite moved
        // across; the pending usage is then replayed under the owner until none remain.
        assertEquals(2, activity.historyStore.all().size());
        assertEquals(1, activity.favoriteStore.all().size());
        Ui.waitFor(() -> activity.quotaStore.pendingServerUsageEntries(owner, activity.quotaStore.deviceId()).isEmpty());
        assertTrue(activity.ui.loginMessage, activity.ui.loginMessage.contains("本机的复盘和收藏已带到这个账号"));
    }

    @Test
    public void theProfileIsSavedOnTheServerAndShown() throws Exception {
        MainActivity activity = Ui.launchSynced();
        Ui.click(activity, "我的");
        Ui.type(activity, "昵称", "小王");
        Ui.click(activity, "暖橙");
        Ui.click(activity, "保存资料");
        Ui.waitForText(activity, "资料已保存");
        // A separate client reads the account back from the server, so the check covers what was
        // stored and not only what the screen shows.
        AccountState saved = new AccountClient(activity.quotaStore.installProof())
                .fetch(activity.quotaStore.deviceId(), activity.quotaStore.sessionToken());
        assertEquals("小王", saved.nickname);
        assertEquals("warm", saved.avatarStyle);
        assertTrue(Ui.hasText(activity, "小王"));
    }

    @Test
    public void anInviteCodeFromASecondInstallAddsBonusUsesOnce() throws Exception {
        String code = otherInstall("device-friend", null).inviteCode;
        MainActivity activity = Ui.launchSynced();
        Ui.click(activity, "我的");
        Ui.type(activity, "填好友的邀请码", code);
        Ui.click(activity, "兑换");
        // The second redemption of the same code must be refused instead of adding three more
        // uses.
        Ui.waitForText(activity, "现在加量 3 次");
        Ui.type(activity, "填好友的邀请码", code);
        Ui.click(activity, "兑换");
        Ui.waitForText(activity, "你已经兑换过邀请码了");
    }

    @Test
    public void feedbackIsRefusedWhenEmptyAndRewardedOnceADay() {
        MainActivity activity = Ui.launchSynced();
        Ui.click(activity, "我的");
        Ui.click(activity, "提交反馈");
        // No wait is needed because the empty form is refused before any request is sent.
        assertTrue(Ui.hasText(activity, "先写下你的想法再提交。"));
        Ui.type(activity, "哪里不好用，想要什么功能", "希望有夜间模式");
        Ui.click(activity, "提交反馈");
        Ui.waitForText(activity, "感谢反馈，今天送你 1 次加量");
        Ui.type(activity, "哪里不好用，想要什么功能", "还想要字体大一点");
        Ui.click(activity, "提交反馈");
        Ui.waitForText(activity, "感谢反馈，已收到");
    }

    @Test
    public void aSessionTheServerNoLongerKnowsSendsThePhoneUserBackToLogin() {
        UsageQuotaStore store = new UsageQuotaStore(RuntimeEnvironment.getApplication());
        // Seeds a verified identity with a session the server never issued, before the activity
        // starts and syncs.
        store.saveAccountIdentity("acc_gone", "st_unknown", "", "138****0000", true);
        MainActivity activity = Ui.launchConsented();
        Ui.waitForText(activity, "登录已失效，请重新登录");
        assertEquals("我的", activity.ui.activeTab);
        assertFalse(activity.quotaStore.phoneVerified());
        assertTrue(Ui.hasText(activity, "获取验证码"));
    }

    @Test
    public void offlineUseFromBeforeTheFirstSyncMovesToTheAccountOnLogin() throws Exception {
        // The server is down from the first launch, so the account id is still empty and the
        // pending entry is filed under an empty owner.
        TestBackend.stop();
        MainActivity activity = Ui.launchConsented();
        ReplyAnalysisTest.analyze(activity, "对方：明天见", "朋友");
        Ui.waitForText(activity, "网络不可用");
        String device = activity.quotaStore.deviceId();
        assertEquals(1, activity.quotaStore.pendingServerUsageEntries("", device).size());
        TestBackend.start();

        login(activity, "13200132000");
        assertFalse(activity.ui.loginMessage, activity.ui.loginMessage.contains("没能转过来"));
        // After login the entry must leave this device's queue under the new account id.
        Ui.waitFor(() -> activity.quotaStore.pendingServerUsageEntries(activity.quotaStore.accountId(), device).isEmpty());
        assertEquals(1, activity.historyStore.all().size());
    }
}
