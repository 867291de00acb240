package com.torrarex.wearables.connect

/**
 * Pure derivation helpers for the data diagnosis, per-type statuses and
 * retained counts.
 */
object SyncDiagnosis {
    /**
     * Precedence (server error > permissions partial > already synced > no
     * data). `totalRecordsUploaded > 0` makes `ALREADY_SYNCED`
     * reachable even on a fresh process launch that found zero new records,
     * because it sees the retained cumulative total rather than this process's
     * own counter alone.
     */
    fun diagnose(
        syncFailed: Boolean,
        deniedTypes: List<String>,
        syncedRecords: Long,
        totalRecordsUploaded: Long = 0L,
    ): DataDiagnosis? =
        when {
            // Order matters: a failed sync hides denials, and denials hide the synced or empty
            // cases.
            syncFailed -> DataDiagnosis.SERVER_ERROR
            deniedTypes.isNotEmpty() -> DataDiagnosis.PERMISSIONS_PARTIAL
            // Records were synced this run — no diagnosis.
            syncedRecords > 0 -> null
            // Reached only when this run synced nothing. For example, 0 now with 120 uploaded
            // before gives ALREADY_SYNCED.
            totalRecordsUploaded > 0 -> DataDiagnosis.ALREADY_SYNCED
            // Nothing synced this run nor before.
            else -> DataDiagnosis.NO_DATA_ON_PHONE
        }

    /**
     * Builds per-type statuses from [displayTypes] and the given counters:
     * - denied wins → DENIED
     * - index < [completedCount] → DONE
     * - index == [completedCount] and [isSyncing] → IN_PROGRESS
     * - otherwise → PENDING
     */
    fun perTypeStatuses(
        displayTypes: List<String>,
        completedCount: Int,
        isSyncing: Boolean,
        deniedTypes: List<String> = emptyList(),
    ): List<PerTypeStatus> =
        displayTypes.mapIndexed { index, type ->
            val phase =
                when {
                    // A denial overrides position, so a denied type before completedCount is
                    // DENIED, not DONE.
                    type in deniedTypes -> SyncTypePhase.DENIED
                    index < completedCount -> SyncTypePhase.DONE
                    // At most one type is IN_PROGRESS. If completedCount is at or past the list
                    // size, every non-denied type is DONE.
                    index == completedCount && isSyncing -> SyncTypePhase.IN_PROGRESS
                    else -> SyncTypePhase.PENDING
                }
            PerTypeStatus(type, phase)
        }

    /**
     * Retained-count source helpers.
     *
     * Fresh-process launches start with [runLocal] = 0; taking the max against
     * the retained cumulative total keeps the count.
     */
    fun retainedRecordCount(
        runLocal: Long,
        totalRecordsUploaded: Long,
    ): Long = maxOf(runLocal, totalRecordsUploaded)

    /**
     * Takes the max of the raw current-progress counter, the persisted
     * last-run-completed count, and the persisted full-run type count.
     */
    fun retainedCompletedCount(
        rawCompleted: Int,
        lastRunCompleted: Int,
        fullRunTypeCount: Int = 0,
    ): Int = maxOf(rawCompleted, lastRunCompleted, fullRunTypeCount)
}
