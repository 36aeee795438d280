/*
 * Tracks usage records that still need to reach the server, each identified by an idempotency key
 * unique within the journal, and round-trips them through a versioned JSON string. append and
 * fromJson reject conflicting keys, queries filter by owner or by device, and removeExact and
 * reassignExact act only on records matching every field, so a stale copy cannot change a newer
 * one. reassignExact checks all entries before changing any, so the list is untouched when it
 * throws. State is one in-memory list kept in insertion order.
 */
package com.ixmevio.app;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class PendingServerUsageJournal {
    /**
     * Written as "version"; fromJson rejects any other value.
     */
    private static final int FORMAT_VERSION = 1;

    static final class Entry {
        final String idempotencyKey;
        final String ownerAccountId;
        final String ownerDeviceId;
        final int units;
        final long createdAt;

        /**
         * Trims the identifiers, with null becoming empty, before validating, so an invalid entry
         * can never be constructed.
         */
        Entry(String idempotencyKey, String ownerAccountId, String ownerDeviceId,
              int units, long createdAt) {
            this.idempotencyKey = clean(idempotencyKey);
            this.ownerAccountId = clean(ownerAccountId);
            this.ownerDeviceId = clean(ownerDeviceId);
            this.units = units;
            this.createdAt = createdAt;
            validate();
        }

        private void validate() {
            // Keys are 12 to 80 characters of letters, digits, underscore and hyphen; an
            // 11-character key or one containing a space is rejected.
            if (!idempotencyKey.matches("[A-Za-z0-9_-]{12,80}")) {
                throw new IllegalArgumentException("Invalid pending usage idempotency key");
            }
            // At least one of account or device must be non-blank.
            if (ownerAccountId.isEmpty() && ownerDeviceId.isEmpty()) {
                throw new IllegalArgumentException("Pending usage owner is required");
            }
            if (units < 1 || units > 8) {
                throw new IllegalArgumentException("Pending usage units must be between 1 and 8");
            }
            if (createdAt <= 0) {
                throw new IllegalArgumentException("Pending usage creation time must be positive");
            }
        }

        JSONObject toJson() throws JSONException {
            return new JSONObject()
                    .put("idempotencyKey", idempotencyKey)
                    .put("ownerAccountId", ownerAccountId)
                    .put("ownerDeviceId", ownerDeviceId)
                    .put("units", units)
                    .put("createdAt", createdAt);
        }

        /**
         * A missing or wrongly typed field throws JSONException, and the constructor then
         * re-validates the values read.
         */
        static Entry fromJson(JSONObject object) throws JSONException {
            return new Entry(
                    object.getString("idempotencyKey"),
                    object.getString("ownerAccountId"),
                    object.getString("ownerDeviceId"),
                    object.getInt("units"),
                    object.getLong("createdAt"));
        }

        /**
         * All five fields must match, createdAt included, so an entry re-created with another time
         * counts as a different record.
         */
        private boolean sameRecord(Entry other) {
            return other != null
                    && idempotencyKey.equals(other.idempotencyKey)
                    && ownerAccountId.equals(other.ownerAccountId)
                    && ownerDeviceId.equals(other.ownerDeviceId)
                    && units == other.units
                    && createdAt == other.createdAt;
        }
    }

    private final ArrayList<Entry> entries = new ArrayList<>();

    /**
     * Returns true when added and false when the key already exists with the same owner and units,
     * keeping the existing entry even if createdAt differs; the same key with another owner or
     * unit count throws. Re-appending key K with 2 units returns false, and with 3 units it
     * throws.
     */
    boolean append(String idempotencyKey, String ownerAccountId,
                   String ownerDeviceId, int units, long createdAt) {
        Entry entry = new Entry(idempotencyKey, ownerAccountId, ownerDeviceId, units, createdAt);
        for (Entry existing : entries) {
            if (!existing.idempotencyKey.equals(entry.idempotencyKey)) {
                continue;
            }
            if (!sameOwner(existing, entry) || existing.units != entry.units) {
                throw new IllegalStateException("Conflicting pending usage idempotency key");
            }
            return false;
        }
        entries.add(entry);
        return true;
    }

    /**
     * Account-owned entries match on account alone, and entries without an account match on
     * device. With account "a" and device "d", entries of account "a" from any device and
     * device-only entries for "d" are returned, but not entries of account "b" recorded on "d".
     */
    List<Entry> forOwner(String accountId, String deviceId) {
        String account = clean(accountId);
        String device = clean(deviceId);
        ArrayList<Entry> result = new ArrayList<>();
        for (Entry entry : entries) {
            if (!entry.ownerAccountId.isEmpty()) {
                if (entry.ownerAccountId.equals(account)) {
                    result.add(entry);
                }
            } else if (entry.ownerDeviceId.equals(device)) {
                result.add(entry);
            }
        }
        return Collections.unmodifiableList(result);
    }

    /**
     * Sums units over exactly the entries forOwner returns.
     */
    int totalUnitsFor(String accountId, String deviceId) {
        int total = 0;
        for (Entry entry : forOwner(accountId, deviceId)) {
            total += entry.units;
        }
        return total;
    }

    /**
     * Matches the device field alone, so account-owned entries recorded on that device are
     * returned too; a blank device returns nothing.
     */
    List<Entry> forDevice(String deviceId) {
        String device = clean(deviceId);
        if (device.isEmpty()) {
            return Collections.emptyList();
        }
        ArrayList<Entry> result = new ArrayList<>();
        for (Entry entry : entries) {
            if (entry.ownerDeviceId.equals(device)) {
                result.add(entry);
            }
        }
        return Collections.unmodifiableList(result);
    }

    /**
     * Removes only the first entry equal in all five fields and reports whether one was found.
     */
    boolean removeExact(Entry entry) {
        if (entry == null) {
            return false;
        }
        for (int index = 0; index < entries.size(); index++) {
            if (entries.get(index).sameRecord(entry)) {
                entries.remove(index);
                return true;
            }
        }
        return false;
    }

    /** Reassigns all given entries, or none if any of them changed or would conflict. */
    List<Entry> reassignExact(List<Entry> observed, String accountId, String deviceId) {
        if (observed == null) {
            throw new IllegalArgumentException("Pending usage entries are required");
        }
        if (observed.isEmpty()) {
            return Collections.emptyList();
        }
        // claimed stops two observed copies from matching the same stored entry, so a duplicate in
        // the input throws instead of being moved twice.
        boolean[] claimed = new boolean[entries.size()];
        ArrayList<Integer> indexes = new ArrayList<>();
        ArrayList<Entry> replacements = new ArrayList<>();
        for (Entry candidate : observed) {
            if (candidate == null) {
                throw new IllegalArgumentException("Pending usage entry is required");
            }
            int matched = -1;
            for (int index = 0; index < entries.size(); index++) {
                if (entries.get(index).sameRecord(candidate)) {
                    matched = index;
                    break;
                }
            }
            if (matched < 0 || claimed[matched]) {
                throw new IllegalStateException("Pending usage entry changed before reassignment");
            }
            claimed[matched] = true;
            indexes.add(matched);
            // Building the replacement runs full validation, so a blank new owner throws here
            // before anything has changed.
            replacements.add(new Entry(
                    candidate.idempotencyKey, accountId, deviceId,
                    candidate.units, candidate.createdAt));
        }
        // Second pass: no other stored entry may hold a replacement's key.
        for (int i = 0; i < replacements.size(); i++) {
            Entry replacement = replacements.get(i);
            int changingIndex = indexes.get(i);
            for (int index = 0; index < entries.size(); index++) {
                if (index != changingIndex
                        && entries.get(index).idempotencyKey.equals(replacement.idempotencyKey)) {
                    throw new IllegalStateException("Conflicting pending usage idempotency key");
                }
            }
        }
        // Reached only after every check passed, so the list is either fully updated or unchanged.
        for (int i = 0; i < replacements.size(); i++) {
            entries.set(indexes.get(i), replacements.get(i));
        }
        return Collections.unmodifiableList(new ArrayList<>(replacements));
    }

    String toJson() {
        try {
            JSONArray array = new JSONArray();
            for (Entry entry : entries) {
                array.put(entry.toJson());
            }
            return new JSONObject()
                    .put("version", FORMAT_VERSION)
                    .put("entries", array)
                    .toString();
        } catch (JSONException exception) {
            throw new IllegalStateException("Unable to serialize pending usage journal", exception);
        }
    }

    /**
     * Re-validates each entry and rebuilds through append, so a repeated key throws; any failure,
     * a wrong version included, is rethrown as IllegalStateException "Invalid pending usage
     * journal" with the detail in its cause.
     */
    static PendingServerUsageJournal fromJson(String json) {
        try {
            JSONObject object = new JSONObject(json);
            if (object.getInt("version") != FORMAT_VERSION) {
                throw new IllegalStateException("Unsupported pending usage journal version");
            }
            JSONArray array = object.getJSONArray("entries");
            PendingServerUsageJournal journal = new PendingServerUsageJournal();
            for (int index = 0; index < array.length(); index++) {
                Entry entry = Entry.fromJson(array.getJSONObject(index));
                if (!journal.append(
                        entry.idempotencyKey,
                        entry.ownerAccountId,
                        entry.ownerDeviceId,
                        entry.units,
                        entry.createdAt)) {
                    throw new IllegalStateException("Duplicate pending usage journal entry");
                }
            }
            return journal;
        } catch (Exception exception) {
            throw new IllegalStateException("Invalid pending usage journal", exception);
        }
    }

    /**
     * With no account on either side the devices are compared; otherwise both accounts must be
     * non-empty and equal, and devices are ignored. So account "a" on two devices is one owner,
     * while one entry with an account and one without conflict.
     */
    private static boolean sameOwner(Entry left, Entry right) {
        if (left.ownerAccountId.isEmpty() && right.ownerAccountId.isEmpty()) {
            return left.ownerDeviceId.equals(right.ownerDeviceId);
        }
        return !left.ownerAccountId.isEmpty()
                && left.ownerAccountId.equals(right.ownerAccountId);
    }

    private static String clean(String value) {
        return value == null ? "" : value.trim();
    }
}
