/*
 * Reduces per-batch outcomes to one run outcome and classifies poll results and server error text.
 */
package com.torrarex.wearables.connect

object OutcomeModel {

    /** Sums per-batch totals into the aggregate run outcome. */
    fun aggregate(outcomes: List<BatchOutcome>, completedAtMs: Long): RunOutcome = RunOutcome(
        outcomes.sumOf { it.totalAccepted },
        outcomes.sumOf { it.totalDuplicate },
        outcomes.sumOf { it.totalDropped },
        outcomes.size,
        completedAtMs,
    )

    /**
     * Every variant except StillProcessing is final, including the quota, auth, server and
     * malformed failures.
     */
    fun isFinal(result: OutcomeResult): Boolean = result !is OutcomeResult.StillProcessing

    fun mentionsQuota(text: String?): Boolean {
        if (text.isNullOrBlank()) return false
        val lower = text.lowercase()
        // Case-insensitive substring match, so "Rate Limit exceeded" matches, while null or blank
        // text never does.
        return "quota" in lower || "rate limit" in lower || "rate-limit" in lower || "too many requests" in lower
    }
}
