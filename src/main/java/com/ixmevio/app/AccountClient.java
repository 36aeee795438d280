/*
 * Wraps the account backend's JSON-over-HTTP API. Each public method builds a JSON body or query
 * string, sends it through the five-argument request, and turns the parsed reply into a result
 * object. Every request carries the install proof checked in the constructor, and adds a bearer
 * session token and an idempotency key only when those are non-blank. Register, fetch and profile
 * calls throw AccountApiException on failure; phone, invite, quota and billing calls return
 * failure results; plan-list, version, feedback and event calls throw IllegalStateException.
 */
package com.ixmevio.app;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

final class AccountClient {
    /**
     * Normalized proof, sent as the X-Install-Proof header on every request.
     */
    private final String installProof;

    AccountClient(String installProof) {
        // Trimming and lower-casing first means upper-case hex digits are accepted. The pattern
        // then needs one of two prefix letters, then "1:", then exactly 64 hex digits, or
        // construction fails.
        String normalized = installProof == null ? "" : installProof.trim().toLowerCase(Locale.US);
        if (!normalized.matches("[af]1:[0-9a-f]{64}")) {
            throw new IllegalArgumentException("Valid install proof is required");
        }
        this.installProof = normalized;
    }

    AccountState register(String deviceId, String sessionToken) throws Exception {
        JSONObject body = new JSONObject();
        body.put("deviceId", deviceId);
        // The reply body is itself the account, parsed only after requireSuccess confirms ok.
        JSONObject json = request("POST", "/account/register", body, sessionToken, "");
        requireSuccess(json, "账号同步失败");
        return AccountState.fromJson(json);
    }

    AccountState fetch(String deviceId, String sessionToken) throws Exception {
        // The device id goes into the query string through urlEncode, which escapes spaces only.
        JSONObject json = request("GET", "/account?deviceId=" + urlEncode(deviceId), null, sessionToken, "");
        requireSuccess(json, "账号读取失败");
        return AccountState.fromJson(json);
    }

    AccountState updateProfile(String deviceId, String sessionToken, String nickname, String avatarStyle) throws Exception {
        JSONObject body = new JSONObject();
        body.put("deviceId", deviceId);
        // A null nickname or avatar style is sent as an empty string rather than left out.
        body.put("nickname", nickname == null ? "" : nickname);
        body.put("avatarStyle", avatarStyle == null ? "" : avatarStyle);
        JSONObject json = request("POST", "/account/profile", body, sessionToken, "");
        requireSuccess(json, "资料同步失败");
        return AccountState.fromJson(json);
    }

    PhoneCodeResult requestPhoneCode(String deviceId, String sessionToken, String phone) throws Exception {
        JSONObject body = new JSONObject();
        body.put("deviceId", deviceId);
        body.put("phone", phone);
        JSONObject json = request("POST", "/auth/phone/send-code", body, sessionToken, "");
        // A failed send is reported in the result rather than thrown, with an empty masked phone,
        // zero expiry and an empty debug code.
        if (!json.optBoolean("ok", false)) {
            return new PhoneCodeResult(false,
                    json.optString("error", "验证码发送失败"),
                    "",
                    0,
                    "");
        }
        return new PhoneCodeResult(true,
                json.optString("message", "验证码已发送"),
                json.optString("maskedPhone", ""),
                json.optInt("expiresInSeconds", 0),
                json.optString("debugCode", ""));
    }

    PhoneLoginResult verifyPhoneCode(String deviceId, String sessionToken, String phone, String code) throws Exception {
        JSONObject body = new JSONObject();
        body.put("deviceId", deviceId);
        body.put("phone", phone);
        body.put("code", code);
        JSONObject json = request("POST", "/auth/phone/verify", body, sessionToken, "");
        if (!json.optBoolean("ok", false)) {
            return new PhoneLoginResult(false, json.optString("error", "登录失败"), null);
        }
        // On success the reply must contain an account object; otherwise getJSONObject throws
        // JSONException.
        return new PhoneLoginResult(true,
                json.optString("message", "登录成功"),
                AccountState.fromJson(json.getJSONObject("account")));
    }

