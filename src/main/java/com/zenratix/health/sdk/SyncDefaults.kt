package com.zenratix.health.sdk

/**
 * Centralized defaults for WorkManager and sync hot path.
 */
internal object SyncDefaults {
    /** SDK version. */
    const val SDK_VERSION = "0.11.2"

    /** Default periodic sync interval in minutes. */
    const val SYNC_INTERVAL_MINUTES = 15L

    /** Minimum interval for periodic worker (Android WorkManager limit). */
    const val MIN_SYNC_INTERVAL_MINUTES = 15L

    /**
     * Distinct unique-work names keep periodic and expedited jobs from replacing each other in
     * WorkManager.
     */
    const val WORK_NAME_PERIODIC = "health_sync_periodic"
    const val WORK_NAME_EXPEDITED = "health_sync_expedited"

    /** Max samples per request body. */
    const val CHUNK_SIZE = 2000
}
