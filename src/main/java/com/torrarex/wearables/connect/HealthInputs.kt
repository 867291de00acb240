package com.torrarex.wearables.connect

/** Raw facts gathered from Health Connect / the server / the run / device. */
data class HealthInputs(
    val nowMs: Long,
    val lastSuccessfulRunAtMs: Long? = null,
    val lastScheduledAtMs: Long? = null,
    val serverUnreachableSinceMs: Long? = null,
    val serverReachable: Boolean = true,
    /** Tracked data types Health Connect has not granted. */
    val deniedTypes: List<String> = emptyList(),
    /** SDK type ids that are skipped individually. */
    val quarantinedTypeIds: List<String> = emptyList(),
    val healthConnectMissing: Boolean = false,
    val lastRunEndedUnexpectedly: Boolean = false,
    val sessionExpired: Boolean = false,
    val quotaError: Boolean = false,
    val lastSyncDroppedRecords: Long = 0L,
    val syncingNow: Boolean = false,
)
