/*
 * Keeps one WeChat app payment attempt and its outcome in a private SharedPreferences file, so
 * both outlive the process. tryBegin records the app id, merchant order id and start time. publish
 * accepts a callback only if it names that order, swaps the attempt keys for result keys in one
 * commit and then notifies registered listeners. peekLatest, consumeLatest and acknowledgeLatest
 * read and remove the result, and clearPendingAttempt wipes everything. Each Backend overload, and
 * pendingAppId, is static synchronized on the class, so a snapshot and the write decided from it
 * never interleave with another such call in the same process.
 */
package com.ixmevio.app.payment;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public final class WeChatPayResultBridge {
    private static final String PREFS = "hui_liao_wechat_payment";
    private static final String KEY_APP_ID = "pending_app_id";
    private static final String KEY_ORDER_ID = "pending_order_id";
    private static final String KEY_STARTED_AT = "pending_started_at";
    private static final String KEY_RESULT_PRESENT = "result_present";
    private static final String KEY_RESULT_ORDER_ID = "result_order_id";
    private static final String KEY_RESULT_STATUS = "result_status";
    private static final String KEY_RESULT_CODE = "result_code";
    private static final String KEY_RESULT_MESSAGE = "result_message";
    /**
     * Copy-on-write, so publish can iterate while listeners register or close their registration
     * without a ConcurrentModificationException.
     */
    private static final CopyOnWriteArraySet<Listener> LISTENERS = new CopyOnWriteArraySet<>();
    /**
     * RESULT_KEYS and ALL_STATE_KEYS are removal sets for Backend.mutate: the first drops only a
     * stored outcome, and the second, the union with the attempt keys, resets everything.
     */
    private static final Set<String> ATTEMPT_KEYS;
    private static final Set<String> RESULT_KEYS;
    private static final Set<String> ALL_STATE_KEYS;

    static {
        Set<String> attempt = new HashSet<>();
        attempt.add(KEY_APP_ID);
        attempt.add(KEY_ORDER_ID);
        attempt.add(KEY_STARTED_AT);
        ATTEMPT_KEYS = Collections.unmodifiableSet(attempt);
        Set<String> result = new HashSet<>();
        result.add(KEY_RESULT_PRESENT);
        result.add(KEY_RESULT_ORDER_ID);
        result.add(KEY_RESULT_STATUS);
        result.add(KEY_RESULT_CODE);
        result.add(KEY_RESULT_MESSAGE);
        RESULT_KEYS = Collections.unmodifiableSet(result);
        Set<String> all = new HashSet<>(attempt);
        all.addAll(result);
        ALL_STATE_KEYS = Collections.unmodifiableSet(all);
    }

    private WeChatPayResultBridge() {}

    public static boolean tryBegin(Context context, String appId, String merchantOrderId) {
        return tryBegin(backend(context), appId, merchantOrderId, System.currentTimeMillis());
    }

    /**
     * Returns false and writes nothing when either id is blank, when an unacknowledged result
     * exists, or when another order is pending. For example, with order A pending under app x,
     * tryBegin(x, A) succeeds again while tryBegin(x, B) fails.
     */
    static synchronized boolean tryBegin(
            Backend backend,
            String appId,
            String merchantOrderId,
            long startedAtMillis
    ) {
        String cleanAppId = clean(appId);
        String cleanOrderId = clean(merchantOrderId);
        if (cleanAppId.isEmpty() || cleanOrderId.isEmpty()) return false;
        Map<String, ?> current = backend.snapshot();
        String currentOrderId = stringValue(current.get(KEY_ORDER_ID));
        // A stored result blocks every new attempt, even for the same order, so it cannot be
        // overwritten before it is acknowledged or cleared.
        if (booleanValue(current.get(KEY_RESULT_PRESENT))) return false;
        if (!currentOrderId.isEmpty()) {
            if (!currentOrderId.equals(cleanOrderId)) return false;
            String existingAppId = stringValue(current.get(KEY_APP_ID));
            // An empty stored app id is accepted and replaced by the given one.
            if (!existingAppId.isEmpty() && !existingAppId.equals(cleanAppId)) return false;
            Map<String, Object> values = new HashMap<>();
            values.put(KEY_APP_ID, cleanAppId);
            values.put(KEY_ORDER_ID, cleanOrderId);
            // Re-beginning the same order keeps the original start time, or 0 if none was stored.
            values.put(KEY_STARTED_AT, longValue(current.get(KEY_STARTED_AT)));
            return backend.mutate(values, RESULT_KEYS);
        }

        Map<String, Object> values = new HashMap<>();
        values.put(KEY_APP_ID, cleanAppId);
        values.put(KEY_ORDER_ID, cleanOrderId);
        // Clamped to at least 1, so a fresh attempt never stores the 0 that longValue returns for
        // a missing entry.
        values.put(KEY_STARTED_AT, Math.max(1L, startedAtMillis));
        return backend.mutate(values, ALL_STATE_KEYS);
    }

    public static boolean hasPendingAttempt(Context context) {
        return hasPendingAttempt(backend(context));
    }

    /**
     * The stored result flag keeps this true after publish has removed the order keys, until the
     * result is acknowledged or cleared.
     */
    static synchronized boolean hasPendingAttempt(Backend backend) {
        Map<String, ?> current = backend.snapshot();
        return !stringValue(current.get(KEY_ORDER_ID)).isEmpty()
                || booleanValue(current.get(KEY_RESULT_PRESENT));
    }

    /**
     * Returns "" when no attempt exists; the entry activity needs this id to build its API object.
     */
    public static synchronized String pendingAppId(Context context) {
        return stringValue(backend(context).snapshot().get(KEY_APP_ID));
    }

    public static boolean clearPendingAttempt(Context context, String merchantOrderId) {
        return clearPendingAttempt(backend(context), merchantOrderId);
    }

    static synchronized boolean clearPendingAttempt(Backend backend, String merchantOrderId) {
        String cleanOrderId = clean(merchantOrderId);
        if (cleanOrderId.isEmpty()) return false;
        Map<String, ?> current = backend.snapshot();
        String currentOrderId = stringValue(current.get(KEY_ORDER_ID));
        // After publish the order keys are gone, so a stored result's order id is the only way
        // left to match that order.
        String orphanedResultOrderId = booleanValue(current.get(KEY_RESULT_PRESENT))
                ? stringValue(current.get(KEY_RESULT_ORDER_ID)) : "";
        if (!cleanOrderId.equals(currentOrderId) && !cleanOrderId.equals(orphanedResultOrderId)) {
            return false;
        }
        // Removing every key returns to the state in which tryBegin starts fresh.
        return backend.mutate(Collections.emptyMap(), ALL_STATE_KEYS);
    }

    /**
     * Orphaned and persistence-failure results carry an empty order id, so they return here
     * without reaching listeners; listeners run on the caller's thread, outside the class lock.
     */
    public static void publish(Context context, String extData, int errCode, String errStr) {
        PaymentClientResult result = publish(backend(context), extData, errCode, errStr);
        if (result.merchantOrderId().isEmpty()) {
            return;
        }
        for (Listener listener : LISTENERS) {
            listener.onWeChatPayResult(result);
        }
    }

    static synchronized PaymentClientResult publish(
            Backend backend,
            String extData,
            int errCode,
            String errStr
    ) {
        String currentOrderId = stringValue(backend.snapshot().get(KEY_ORDER_ID));
        String responseOrderId = clean(extData);
        if (currentOrderId.isEmpty() || !currentOrderId.equals(responseOrderId)) {
            return orphanedCallback();
        }

        PaymentClientResult result = PaymentClientResult.fromWeChat(currentOrderId, errCode, errStr);
        Map<String, Object> values = new HashMap<>();
        values.put(KEY_RESULT_PRESENT, true);
        values.put(KEY_RESULT_ORDER_ID, result.merchantOrderId());
        values.put(KEY_RESULT_STATUS, result.status().name());
        values.put(KEY_RESULT_CODE, result.sdkCode());
        values.put(KEY_RESULT_MESSAGE, result.message());
        // Removing all keys and writing the result in one commit moves the attempt into result
        // state in a single step; from then on tryBegin refuses new attempts until the result is
        // acknowledged or cleared.
        if (!backend.mutate(values, ALL_STATE_KEYS)) {
            return persistenceFailed();
        }
        return result;
    }

    /**
     * Both local failures use an empty order id, which marks them as tied to no attempt and keeps
     * them from listeners.
     */
    private static PaymentClientResult orphanedCallback() {
        return PaymentClientResult.failed(
                PaymentChannel.WECHAT_APP,
                "",
                "ORPHANED_CALLBACK",
                "微信支付回调未匹配到有效订单"
        );
    }

    private static PaymentClientResult persistenceFailed() {
        return PaymentClientResult.failed(
                PaymentChannel.WECHAT_APP,
                "",
                "PERSISTENCE_FAILED",
                "微信支付结果未能安全保存，请稍后查询订单状态"
        );
    }

    public static PaymentClientResult consumeLatest(Context context) {
        return consumeLatest(backend(context));
    }

    /**
     * Returns the result only if its removal commits; null means either nothing was stored or the
     * removal failed.
     */
    static synchronized PaymentClientResult consumeLatest(Backend backend) {
        PaymentClientResult result = peekLatest(backend);
        if (result == null) {
            return null;
        }
        return acknowledgeLatest(backend, result.merchantOrderId()) ? result : null;
    }

    public static PaymentClientResult peekLatest(Context context) {
        return peekLatest(backend(context));
    }

    /**
     * Rebuilds the result from stored entries, returning null unless the result flag is a stored
     * true.
     */
    static synchronized PaymentClientResult peekLatest(Backend backend) {
        Map<String, ?> current = backend.snapshot();
        if (!booleanValue(current.get(KEY_RESULT_PRESENT))) {
            return null;
        }
        PaymentClientStatus status;
        try {
            // A missing or blank status falls back to the FAILED name, and a name outside the enum
            // is caught and also read as FAILED, so a damaged entry restores as FAILED.
            status = PaymentClientStatus.valueOf(stringValue(
                    current.get(KEY_RESULT_STATUS),
                    PaymentClientStatus.FAILED.name()
            ));
        } catch (IllegalArgumentException invalidClosedEnum) {
            status = PaymentClientStatus.FAILED;
        }
        return PaymentClientResult.restored(
                PaymentChannel.WECHAT_APP,
                stringValue(current.get(KEY_RESULT_ORDER_ID)),
                status,
                stringValue(current.get(KEY_RESULT_CODE)),
                stringValue(current.get(KEY_RESULT_MESSAGE))
        );
    }

    public static boolean acknowledgeLatest(Context context, String merchantOrderId) {
        return acknowledgeLatest(backend(context), merchantOrderId);
    }

    /**
     * Removes only the result keys, and only when a result is stored for exactly this order; a
     * blank id or any other order returns false. The attempt keys were already cleared by publish.
     */
    static synchronized boolean acknowledgeLatest(Backend backend, String merchantOrderId) {
        String cleanOrderId = clean(merchantOrderId);
        if (cleanOrderId.isEmpty()) {
            return false;
        }
        Map<String, ?> current = backend.snapshot();
        if (!booleanValue(current.get(KEY_RESULT_PRESENT))
                || !cleanOrderId.equals(stringValue(current.get(KEY_RESULT_ORDER_ID)))) {
            return false;
        }
        return backend.mutate(Collections.emptyMap(), RESULT_KEYS);
    }

    /**
     * A null listener gets a no-op registration; adding the same listener twice keeps one entry,
     * so one close removes it.
     */
    public static Registration observe(Listener listener) {
        if (listener == null) return () -> {};
        LISTENERS.add(listener);
        return () -> LISTENERS.remove(listener);
    }

    private static Backend backend(Context context) {
        return new SharedPreferencesBackend(prefs(context));
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Only String entries count, trimmed; anything else, including a missing key, reads as "".
     */
    private static String stringValue(Object value) {
        return value instanceof String ? clean((String) value) : "";
    }

    private static String stringValue(Object value, String fallback) {
        String stored = stringValue(value);
        return stored.isEmpty() ? fallback : stored;
    }

    private static long longValue(Object value) {
        return value instanceof Number ? ((Number) value).longValue() : 0L;
    }

    private static boolean booleanValue(Object value) {
        return value instanceof Boolean && (Boolean) value;
    }

    private static String clean(String value) {
        return value == null ? "" : value.trim();
    }

    public interface Listener {
        void onWeChatPayResult(PaymentClientResult result);
    }

    /**
     * Narrows close() to throw no checked exception, so a registration fits try-with-resources
     * without a catch.
     */
    public interface Registration extends AutoCloseable {
        @Override void close();
    }

    /**
     * Storage seam: snapshot returns every stored entry, and mutate removes the given keys, puts
     * the values and reports whether the write persisted.
     */
    interface Backend {
        Map<String, ?> snapshot();
        boolean mutate(Map<String, Object> values, Set<String> keysToRemove);
    }

    private static final class SharedPreferencesBackend implements Backend {
        private final SharedPreferences prefs;

        SharedPreferencesBackend(SharedPreferences prefs) {
            this.prefs = prefs;
        }

        @Override
        public Map<String, ?> snapshot() {
            return new HashMap<>(prefs.getAll());
        }

        @Override
        public boolean mutate(Map<String, Object> values, Set<String> keysToRemove) {
            SharedPreferences.Editor editor = prefs.edit();
            // Removals are queued before puts in the same editor, so a key in both keysToRemove
            // and values ends with the new value; publish relies on this when it removes all keys
            // and writes the result keys.
            for (String key : keysToRemove) {
                editor.remove(key);
            }
            for (Map.Entry<String, Object> value : values.entrySet()) {
                Object stored = value.getValue();
                if (stored instanceof Boolean) {
                    editor.putBoolean(value.getKey(), (Boolean) stored);
                } else if (stored instanceof Number) {
                    // Every number is stored as a long, so an int value reads back as a Long.
                    editor.putLong(value.getKey(), ((Number) stored).longValue());
                } else {
                    editor.putString(value.getKey(), String.valueOf(stored));
                }
            }
            // commit writes synchronously and returns its success, which the bridge passes back to
            // its callers.
            return editor.commit();
        }
    }
}
