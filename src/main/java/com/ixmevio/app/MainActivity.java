/*
 * Runs the whole app interface from one activity that discards and rebuilds its page in code on
 * each render() call, drawing from the serializable ResponsiveUiState, which onSaveInstanceState
 * keeps across recreation. Network work such as account sync, text generation, screenshot OCR,
 * billing and feedback runs on a cached thread pool; each task reads the identity it needs
 * beforehand and posts its outcome back with runOnUiThread. A generation asks the server, then
 * recovers the request by its idempotency key, then falls back to the on-device engine and
 * journals the use so a later account sync or login can charge the server. A purchase creates an
 * order, keeps it in a pending store, hands its payload to the payment app and then polls the
 * server, because only the server's order status counts as paid. Nothing from startSession runs
 * until the privacy consent is accepted, either on an earlier launch or from the consent dialog.
 */
package com.ixmevio.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.tasks.Tasks;
import com.ixmevio.app.payment.OfficialAppPaymentLauncher;
import com.ixmevio.app.payment.PaymentChannel;
import com.ixmevio.app.payment.PaymentClientResult;
import com.ixmevio.app.payment.PaymentLaunchRequest;
import com.ixmevio.app.payment.WeChatPayResultBridge;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * The app's one screen, built in code: a ResponsivePageScrollView holding an AdaptivePageLayout
 * that is rebuilt from ResponsiveUiState whenever the state changes.
 */
public class MainActivity extends Activity {
    /**
     * Tab labels are also the values kept in ui.activeTab and ui.tabBackStack, which are saved in
     * the instance state; render() compares them with equals, and a value it does not know falls
     * through to the reply page.
     */
    static final String TAB_REPLY = "回复";
    static final String TAB_REWRITE = "改写";
    static final String TAB_PRACTICE = "练习";
    static final String TAB_REVIEW = "复盘";
    static final String TAB_FAVORITES = "收藏";
    static final String TAB_ME = "我的";
    /**
     * Not part of TABS, so the tab bar has no button for it; the Me page's preference button is
     * the only path that opens it, and render() still dispatches on it.
     */
    static final String PAGE_PREFERENCES = "回复偏好";
    private static final String[] TABS = {TAB_REPLY, TAB_REWRITE, TAB_PRACTICE, TAB_REVIEW, TAB_FAVORITES, TAB_ME};
    private static final String[] REWRITE_TONES = {"更像我", "更温和", "更真诚", "更幽默", "更坚定", "更简短"};
    /**
     * Index 0 of REWRITE_FINE_TUNES and of REWRITE_GOALS is the neutral choice that
     * rewriteToneText leaves out of the sent tone, so reordering either array changes what a
     * rewrite sends.
     */
    private static final String[] REWRITE_FINE_TUNES = {"自动判断", "短一点", "多点细节", "少点情绪"};
    private static final String[] REWRITE_GOALS = {"保留原意", "缓和气氛", "表达拒绝", "推进见面"};
    private static final String[] RELATIONS = {"暧昧对象", "恋人", "朋友", "同事", "客户", "长辈", "其他"};
    private static final String REVIEW_ALL = "全部";
    /**
     * Built once as REVIEW_ALL followed by every entry of RELATIONS, giving eight filters;
     * reviewRecords treats the first as no filter and compares any other with a record's relation.
     */
    private static final String[] REVIEW_FILTERS = java.util.stream.Stream.concat(
            java.util.stream.Stream.of(REVIEW_ALL), java.util.Arrays.stream(RELATIONS)).toArray(String[]::new);
    private static final String[] SCENES = {"帮我判断", "对方回得冷", "想约出来", "吵架修复", "说清楚边界", "客户成交"};
    private static final String[] GOALS = {"接着聊", "升温", "邀约", "把话说清楚", "修复关系", "体面结束"};
    private static final String[] STYLES = {"自然点", "真诚", "幽默", "简短", "直接", "别太软"};
    /**
     * Bounds recoverGeneration's loop; each ACTIVE answer sleeps for the server's retryAfterMs, so
     * with 500 ms answers the worker waits about 20 × 500 ms = 10 s before giving up.
     */
    private static final int MAX_RECOVERY_POLLS = 20;
    /**
     * 60 000 ms is the 60-second wait between code requests; requestPhoneCode sets it before the
     * request and clears it when sending fails.
     */
    private static final long PHONE_CODE_COOLDOWN_MS = 60_000L;
    /**
     * Together with MAX_ORDER_POLLS this bounds one order watch: onOrderStatus queries at most 40
     * times with 39 delays of 3 s between them, about 117 s plus network time.
     */
    private static final long ORDER_POLL_MS = 3_000L;
    private static final int MAX_ORDER_POLLS = 40;
    /**
     * AVATAR_STYLES, AVATAR_LABELS and AVATAR_COLORS are parallel arrays read at the same index,
     * so they must keep one length and one order; an unknown style maps to index 0 through
     * Math.max(0, indexOf).
     */
    private static final String[] AVATAR_STYLES = {"brand", "warm", "calm", "mono"};
    private static final String[] AVATAR_LABELS = {"青绿", "暖橙", "静蓝", "黑白"};
    private static final int[] AVATAR_COLORS = {
            Color.rgb(0x1e, 0x88, 0x6b), Color.rgb(0xe0, 0x7a, 0x2e), Color.rgb(0x3a, 0x6e, 0xc8), Color.rgb(0x33, 0x33, 0x33)};
    private static final int REQUEST_PICK_IMAGE = 3107;
    /**
     * showImport keeps at most this many trailing characters of an OCR read.
     */
    private static final int MAX_IMPORTED_CHARS = 2000;
    /**
     * Intent extra holding the file path of a captured frame; readCapturedScreen removes it once
     * read.
     */
    static final String EXTRA_CAPTURE_PATH = "capture_path";
    /**
     * Bundle key under which the whole ResponsiveUiState is serialized.
     */
    private static final String STATE_KEY = "responsive_ui_state";
    private static final int COLOR_ACCENT = Color.rgb(0x1e, 0x88, 0x6b);
    private static final int COLOR_TEXT = Color.rgb(0x22, 0x22, 0x22);
    private static final int COLOR_MUTED = Color.rgb(0x66, 0x66, 0x66);
    private static final int COLOR_CARD = Color.rgb(0xf4, 0xf7, 0xf6);
    private static final int COLOR_WARNING = Color.rgb(0xb2, 0x3b, 0x1e);

    /**
     * The only screen state that survives recreation; drafts, choices, last results, the back
     * stack and scroll offset live here, while the fields below start from their defaults in a
     * recreated activity.
     */
    ResponsiveUiState ui = new ResponsiveUiState();
    private ResponsivePageScrollView scrollView;
    private AdaptivePageLayout page;
    /**
     * Tasks may run concurrently; after shutdown in onDestroy, queued tasks still finish but
     * further execute calls are rejected with RejectedExecutionException.
     */
    private final ExecutorService background = Executors.newCachedThreadPool();
    UsageQuotaStore quotaStore;
    /**
     * Inactive until an account answer arrives through applyAccount, and reset to inactive on
     * logout.
     */
    private AccountSubscription subscription = AccountSubscription.inactive();
    private String syncMessage = "";
    private boolean syncing;
    private String nickname = "";
    /**
     * Null means not yet seeded; renderProfile copies nickname into it on the first draw so later
     * renders keep the user's edits.
     */
    private String nicknameDraft;
    private String avatarStyle = "brand";
    private String meMessage = "";
    /**
     * Each verifyPhoneLogin increments this and hands the number to the task; showPhoneLoginResult
     * drops an outcome whose number is no longer the latest.
     */
    private long loginAttempt;
    PendingPurchaseStore pendingPurchaseStore;
    PendingOfficialPaymentStore pendingPaymentStore;
    /**
     * Carries the delayed order polls; onDestroy removes all of its callbacks so no poll runs
     * after the screen is gone.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private OfficialAppPaymentLauncher paymentLauncher;
    private WeChatPayResultBridge.Registration weChatResults;
    private List<BillingPlan> plans;
    private boolean loadingPlans;
    private String plansMessage = "";
    /**
     * Written by applyAccount, which may run on a worker thread, and read then cleared by
     * recoverServerPendingOrder on the main thread, hence volatile.
     */
    private volatile BillingOrder serverPendingOrder;
    /**
     * The order whose status answers are accepted; onOrderStatus ignores answers for any other id,
     * so switching orders makes in-flight answers for the old one harmless.
     */
    private String activeOrderId = "";
    BillingOrder activeOrder;
    String paymentMessage = "";
    private boolean pollingOrder;
    private int orderPolls;
    HistoryStore historyStore;
    FavoriteStore favoriteStore;
    ReplyPreferenceStore preferenceStore;
    ReplyStyleMemoryStore styleMemoryStore;
    private boolean generating;
    private String replyMessage = "";
    /**
     * Set by generate on the worker thread and read by runGeneration on that same worker right
     * after generate returns.
     */
    private volatile boolean lastGenerationOffline;
    /**
     * Empty means renderPractice picks a category on its next draw; the choice lasts for the
     * activity's lifetime because it is not part of ui.
     */
    private String practiceCategory = "";
    private boolean importing;
    /**
     * The last successful OCR candidate, sent with reportBadRead; a failed import leaves the
     * previous one in place.
     */
    private OcrCandidateResult lastOcrRead;
    /**
     * The tab drawn last, which lets render() tell a redraw of the same tab from a switch to
     * another.
     */
    private String renderedTab;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing bundle or a value of another type leaves the fresh ResponsiveUiState created
        // in the field initializer.
        Object saved = savedInstanceState == null ? null : savedInstanceState.getSerializable(STATE_KEY);
        if (saved instanceof ResponsiveUiState) {
            ui = (ResponsiveUiState) saved;
        }
        // Created first because the history and favourite stores are keyed by its account id and
        // device id.
        quotaStore = new UsageQuotaStore(this);
        historyStore = new HistoryStore(this, quotaStore.accountId(), quotaStore.deviceId());
        favoriteStore = new FavoriteStore(this, quotaStore.accountId(), quotaStore.deviceId());
        pendingPurchaseStore = new PendingPurchaseStore(this);
        pendingPaymentStore = new PendingOfficialPaymentStore(this);
        paymentLauncher = new OfficialAppPaymentLauncher();
        preferenceStore = new ReplyPreferenceStore(this);
        styleMemoryStore = new ReplyStyleMemoryStore(this);
        scrollView = new ResponsivePageScrollView(this);
        page = new AdaptivePageLayout(this);
        scrollView.setContentRoot(page, 18, 28, 560);
        setContentView(scrollView);
        // The page is drawn before the consent check, so the consent dialog opens over a built
        // page.
        render();
        // startSession runs here only when consent was given before; otherwise the dialog's accept
        // button starts it.
        if (FloatingBubbleState.isPrivacyConsentAccepted(this)) {
            startSession();
        } else {
            showPrivacyConsent();
        }
        // Skipped when the activity is restored, so recreation does not import the launch capture
        // a second time.
        if (savedInstanceState == null) readCapturedScreen(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent() pointing at the newest intent for any later reads.
        setIntent(intent);
        readCapturedScreen(intent);
    }

    /** ScreenCaptureService opens this screen with the PNG of the frame it took. */
    private void readCapturedScreen(Intent intent) {
        String path = intent == null ? null : intent.getStringExtra(EXTRA_CAPTURE_PATH);
        if (path == null) return;
        // Removing the extra stops the same intent from being imported twice if it is read again.
        intent.removeExtra(EXTRA_CAPTURE_PATH);
        // Assigned directly rather than through openTab, so the switch to the reply tab is not
        // pushed on the back stack.
        ui.activeTab = TAB_REPLY;
        importScreenshot("file", path, "screen");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful pick that returns a content Uri starts an import; a cancelled picker
        // returns RESULT_CANCELED and is ignored.
        if (requestCode == REQUEST_PICK_IMAGE && resultCode == RESULT_OK && data != null && data.getData() != null) {
            importScreenshot("content", data.getData().toString(), "screenshot");
        }
    }

