/*
 * Keeps pending official payment orders in a private SharedPreferences file, one JSON slot per
 * owner, where the slot key is a fixed prefix plus the SHA-256 hex of the owner identity. Every
 * public method is synchronized and first migrates any old flat single-order keys into a slot.
 * Each then reads a full snapshot, validates it, and applies its changes as one batch through
 * Backend.mutate, throwing when the commit fails. A slot that no longer decodes, or that decodes
 * to another owner, makes owner-specific reads and writes throw rather than overwrite or ignore
 * it.
 */
package com.ixmevio.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Durable, owner-scoped recovery slots for pending official payment orders.
 */
final class PendingOfficialPaymentStore {
    /**
     * Slot keys and the old flat keys live together in this one preferences file.
     */
    private static final String PREFS = "pending_official_payment";
    /**
     * isSlotKey uses this prefix to tell slot entries apart from legacy keys and any other
     * entries.
     */
    private static final String SLOT_PREFIX = "order_slot_v2_";
    /**
     * These strings are the messages of the IllegalStateExceptions thrown on a failed commit, an
     * unreadable or foreign slot, and an order id already held in another owner's slot.
     */
    private static final String WRITE_FAILED_ERROR = "PENDING_OFFICIAL_PAYMENT_WRITE_FAILED";
    private static final String CORRUPTED_SLOT_ERROR = "PENDING_OFFICIAL_PAYMENT_SLOT_CORRUPTED";
    private static final String OWNER_CONFLICT_ERROR =
        "PENDING_OFFICIAL_PAYMENT_OWNER_CONFLICT";
    /**
     * decode returns null for any stored JSON whose schema differs, so changing this value makes
     * every existing slot unreadable.
     */
    private static final int SLOT_SCHEMA_VERSION = 2;
    private static final String KEY_ORDER_ID = "order_id";
    private static final String KEY_CHANNEL = "channel";
    private static final String KEY_ACCOUNT_ID = "account_id";
    private static final String KEY_DEVICE_ID = "device_id";
    private static final String KEY_CREATED_AT = "created_at";
    private static final String KEY_NEXT_QUERY_AT = "next_query_at";
    private static final String KEY_CLOSE_REQUESTED = "close_requested";
    /**
     * The limit applies after trimming and is checked before any slot key is hashed.
     */
    private static final int MAX_OWNER_ID_LENGTH = 256;
    /**
     * These are the keys of the single-order layout; any one of them triggers migration, and all
     * of them are removed together.
     */
    private static final Set<String> LEGACY_KEYS = Collections.unmodifiableSet(new HashSet<>(
        Arrays.asList(KEY_ORDER_ID, KEY_CHANNEL, KEY_ACCOUNT_ID, KEY_DEVICE_ID, KEY_CREATED_AT,
            KEY_NEXT_QUERY_AT, KEY_CLOSE_REQUESTED)));
    /**
     * The backend is the only state; the Context constructor opens the private preferences file.
     */
    private final Backend backend; PendingOfficialPaymentStore(Context context) {
        this(new SharedPreferencesBackend(
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)));
    }
    /**
     * Lets callers and tests supply a Backend directly; null is rejected at construction rather
     * than on first use.
     */
    PendingOfficialPaymentStore(Backend backend) {
        if (backend == null) throw new IllegalArgumentException("backend is required");
        this.backend = backend;
    }
    /**
     * A null or invalid order is dropped silently. It throws when the owner id is too long, when
     * the owner's slot is unreadable or foreign, or when any other slot already holds the same
     * order id. Otherwise it overwrites the owner's slot.
     */
    synchronized void save(PendingOfficialPaymentOrder order) {
        if (order == null || !order.isValid()) return;
        requireSafeOwner(order);
        migrateLegacySlotIfNeeded();
        Map<String, ?> all = backend.snapshot();
        String key = slotKey(order);
        // The result is discarded; the call only makes an unreadable or foreign slot throw instead
        // of being overwritten.
        readOwnedSlotOrThrow(all, key, order.accountId, order.deviceId);
        Set<String> removed = new HashSet<>();
        for (Map.Entry<String, ?> entry : all.entrySet()) {
            String slotKey = entry.getKey();
            // The owner's own slot is skipped, so saving the same order id again for the same
            // owner is allowed.
            if (!isSlotKey(slotKey) || key.equals(slotKey)) continue;
            PendingOfficialPaymentOrder other = decode(entry.getValue());
            if (other != null && order.orderId.equals(other.orderId)) {
                throw new IllegalStateException(OWNER_CONFLICT_ERROR);
            }
        }
        Map<String, String> updates = new HashMap<>();
        updates.put(key, encode(order));
        requireSuccessfulWrite(backend.mutate(updates, removed, false));
    }
    /**
     * The key follows the account when one is given, otherwise the device. A present but
     * unreadable or foreign slot throws rather than returning null.
     */
    synchronized PendingOfficialPaymentOrder loadFor(String accountId, String deviceId) {
        String cleanAccount = clean(accountId);
        String cleanDevice = clean(deviceId);
        // Only when both ids are blank after trimming, for example null and "  ", does this return
        // null without touching storage.
        if (cleanAccount.length() == 0 && cleanDevice.length() == 0) return null;
        requireSafeOwner(cleanAccount, cleanDevice);
        migrateLegacySlotIfNeeded();
        String key = slotKeyForOwner(cleanAccount, cleanDevice);
        return readOwnedSlotOrThrow(backend.snapshot(), key, cleanAccount, cleanDevice);
    }
    /**
     * Unlike loadFor, slots that fail to decode are skipped here. When several slots carry the
     * order id, newer picks one, and a full tie keeps the first found.
     */
    synchronized PendingOfficialPaymentOrder loadByOrderId(String orderId) {
        String cleanOrderId = clean(orderId);
        if (cleanOrderId.length() == 0) return null;
        PendingOfficialPaymentOrder newest = null;
        for (PendingOfficialPaymentOrder order : loadAll()) {
            if (cleanOrderId.equals(order.orderId)) newest = newer(newest, order);
        }
        return newest;
    }
    /**
     * Moves the exact persisted order into the slot of a new owner; returns null when the stored
     * state differs or the target slot is already taken.
     */
    synchronized PendingOfficialPaymentOrder reassignExactOwner(
        PendingOfficialPaymentOrder expected, String targetAccountId, String targetDeviceId
    ) {
        String target = clean(targetAccountId);
        String targetDevice = clean(targetDeviceId);
        // Both the expected order and the target need a non-blank account; a device alone cannot
        // be the target.
        if (expected == null || !expected.isValid() || expected.accountId.length() == 0
            || target.length() == 0) return null;
        requireSafeOwner(expected);
        PendingOfficialPaymentOrder reassigned =
            expected.withOwner(target, targetDevice);
        requireSafeOwner(reassigned);
        migrateLegacySlotIfNeeded();
        Map<String, ?> all = backend.snapshot();
        String oldKey = slotKey(expected);
        String newKey = slotKey(reassigned);
        PendingOfficialPaymentOrder active = readOwnedSlotOrThrow(
            all, oldKey, expected.accountId, expected.deviceId);
        // The stored copy must match the caller's copy, so a caller holding stale state gets null
        // instead of overwriting newer data.
        if (active == null || !active.hasSamePersistedState(expected)) return null;
        // Because an account takes precedence in the key, expected account "a" with device "d1"
        // and target "a" with device "d2" share one key. The slot is then rewritten in place, and
        // the occupancy check is skipped.
        if (!oldKey.equals(newKey)
            && readOwnedSlotOrThrow(all, newKey, reassigned.accountId, reassigned.deviceId)
            != null) {
            return null;
        }
        Map<String, String> updates = new HashMap<>();
        updates.put(newKey, encode(reassigned));
        // The write to the new slot and the removal of the old slot go through one mutate call, so
        // a single commit covers both.
        Set<String> remove = oldKey.equals(newKey)
            ? Collections.<String>emptySet()
            : Collections.singleton(oldKey);
        requireSuccessfulWrite(backend.mutate(updates, remove, false));
        return reassigned;
    }
    @Deprecated
    synchronized PendingOfficialPaymentOrder load() {
        migrateLegacySlotIfNeeded();
        return null;
    }
    /**
     * Removes every slot whose order decodes to this id, whatever its owner. No write happens when
     * nothing matches.
     */
    synchronized void clear(String orderId) {
        String cleanOrderId = clean(orderId);
        if (cleanOrderId.length() == 0) return;
        migrateLegacySlotIfNeeded();
        Map<String, ?> all = backend.snapshot();
        Set<String> remove = new HashSet<>();
        for (Map.Entry<String, ?> entry : all.entrySet()) {
            if (!isSlotKey(entry.getKey())) continue;
            PendingOfficialPaymentOrder order = decode(entry.getValue());
            if (order != null && cleanOrderId.equals(order.orderId)) {
                remove.add(entry.getKey());
            }
        }
        if (!remove.isEmpty()) {
            requireSuccessfulWrite(backend.mutate(Collections.<String, String>emptyMap(), remove, false));
        }
    }
    @Deprecated
    synchronized void clear() {
        migrateLegacySlotIfNeeded();
    }
    /**
     * Entries that are not slots, or that fail to decode, are left out of the result.
     */
    private List<PendingOfficialPaymentOrder> loadAll() {
        migrateLegacySlotIfNeeded();
        List<PendingOfficialPaymentOrder> orders = new ArrayList<>();
        for (Map.Entry<String, ?> entry : backend.snapshot().entrySet()) {
            if (!isSlotKey(entry.getKey())) continue;
            PendingOfficialPaymentOrder order = decode(entry.getValue());
            if (order != null) orders.add(order);
        }
        return orders;
    }
    // Moves the single legacy order into its owner slot and drops the legacy keys. A slot held
    // by another owner leaves the legacy keys untouched.
    private void migrateLegacySlotIfNeeded() {
        Map<String, ?> all = backend.snapshot();
        boolean legacyPresent = false;
        for (String key : LEGACY_KEYS) {
            if (all.containsKey(key)) { legacyPresent = true; break; }
        }
        if (!legacyPresent) return;
        // A missing key or a value of the wrong type becomes "", 0 or false.
        PendingOfficialPaymentOrder legacy = new PendingOfficialPaymentOrder(
            stringValue(all.get(KEY_ORDER_ID)),
            stringValue(all.get(KEY_CHANNEL)),
            stringValue(all.get(KEY_ACCOUNT_ID)),
            stringValue(all.get(KEY_DEVICE_ID)),
            longValue(all.get(KEY_CREATED_AT)),
            longValue(all.get(KEY_NEXT_QUERY_AT)),
            booleanValue(all.get(KEY_CLOSE_REQUESTED)));
        Map<String, String> updates = new HashMap<>();
        // A valid legacy order is merged with any existing slot of the same owner, keeping
        // whichever newer prefers.
        if (legacy.isValid()) {
            requireSafeOwner(legacy);
            String slotKey = slotKey(legacy);
            PendingOfficialPaymentOrder existing = decode(all.get(slotKey));
            // This return skips the write, so migration is attempted again on every later call.
            if (all.containsKey(slotKey)
                && (existing == null || !existing.belongsTo(legacy.accountId, legacy.deviceId))) {
                return;
            }
            updates.put(slotKey, encode(newer(existing, legacy)));
        } else if (legacy.orderId.length() > 0) {
            throw new IllegalStateException(CORRUPTED_SLOT_ERROR);
        }
        requireSuccessfulWrite(backend.mutate(updates, LEGACY_KEYS, false));
    }
    /**
     * Orders are ranked by createdAt, then by nextQueryAt, then by whether a close was requested,
     * and a full tie keeps left. For example, with both created at 100, a right order with
     * nextQueryAt 300 wins over a left with 200. Null on either side yields the other.
     */
    private static PendingOfficialPaymentOrder newer(
        PendingOfficialPaymentOrder left, PendingOfficialPaymentOrder right
    ) {
        if (right == null) return left;
        if (left == null || right.createdAt > left.createdAt) return right;
        if (right.createdAt == left.createdAt && right.nextQueryAt > left.nextQueryAt) return right;
        if (right.createdAt == left.createdAt && right.nextQueryAt == left.nextQueryAt
            && right.closeRequested && !left.closeRequested) return right;
        return left;
    }
    private static void requireSafeOwner(PendingOfficialPaymentOrder order) {
        requireSafeOwner(order.accountId, order.deviceId);
    }
    /**
     * The check uses trimmed lengths, so 256 characters pass and 257 throw.
     */
    private static void requireSafeOwner(String accountId, String deviceId) {
        if (clean(accountId).length() <= MAX_OWNER_ID_LENGTH
            && clean(deviceId).length() <= MAX_OWNER_ID_LENGTH) return;
        throw new IllegalArgumentException("payment owner identity is too long");
    }
    private static String slotKey(PendingOfficialPaymentOrder order) {
        return slotKeyForOwner(order.accountId, order.deviceId);
    }
    /**
     * The result is the prefix followed by 64 lowercase hex characters; when an account is present
     * the device id has no effect on the key.
     */
    private static String slotKeyForOwner(String accountId, String deviceId) {
        String account = clean(accountId);
        String device = clean(deviceId);
        // An account owner takes precedence; the prefixes keep account and device identities apart.
        String identity = account.length() > 0 ? "account:" + account : "device:" + device;
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest(identity.getBytes(StandardCharsets.UTF_8));
            StringBuilder id = new StringBuilder(SLOT_PREFIX.length() + digest.length * 2);
            id.append(SLOT_PREFIX);
            for (byte value : digest) {
                // Masking turns a negative byte into 0–255 so each byte gives exactly two hex
                // digits; byte -1 becomes 255 and then "ff".
                int unsigned = value & 0xff;
                id.append(Character.forDigit(unsigned >>> 4, 16));
                id.append(Character.forDigit(unsigned & 0x0f, 16));
            }
            return id.toString();
        } catch (NoSuchAlgorithmException error) {
            throw new IllegalStateException("SHA-256 is unavailable", error);
        }
    }
    private static boolean isSlotKey(String key) {
        return key != null && key.startsWith(SLOT_PREFIX);
    }
    /**
     * An absent key yields null. A present key whose value does not decode, or decodes to an order
     * that does not belong to this owner, throws CORRUPTED_SLOT_ERROR.
     */
    private static PendingOfficialPaymentOrder readOwnedSlotOrThrow(
        Map<String, ?> all, String key, String accountId, String deviceId
    ) {
        if (!all.containsKey(key)) return null;
        PendingOfficialPaymentOrder order = decode(all.get(key));
        if (order == null || !order.belongsTo(accountId, deviceId)) {
            throw new IllegalStateException(CORRUPTED_SLOT_ERROR);
        }
        return order;
    }
    private static void requireSuccessfulWrite(boolean committed) {
        if (!committed) throw new IllegalStateException(WRITE_FAILED_ERROR);
    }
    /**
     * Slot JSON uses camelCase field names, distinct from the snake_case legacy preference keys.
     */
    private static String encode(PendingOfficialPaymentOrder order) {
        try {
            return new JSONObject()
                .put("schema", SLOT_SCHEMA_VERSION)
                .put("orderId", order.orderId)
                .put("channel", order.channel)
                .put("accountId", order.accountId)
                .put("deviceId", order.deviceId)
                .put("createdAt", order.createdAt)
                .put("nextQueryAt", order.nextQueryAt)
                .put("closeRequested", order.closeRequested)
                .toString();
        } catch (JSONException error) {
            throw new IllegalStateException("Unable to encode pending payment order", error);
        }
    }
    /**
     * The result is null for a non-string, a blank string, malformed JSON, a wrong schema, or an
     * order that fails isValid. Missing fields fall back to "", 0 or false before validation.
     */
    private static PendingOfficialPaymentOrder decode(Object raw) {
        if (!(raw instanceof String) || clean((String) raw).length() == 0) return null;
        try {
            JSONObject object = new JSONObject((String) raw);
            if (object.optInt("schema", 0) != SLOT_SCHEMA_VERSION) return null;
            PendingOfficialPaymentOrder order = new PendingOfficialPaymentOrder(
                object.optString("orderId", ""), object.optString("channel", ""),
                object.optString("accountId", ""), object.optString("deviceId", ""),
                object.optLong("createdAt", 0L), object.optLong("nextQueryAt", 0L),
                object.optBoolean("closeRequested", false));
            return order.isValid() ? order : null;
        } catch (JSONException ignored) {
            return null;
        }
    }
    private static String clean(String value) {
        return value == null ? "" : value.trim();
    }
    private static String stringValue(Object value) {
        return value instanceof String ? (String) value : "";
    }
    private static long longValue(Object value) {
        return value instanceof Number ? ((Number) value).longValue() : 0L;
    }
    private static boolean booleanValue(Object value) {
        return value instanceof Boolean && (Boolean) value;
    }
    /** Narrow atomic-store seam, implemented by SharedPreferences in production. */
    interface Backend {
        Map<String, ?> snapshot();
        boolean mutate(
            Map<String, String> updates, Set<String> removals, boolean clearAllFirst
        );
    }
    private static final class SharedPreferencesBackend implements Backend {
        private final SharedPreferences prefs;
        SharedPreferencesBackend(SharedPreferences prefs) { this.prefs = prefs; }
        @Override public Map<String, ?> snapshot() {
            // The entries are copied into a new HashMap before being returned.
            return new HashMap<>(prefs.getAll());
        }
        @Override public boolean mutate(
            Map<String, String> updates, Set<String> removals, boolean clearAllFirst
        ) {
            SharedPreferences.Editor editor = prefs.edit();
            // Clearing, removals and puts all go into a single Editor, so they are committed
            // together.
            if (clearAllFirst) editor.clear();
            for (String key : removals) editor.remove(key);
            for (Map.Entry<String, String> update : updates.entrySet()) {
                editor.putString(update.getKey(), update.getValue());
            }
            // commit writes synchronously and returns false on failure, which callers turn into
            // WRITE_FAILED_ERROR.
            return editor.commit();
        }
    }
}
