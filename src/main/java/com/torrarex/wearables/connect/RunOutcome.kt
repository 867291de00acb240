package com.torrarex.wearables.connect

/**
 * What a background run did.
 */
data class RunOutcome(
    val accepted: Long,
    val duplicate: Long,
    val dropped: Long,
    val batches: Int,
    val completedAtMs: Long,
) {
    /** True when the run touched records. */
    val hasRecordContent: Boolean get() = accepted > 0 || duplicate > 0 || dropped > 0
}
