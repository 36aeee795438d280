/*
 * Keeps each owner's analysis history as one JSON array in SharedPreferences, under a key built
 * from a SHA-256 hash of the owner token, where an account id takes precedence over a device id.
 * bindOwner selects the owner and, when allowed, imports the shared legacy list once. migrateOwner
 * moves records to another owner and leaves a redirect that locks the old one out. Every write is
 * committed synchronously and read back, and a failed write or unreadable data clears ownerReady,
 * so reads and writes are refused until the owner is bound again.
 */
package com.ixmevio.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class HistoryStore {
    private static final String PREFS = "history";
    private static final String KEY_OWNER_RECORDS_PREFIX = "records_owner_";
    private static final String KEY_OWNER_REDIRECT_PREFIX = "records_owner_redirect_";
    private static final String KEY_LEGACY_CLAIM = "records_legacy_claim";
    private static final String KEY_RECORDS = "records";
    private static final int MAX_RECORDS = 20;
    private final SharedPreferences prefs;
    private String ownerToken = "";
    private String ownerRecordsKey = "";
    /**
     * Reads and writes are allowed only while ownerReady is true, ownerRedirected is false and a
     * records key is set, as canAccessOwner checks.
     */
    private boolean ownerReady;
    private boolean ownerRedirected;

    HistoryStore(Context context, String accountId, String deviceId) {
        this(context, accountId, deviceId, true);
    }

    HistoryStore(Context context, String accountId, String deviceId, boolean allowLegacyMigration) {
        this(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE),
                accountId, deviceId, allowLegacyMigration);
    }

    HistoryStore(SharedPreferences prefs, String accountId, String deviceId) {
        this(prefs, accountId, deviceId, true);
    }

    HistoryStore(SharedPreferences prefs, String accountId, String deviceId, boolean allowLegacyMigration) {
        this.prefs = prefs;
        bindOwner(accountId, deviceId, allowLegacyMigration);
    }

    synchronized boolean bindOwner(String accountId, String deviceId) {
        return bindOwner(accountId, deviceId, true);
    }

    /**
     * Returns true only when the new owner can be used at once. A blank owner or a failed legacy
     * import leaves the store unusable. A redirected owner is marked ready but still returns
     * false, since its records moved elsewhere. Passing false for allowLegacyMigration makes the
     * owner ready without touching the legacy list.
     */
    synchronized boolean bindOwner(String accountId, String deviceId, boolean allowLegacyMigration) {
        String nextOwner = ownerToken(accountId, deviceId);
        ownerToken = nextOwner;
        ownerRecordsKey = nextOwner.length() == 0 ? "" : ownerRecordsKey(nextOwner);
        ownerRedirected = nextOwner.length() > 0 && prefs.contains(ownerRedirectKey(nextOwner));
        ownerReady = nextOwner.length() > 0 && (ownerRedirected
                || !allowLegacyMigration || migrateLegacyRecords(nextOwner, ownerRecordsKey));
        return ownerReady && !ownerRedirected;
    }

    /**
     * Moves the device-only owner's records to the account owner. An empty account id makes the
     * source token the device token.
     */
    synchronized boolean adoptDeviceOwner(String newAccountId, String localDeviceId) {
        return migrateOwner("", localDeviceId, newAccountId, localDeviceId);
    }

    /** Moves the records of one owner to another and leaves a redirect under the old owner. */
    synchronized boolean migrateOwner(String oldAccountId, String oldDeviceId,
                                      String newAccountId, String newDeviceId) {
        String source = ownerToken(oldAccountId, oldDeviceId);
        String target = ownerToken(newAccountId, newDeviceId);
        if (source.length() == 0 || target.length() == 0) return false;
        // When both sides give the same token, nothing moves, and the call only rebinds, without
        // legacy import, if that token is the current owner.
        if (source.equals(target)) {
            return source.equals(ownerToken) && bindOwner(newAccountId, newDeviceId, false);
        }

        String sourceKey = ownerRecordsKey(source), targetKey = ownerRecordsKey(target);
        String sourceRedirectKey = ownerRedirectKey(source);
        // Detects a migration that already finished: the redirect points at the target, the source
        // records are gone, the target is not itself redirected and its records still parse. Here
        // mergeArrays with a single input serves only as a parse check. In that case the store is
        // just rebound to the target.
        if (target.equals(prefs.getString(sourceRedirectKey, ""))
                && (source.equals(ownerToken) || target.equals(ownerToken))
                && !prefs.contains(sourceKey) && !prefs.contains(ownerRedirectKey(target))
                && prefs.getString(targetKey, null) != null
                && mergeArrays(prefs.getString(targetKey, null), null) != null) {
            return bindOwner(newAccountId, newDeviceId, false);
        }
        // A real move needs the source to be the bound, accessible owner and neither side to be
        // redirected, which also keeps redirects from chaining.
        if (prefs.contains(sourceRedirectKey) || prefs.contains(ownerRedirectKey(target))
                || !source.equals(ownerToken) || !canAccessOwner()) return false;

        String sourceJson = prefs.getString(sourceKey, null);
        String targetJson = prefs.getString(targetKey, null);
        // Target records come first, and source records are appended only if they are not
        // duplicates, until 20 are held. For example, 15 target records and 10 new source records
        // give the 15 plus the first 5 source ones.
        String mergedJson = mergeArrays(targetJson, sourceJson);
        if (mergedJson == null) return false;
        // The merged list, the redirect and the removal of the source list go in one edit, so they
        // are committed together.
        boolean committed = prefs.edit()
                .putString(targetKey, mergedJson)
                .putString(sourceRedirectKey, target)
                .remove(sourceKey)
                .commit();
        boolean sourceRemoved = !prefs.contains(sourceKey);
        boolean targetWritten = mergedJson.equals(prefs.getString(targetKey, null));
        boolean redirectWritten = target.equals(prefs.getString(sourceRedirectKey, null));
        if (committed && targetWritten && redirectWritten && sourceRemoved) {
            ownerToken = target;
            ownerRecordsKey = targetKey;
            ownerRedirected = false;
            ownerReady = true;
            return true;
        }
        // On failure, if the redirect did land, the old owner is marked redirected, so
        // canAccessOwner blocks it from then on.
        ownerRedirected = prefs.contains(sourceRedirectKey);
        ownerReady = ownerReady || ownerRedirected;
        return false;
    }

    synchronized String currentOwnerToken() {
        return ownerToken;
    }

    /**
     * A missing key reads as an empty array. Any element that fails to parse discards the whole
     * list and clears ownerReady, so the store stops writing over data it could not read.
     */
    synchronized List<HistoryRecord> all() {
        ArrayList<HistoryRecord> records = new ArrayList<>();
        if (!canAccessOwner()) return records;
        try {
            JSONArray array = new JSONArray(prefs.getString(ownerRecordsKey, "[]"));
            for (int i = 0; i < array.length(); i++) records.add(fromJson(array.getJSONObject(i)));
        } catch (JSONException ignored) {
            ownerReady = false;
            records.clear();
        }
        return records;
    }

    /**
     * Index 0 is the newest record because add puts the new one first.
     */
    synchronized HistoryRecord latest() {
        List<HistoryRecord> records = all();
        return records.size() > 0 ? records.get(0) : null;
    }

    synchronized boolean add(HistoryRecord record) {
        if (!canAccessOwner() || record == null) return false;
        try {
            JSONArray next = new JSONArray();
            next.put(toJson(record));
            List<HistoryRecord> old = all();
            // all may have cleared ownerReady on unreadable stored data. Stopping here keeps that
            // data from being replaced by a list holding only the new record.
            if (!ownerReady) return false;
            // Keeps at most MAX_RECORDS - 1 older records, so with the new one the list never
            // exceeds MAX_RECORDS.
            for (int i = 0; i < old.size() && i < MAX_RECORDS - 1; i++) next.put(toJson(old.get(i)));
            return writeOwnerRecords(next.toString());
        } catch (JSONException ignored) {
            return false;
        }
    }

    synchronized boolean clear() {
        // Writes an empty array instead of removing the key, so clearing goes through the same
        // read-back check.
        return canAccessOwner() && writeOwnerRecords("[]");
    }

    String formatTime(long ts) {
        return new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(new Date(ts));
    }

    /**
     * Returns true when there is no legacy list or it was already claimed. Otherwise the merged
     * list and the claim are committed and verified together before the legacy key is removed in a
     * second commit. If only that removal fails, the next bind finds the claim and returns true
     * without importing twice.
     */
    private boolean migrateLegacyRecords(String ownerToken, String ownerRecordsKey) {
        String legacy = prefs.getString(KEY_RECORDS, null);
        if (legacy == null) return true;
        // Only the first owner to claim the legacy records imports them; later owners start without them.
        String priorClaim = prefs.getString(KEY_LEGACY_CLAIM, "");
        if (priorClaim.length() > 0) {
            return true;
        }
        String current = prefs.getString(ownerRecordsKey, null);
        String merged = mergeArrays(current, legacy);
        if (merged == null) return false;
        boolean committed = prefs.edit()
                .putString(ownerRecordsKey, merged)
                .putString(KEY_LEGACY_CLAIM, ownerToken)
                .commit();
        if (!committed || !merged.equals(prefs.getString(ownerRecordsKey, null))
                || !ownerToken.equals(prefs.getString(KEY_LEGACY_CLAIM, null))) return false;
        return prefs.edit().remove(KEY_RECORDS).commit() && !prefs.contains(KEY_RECORDS);
    }

    private boolean writeOwnerRecords(String json) {
        boolean committed = prefs.edit().putString(ownerRecordsKey, json).commit();
        // The value is read back, so a commit that reports success but stored something else still
        // counts as a failure.
        boolean verified = json.equals(prefs.getString(ownerRecordsKey, null));
        if (!committed || !verified) {
            // A process must not keep accepting writes after an ambiguous/failed persistence.
            ownerReady = false;
            return false;
        }
        return true;
    }

    private boolean canAccessOwner() {
        return ownerReady && !ownerRedirected && ownerRecordsKey.length() > 0;
    }

    /**
     * Combines JSON arrays in order, skipping records whose fingerprint was already seen and
     * stopping at MAX_RECORDS; a null input counts as empty. Returns null if any input or element
     * fails to parse, which callers treat as failure.
     */
    private static String mergeArrays(String... arrays) {
        try {
            JSONArray merged = new JSONArray();
            HashSet<String> seen = new HashSet<>();
            for (String raw : arrays) {
                JSONArray source = new JSONArray(raw == null ? "[]" : raw);
                for (int i = 0; i < source.length() && merged.length() < MAX_RECORDS; i++) {
                    JSONObject record = source.getJSONObject(i);
                    if (seen.add(recordFingerprint(record))) merged.put(record);
                }
            }
            return merged.toString();
        } catch (JSONException ignored) {
            return null;
        }
    }

    /**
     * Joins every stored field with a control-character separator, so two records count as
     * duplicates only if all fields match; a missing createdAt counts as 0.
     */
    private static String recordFingerprint(JSONObject record) {
        return record.optLong("createdAt", 0L) + "\u001f"
                + record.optString("relation", "") + "\u001f"
                + record.optString("scene", "") + "\u001f"
                + record.optString("goal", "") + "\u001f"
                + record.optString("style", "") + "\u001f"
                + record.optString("chatPreview", "") + "\u001f"
                + record.optString("chatFullText", "") + "\u001f"
                + record.optString("currentRead", "") + "\u001f"
                + record.optString("meanings", "") + "\u001f"
                + record.optString("evidence", "") + "\u001f"
                + record.optString("risk", "") + "\u001f"
                + record.optString("replies", "") + "\u001f"
                + record.optString("inspirationReplies", "") + "\u001f"
                + record.optString("replyOptions", "") + "\u001f"
                + record.optString("tip", "");
    }

    /**
     * Trims both ids and prefers the account. For example, account " 42 " gives "account:42",
     * while a blank account and a blank device give an empty token, meaning no owner.
     */
    private static String ownerToken(String accountId, String deviceId) {
        String account = clean(accountId);
        if (account.length() > 0) return "account:" + account;
        String device = clean(deviceId);
        return device.length() == 0 ? "" : "device:" + device;
    }

    private static String ownerRecordsKey(String ownerToken) {
        return KEY_OWNER_RECORDS_PREFIX + ownerHash(ownerToken);
    }

    private static String ownerRedirectKey(String ownerToken) {
        return KEY_OWNER_REDIRECT_PREFIX + ownerHash(ownerToken);
    }

    /**
     * Gives the lowercase hex of the SHA-256 digest, 64 characters long. If the digest cannot be
     * computed, an IllegalStateException is thrown, which propagates out of bindOwner and the
     * constructors.
     */
    private static String ownerHash(String value) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder out = new StringBuilder(digest.length * 2);
            for (byte octet : digest)
                out.append(String.format(Locale.US, "%02x", octet & 0xff));
            return out.toString();
        } catch (Exception e) {
            throw new IllegalStateException("HISTORY_OWNER_HASH_UNAVAILABLE", e);
        }
    }

    private static String clean(String value) {
        return value == null ? "" : value.trim();
    }

    private JSONObject toJson(HistoryRecord r) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("createdAt", r.createdAt);
        o.put("relation", r.relation);
        o.put("scene", r.scene);
        o.put("goal", r.goal);
        o.put("style", r.style);
        o.put("chatPreview", r.chatPreview);
        o.put("chatFullText", r.chatFullText);
        o.put("currentRead", r.currentRead);
        o.put("meanings", r.meanings);
        o.put("evidence", r.evidence);
        o.put("risk", r.risk);
        o.put("replies", r.replies);
        o.put("inspirationReplies", r.inspirationReplies);
        o.put("replyOptions", r.replyOptions);
        o.put("tip", r.tip);
        return o;
    }

    /**
     * Missing fields get defaults: createdAt becomes the current time, relation, scene, goal and
     * style get fixed labels, chatFullText falls back to chatPreview, and the rest become empty
     * strings.
     */
    private HistoryRecord fromJson(JSONObject o) {
        return new HistoryRecord(o.optLong("createdAt", System.currentTimeMillis()),
                o.optString("relation", "暧昧对象"),
                o.optString("scene", "自动判断"),
                o.optString("goal", "自然升温"),
                o.optString("style", "有边界"),
                o.optString("chatPreview", ""),
                o.optString("chatFullText", o.optString("chatPreview", "")),
                o.optString("currentRead", ""),
                o.optString("meanings", ""),
                o.optString("evidence", ""),
                o.optString("risk", ""),
                o.optString("replies", ""),
                o.optString("inspirationReplies", ""),
                o.optString("replyOptions", ""),
                o.optString("tip", ""));
    }
}
