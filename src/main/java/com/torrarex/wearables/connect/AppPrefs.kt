/*
 * Persists the app's sync bookkeeping in one private SharedPreferences file: timestamps, counters,
 * flags, notification state, pending batch IDs and the last run's outcome. Each accessor reads its
 * key on demand with no in-memory cache of its own. Most writers use apply(), which queues the
 * disk write, while reads in the same process see the new value at once. Timestamps are stored as
 * longs where 0 means unset, and their getters turn that into null. Grouped values such as the
 * notify state and the run outcome are written through one editor so their keys change together,
 * while durableWriteOrThrow and commitLastRunEndedUnexpectedly commit synchronously.
 */
package com.torrarex.wearables.connect

import android.content.Context
import android.content.SharedPreferences

class AppPrefs(context: Context) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * A stored 0, which is also the default for a missing key, reads as null, and so does any
     * negative value, so callers never see a non-positive sync time.
     */
    val lastSyncAtEpochMs: Long?
        get() = prefs.getLong(KEY_LAST_SYNC_AT, 0L).takeIf { it > 0L }

    fun setLastSyncAt(epochMs: Long) {
        prefs.edit().putLong(KEY_LAST_SYNC_AT, epochMs).apply()
    }

    val totalRecordsUploaded: Long
        get() = prefs.getLong(KEY_TOTAL_RECORDS_UPLOADED, 0L)

    fun addTotalRecordsUploaded(delta: Long) {
        // Zero and negative deltas are ignored, so this method never lowers the counter; for
        // example, a stored 100 plus a delta of 25 writes 125, read back through the getter before
        // the sum is written.
        if (delta <= 0L) return
        prefs.edit().putLong(KEY_TOTAL_RECORDS_UPLOADED, totalRecordsUploaded + delta).apply()
    }

    var lastCompletedTypes: Int
        get() = prefs.getInt(KEY_LAST_COMPLETED_TYPES, 0)
        set(value) {
            // Non-positive values are dropped silently, so once set, this value can only go back
            // to 0 through clearAll().
            if (value <= 0) return
            prefs.edit().putInt(KEY_LAST_COMPLETED_TYPES, value).apply()
        }

    /**
     * Removes every key in this file, including the Samsung toggle, the pending batch IDs and the
     * stored outcome, not just the sync counters.
     */
    fun clearAll() {
        prefs.edit().clear().apply()
    }

    // ── Last successful run ───────────────────────────────────────────────────
    val lastSuccessfulRunAtMs: Long?
        get() = prefs.getLong(KEY_LAST_SUCCESSFUL_RUN_AT, 0L).takeIf { it > 0L }

    fun setLastSuccessfulRunAt(epochMs: Long) {
        prefs.edit().putLong(KEY_LAST_SUCCESSFUL_RUN_AT, epochMs).apply()
    }

    // ── Scheduling cadence ────────────────────────────────────────────────────
    // Timestamp of the last scheduled run; unset (0) reads as null.
    val lastScheduledAtMs: Long?
        get() = prefs.getLong(KEY_LAST_SCHEDULED_AT, 0L).takeIf { it > 0L }

    fun setLastScheduledAt(epochMs: Long) {
        prefs.edit().putLong(KEY_LAST_SCHEDULED_AT, epochMs).apply()
    }

    // ── Server reachability ───────────────────────────────────────────────────
    // When the server was first seen as unreachable; null when not recorded.
    val serverUnreachableSinceMs: Long?
        get() = prefs.getLong(KEY_SERVER_UNREACHABLE_SINCE, 0L).takeIf { it > 0L }

    /**
     * Overwrites any earlier start time rather than keeping the first one recorded.
     */
    fun setServerUnreachableSince(epochMs: Long) {
        prefs.edit().putLong(KEY_SERVER_UNREACHABLE_SINCE, epochMs).apply()
    }

    /**
     * After removal the getter reads null again, which is how callers tell that no unreachable
     * period is being tracked.
     */
    fun clearServerUnreachableSince() {
        prefs.edit().remove(KEY_SERVER_UNREACHABLE_SINCE).apply()
    }

    // ── Unexpected-termination detection ──────────────────────────────────────
    // Flags a run that did not finish cleanly. commitLastRunEndedUnexpectedly()
    // writes synchronously via commit() so the flag is durable even if the
    // process is killed right afterwards.
    val lastRunEndedUnexpectedly: Boolean
        get() = prefs.getBoolean(KEY_LAST_RUN_ENDED_UNEXPECTEDLY, false)

    fun setLastRunEndedUnexpectedly() {
        prefs.edit().putBoolean(KEY_LAST_RUN_ENDED_UNEXPECTEDLY, true).apply()
    }

    /**
     * commit() blocks until the value is written to disk, unlike setLastRunEndedUnexpectedly(),
     * which only queues the write with apply().
     */
    fun commitLastRunEndedUnexpectedly() {
        prefs.edit().putBoolean(KEY_LAST_RUN_ENDED_UNEXPECTEDLY, true).commit()
    }

    fun clearLastRunEndedUnexpectedly() {
        prefs.edit().remove(KEY_LAST_RUN_ENDED_UNEXPECTEDLY).apply()
    }

    // ── Session expiry ────────────────────────────────────────────────────────
    // Set when the session is found to have expired; cleared explicitly.
    val sessionExpired: Boolean
        get() = prefs.getBoolean(KEY_SESSION_EXPIRED, false)

    fun setSessionExpired() {
        prefs.edit().putBoolean(KEY_SESSION_EXPIRED, true).apply()
    }

    fun clearSessionExpired() {
        prefs.edit().remove(KEY_SESSION_EXPIRED).apply()
    }

    // ── Health notification state ─────────────────────────────────────────────
    // The health state the user was last notified about (null = none), plus the
    // timestamps of the current broken episode.
    val notifyState: NotifyState?
        get() {
            // A stored name that matches no SyncHealth entry yields a null health instead of
            // throwing, as valueOf would.
            val name = prefs.getString(KEY_NOTIFY_HEALTH, null)
            val health = name?.let { n -> SyncHealth.entries.firstOrNull { it.name == n } }
            val since = prefs.getLong(KEY_NOTIFY_BROKEN_SINCE, 0L).takeIf { it > 0L }
            val elevated = prefs.getLong(KEY_NOTIFY_BROKEN_ELEVATED, 0L).takeIf { it > 0L }
            // Always returns a NotifyState, even when all three keys are absent; its fields are
            // null in that case, so callers must test the fields rather than the object.
            return NotifyState(health, since, elevated)
        }

    /**
     * Passing null, or a state whose fields are null, removes the matching keys; all three changes
     * go into one editor and a single apply().
     */
    fun setNotifyState(value: NotifyState?) {
        prefs.edit().apply {
            if (value?.lastNotifiedHealth != null) putString(KEY_NOTIFY_HEALTH, value.lastNotifiedHealth.name)
            else remove(KEY_NOTIFY_HEALTH)
            if (value?.brokenSinceMs != null) putLong(KEY_NOTIFY_BROKEN_SINCE, value.brokenSinceMs)
            else remove(KEY_NOTIFY_BROKEN_SINCE)
            if (value?.brokenEpisodeElevatedMs != null) putLong(KEY_NOTIFY_BROKEN_ELEVATED, value.brokenEpisodeElevatedMs)
            else remove(KEY_NOTIFY_BROKEN_ELEVATED)
        }.apply()
    }

    // ── Direct Samsung Health upload ──────────────────────────────────────────
    // Toggle for the direct Samsung route. Defaults OFF.
    var samsungDirectEnabled: Boolean
        get() = prefs.getBoolean(KEY_SAMSUNG_DIRECT_ENABLED, false)
        set(value) { prefs.edit().putBoolean(KEY_SAMSUNG_DIRECT_ENABLED, value).apply() }

    // ── Pending batches ───────────────────────────────────────────────────────
    // Batch IDs kept between runs, stored as a comma-separated string.
    var pendingBatchIds: List<String>
        get() = (prefs.getString(KEY_PENDING_BATCH_IDS, "") ?: "")
            .split(",").map { it.trim() }.filter { it.isNotBlank() }
        set(value) = prefs.edit().putString(KEY_PENDING_BATCH_IDS, value.joinToString(",")).apply()

    /**
     * Removing the key makes pendingBatchIds read an empty list, because the empty default splits
     * to one blank entry that the filter drops.
     */
    fun clearPendingBatchIds() {
        prefs.edit().remove(KEY_PENDING_BATCH_IDS).apply()
    }

    // Persisted outcome of the most recent run; null until one has been stored.
    val lastOutcomeDropped: Long
        get() = prefs.getLong(KEY_LAST_OUTCOME_DROPPED, 0L)

    val lastOutcome: RunOutcome?
        get() {
            // The completion time is the presence marker: without a positive timestamp the other
            // outcome keys are ignored and null is returned.
            val at = prefs.getLong(KEY_LAST_OUTCOME_AT, 0L)
            if (at <= 0L) return null
            return RunOutcome(
                accepted = prefs.getLong(KEY_LAST_OUTCOME_ACCEPTED, 0L),
                duplicate = prefs.getLong(KEY_LAST_OUTCOME_DUPLICATE, 0L),
                dropped = prefs.getLong(KEY_LAST_OUTCOME_DROPPED, 0L),
                batches = prefs.getInt(KEY_LAST_OUTCOME_BATCHES, 0),
                completedAtMs = at,
            )
        }

    /**
     * Writes the four count keys and the completion time together but leaves outcomeQuotaHit
     * unchanged; that flag is set separately.
     */
    fun setLastOutcome(outcome: RunOutcome) {
        prefs.edit()
            .putLong(KEY_LAST_OUTCOME_ACCEPTED, outcome.accepted)
            .putLong(KEY_LAST_OUTCOME_DUPLICATE, outcome.duplicate)
            .putLong(KEY_LAST_OUTCOME_DROPPED, outcome.dropped)
            .putInt(KEY_LAST_OUTCOME_BATCHES, outcome.batches)
            .putLong(KEY_LAST_OUTCOME_AT, outcome.completedAtMs)
            .apply()
    }

    // Whether the last run hit the upload quota; cleared with the outcome.
    var outcomeQuotaHit: Boolean
        get() = prefs.getBoolean(KEY_OUTCOME_QUOTA_HIT, false)
        set(value) { prefs.edit().putBoolean(KEY_OUTCOME_QUOTA_HIT, value).apply() }

    /**
     * Also removes the quota flag, so afterwards lastOutcome reads null and outcomeQuotaHit reads
     * false.
     */
    fun clearOutcome() {
        prefs.edit()
            .remove(KEY_LAST_OUTCOME_ACCEPTED)
            .remove(KEY_LAST_OUTCOME_DUPLICATE)
            .remove(KEY_LAST_OUTCOME_DROPPED)
            .remove(KEY_LAST_OUTCOME_BATCHES)
            .remove(KEY_LAST_OUTCOME_AT)
            .remove(KEY_OUTCOME_QUOTA_HIT)
            .apply()
    }

    /** Commits (not applies) the writes of [block] at once; throws when the commit fails. */
    fun durableWriteOrThrow(block: DurableWrite.() -> Unit) {
        // Every write made by block goes into this single editor, and nothing is persisted until
        // the commit below; if block throws, its writes are never committed.
        val editor = prefs.edit()
        DurableWrite(editor).block()
        // commit() writes synchronously and returns false on failure, which check() turns into an
        // IllegalStateException carrying this message.
        check(editor.commit()) { "preferences commit failed" }
    }

    /**
     * Offers only a narrow set of writes on the borrowed editor and never commits;
     * durableWriteOrThrow commits them.
     */
    class DurableWrite(private val editor: SharedPreferences.Editor) {
        fun writeProvider(id: String) {
            editor.putString(KEY_PROVIDER, id)
        }
    }

    /**
     * These strings are the persisted key names; renaming one leaves the old value orphaned on
     * disk, and its getter falls back to the default.
     */
    companion object {
        private const val PREFS_NAME = "tg_wearables_app_state"
        private const val KEY_LAST_SYNC_AT = "last_sync_at"
        private const val KEY_TOTAL_RECORDS_UPLOADED = "total_records_uploaded"
        private const val KEY_LAST_COMPLETED_TYPES = "last_completed_types"
        private const val KEY_LAST_SUCCESSFUL_RUN_AT = "last_successful_run_at"
        private const val KEY_LAST_SCHEDULED_AT = "last_scheduled_at"
        private const val KEY_SERVER_UNREACHABLE_SINCE = "server_unreachable_since"
        private const val KEY_LAST_RUN_ENDED_UNEXPECTEDLY = "last_run_ended_unexpectedly"
        private const val KEY_SESSION_EXPIRED = "session_expired"
        private const val KEY_NOTIFY_HEALTH = "notify_health"
        private const val KEY_NOTIFY_BROKEN_SINCE = "notify_broken_since"
        private const val KEY_NOTIFY_BROKEN_ELEVATED = "notify_broken_elevated"
        private const val KEY_SAMSUNG_DIRECT_ENABLED = "samsung_direct_enabled"
        private const val KEY_PENDING_BATCH_IDS = "pending_batch_ids"
        private const val KEY_LAST_OUTCOME_ACCEPTED = "last_outcome_accepted"
        private const val KEY_LAST_OUTCOME_DUPLICATE = "last_outcome_duplicate"
        private const val KEY_LAST_OUTCOME_DROPPED = "last_outcome_dropped"
        private const val KEY_LAST_OUTCOME_BATCHES = "last_outcome_batches"
        private const val KEY_LAST_OUTCOME_AT = "last_outcome_at"
        private const val KEY_OUTCOME_QUOTA_HIT = "outcome_quota_hit"
        private const val KEY_PROVIDER = "provider"
    }
}
