/*
 * Bundles an overall SyncHealth verdict with its HealthIssue list and per-issue details: stall
 * timing in milliseconds, unreachable time in hours, denied or quarantined types, and dropped
 * records.
 */
package com.torrarex.wearables.connect

data class HealthReport(
    val health: SyncHealth,
    val issues: List<HealthIssue>,
    /** Milliseconds since the sync stalled. */
    val stalledElapsedMs: Long? = null,
    /** When the sync stalled. */
    val stalledSinceMs: Long? = null,
    val serverUnreachableHours: Long? = null,
    val deniedTypes: List<String> = emptyList(),
    val quarantinedTypeIds: List<String> = emptyList(),
    val crashMarker: Boolean = false,
    val lastSyncDroppedRecords: Long = 0L,
)