    void pickScreenshot() {
        // CATEGORY_OPENABLE asks for an image that can be opened as a stream, which decodeStream
        // relies on.
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE);
        try {
            startActivityForResult(pick, REQUEST_PICK_IMAGE);
        } catch (ActivityNotFoundException error) {
            toast("没有可以选图片的应用");
        }
    }

    /** Decodes the image, reads it with the OCR engine and puts the cleaned chat in the draft. */
    void importScreenshot(String sourceKind, String source, String sourceType) {
        // The flag and message are shown before the worker starts, so the import button turns into
        // a progress label at once.
        importing = true;
        ui.importMessage = "正在识别截图…";
        render();
        background.execute(() -> {
            // A one-element array lets the lambda update the stage; on failure its last value
            // picks the user message, so an error thrown inside Tasks.await leaves "recognize" to
            // choose from.
            String[] stage = {"image_read"};
            try {
                // Both decoders are supplied; decodeFile reads source as a file path and
                // decodeStream parses it as a content Uri.
                Bitmap bitmap = OcrBitmapSourcePolicy.decode(sourceKind, source, new OcrBitmapSourcePolicy.Decoder<Bitmap>() {
                    @Override
                    public Bitmap decodeFile(String path) {
                        return BitmapFactory.decodeFile(path);
                    }

                    @Override
                    public Bitmap decodeStream() {
                        // The stream is closed by try-with-resources whatever the decode gives.
                        try (InputStream in = getContentResolver().openInputStream(Uri.parse(source))) {
                            return BitmapFactory.decodeStream(in);
                        } catch (Exception unreadable) {
                            // Any read failure becomes null, which the check below reports under
                            // the image_read stage.
                            return null;
                        }
                    }
                });
                // BitmapFactory returns null for data it cannot decode, so a non-image file fails
                // here rather than in the engine.
                if (bitmap == null) throw new IOException("image could not be decoded");
                stage[0] = "mlkit_init";
                ManualMlKitInitializer.initializeForOcr(this);
                stage[0] = "engine_init";
                List<OcrCandidateResult> results;
                // The engine is closed when the block ends, after the result has been awaited and
                // before it is posted.
                try (OcrEngine engine = OcrEngineFactory.createDefault(this)) {
                    stage[0] = "engine_schedule";
                    com.google.android.gms.tasks.Task<List<OcrCandidateResult>> task =
                            engine.recognize(OcrInput.fromBitmap(bitmap), new ChatTextCleaner());
                    stage[0] = "recognize";
                    // Tasks.await blocks this worker until recognition finishes and throws an
                    // ExecutionException when the task failed, which the outer catch turns into a
                    // stage message.
                    results = Tasks.await(task);
                }
                // The results are handed to the main thread, where showImport updates ui and
                // redraws.
                runOnUiThread(() -> showImport(results, sourceType));
            } catch (Exception error) {
                // Every failure, including an interrupted await, ends the import with the message
                // for the stage that was running.
                runOnUiThread(() -> {
                    importing = false;
                    ui.importMessage = OcrImportFailure.fromStage(stage[0]).userMessage;
                    render();
                });
            }
        });
    }

    private void showImport(List<OcrCandidateResult> results, String sourceType) {
        importing = false;
        OcrCandidateResult best = OcrCandidateSelector.chooseBest(results);
        // Checked before the best candidate, so even a non-empty read is discarded when the
        // results look like a blocked capture.
        if (ScreenCaptureProtectionDetector.isProtectedCapture(results)) {
            ui.importMessage = "这个聊天界面不让截屏，读不到内容，请复制文字粘贴进来。";
        } else if (best == null || best.cleaned.text.trim().isEmpty()) {
            ui.importMessage = "没有识别到聊天文字，换一张清楚的聊天截图试试。";
        } else {
            String text = best.cleaned.text.trim();
            // Worked example: a 2 500-character read keeps its last 2 000 characters, then
            // everything up to and including the first newline is dropped so the text starts on a
            // whole line.
            ui.pendingOcrTooLong = text.length() > MAX_IMPORTED_CHARS;
            if (ui.pendingOcrTooLong) {
                text = text.substring(text.length() - MAX_IMPORTED_CHARS);
                // With no newline in the kept part, indexOf gives -1 and the +1 turns it into 0,
                // so all 2 000 characters stay.
                text = text.substring(text.indexOf('\n') + 1);
            }
            // The read counts as uncertain when the cleaner flagged it or the selector judges it
            // weak against the other candidates.
            boolean lowConfidence = best.cleaned.lowConfidence || OcrCandidateSelector.isLowConfidence(best, results);
            ui.pendingOcrSourceType = sourceType;
            // Segments are the trimmed non-blank lines; their count goes into the message, and a
            // non-empty list is what shows the report button.
            ui.pendingOcrSegments = new ArrayList<>(lines(text));
            // A non-empty pendingOcrMessage is what reportBadRead later sends as lowConfidence.
            ui.pendingOcrMessage = lowConfidence ? "这张图识别把握不大，分析前请核对一下。" : "";
            ui.draftChat = text;
            ui.importMessage = "已识别 " + ui.pendingOcrSegments.size() + " 行聊天"
                    + (ui.pendingOcrTooLong ? "，内容太长，只保留了最近的部分" : "") + "。" + ui.pendingOcrMessage;
            // Only a successful read replaces lastOcrRead.
            lastOcrRead = best;
        }
        render();
    }

    /** Sends what was read, so a bad read can be looked into; off the main thread. */
    void reportBadRead() {
        // The report is built on the main thread from the current ui state, so the worker only
        // sends finished values.
        JSONObject feedback = new JSONObject();
        try {
            feedback.put("sourceType", ui.pendingOcrSourceType)
                    .put("engine", lastOcrRead == null ? OcrEngineFactory.DEFAULT_ENGINE : lastOcrRead.engineName)
                    .put("candidate", lastOcrRead == null ? "" : lastOcrRead.name)
                    .put("rawLineCount", lastOcrRead == null ? 0 : lastOcrRead.rawLineCount)
                    .put("lowConfidence", ui.pendingOcrMessage.length() > 0)
                    .put("tooLong", ui.pendingOcrTooLong)
                    .put("text", HistoryRecord.join(ui.pendingOcrSegments));
        } catch (org.json.JSONException impossible) {
            // put only throws for a null key or a non-finite number, neither of which these keys
            // and values can be, so the exception is rethrown unchecked.
            throw new IllegalStateException(impossible);
        }
        // The owner is read at tap time so a later login does not change whose report it is.
        String deviceId = quotaStore.deviceId();
        String accountId = quotaStore.accountId();
        // A failed send only produces a toast; nothing is kept for retry.
        background.execute(() -> {
            try {
                new AccountClient(quotaStore.installProof()).submitOcrFeedback(deviceId, accountId, feedback);
                runOnUiThread(() -> toast("已收到，谢谢反馈"));
            } catch (Exception error) {
                runOnUiThread(() -> toast("反馈没发出去：" + messageOf(error)));
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered in onStart and closed in onStop, so live results reach onWeChatResult only
        // while the screen is visible.
        weChatResults = paymentLauncher.observeWeChatResults(result -> runOnUiThread(() -> onWeChatResult(result)));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A result the launcher still holds is handled like a live one, which shows its message
        // and starts an order poll.
        PaymentClientResult latest = paymentLauncher.consumeLatestWeChatResult(this);
        if (latest != null) onPaymentClientResult(latest);
    }

    @Override
    protected void onStop() {
        // Closed before super.onStop, pairing each onStart registration with one close.
        weChatResults.close();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Removes pending delayed order polls so none fire after the activity is destroyed.
        mainHandler.removeCallbacksAndMessages(null);
        paymentLauncher.close();
        background.shutdown();
        super.onDestroy();
    }

    private void onWeChatResult(PaymentClientResult result) {
        // The result is acknowledged by its merchant order id before it is handled.
        paymentLauncher.acknowledgeLatestWeChatResult(this, result.merchantOrderId());
        onPaymentClientResult(result);
    }

    private void showPrivacyConsent() {
        LinearLayout body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dp(20), dp(8), dp(20), 0);
        // The links open through openUrl, which also sends an open_link event.
        body.addView(text("使用前请阅读《隐私政策》和《用户协议》。聊天内容只用于生成分析和回复建议。", 15, COLOR_TEXT));
        body.addView(linkButton("隐私政策", BackendConfig.PRIVACY_URL));
        body.addView(linkButton("用户协议", BackendConfig.TERMS_URL));
        // setCancelable(false) stops the back key and outside taps from dismissing the dialog, so
        // the user must agree or decline; declining finishes the activity without storing
        // anything, so the dialog returns on the next launch.
        new AlertDialog.Builder(this)
                .setTitle("隐私保护提示")
                .setView(body)
                .setCancelable(false)
                .setPositiveButton("同意并继续", (dialog, which) -> {
                    // Stored first, so the next onCreate goes straight to startSession.
                    FloatingBubbleState.setPrivacyConsentAccepted(this, true);
                    startSession();
                })
                .setNegativeButton("不同意", (dialog, which) -> finish())
                .show();
    }

    private void startSession() {
        // A pending order kept for this account and device resumes polling; the message is set
        // before pollOrder so the first redraw shows it.
        PendingOfficialPaymentOrder pending = pendingPaymentStore.loadFor(quotaStore.accountId(), quotaStore.deviceId());
        if (pending != null) {
            paymentMessage = "上次的订单还没有结果，正在查询…";
            pollOrder(pending.orderId);
        }
        // syncAccount, checkAppVersion and trackEvent each start background work, so their answers
        // may arrive in any order.
        syncAccount();
        checkAppVersion();
        trackEvent("app_open", ui.activeTab, null);
    }

    /** Registers or fetches the account off the main thread; a failure keeps the local quota. */
    void syncAccount() {
        // The flag shows the syncing line on the Me page; the device id and token are read here so
        // the worker uses the identity of this moment.
        syncing = true;
        String deviceId = quotaStore.deviceId();
        String token = quotaStore.sessionToken();
        background.execute(() -> {
            try {
                AccountClient client = new AccountClient(quotaStore.installProof());
                AccountState state;
                String[] freshLoginMessage = {""};
                // With no session token a fresh anonymous account is registered; otherwise the
                // existing one is fetched.
                if (token.isEmpty()) {
                    state = client.register(deviceId, "");
                } else {
                    try {
                        state = client.fetch(deviceId, token);
                    } catch (AccountApiException expired) {
                        // Only an error that asks for a fresh login falls back to registering
                        // again; any other error goes to the outer catch, which keeps the local
                        // quota. The phone session is invalidated first and the server's message
                        // is kept for the Me page.
                        if (!expired.requiresFreshLogin()) throw expired;
                        quotaStore.invalidatePhoneSession();
                        freshLoginMessage[0] = expired.getMessage();
                        state = client.register(deviceId, "");
                    }
                }
                // Runs on the worker: identity, profile, quota, subscription and server pending
                // order are applied, and history and favourites follow the new account id.
                saveAccount(state);
                // Replay runs after saveAccount so the journal entries are charged to the account
                // just saved, with its new session token.
                replayPendingUsage(client, state.accountId, deviceId, state.sessionToken);
                runOnUiThread(() -> {
                    syncing = false;
                    syncMessage = "";
                    // Runs on the main thread after applyAccount has set serverPendingOrder, so an
                    // order known only to the server starts polling.
                    recoverServerPendingOrder();
                    // Without a fresh-login message a plain redraw is enough; otherwise openTab
                    // moves to the Me page and redraws there.
                    if (freshLoginMessage[0].isEmpty()) {
                        render();
                    } else {
                        ui.loginMessage = "登录已失效，请重新登录：" + freshLoginMessage[0];
                        openTab(TAB_ME);
                    }
                });
            } catch (Exception error) {
                runOnUiThread(() -> {
                    syncing = false;
                    // The local quota store is left untouched, so the page keeps showing local
                    // counts.
                    syncMessage = "账号同步失败：" + messageOf(error) + "，先用本机次数。";
                    render();
                });
            }
        });
    }

    private void saveAccount(AccountState state) {
        // Read before applyAccount overwrites it, so moveOwner can compare the old owner with the
        // new one.
        String previousAccountId = quotaStore.accountId();
        applyAccount(state);
        // History moves first, then favourites; each moves only when the account id really
        // changed.
        moveOwner(previousAccountId, state.accountId, quotaStore.deviceId(), false);
        moveOwner(previousAccountId, state.accountId, quotaStore.deviceId(), true);
    }

    private void applyAccount(AccountState state) {
        // Identity is saved before syncServerQuota runs, so its phoneVerified and accountId checks
        // see the new account.
        quotaStore.saveAccountIdentity(state.accountId, state.sessionToken, state.inviteCode,
                state.phoneMasked, state.phoneVerified);
        nickname = state.nickname;
        avatarStyle = state.avatarStyle;
        syncServerQuota(state.quota);
        // A missing subscription becomes the inactive one so renderMe can always read its fields.
        subscription = state.subscription == null ? AccountSubscription.inactive() : state.subscription;
        // Kept for recoverServerPendingOrder, which consumes it on the main thread.
        serverPendingOrder = state.pendingOfficialOrder;
    }

    /** Charges the server for uses made offline, once per journal key, and syncs what it answers. */
    private void replayPendingUsage(AccountClient client, String accountId, String deviceId, String token) throws Exception {
        // The reconciliation returns null when no entry was charged, and syncServerQuota ignores
        // null, so an empty journal leaves the quota as it is.
        syncServerQuota(new PendingUsageReconciliation(quotaStore.pendingServerUsageEntries(accountId, deviceId))
                .replay(client, quotaStore, deviceId, token));
    }

    /**
     * History and favourites follow the account: a device's records are adopted by its first
     * account, and an account's records move to the account that replaces it.
     */
    private boolean moveOwner(String oldAccountId, String newAccountId, String deviceId, boolean favorites) {
        // Worked cases: old "" and new "a1" adopts the device's records; old "a1" and new "a2"
        // migrates them; new "" or new equal to old returns false without touching the store.
        if (newAccountId.isEmpty() || newAccountId.equals(oldAccountId)) return false;
        if (oldAccountId.isEmpty()) {
            return favorites ? favoriteStore.adoptDeviceOwner(newAccountId, deviceId) : historyStore.adoptDeviceOwner(newAccountId, deviceId);
        }
        return favorites ? favoriteStore.migrateOwner(oldAccountId, deviceId, newAccountId, deviceId)
                : historyStore.migrateOwner(oldAccountId, deviceId, newAccountId, deviceId);
    }

    /** Signed-in quota follows the server; a guest's sealed allowance is only reconciled with it. */
    private void syncServerQuota(AccountQuota quota) {
        // A null quota, for example from a replay that charged nothing, leaves the store
        // unchanged.
        if (quota == null) return;
        // The same phoneVerified test picks the source in currentQuota, so what is shown matches
        // what is synced.
        if (quotaStore.phoneVerified()) {
            quotaStore.syncQuota(quota, quotaStore.accountId(), quotaStore.deviceId());
        } else {
            quotaStore.syncGuestQuota(quota, quotaStore.accountId(), quotaStore.deviceId());
        }
    }

    AccountQuota currentQuota() {
        // Signed-in users read the synced quota, guests the sealed guest allowance.
        return quotaStore.phoneVerified() ? quotaStore.snapshotQuota() : quotaStore.guestQuotaSnapshot();
    }

    private void checkAppVersion() {
        background.execute(() -> {
            try {
                AppVersionInfo info = new AccountClient(quotaStore.installProof()).appVersion();
                // The dialog opens only when the server reports an update; any failure leaves the
                // app running as it is.
                if (info.updateRequired || info.updateAvailable) runOnUiThread(() -> showUpdatePrompt(info));
            } catch (Exception ignored) {
                // No answer about the version leaves the app as it is.
            }
        });
    }

    private void showUpdatePrompt(AppVersionInfo info) {
        // A required update makes the dialog non-cancelable and drops the later button, so the
        // only way on is the update button, which also finishes the activity.
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle((info.updateRequired ? "需要更新到 " : "发现新版本 ") + info.latestVersion)
                .setMessage(info.message)
                .setCancelable(!info.updateRequired)
                .setPositiveButton("去更新", (dialog, which) -> {
                    // An empty download URL skips opening a browser but still finishes when the
                    // update is required.
                    if (info.downloadUrl.length() > 0) openUrl(info.downloadUrl);
                    if (info.updateRequired) finish();
                });
        if (!info.updateRequired) builder.setNegativeButton("稍后", null);
        builder.show();
    }

    /** Usage events are best effort: a failure never reaches the user. */
    void trackEvent(String event, String screen, JSONObject meta) {
        // Identity values are read on the calling thread so the event is tagged with the owner at
        // the time it happened.
        String deviceId = quotaStore.deviceId();
        String accountId = quotaStore.accountId();
        String phoneMasked = quotaStore.phoneMasked();
        background.execute(() -> {
            try {
                // meta may be null, as every caller shown passes.
                new AccountClient(quotaStore.installProof()).trackEvent(deviceId, accountId, phoneMasked, event, screen, meta);
            } catch (Exception ignored) {
                // Events are not worth a message.
            }
        });
    }

    void openUrl(String url) {
        trackEvent("open_link", ui.activeTab, null);
        try {
            // Any activity that handles ACTION_VIEW for the URL may open it; with none installed
            // the toast names the URL instead.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException error) {
            toast("没有可以打开链接的浏览器：" + url);
        }
    }

    void copyText(String label, String value, String message) {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        // Replaces whatever the primary clip held before.
        clipboard.setPrimaryClip(ClipData.newPlainText(label, value));
        toast(message);
    }

    void toast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    static String messageOf(Throwable error) {
        String message = error.getMessage();
        // A null or blank message, such as an IOException thrown without text, is shown as the
        // generic network message.
        return message == null || message.trim().isEmpty() ? "网络不可用" : message;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The scroll offset is saved with ui so a recreated activity scrolls back to it; the null
        // check covers a save before the scroll view exists.
        ui.currentScrollY = scrollView == null ? 0 : scrollView.getScrollY();
        outState.putSerializable(STATE_KEY, ui);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed() {
        // Back first walks the tab back stack; only when it is empty does the activity's default
        // back handling run.
        if (!ui.tabBackStack.isEmpty()) {
            ui.activeTab = ui.tabBackStack.remove(ui.tabBackStack.size() - 1);
            render();
            return;
        }
        super.onBackPressed();
    }

    void openTab(String tab) {
        // Tapping the current tab only redraws, so repeated taps do not grow the back stack.
        if (tab.equals(ui.activeTab)) {
            render();
            return;
        }
        // The tab being left is pushed so back can return to it.
        ui.tabBackStack.add(ui.activeTab);
        ui.activeTab = tab;
        // A newly opened tab starts at the top.
        ui.currentScrollY = 0;
        render();
    }

    void render() {
        // A redraw of the same tab stays where the user scrolled to; a new tab starts at its saved offset.
        if (ui.activeTab.equals(renderedTab)) ui.currentScrollY = scrollView.getScrollY();
        renderedTab = ui.activeTab;
        // Every redraw removes all views and builds new ones, so text typed into an input survives
        // only because each input's listener copies it into ui.
        page.removeAllViews();
        // The tab bar is always the first child of the page.
        page.addView(choices(TABS, ui.activeTab, ResponsiveLayoutPolicy.columnsFor(screenWidthDp(), 96, TABS.length), this::openTab));
        // Any value not matched here, including the reply tab, draws the reply page.
        if (TAB_ME.equals(ui.activeTab)) {
            renderMe();
        } else if (TAB_REWRITE.equals(ui.activeTab)) {
            renderRewrite();
        } else if (TAB_PRACTICE.equals(ui.activeTab)) {
            renderPractice();
        } else if (TAB_REVIEW.equals(ui.activeTab)) {
            renderReview();
        } else if (TAB_FAVORITES.equals(ui.activeTab)) {
            renderFavorites();
        } else if (PAGE_PREFERENCES.equals(ui.activeTab)) {
            renderPreferences();
        } else {
            renderReply();
        }
        int scrollY = ui.currentScrollY;
        // Posted so the scroll runs after the new children are laid out; the offset is copied into
        // a local first.
        scrollView.post(() -> scrollView.scrollTo(0, scrollY));
    }

    private void renderReply() {
        page.addView(title("看懂对方，回得自然"));
        // Each edit is written to ui.draftChat at once, which is what analyzeChat reads.
        EditText chat = input("把聊天内容粘贴到这里", ui.draftChat, 4, value -> ui.draftChat = value);
        ResponsiveMetrics metrics = metrics();
        // The input's height comes from the current width and whether the keyboard is visible, so
        // it is recomputed on each render.
        chat.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                dp(ResponsiveLayoutPolicy.replyInputHeightDp(metrics.widthDp, metrics.imeVisible))));
        keepVerticalScrollInside(chat);
        page.addView(chat);
        page.registerHeightExpansionTarget(chat, 220);
        LinearLayout imports = new LinearLayout(this);
        imports.setOrientation(LinearLayout.HORIZONTAL);
        // While an import runs the button shows progress and ignores taps.
        imports.addView(choiceButton(importing ? "正在识别…" : "导入聊天截图", false, v -> {
            if (!importing) pickScreenshot();
        }), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        // Screen capture starts in a separate activity; its frame comes back through onNewIntent
        // or onCreate with EXTRA_CAPTURE_PATH.
        imports.addView(choiceButton("识别当前屏幕", false, v -> startActivity(new Intent(this, CapturePermissionActivity.class))),
                new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        page.addView(imports);
        if (ui.importMessage.length() > 0) page.addView(text(ui.importMessage, 14, COLOR_MUTED));
        // The report button appears only after a successful read and not while another import is
        // running.
        if (!importing && !ui.pendingOcrSegments.isEmpty()) page.addView(choiceButton("识别得不对？反馈给我们", false, v -> reportBadRead()));
        page.addView(text("你们的关系", 14, COLOR_MUTED));
        // Picking a relation also marks the reply context as chosen by hand.
        page.addView(choices(RELATIONS, ui.relation, ResponsiveLayoutPolicy.relationshipColumnsFor(screenWidthDp()), value -> {
            ui.relation = value;
            ui.replyContextManuallySelected = true;
        }));
        page.addView(text("场景", 14, COLOR_MUTED));
        page.addView(choices(SCENES, ui.scene, ResponsiveLayoutPolicy.threeChoiceColumnsFor(screenWidthDp()), value -> ui.scene = value));
        page.addView(text("想达到", 14, COLOR_MUTED));
        page.addView(choices(GOALS, ui.goal, ResponsiveLayoutPolicy.threeChoiceColumnsFor(screenWidthDp()), value -> ui.goal = value));
        page.addView(text("语气", 14, COLOR_MUTED));
        page.addView(choices(STYLES, ui.style, ResponsiveLayoutPolicy.threeChoiceColumnsFor(screenWidthDp()), value -> ui.style = value));
        // analyzeChat returns early while generating, so taps during a run do nothing beyond the
        // progress label.
        page.addView(button(generating ? "正在分析…" : "分析并给回复", v -> analyzeChat(false)));
        if (replyMessage.length() > 0) page.addView(text(replyMessage, 14, COLOR_WARNING));
        // Both the visibility flag and a result are needed; reopen sets both when a history record
        // is opened.
        if (ui.replyResultVisible && ui.lastResult != null) {
            renderResult(ui.lastResult, "回复");
            page.addView(choiceButton("换一批", false, v -> analyzeChat(true)));
        }
    }

    /** Shows a result: the reading, its meanings, evidence and risk, each reply with its advice, and the tip. */
    private void renderResult(AnalysisResult result, String source) {
        LinearLayout read = card();
        read.addView(text("现在的判断", 14, COLOR_MUTED));
        read.addView(text(result.currentRead, 16, COLOR_TEXT));
        read.addView(text("可能的意思", 14, COLOR_MUTED));
        // safeList turns a missing list into an empty one, so a partial result still draws.
        for (String meaning : safeList(result.possibleMeanings)) read.addView(text("· " + meaning, 15, COLOR_TEXT));
        read.addView(text("依据：" + result.evidence, 14, COLOR_MUTED));
        read.addView(text("风险：" + result.risk, 14, COLOR_WARNING));
        page.addView(read);
        LinearLayout replies = card();
        replies.addView(text("推荐回复", 14, COLOR_MUTED));
        List<String> lines = safeList(result.replies);
        // Advice is matched to replies by index; with three replies and two options, the third
        // reply gets no advice button.
        for (int i = 0; i < lines.size(); i++) {
            replies.addView(compactReplyRow(lines.get(i), i, source));
            ReplyOption option = adviceFor(result, i);
            if (option == null) continue;
            int index = i;
            // Only one advice block is open at a time: tapping another reply's button replaces the
            // open index, and tapping the open one sets it to -1.
            boolean expanded = ui.expandedReplyAdviceIndex == i;
            replies.addView(choiceButton(expanded ? "收起建议" : "怎么用：" + option.label, false, v -> {
                ui.expandedReplyAdviceIndex = expanded ? -1 : index;
                render();
            }));
            if (expanded) {
                replies.addView(text("适合：" + option.suitableFor, 13, COLOR_MUTED));
                replies.addView(text("对方感受：" + option.expectedFeeling, 13, COLOR_MUTED));
                replies.addView(text("接得好：" + option.nextIfPositive, 13, COLOR_MUTED));
                replies.addView(text("回得冷：" + option.recoveryIfCold, 13, COLOR_MUTED));
            }
        }
        page.addView(replies);
        page.addView(text("小提示：" + result.tip, 14, COLOR_MUTED));
    }

    private static ReplyOption adviceFor(AnalysisResult result, int index) {
        // A null option list or an index past its end gives null, which skips the advice button.
        return result.replyOptions != null && index < result.replyOptions.size() ? result.replyOptions.get(index) : null;
    }

    /** A reply with its copy and favourite buttons, both handled by the compactReplyRow click handler. */
    private View compactReplyRow(String reply, int index, String source) {
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.VERTICAL);
        row.addView(text((index + 1) + ". " + reply, 16, COLOR_TEXT));
        LinearLayout actions = new LinearLayout(this);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        // Both buttons use the same listener class; the favourite flag tells onReplyRowClick which
        // action to run.
        actions.addView(choiceButton("复制", false, new ReplyRowClickListener(this, reply, false, index, source)),
                new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        // Favourite state is read at draw time; each toggle redraws, so the label follows the
        // store.
        boolean favorite = favoriteStore.contains(reply);
        actions.addView(choiceButton(favorite ? "已收藏" : "收藏这条", favorite,
                new ReplyRowClickListener(this, reply, true, index, source)),
                new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        row.addView(actions);
        return row;
    }

    /** favorite false copies the reply and remembers it for the reply style; true adds or removes the favourite. */
    final void onReplyRowClick(String reply, boolean favorite, int index, String source, View view) {
        if (favorite) {
            // Every stored favourite whose text equals the trimmed reply is removed by its
            // creation time.
            if (favoriteStore.contains(reply)) {
                for (FavoriteReply item : favoriteStore.all()) {
                    if (item.text.equals(reply.trim())) favoriteStore.remove(item.createdAt);
                }
                toast("已取消收藏");
            } else {
                // add returns false when the favourite was not stored, which gets its own toast.
                toast(favoriteStore.add(reply, source) ? "已收藏" : "收藏没有保存，请再试一次");
            }
            // Redraw so the favourite button's label and filled style follow the change.
            render();
            return;
        }
        copyText("reply", reply, "已复制，去粘贴发送吧");
        // Copied replies feed the style memory that replyPreference merges into the voice examples
        // of later requests.
        styleMemoryStore.rememberCopied(reply);
        // The event name carries the 1-based row, so the second reply sends copy_reply_2.
        trackEvent("copy_reply_" + (index + 1), source, null);
    }

    /** Analyses the chat, or with reroll asks for other replies than those shown. */
    void analyzeChat(boolean reroll) {
        // The guards run in order: a running generation, an empty draft, no relation chosen, then
        // the quota gate; each stops with a message and leaves the last result as it is.
        if (generating) return;
        String chat = ui.draftChat.trim();
        if (chat.isEmpty()) {
            showReplyMessage("先把聊天内容粘贴进来。");
            return;
        }
        if (!ReplyRelationPolicy.isSelected(ui.relation)) {
            showReplyMessage("先选一下你们的关系，回复才会贴合。");
            return;
        }
        if (!passesQuotaGate()) return;
        // The choices are copied into locals so edits made during the request change neither what
        // is sent nor what goes into history.
        String relation = ui.relation;
        String scene = ui.scene;
        String goal = ui.goal;
        String style = ui.style;
        ReplyPreference preference = replyPreference();
        // A reroll sends a copy of the replies on screen so the server can return different ones;
        // a normal run sends null.
        List<String> previous = reroll && ui.lastResult != null ? new ArrayList<>(safeList(ui.lastResult.replies)) : null;
        AccountAuthSnapshot auth = AccountAuthSnapshot.capture(quotaStore);
        // Worked example: "an-" plus the UUID's 32 hex digits gives a 35-character key, which the
        // same request reuses for recovery and journalling.
        String key = newIdempotencyKey("an");
        // The remote call picks analyzeVariant for a reroll, while the offline fallback always
        // runs a plain analysis.
        startGeneration(auth, key,
                (client, token) -> reroll
                        ? client.analyzeVariant("", chat, relation, style, goal, scene, preference, previous, token, key)
                        : client.analyze("", chat, relation, style, goal, scene, preference, token, key),
                engine -> engine.analyze(chat, relation, goal, style, scene, preference),
                result -> {
                    // On success the result replaces the last one, advice starts collapsed, and
                    // history is saved from the same local values that were sent.
                    ui.lastResult = result;
                    ui.replyResultVisible = true;
                    ui.expandedReplyAdviceIndex = -1;
                    saveHistory(result, chat, relation, scene, goal, style);
                });
    }

    private void showReplyMessage(String message) {
        // The message is both toasted and kept for the page, then the page is redrawn.
        replyMessage = message;
        toast(message);
        render();
    }

    /** Shows the quota gate and returns false when no use is left. */
    boolean passesQuotaGate() {
        // The decision uses the remaining total, whether a subscription is active, and whether a
        // session token exists.
        QuotaGateDecision decision = QuotaGateDecision.from(currentQuota().totalRemaining, subscription.active,
                !quotaStore.sessionToken().isEmpty());
        // Kind NONE lets the request go on; any other kind shows the dialog and stops the request.
        if (decision.kind == QuotaGateDecision.Kind.NONE) return true;
        showQuotaGate(decision);
        return false;
    }

    private void showQuotaGate(QuotaGateDecision decision) {
        new AlertDialog.Builder(this)
                .setTitle(decision.title)
                .setMessage(decision.body)
                .setPositiveButton(decision.primary, (dialog, which) -> {
                    // A sync-required gate retries the account sync; every other kind sends the
                    // user to the Me page, where login and plans are.
                    if (decision.kind == QuotaGateDecision.Kind.SYNC_REQUIRED) {
                        syncAccount();
                    } else {
                        openTab(TAB_ME);
                    }
                })
                .setNegativeButton(decision.secondary, null)
                .show();
    }

    private void saveHistory(AnalysisResult result, String chat, String relation, String scene, String goal, String style) {
        // Worked example: a 100-character chat keeps its first 40 characters plus an ellipsis as
        // the preview, while the full text is stored too.
        String preview = chat.length() > 40 ? chat.substring(0, 40) + "…" : chat;
        historyStore.add(new HistoryRecord(System.currentTimeMillis(), relation, scene, goal, style, preview, chat,
                result.currentRead, HistoryRecord.join(safeList(result.possibleMeanings)), result.evidence, result.risk,
                HistoryRecord.join(safeList(result.replies)), HistoryRecord.join(result.inspirationReplies),
                HistoryRecord.joinOptions(result.replyOptions), result.tip));
    }

    /** Runs one generation off the main thread and hands its result to onResult on the main thread. */
    void startGeneration(AccountAuthSnapshot auth, String key, RemoteCall remote, OfflineCall offline, ResultHandler onResult) {
        // beginGeneration runs on the calling main thread before the worker starts, so generating
        // is already set when a second tap arrives.
        beginGeneration();
        background.execute(() -> runGeneration(auth, key, remote, offline, onResult));
    }

    private void beginGeneration() {
        // The old message is cleared and the page redrawn to show the progress label.
        generating = true;
        replyMessage = "";
        render();
    }

    /** The background half of a generation. */
    private void runGeneration(AccountAuthSnapshot auth, String key, RemoteCall remote, OfflineCall offline, ResultHandler onResult) {
        try {
            AnalysisResult result = generate(auth, key, remote, offline);
            // Read on this worker right after generate set it, before control moves to the main
            // thread.
            boolean offlineUsed = lastGenerationOffline;
            runOnUiThread(() -> {
                generating = false;
                replyMessage = offlineUsed ? "网络不可用，先用本机分析；联网后会同步这次次数。" : "";
                // The handler runs before render so the new result is drawn in the same pass.
                onResult.onResult(result);
                render();
            });
        } catch (RemoteAiException error) {
            // Server errors go to handleGenerationError, which syncs any quota they carry and may
            // send the user to login or the quota gate.
            runOnUiThread(() -> {
                generating = false;
                handleGenerationError(error);
            });
        } catch (Exception error) {
            // Any other failure only shows a message with the error text.
            runOnUiThread(() -> {
                generating = false;
                showReplyMessage("生成失败：" + messageOf(error));
            });
        }
    }

    /** The stored preference, with the replies the user copied learnt as voice examples. */
    ReplyPreference replyPreference() {
        // Only the voice examples change: the stored list is merged with recently copied replies,
        // and style, punctuation, length and avoided phrases pass through.
        ReplyPreference stored = preferenceStore.current();
        return ReplyPreference.create(stored.style, stored.punctuation, stored.length,
                ReplyStyleMemory.mergeVoiceExamples(stored.voiceExamples, styleMemoryStore.recent()), stored.avoidPhrases);
    }

    private void renderRewrite() {
        page.addView(title("改写我的话"));
        page.addView(input("把你想发的话写在这里", ui.draftRewrite, 3, value -> ui.draftRewrite = value));
        page.addView(text("发给谁", 14, COLOR_MUTED));
        page.addView(choices(RELATIONS, ui.rewriteRelation, ResponsiveLayoutPolicy.relationshipColumnsFor(screenWidthDp()), value -> {
            ui.rewriteRelation = value;
            ui.rewriteRelationManuallySelected = true;
        }));
        page.addView(text("改成", 14, COLOR_MUTED));
        page.addView(choices(REWRITE_TONES, ui.rewriteTone, ResponsiveLayoutPolicy.threeChoiceColumnsFor(screenWidthDp()), value -> ui.rewriteTone = value));
        page.addView(choiceButton(ui.showFineTune ? "收起微调" : "微调", false, v -> {
            ui.showFineTune = !ui.showFineTune;
            render();
        }));
        // Even while hidden, the fine-tune and goal choices still feed rewriteToneText.
        if (ui.showFineTune) {
            page.addView(choices(REWRITE_FINE_TUNES, ui.rewriteFineTune, ResponsiveLayoutPolicy.threeChoiceColumnsFor(screenWidthDp()), value -> ui.rewriteFineTune = value));
            page.addView(choices(REWRITE_GOALS, ui.rewriteGoal, ResponsiveLayoutPolicy.threeChoiceColumnsFor(screenWidthDp()), value -> ui.rewriteGoal = value));
        }
        page.addView(button(generating ? "正在改写…" : "帮我改写", v -> rewrite(false)));
        if (replyMessage.length() > 0) page.addView(text(replyMessage, 14, COLOR_WARNING));
        if (ui.lastRewriteResult != null) {
            renderResult(ui.lastRewriteResult, TAB_REWRITE);
            page.addView(choiceButton("换一批改法", false, v -> rewrite(true)));
        }
    }

    /** The tone sent with a rewrite: the chosen tone, with the fine-tune and goal when they are set. */
    private String rewriteToneText() {
        StringBuilder tone = new StringBuilder(ui.rewriteTone);
        if (!REWRITE_FINE_TUNES[0].equals(ui.rewriteFineTune)) tone.append("，").append(ui.rewriteFineTune);
        if (!REWRITE_GOALS[0].equals(ui.rewriteGoal)) tone.append("，").append(ui.rewriteGoal);
        return tone.toString();
    }

    /** Rewrites the draft, or with reroll asks for other lines than the rewrites shown. */
    void rewrite(boolean reroll) {
        // A reroll needs a previous rewrite to send its replies; both cases are ignored while a
        // generation runs.
        if (generating || reroll && ui.lastRewriteResult == null) return;
        String draft = ui.draftRewrite.trim();
        if (draft.isEmpty()) {
            showReplyMessage("先写下你想发的话。");
            return;
        }
        if (!passesQuotaGate()) return;
        // beginGeneration runs here, so the background task goes straight into runGeneration
        // without setting the flag again.
        beginGeneration();
        AccountAuthSnapshot auth = AccountAuthSnapshot.capture(quotaStore);
        String key = newIdempotencyKey("rw");
        // The relation, tone text, preference and a copy of the shown replies are all computed
        // here on the main thread before the task runs.
        background.execute(reroll
                ? new RerollRewriteTask(this, draft, ui.rewriteRelation, rewriteToneText(), replyPreference(),
                        new ArrayList<>(safeList(ui.lastRewriteResult.replies)), auth, key, RemoteAiClient.DEFAULT_ENDPOINT)
                : new RewriteTask(this, draft, ui.rewriteRelation, rewriteToneText(), replyPreference(),
                        auth, key, RemoteAiClient.DEFAULT_ENDPOINT));
    }

    final void runRewrite(String draft, String relation, String tone, ReplyPreference preference,
            AccountAuthSnapshot auth, String idempotencyKey, String endpoint) {
        // Runs on the calling thread, which must be a worker because generate makes network calls
        // and may sleep while polling; the result replaces lastRewriteResult.
        runGeneration(auth, idempotencyKey,
                (client, token) -> client.rewrite(endpoint, draft, relation, tone, preference, token, idempotencyKey),
                engine -> engine.rewrite(draft, relation, tone, preference),
                result -> ui.lastRewriteResult = result);
    }

    final void runRerollRewrite(String draft, String relation, String tone, ReplyPreference preference,
            List<String> previousReplies, AccountAuthSnapshot auth, String idempotencyKey, String endpoint) {
        // Only the remote call differs from runRewrite; the offline fallback runs the same plain
        // rewrite.
        runGeneration(auth, idempotencyKey,
                (client, token) -> client.rewriteVariant(endpoint, draft, relation, tone, preference, previousReplies, token, idempotencyKey),
                engine -> engine.rewrite(draft, relation, tone, preference),
                result -> ui.lastRewriteResult = result);
    }

    private void renderPreferences() {
        page.addView(title(PAGE_PREFERENCES));
        // Read fresh on each render, so the choices below show what the store holds now.
        ReplyPreference preference = preferenceStore.current();
        page.addView(text("现在：" + preference.summary(), 14, COLOR_MUTED));
        page.addView(text("风格", 14, COLOR_MUTED));
        // Each choice is written to the store at once through its setter, then choices redraws the
        // page.
        page.addView(choices(new String[]{ReplyPreferenceStore.STYLE_NATURAL, ReplyPreferenceStore.STYLE_SWEET,
                ReplyPreferenceStore.STYLE_HUMOR, ReplyPreferenceStore.STYLE_MATURE, ReplyPreferenceStore.STYLE_FLIRTY,
                ReplyPreferenceStore.STYLE_BOUNDARY}, preference.style, ResponsiveLayoutPolicy.threeChoiceColumnsFor(screenWidthDp()),
                preferenceStore::setStyle));
        page.addView(text("标点", 14, COLOR_MUTED));
        page.addView(choices(new String[]{ReplyPreferenceStore.PUNCT_NORMAL, ReplyPreferenceStore.PUNCT_LIGHT,
                ReplyPreferenceStore.PUNCT_SPACE}, preference.punctuation, 1, preferenceStore::setPunctuation));
        page.addView(text("长度", 14, COLOR_MUTED));
        page.addView(choices(new String[]{ReplyPreferenceStore.LENGTH_SHORT, ReplyPreferenceStore.LENGTH_NORMAL,
                ReplyPreferenceStore.LENGTH_LONG}, preference.length, ResponsiveLayoutPolicy.threeChoiceColumnsFor(screenWidthDp()),
                preferenceStore::setLength));
        // These inputs have empty listeners; their text is read only when the save button is
        // pressed, so any redraw before that discards unsaved edits.
        EditText voice = input("我平时说话的样子（每行一句，最多 3 句）", HistoryRecord.join(preference.voiceExamples), 3, value -> { });
        EditText avoid = input("不想出现的词（每行一个，最多 5 个）", HistoryRecord.join(preference.avoidPhrases), 2, value -> { });
        page.addView(voice);
        page.addView(avoid);
        page.addView(choiceButton("保存说话样子和避开的词", false, v -> {
            // lines trims each line and drops blank ones before the store receives them.
            preferenceStore.setVoiceExamples(lines(voice.getText().toString()));
            preferenceStore.setAvoidPhrases(lines(avoid.getText().toString()));
            toast("已保存");
            render();
        }));
        // The count reflects copied replies, which onReplyRowClick records.
        page.addView(text("已从你复制过的回复里学到 " + styleMemoryStore.size() + " 句说话习惯", 14, COLOR_MUTED));
        page.addView(choiceButton("清空学习记录", false, v -> {
            styleMemoryStore.clear();
            render();
        }));
        // Goes back to the tab recorded when the preference page was opened.
        page.addView(button("完成", v -> openTab(ui.replyPreferenceReturnTab)));
    }

    private static List<String> lines(String value) {
        List<String> items = new ArrayList<>();
        // Worked example: "a\r\n\n b " gives ["a", "b"], since trim also removes the carriage
        // return and blank lines are skipped.
        for (String line : value.split("\\n")) {
            if (line.trim().length() > 0) items.add(line.trim());
        }
        return items;
    }

    private void renderPractice() {
        page.addView(title("练一练"));
        // An empty category starts at the selected scenario's category, or at the first category
        // when none is selected.
        if (practiceCategory.isEmpty()) {
            practiceCategory = ui.selectedPracticeScenario != null
                    ? ui.selectedPracticeScenario.category : PracticeLibrary.categories().get(0);
        }
        // Changing the category keeps the selected scenario and its detail card.
        page.addView(choices(PracticeLibrary.categories().toArray(new String[0]), practiceCategory,
                ResponsiveLayoutPolicy.threeChoiceColumnsFor(screenWidthDp()), value -> practiceCategory = value));
        for (PracticeScenario scenario : PracticeLibrary.byCategory(practiceCategory)) {
            // Scenarios are matched by title, so the selected one is found after the list is
            // rebuilt.
            boolean selected = ui.selectedPracticeScenario != null && scenario.title.equals(ui.selectedPracticeScenario.title);
            page.addView(choiceButton(scenario.title + "｜" + scenario.subtitle, selected, v -> {
                // Choosing a scenario clears the previous critique.
                ui.selectedPracticeScenario = scenario;
                ui.lastPracticeResult = null;
                render();
            }));
        }
        PracticeScenario scenario = ui.selectedPracticeScenario;
        // Without a selected scenario the page ends after the list.
        if (scenario == null) return;
        LinearLayout detail = card();
        detail.addView(text(scenario.title, 16, COLOR_TEXT));
        detail.addView(text(scenario.judgment, 14, COLOR_TEXT));
        detail.addView(text("可以这样说", 14, COLOR_MUTED));
        for (String line : scenario.recommended) detail.addView(text("✓ " + line, 14, COLOR_TEXT));
        detail.addView(text("别这样说", 14, COLOR_MUTED));
        for (String line : scenario.avoid) detail.addView(text("✗ " + line, 14, COLOR_WARNING));
        detail.addView(text("下一步：" + scenario.nextStep, 14, COLOR_MUTED));
        page.addView(detail);
        page.addView(input("写下你会怎么回", ui.draftPractice, 2, value -> ui.draftPractice = value));
        page.addView(button(generating ? "正在点评…" : "练这一句", v -> practice()));
        if (replyMessage.length() > 0) page.addView(text(replyMessage, 14, COLOR_WARNING));
        if (ui.lastPracticeResult != null) renderResult(ui.lastPracticeResult, TAB_PRACTICE);
    }

    /** Analyses the user's draft with the scenario's relation, scene, goal and style. */
    void practice() {
        PracticeScenario scenario = ui.selectedPracticeScenario;
        String draft = ui.draftPractice.trim();
        // Taps while generating or without a scenario are ignored without a message.
        if (generating || scenario == null) return;
        if (draft.isEmpty()) {
            showReplyMessage("先写下你会怎么回。");
            return;
        }
        if (!passesQuotaGate()) return;
        ReplyPreference preference = replyPreference();
        AccountAuthSnapshot auth = AccountAuthSnapshot.capture(quotaStore);
        String key = newIdempotencyKey("pr");
        // The draft is analysed with the scenario's own relation, style, goal and scene; unlike
        // analyzeChat, the result is not saved to history.
        startGeneration(auth, key,
                (client, token) -> client.analyze("", draft, scenario.relation, scenario.style, scenario.goal, scenario.scene, preference, token, key),
                engine -> engine.analyze(draft, scenario.relation, scenario.goal, scenario.style, scenario.scene, preference),
                result -> ui.lastPracticeResult = result);
    }

    private void renderReview() {
        page.addView(title("复盘"));
        page.addView(choices(REVIEW_FILTERS, ui.reviewFilter, ResponsiveLayoutPolicy.relationshipColumnsFor(screenWidthDp()),
                value -> ui.reviewFilter = value));
        // The whole history is filtered each time the page is drawn.
        List<HistoryRecord> records = reviewRecords(historyStore.all(), ui.reviewFilter);
        if (records.isEmpty()) page.addView(text("还没有分析记录。", 14, COLOR_MUTED));
        for (HistoryRecord record : records) {
            LinearLayout item = card();
            item.addView(text(historyStore.formatTime(record.createdAt) + "  " + record.summary(), 13, COLOR_MUTED));
            item.addView(text(record.chatPreview, 15, COLOR_TEXT));
            item.addView(text("回复：" + record.firstReply(), 14, COLOR_MUTED));
            item.addView(choiceButton("打开这次分析", false, v -> reopen(record)));
            page.addView(item);
        }
        // The clear button shows only when the current filter leaves records, yet it clears the
        // whole store.
        if (!records.isEmpty()) page.addView(choiceButton("清空复盘", false, v -> {
            historyStore.clear();
            render();
        }));
    }

    static List<HistoryRecord> reviewRecords(List<HistoryRecord> all, String filter) {
        List<HistoryRecord> shown = new ArrayList<>();
        for (HistoryRecord record : all) {
            // Records keep the store's order; REVIEW_ALL keeps all of them and any other filter
            // keeps only equal relations.
            if (REVIEW_ALL.equals(filter) || filter.equals(record.relation)) shown.add(record);
        }
        return shown;
    }

    private void reopen(HistoryRecord record) {
        // The record's full chat, choices and result are copied back into the reply draft.
        ui.lastResult = record.toAnalysisResult();
        ui.draftChat = record.chatFullText;
        ui.relation = record.relation;
        ui.scene = record.scene;
        ui.goal = record.goal;
        ui.style = record.style;
        ui.replyResultVisible = true;
        ui.expandedReplyAdviceIndex = -1;
        // openTab pushes the review tab, so back returns to it.
        openTab(TAB_REPLY);
    }

    private void renderFavorites() {
        page.addView(title("收藏的回复"));
        List<FavoriteReply> favorites = favoriteStore.all();
        if (favorites.isEmpty()) page.addView(text("还没有收藏。", 14, COLOR_MUTED));
        for (FavoriteReply favorite : favorites) {
            LinearLayout item = card();
            item.addView(text(favorite.text, 15, COLOR_TEXT));
            item.addView(text(favorite.source + " · " + favoriteStore.formatTime(favorite.createdAt), 12, COLOR_MUTED));
            // Unlike the reply row, copying here does not feed the style memory.
            item.addView(choiceButton("复制", false, v -> copyText("reply", favorite.text, "已复制")));
            item.addView(choiceButton("删除", false, v -> {
                // Favourites are removed by their creation time.
                favoriteStore.remove(favorite.createdAt);
                render();
            }));
            page.addView(item);
        }
        if (!favorites.isEmpty()) page.addView(choiceButton("清空收藏", false, v -> {
            favoriteStore.clear();
            render();
        }));
    }

    private void handleGenerationError(RemoteAiException error) {
        // Any quota carried by the error is synced first, whatever the error kind.
        syncServerQuota(error.quota);
        // An exhausted quota shows the gate as if nothing were left, with any older message
        // cleared.
        if (error.isQuotaExhausted()) {
            replyMessage = "";
            render();
            showQuotaGate(QuotaGateDecision.from(0, subscription.active, !quotaStore.sessionToken().isEmpty()));
        } else if (error.isUnauthorized() && quotaStore.phoneVerified()) {
            // A phone login that the server rejects goes back to the login form, and the account
            // is synced again.
            requireFreshLogin(messageOf(error));
            syncAccount();
        } else if (error.isUnauthorized()) {
            // A guest without a valid session is only resynced, and is asked to try again later.
            showReplyMessage("登录已失效，正在重新同步账号，稍后再试。");
            syncAccount();
        } else {
            // Every other server error shows its own message.
            showReplyMessage(messageOf(error));
        }
    }

    /**
     * Asks the server; when it can't be reached, the request is recovered by its key, and when that
     * fails too, the offline engine answers and the use is journalled for the server.
     */
    private AnalysisResult generate(AccountAuthSnapshot auth, String key, RemoteCall remote, OfflineCall offline) throws Exception {
        // Reset on every call, so a previous offline run does not mark this one.
        lastGenerationOffline = false;
        RemoteAiClient client = new RemoteAiClient();
        AnalysisResult result;
        try {
            // The snapshot's token is used, not the current one, so a login during the request
            // does not change who is charged.
            result = remote.call(client, auth.sessionToken);
        } catch (IOException interrupted) {
            // An IOException means the request may have reached the server, so the same key is
            // used to ask for its outcome.
            try {
                result = recoverGeneration(client, auth, key);
            } catch (IOException unreachable) {
                // Only when recovery also fails with an IOException does the on-device engine
                // answer.
                return generateOffline(auth, key, offline);
            }
        }
        // Results from the server, direct or recovered, are recorded here; the offline path
        // returned earlier and was journalled instead.
        recordServerUse(auth, key, result.quota);
        return result;
    }

    private AnalysisResult recoverGeneration(RemoteAiClient client, AccountAuthSnapshot auth, String key) throws Exception {
        // COMPLETED returns the stored result, ACTIVE sleeps and asks again, EXPIRED throws with
        // the server's quota, and any other status ends the recovery.
        for (int poll = 0; poll < MAX_RECOVERY_POLLS; poll++) {
            GenerationRecoveryResult recovered = client.recover("", auth.deviceId, auth.sessionToken, key);
            switch (recovered.status) {
                case COMPLETED:
                    return recovered.result;
                case ACTIVE:
                    // Sleeping blocks the worker; an interrupt throws InterruptedException, which
                    // runGeneration reports as a generic failure.
                    Thread.sleep(recovered.retryAfterMs);
                    break;
                case EXPIRED:
                    // Carries the quota so handleGenerationError can sync it.
                    throw new RemoteAiException(410, recovered.code, "这次生成的结果已过期，请重新生成。", recovered.quota);
                default:
                    throw new RemoteAiException(404, recovered.code, "这次生成没有完成，请再试一次。", null);
            }
        }
        // Reached after 20 ACTIVE answers; status 202 tells the user the run may still finish.
        throw new RemoteAiException(202, "GENERATION_ACTIVE", "还在生成中，请稍后再试。", null);
    }

    private AnalysisResult generateOffline(AccountAuthSnapshot auth, String key, OfflineCall offline) throws RemoteAiException {
        // The use is charged locally under the key, on the phone-verified or the guest allowance,
        // so it can be charged on the server later.
        boolean charged = auth.phoneVerified
                ? quotaStore.consumeOfflineFallback(auth.accountId, auth.deviceId, key)
                : quotaStore.consumeGuestOfflineFallback(auth.accountId, auth.deviceId, key);
        // A refused charge is raised as the same exception type as a server answer, with code
        // QUOTA_EXHAUSTED.
        if (!charged) throw new RemoteAiException(402, "QUOTA_EXHAUSTED", "今天的次数已经用完", null);
        // Set only after the charge succeeds, so the offline notice appears only for a counted
        // run.
        lastGenerationOffline = true;
        // A new engine is built for each offline run.
        return offline.call(new AnalysisEngine());
    }

    private void recordServerUse(AccountAuthSnapshot auth, String key, AccountQuota quota) {
        // Verified users take the server's quota as it is; guests record the successful use by key
        // before syncing.
        if (auth.phoneVerified) {
            quotaStore.syncQuota(quota, auth.accountId, auth.deviceId);
        } else {
            quotaStore.recordAndSyncGuestSuccessfulUsage(key, quota, auth.accountId, auth.deviceId);
        }
    }

    /** A key of letters, digits and '-' that fits the journal's 12 to 80 characters. */
    static String newIdempotencyKey(String prefix) {
        // The UUID's four hyphens are removed and one is added after the prefix, so every key has
        // exactly one hyphen.
        return prefix + "-" + UUID.randomUUID().toString().replace("-", "");
    }

    static <T> List<T> safeList(List<T> list) {
        // Returns the given list itself when it is not null, which is why callers that keep it
        // wrap it in new ArrayList.
        return list == null ? new ArrayList<>() : list;
    }

    private void renderMe() {
        page.addView(title(TAB_ME));
        LinearLayout account = card();
        // The avatar shows the nickname's first character, or a default label when there is no
        // nickname.
        TextView avatar = text(nickname.isEmpty() ? "我" : nickname.substring(0, 1), 20, Color.WHITE);
        avatar.setGravity(Gravity.CENTER);
        GradientDrawable round = new GradientDrawable();
        round.setShape(GradientDrawable.OVAL);
        // An avatarStyle that is not in AVATAR_STYLES falls back to the first colour.
        round.setColor(AVATAR_COLORS[Math.max(0, java.util.Arrays.asList(AVATAR_STYLES).indexOf(avatarStyle))]);
        avatar.setBackground(round);
        account.addView(avatar, new LinearLayout.LayoutParams(dp(48), dp(48)));
        if (!nickname.isEmpty()) account.addView(text(nickname, 18, COLOR_TEXT));
        account.addView(text(quotaStore.phoneVerified() ? "手机号：" + quotaStore.phoneMasked() : "游客（未登录手机号）", 16, COLOR_TEXT));
        // currentQuota picks the synced or the guest figures in the same way as syncServerQuota.
        AccountQuota quota = currentQuota();
        account.addView(text("今日剩余 " + quota.totalRemaining + " 次（免费 " + quota.dailyRemaining
                + " 次，加量 " + quota.bonusCredits + " 次）", 16, COLOR_TEXT));
        account.addView(text(subscription.active
                ? "会员：" + subscription.planName + "，每天 " + subscription.dailyAnalyses + " 次，" + subscription.expiresAtText + " 到期"
                : "会员：" + subscription.planName, 14, COLOR_MUTED));
        if (syncing) account.addView(text("正在同步账号…", 14, COLOR_MUTED));
        if (syncMessage.length() > 0) account.addView(text(syncMessage, 14, COLOR_WARNING));
        page.addView(account);
        if (meMessage.length() > 0) page.addView(text(meMessage, 14, COLOR_WARNING));
        // The Me page draws, in order, login, profile, invite, feedback and plans, then the
        // preference button and help.
        renderLogin();
        renderProfile();
        renderInvite();
        renderFeedback();
        renderPlans();
        page.addView(choiceButton(PAGE_PREFERENCES + "：" + preferenceStore.current().summary(), false, v -> {
            // The Me tab is recorded as the place the preference page's done button returns to.
            ui.replyPreferenceReturnTab = ui.activeTab;
            openTab(PAGE_PREFERENCES);
        }));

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

    private void renderLogin() {
        LinearLayout login = card();
        // A verified phone outside a phone change shows change and logout; otherwise the code
        // login form is shown.
        if (quotaStore.phoneVerified() && !ui.changingPhoneLogin) {
            login.addView(choiceButton("更换手机号", false, v -> {
                ui.changingPhoneLogin = true;
                ui.phoneCodeSent = false;
                ui.draftLoginCode = "";
                render();
            }));
            login.addView(choiceButton("退出登录", false, v -> logout()));
        } else {
            // The form's inputs write straight into ui so drafts survive redraws.
            login.addView(text(ui.changingPhoneLogin ? "换一个手机号登录" : "手机号登录，换手机也不丢记录", 16, COLOR_TEXT));
            login.addView(input("手机号", ui.draftLoginPhone, 1, value -> ui.draftLoginPhone = value));
            login.addView(input("验证码", ui.draftLoginCode, 1, value -> ui.draftLoginCode = value));
            // Worked example: 1 500 ms left gives (1 500 + 999) / 1 000 = 2 seconds, rounding up;
            // a passed deadline gives zero or less and shows the normal label. The label only
            // updates when the page is redrawn.
            long waitSeconds = (ui.phoneCodeCooldownUntil - System.currentTimeMillis() + 999) / 1000;
            login.addView(choiceButton(waitSeconds > 0 ? "重新获取（" + waitSeconds + " 秒）" : "获取验证码", false, v -> requestPhoneCode()));
            login.addView(button("登录", v -> verifyPhoneLogin()));
            if (ui.changingPhoneLogin) login.addView(choiceButton("先不换了", false, v -> {
                ui.changingPhoneLogin = false;
                render();
            }));
        }
        if (ui.loginMessage.length() > 0) login.addView(text(ui.loginMessage, 14, COLOR_WARNING));
        page.addView(login);
    }

    void requestPhoneCode() {
        String phone = ui.draftLoginPhone.trim();
        // Taps during the cooldown are ignored without a message.
        if (System.currentTimeMillis() < ui.phoneCodeCooldownUntil) return;
        // Accepts exactly 11 digits starting with 1.
        if (!phone.matches("1\\d{10}")) {
            showLoginMessage("请输入 11 位手机号。");
            return;
        }
        // The cooldown starts before the request, so taps while it is in flight are ignored too.
        ui.phoneCodeCooldownUntil = System.currentTimeMillis() + PHONE_CODE_COOLDOWN_MS;
        String deviceId = quotaStore.deviceId();
        String token = quotaStore.sessionToken();
        background.execute(() -> {
            try {
                PhoneCodeResult result = new AccountClient(quotaStore.installProof()).requestPhoneCode(deviceId, token, phone);
                runOnUiThread(() -> {
                    ui.phoneCodeSent = result.ok;
                    // A refused request clears the cooldown so the user can ask again at once.
                    if (!result.ok) ui.phoneCodeCooldownUntil = 0;
                    // A debug code from the server is shown next to the message when one comes
                    // back.
                    showLoginMessage(result.ok && result.debugCode.length() > 0
                            ? result.message + "（测试验证码 " + result.debugCode + "）" : result.message);
                });
            } catch (Exception error) {
                runOnUiThread(() -> {
                    // A failed send clears the cooldown as well.
                    ui.phoneCodeCooldownUntil = 0;
                    showLoginMessage("验证码没发出去：" + messageOf(error));
                });
            }
        });
    }

    private void showLoginMessage(String message) {
        ui.loginMessage = message;
        render();
    }

    /** Captures who asks and what they hold, then verifies the code off the main thread. */
    void verifyPhoneLogin() {
        String phone = ui.draftLoginPhone.trim();
        String code = ui.draftLoginCode.trim();
        // The same phone format as requestPhoneCode, plus a non-empty code.
        if (!phone.matches("1\\d{10}") || code.isEmpty()) {
            showLoginMessage("请填写手机号和收到的验证码。");
            return;
        }
        String deviceId = quotaStore.deviceId();
        String accountId = quotaStore.accountId();
        // Shows the progress message, which also redraws.
        showLoginMessage("正在登录…");
        // Everything the login may move is captured now: the pending usage for this account and
        // for the account-less device, the pending purchase and order, a fresh attempt number, the
        // current tab and the old masked phone.
        background.execute(new PhoneLoginTask(this, phone, code, deviceId, accountId,
                quotaStore.sessionToken(), quotaStore.pendingServerUsageEntries(accountId, deviceId),
                quotaStore.pendingServerUsageEntries("", deviceId), quotaStore.installProof(),
                pendingPurchaseStore.loadFor(accountId, deviceId), pendingPaymentStore.loadFor(accountId, deviceId),
                ++loginAttempt, ui.activeTab, quotaStore.phoneMasked()));
    }

    /** Off the main thread: verifies, then moves what the old owner held on this device to the account logged in. */
    final void verifyPhoneLoginInBackground(String phone, String code, String deviceId,
            String oldAccountId, String sessionToken, List<PendingServerUsageJournal.Entry> accountEntries,
            List<PendingServerUsageJournal.Entry> deviceEntries, String installProof, PendingPurchaseIntent purchase,
            PendingOfficialPaymentOrder order, long attempt, String returnTab, String oldPhoneMasked) {
        PhoneLoginResult result;
        try {
            // Any exception becomes a failed result carrying its message, so the rest of the
            // method always has a result.
            result = new AccountClient(installProof).verifyPhoneCode(deviceId, sessionToken, phone, code);
        } catch (Exception error) {
            result = new PhoneLoginResult(false, "登录失败：" + messageOf(error), null);
        }
        // Each move is guarded on its own, so one failing step does not stop the others; the
        // errors travel to the main thread to be listed in the notice.
        RuntimeException historyError = null;
        RuntimeException favoriteError = null;
        RuntimeException usageError = null;
        RuntimeException paymentError = null;
        boolean historyMoved = false;
        boolean favoritesMoved = false;
        PendingUsageReconciliation reconciliation = new PendingUsageReconciliation(new ArrayList<>());
        PendingPurchaseIntent resumable = purchase;
        // On failure the old id is kept, so nothing below moves anything.
        String newAccountId = result.ok ? result.account.accountId : oldAccountId;
        // A successful login into the same account is not an owner change.
        boolean ownerChanged = result.ok && !newAccountId.equals(oldAccountId);
        if (result.ok) {
            // Applied on this worker, so identity, quota and subscription change before the main
            // thread sees the outcome.
            applyAccount(result.account);
            if (ownerChanged) {
                try {
                    historyMoved = moveOwner(oldAccountId, newAccountId, deviceId, false);
                } catch (RuntimeException error) {
                    historyError = error;
                }
                try {
                    favoritesMoved = moveOwner(oldAccountId, newAccountId, deviceId, true);
                } catch (RuntimeException error) {
                    favoriteError = error;
                }
                // On an owner change the previous owner's sensitive preferences and learned style
                // are cleared.
                preferenceStore.clearSensitiveForOwnerSwitch();
                styleMemoryStore.clearForOwnerSwitch();
                try {
                    // The account's entries include the device's account-less ones; a key stands once in the journal.
                    List<PendingServerUsageJournal.Entry> moving = new ArrayList<>(accountEntries);
                    java.util.Set<String> keys = new java.util.HashSet<>();
                    for (PendingServerUsageJournal.Entry entry : accountEntries) keys.add(entry.idempotencyKey);
                    // Worked example: account entries with keys a and b and device entries with
                    // keys b and c give a, b and c to move, each key once.
                    for (PendingServerUsageJournal.Entry entry : deviceEntries) {
                        if (keys.add(entry.idempotencyKey)) moving.add(entry);
                    }
                    reconciliation = new PendingUsageReconciliation(
                            quotaStore.reassignPendingServerUsage(moving, newAccountId, deviceId));
                } catch (RuntimeException error) {
                    usageError = error;
                }
                try {
                    // The purchase is reassigned to the new owner and the returned intent is the
                    // one to resume; with no purchase there is nothing to resume.
                    resumable = purchase == null ? null : pendingPurchaseStore.reassignExactOwner(purchase, newAccountId, deviceId);
                    if (order != null) pendingPaymentStore.reassignExactOwner(order, newAccountId, deviceId);
                } catch (RuntimeException error) {
                    paymentError = error;
                }
            } else {
                // The same account keeps its own journal, which is replayed unchanged.
                reconciliation = new PendingUsageReconciliation(quotaStore.pendingServerUsageEntries(newAccountId, deviceId));
            }
        }
        // A switch from one phone to another names both masked numbers; otherwise the server's
        // message is shown.
        String message = result.ok && ownerChanged && !oldPhoneMasked.isEmpty()
                ? "已从 " + oldPhoneMasked + " 换到 " + result.account.phoneMasked : result.message;
        // All outcomes are handed to the main thread in one task.
        runOnUiThread(new PhoneLoginResultTask(this, attempt, message, result, historyError, historyMoved,
                favoriteError, usageError, favoritesMoved, paymentError, reconciliation, oldAccountId, deviceId, returnTab,
                resumable, ownerChanged));
    }

    /** Back on the main thread: shows the outcome, replays the usage that moved, and resumes a purchase. */
    final void showPhoneLoginResult(long attempt, String message, PhoneLoginResult result,
            RuntimeException historyError, boolean historyMoved, RuntimeException favoriteError, RuntimeException usageError,
            boolean favoritesMoved, RuntimeException paymentError, PendingUsageReconciliation reconciliation,
            String oldAccountId, String deviceId, String returnTab, PendingPurchaseIntent resumable, boolean ownerChanged) {
        // Worked example: with attempts 3 and 4 in flight, the answer for 3 arriving after 4
        // started is dropped.
        if (attempt != loginAttempt) return;
        if (!result.ok) {
            showLoginMessage(message);
            return;
        }
        // The notice starts with the login message and appends what moved and what failed.
        StringBuilder notice = new StringBuilder(message);
        if (historyMoved || favoritesMoved) notice.append("，本机的复盘和收藏已带到这个账号");
        // Each failed move adds its own clause with its error text.
        for (RuntimeException error : new RuntimeException[]{historyError, favoriteError, usageError, paymentError}) {
            if (error != null) notice.append("；有记录没能转过来：").append(messageOf(error));
        }
        ui.changingPhoneLogin = false;
        ui.phoneCodeSent = false;
        ui.draftLoginCode = "";
        ui.loginMessage = notice.toString();
        // Read after applyAccount, so the replay uses the new session token.
        String token = quotaStore.sessionToken();
        background.execute(() -> {
            try {
                // Charges the moved entries on the server and syncs the last quota it returns.
                AccountQuota quota = reconciliation.replay(new AccountClient(quotaStore.installProof()), quotaStore, deviceId, token);
                runOnUiThread(() -> {
                    syncServerQuota(quota);
                    render();
                });
            } catch (Exception error) {
                // What was not replayed stays in the journal for the next sync.
            }
        });
        // Owner switches and plain logins send different events, tagged with the tab the login
        // started from.
        trackEvent(ownerChanged ? "login_owner_switch" : "login", returnTab, null);
        // A purchase saved before login resumes only while canResume still accepts it, on the tab
        // it started from or on Me.
        if (resumable != null && resumable.canResume(System.currentTimeMillis())) {
            ui.activeTab = resumable.returnTab.isEmpty() ? TAB_ME : resumable.returnTab;
            checkout(resumable);
        }
        render();
    }

    /** Back to a guest on a fresh anonymous identity; the logged-in account's records stay with it. */
    void logout() {
        // The local identity is reset first, so the stores below rebind to the new device id with
        // no account.
        quotaStore.resetAnonymousIdentity();
        // History and favourites now show only the guest's records; the account's own records stay
        // filed under it.
        historyStore.bindOwner("", quotaStore.deviceId());
        favoriteStore.bindOwner("", quotaStore.deviceId());
        subscription = AccountSubscription.inactive();
        nickname = "";
        avatarStyle = "brand";
        ui.changingPhoneLogin = false;
        ui.loginMessage = "已退出登录";
        // syncAccount then fetches or registers with whatever identity quotaStore now holds.
        syncAccount();
        render();
    }

    /** An answer that asks for a fresh login sends the user back to it. */
    void requireFreshLogin(String message) {
        // The phone session is dropped before the Me page opens, so the login form shows there.
        quotaStore.invalidatePhoneSession();
        ui.loginMessage = "登录已失效，请重新登录：" + message;
        openTab(TAB_ME);
    }

    private void renderPlans() {
        // Plans load on the first draw of this card; loadingPlans stops a second load while one is
        // running.
        if (plans == null && !loadingPlans) loadPlans();
        LinearLayout card = card();
        card.addView(text("会员与加量包", 16, COLOR_TEXT));
        if (plansMessage.length() > 0) card.addView(text(plansMessage, 14, COLOR_WARNING));
        // Until plans arrive the card shows no plan rows.
        for (BillingPlan plan : plans == null ? new ArrayList<BillingPlan>() : plans) {
            card.addView(text(plan.name + "  " + plan.amountLabel() + "  " + plan.dailyPriceLabel(), 15, COLOR_TEXT));
            card.addView(text(planDescription(plan), 13, COLOR_MUTED));
            card.addView(choiceButton("开通" + plan.name, false, v -> showPurchaseConfirm(plan)));
        }
        if (activeOrder != null) {
            card.addView(text("订单：" + activeOrder.planName + " " + activeOrder.amountLabel + "，" + orderStatusLabel(activeOrder), 14, COLOR_TEXT));
            // Only a pending order offers manual checking and closing.
            if (activeOrder.isPending()) {
                card.addView(choiceButton("查询支付结果", false, v -> pollOrder(activeOrder.id)));
                card.addView(choiceButton("关闭订单", false, v -> closeOrder(activeOrder.id)));
            }
        }
        if (paymentMessage.length() > 0) card.addView(text(paymentMessage, 14, COLOR_WARNING));
        page.addView(card);
    }

    private static String planDescription(BillingPlan plan) {
        // Worked example: a subscription shows its daily count and days, while a credit pack shows
        // its bonus credits and its validity period in days.
        return plan.isSubscription() ? "每天 " + plan.dailyAnalyses + " 次，" + plan.days + " 天"
                : "加量 " + plan.bonusCredits + " 次，" + plan.days + " 天内有效";
    }

    private static String orderStatusLabel(BillingOrder order) {
        // Paid and pending come first; a terminal failure reads as closed, and any other status is
        // shown raw.
        if (order.isPaid()) return "已支付";
        if (order.isPending()) return "待支付";
        return order.isTerminalFailure() ? "已关闭" : order.status;
    }

    private void loadPlans() {
        // Set before the worker starts, so renders in between do not start another load.
        loadingPlans = true;
        background.execute(() -> {
            try {
                List<BillingPlan> loaded = new AccountClient(quotaStore.installProof()).plans();
                runOnUiThread(() -> {
                    // The loaded list replaces null and the page is redrawn with the plans.
                    plans = loaded;
                    plansMessage = "";
                    render();
                });
            } catch (Exception error) {
                runOnUiThread(() -> {
                    // Clearing the flag lets the next render retry the load; the failure message
                    // appears on that render.
                    loadingPlans = false;
                    plansMessage = "套餐没加载出来：" + messageOf(error);
                });
            }
        });
    }

    void showPurchaseConfirm(BillingPlan plan) {
        // A plain Dialog so the body can hold one button per payment channel.
        Dialog dialog = new Dialog(this);
        dialog.setTitle("确认开通");
        LinearLayout body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dp(20), dp(16), dp(20), dp(16));
        body.addView(text(plan.name + "  " + plan.amountLabel(), 18, COLOR_TEXT));
        String description = planDescription(plan);
        body.addView(text(description, 14, COLOR_MUTED));
        // A channel's button appears only when its build flag enables it.
        if (BuildConfig.ENABLE_WECHAT_PAY) body.addView(channelButton("微信支付", PaymentChannel.WECHAT_APP, dialog, plan, description));
        if (BuildConfig.ENABLE_ALIPAY_PAY) body.addView(channelButton("支付宝", PaymentChannel.ALIPAY_APP, dialog, plan, description));
        // Dismissing starts nothing.
        body.addView(choiceButton("再想想", false, v -> dialog.dismiss()));
        dialog.setContentView(body);
        dialog.show();
    }

    private Button channelButton(String label, PaymentChannel channel, Dialog dialog, BillingPlan plan, String description) {
        // The listener carries the plan's key, name, price, description and kind; the channel
        // travels separately in the button's tag.
        Button button = button(label, new PurchaseChannelClickListener(this, dialog, plan.key, plan.name,
                plan.amountLabel(), description, plan.isSubscription()));
        // onPurchaseChannelClick reads the channel back with view.getTag.
        button.setTag(channel.wireValue());
        return button;
    }

    /** The channel comes from the tapped button; logged out, the purchase waits for the login. */
    final void onPurchaseChannelClick(Dialog dialog, String planKey, String planName,
            String price, String description, boolean subscription, View view) {
        // The dialog closes before any purchase step runs.
        dialog.dismiss();
        // Each tap builds a new intent with a fresh "pay" key, the current tab and the current
        // owner.
        PendingPurchaseIntent intent = new PendingPurchaseIntent(planKey, planName, price, description, subscription,
                ui.activeTab, String.valueOf(view.getTag()), newIdempotencyKey("pay"), System.currentTimeMillis(),
                quotaStore.accountId(), quotaStore.deviceId());
        // A guest's purchase is saved and waits; showPhoneLoginResult resumes it after a
        // successful login.
        if (!quotaStore.phoneVerified()) {
            pendingPurchaseStore.save(intent);
            ui.loginMessage = "登录后继续开通" + planName;
            openTab(TAB_ME);
            return;
        }
        // Verified users go straight to checkout.
        checkout(intent);
    }

    /** Creates the order, keeps it for recovery and hands its payload to the payment app. */
    void checkout(PendingPurchaseIntent intent) {
        // The message is drawn before the worker starts.
        paymentMessage = "正在创建订单…";
        render();
        // The owner is captured now, so the pending records below belong to whoever started the
        // checkout.
        String deviceId = quotaStore.deviceId();
        String accountId = quotaStore.accountId();
        String token = quotaStore.sessionToken();
        background.execute(() -> {
            try {
                // The intent's own key is sent, so retrying the same intent after a fresh login
                // reuses it.
                BillingResult result = new AccountClient(quotaStore.installProof())
                        .checkoutV3(deviceId, token, intent.planKey, intent.paymentChannel, intent.idempotencyKey);
                // On success the waiting purchase is cleared and the order is kept with its next
                // check due ORDER_POLL_MS later.
                if (result.ok && result.order != null) {
                    pendingPurchaseStore.clearFor(accountId, deviceId, intent.idempotencyKey);
                    long now = System.currentTimeMillis();
                    // Saved on the worker before the payment app opens, so an order survives even
                    // if the screen dies while paying.
                    pendingPaymentStore.save(new PendingOfficialPaymentOrder(result.order.id, intent.paymentChannel,
                            accountId, deviceId, now, now + ORDER_POLL_MS, false));
                }
                // Success and server refusals both go to onCheckout on the main thread.
                runOnUiThread(() -> onCheckout(result, intent));
            } catch (Exception error) {
                runOnUiThread(() -> showPaymentMessage("订单没创建成功：" + messageOf(error)));
            }
        });
    }

    private void onCheckout(BillingResult result, PendingPurchaseIntent intent) {
        // A failed checkout or a success without an order opens no payment app.
        if (!result.ok || result.order == null) {
            // A fresh-login answer saves the intent so the purchase resumes after logging in.
            if (result.requiresFreshLogin()) {
                pendingPurchaseStore.save(intent);
                requireFreshLogin(result.message);
            } else {
                showPaymentMessage(result.message);
            }
            return;
        }
        // The order becomes the active one before the payment app opens, so the poll started by
        // its result is accepted.
        activeOrder = result.order;
        activeOrderId = result.order.id;
        showPaymentMessage("订单已创建，正在打开支付…");
        // The payment app's answer comes back through onPaymentClientResult, which polls the
        // server.
        paymentLauncher.launch(this, PaymentLaunchRequest.fromClientPayload(result.order.id, intent.paymentChannel,
                result.order.effectiveClientPayload()), this::onPaymentClientResult);
    }

    /** Shows what the payment app said; only the server's order status counts as paid. */
    void onPaymentClientResult(PaymentClientResult result) {
        // The payment app's message is shown, then the server is polled.
        showPaymentMessage(result.message());
        pollOrder(result.merchantOrderId());
    }

    private void showPaymentMessage(String message) {
        paymentMessage = message;
        render();
    }

    /** Polls the order until it is paid or ends, a bounded number of times. */
    void pollOrder(String orderId) {
        // Empty ids are ignored, as is a second poll for the order already being polled; a
        // different id takes over the watch.
        if (orderId.isEmpty() || pollingOrder && orderId.equals(activeOrderId)) return;
        // Changing the active id makes onOrderStatus ignore answers still in flight for the
        // previous order.
        activeOrderId = orderId;
        pollingOrder = true;
        // Each new watch gets the full budget of polls.
        orderPolls = 0;
        queryOrder(orderId);
    }

    private void queryOrder(String orderId) {
        // The token is read for each query, so a sync between polls is picked up.
        String token = quotaStore.sessionToken();
        background.execute(() -> {
            try {
                BillingResult result = new AccountClient(quotaStore.installProof()).billingOrder(orderId, token);
                runOnUiThread(() -> onOrderStatus(orderId, result));
            } catch (Exception error) {
                runOnUiThread(() -> {
                    // A network error ends the watch; the check-result button can start it again.
                    pollingOrder = false;
                    showPaymentMessage("订单状态没查到：" + messageOf(error));
                });
            }
        });
    }

    private void onOrderStatus(String orderId, BillingResult result) {
        // Answers for an order that is no longer active are dropped.
        if (!orderId.equals(activeOrderId)) return;
        // A refusal ends the watch, and a fresh-login answer sends the user back to login.
        if (!result.ok || result.order == null) {
            pollingOrder = false;
            if (result.requiresFreshLogin()) requireFreshLogin(result.message);
            else showPaymentMessage(result.message);
            return;
        }
        // The latest server view of the order replaces the shown one.
        activeOrder = result.order;
        // A paid or terminally failed order ends the watch and drops its local recovery record.
        if (activeOrder.isPaid() || activeOrder.isTerminalFailure()) {
            pollingOrder = false;
            pendingPaymentStore.clear(orderId);
            if (activeOrder.isPaid()) {
                paymentMessage = "支付成功，" + activeOrder.planName + "已开通";
                // Paid orders resync the account so the new subscription or credits appear.
                syncAccount();
            }
        } else if (pollingOrder && ++orderPolls < MAX_ORDER_POLLS) {
            // The delayed query checks again that polling is on and the order is still active, so
            // closeOrder or a new pollOrder cancels it.
            mainHandler.postDelayed(() -> {
                if (pollingOrder && orderId.equals(activeOrderId)) queryOrder(orderId);
            }, ORDER_POLL_MS);
        } else {
            // Polling also stops when the budget runs out or polling was turned off; the order
            // stays shown as pending.
            pollingOrder = false;
        }
        // Each answer redraws, so the order line follows the latest status.
        render();
    }

    void closeOrder(String orderId) {
        // Polling stops before the close request, so a late status answer schedules no further
        // poll.
        pollingOrder = false;
        String token = quotaStore.sessionToken();
        background.execute(() -> {
            try {
                BillingResult result = new AccountClient(quotaStore.installProof()).closeBillingOrder(orderId, token);
                // The local recovery record is dropped only when the server confirms the close.
                if (result.ok) pendingPaymentStore.clear(orderId);
                runOnUiThread(() -> {
                    // A returned order replaces the shown one, so its status line updates.
                    if (result.ok && result.order != null) activeOrder = result.order;
                    showPaymentMessage(result.message);
                });
            } catch (Exception error) {
                runOnUiThread(() -> showPaymentMessage("订单没关上：" + messageOf(error)));
            }
        });
    }

    /** An order the server still has pending and this device does not know of is kept and checked too. */
    private void recoverServerPendingOrder() {
        // Read and cleared together, so each account answer's pending order is handled once.
        BillingOrder order = serverPendingOrder;
        serverPendingOrder = null;
        // Orders that are not pending, or are already being watched, need nothing here.
        if (order == null || !order.isPending() || order.id.equals(activeOrderId)) return;
        String accountId = quotaStore.accountId();
        String deviceId = quotaStore.deviceId();
        try {
            // A local record is added only when none exists for this order id, so an existing
            // record is not overwritten.
            if (pendingPaymentStore.loadByOrderId(order.id) == null) {
                long now = System.currentTimeMillis();
                // The provider is normalised through PaymentChannel, and the first check is due at
                // once.
                pendingPaymentStore.save(new PendingOfficialPaymentOrder(order.id,
                        PaymentChannel.fromWireValue(order.effectiveProvider()).wireValue(), accountId, deviceId, now, now, false));
            }
        } catch (RuntimeException unsaved) {
            // The order is still checked below; only its local recovery slot is missing.
        }
        // The message is set before pollOrder, whose first answer redraws the page.
        paymentMessage = "有一笔订单还没有结果，正在查询…";
        pollOrder(order.id);
    }

    private void renderProfile() {
        LinearLayout profile = card();
        profile.addView(text("资料", 16, COLOR_TEXT));
        // Seeded once, so redraws keep what the user typed.
        if (nicknameDraft == null) nicknameDraft = nickname;
        profile.addView(input("昵称", nicknameDraft, 1, value -> nicknameDraft = value));
        // Labels and styles share an index, so picking a label stores the style at the same
        // position.
        profile.addView(choices(AVATAR_LABELS, AVATAR_LABELS[Math.max(0, java.util.Arrays.asList(AVATAR_STYLES).indexOf(avatarStyle))],
                AVATAR_LABELS.length, value -> avatarStyle = AVATAR_STYLES[java.util.Arrays.asList(AVATAR_LABELS).indexOf(value)]));
        // The trimmed nickname draft and the chosen style are sent together.
        profile.addView(choiceButton("保存资料", false, v -> updateProfile(nicknameDraft.trim(), avatarStyle)));
        page.addView(profile);
    }

    void updateProfile(String newNickname, String style) {
        String deviceId = quotaStore.deviceId();
        String token = quotaStore.sessionToken();
        background.execute(() -> {
            try {
                // The token and device id were read on the main thread before the task.
                AccountState state = new AccountClient(quotaStore.installProof()).updateProfile(deviceId, token, newNickname, style);
                // saveAccount applies the answer on the worker and moves records if the account id
                // changed.
                saveAccount(state);
                runOnUiThread(() -> showMeMessage("资料已保存"));
            } catch (AccountApiException error) {
                runOnUiThread(() -> {
                    // A fresh-login error sends the user back to login; other server errors show
                    // their own message.
                    if (error.requiresFreshLogin()) requireFreshLogin(error.getMessage());
                    else showMeMessage(error.getMessage());
                });
            } catch (Exception error) {
                runOnUiThread(() -> showMeMessage("资料没保存：" + messageOf(error)));
            }
        });
    }

    private void showMeMessage(String message) {
        meMessage = message;
        render();
    }

    private void renderInvite() {
        LinearLayout invite = card();
        // The invite code comes from the stored identity, so it updates after a sync.
        String code = quotaStore.inviteCode();
        invite.addView(text("邀请好友，一起多用几次", 16, COLOR_TEXT));
        invite.addView(text("我的邀请码：" + code, 15, COLOR_TEXT));
        // The copied link is the base URL with the code appended.
        invite.addView(choiceButton("复制邀请链接", false, v -> copyText("invite", BackendConfig.INVITE_BASE_URL + code, "邀请链接已复制")));
        // The friend's code is kept only in this input, so a redraw before redeeming clears it.
        EditText friendCode = input("填好友的邀请码", "", 1, value -> { });
        invite.addView(friendCode);
        invite.addView(choiceButton("兑换", false, v -> redeemInvite(friendCode.getText().toString().trim())));
        page.addView(invite);
    }

    void redeemInvite(String code) {
        // An empty code is refused before any request.
        if (code.isEmpty()) {
            showMeMessage("先填好友的邀请码。");
            return;
        }
        String deviceId = quotaStore.deviceId();
        String token = quotaStore.sessionToken();
        background.execute(() -> {
            try {
                InviteRedeemResult result = new AccountClient(quotaStore.installProof()).redeem(deviceId, token, code);
                // On success the quota is synced on the worker before the message is shown.
                if (result.ok) syncServerQuota(result.quota);
                runOnUiThread(() -> {
                    // A fresh-login code wins over any other message.
                    if (AccountApiException.requiresFreshLoginCode(result.code)) {
                        requireFreshLogin(result.message);
                    } else {
                        // The success message adds the bonus credits from the returned quota.
                        showMeMessage(result.ok ? result.message + "，现在加量 " + result.quota.bonusCredits + " 次" : result.message);
                    }
                });
            } catch (Exception error) {
                runOnUiThread(() -> showMeMessage("兑换失败：" + messageOf(error)));
            }
        });
    }

    private void renderFeedback() {
        LinearLayout feedback = card();
        feedback.addView(text("意见反馈", 16, COLOR_TEXT));
        feedback.addView(input("哪里不好用，想要什么功能", ui.draftFeedback, 2, value -> ui.draftFeedback = value));
        feedback.addView(choiceButton("提交反馈", false, v -> submitFeedback()));
        page.addView(feedback);
    }

    void submitFeedback() {
        String message = ui.draftFeedback.trim();
        if (message.isEmpty()) {
            showMeMessage("先写下你的想法再提交。");
            return;
        }
        String deviceId = quotaStore.deviceId();
        String accountId = quotaStore.accountId();
        String phoneMasked = quotaStore.phoneMasked();
        // The screen is read now, so the feedback is tagged with the tab it was sent from.
        String screen = ui.activeTab;
        background.execute(() -> {
            try {
                FeedbackResult result = new AccountClient(quotaStore.installProof())
                        .submitFeedback(deviceId, accountId, phoneMasked, message, screen);
                // The reward needs both the server's grant and the local once-a-day check; the &&
                // skips the local check when the server grants nothing.
                boolean rewarded = result.rewardGranted && quotaStore.grantFeedbackRewardOnceToday();
                runOnUiThread(() -> {
                    // The draft is cleared only after a successful send, so a failed one keeps the
                    // text.
                    ui.draftFeedback = "";
                    showMeMessage(rewarded ? "感谢反馈，今天送你 1 次加量" : "感谢反馈，已收到");
                });
            } catch (Exception error) {
                runOnUiThread(() -> showMeMessage("反馈没发出去：" + messageOf(error)));
            }
        });
    }

    LinearLayout card() {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        // Padding and the top margin separate cards from each other and from the tab bar.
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

    TextView title(String value) {
        TextView view = text(value, 20, COLOR_TEXT);
        // Titles are 20sp bold with extra space above and below.
        view.setTypeface(Typeface.DEFAULT_BOLD);
        view.setPadding(0, dp(14), 0, dp(8));
        return view;
    }

    TextView text(String value, int sp, int color) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(color);
        // Every text view gets the same small vertical padding, which spaces stacked lines.
        view.setPadding(0, dp(4), 0, dp(4));
        return view;
    }

    EditText input(String hint, String value, int minLines, ValueListener listener) {
        EditText edit = new EditText(this);
        edit.setHint(hint);
        // The text is set before the watcher is added, so the initial value does not call the
        // listener.
        edit.setText(value);
        edit.setMinLines(minLines);
        edit.setGravity(Gravity.TOP | Gravity.START);
        edit.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            // Each change reports the whole text, so ui always holds the input's latest value.
            @Override public void afterTextChanged(Editable s) {
                listener.onValue(s.toString());
            }
        });
        return edit;
    }

    Button button(String label, View.OnClickListener listener) {
        // A primary button is simply a choice button drawn as selected.
        return choiceButton(label, true, listener);
    }

    /** A selected choice is filled with the accent colour; an unselected one is outlined. */
    Button choiceButton(String label, boolean selected, View.OnClickListener listener) {
        Button button = new Button(this);
        button.setText(label);
        button.setAllCaps(false);
        button.setSelected(selected);
        // Selected buttons use white text on the accent fill; others use accent text on white,
        // both with an accent outline.
        button.setTextColor(selected ? Color.WHITE : COLOR_ACCENT);
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(dp(8));
        background.setColor(selected ? COLOR_ACCENT : Color.WHITE);
        background.setStroke(dp(1), COLOR_ACCENT);
        button.setBackground(background);
        button.setOnClickListener(listener);
        return button;
    }

    /** A grid of choices; picking one stores it through the listener and redraws the page. */
    LinearLayout choices(String[] options, String selected, int columns, ValueListener listener) {
        LinearLayout grid = new LinearLayout(this);
        grid.setOrientation(LinearLayout.VERTICAL);
        LinearLayout row = null;
        for (int i = 0; i < options.length; i++) {
            // Worked example: 7 options in 3 columns give rows of 3, 3 and 1 buttons.
            if (i % columns == 0) {
                row = new LinearLayout(this);
                row.setOrientation(LinearLayout.HORIZONTAL);
                grid.addView(row);
            }
            String option = options[i];
            // The option matching selected is drawn filled; a tap stores the value through the
            // listener, then redraws.
            row.addView(choiceButton(option, option.equals(selected), v -> {
                listener.onValue(option);
                render();
            }), new LinearLayout.LayoutParams(0, dp(ResponsiveLayoutPolicy.MIN_TOUCH_DP), 1f));
        }
        // The last row is padded with empty weighted views, so with 7 options in 3 columns two
        // fillers keep the single button at one third width; a full last row gets none.
        for (int rest = options.length % columns; rest > 0 && rest < columns; rest++) {
            row.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1f));
        }
        return grid;
    }

    /** The usable pane from the window's size and the keyboard; no hinge is reported to this screen. */
    ResponsiveMetrics metrics() {
        // The decor view's size is used once it has been laid out; before that its width is 0, so
        // the display size is used.
        View root = getWindow().getDecorView();
        DisplayMetrics display = getResources().getDisplayMetrics();
        WindowInsets insets = root.getRootWindowInsets();
        // Keyboard visibility is read only on API level 30 (R) and above; older devices always
        // report it hidden.
        boolean imeVisible = insets != null && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R
                && insets.isVisible(WindowInsets.Type.ime());
        return ResponsiveMetrics.fromContentSize(root.getWidth() > 0 ? root.getWidth() : display.widthPixels,
                root.getHeight() > 0 ? root.getHeight() : display.heightPixels, display.density, imeVisible, null);
    }

    int screenWidthDp() {
        // Recomputes the metrics on every call.
        return metrics().widthDp;
    }

    /** A drag inside a scrollable input scrolls the input while it can, and the page after. */
    private void keepVerticalScrollInside(View view) {
        // Moves shorter than the touch slop are left to the default handling.
        int touchSlop = ViewConfiguration.get(this).getScaledTouchSlop();
        float[] downY = {0f};
        // Only the down position is kept between events.
        view.setOnTouchListener((touched, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                downY[0] = event.getY();
            } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                // The drag distance is positive when the finger moves up; with it, the slop and
                // whether the input can scroll down or up, the policy decides whether the parent
                // must stop intercepting.
                touched.getParent().requestDisallowInterceptTouchEvent(NestedVerticalScrollPolicy.keepGestureInChild(
                        downY[0] - event.getY(), touchSlop, touched.canScrollVertically(1), touched.canScrollVertically(-1)));
            }
            // Returning false leaves the input's own touch handling, such as cursor placement and
            // scrolling, in place.
            return false;
        });
    }

    int dp(int value) {
        // Worked example: at density 2.75, 14 dp becomes 38.5 pixels, which Math.round turns into
        // 39.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Receives the new value of an input or the chosen option of a grid.
     */
    interface ValueListener {
        void onValue(String value);
    }

    /**
     * May throw; generate treats an IOException as an interrupted request to recover by key.
     */
    interface RemoteCall {
        AnalysisResult call(RemoteAiClient client, String sessionToken) throws Exception;
    }

    /**
     * The offline path declares no checked exceptions.
     */
    interface OfflineCall {
        AnalysisResult call(AnalysisEngine engine);
    }

    /**
     * Called on the main thread, before the page is redrawn.
     */
    interface ResultHandler {
        void onResult(AnalysisResult result);
    }

    /** Journal entries to charge on the server by their own keys, each acknowledged once it is. */
    static final class PendingUsageReconciliation {
        final List<PendingServerUsageJournal.Entry> entries;

        PendingUsageReconciliation(List<PendingServerUsageJournal.Entry> entries) {
            // Stores the given list itself, without copying it.
            this.entries = entries;
        }

        /** Returns the quota of the last charge the server took, or null. */
        AccountQuota replay(AccountClient client, UsageQuotaStore store, String deviceId, String sessionToken) throws Exception {
            // Stays null when no entry is charged.
            AccountQuota quota = null;
            for (PendingServerUsageJournal.Entry entry : entries) {
                // Each entry is charged with its own units and its own key.
                ConsumeQuotaResult result = client.consume(deviceId, sessionToken, entry.units, entry.idempotencyKey);
                // A refused entry is skipped and not acknowledged.
                if (!result.ok) continue;
                // Acknowledged entries are done; an exception ends the loop, and earlier
                // acknowledgements stand.
                store.acknowledgeServerUsage(entry);
                quota = result.quota;
            }
            return quota;
        }
    }

    /** Who asked, taken when a request starts, so a later login or logout doesn't change whom it charges. */
    static final class AccountAuthSnapshot {
        /**
         * All four values are final, so one snapshot describes one request from start to end.
         */
        final String accountId;
        final String deviceId;
        final String sessionToken;
        final boolean phoneVerified;

        AccountAuthSnapshot(String accountId, String deviceId, String sessionToken, boolean phoneVerified) {
            this.accountId = accountId;
            this.deviceId = deviceId;
            this.sessionToken = sessionToken;
            this.phoneVerified = phoneVerified;
        }

        /**
         * The four values are read together from the store at the moment the request starts.
         */
        static AccountAuthSnapshot capture(UsageQuotaStore store) {
            return new AccountAuthSnapshot(store.accountId(), store.deviceId(), store.sessionToken(), store.phoneVerified());
        }
    }
}