    InviteRedeemResult redeem(String deviceId, String sessionToken, String code) throws Exception {
        // Manual entry: no claim ticket, and the source tag "manual".
        return redeem(deviceId, sessionToken, code, "", "manual");
    }

    InviteRedeemResult redeem(String deviceId, String sessionToken, String code, String claimTicket, String source) throws Exception {
        JSONObject body = new JSONObject();
        body.put("deviceId", deviceId);
        body.put("inviteCode", code);
        // Claim ticket and source are trimmed and sent only when non-blank, so blank values never
        // reach the body as keys.
        if (claimTicket != null && claimTicket.trim().length() > 0) {
            body.put("claimTicket", claimTicket.trim());
        }
        if (source != null && source.trim().length() > 0) {
            body.put("source", source.trim());
        }
        JSONObject json = request("POST", "/invite/redeem", body, sessionToken, "");
        if (!json.optBoolean("ok", false)) {
            // A refusal keeps the server's code and error text but carries no quota.
            return new InviteRedeemResult(false,
                    json.optString("code", ""),
                    json.optString("error", "兑换失败"),
                    null);
        }
        return new InviteRedeemResult(true,
                "",
                json.optString("message", "兑换成功"),
                AccountQuota.fromJson(json.getJSONObject("quota")));
    }

    ConsumeQuotaResult consume(String deviceId, String sessionToken) throws Exception {
        // Defaults to one unit and, through the next overload, no idempotency key.
        return consume(deviceId, sessionToken, 1);
    }

    ConsumeQuotaResult consume(String deviceId, String sessionToken, int units) throws Exception {
        return consume(deviceId, sessionToken, units, "");
    }

    ConsumeQuotaResult consume(String deviceId, String sessionToken, int units, String idempotencyKey) throws Exception {
        JSONObject body = new JSONObject();
        body.put("deviceId", deviceId);
        // Units are clamped to 1..8, so 0 or -3 becomes 1 and 12 becomes 8. The same clamp is the
        // fallback for requiredUnits below.
        body.put("units", Math.max(1, Math.min(8, units)));
        JSONObject json = request("POST", "/quota/consume", body, sessionToken, idempotencyKey);
        // Quota is parsed before the ok check, so a refused consume can still carry the server's
        // quota.
        AccountQuota quota = json.has("quota") ? AccountQuota.fromJson(json.getJSONObject("quota")) : null;
        if (!json.optBoolean("ok", false)) {
            return new ConsumeQuotaResult(false,
                    json.optString("code", ""),
                    json.optString("error", "quota exhausted"),
                    quota,
                    false,
                    json.optInt("requiredUnits", Math.max(1, Math.min(8, units))));
        }
        return new ConsumeQuotaResult(true, "", "", quota,
                json.optBoolean("replayed", json.optBoolean("replay", false)),
                json.optInt("requiredUnits", Math.max(1, Math.min(8, units))));
    }

    BillingResult checkoutV3(String deviceId, String sessionToken, String planId, String channel, String idempotencyKey) throws Exception {
        JSONObject body = new JSONObject();
        body.put("deviceId", deviceId);
        body.put("plan", planId);
        body.put("channel", channel);
        // The caller's idempotency key goes out as the X-Idempotency-Key header when non-blank.
        JSONObject json = request("POST", "/billing/checkout-v3", body, sessionToken, idempotencyKey);
        return billingResultFromJson(json, "订单创建失败");
    }

    BillingResult billingOrder(String orderId, String sessionToken) throws Exception {
        JSONObject json = request("GET", "/billing/orders/" + urlEncode(orderId), null, sessionToken, "");
        return billingResultFromJson(json, "订单状态读取失败");
    }

    BillingResult closeBillingOrder(String orderId, String sessionToken) throws Exception {
        // A POST with no body: doOutput is never set and nothing is written.
        JSONObject json = request("POST", "/billing/orders/" + urlEncode(orderId) + "/close", null, sessionToken, "");
        return billingResultFromJson(json, "订单关闭失败");
    }

