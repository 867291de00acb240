package com.torrarex.wearables.connect

/**
 * Pure rules for refreshing a possibly stale Health Connect permission cache.
 */
object HcPermissionRefresh {

    /** Minimum gap between live permission refreshes. */
    const val MIN_INTERVAL_MS = 30_000L

    /** Whether a live (non-cache) probe is due. Null = never probed.
     *  Boundary is inclusive. */
    fun isDue(lastQueryAtMs: Long?, nowMs: Long): Boolean =
        lastQueryAtMs == null || nowMs - lastQueryAtMs >= MIN_INTERVAL_MS

    /** The requestable types that the live grant list reports as missing, in
     *  [requestable] order. Null when the live list is unknown (null). */
    fun deniedTypes(requestable: List<String>, liveMissingOrNull: List<String>?): List<String>? =
        if (liveMissingOrNull == null) null
        else requestable.filter { it in liveMissingOrNull }

    /** PERMISSIONS_PARTIAL is cleared once nothing is denied after a refresh;
     *  any other state is returned unchanged. */
    fun recoveredDiagnosis(current: DataDiagnosis?, deniedAfterRefresh: List<String>): DataDiagnosis? =
        if (current == DataDiagnosis.PERMISSIONS_PARTIAL && deniedAfterRefresh.isEmpty()) null
        else current
}
