/*
 * Keeps at most one pending purchase intent per owner identity in a private key-value store, each
 * as a schema-2 JSON string under a key hashed from the account, or from the device when there is
 * no account. Every operation is synchronized, takes a fresh snapshot from the Backend, checks
 * that any existing slot decodes and belongs to the expected owner, and then applies its changes
 * through one mutate call. Loads, reassignments and the deprecated entry points first sweep an
 * older ownerless flat-key record once it is at least thirty minutes old. Failed writes in save,
 * reassignment and the sweep throw IllegalStateException, while the clear methods return them as
 * false.
 */
package com.ixmevio.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

final class PendingPurchaseStore {
    /**
     * Storage abstraction the store depends on; the store decides what to write from a snapshot
     * and treats a false from mutate as a failed write, and every call here passes clearAll as
     * false.
     */
    interface Backend {
        Map<String, ?> snapshot();

        boolean mutate(Map<String, String> values, Set<String> removals, boolean clearAll);
    }

    /**
     * Preferences file opened in private mode by the Context constructor; the hashed slots and the
     * legacy flat keys live side by side in it.
     */
    private static final String PREFS = "hui_liao_pending_purchase";
    /**
     * Each slot key is this prefix followed by the 64 lowercase hex digits of a SHA-256 digest, 81
     * characters in all.
     */
    private static final String SLOT_PREFIX = "purchase_slot_v2_";
    /**
     * Written into every encoded slot; decode rejects any other value, so a slot with another
     * schema reads as absent in clearFor and as corrupted where ownership is checked.
     */
    private static final int SLOT_SCHEMA_VERSION = 2;
    /**
     * Checked after trimming: an identity of exactly 256 characters passes, and 257 is rejected.
     */
    private static final int MAX_OWNER_ID_LENGTH = 256;