    BillingResult mockPay(String orderId) throws Exception {
        JSONObject body = new JSONObject();
        body.put("orderId", orderId);
        // Sent with no session token and no idempotency key. On success the order, subscription
        // and quota objects are all required, and any missing one throws JSONException.
        JSONObject json = request("POST", "/billing/mock-pay", body);
        if (!json.optBoolean("ok", false)) {
            return new BillingResult(false,
                    json.optString("code", ""),
                    json.optString("error", "支付确认失败"),
                    null,
                    null,
                    null);
        }
        return new BillingResult(true,
                "",
                json.optString("message", "开通成功"),
                BillingOrder.fromJson(json.getJSONObject("order")),
                AccountSubscription.fromJson(json.getJSONObject("subscription")),
                AccountQuota.fromJson(json.getJSONObject("quota")));
    }

    /**
     * Shared by checkout, order lookup and close. Failure text falls back from "error" to
     * "message" to the given fallback, so {"ok":false,"message":"x"} yields "x".
     */
    private BillingResult billingResultFromJson(JSONObject json, String fallback) throws Exception {
        if (!json.optBoolean("ok", false)) {
            return new BillingResult(false,
                    json.optString("code", ""),
                    json.optString("error", json.optString("message", fallback)),
                    null,
                    null,
                    null);
        }
        JSONObject orderJson = json.optJSONObject("order");
        JSONObject paymentJson = json.optJSONObject("payment");
        // A top-level payment object is copied into the order only when the order has none, so
        // BillingOrder.fromJson sees it; a payment already nested in the order wins.
        if (orderJson != null && paymentJson != null && orderJson.optJSONObject("payment") == null) {
            orderJson.put("payment", paymentJson);
        }
        JSONObject subscriptionJson = json.optJSONObject("subscription");
        JSONObject quotaJson = json.optJSONObject("quota");
        // Subscription and quota are optional here and become null when the reply lacks them.
        return new BillingResult(true,
                "",
                json.optString("message", ""),
                BillingOrder.fromJson(orderJson),
                subscriptionJson == null ? null : AccountSubscription.fromJson(subscriptionJson),
                quotaJson == null ? null : AccountQuota.fromJson(quotaJson));
    }

    List<BillingPlan> plans() throws Exception {
        JSONObject json = request("GET", "/billing/plans", null);
        if (!json.optBoolean("ok", false)) {
            throw new IllegalStateException(json.optString("error", "套餐读取失败"));
        }
        return BillingPlan.fromArray(json.optJSONArray("plans"));
    }

    AppVersionInfo appVersion() throws Exception {
        // The query sends a fixed version name and version code as literals.
        JSONObject json = request("GET", "/app/version?platform=android&versionName=" + urlEncode("1.0.16") + "&versionCode=116", null);
        if (!json.optBoolean("ok", false)) {
            throw new IllegalStateException(json.optString("error", "version check failed"));
        }
        return AppVersionInfo.fromJson(json);
    }

    FeedbackResult submitFeedback(String deviceId,
                                  String accountId,
                                  String phoneMasked,
                                  String message,
                                  String screen) throws Exception {
        JSONObject body = new JSONObject();
        body.put("deviceId", deviceId);
        // A null account id or masked phone is sent as an empty string; message and screen are put
        // as given.
        body.put("accountId", accountId == null ? "" : accountId);
        body.put("phoneMasked", phoneMasked == null ? "" : phoneMasked);
        body.put("message", message);
        body.put("screen", screen);
        body.put("appVersion", "1.0.16");
        JSONObject json = request("POST", "/feedback", body);
        if (!json.optBoolean("ok", false)) {
            throw new IllegalStateException(json.optString("error", "feedback failed"));
        }
        // The reward quota is optional and stays null when the reply has none.
        AccountQuota quota = json.has("quota") ? AccountQuota.fromJson(json.getJSONObject("quota")) : null;
        return new FeedbackResult(true,
                json.optString("message", "反馈已收到"),
                json.optBoolean("rewardGranted", false),
                quota);
    }

