package com.ixmevio.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * The app's one screen, built in code: a ResponsivePageScrollView holding an AdaptivePageLayout
 * that is rebuilt from ResponsiveUiState whenever the state changes.
 */
public class MainActivity extends Activity {
    static final String TAB_REPLY = "回复";
    static final String TAB_ME = "我的";
    private static final String[] TABS = {TAB_REPLY, TAB_ME};
    private static final String STATE_KEY = "responsive_ui_state";
    private static final int COLOR_ACCENT = Color.rgb(0x1e, 0x88, 0x6b);
    private static final int COLOR_TEXT = Color.rgb(0x22, 0x22, 0x22);
    private static final int COLOR_MUTED = Color.rgb(0x66, 0x66, 0x66);
    private static final int COLOR_CARD = Color.rgb(0xf4, 0xf7, 0xf6);
    private static final int COLOR_WARNING = Color.rgb(0xb2, 0x3b, 0x1e);

    ResponsiveUiState ui = new ResponsiveUiState();
    private ResponsivePageScrollView scrollView;
    private AdaptivePageLayout page;
    private final ExecutorService background = Executors.newCachedThreadPool();
    UsageQuotaStore quotaStore;
    private AccountSubscription subscription = AccountSubscription.inactive();
    private String syncMessage = "";
    private boolean syncing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Object saved = savedInstanceState == null ? null : savedInstanceState.getSerializable(STATE_KEY);
        if (saved instanceof ResponsiveUiState) {
            ui = (ResponsiveUiState) saved;
        }
        quotaStore = new UsageQuotaStore(this);
        scrollView = new ResponsivePageScrollView(this);
        page = new AdaptivePageLayout(this);
        scrollView.setContentRoot(page, 18, 28, 560);
        setContentView(scrollView);
        render();
        if (FloatingBubbleState.isPrivacyConsentAccepted(this)) {
            startSession();
        } else {
            showPrivacyConsent();
        }
    }

    @Override
    protected void onDestroy() {
        background.shutdown();
        super.onDestroy();
    }

    private void showPrivacyConsent() {
        LinearLayout body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dp(20), dp(8), dp(20), 0);
        body.addView(text("使用前请阅读《隐私政策》和《用户协议》。聊天内容只用于生成分析和回复建议。", 15, COLOR_TEXT));
        body.addView(linkButton("隐私政策", BackendConfig.PRIVACY_URL));
        body.addView(linkButton("用户协议", BackendConfig.TERMS_URL));
        new AlertDialog.Builder(this)
                .setTitle("隐私保护提示")
                .setView(body)
                .setCancelable(false)
                .setPositiveButton("同意并继续", (dialog, which) -> {
                    FloatingBubbleState.setPrivacyConsentAccepted(this, true);
                    startSession();
                })
                .setNegativeButton("不同意", (dialog, which) -> finish())
                .show();
    }

    private void startSession() {
        syncAccount();
        checkAppVersion();
        trackEvent("app_open", ui.activeTab, null);
    }

    /** Registers or fetches the account off the main thread; a failure keeps the local quota. */
    void syncAccount() {
        syncing = true;
        String deviceId = quotaStore.deviceId();
        String token = quotaStore.sessionToken();
        background.execute(() -> {
            try {
                AccountClient client = new AccountClient(quotaStore.installProof());
                AccountState state;
                if (token.isEmpty()) {
                    state = client.register(deviceId, "");
                } else {
                    try {
                        state = client.fetch(deviceId, token);
                    } catch (AccountApiException expired) {
                        if (!expired.requiresFreshLogin()) throw expired;
                        quotaStore.invalidatePhoneSession();
                        ui.loginMessage = expired.getMessage();
                        state = client.register(deviceId, "");
                    }
                }
                saveAccount(state);
                runOnUiThread(() -> {
                    syncing = false;
                    syncMessage = "";
                    render();
                });
            } catch (Exception error) {
                runOnUiThread(() -> {
                    syncing = false;
                    syncMessage = "账号同步失败：" + messageOf(error) + "，先用本机次数。";
                    render();
                });
            }
        });
    }

    private void saveAccount(AccountState state) {
        quotaStore.saveAccountIdentity(state.accountId, state.sessionToken, state.inviteCode,
                state.phoneMasked, state.phoneVerified);
        syncServerQuota(state.quota);
        subscription = state.subscription == null ? AccountSubscription.inactive() : state.subscription;
    }

    /** Signed-in quota follows the server; a guest's sealed allowance is only reconciled with it. */
    private void syncServerQuota(AccountQuota quota) {
        if (quota == null) return;
        if (quotaStore.phoneVerified()) {
            quotaStore.syncQuota(quota, quotaStore.accountId(), quotaStore.deviceId());
        } else {
            quotaStore.syncGuestQuota(quota, quotaStore.accountId(), quotaStore.deviceId());
        }
    }

    AccountQuota currentQuota() {
        return quotaStore.phoneVerified() ? quotaStore.snapshotQuota() : quotaStore.guestQuotaSnapshot();
    }

    private void checkAppVersion() {
        background.execute(() -> {
            try {
                AppVersionInfo info = new AccountClient(quotaStore.installProof()).appVersion();
                if (info.updateRequired || info.updateAvailable) runOnUiThread(() -> showUpdatePrompt(info));
            } catch (Exception ignored) {
                // No answer about the version leaves the app as it is.
            }
        });
    }

    private void showUpdatePrompt(AppVersionInfo info) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle((info.updateRequired ? "需要更新到 " : "发现新版本 ") + info.latestVersion)
                .setMessage(info.message)
                .setCancelable(!info.updateRequired)
                .setPositiveButton("去更新", (dialog, which) -> {
                    if (info.downloadUrl.length() > 0) openUrl(info.downloadUrl);
                    if (info.updateRequired) finish();
                });
        if (!info.updateRequired) builder.setNegativeButton("稍后", null);
        builder.show();
    }

    /** Usage events are best effort: a failure never reaches the user. */
    void trackEvent(String event, String screen, JSONObject meta) {
        String deviceId = quotaStore.deviceId();
        String accountId = quotaStore.accountId();
        String phoneMasked = quotaStore.phoneMasked();
        background.execute(() -> {
            try {
                new AccountClient(quotaStore.installProof()).trackEvent(deviceId, accountId, phoneMasked, event, screen, meta);
            } catch (Exception ignored) {
                // Events are not worth a message.
            }
        });
    }

    void openUrl(String url) {
        trackEvent("open_link", ui.activeTab, null);
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException error) {
            toast("没有可以打开链接的浏览器：" + url);
        }
    }

    void copyText(String label, String value, String message) {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText(label, value));
        toast(message);
    }

    void toast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    static String messageOf(Throwable error) {
        String message = error.getMessage();
        return message == null || message.trim().isEmpty() ? "网络不可用" : message;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        ui.currentScrollY = scrollView == null ? 0 : scrollView.getScrollY();
        outState.putSerializable(STATE_KEY, ui);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed() {
        if (!ui.tabBackStack.isEmpty()) {
            ui.activeTab = ui.tabBackStack.remove(ui.tabBackStack.size() - 1);
            render();
            return;
        }
        super.onBackPressed();
    }

    void openTab(String tab) {
        if (tab.equals(ui.activeTab)) return;
        ui.tabBackStack.add(ui.activeTab);
        ui.activeTab = tab;
        ui.currentScrollY = 0;
        render();
    }

    void render() {
        page.removeAllViews();
        page.addView(tabBar());
        if (TAB_ME.equals(ui.activeTab)) {
            renderMe();
        } else {
            renderReply();
        }
        int scrollY = ui.currentScrollY;
        scrollView.post(() -> scrollView.scrollTo(0, scrollY));
    }

    private void renderReply() {
        page.addView(title("看懂对方，回得自然"));
        page.addView(input("把聊天内容粘贴到这里", ui.draftChat, 4, value -> ui.draftChat = value));
    }

    private void renderMe() {
        page.addView(title(TAB_ME));
        LinearLayout account = card();
        account.addView(text(quotaStore.phoneVerified() ? "手机号：" + quotaStore.phoneMasked() : "游客（未登录手机号）", 16, COLOR_TEXT));
        AccountQuota quota = currentQuota();
        account.addView(text("今日剩余 " + quota.totalRemaining + " 次（免费 " + quota.dailyRemaining
                + " 次，加量 " + quota.bonusCredits + " 次）", 16, COLOR_TEXT));
        account.addView(text(subscription.active
                ? "会员：" + subscription.planName + "，每天 " + subscription.dailyAnalyses + " 次，" + subscription.expiresAtText + " 到期"
                : "会员：" + subscription.planName, 14, COLOR_MUTED));
        if (syncing) account.addView(text("正在同步账号…", 14, COLOR_MUTED));
        if (syncMessage.length() > 0) account.addView(text(syncMessage, 14, COLOR_WARNING));
        page.addView(account);

        LinearLayout help = card();
        help.addView(text("帮助", 16, COLOR_TEXT));
        help.addView(linkButton("隐私政策", BackendConfig.PRIVACY_URL));
        help.addView(linkButton("用户协议", BackendConfig.TERMS_URL));
        help.addView(linkButton("帮助与客服", BackendConfig.SUPPORT_URL));
        help.addView(text(BackendConfig.SUPPORT_CONTACT_NAME + "，" + BackendConfig.SUPPORT_CONTACT_PATH, 14, COLOR_MUTED));
        help.addView(choiceButton("复制客服微信号", false, v -> copyText("support", BackendConfig.SUPPORT_WECHAT_ID, "已复制客服微信号")));
        help.addView(linkButton(BackendConfig.APP_FILING_NUMBER, BackendConfig.APP_FILING_URL));
        help.addView(text("版本 " + BackendConfig.APP_VERSION, 12, COLOR_MUTED));
        page.addView(help);
    }

    LinearLayout card() {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(14), dp(10), dp(14), dp(10));
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(dp(10));
        background.setColor(COLOR_CARD);
        card.setBackground(background);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(10);
        card.setLayoutParams(params);
        return card;
    }

    Button linkButton(String label, String url) {
        return choiceButton(label, false, v -> openUrl(url));
    }

    private View tabBar() {
        LinearLayout bar = new LinearLayout(this);
        bar.setOrientation(LinearLayout.HORIZONTAL);
        for (String tab : TABS) {
            Button button = choiceButton(tab, tab.equals(ui.activeTab), v -> openTab(tab));
            bar.addView(button, new LinearLayout.LayoutParams(0, dp(ResponsiveLayoutPolicy.MIN_TOUCH_DP), 1f));
        }
        return bar;
    }

    TextView title(String value) {
        TextView view = text(value, 20, COLOR_TEXT);
        view.setTypeface(Typeface.DEFAULT_BOLD);
        view.setPadding(0, dp(14), 0, dp(8));
        return view;
    }

    TextView text(String value, int sp, int color) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(color);
        view.setPadding(0, dp(4), 0, dp(4));
        return view;
    }

    EditText input(String hint, String value, int minLines, ValueListener listener) {
        EditText edit = new EditText(this);
        edit.setHint(hint);
        edit.setText(value);
        edit.setMinLines(minLines);
        edit.setGravity(Gravity.TOP | Gravity.START);
        edit.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) {
                listener.onValue(s.toString());
            }
        });
        return edit;
    }

    Button button(String label, View.OnClickListener listener) {
        return choiceButton(label, true, listener);
    }

    /** A selected choice is filled with the accent colour; an unselected one is outlined. */
    Button choiceButton(String label, boolean selected, View.OnClickListener listener) {
        Button button = new Button(this);
        button.setText(label);
        button.setAllCaps(false);
        button.setSelected(selected);
        button.setTextColor(selected ? Color.WHITE : COLOR_ACCENT);
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(dp(8));
        background.setColor(selected ? COLOR_ACCENT : Color.WHITE);
        background.setStroke(dp(1), COLOR_ACCENT);
        button.setBackground(background);
        button.setOnClickListener(listener);
        return button;
    }

    int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    interface ValueListener {
        void onValue(String value);
    }
}