    private static final String KEY_PLAN = "plan";
    private static final String KEY_NAME = "name";
    private static final String KEY_PRICE = "price";
    private static final String KEY_DESCRIPTION = "description";
    private static final String KEY_SUBSCRIPTION = "subscription";
    private static final String KEY_RETURN_TAB = "return_tab";
    private static final String KEY_PAYMENT_CHANNEL = "payment_channel";
    private static final String KEY_IDEMPOTENCY = "idempotency";
    private static final String KEY_CREATED_AT = "created_at";
    /**
     * Flat keys of the older ownerless record; the sweep counts the record as present if any one
     * of them exists and removes all nine together.
     */
    private static final Set<String> LEGACY_KEYS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            KEY_PLAN, KEY_NAME, KEY_PRICE, KEY_DESCRIPTION, KEY_SUBSCRIPTION,
            KEY_RETURN_TAB, KEY_PAYMENT_CHANNEL, KEY_IDEMPOTENCY, KEY_CREATED_AT)));
    private static final String WRITE_FAILED_ERROR = "PENDING_PURCHASE_WRITE_FAILED";
    private static final String CORRUPTED_SLOT_ERROR = "PENDING_PURCHASE_SLOT_CORRUPTED";

    private final Backend backend;

    PendingPurchaseStore(Context context) {
        this(new SharedPreferencesBackend(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)));
    }

    /**
     * Rejects a null backend up front, so later calls never check it.
     */
    PendingPurchaseStore(Backend backend) {
        if (backend == null) {
            throw new IllegalArgumentException("backend is required");
        }
        this.backend = backend;
    }

    /**
     * Silently ignores a null or incomplete intent or one without a positive creation time, but
     * throws when it has no owner or an overlong identity. A valid slot for the same owner is
     * simply replaced.
     */
    synchronized void save(PendingPurchaseIntent intent) {
        if (intent == null || !intent.isComplete() || intent.createdAt <= 0) {
            return;
        }
        if (!intent.hasOwner()) {
            throw new IllegalArgumentException("pending purchase owner is required");
        }
        requireSafeOwner(intent.accountId, intent.deviceId);
        Map<String, ?> snapshot = backend.snapshot();
        String key = slotKey(intent.accountId, intent.deviceId);
        // The result is ignored; the read is there so that a slot that will not decode or fails
        // the owner check throws instead of being overwritten.
        readOwnedSlotOrThrow(snapshot, key, intent.accountId, intent.deviceId);
        HashMap<String, String> values = new HashMap<>();
        values.put(key, encode(intent));
        requireSuccessfulWrite(backend.mutate(values, Collections.<String>emptySet(), false));
    }

    /**
     * Like loadForPreservingExpiry, but an intent whose canResume check fails at the current time
     * is deleted and reported as null. The delete passes the intent's idempotency key, so it
     * removes the slot only while it still holds that intent, and its result is ignored.
     */
    synchronized PendingPurchaseIntent loadFor(String accountId, String deviceId) {
        PendingPurchaseIntent intent = loadForPreservingExpiry(accountId, deviceId);
        if (intent == null) {
            return null;
        }
        if (!intent.canResume(System.currentTimeMillis())) {
            clearFor(accountId, deviceId, intent.idempotencyKey);
            return null;
        }
        return intent;
    }

    /**
     * Returns the stored intent without any expiry check, or null when both identifiers are blank
     * or no slot exists; throws on an overlong identity or on a slot that will not decode or fails
     * the owner check.
     */
    synchronized PendingPurchaseIntent loadForPreservingExpiry(String accountId, String deviceId) {
        cleanupExpiredLegacyOwnerlessSlot(System.currentTimeMillis());
        String account = clean(accountId);
        String device = clean(deviceId);
        if (account.length() == 0 && device.length() == 0) {
            return null;
        }
        requireSafeOwner(account, device);
        String key = slotKey(account, device);
        return readOwnedSlotOrThrow(backend.snapshot(), key, account, device);
    }

    /**
     * Compare-and-set move of an account-owned intent to a new owner. Returns null without writing
     * when the observed intent is incomplete, has no positive creation time or no account, the
     * target account is blank, the stored slot differs from what was observed, or the target slot
     * is taken; otherwise returns the re-owned intent.
     */
    synchronized PendingPurchaseIntent reassignExactOwner(
            PendingPurchaseIntent observed, String targetAccountId, String targetDeviceId) {
        String targetAccount = clean(targetAccountId);
        String targetDevice = clean(targetDeviceId);
        if (observed == null || !observed.isComplete() || observed.createdAt <= 0
                || observed.accountId.length() == 0 || targetAccount.length() == 0) {
            return null;
        }
        requireSafeOwner(observed.accountId, observed.deviceId);
        PendingPurchaseIntent target = observed.withOwner(targetAccount, targetDevice);
        requireSafeOwner(target.accountId, target.deviceId);
        cleanupExpiredLegacyOwnerlessSlot(System.currentTimeMillis());
        Map<String, ?> snapshot = backend.snapshot();
        // Keys depend only on the account when one is set, so keeping the account and changing
        // only the device gives the same key: the slot is rewritten in place and nothing is
        // removed.
        String oldKey = slotKey(observed.accountId, observed.deviceId);
        String newKey = slotKey(target.accountId, target.deviceId);
        PendingPurchaseIntent current = readOwnedSlotOrThrow(
                snapshot, oldKey, observed.accountId, observed.deviceId);
        if (current == null || !current.hasSamePersistedState(observed)) {
            return null;
        }
        // When the keys differ, an occupied target slot aborts the move instead of overwriting
        // another intent, and a corrupted target slot throws.
        if (!oldKey.equals(newKey)
                && readOwnedSlotOrThrow(snapshot, newKey, target.accountId, target.deviceId) != null) {
            return null;
        }
        HashMap<String, String> values = new HashMap<>();
        values.put(newKey, encode(target));
        Set<String> removeOld = oldKey.equals(newKey)
                ? Collections.<String>emptySet()
                : Collections.singleton(oldKey);
        // Writing the new slot and removing the old one go through a single mutate call, and a
        // false result throws instead of returning the target.
        requireSuccessfulWrite(backend.mutate(values, removeOld, false));
        return target;
    }

    /**
     * Deletes the slot only when it decodes and belongs to this owner; decode is used directly, so
     * a corrupted slot gives false instead of throwing, and a failed write is returned as false.
     */
    synchronized boolean clearFor(String accountId, String deviceId) {
        String account = clean(accountId);
        String device = clean(deviceId);
        if (account.length() == 0 && device.length() == 0) {
            return false;
        }
        requireSafeOwner(account, device);
        String key = slotKey(account, device);
        PendingPurchaseIntent current = decode(backend.snapshot().get(key));
        if (current == null || !current.belongsTo(account, device)) {
            return false;
        }
        return backend.mutate(Collections.<String, String>emptyMap(), Collections.singleton(key), false);
    }

    /**
     * Same as the two-argument form, but the stored idempotency key must also equal the trimmed
     * given one, so a slot already holding an intent with another key is left alone.
     */
    synchronized boolean clearFor(String accountId, String deviceId, String idempotencyKey) {
        String account = clean(accountId);
        String device = clean(deviceId);
        String idempotency = clean(idempotencyKey);
        if ((account.length() == 0 && device.length() == 0) || idempotency.length() == 0) {
            return false;
        }
        requireSafeOwner(account, device);
        String key = slotKey(account, device);
        PendingPurchaseIntent current = decode(backend.snapshot().get(key));
        if (current == null || !current.belongsTo(account, device)
                || !idempotency.equals(current.idempotencyKey)) {
            return false;
        }
        return backend.mutate(Collections.<String, String>emptyMap(), Collections.singleton(key), false);
    }

    /** Ownerless purchases are never resumable; only expired legacy data is cleaned up. */
    @Deprecated
    synchronized PendingPurchaseIntent load() {
        long now = System.currentTimeMillis();
        cleanupExpiredLegacyOwnerlessSlot(now);
        return null;
    }

    /** Ownerless purchases are never resumable; only expired legacy data is cleaned up. */
    @Deprecated
    synchronized PendingPurchaseIntent loadPreservingExpiry() {
        long now = System.currentTimeMillis();
        cleanupExpiredLegacyOwnerlessSlot(now);
        return null;
    }

    /** Only exact v2 owner clear is supported; this only cleans up expired legacy data. */
    @Deprecated
    synchronized void clear() {
        long now = System.currentTimeMillis();
        cleanupExpiredLegacyOwnerlessSlot(now);
    }

    private void cleanupExpiredLegacyOwnerlessSlot(long now) {
        Map<String, ?> snapshot = backend.snapshot();
        boolean present = false;
        for (String key : LEGACY_KEYS) {
            if (snapshot.containsKey(key)) {
                present = true;
                break;
            }
        }
        if (!present) {
            return;
        }
        // Only a numeric created_at counts; a missing, non-numeric or non-positive value, or a
        // time later than now, leaves the record in place. With created_at equal to now minus
        // 1,800,000 ms the record is removed, and one millisecond younger it stays.
        long createdAt = longValue(snapshot.get(KEY_CREATED_AT));
        if (createdAt <= 0 || now < createdAt) {
            return;
        }
        // Physical cleanup of expired ownerless legacy data; it is never resumed.
        if (now - createdAt >= 30 * 60 * 1000L) {
            requireSuccessfulWrite(backend.mutate(Collections.<String, String>emptyMap(), LEGACY_KEYS, false));
        }
    }

    private static void requireSuccessfulWrite(boolean written) {
        if (!written) {
            throw new IllegalStateException(WRITE_FAILED_ERROR);
        }
    }

    /**
     * Lengths are measured after trimming, so surrounding whitespace does not count, and null
     * counts as empty.
     */
    private static void requireSafeOwner(String accountId, String deviceId) {
        if (clean(accountId).length() > MAX_OWNER_ID_LENGTH
                || clean(deviceId).length() > MAX_OWNER_ID_LENGTH) {
            throw new IllegalArgumentException("pending purchase owner identity is too long");
        }
    }

    /**
     * Uses the trimmed account when it is non-empty, otherwise the trimmed device, so the device
     * never affects the key of an account-owned slot; with a blank account and device "d1" the
     * UTF-8 bytes of "device:d1" are hashed.
     */
    private static String slotKey(String accountId, String deviceId) {
        String account = clean(accountId);
        String device = clean(deviceId);
        String identity = account.length() > 0
                ? "account:" + account
                : "device:" + device;
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(identity.getBytes(StandardCharsets.UTF_8));
            StringBuilder out = new StringBuilder(SLOT_PREFIX.length() + digest.length * 2);
            out.append(SLOT_PREFIX);
            for (byte item : digest) {
                // The byte is sign-extended to int before shifting, so the mask is what keeps just
                // the high nibble: for byte 0xff, item >>> 4 is 0x0fffffff and masking gives 15,
                // written as 'f'.
                out.append(Character.forDigit((item >>> 4) & 0x0f, 16));
                out.append(Character.forDigit(item & 0x0f, 16));
            }
            return out.toString();
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("SHA-256 is unavailable", exception);
        }
    }

    /**
     * An absent key gives null; a present value that decode rejects or that fails the owner check
     * throws CORRUPTED_SLOT_ERROR, so callers neither return nor overwrite such a slot.
     */
    private static PendingPurchaseIntent readOwnedSlotOrThrow(Map<String, ?> snapshot,
                                                              String key,
                                                              String expectedAccountId,
                                                              String expectedDeviceId) {
        if (!snapshot.containsKey(key)) {
            return null;
        }
        PendingPurchaseIntent intent = decode(snapshot.get(key));
        if (intent == null || !intent.belongsTo(expectedAccountId, expectedDeviceId)) {
            throw new IllegalStateException(CORRUPTED_SLOT_ERROR);
        }
        return intent;
    }

    private static String encode(PendingPurchaseIntent intent) {
        try {
            return new JSONObject()
                    .put("schema", SLOT_SCHEMA_VERSION)
                    .put("planKey", intent.planKey)
                    .put("planName", intent.planName)
                    .put("price", intent.price)
                    .put("description", intent.description)
                    .put("subscription", intent.subscription)
                    .put("returnTab", intent.returnTab)
                    .put("paymentChannel", intent.paymentChannel)
                    .put("idempotencyKey", intent.idempotencyKey)
                    .put("createdAt", intent.createdAt)
                    .put("accountId", intent.accountId)
                    .put("deviceId", intent.deviceId)
                    .toString();
        } catch (JSONException exception) {
            throw new IllegalStateException("Unable to encode pending purchase intent", exception);
        }
    }

    /**
     * Returns null for non-strings, blank text, malformed JSON, a schema other than 2, an
     * incomplete intent, no owner or a non-positive creation time; missing fields default to
     * empty, false or 0 before those checks.
     */
    private static PendingPurchaseIntent decode(Object value) {
        if (!(value instanceof String) || clean((String) value).length() == 0) {
            return null;
        }
        try {
            JSONObject source = new JSONObject((String) value);
            if (source.optInt("schema", 0) != SLOT_SCHEMA_VERSION) {
                return null;
            }
            PendingPurchaseIntent intent = new PendingPurchaseIntent(
                    source.optString("planKey", ""),
                    source.optString("planName", ""),
                    source.optString("price", ""),
                    source.optString("description", ""),
                    source.optBoolean("subscription", false),
                    source.optString("returnTab", ""),
                    source.optString("paymentChannel", ""),
                    source.optString("idempotencyKey", ""),
                    source.optLong("createdAt", 0L),
                    source.optString("accountId", ""),
                    source.optString("deviceId", ""));
            if (!intent.isComplete() || !intent.hasOwner() || intent.createdAt <= 0) {
                return null;
            }
            // An overlong owner throws IllegalArgumentException here, and the catch below turns
            // that, like any IllegalArgumentException raised while building the intent, into null.
            requireSafeOwner(intent.accountId, intent.deviceId);
            return intent;
        } catch (JSONException | IllegalArgumentException exception) {
            return null;
        }
    }

    /**
     * Backend over one SharedPreferences file; snapshot copies getAll into a new HashMap, so the
     * store reads a map that later edits do not change.
     */
    private static final class SharedPreferencesBackend implements Backend {
        private final SharedPreferences preferences;

        SharedPreferencesBackend(SharedPreferences preferences) {
            this.preferences = preferences;
        }

        @Override
        public Map<String, ?> snapshot() {
            return new HashMap<>(preferences.getAll());
        }

        @Override
        public boolean mutate(Map<String, String> values, Set<String> removals, boolean clearAll) {
            // Applies the clear, the removals and the puts on one editor and commits
            // synchronously, returning commit's success flag.
            SharedPreferences.Editor editor = preferences.edit();
            if (clearAll) {
                editor.clear();
            }
            for (String key : removals) {
                editor.remove(key);
            }
            for (Map.Entry<String, String> entry : values.entrySet()) {
                editor.putString(entry.getKey(), entry.getValue());
            }
            return editor.commit();
        }
    }

    /**
     * Non-numbers, strings included, become 0, which the sweep treats as no usable timestamp.
     */
    private static long longValue(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return 0L;
    }

    /**
     * Null becomes empty and surrounding whitespace is dropped, so blank identifiers count as
     * absent everywhere in the store.
     */
    private static String clean(String value) {
        return value == null ? "" : value.trim();
    }
}
