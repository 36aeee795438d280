/*
 * Local stand-in for the app's backend: the HTTP API that AccountClient and RemoteAiClient call
 * (the backend contract). It listens on 127.0.0.1 only and keeps all state in memory.
 * Only the JDK (com.sun.net.httpserver) and org.json are used.
 *
 * - Sign-in stand-in: no SMS is sent. /auth/phone/send-code returns the 6-digit code as debugCode.
 * - Billing stand-in: checkout creates pending orders that never become paid; the payment payload
 *   has the right shape but is not signed by any real provider, and /billing/mock-pay always refuses.
 * - Generation stand-in: there is no model. /analyze (analysis, rewrite, reroll variants) builds
 *   its answer from the posted chat, relationship, goal, style and reply preference.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BackendServer {

    // ---------------------------------------------------------------- test hooks (static)

    private static volatile int latestVersionCode;      // 0: the caller's own build is the latest
    private static volatile String latestVersionName = "";
    private static volatile int minSupportedVersionCode = 1;
    private static volatile String downloadUrl = "";
    private static final Map<String, String> FORCED_STATUS = new ConcurrentHashMap<>();
    private static final String ANY_KEY = "*";
    private static volatile boolean dropAnalyzeReplies;

    /** Makes {@code versionCode}/{@code versionName} the latest release; 0 goes back to "no update". */
    public static void setLatestVersion(int versionCode, String versionName, String url) {
        latestVersionCode = Math.max(0, versionCode);
        latestVersionName = versionName == null ? "" : versionName;
        downloadUrl = url == null ? "" : url;
    }

    /** Builds below this code get updateRequired:true. Default 1. */
    public static void setMinSupportedVersionCode(int versionCode) {
        minSupportedVersionCode = Math.max(1, versionCode);
    }

    /**
     * Forces GET /analyze/status for one idempotency key (null: every key) to "active" (202 with
     * retryAfterMs) or "expired" (410); a null status removes the forcing.
     */
    public static void forceAnalyzeStatus(String idempotencyKey, String status) {
        String key = idempotencyKey == null ? ANY_KEY : idempotencyKey.trim();
        if (status == null) {
            FORCED_STATUS.remove(key);
        } else if ("active".equals(status) || "expired".equals(status)) {
            FORCED_STATUS.put(key, status);
        } else {
            throw new IllegalArgumentException("status must be active, expired or null");
        }
    }

    /** While set, /analyze answers and stores its result, but closes the connection with no reply. */
    public static void dropAnalyzeReplies(boolean drop) {
        dropAnalyzeReplies = drop;
    }

    public static void resetTestHooks() {
        setLatestVersion(0, "", "");
        minSupportedVersionCode = 1;
        FORCED_STATUS.clear();
        dropAnalyzeReplies = false;
    }

    // ---------------------------------------------------------------- rules

    static final int DAILY_FREE = 3;
    static final int INVITE_BONUS = 3;
    static final int FEEDBACK_BONUS = 1;
    static final int CODE_TTL_SECONDS = 300;
    static final int RETRY_AFTER_MS = 1500;
    private static final ZoneId ZONE = ZoneId.of("Asia/Shanghai");

    private static JSONArray plans() throws JSONException {
        return new JSONArray()
                .put(plan("monthly", "月度会员", "subscription", 30, 2900, 30, 0))
                .put(plan("yearly", "年度会员", "subscription", 365, 19800, 30, 0))
                .put(plan("pack_20", "20 次加油包", "pack", 90, 600, 0, 20));
    }

    private static JSONObject plan(String key, String name, String type, int days, int cents, int daily, int bonus) throws JSONException {
        return obj().put("key", key).put("name", name).put("type", type).put("days", days)
                .put("amountCents", cents).put("amountLabel", yuan(cents))
                .put("dailyAnalyses", daily).put("bonusCredits", bonus);
    }

    // ---------------------------------------------------------------- state

    private static final class Account {
        final String id;
        final String inviteCode;
        final long createdAt = System.currentTimeMillis();
        long updatedAt = createdAt;
        String deviceId;
        String phone = "";
        String nickname = "";
        String avatarStyle = "brand";
        LocalDate day = today();
        int usedToday;
        int bonusCredits;
        boolean redeemedInvite;
        LocalDate feedbackRewardDay;
        final Map<String, JSONObject> consumed = new HashMap<>();   // idempotency key -> answer
        final Map<String, JSONObject> generated = new HashMap<>();  // idempotency key -> answer
        final Map<String, String> checkouts = new HashMap<>();      // idempotency key -> order id

        Account(String id, String deviceId, String inviteCode) {
            this.id = id;
            this.deviceId = deviceId;
            this.inviteCode = inviteCode;
        }
    }

    private final Map<String, Account> byDevice = new HashMap<>();
    private final Map<String, Account> byToken = new HashMap<>();
    private final Map<String, Account> byPhone = new HashMap<>();
    private final Map<String, Account> byInvite = new HashMap<>();
    private final Map<String, String[]> phoneCodes = new HashMap<>();      // phone -> {code, expiresAtMillis}
    private final Map<String, JSONObject> orders = new LinkedHashMap<>();   // id -> order
    private final Map<String, JSONObject> payments = new HashMap<>();       // order id -> client payload
    private final List<JSONObject> feedback = new ArrayList<>();
    private final List<JSONObject> events = new ArrayList<>();
    private final List<JSONObject> ocrFeedback = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();

    private HttpServer http;
    private final ExecutorService pool = Executors.newFixedThreadPool(4, r -> {
        Thread t = new Thread(r, "backend-stand-in");
        t.setDaemon(true);
        return t;
    });

    private void listen(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
    }

    public static BackendServer start(int port) throws IOException {
        BackendServer server = new BackendServer();
        server.listen(port);
        return server;
    }

    /** Listens again on the same port after stop(), with the state it had. */
    public void restart() throws IOException {
        listen(port());
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    /** Stops listening; the state stays for restart(). */
    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws Exception {
        BackendServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8787);
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println("Backend stand-in listening on " + server.baseUrl());
        new CountDownLatch(1).await();
    }

    // ---------------------------------------------------------------- HTTP plumbing

    /** A reply other than a plain 200; thrown to leave a handler early. */
    private static final class Answer extends Exception {
        private static final long serialVersionUID = 1L;
        final int status;
        final JSONObject body;

        Answer(int status, JSONObject body) {
            super(null, null, false, false);
            this.status = status;
            this.body = body;
        }
    }

    private static final class Req {
        String method;
        String path;
        Map<String, String> query = new HashMap<>();
        JSONObject body = new JSONObject();
        String token = "";
        String idemKey = "";
        String installProof = "";
    }

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        String body;
        try {
            Req r = read(ex);
            synchronized (this) {
                body = route(r).toString();
            }
        } catch (Answer a) {
            if (a.body == null) {
                // A handler that throws makes the server drop the connection with no reply.
                throw new IOException("reply dropped");
            }
            status = a.status;
            body = a.body.toString();
        } catch (Exception e) {
            status = 500;
            body = "{\"ok\":false,\"code\":\"SERVER_ERROR\",\"error\":" + JSONObject.quote("服务器出错：" + e) + "}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Req read(HttpExchange ex) throws Exception {
        Req r = new Req();
        r.method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
        r.path = ex.getRequestURI().getRawPath();
        String rawQuery = ex.getRequestURI().getRawQuery();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq);
                String v = eq < 0 ? "" : pair.substring(eq + 1);
                r.query.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            }
        }
        String auth = clean(ex.getRequestHeaders().getFirst("Authorization"));
        if (auth.regionMatches(true, 0, "Bearer ", 0, 7)) {
            r.token = auth.substring(7).trim();
        }
        r.idemKey = clean(ex.getRequestHeaders().getFirst("X-Idempotency-Key"));
        if ("null".equals(r.idemKey)) {
            r.idemKey = "";
        }
        r.installProof = clean(ex.getRequestHeaders().getFirst("X-Install-Proof")).toLowerCase(Locale.ROOT);
        String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
        if (!text.isEmpty()) {
            try {
                r.body = new JSONObject(text);
            } catch (JSONException e) {
                throw fail(400, "BAD_JSON", "请求内容不是 JSON 对象");
            }
        }
        return r;
    }

    private JSONObject route(Req r) throws Exception {
        String p = r.path;
        switch (r.method + " " + p) {
            case "POST /account/register": return register(r);
            case "GET /account": return accountJson(session(r), r.token);
            case "POST /account/profile": return profile(r);
            case "POST /auth/phone/send-code": return sendCode(r);
            case "POST /auth/phone/verify": return verify(r);
            case "POST /invite/redeem": return redeem(r);
            case "POST /quota/consume": return consume(r);
            case "POST /billing/checkout-v3": return checkout(r);
            case "POST /billing/mock-pay":
                throw fail(403, "MOCK_PAY_DISABLED", "当前环境不支持模拟支付，订单不会变为已支付");
            case "GET /billing/plans": return ok().put("plans", plans());
            case "GET /app/version": return version(r);
            case "POST /feedback": return feedback(r);
            case "POST /events": return event(r);
            case "POST /api/ocr-feedback": return ocrFeedback(r);
            case "POST /analyze": return analyze(r);
            case "GET /analyze/status": return analyzeStatus(r);
            default: break;
        }
        if (p.startsWith("/billing/orders/")) {
            String rest = p.substring("/billing/orders/".length());
            if (rest.matches("[A-Za-z0-9_-]+")) {
                if ("GET".equals(r.method)) return ok().put("order", order(session(r), rest));
                throw fail(405, "METHOD_NOT_ALLOWED", "不支持的请求方法");
            }
            if (rest.matches("[A-Za-z0-9_-]+/close")) {
                if ("POST".equals(r.method)) return closeOrder(r, rest.substring(0, rest.length() - "/close".length()));
                throw fail(405, "METHOD_NOT_ALLOWED", "不支持的请求方法");
            }
        }
        Set<String> known = Set.of("/account/register", "/account", "/account/profile", "/auth/phone/send-code",
                "/auth/phone/verify", "/invite/redeem", "/quota/consume", "/billing/checkout-v3", "/billing/mock-pay",
                "/billing/plans", "/app/version", "/feedback", "/events", "/api/ocr-feedback", "/analyze", "/analyze/status");
        if (known.contains(p)) throw fail(405, "METHOD_NOT_ALLOWED", "不支持的请求方法");
        throw fail(404, "NOT_FOUND", "没有这个接口");
    }

    // ---------------------------------------------------------------- accounts

    private JSONObject register(Req r) throws Exception {
        if (!r.installProof.matches("[af]1:[0-9a-f]{64}")) {
            throw fail(400, "INSTALL_PROOF_REQUIRED", "安装校验信息缺失，请重新打开应用");
        }
        Account a = byToken.get(r.token);
        if (a == null) {
            a = deviceAccount(requireDevice(r));
        }
        return accountJson(a, newSession(a));
    }

    private JSONObject profile(Req r) throws Exception {
        Account a = session(r);
        String nickname = clean(r.body.optString("nickname", ""));
        if (nickname.codePointCount(0, nickname.length()) > 20) {
            throw fail(400, "NICKNAME_TOO_LONG", "昵称最多 20 个字");
        }
        String avatar = clean(r.body.optString("avatarStyle", ""));
        a.nickname = nickname;
        a.avatarStyle = avatar.isEmpty() ? "brand" : avatar;
        a.updatedAt = System.currentTimeMillis();
        return accountJson(a, r.token);
    }

    private JSONObject sendCode(Req r) throws Exception {
        requireDevice(r);
        String phone = phone(r.body.optString("phone", ""));
        String code = String.format(Locale.US, "%06d", random.nextInt(1_000_000));
        phoneCodes.put(phone, new String[] {code, String.valueOf(System.currentTimeMillis() + CODE_TTL_SECONDS * 1000L)});
        return ok().put("message", "验证码已生成（当前环境不发短信）")
                .put("maskedPhone", mask(phone))
                .put("expiresInSeconds", CODE_TTL_SECONDS)
                .put("debugCode", code);
    }

    private JSONObject verify(Req r) throws Exception {
        String deviceId = requireDevice(r);
        String phone = phone(r.body.optString("phone", ""));
        String code = clean(r.body.optString("code", ""));
        String[] sent = phoneCodes.get(phone);
        if (sent == null) throw fail(400, "CODE_NOT_SENT", "请先获取验证码");
        if (System.currentTimeMillis() > Long.parseLong(sent[1])) {
            phoneCodes.remove(phone);
            throw fail(400, "CODE_EXPIRED", "验证码已过期，请重新获取");
        }
        if (!sent[0].equals(code)) throw fail(400, "INVALID_CODE", "验证码不正确");
        phoneCodes.remove(phone);

        Account current = byToken.get(r.token);
        if (current == null) current = deviceAccount(deviceId);
        Account owner = byPhone.get(phone);
        String message;
        if (owner != null && owner != current) {
            message = "已登录该手机号的账号";
        } else if (owner == null && !current.phone.isEmpty()) {
            owner = newAccount(deviceId);    // this device's account has another phone: a new account
            message = "已登录新手机号的账号";
        } else {
            owner = current;
            message = "手机号已绑定";
        }
        owner.phone = phone;
        owner.deviceId = deviceId;
        owner.updatedAt = System.currentTimeMillis();
        byPhone.put(phone, owner);
        byDevice.put(deviceId, owner);
        return ok().put("message", message).put("account", accountJson(owner, newSession(owner)));
    }

    private JSONObject redeem(Req r) throws Exception {
        Account a = session(r);
        String code = clean(r.body.optString("inviteCode", "")).toUpperCase(Locale.ROOT);
        if (code.isEmpty()) throw fail(400, "INVITE_CODE_REQUIRED", "请输入邀请码");
        Account inviter = byInvite.get(code);
        if (inviter == null) throw fail(404, "INVITE_NOT_FOUND", "邀请码不存在");
        if (inviter == a) throw fail(400, "INVITE_SELF", "不能使用自己的邀请码");
        if (a.redeemedInvite) throw fail(409, "INVITE_ALREADY_REDEEMED", "你已经兑换过邀请码了");
        a.redeemedInvite = true;
        a.bonusCredits += INVITE_BONUS;
        a.updatedAt = System.currentTimeMillis();
        return ok().put("message", "兑换成功，已获得 " + INVITE_BONUS + " 次额外次数").put("quota", quota(a));
    }

    private JSONObject consume(Req r) throws Exception {
        Account a = session(r);
        JSONObject stored = a.consumed.get(r.idemKey);
        if (stored != null) return copy(stored).put("replayed", true);
        int units = r.body.optInt("units", 1);
        if (units < 1 || units > 8) throw fail(400, "INVALID_UNITS", "次数须在 1 到 8 之间");
        if (!charge(a, units)) throw quotaExhausted(a, units);
        JSONObject answer = ok().put("quota", quota(a)).put("replayed", false).put("requiredUnits", units);
        if (!r.idemKey.isEmpty()) a.consumed.put(r.idemKey, copy(answer));
        return answer;
    }

    private Account session(Req r) throws Exception {
        Account a = byToken.get(r.token);
        if (a == null) throw fail(401, "UNAUTHORIZED", "登录已失效，请重新登录");
        return a;
    }

    private static String requireDevice(Req r) throws Exception {
        String deviceId = clean(r.body.optString("deviceId", ""));
        if (deviceId.isEmpty()) throw fail(400, "DEVICE_ID_REQUIRED", "缺少设备标识");
        return deviceId;
    }

    private Account deviceAccount(String deviceId) {
        Account a = byDevice.get(deviceId);
        return a != null ? a : newAccount(deviceId);
    }

    private Account newAccount(String deviceId) {
        String alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        String invite;
        do {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 6; i++) sb.append(alphabet.charAt(random.nextInt(alphabet.length())));
            invite = sb.toString();
        } while (byInvite.containsKey(invite));
        Account a = new Account("acc_" + hex(8), deviceId, invite);
        byDevice.put(deviceId, a);
        byInvite.put(invite, a);
        return a;
    }

    private String newSession(Account a) {
        String token = "st_" + hex(24);
        byToken.put(token, a);
        return token;
    }

    private JSONObject accountJson(Account a, String token) throws JSONException {
        JSONObject j = ok().put("accountId", a.id).put("sessionToken", token).put("deviceId", a.deviceId)
                .put("inviteCode", a.inviteCode).put("phoneVerified", !a.phone.isEmpty())
                .put("nickname", a.nickname).put("avatarStyle", a.avatarStyle)
                .put("createdAt", a.createdAt).put("updatedAt", a.updatedAt)
                .put("quota", quota(a))
                .put("subscription", obj().put("active", false).put("plan", "").put("planName", "未开通")
                        .put("dailyAnalyses", 0));
        if (!a.phone.isEmpty()) j.put("phoneMasked", mask(a.phone));
        JSONObject last = null;
        JSONObject pending = null;
        for (JSONObject o : orders.values()) {
            if (a.id.equals(o.optString("accountId"))) {
                last = o;
                if ("pending".equals(o.optString("status"))) pending = o;
            }
        }
        if (last != null) j.put("lastOrder", copy(last));
        if (pending != null) j.put("pendingOfficialOrder", copy(pending));
        return j;
    }

    // ---------------------------------------------------------------- quota

    private static JSONObject quota(Account a) throws JSONException {
        roll(a);
        int daily = Math.max(0, DAILY_FREE - a.usedToday);
        return obj().put("dailyFree", DAILY_FREE).put("usedToday", a.usedToday).put("dailyRemaining", daily)
                .put("bonusCredits", a.bonusCredits).put("expiringBonusCredits", a.bonusCredits)
                .put("legacyBonusCredits", 0).put("totalRemaining", daily + a.bonusCredits);
    }

    /** Takes units from today's free analyses first, then from bonus credits; all or nothing. */
    private static boolean charge(Account a, int units) {
        roll(a);
        int daily = Math.max(0, DAILY_FREE - a.usedToday);
        if (daily + a.bonusCredits < units) return false;
        a.bonusCredits -= Math.max(0, units - daily);
        a.usedToday += units;
        a.updatedAt = System.currentTimeMillis();
        return true;
    }

    private static void roll(Account a) {
        LocalDate today = today();
        if (!today.equals(a.day)) {
            a.day = today;
            a.usedToday = 0;
        }
    }

    private static Answer quotaExhausted(Account a, int units) throws JSONException {
        return new Answer(402, obj().put("ok", false).put("code", "QUOTA_EXHAUSTED")
                .put("error", "今天的免费次数和额外次数都用完了").put("quota", quota(a)).put("requiredUnits", units));
    }

    // ---------------------------------------------------------------- billing

    private JSONObject checkout(Req r) throws Exception {
        Account a = session(r);
        String replayId = a.checkouts.get(r.idemKey);
        if (replayId != null) {
            return ok().put("order", copy(orders.get(replayId))).put("payment", copy(payments.get(replayId)));
        }
        JSONObject plan = null;
        String planKey = clean(r.body.optString("plan", ""));
        JSONArray all = plans();
        for (int i = 0; i < all.length(); i++) {
            if (all.optJSONObject(i).optString("key").equals(planKey)) plan = all.optJSONObject(i);
        }
        if (plan == null) throw fail(400, "INVALID_PLAN", "没有这个套餐");
        String wire = clean(r.body.optString("channel", "")).toLowerCase(Locale.ROOT);
        String channel = Set.of("wechat", "wechat_app", "wxpay", "wx_app").contains(wire) ? "wechat"
                : Set.of("alipay", "alipay_app", "ali_app").contains(wire) ? "alipay" : "";
        if (channel.isEmpty()) throw fail(400, "UNSUPPORTED_CHANNEL", "请选择微信支付或支付宝");
        long now = System.currentTimeMillis();
        String id = "ord_" + hex(12);
        int cents = plan.optInt("amountCents");
        JSONObject order = obj().put("id", id).put("accountId", a.id).put("plan", planKey)
                .put("planName", plan.optString("name")).put("amountCents", cents).put("amountLabel", yuan(cents))
                .put("status", "pending").put("channel", channel).put("provider", channel + "_app")
                .put("paymentHint", "当前环境的订单不会变为已支付").put("createdAt", now).put("updatedAt", now);
        JSONObject payment = "wechat".equals(channel) ? weChatPayload(id, now) : alipayPayload(order, now);
        orders.put(id, order);
        payments.put(id, payment);
        if (!r.idemKey.isEmpty()) a.checkouts.put(r.idemKey, id);
        return ok().put("message", "订单已创建").put("order", copy(order)).put("payment", copy(payment));
    }

    /** Fields as a WeChat app-pay launch reads them; the sign is a local digest, not a real one. */
    private JSONObject weChatPayload(String orderId, long now) throws JSONException {
        // The appId and partnerId are fixed here. With WeChat Pay, they are the id that WeChat
        // issues to the registered app and the merchant's own id.
        String appId = "wx" + "localstandin00";
        String partnerId = "1000000001";
        String prepayId = "wx" + hex(14);
        String nonce = hex(16);
        String timeStamp = String.valueOf(now / 1000);
        // A real WeChat Pay app-launch sign is made with the merchant's secret API key or private
        // key, over the launch fields only. This digest uses no key and also covers the order id,
        // so WeChat would not accept it as a signature.
        String sign = sha256("appid=" + appId + "&noncestr=" + nonce + "&package=Sign=WXPay&partnerid=" + partnerId
                + "&prepayid=" + prepayId + "&timestamp=" + timeStamp + "&order=" + orderId).toUpperCase(Locale.ROOT);
        return obj().put("channel", "wechat").put("provider", "wechat_app").put("appId", appId)
                .put("partnerId", partnerId).put("prepayId", prepayId).put("package", "Sign=WXPay")
                .put("nonceStr", nonce).put("timeStamp", timeStamp).put("sign", sign);
    }

    /** An Alipay app-pay order string; the sign is a local digest, not a real one. */
    private static JSONObject alipayPayload(JSONObject order, long now) throws JSONException {
        int cents = order.optInt("amountCents");
        JSONObject biz = obj().put("out_trade_no", order.optString("id"))
                .put("total_amount", String.format(Locale.US, "%d.%02d", cents / 100, cents % 100))
                .put("subject", order.optString("planName")).put("product_code", "QUICK_MSECURITY_PAY");
        // The app_id is fixed here. With Alipay, it is the id that Alipay issues to the registered
        // app, and the whole string is signed with that app's private key.
        String unsigned = "app_id=2021000000000000&biz_content=" + enc(biz.toString())
                + "&charset=utf-8&method=alipay.trade.app.pay&sign_type=RSA2&timestamp="
                + enc(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").format(Instant.ofEpochMilli(now).atZone(ZONE)))
                + "&version=1.0";
        // With sign_type=RSA2, Alipay expects a SHA256withRSA signature made with the app's
        // private key and then Base64-encoded. Here the Base64 wraps the hex text of an unkeyed
        // SHA-256, which Alipay would not verify.
        String sign = Base64.getEncoder().encodeToString(sha256(unsigned).getBytes(StandardCharsets.UTF_8));
        return obj().put("channel", "alipay").put("provider", "alipay_app")
                .put("orderInfo", unsigned + "&sign=" + enc(sign));
    }

    private JSONObject order(Account a, String id) throws Exception {
        JSONObject o = orders.get(id);
        if (o == null || !a.id.equals(o.optString("accountId"))) throw fail(404, "ORDER_NOT_FOUND", "订单不存在");
        return copy(o);
    }

    private JSONObject closeOrder(Req r, String id) throws Exception {
        Account a = session(r);
        order(a, id);
        JSONObject o = orders.get(id);
        if ("pending".equals(o.optString("status"))) {
            long now = System.currentTimeMillis();
            o.put("status", "closed").put("closedAt", now).put("updatedAt", now);
        }
        return ok().put("message", "订单已关闭").put("order", copy(o));
    }

    // ---------------------------------------------------------------- version, feedback, events

    private static JSONObject version(Req r) throws Exception {
        String platform = r.query.getOrDefault("platform", "");
        if (!"android".equalsIgnoreCase(platform)) throw fail(400, "UNSUPPORTED_PLATFORM", "只支持 android");
        String name = r.query.getOrDefault("versionName", "");
        int code;
        try {
            code = Integer.parseInt(r.query.getOrDefault("versionCode", "0").trim());
        } catch (NumberFormatException e) {
            throw fail(400, "INVALID_VERSION", "版本号不正确");
        }
        int min = minSupportedVersionCode;
        int latest = Math.max(min, latestVersionCode > 0 ? latestVersionCode : code);
        String latestName = latestVersionCode > 0 && !latestVersionName.isEmpty() ? latestVersionName
                : latest == code ? name : String.valueOf(latest);
        boolean required = code < min;
        boolean available = code < latest;
        String message = required ? "当前版本 " + name + " 已停止支持，请更新到 " + latestName + " 后继续使用。"
                : available ? "有新版本 " + latestName + " 可用。" : "已是最新版本 " + latestName + "。";
        return ok().put("latestVersionCode", latest).put("minSupportedVersionCode", min)
                .put("updateRequired", required).put("updateAvailable", available)
                .put("latestVersion", latestName).put("downloadUrl", downloadUrl).put("message", message);
    }

    private JSONObject feedback(Req r) throws Exception {
        String message = clean(r.body.optString("message", ""));
        if (message.isEmpty()) throw fail(400, "MESSAGE_REQUIRED", "请先写下反馈内容");
        feedback.add(copy(r.body).put("receivedAt", System.currentTimeMillis()));
        Account a = byToken.get(r.token);
        if (a == null) a = byDevice.get(clean(r.body.optString("deviceId", "")));
        if (a == null) return ok().put("message", "反馈已收到").put("rewardGranted", false);
        boolean reward = !today().equals(a.feedbackRewardDay);
        if (reward) {
            a.feedbackRewardDay = today();
            a.bonusCredits += FEEDBACK_BONUS;
        }
        return ok().put("message", reward ? "反馈已收到，送你 " + FEEDBACK_BONUS + " 次额外次数" : "反馈已收到")
                .put("rewardGranted", reward).put("quota", quota(a));
    }

    private JSONObject event(Req r) throws Exception {
        if (clean(r.body.optString("event", "")).isEmpty()) throw fail(400, "EVENT_REQUIRED", "缺少事件名");
        events.add(copy(r.body).put("receivedAt", System.currentTimeMillis()));
        return ok();
    }

    private JSONObject ocrFeedback(Req r) throws JSONException {
        String id = "ocr_" + hex(10);
        ocrFeedback.add(copy(r.body).put("feedbackId", id).put("receivedAt", System.currentTimeMillis()));
        return ok().put("feedbackId", id);
    }

    // ---------------------------------------------------------------- generation stand-in

    private JSONObject analyze(Req r) throws Exception {
        Account a = session(r);
        JSONObject answer = a.generated.get(r.idemKey);
        if (answer == null) {
            if (clean(r.body.optString("chat", "")).isEmpty()) throw fail(400, "CHAT_REQUIRED", "请先粘贴聊天内容");
            if (!charge(a, 1)) throw quotaExhausted(a, 1);
            answer = compose(r.body).put("quota", quota(a));
            if (!r.idemKey.isEmpty()) a.generated.put(r.idemKey, answer);
        }
        if (dropAnalyzeReplies) throw new Answer(0, null);
        return copy(answer);
    }

    private JSONObject analyzeStatus(Req r) throws Exception {
        Account a = session(r);
        String forced = FORCED_STATUS.getOrDefault(r.idemKey, FORCED_STATUS.get(ANY_KEY));
        if ("active".equals(forced)) {
            throw new Answer(202, ok().put("status", "active").put("retryAfterMs", RETRY_AFTER_MS));
        }
        if ("expired".equals(forced)) {
            throw new Answer(410, obj().put("ok", false).put("status", "expired").put("code", "IDEMPOTENCY_RESULT_EXPIRED")
                    .put("error", "这次生成的结果已过期，请重新生成").put("quota", quota(a)));
        }
        JSONObject stored = a.generated.get(r.idemKey);
        if (stored == null) {
            throw new Answer(404, obj().put("ok", false).put("status", "not_found").put("code", "IDEMPOTENCY_NOT_FOUND")
                    .put("error", "没有找到这次生成"));
        }
        return ok().put("status", "completed").put("response", copy(stored));
    }

    /** Builds the analysis from the request; no model, no fixed answer. */
    private static JSONObject compose(JSONObject in) throws JSONException {
        String relationship = orElse(in.optString("relationship", ""), "对方");
        String goal = orElse(in.optString("goal", ""), "把话接下去");
        String style = orElse(in.optString("style", ""), "自然");
        boolean rewrite = in.optString("scene", "").contains("改写");
        List<String> lines = new ArrayList<>();
        for (String line : in.optString("chat", "").split("\\R")) {
            if (!line.trim().isEmpty()) lines.add(line.trim());
        }
        String partner = null;
        for (String line : lines) {
            if (line.startsWith("对方：") || line.startsWith("对方:")) partner = line.substring(3).trim();
        }
        String last = stripSpeaker(lines.get(lines.size() - 1));
        String said = partner != null && !partner.isEmpty() ? partner : last;
        String quoted = said.isEmpty() ? "你刚才那句" : shorten(lastClause(said), 12);
        String opener = opener(style);
        JSONObject pref = in.optJSONObject("replyPreference");

        JSONObject out = ok();
        List<String> pool = new ArrayList<>();
        if (rewrite) {
            StringBuilder draft = new StringBuilder();
            for (String line : lines) draft.append(draft.length() == 0 ? "" : "，").append(stripEnd(stripSpeaker(line)));
            String shortDraft = shorten(draft.toString(), 36);
            String first = stripEnd(shortDraft.split("[，。！？!?,；;]")[0]);
            String end = lastClause(shortDraft);
            String[] tone = rewriteTone(style);      // {prefix, closing}
            // Groups of three (reroll takes the next group); each group says it whole, by its
            // first clause and by its last clause, so the three lines read differently.
            pool.add(tone[0] + shortDraft + "。");
            pool.add(first + "，" + tone[1]);
            pool.add("长话短说：" + end + "。");
            pool.add("其实是这样，" + shortDraft + "，你别多想。");
            pool.add("先跟你说一声，" + first + "。");
            pool.add(end + "，有变化我再告诉你。");
            pool.add("我想了想，" + shortDraft + "。");
            pool.add(tone[0] + first + "，谢谢理解。");
            pool.add("简单说就是" + end + "，" + tone[1]);
            out.put("currentRead", "你想发的是「" + shorten(draft.toString(), 30) + "」，要改得更" + style + "，对象是" + relationship + "。")
                    .put("possibleMeanings", new JSONArray()
                            .put("原话的意思是：" + shorten(draft.toString(), 30))
                            .put("按「" + style + "」的语气说，" + relationship + "更容易接")
                            .put("语气太硬时，对方可能只读到情绪，没读到意思"))
                    .put("evidence", "依据你写的 " + lines.size() + " 行草稿，核心是「" + quoted + "」。")
                    .put("risk", "改得太多会丢掉原意；保留「" + quoted + "」这层意思，只调语气。");
        } else {
            String follow = follow(said);
            // Groups of three (reroll takes the next group): one quotes the other side, one
            // follows the mood of that line, one gives room, in the asked style.
            pool.add(opener + "「" + quoted + "」这句我认真看了，你多说点？");
            pool.add(follow + "，你现在怎么样？");
            pool.add(opener + "不急着回我，等你想聊了我都在。");
            pool.add("「" + quoted + "」这事你最在意的是哪一点？");
            pool.add(follow + "，要不要细说说？");
            pool.add(opener + "先不多问了，有需要随时找我。");
            pool.add("听起来「" + quoted + "」挺让你上心的，想聊聊吗？");
            pool.add(opener + follow + "，之后打算怎么办？");
            pool.add("这句我先接住，改天当面聊聊？");
            String read = read(said);
            String who = "对方".equals(relationship) ? "对方" : "对方（" + relationship + "）";
            out.put("currentRead", (partner != null ? who + "最后说的是「" : "没找到“对方：”开头的话，按最后一行「")
                            + shorten(said, 30) + "」，" + read + "。你想" + goal + "，语气偏" + style + "。")
                    .put("possibleMeanings", new JSONArray()
                            .put("只是随口说说「" + quoted + "」，看你怎么接")
                            .put("希望你对「" + quoted + "」表个态")
                            .put("作为" + relationship + "，在试探你们现在的距离"))
                    .put("evidence", "聊天共 " + lines.size() + " 行，" + (partner != null ? "对方最后一句" : "最后一行")
                            + "是「" + shorten(said, 30) + "」" + (read.startsWith("在等") ? "，是个问句" : "") + "。")
                    .put("risk", "你想" + goal + "，但回得太急或太长，" + relationship + "可能觉得有压力；先用" + style
                            + "的语气接住这句更稳。");
        }

        Set<String> avoid = new HashSet<>();
        JSONArray avoidArray = pref == null ? null : pref.optJSONArray("avoidPhrases");
        for (int i = 0; avoidArray != null && i < avoidArray.length(); i++) {
            if (!clean(avoidArray.optString(i)).isEmpty()) avoid.add(clean(avoidArray.optString(i)));
        }
        Set<String> previous = new HashSet<>();
        JSONArray prevArray = in.optJSONArray("previousReplies");
        for (int i = 0; prevArray != null && i < prevArray.length(); i++) previous.add(clean(prevArray.optString(i)));
        int start = in.optBoolean("reroll", false) ? 3 : 0;
        List<String> chosen = new ArrayList<>();
        for (int i = 0; i < pool.size(); i++) {
            String reply = pool.get((start + i) % pool.size());
            for (String phrase : avoid) reply = reply.replace(phrase, "");
            reply = reply.trim();
            if (!reply.isEmpty() && !previous.contains(reply) && !chosen.contains(reply)) chosen.add(reply);
        }
        List<String> replies = chosen.subList(0, Math.min(3, chosen.size()));
        List<String> inspiration = chosen.subList(replies.size(), Math.min(replies.size() + 3, chosen.size()));

        String[] labels = {"稳稳接住", "顺势一问", "留点空间"};
        String[] feelings = {"你在认真听", "这话好接", "你没逼着聊"};
        JSONArray options = new JSONArray();
        for (int i = 0; i < replies.size(); i++) {
            options.put(obj().put("text", replies.get(i)).put("label", labels[Math.min(i, 2)])
                    .put("suitableFor", "想" + goal + "、又不想显得太急的时候")
                    .put("expectedFeeling", relationship + "会觉得" + feelings[Math.min(i, 2)])
                    .put("nextIfPositive", "对方接话后，再顺着「" + quoted + "」往下聊")
                    .put("recoveryIfCold", "对方冷淡就先停一停，别连着发"));
        }
        String tip = rewrite ? "发之前再读一遍，确认「" + quoted + "」的意思没变，语气也够" + style + "。"
                : "先发第一条接住「" + quoted + "」，等对方回了再" + goal + "。";
        if (pref != null) {
            String prefStyle = clean(pref.optString("style", ""));
            String length = clean(pref.optString("length", ""));
            if (!prefStyle.isEmpty() || !length.isEmpty()) {
                tip += "已按你的偏好：" + prefStyle + (prefStyle.isEmpty() || length.isEmpty() ? "" : "，") + length + "。";
            }
        }
        return out.put("replies", new JSONArray(replies)).put("inspirationReplies", new JSONArray(inspiration))
                .put("replyOptions", options).put("tip", tip);
    }

    private static String read(String said) {
        if (said.matches(".*([?？吗呢]|么)[。.!！～~]*$")) return "在等你给个明确回应";
        if (said.matches(".*(累|烦|难受|算了|唉|哎|无语|崩溃).*")) return "情绪有点低，想被理解";
        if (said.matches(".*(哈哈|嘻嘻|开心|好耶|！|!).*")) return "心情不错，愿意继续聊";
        return "在平常地分享，没有催你";
    }

    /** The last clause of a line, e.g. "那你早点休息吧，明天还要上班吗？" gives "明天还要上班吗". */
    private static String lastClause(String line) {
        String[] parts = stripEnd(line).split("[，。！？!?,.；;～~…\\s]+");
        String last = parts[parts.length - 1];
        if (last.codePointCount(0, last.length()) < 3 && parts.length > 1) {
            last = parts[parts.length - 2] + "，" + last;
        }
        return last.isEmpty() ? line.trim() : last;
    }

    private static String follow(String said) {
        String read = read(said);
        if (read.startsWith("在等")) return "你这么问，我认真回你";
        if (read.startsWith("情绪")) return "听着就挺累的，辛苦了";
        if (read.startsWith("心情")) return "看你这么说我也跟着开心";
        return "这个我挺感兴趣的";
    }

    private static String[] rewriteTone(String style) {
        if (style.matches(".*(温柔|委婉|体贴|暖|甜).*")) return new String[] {"不好意思呀，", "你看可以吗？"};
        if (style.matches(".*(幽默|轻松|俏皮|好玩).*")) return new String[] {"哈哈，", "别打我哈。"};
        if (style.matches(".*(正式|礼貌|客气|商务|专业).*")) return new String[] {"您好，", "麻烦您知悉。"};
        if (style.matches(".*(直接|简洁|干脆|坦率).*")) return new String[] {"直说吧，", "就这样。"};
        return new String[] {"跟你说下，", "你看行吗？"};
    }

    private static String opener(String style) {
        if (style.matches(".*(温柔|体贴|暖|甜).*")) return "嗯嗯，";
        if (style.matches(".*(幽默|轻松|俏皮|好玩).*")) return "哈哈，";
        if (style.matches(".*(正式|礼貌|客气|商务|专业).*")) return "好的，";
        if (style.matches(".*(直接|简洁|干脆|坦率).*")) return "直说吧，";
        return "";
    }

    private static String stripSpeaker(String line) {
        return line.replaceFirst("^(对方|我)[：:]\\s*", "");
    }

    private static String stripEnd(String text) {
        return text.replaceAll("[\\s，。！？!?,.；;～~…]+$", "");
    }

    private static String shorten(String text, int max) {
        return text.codePointCount(0, text.length()) <= max ? text
                : text.substring(0, text.offsetByCodePoints(0, max)) + "…";
    }

    // ---------------------------------------------------------------- small helpers

    private static JSONObject obj() {
        return new JSONObject();
    }

    private static JSONObject ok() throws JSONException {
        return obj().put("ok", true);
    }

    private static Answer fail(int status, String code, String error) throws JSONException {
        return new Answer(status, obj().put("ok", false).put("code", code).put("error", error));
    }

    private static JSONObject copy(JSONObject json) {
        try {
            return new JSONObject(json.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String phone(String raw) throws Exception {
        String digits = clean(raw).replaceAll("[\\s-]", "").replaceFirst("^\\+?86(?=1\\d{10}$)", "");
        if (!digits.matches("1[3-9]\\d{9}")) throw fail(400, "INVALID_PHONE", "请输入正确的手机号");
        return digits;
    }

    private static String mask(String phone) {
        return phone.substring(0, 3) + "****" + phone.substring(7);
    }

    private static String yuan(int cents) {
        return String.format(Locale.US, "¥%d.%02d", cents / 100, cents % 100);
    }

    private static LocalDate today() {
        return LocalDate.now(ZONE);
    }

    private static String clean(String value) {
        return value == null ? "" : value.trim();
    }

    private static String orElse(String value, String fallback) {
        return clean(value).isEmpty() ? fallback : clean(value);
    }

    private static String enc(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x & 0xff));
        return sb.toString();
    }

    private static String sha256(String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte x : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", x & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
