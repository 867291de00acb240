package com.torrarex.wearables.connect

/**
 * Outcome of one uploaded batch as reported by the server, with totals and a
 * per-type breakdown in [byType].
 */
data class BatchOutcome(
    val batchId: String,
    val provider: String,
    val userId: String,
    val status: String,
    val totalAccepted: Long,
    val totalDuplicate: Long,
    val totalDropped: Long,
    val byType: Map<String, Map<String, Map<String, Long>>> = emptyMap(),
    val message: String? = null,
    val recordedAt: String? = null,
)
