/*
 * Keeps up to 50 favorite replies as a JSON array in SharedPreferences, under a key made by
 * SHA-256 hashing an owner token built from the account id, or from the device id when the account
 * is blank. Binding an owner can first merge the older shared "replies" list into that owner's
 * list once, guarded by a claim key. migrateOwner merges one owner's list into another's, deletes
 * the source, and writes a redirect key that locks the old owner out. Each read or write checks
 * canAccessOwner, and a failed commit or unparseable JSON clears ownerReady until the owner is
 * bound again.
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
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class FavoriteStore {
    private static final String PREFS = "favorites";
    private static final String KEY_REPLIES = "replies";
    private static final String KEY_OWNER_REPLIES_PREFIX = "replies_owner_";
    private static final String KEY_OWNER_REDIRECT_PREFIX = "replies_owner_redirect_";
    private static final String KEY_LEGACY_CLAIM = "replies_legacy_claim";
    /**
     * Cap on stored replies: add drops the oldest entries past it, and merges stop copying once
     * the result reaches it.
     */
    private static final int MAX_FAVORITES = 50;

    private final SharedPreferences prefs;
    private String ownerToken = "";
    private String ownerRepliesKey = "";
    private boolean ownerRedirected;
    /**
     * Cleared by any failed commit or parse error, so later calls refuse to touch a list that may
     * be corrupt or only partly written.
     */
    private boolean ownerReady;

    FavoriteStore(Context context, String accountId, String deviceId) {
        this(context, accountId, deviceId, true);
    }

    FavoriteStore(Context context, String accountId, String deviceId, boolean adoptLegacy) {
        this(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE), accountId, deviceId, adoptLegacy);
    }

    FavoriteStore(SharedPreferences prefs, String accountId, String deviceId) {
        this(prefs, accountId, deviceId, true);
    }

    FavoriteStore(SharedPreferences prefs, String accountId, String deviceId, boolean adoptLegacy) {
        this.prefs = prefs;
        bindOwner(accountId, deviceId, adoptLegacy);
    }

    synchronized boolean bindOwner(String accountId, String deviceId) {
        return bindOwner(accountId, deviceId, true);
    }

    /**
     * Returns true only when the store is usable; a blank token leaves it unready, and an owner
     * that has a redirect key counts as ready but is still blocked by canAccessOwner.
     */
    synchronized boolean bindOwner(String accountId, String deviceId, boolean adoptLegacy) {
        ownerToken = ownerToken(accountId, deviceId);
        ownerRepliesKey = ownerToken.length() == 0 ? "" : ownerRepliesKey(ownerToken);
        ownerRedirected = ownerToken.length() > 0 && prefs.contains(ownerRedirectKey(ownerToken));
        ownerReady = ownerToken.length() > 0
                && (ownerRedirected || !adoptLegacy || migrateLegacyReplies(ownerToken, ownerRepliesKey));
        return ownerReady && !ownerRedirected;
    }

    synchronized boolean adoptDeviceOwner(String accountId, String deviceId) {
        // fromToken is always "device:" plus the device id; with a blank accountId the target
        // token is the same, so the call only rebinds.
        return migrateOwner("", deviceId, accountId, deviceId);
    }

    synchronized boolean migrateOwner(
            String fromAccountId,
            String fromDeviceId,
            String toAccountId,
            String toDeviceId) {
        String fromToken = ownerToken(fromAccountId, fromDeviceId);
        String toToken = ownerToken(toAccountId, toDeviceId);
        if (fromToken.length() == 0 || toToken.length() == 0) return false;
        // Same source and target: rebind only if already bound to that owner, skipping legacy
        // adoption.
        if (fromToken.equals(toToken)) {
            return fromToken.equals(ownerToken) && bindOwner(toAccountId, toDeviceId, false);
        }
        String fromKey = ownerRepliesKey(fromToken);
        String toKey = ownerRepliesKey(toToken);
        String fromRedirectKey = ownerRedirectKey(fromToken);
        // A previous migration already completed: just rebind to the target owner.
        if (toToken.equals(prefs.getString(fromRedirectKey, ""))
                && (fromToken.equals(ownerToken) || toToken.equals(ownerToken))
                && !prefs.contains(fromKey)
                && !prefs.contains(ownerRedirectKey(toToken))
                && prefs.getString(toKey, null) != null) {
            // Parsing the target list here only checks that it is valid JSON; a corrupt target
            // returns null and the rebind is refused.
            String recovered = mergeArrays(prefs.getString(toKey, null), null);
            return recovered != null && bindOwner(toAccountId, toDeviceId, false);
        }
        // Refuses when either side is already redirected, the store is not bound to the source, or
        // the source is currently unusable.
        if (prefs.contains(fromRedirectKey)
                || prefs.contains(ownerRedirectKey(toToken))
                || !fromToken.equals(ownerToken)
                || !canAccessOwner()) return false;
        // Target entries come first, so on a duplicate text the target's copy wins, and the result
        // stops at 50.
        String merged = mergeArrays(prefs.getString(toKey, null), prefs.getString(fromKey, null));
        if (merged == null) return false;
        // One commit writes the target list and the redirect and removes the source list, so no
        // state is left where both lists hold the data.
        boolean committed = prefs.edit()
                .putString(toKey, merged)
                .putString(fromRedirectKey, toToken)
                .remove(fromKey)
                .commit();
        // Reads the values back to confirm they are visible, not just that commit reported
        // success.
        boolean visible = merged.equals(prefs.getString(toKey, null))
                && toToken.equals(prefs.getString(fromRedirectKey, null))
                && !prefs.contains(fromKey);
        if (!committed || !visible) {
            // If the redirect still landed, the source owner is marked redirected so it can no
            // longer read or write.
            ownerRedirected = prefs.contains(fromRedirectKey);
            ownerReady = ownerRedirected || ownerReady;
            return false;
        }
        // Switches the in-memory binding to the target without calling bindOwner, so legacy
        // adoption is not run again.
        ownerToken = toToken;
        ownerRepliesKey = toKey;
        ownerRedirected = false;
        ownerReady = true;
        return true;
    }

    synchronized String currentOwnerToken() {
        return ownerToken;
    }

    synchronized List<FavoriteReply> all() {
        List<FavoriteReply> result = new ArrayList<>();
        if (!canAccessOwner()) return result;
        try {
            // A missing key gives an empty list; a malformed entry throws and blocks the owner.
            JSONArray array = new JSONArray(prefs.getString(ownerRepliesKey, "[]"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                result.add(new FavoriteReply(
                        item.optLong("createdAt", System.currentTimeMillis()),
                        item.optString("source", "收藏回复"),
                        item.optString("text", "")));
            }
        } catch (JSONException ignored) {
            ownerReady = false;
            result.clear();
        }
        return result;
    }

    synchronized boolean add(String text, String source) {
        // Blank or null text is rejected; text is stored trimmed.
        if (!canAccessOwner() || text == null || text.trim().length() == 0) return false;
        String cleanText = text.trim();
        try {
            JSONArray array = new JSONArray();
            // The new reply goes first, then older replies minus any with the same text; with 50
            // stored, the new one plus the 49 newest old ones are kept.
            array.put(toJson(new FavoriteReply(System.currentTimeMillis(), source, cleanText)));
            List<FavoriteReply> old = all();
            // all() clears ownerReady on a parse failure; returning here keeps corrupt content
            // from being overwritten.
            if (!ownerReady) return false;
            for (int i = 0; i < old.size() && array.length() < MAX_FAVORITES; i++) {
                FavoriteReply reply = old.get(i);
                if (!cleanText.equals(reply.text)) array.put(toJson(reply));
            }
            return writeOwnerReplies(array.toString());
        } catch (JSONException e) {
            return false;
        }
    }

    synchronized boolean contains(String text) {
        if (text == null || text.trim().length() == 0) return false;
        String cleanText = text.trim();
        for (FavoriteReply reply : all()) {
            if (cleanText.equals(reply.text)) return true;
        }
        return false;
    }

    /**
     * Drops every entry with that createdAt; if none match, the same list is written back and true
     * is returned.
     */
    synchronized boolean remove(long createdAt) {
        if (!canAccessOwner()) return false;
        try {
            JSONArray array = new JSONArray();
            List<FavoriteReply> old = all();
            if (!ownerReady) return false;
            for (FavoriteReply reply : old) {
                if (reply.createdAt != createdAt) array.put(toJson(reply));
            }
            return writeOwnerReplies(array.toString());
        } catch (JSONException e) {
            return false;
        }
    }

    synchronized boolean clear() {
        return canAccessOwner() && writeOwnerReplies("[]");
    }

    /**
     * Not synchronized; it builds a new formatter on each call, e.g. a timestamp becomes month-day
     * hour:minute in the China locale.
     */
    String formatTime(long timestamp) {
        return new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(new Date(timestamp));
    }

    /**
     * Once KEY_LEGACY_CLAIM is set, later owners skip the merge and report success, so the legacy
     * list goes to one owner only.
     */
    private boolean migrateLegacyReplies(String token, String key) {
        String legacy = prefs.getString(KEY_REPLIES, null);
        if (legacy == null) return true;
        if (prefs.getString(KEY_LEGACY_CLAIM, "").length() > 0) return true;
        String merged = mergeArrays(prefs.getString(key, null), legacy);
        if (merged == null) return false;
        boolean committed = prefs.edit()
                .putString(key, merged)
                .putString(KEY_LEGACY_CLAIM, token)
                .commit();
        if (!committed || !merged.equals(prefs.getString(key, null))
                || !token.equals(prefs.getString(KEY_LEGACY_CLAIM, null))) return false;
        // Removal is a second commit; if it fails, the claim stays set, so no later bind merges
        // the list again.
        return prefs.edit().remove(KEY_REPLIES).commit() && !prefs.contains(KEY_REPLIES);
    }

    private boolean writeOwnerReplies(String content) {
        boolean committed = prefs.edit().putString(ownerRepliesKey, content).commit();
        // Checks the value is readable after commit; a mismatch blocks further access.
        boolean visible = content.equals(prefs.getString(ownerRepliesKey, null));
        if (!committed || !visible) {
            ownerReady = false;
            return false;
        }
        return true;
    }

    private boolean canAccessOwner() {
        return ownerReady && !ownerRedirected && ownerRepliesKey.length() > 0;
    }

    /**
     * A null input counts as an empty array; malformed JSON in either input returns null.
     */
    private static String mergeArrays(String targetContent, String otherContent) {
        try {
            JSONArray target = new JSONArray(targetContent == null ? "[]" : targetContent);
            JSONArray other = new JSONArray(otherContent == null ? "[]" : otherContent);
            JSONArray merged = new JSONArray();
            HashSet<String> seen = new HashSet<>();
            appendUniqueReplies(target, merged, seen);
            appendUniqueReplies(other, merged, seen);
            return merged.toString();
        } catch (JSONException e) {
            return null;
        }
    }

    private static void appendUniqueReplies(JSONArray source, JSONArray target, Set<String> seen)
            throws JSONException {
        for (int i = 0; i < source.length() && target.length() < MAX_FAVORITES; i++) {
            JSONObject item = source.getJSONObject(i);
            if (seen.add(replyFingerprint(item))) target.put(item);
        }
    }

    /**
     * Entries with text are deduplicated by trimmed text; empty-text entries are told apart by
     * createdAt and source, joined with a unit-separator character.
     */
    private static String replyFingerprint(JSONObject reply) {
        String text = reply.optString("text", "").trim();
        if (text.length() > 0) return "text:" + text;
        return "empty:" + reply.optLong("createdAt", 0) + "\u001F" + reply.optString("source", "");
    }

    /**
     * A non-blank account id takes precedence, so the device id only matters when the account is
     * blank.
     */
    private static String ownerToken(String accountId, String deviceId) {
        String cleanAccount = clean(accountId);
        if (cleanAccount.length() > 0) return "account:" + cleanAccount;
        String cleanDevice = clean(deviceId);
        return cleanDevice.length() == 0 ? "" : "device:" + cleanDevice;
    }

    private static String ownerRepliesKey(String token) {
        return KEY_OWNER_REPLIES_PREFIX + ownerHash(token);
    }

    private static String ownerRedirectKey(String token) {
        return KEY_OWNER_REDIRECT_PREFIX + ownerHash(token);
    }

    /**
     * Gives 64 lowercase hex characters, keeping raw ids out of preference key names.
     */
    private static String ownerHash(String token) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(token.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder(digest.length * 2);
            for (byte value : digest) builder.append(String.format(Locale.US, "%02x", value & 0xff));
            return builder.toString();
        } catch (Exception e) {
            throw new IllegalStateException("FAVORITE_OWNER_HASH_UNAVAILABLE", e);
        }
    }

    private static String clean(String value) {
        return value == null ? "" : value.trim();
    }

    private JSONObject toJson(FavoriteReply reply) throws JSONException {
        JSONObject item = new JSONObject();
        item.put("createdAt", reply.createdAt);
        item.put("source", reply.source);
        item.put("text", reply.text);
        return item;
    }
}
