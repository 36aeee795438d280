/*
 * Tracks how many analyses the app may run today, and all of that state lives in one private
 * SharedPreferences file. The file holds plain daily counters, bonus credits, a sealed guest
 * entitlement, an anonymous identity, an install proof and a journal of usage not yet confirmed by
 * the server. The counters "date", "dailyLimit", "used" and "bonus" are reset on a new calendar
 * day by ensureToday and overwritten by server sync. The guest entitlement is a JSON record stored
 * next to its SHA-256 hex and refused when the two disagree. Multi-key changes use commit() and,
 * when it fails, write back a snapshot of the earlier values. An older global pending counter is
 * first bound to the account signed in at that moment and later split into journal entries for
 * that account.
 */
package com.ixmevio.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Apart from the prefs handle and the normalized ANDROID_ID, every value is read from and written
 * to prefs, so two instances over the same file see each other's writes; synchronized guards only
 * calls on the same instance.
 */
final class UsageQuotaStore {
    private static final String PREFS = "quota";
    /**
     * Used as the default "dailyLimit" when none is stored and as the hard cap on the guest
     * entitlement's used count.
     */
    private static final int DAILY_FREE_ANALYSES = 3;
    /**
     * A stored "dailyLimit" equal to this is rewritten to DAILY_FREE_ANALYSES by ensureToday, and
     * a guest record may carry a used value up to this before it is clamped.
     */
    private static final int LEGACY_DAILY_FREE_ANALYSES = 5;
    /**
     * Prefixed to every install-proof hash input, followed by "android|" or "fallback|", so the
     * two derivations never hash the same string.
     */
    private static final String INSTALL_PROOF_NAMESPACE = "com.ixmevio.app/install-proof/v1|";
    /**
     * The receipt set is trimmed to this size, dropping the oldest first, and a stored record
     * holding more receipts is rejected as invalid.
     */
    private static final int MAX_GUEST_RECEIPTS = 256;
    private static final String GUEST_ENTITLEMENT_RECORD = "guestEntitlementV1";
    private static final String GUEST_ENTITLEMENT_SEAL = "guestEntitlementSealV1";
    private static final String PENDING_USAGE_JOURNAL = "pendingServerUsageJournalV1";
    private static final String INSTALL_PROOF = "installProofV1";
    private static final String INSTALL_PROOF_FALLBACK_SEED = "installProofFallbackSeedV1";
    private static final String LEGACY_PENDING_USAGE = "pendingServerUsage";
    private static final String LEGACY_PENDING_OWNER_CAPTURED = "pendingServerUsageLegacyOwnerCaptured";
    private static final String LEGACY_PENDING_OWNER_ACCOUNT = "pendingServerUsageLegacyOwnerAccountId";
    private static final String LEGACY_PENDING_OWNER_DEVICE = "pendingServerUsageLegacyOwnerDeviceId";
    private static final String LEGACY_PENDING_CREATED_AT = "pendingServerUsageLegacyCreatedAt";
    /**
     * A legacy count outside 0 to this value makes migration throw instead of creating journal
     * entries.
     */
    private static final int MAX_LEGACY_PENDING_UNITS = 100000;
    private final SharedPreferences prefs;
    /**
     * Trimmed and lower-cased once in the constructor; it is empty when the store is built without
     * a Context.
     */
    private final String androidId;

