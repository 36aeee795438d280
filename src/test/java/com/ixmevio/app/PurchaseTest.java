/*
 * Tests the membership purchase flow: choosing a plan and a payment channel, creating and closing
 * an order, resuming after login a purchase started while logged out, reloading an unpaid order on
 * the next start, and a checkout the server refuses. buyMonthly and findIn drive the confirm
 * dialog; everything else goes through the activity and its order, payment and purchase stores.
 */
package com.ixmevio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest extends BackendTest {
    /** Chooses the monthly plan on 我的 and pays with the given channel in the confirm dialog. */
    static void buyMonthly(MainActivity activity, String channel) {
        Ui.click(activity, "我的");
        Ui.waitForText(activity, "开通月度会员");
        Ui.click(activity, "开通月度会员");
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        // The channel is found by its text in the dialog's own view tree, since the dialog is not
        // part of the activity's layout; idling the main looper then runs the work the click
        // posted.
        findIn(confirm.getWindow().getDecorView(), channel).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static View findIn(View view, String text) {
        // contentEquals compares against whatever CharSequence the TextView holds; the search is
        // depth-first and returns the first match, or null if there is none.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findIn(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void aConfirmedPlanCreatesAnOrderShowsTheLaunchResultAndCanBeClosed() {
        MainActivity activity = Ui.launchSynced();
        AccountLoginTest.login(activity, "13600136000");
        buyMonthly(activity, "微信支付");
        // No WeChat app is installed under Robolectric, so the launch fails, yet the order stays
        // pending and stored until it is closed.
        Ui.waitForText(activity, "未安装微信或当前微信版本不可用");
        Ui.waitForText(activity, "订单：月度会员 ¥29.00，待支付");
        String orderId = activity.activeOrder.id;
        assertNotNull(activity.pendingPaymentStore.loadByOrderId(orderId));

        Ui.click(activity, "关闭订单");
        Ui.waitForText(activity, "订单已关闭");
        assertEquals("closed", activity.activeOrder.status);
        assertNull(activity.pendingPaymentStore.loadByOrderId(orderId));
    }

    @Test
    public void aLoggedOutPurchaseWaitsForTheLoginAndThenResumes() {
        MainActivity activity = Ui.launchSynced();
        buyMonthly(activity, "微信支付");
        // Without a verified phone no order is created; the purchase is kept for this account and
        // device, then resumed and cleared once login succeeds.
        assertEquals("登录后继续开通月度会员", activity.ui.loginMessage);
        assertNotNull(activity.pendingPurchaseStore.loadFor(activity.quotaStore.accountId(), activity.quotaStore.deviceId()));
        assertNull(activity.activeOrder);

        AccountLoginTest.login(activity, "13500135000");
        Ui.waitFor(() -> activity.activeOrder != null);
        assertEquals("月度会员", activity.activeOrder.planName);
        assertNull(activity.pendingPurchaseStore.loadFor(activity.quotaStore.accountId(), activity.quotaStore.deviceId()));
    }

    @Test
    public void aPendingOrderIsCheckedAgainOnTheNextStart() {
        MainActivity activity = Ui.launchSynced();
        AccountLoginTest.login(activity, "13400134000");
        buyMonthly(activity, "支付宝");
        Ui.waitFor(() -> activity.activeOrder != null);
        String orderId = activity.activeOrder.id;
        // Waits until the payment launch has moved past the creation message before finishing, so
        // the order has been saved before the next start.
        Ui.waitFor(() -> activity.paymentMessage.length() > 0 && !activity.paymentMessage.startsWith("订单已创建"));
        activity.finish();

        MainActivity restarted = Ui.launchConsented();
        Ui.click(restarted, "我的");
        Ui.waitForText(restarted, "订单：月度会员 ¥29.00，待支付");
        assertEquals(orderId, restarted.activeOrder.id);
    }

    @Test
    public void aRefusedCheckoutShowsTheServersMessage() {
        MainActivity activity = Ui.launchSynced();
        AccountLoginTest.login(activity, "13300133000");
        Ui.click(activity, "我的");
        // An unknown plan id makes the server refuse the checkout; its message is shown and no
        // order is kept.
        activity.checkout(new PendingPurchaseIntent("no-such-plan", "不存在", "¥1", "", false, "我的", "wechat",
                MainActivity.newIdempotencyKey("pay"), System.currentTimeMillis(),
                activity.quotaStore.accountId(), activity.quotaStore.deviceId()));
        Ui.waitForText(activity, "没有这个套餐");
        assertNull(activity.activeOrder);
    }
}
