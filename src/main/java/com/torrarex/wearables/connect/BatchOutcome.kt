package com.torrarex.wearables.connect

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Outcome of one uploaded batch as reported by the server, with totals and a
 * per-type breakdown in [byType].
 */
@Serializable
data class BatchOutcome(
    @SerialName("batch_id") val batchId: String,
    val provider: String,
    @SerialName("user_id") val userId: String,
    val status: String,
    @SerialName("total_accepted") val totalAccepted: Long,
    @SerialName("total_duplicate") val totalDuplicate: Long,
    @SerialName("total_dropped") val totalDropped: Long,
    @SerialName("by_type") val byType: Map<String, Map<String, Map<String, Long>>> = emptyMap(),
    val message: String? = null,
    @SerialName("recorded_at") val recordedAt: String? = null,
)