    void trackEvent(String deviceId,
                    String accountId,
                    String phoneMasked,
                    String eventName,
                    String screen,
                    JSONObject meta) throws Exception {
        JSONObject body = new JSONObject();
        body.put("deviceId", deviceId);
        body.put("accountId", accountId == null ? "" : accountId);
        body.put("phoneMasked", phoneMasked == null ? "" : phoneMasked);
        body.put("event", eventName);
        body.put("screen", screen);
        body.put("appVersion", "1.0.16");
        // Meta is nested under its own key only when supplied.
        if (meta != null) {
            body.put("meta", meta);
        }
        JSONObject json = request("POST", "/events", body);
        if (!json.optBoolean("ok", false)) {
            throw new IllegalStateException(json.optString("error", "event failed"));
        }
    }

    String submitOcrFeedback(String deviceId, String accountId, JSONObject feedback) throws Exception {
        // Copying through toString gives a separate object, so the keys set below never change the
        // caller's feedback. Those keys overwrite any deviceId, accountId or appVersion it already
        // held.
        JSONObject body = feedback == null ? new JSONObject() : new JSONObject(feedback.toString());
        body.put("deviceId", deviceId);
        body.put("accountId", accountId == null ? "" : accountId);
        body.put("appVersion", "1.0.16");
        JSONObject json = request("POST", "/api/ocr-feedback", body);
        if (!json.optBoolean("ok", false)) {
            throw new IllegalStateException(json.optString("error", "ocr feedback failed"));
        }
        // Returns the server's feedback id, or an empty string if the reply has none.
        return json.optString("feedbackId", "");
    }

    private JSONObject request(String method, String path, JSONObject body) throws Exception {
        // Calls made this way carry no session token and no idempotency key.
        return request(method, path, body, "", "");
    }

    /**
     * A null reply, or any reply whose ok is not true, throws. The message prefers "error", then
     * "message", then the fallback; a missing code becomes an empty string.
     */
    private void requireSuccess(JSONObject json, String fallbackMessage) throws AccountApiException {
        if (json != null && json.optBoolean("ok", false)) {
            return;
        }
        String code = json == null ? "" : json.optString("code", "");
        String message = json == null
                ? fallbackMessage
                : json.optString("error", json.optString("message", fallbackMessage));
        throw new AccountApiException(code, message);
    }

    private JSONObject request(String method, String path, JSONObject body, String sessionToken, String idempotencyKey) throws Exception {
        // BackendConfig.path turns the relative path, query included, into the full URL.
        HttpURLConnection connection = (HttpURLConnection) new URL(BackendConfig.path(path)).openConnection();
        connection.setRequestMethod(method);
        // Connecting may take 2.5 seconds and each read 8 seconds; a longer wait throws
        // SocketTimeoutException out of the calling method.
        connection.setConnectTimeout(2500);
        connection.setReadTimeout(8000);
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        connection.setRequestProperty("X-Install-Proof", installProof);
        if (sessionToken != null && sessionToken.trim().length() > 0) {
            connection.setRequestProperty("Authorization", "Bearer " + sessionToken.trim());
        }
        if (idempotencyKey != null && idempotencyKey.trim().length() > 0) {
            connection.setRequestProperty("X-Idempotency-Key", idempotencyKey.trim());
        }
        // Only calls with a body switch the connection to output mode; GETs and body-less POSTs
        // send headers only.
        if (body != null) {
            connection.setDoOutput(true);
            byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(bytes);
            }
        }
        String response = readResponse(connection);
        // An empty body, such as a bare error status, becomes an IllegalStateException instead of
        // a JSON parse error.
        if (response.length() == 0) {
            throw new IllegalStateException("empty account response");
        }
        return new JSONObject(response);
    }

    private String readResponse(HttpURLConnection connection) throws Exception {
        // For status 400 and above the error stream is read, because getInputStream throws
        // IOException there and would hide the server's JSON error.
        BufferedReader reader = connection.getResponseCode() >= 400
                ? new BufferedReader(new InputStreamReader(connection.getErrorStream(), StandardCharsets.UTF_8))
                : new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        String line;
        // Lines are joined without separators; valid JSON stays valid, since raw newlines can only
        // be whitespace between tokens.
        while ((line = reader.readLine()) != null) {
            sb.append(line);
        }
        return sb.toString();
    }

    private String urlEncode(String value) {
        // Only spaces are escaped: "a b" becomes "a%20b", while every other character passes
        // through unchanged.
        return value == null ? "" : value.replace(" ", "%20");
    }
}