    UsageQuotaStore(Context context) {
        // Any RuntimeException while reading ANDROID_ID yields an empty id, and installProof then
        // falls back to a stored random seed.
        this(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE), secureAndroidId(context));
    }

    UsageQuotaStore(SharedPreferences prefs) {
        // With no ANDROID_ID the install proof always takes the fallback-seed path.
        this(prefs, "");
    }

    /**
     * The order of the four calls matters. ensureToday runs first so that ensureGuestEntitlement
     * migrates today's "used" and not yesterday's; apply() updates the in-memory map at once, so
     * later reads see the reset. bindLegacyPendingUsageOwner captures the current account before
     * any caller can change it. Because the binding and the guest seeding both commit, the
     * constructor can throw IllegalStateException from the binding step.
     */
    UsageQuotaStore(SharedPreferences prefs, String androidId) {
        if (prefs == null) throw new IllegalArgumentException("SharedPreferences are required");
        this.prefs = prefs;
        this.androidId = cleanStatic(androidId).toLowerCase(Locale.US);
        ensureToday();
        ensureIdentity();
        bindLegacyPendingUsageOwner();
        ensureGuestEntitlement();
    }

    /**
     * Adds the clamped daily remainder to the clamped bonus; for example limit 3, used 1 and bonus
     * 2 give 4.
     */
    int remainingToday() {
        ensureToday();
        return dailyRemaining() + bonusCredits();
    }

    int dailyRemaining() {
        ensureToday();
        // Clamped at zero because server sync can store a used count above the limit.
        return Math.max(0, prefs.getInt("dailyLimit", DAILY_FREE_ANALYSES) - prefs.getInt("used", 0));
    }

    int bonusCredits() {
        // A negative stored bonus is read as zero.
        return Math.max(0, prefs.getInt("bonus", 0));
    }

    /**
     * Grants one bonus credit at most once per calendar day, keyed by the same date string as the
     * daily reset; a second call on the same day returns false and writes nothing.
     */
    boolean grantFeedbackRewardOnceToday() {
        ensureToday();
        String today = todayKey();
        if (today.equals(prefs.getString("feedbackRewardDate", ""))) return false;
        prefs.edit()
            .putString("feedbackRewardDate", today)
            .putInt("bonus", bonusCredits() + 1)
            .apply();
        return true;
    }

    boolean consume() {
        return consume(1);
    }

    /**
     * Draws the requested units from the daily remainder first and from bonus credits second, and
     * is all-or-nothing. Units are clamped to 1 through 8, so 0 becomes 1 and 20 becomes 8. For
     * example, with limit 3, used 2 and bonus 1, a request for 3 units takes 1 from daily, needs 2
     * from bonus and fails with nothing written. A request for 2 units leaves used 3 and bonus 0.
     */
    boolean consume(int units) {
        ensureToday();
        int safeUnits = Math.max(1, Math.min(8, units));
        int used = prefs.getInt("used", 0);
        int fromDaily = Math.min(safeUnits, dailyRemaining());
        int fromBonus = bonusCredits();
        int bonusNeeded = safeUnits - fromDaily;
        if (bonusNeeded > fromBonus) return false;
        prefs.edit()
            .putInt("used", used + fromDaily)
            .putInt("bonus", fromBonus - bonusNeeded)
            .apply();
        return true;
    }

    /**
     * Records one unit in the owner's journal and charges it locally in a single commit. If append
     * reports false, the method returns true with no charge and no write. When neither daily nor
     * bonus can cover the unit, it returns false and the appended entry is never saved. A failed
     * commit restores used, bonus and the journal and returns false.
     */
    synchronized boolean consumeOfflineFallback(String accountId, String deviceId, String entitlementKey) {
        ensureToday();
        // This call may commit a legacy migration first, so the snapshot below describes the
        // post-migration journal, and a rollback keeps the migrated entries.
        PendingServerUsageJournal journal = pendingUsageJournalForOwner(accountId, deviceId);
        boolean hadJournal = prefs.contains(PENDING_USAGE_JOURNAL);
        String previousJournalJson = prefs.getString(PENDING_USAGE_JOURNAL, "");
        if (!journal.append(entitlementKey, accountId, deviceId, 1, System.currentTimeMillis())) return true;
        int previousUsed = prefs.getInt("used", 0);
        int fromDaily = Math.min(1, dailyRemaining());
        int fromBonus = bonusCredits();
        // 1 - fromDaily is 0 when the daily remainder covers the unit and 1 when a bonus credit
        // must pay.
        if (1 - fromDaily > fromBonus) return false;
        boolean committed = prefs.edit()
            .putInt("used", previousUsed + fromDaily)
            .putInt("bonus", fromBonus - (1 - fromDaily))
            .putString(PENDING_USAGE_JOURNAL, journal.toJson())
            .commit();
        if (!committed) {
            restoreQuotaAndJournal(previousUsed, fromBonus, hadJournal, previousJournalJson);
            return false;
        }
        return true;
    }

    /**
     * Guest variant of the offline charge. It reads the sealed entitlement first, so a damaged
     * record throws before anything changes. It refuses when today's guest count has reached the
     * cap or the key is already a receipt. Otherwise it commits the journal, the resealed record
     * and the public counters together, with bonus forced to 0. On a failed commit both the
     * journal and the guest keys are rolled back.
     */
    synchronized boolean consumeGuestOfflineFallback(String accountId, String deviceId, String entitlementKey) {
        ensureToday();
        GuestEntitlement entitlement = readGuestEntitlementToday();
        String key = clean(entitlementKey);
        // Keys must be 12 to 160 characters of ASCII letters, digits, underscore or hyphen, the
        // same rule used when stored receipts are read.
        if (!key.matches("[A-Za-z0-9_-]{12,160}")) throw new IllegalArgumentException("Valid guest usage key is required");
        PendingServerUsageJournal journal = pendingUsageJournalForOwner(accountId, deviceId);
        if (!journal.append(key, accountId, deviceId, 1, System.currentTimeMillis())) return true;
        // receipts.add returns false when the key was already recorded today, so the same key is
        // never charged twice.
        if (entitlement.used >= DAILY_FREE_ANALYSES || !entitlement.receipts.add(key)) return false;
        entitlement.used++;
        String encoded = encodeGuestEntitlement(entitlement);
        boolean hadJournal = prefs.contains(PENDING_USAGE_JOURNAL);
        String previousJournalJson = prefs.getString(PENDING_USAGE_JOURNAL, "");
        // Taken before the commit so every guest-related key, including the public counters, can
        // be restored exactly.
        GuestStorageSnapshot storage = guestStorageSnapshot();
        boolean committed = prefs.edit()
            .putString(PENDING_USAGE_JOURNAL, journal.toJson())
            .putString(GUEST_ENTITLEMENT_RECORD, encoded)
            .putString(GUEST_ENTITLEMENT_SEAL, sha256(encoded))
            .putString("date", entitlement.date)
            .putInt("dailyLimit", DAILY_FREE_ANALYSES)
            .putInt("used", entitlement.used)
            .putInt("bonus", 0)
            .commit();
        if (!committed) {
            restoreJournal(hadJournal, previousJournalJson);
            restoreGuestStorage(storage);
            return false;
        }
        return true;
    }

    synchronized List<PendingServerUsageJournal.Entry> pendingServerUsageEntries(String accountId, String deviceId) {
        // Going through pendingUsageJournalForOwner means this read can migrate and commit the
        // legacy counter when the account matches its captured owner.
        return pendingUsageJournalForOwner(accountId, deviceId).forOwner(accountId, deviceId);
    }

    synchronized List<PendingServerUsageJournal.Entry> pendingServerUsageEntriesForDevice(String deviceId) {
        // Reads the journal before binding the legacy owner. Legacy units are migrated only when
        // the captured owner device equals deviceId, and then every entry for that device is
        // returned whatever its account.
        PendingServerUsageJournal journal = readPendingUsageJournal();
        bindLegacyPendingUsageOwner();
        PendingServerUsageJournal scoped = legacyPendingUsageMatchesDevice(deviceId)
            ? migrateCapturedLegacyPendingUsage(journal, deviceId)
            : journal;
        return scoped.forDevice(deviceId);
    }

    /**
     * Reports false when decoding the stored journal throws, and leaves prefs untouched.
     */
    boolean pendingServerUsageJournalReadable() {
        try {
            readPendingUsageJournal();
            return true;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Removes only an entry that exactly matches the acknowledged one. Parsing or storage failures
     * throw instead of reporting success.
     */
    synchronized boolean acknowledgeServerUsage(PendingServerUsageJournal.Entry acknowledged) {
        boolean hadJournal = prefs.contains(PENDING_USAGE_JOURNAL);
        String previousJournalJson = prefs.getString(PENDING_USAGE_JOURNAL, "");
        PendingServerUsageJournal journal = readPendingUsageJournal();
        if (!journal.removeExact(acknowledged)) return false;
        // The failed commit's value is put back from the snapshot before throwing, so callers
        // never see a partial removal reported as success.
        if (!prefs.edit().putString(PENDING_USAGE_JOURNAL, journal.toJson()).commit()) {
            restoreJournal(hadJournal, previousJournalJson);
            throw new IllegalStateException("Unable to persist pending usage acknowledgement");
        }
        return true;
    }

    /**
     * Rebinds exactly the given journal entries to the target account and device and persists the
     * result; returns the entries that were moved.
     */
    synchronized List<PendingServerUsageJournal.Entry> reassignPendingServerUsage(
        List<PendingServerUsageJournal.Entry> exactEntries,
        String targetAccountId,
        String deviceId
    ) {
        // The trimmed target account must be non-empty; the deviceId is passed on unchecked.
        if (clean(targetAccountId).length() == 0) throw new IllegalArgumentException("Canonical account is required");
        PendingServerUsageJournal journal = readPendingUsageJournal();
        List<PendingServerUsageJournal.Entry> moved =
            journal.reassignExact(exactEntries, targetAccountId, deviceId);
        // No matching entries means no write at all.
        if (moved.isEmpty()) return moved;
        // The snapshot is read only now because reassignExact changed just the in-memory journal,
        // so prefs still hold the earlier value.
        boolean hadJournal = prefs.contains(PENDING_USAGE_JOURNAL);
        String previousJournalJson = prefs.getString(PENDING_USAGE_JOURNAL, "");
        if (!prefs.edit().putString(PENDING_USAGE_JOURNAL, journal.toJson()).commit()) {
            restoreJournal(hadJournal, previousJournalJson);
            throw new IllegalStateException("Unable to persist pending usage reassignment");
        }
        return moved;
    }

    synchronized void syncQuota(AccountQuota quota, String accountId, String deviceId) {
        // A null quota is ignored. Otherwise the journal units still pending for this owner are
        // charged on top of the server figures.
        if (quota == null) return;
        applySyncedQuota(quota, pendingUsageJournalForOwner(accountId, deviceId).totalUnitsFor(accountId, deviceId));
    }

    synchronized void syncGuestQuota(AccountQuota quota, String accountId, String deviceId) {
        GuestEntitlement entitlement = readGuestEntitlementToday();
        int signedInPending = pendingUsageJournalForOwner(accountId, deviceId).totalUnitsFor(accountId, deviceId);
        // A null quota counts as zero server use, so the local count is kept as it is.
        int serverUsed = quota == null ? 0 : Math.max(0, quota.usedToday) + signedInPending;
        // Reconcile consumption, but never raise the guest entitlement above the guest daily limit.
        entitlement.used = Math.min(DAILY_FREE_ANALYSES, Math.max(entitlement.used, serverUsed));
        persistGuestEntitlement(entitlement, true);
    }

    synchronized AccountQuota guestQuotaSnapshot() {
        // Reading may roll the record over to a new day and commit it; the bonus-related arguments
        // are zero because guests carry no bonus.
        GuestEntitlement entitlement = readGuestEntitlementToday();
        int remaining = Math.max(0, DAILY_FREE_ANALYSES - entitlement.used);
        return new AccountQuota(
            DAILY_FREE_ANALYSES,
            entitlement.used,
            remaining,
            0,
            0,
            0,
            0L,
            "",
            remaining
        );
    }

    /**
     * Returns false for a missing or unsealed record, an invalid payload, or a failed day-rollover
     * commit.
     */
    synchronized boolean guestEntitlementReadable() {
        try {
            readGuestEntitlementToday();
            return true;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Records a phone-free success in the sealed guest entitlement without a server quota; a new
     * receipt counts as one used analysis.
     */
    synchronized boolean recordGuestSuccessfulUsage(String guestUsageKey) {
        return recordGuestSuccessfulUsage(guestUsageKey, null, "", "");
    }

    /** Records the guest debit and its observed server quota in one prefs commit. */
    synchronized boolean recordAndSyncGuestSuccessfulUsage(
        String guestUsageKey,
        AccountQuota quota,
        String accountId,
        String deviceId
    ) {
        return recordGuestSuccessfulUsage(guestUsageKey, quota, accountId, deviceId);
    }

    /**
     * A new receipt is appended, and the oldest receipts are dropped by LinkedHashSet insertion
     * order beyond MAX_GUEST_RECEIPTS. Without a quota a new receipt adds 1 to used, capped at 3.
     * With a quota the receipt adds nothing by itself; used becomes the larger of the local count
     * and server used plus pending, capped at 3. For example, local 1, server 2 and pending 0 give
     * 2. The record is persisted even for a repeated key, and the return value tells whether the
     * key was new.
     */
    private boolean recordGuestSuccessfulUsage(
        String guestUsageKey,
        AccountQuota quota,
        String accountId,
        String deviceId
    ) {
        String key = clean(guestUsageKey);
        // The key is checked before the entitlement is read, so an invalid key throws without
        // touching prefs.
        if (!key.matches("[A-Za-z0-9_-]{12,160}")) throw new IllegalArgumentException("Valid guest usage key is required");
        GuestEntitlement entitlement = readGuestEntitlementToday();
        boolean added = entitlement.receipts.add(key);
        if (added) {
            while (entitlement.receipts.size() > MAX_GUEST_RECEIPTS) {
                String oldest = entitlement.receipts.iterator().next();
                entitlement.receipts.remove(oldest);
            }
            if (quota == null) {
                entitlement.used = Math.min(DAILY_FREE_ANALYSES, entitlement.used + 1);
            }
        }
        if (quota != null) {
            int signedInPending = pendingUsageJournalForOwner(accountId, deviceId)
                .totalUnitsFor(accountId, deviceId);
            int serverUsed = Math.max(0, quota.usedToday) + signedInPending;
            entitlement.used = Math.min(DAILY_FREE_ANALYSES, Math.max(entitlement.used, serverUsed));
        }
        persistGuestEntitlement(entitlement, true);
        return added;
    }

    /** The anonymous offline fallback is disabled; this always refuses. */
    @Deprecated
    synchronized boolean consumeOfflineFallback() {
        return false;
    }

    @Deprecated
    synchronized void acknowledgeServerUsage(int units) {}

    @Deprecated
    synchronized void clearPendingServerUsage() {}

    /**
     * Falls back to the stored account id and device id.
     */
    @Deprecated
    synchronized void syncQuota(AccountQuota quota) {
        syncQuota(quota, accountId(), deviceId());
    }

    private void applySyncedQuota(AccountQuota quota, int journalUnits) {
        // Pending journal units are charged against the server's daily remainder first and the
        // rest against the bonus credits.
        int pending = journalUnits;
        // For example, 3 journal units against server dailyRemaining 1, usedToday 2, dailyFree 3
        // and bonus 5 give appliedPending 1 and pendingWithoutDaily 2, so the stored values become
        // used 3 and bonus 3. Writing "date" here keeps ensureToday from wiping the synced
        // counters the same day.
        int appliedPending = Math.min(pending, Math.max(0, quota.dailyRemaining));
        int pendingWithoutDaily = Math.max(0, pending - appliedPending);
        prefs.edit()
            .putString("date", todayKey())
            .putInt("dailyLimit", Math.max(0, quota.dailyFree))
            .putInt("used", Math.max(0, quota.usedToday) + appliedPending)
            .putInt("bonus", Math.max(0, quota.bonusCredits - pendingWithoutDaily))
            .apply();
    }

    /**
     * Builds the snapshot only from the local counters after the day check; arguments with no
     * local source are zero or empty.
     */
    AccountQuota snapshotQuota() {
        ensureToday();
        int daily = prefs.getInt("dailyLimit", DAILY_FREE_ANALYSES);
        int used = prefs.getInt("used", 0);
        int remaining = Math.max(0, daily - used);
        int bonus = bonusCredits();
        return new AccountQuota(
            daily,
            used,
            remaining,
            bonus,
            0,
            bonus,
            0L,
            "",
            remaining + bonus
        );
    }

    String inviteCode() {
        // On first use this creates the device id and its invite code.
        ensureIdentity();
        return prefs.getString("inviteCode", "");
    }

    String deviceId() {
        ensureIdentity();
        return prefs.getString("deviceId", "");
    }

    /**
     * Stable anonymous install proof. It is derived from ANDROID_ID when that is valid, otherwise
     * from a random seed stored in prefs; it never includes the invite code.
     */
    synchronized String installProof() {
        String stored = clean(prefs.getString(INSTALL_PROOF, "")).toLowerCase(Locale.US);
        // With a valid ANDROID_ID the proof is recomputed on every call and rewritten only when it
        // differs from the stored one.
        if (validAndroidId(androidId)) {
            String next = installProofFor(androidId, "");
            if (!next.equals(stored)) prefs.edit().putString(INSTALL_PROOF, next).apply();
            return next;
        }
        // Any stored proof of the form "a1:" or "f1:" followed by 64 hex digits is reused, so a
        // proof derived earlier from ANDROID_ID survives after ANDROID_ID stops validating.
        if (stored.matches("[af]1:[0-9a-f]{64}")) return stored;
        String seed = clean(prefs.getString(INSTALL_PROOF_FALLBACK_SEED, ""));
        // A stored seed is reused; a new random UUID is made only when none exists, and it is
        // stored together with the proof so later calls stay stable.
        if (seed.length() == 0) seed = UUID.randomUUID().toString();
        String next = installProofFor("", seed);
        prefs.edit()
            .putString(INSTALL_PROOF_FALLBACK_SEED, seed)
            .putString(INSTALL_PROOF, next)
            .apply();
        return next;
    }

    /**
     * Returns "a1:" plus the SHA-256 hex of the namespaced ANDROID_ID when that id is valid,
     * otherwise "f1:" plus the hash of the namespaced, trimmed seed.
     */
    static String installProofFor(String androidId, String fallbackSeed) {
        String settingsId = cleanStatic(androidId).toLowerCase(Locale.US);
        if (validAndroidId(settingsId)) {
            return "a1:" + sha256(INSTALL_PROOF_NAMESPACE + "android|" + settingsId);
        }
        return "f1:" + sha256(INSTALL_PROOF_NAMESPACE + "fallback|" + cleanStatic(fallbackSeed));
    }

    String accountId() {
        return prefs.getString("accountId", "");
    }

    String sessionToken() {
        return prefs.getString("sessionToken", "");
    }

    boolean phoneVerified() {
        return prefs.getBoolean("phoneVerified", false);
    }

    String phoneMasked() {
        return prefs.getString("phoneMasked", "");
    }

    void clearPhoneLogin() {
        // Kept as an alias for invalidatePhoneSession.
        invalidatePhoneSession();
    }

    void invalidatePhoneSession() {
        // The legacy owner is captured before the session is cleared, so any old counter stays
        // bound to the account that was signed in. accountId and deviceId are kept.
        bindLegacyPendingUsageOwner();
        prefs.edit()
            .putBoolean("phoneVerified", false)
            .remove("phoneMasked")
            .remove("sessionToken")
            .apply();
    }

    void resetAnonymousIdentity() {
        // The legacy owner is bound before the account id is removed, so legacy units stay with
        // the old account.
        bindLegacyPendingUsageOwner();
        ensureIdentity();
        GuestEntitlement entitlement;
        try {
            entitlement = readGuestEntitlementToday();
        } catch (RuntimeException ignored) {
            // An unreadable guest record is treated as fully used, so a reset never hands out
            // fresh free analyses.
            entitlement = GuestEntitlement.exhausted(todayKey());
        }
        // The new identity copies today's guest used count into "used" and zeroes the bonus, while
        // the sealed guest record itself is left unchanged.
        String deviceId = UUID.randomUUID().toString();
        boolean committed = prefs.edit()
            .putString("deviceId", deviceId)
            .putString("inviteCode", makeInviteCode(deviceId))
            .remove("accountId")
            .remove("sessionToken")
            .remove("phoneMasked")
            .putBoolean("phoneVerified", false)
            .putString("date", todayKey())
            .putInt("dailyLimit", DAILY_FREE_ANALYSES)
            .putInt("used", entitlement.used)
            .putInt("bonus", 0)
            .remove("redeemed")
            .commit();
        // Uses commit so a failed reset throws instead of leaving a half-new identity.
        if (!committed) throw new IllegalStateException("Unable to persist anonymous identity reset");
    }

    void saveAccountIdentity(String accountId, String sessionToken, String inviteCode) {
        // The phone is treated as unverified and any stored masked phone is removed.
        saveAccountIdentity(accountId, sessionToken, inviteCode, "", false);
    }

    void saveAccountIdentity(
        String accountId,
        String sessionToken,
        String inviteCode,
        String phoneMasked,
        boolean verified
    ) {
        // Binding the legacy owner first ties the old counter to the account that was stored
        // before this save.
        bindLegacyPendingUsageOwner();
        SharedPreferences.Editor editor = prefs.edit();
        if (accountId != null && accountId.trim().length() > 0) editor.putString("accountId", accountId.trim());
        else editor.remove("accountId");
        if (sessionToken != null && sessionToken.trim().length() > 0) editor.putString("sessionToken", sessionToken.trim());
        else editor.remove("sessionToken");
        // The invite code changes only when a non-blank one is given, trimmed and upper-cased;
        // otherwise the existing code stays.
        if (inviteCode != null && inviteCode.trim().length() > 0) editor.putString("inviteCode", normalizeCode(inviteCode));
        if (phoneMasked != null && phoneMasked.trim().length() > 0) editor.putString("phoneMasked", phoneMasked.trim());
        else if (!verified) editor.remove("phoneMasked");
        editor.putBoolean("phoneVerified", verified);
        editor.apply();
    }

    private void ensureGuestEntitlement() {
        // If either key exists nothing is seeded, so a seal without a record is not recreated, and
        // later reads fail closed.
        if (prefs.contains(GUEST_ENTITLEMENT_RECORD) || prefs.contains(GUEST_ENTITLEMENT_SEAL)) return;
        // One-time migration from the legacy phone-free counter; a phone-verified install starts
        // with the guest allowance exhausted.
        int migratedUsed = prefs.getBoolean("phoneVerified", false)
            ? DAILY_FREE_ANALYSES
            : Math.min(DAILY_FREE_ANALYSES, Math.max(0, prefs.getInt("used", 0)));
        try {
            // Seeds only the sealed record; the public counters are left as they are.
            persistGuestEntitlement(new GuestEntitlement(todayKey(), migratedUsed, new LinkedHashSet<String>()), false);
        } catch (IllegalStateException ignored) {
            // If the commit fails here, later reads fail closed and the next instance retries.
        }
    }

    /**
     * On a new calendar day, returns and commits a fresh record with used 0 and no receipts. A
     * damaged stored record throws first, so it is never silently replaced by a new day.
     */
    private GuestEntitlement readGuestEntitlementToday() {
        GuestEntitlement entitlement = readGuestEntitlement();
        String today = todayKey();
        if (today.equals(entitlement.date)) return entitlement;
        GuestEntitlement reset = new GuestEntitlement(today, 0, new LinkedHashSet<String>());
        persistGuestEntitlement(reset, false);
        return reset;
    }

    private GuestEntitlement readGuestEntitlement() {
        String encoded = prefs.getString(GUEST_ENTITLEMENT_RECORD, "");
        String seal = prefs.getString(GUEST_ENTITLEMENT_SEAL, "");
        // The seal must equal the SHA-256 hex of the exact stored string, so any edit to the JSON
        // text invalidates it.
        if (encoded.length() == 0 || seal.length() == 0 || !seal.equals(sha256(encoded))) {
            // A missing record or a seal mismatch is treated as damage or tampering.
            throw new IllegalStateException("Guest entitlement record is damaged");
        }
        try {
            JSONObject json = new JSONObject(encoded);
            if (json.optInt("version", 0) != 1) {
                throw new IllegalStateException("Unsupported guest entitlement version");
            }
            String date = clean(json.optString("date", ""));
            int used = json.optInt("used", -1);
            JSONArray receiptsJson = json.optJSONArray("receipts");
            if (!date.matches("\\d{4}-\\d{2}-\\d{2}") || used < 0 || used > LEGACY_DAILY_FREE_ANALYSES
                || receiptsJson == null || receiptsJson.length() > MAX_GUEST_RECEIPTS) {
                throw new IllegalStateException("Invalid guest entitlement record");
            }
            LinkedHashSet<String> receipts = new LinkedHashSet<String>();
            for (int index = 0; index < receiptsJson.length(); index++) {
                String key = clean(receiptsJson.optString(index, ""));
                // A receipt that breaks the key pattern or repeats an earlier one invalidates the
                // whole record.
                if (!key.matches("[A-Za-z0-9_-]{12,160}") || !receipts.add(key)) {
                    throw new IllegalStateException("Invalid guest entitlement receipt");
                }
            }
            return new GuestEntitlement(date, Math.min(DAILY_FREE_ANALYSES, used), receipts);
        } catch (IllegalStateException failed) {
            throw failed;
        } catch (Exception failed) {
            throw new IllegalStateException("Guest entitlement record is damaged", failed);
        }
    }

    /**
     * Writes the record and its seal, and when asked, mirrors date, limit and used into the public
     * counters with bonus 0. A failed synchronous commit restores the earlier guest keys and
     * throws.
     */
    private void persistGuestEntitlement(GuestEntitlement entitlement, boolean writePublicQuotaSummary) {
        String encoded = encodeGuestEntitlement(entitlement);
        GuestStorageSnapshot previous = guestStorageSnapshot();
        SharedPreferences.Editor editor = prefs.edit()
            .putString(GUEST_ENTITLEMENT_RECORD, encoded)
            .putString(GUEST_ENTITLEMENT_SEAL, sha256(encoded));
        if (writePublicQuotaSummary) {
            editor
                .putString("date", entitlement.date)
                .putInt("dailyLimit", DAILY_FREE_ANALYSES)
                .putInt("used", entitlement.used)
                .putInt("bonus", 0);
        }
        if (!editor.commit()) {
            restoreGuestStorage(previous);
            throw new IllegalStateException("Unable to persist guest entitlement");
        }
    }

    /** Capture every guest-entitlement field so a failed commit can be rolled back. */
    private GuestStorageSnapshot guestStorageSnapshot() {
        // Keeps a presence flag for each key so that restoring removes keys that were absent,
        // instead of writing default values.
        return new GuestStorageSnapshot(
            prefs.contains(GUEST_ENTITLEMENT_RECORD), prefs.getString(GUEST_ENTITLEMENT_RECORD, ""),
            prefs.contains(GUEST_ENTITLEMENT_SEAL), prefs.getString(GUEST_ENTITLEMENT_SEAL, ""),
            prefs.contains("date"), prefs.getString("date", ""),
            prefs.contains("dailyLimit"), prefs.getInt("dailyLimit", DAILY_FREE_ANALYSES),
            prefs.contains("used"), prefs.getInt("used", 0),
            prefs.contains("bonus"), prefs.getInt("bonus", 0)
        );
    }

    private void restoreGuestStorage(GuestStorageSnapshot snapshot) {
        SharedPreferences.Editor editor = prefs.edit();
        restoreString(editor, GUEST_ENTITLEMENT_RECORD, snapshot.hadRecord, snapshot.record);
        restoreString(editor, GUEST_ENTITLEMENT_SEAL, snapshot.hadSeal, snapshot.seal);
        restoreString(editor, "date", snapshot.hadDate, snapshot.date);
        restoreInt(editor, "dailyLimit", snapshot.hadDailyLimit, snapshot.dailyLimit);
        restoreInt(editor, "used", snapshot.hadUsed, snapshot.used);
        restoreInt(editor, "bonus", snapshot.hadBonus, snapshot.bonus);
        // All six keys are written back in one commit.
        editor.commit();
    }

    /**
     * Writes version, date, used and then the receipts in insertion order; the seal is computed
     * over this exact string.
     */
    private String encodeGuestEntitlement(GuestEntitlement entitlement) {
        JSONObject json = new JSONObject();
        JSONArray receipts = new JSONArray();
        try {
            json.put("version", 1);
            json.put("date", entitlement.date);
            json.put("used", entitlement.used);
            for (String receipt : entitlement.receipts) receipts.put(receipt);
            json.put("receipts", receipts);
        } catch (Exception failed) {
            throw new IllegalStateException("Unable to encode guest entitlement", failed);
        }
        return json.toString();
    }

    /**
     * Returns 64 lowercase hex characters, two per digest byte. String.valueOf turns a null input
     * into the text "null", which is then hashed.
     */
    private static String sha256(String value) {
        try {
            byte[] bytes = MessageDigest.getInstance("SHA-256")
                .digest(String.valueOf(value).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : bytes) hex.append(String.format(Locale.US, "%02x", b & 0xff));
            return hex.toString();
        } catch (Exception failed) {
            throw new IllegalStateException("SHA-256 is unavailable", failed);
        }
    }

    /**
     * A null context or any RuntimeException from the settings lookup gives an empty id.
     */
    private static String secureAndroidId(Context context) {
        if (context == null) return "";
        try {
            return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (RuntimeException ignored) {
            return "";
        }
    }

    /**
     * Valid means exactly 16 hex digits after trimming and lower-casing, excluding the two listed
     * values.
     */
    private static boolean validAndroidId(String androidId) {
        String value = cleanStatic(androidId).toLowerCase(Locale.US);
        return value.matches("[0-9a-f]{16}")
            && !"9774d56d682e549c".equals(value)
            && !"0000000000000000".equals(value);
    }

    private static String cleanStatic(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * A new calendar day sets used to 0 but keeps bonus credits. A stored legacy limit of 5
     * becomes 3. Writes happen through apply() only when something changed.
     */
    private void ensureToday() {
        String today = todayKey();
        SharedPreferences.Editor editor = prefs.edit();
        boolean changed = false;
        if (!today.equals(prefs.getString("date", ""))) {
            editor.putString("date", today).putInt("used", 0);
            changed = true;
        }
        if (prefs.getInt("dailyLimit", DAILY_FREE_ANALYSES) == LEGACY_DAILY_FREE_ANALYSES) {
            editor.putInt("dailyLimit", DAILY_FREE_ANALYSES);
            changed = true;
        }
        if (changed) editor.apply();
    }

    private String todayKey() {
        // Formats the current date in the device's default time zone, so the day boundary follows
        // local midnight.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }

    private void ensureIdentity() {
        // The device id is created once. The invite code is derived from it at the same time, so
        // the two always match on first creation.
        if (prefs.getString("deviceId", "").length() > 0) return;
        String deviceId = UUID.randomUUID().toString();
        prefs.edit()
            .putString("deviceId", deviceId)
            .putString("inviteCode", makeInviteCode(deviceId))
            .apply();
    }

    @Deprecated
    int pendingServerUsage() {
        // Deliberately returns no global quantity; pending usage is kept in the owner-bound journal.
        return 0;
    }

    /**
     * Returns the decoded journal. When a legacy counter exists, its owner is captured first, and
     * the counter is migrated into the journal only if the caller's trimmed account equals the
     * captured owner account.
     */
    private PendingServerUsageJournal pendingUsageJournalForOwner(String accountId, String deviceId) {
        PendingServerUsageJournal journal = readPendingUsageJournal();
        if (!prefs.contains(LEGACY_PENDING_USAGE)) return journal;
        bindLegacyPendingUsageOwner();
        if (!prefs.getBoolean(LEGACY_PENDING_OWNER_CAPTURED, false)) return journal;
        String legacyOwner = clean(prefs.getString(LEGACY_PENDING_OWNER_ACCOUNT, ""));
        if (legacyOwner.length() == 0 || !legacyOwner.equals(clean(accountId))) return journal;
        // Only the account captured as owner of the old global counter receives its migrated units.
        return migrateCapturedLegacyPendingUsage(journal, deviceId);
    }

    /**
     * Splits the legacy count into entries of at most 8 units. For example, 19 units become 8, 8
     * and 3 with chunk indexes 0, 1 and 2 and timestamps createdAt, createdAt+1 and createdAt+2.
     * Keys are derived from account, device, createdAt and chunk. The passed journal is changed in
     * place and returned. The journal write and the removal of every legacy key happen in one
     * commit; a failure restores both and throws.
     */
    private PendingServerUsageJournal migrateCapturedLegacyPendingUsage(
        PendingServerUsageJournal journal,
        String stableDeviceId
    ) {
        boolean hadJournal = prefs.contains(PENDING_USAGE_JOURNAL);
        String previousJournal = prefs.getString(PENDING_USAGE_JOURNAL, "");
        LegacyPendingSnapshot previousLegacy = readLegacyPendingSnapshot();
        String accountId = clean(prefs.getString(LEGACY_PENDING_OWNER_ACCOUNT, ""));
        int units = prefs.getInt(LEGACY_PENDING_USAGE, 0);
        if (units < 0 || units > MAX_LEGACY_PENDING_UNITS) {
            throw new IllegalStateException("Invalid legacy pending usage count");
        }
        String deviceId = clean(prefs.getString(LEGACY_PENDING_OWNER_DEVICE, ""));
        // The captured owner device is preferred; the caller's device id is used only when none
        // was captured.
        if (deviceId.length() == 0) deviceId = clean(stableDeviceId);
        long createdAt = prefs.getLong(LEGACY_PENDING_CREATED_AT, 0);
        // A missing or non-positive creation time is replaced by the current time.
        if (createdAt <= 0) createdAt = System.currentTimeMillis();
        int chunk = 0;
        while (units > 0) {
            int amount = Math.min(8, units);
            journal.append(
                legacyPendingUsageKey(accountId, deviceId, createdAt, chunk),
                accountId,
                deviceId,
                amount,
                createdAt + chunk
            );
            units -= amount;
            chunk++;
        }
        SharedPreferences.Editor editor = prefs.edit();
        // The count is read again from prefs because the loop counter is now zero; a count of zero
        // removes the legacy keys without rewriting the journal.
        if (prefs.getInt(LEGACY_PENDING_USAGE, 0) > 0) editor.putString(PENDING_USAGE_JOURNAL, journal.toJson());
        editor
            .remove(LEGACY_PENDING_USAGE)
            .remove(LEGACY_PENDING_OWNER_CAPTURED)
            .remove(LEGACY_PENDING_OWNER_ACCOUNT)
            .remove(LEGACY_PENDING_OWNER_DEVICE)
            .remove(LEGACY_PENDING_CREATED_AT);
        if (!editor.commit()) {
            restoreLegacyPendingSnapshot(previousLegacy, hadJournal, previousJournal);
            throw new IllegalStateException("Unable to persist legacy pending usage migration");
        }
        return journal;
    }

    /**
     * Matches only when an owner was captured with both a non-empty account and a non-empty
     * device, and that device equals the trimmed argument.
     */
    private boolean legacyPendingUsageMatchesDevice(String deviceId) {
        if (!prefs.contains(LEGACY_PENDING_USAGE) || !prefs.getBoolean(LEGACY_PENDING_OWNER_CAPTURED, false)) {
            return false;
        }
        String owner = clean(prefs.getString(LEGACY_PENDING_OWNER_ACCOUNT, ""));
        String expected = clean(prefs.getString(LEGACY_PENDING_OWNER_DEVICE, ""));
        return owner.length() > 0 && expected.length() > 0 && expected.equals(clean(deviceId));
    }

    /**
     * An unreadable journal is not treated as empty; decoding failures propagate to the caller.
     */
    private PendingServerUsageJournal readPendingUsageJournal() {
        String encoded = prefs.getString(PENDING_USAGE_JOURNAL, "");
        // A missing or empty value yields a new empty journal.
        if (encoded.length() == 0) return new PendingServerUsageJournal();
        return PendingServerUsageJournal.fromJson(encoded);
    }

    /**
     * Writes back used, bonus and the journal in one commit after a failed offline charge.
     */
    private void restoreQuotaAndJournal(int used, int bonus, boolean hadJournal, String previousJournal) {
        SharedPreferences.Editor editor = prefs.edit().putInt("used", used).putInt("bonus", bonus);
        restoreJournalValue(editor, hadJournal, previousJournal);
        editor.commit();
    }

    private void restoreJournal(boolean hadJournal, String previousJournal) {
        SharedPreferences.Editor editor = prefs.edit();
        restoreJournalValue(editor, hadJournal, previousJournal);
        editor.commit();
    }

    private SharedPreferences.Editor restoreJournalValue(
        SharedPreferences.Editor editor,
        boolean hadJournal,
        String previousJournal
    ) {
        // If the journal did not exist before, it is removed again, so an absent journal stays
        // absent instead of becoming an empty string.
        return hadJournal
            ? editor.putString(PENDING_USAGE_JOURNAL, previousJournal)
            : editor.remove(PENDING_USAGE_JOURNAL);
    }

    /**
     * Runs at most once per legacy counter, guarded by the captured flag. It records the current
     * account and device, removing either key when blank, and stamps the capture time. A failed
     * commit restores the earlier legacy keys and journal and throws.
     */
    private void bindLegacyPendingUsageOwner() {
        if (!prefs.contains(LEGACY_PENDING_USAGE) || prefs.getBoolean(LEGACY_PENDING_OWNER_CAPTURED, false)) return;
        String accountId = clean(prefs.getString("accountId", ""));
        String deviceId = clean(prefs.getString("deviceId", ""));
        LegacyPendingSnapshot previous = readLegacyPendingSnapshot();
        boolean hadJournal = prefs.contains(PENDING_USAGE_JOURNAL);
        String previousJournal = prefs.getString(PENDING_USAGE_JOURNAL, "");
        SharedPreferences.Editor editor = prefs.edit()
            .putBoolean(LEGACY_PENDING_OWNER_CAPTURED, true)
            .putLong(LEGACY_PENDING_CREATED_AT, System.currentTimeMillis());
        if (accountId.length() > 0) editor.putString(LEGACY_PENDING_OWNER_ACCOUNT, accountId);
        else editor.remove(LEGACY_PENDING_OWNER_ACCOUNT);
        if (deviceId.length() > 0) editor.putString(LEGACY_PENDING_OWNER_DEVICE, deviceId);
        else editor.remove(LEGACY_PENDING_OWNER_DEVICE);
        if (!editor.commit()) {
            restoreLegacyPendingSnapshot(previous, hadJournal, previousJournal);
            throw new IllegalStateException("Unable to persist legacy pending usage owner");
        }
    }

    private LegacyPendingSnapshot readLegacyPendingSnapshot() {
        return new LegacyPendingSnapshot(
            prefs.contains(LEGACY_PENDING_USAGE), prefs.getInt(LEGACY_PENDING_USAGE, 0),
            prefs.contains(LEGACY_PENDING_OWNER_CAPTURED), prefs.getBoolean(LEGACY_PENDING_OWNER_CAPTURED, false),
            prefs.contains(LEGACY_PENDING_OWNER_ACCOUNT), prefs.getString(LEGACY_PENDING_OWNER_ACCOUNT, ""),
            prefs.contains(LEGACY_PENDING_OWNER_DEVICE), prefs.getString(LEGACY_PENDING_OWNER_DEVICE, ""),
            prefs.contains(LEGACY_PENDING_CREATED_AT), prefs.getLong(LEGACY_PENDING_CREATED_AT, 0)
        );
    }

    private void restoreLegacyPendingSnapshot(
        LegacyPendingSnapshot snapshot,
        boolean hadJournal,
        String previousJournal
    ) {
        SharedPreferences.Editor editor = prefs.edit();
        restoreInt(editor, LEGACY_PENDING_USAGE, snapshot.hadUsage, snapshot.usage);
        restoreBoolean(editor, LEGACY_PENDING_OWNER_CAPTURED,
                snapshot.hadOwnerCaptured, snapshot.ownerCaptured);
        restoreString(editor, LEGACY_PENDING_OWNER_ACCOUNT,
                snapshot.hadOwnerAccount, snapshot.ownerAccount);
        restoreString(editor, LEGACY_PENDING_OWNER_DEVICE,
                snapshot.hadOwnerDevice, snapshot.ownerDevice);
        restoreLong(editor, LEGACY_PENDING_CREATED_AT,
                snapshot.hadCreatedAt, snapshot.createdAt);
        restoreJournalValue(editor, hadJournal, previousJournal);
        editor.commit();
    }

    private void restoreInt(SharedPreferences.Editor editor, String key, boolean had, int value) {
        if (had) editor.putInt(key, value); else editor.remove(key);
    }

    private void restoreBoolean(
        SharedPreferences.Editor editor, String key, boolean had, boolean value
    ) {
        if (had) editor.putBoolean(key, value); else editor.remove(key);
    }

    private void restoreString(SharedPreferences.Editor editor, String key, boolean had, String value) {
        if (had) editor.putString(key, value); else editor.remove(key);
    }

    private void restoreLong(SharedPreferences.Editor editor, String key, boolean had, long value) {
        if (had) editor.putLong(key, value); else editor.remove(key);
    }

    /**
     * Builds "legacy_usage_", then 32 hex digits from the first 16 bytes of SHA-256 over account,
     * device and createdAt, then the chunk index padded to 5 digits; for example, chunk 2 ends in
     * "_00002". The same inputs always give the same key. If SHA-256 is unavailable, 8 hex digits
     * of the seed's hashCode are used instead.
     */
    private String legacyPendingUsageKey(String accountId, String deviceId, long createdAt, int chunkIndex) {
        String seed = accountId + "|" + deviceId + "|" + createdAt;
        String digest;
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256")
                .digest(seed.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (int index = 0; index < Math.min(16, hash.length); index++) {
                hex.append(String.format(Locale.US, "%02x", hash[index] & 0xff));
            }
            digest = hex.toString();
        } catch (Exception ignored) {
            digest = String.format(Locale.US, "%08x", seed.hashCode());
        }
        return "legacy_usage_" + digest + "_" + String.format(Locale.US, "%05d", chunkIndex);
    }

    /**
     * Returns "XQ" plus the first 4 digest bytes as uppercase hex, 10 characters in all. If
     * hashing fails, it uses the first 8 characters of the device id with hyphens removed,
     * upper-cased.
     */
    private String makeInviteCode(String deviceId) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256")
                .digest(String.valueOf(deviceId).getBytes(StandardCharsets.UTF_8));
            StringBuilder suffix = new StringBuilder();
            for (int i = 0; i < Math.min(4, hash.length); i++) {
                suffix.append(String.format(Locale.US, "%02X", hash[i] & 0xff));
            }
            return "XQ" + suffix.toString();
        } catch (Exception ignored) {
            String compact = deviceId.replace("-", "").toUpperCase(Locale.US);
            return "XQ" + compact.substring(0, Math.min(8, compact.length()));
        }
    }

    private String normalizeCode(String code) {
        return code == null ? "" : code.trim().toUpperCase(Locale.US);
    }

    private String clean(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * In-memory copy of the sealed record. used is changed by callers before persisting, and
     * receipts keep insertion order so that iterator().next() is the oldest receipt.
     */
    private static final class GuestEntitlement {
        final String date;
        int used;
        final LinkedHashSet<String> receipts;

        GuestEntitlement(String date, int used, LinkedHashSet<String> receipts) {
            this.date = date;
            this.used = used;
            this.receipts = receipts;
        }

        /**
         * A day with the guest allowance already used up and no receipts.
         */
        static GuestEntitlement exhausted(String date) {
            return new GuestEntitlement(
                date, DAILY_FREE_ANALYSES, new LinkedHashSet<String>());
        }
    }

    /**
     * Stores each guest-related key's value together with whether it existed, for exact rollback.
     */
    private static final class GuestStorageSnapshot {
        final boolean hadRecord; final String record;
        final boolean hadSeal; final String seal;
        final boolean hadDate; final String date;
        final boolean hadDailyLimit; final int dailyLimit;
        final boolean hadUsed; final int used;
        final boolean hadBonus; final int bonus;

        GuestStorageSnapshot(
            boolean hadRecord, String record, boolean hadSeal, String seal,
            boolean hadDate, String date, boolean hadDailyLimit, int dailyLimit,
            boolean hadUsed, int used, boolean hadBonus, int bonus
        ) {
            this.hadRecord = hadRecord; this.record = record;
            this.hadSeal = hadSeal; this.seal = seal;
            this.hadDate = hadDate; this.date = date;
            this.hadDailyLimit = hadDailyLimit; this.dailyLimit = dailyLimit;
            this.hadUsed = hadUsed; this.used = used;
            this.hadBonus = hadBonus; this.bonus = bonus;
        }
    }

    /**
     * Stores each legacy pending key's value together with whether it existed, so a failed
     * migration or binding can be undone.
     */
    private static final class LegacyPendingSnapshot {
        final boolean hadUsage; final int usage;
        final boolean hadOwnerCaptured; final boolean ownerCaptured;
        final boolean hadOwnerAccount; final String ownerAccount;
        final boolean hadOwnerDevice; final String ownerDevice;
        final boolean hadCreatedAt; final long createdAt;

        LegacyPendingSnapshot(
            boolean hadUsage, int usage, boolean hadOwnerCaptured, boolean ownerCaptured,
            boolean hadOwnerAccount, String ownerAccount, boolean hadOwnerDevice,
            String ownerDevice, boolean hadCreatedAt, long createdAt
        ) {
            this.hadUsage = hadUsage; this.usage = usage;
            this.hadOwnerCaptured = hadOwnerCaptured; this.ownerCaptured = ownerCaptured;
            this.hadOwnerAccount = hadOwnerAccount; this.ownerAccount = ownerAccount;
            this.hadOwnerDevice = hadOwnerDevice; this.ownerDevice = ownerDevice;
            this.hadCreatedAt = hadCreatedAt; this.createdAt = createdAt;
        }
    }
}
