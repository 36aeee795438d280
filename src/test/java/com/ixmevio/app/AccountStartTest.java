/*
 * Covers start-up: the privacy consent dialog and the first account sync, the behaviour when the
 * server is down, the update prompts driven by the server's version settings, and the help links
 * on 我的. Each test launches a fresh activity against the backend started before it.
 */
package com.ixmevio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;


import backend.BackendServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AccountStartTest extends BackendTest {
    @Test
    public void firstStartAsksConsentThenSyncsTheAccountAndShowsItsQuota() {
        // The activity is built directly instead of through Ui.launchConsented, so the consent
        // dialog is the latest one shown and no account exists until it is accepted.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog consent = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("隐私保护提示", shadowOf(consent).getTitle().toString());
        assertTrue(activity.quotaStore.accountId().isEmpty());

        Ui.press(consent, DialogInterface.BUTTON_POSITIVE);
        // The sync starts only after consent; the quota of three shown afterwards comes from the
        // synced account.
        Ui.waitFor(() -> !activity.quotaStore.accountId().isEmpty());
        Ui.click(activity, "我的");
        Ui.waitForText(activity, "今日剩余 3 次");
        assertTrue(FloatingBubbleState.isPrivacyConsentAccepted(activity));
        assertFalse(activity.quotaStore.sessionToken().isEmpty());
    }

    @Test
    public void aStoppedServerShowsTheSyncErrorAndKeepsTheLocalQuota() {
        TestBackend.stop();
        MainActivity activity = Ui.launchConsented();
        Ui.click(activity, "我的");
        Ui.waitForText(activity, "账号同步失败");
        // The local quota is still shown and the reply tab still works, so a failed sync does not
        // block the app.
        assertTrue(Ui.hasText(activity, "今日剩余 3 次"));
        Ui.click(activity, "回复");
        Ui.find(activity, "把聊天内容粘贴到这里");
    }

    @Test
    public void aNewerVersionIsOfferedAndARequiredOneBlocks() {
        // The latest version code is set above the app's own, so an optional offer that can be
        // cancelled is expected.
        BackendServer.setLatestVersion(200, "2.0.0", "https://site.example/app.apk");
        Ui.launchConsented();
        Ui.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("发现新版本 2.0.0", shadowOf(offer).getTitle().toString());
        assertTrue(shadowOf(offer).isCancelable());

        // Cleared so the next wait cannot pick up the first dialog.
        ShadowAlertDialog.reset();
        // Raising the minimum supported code makes the same version required: the dialog can no
        // longer be cancelled, and its positive button opens the download address and finishes the
        // activity.
        BackendServer.setMinSupportedVersionCode(200);
        MainActivity blocked = Ui.launchConsented();
        Ui.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog required = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("需要更新到 2.0.0", shadowOf(required).getTitle().toString());
        assertFalse(shadowOf(required).isCancelable());
        Ui.press(required, DialogInterface.BUTTON_POSITIVE);
        assertEquals("https://site.example/app.apk", shadowOf(blocked).getNextStartedActivity().getDataString());
        assertTrue(blocked.isFinishing());
    }

    @Test
    public void helpLinksOpenTheBrowserAndTheSupportIdIsCopied() {
        MainActivity activity = Ui.launchConsented();
        Ui.click(activity, "我的");
        Ui.click(activity, "隐私政策");
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        // The link opens through a view intent to the configured address, outside the app.
        assertEquals(BackendConfig.PRIVACY_URL, opened.getDataString());

        Ui.click(activity, "复制客服微信号");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(BackendConfig.SUPPORT_WECHAT_ID, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
