/*
 * Checks OutcomeModel's sums and wording checks and the OutcomePolling delay schedule.
 */
package com.torrarex.wearables.connect

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class OutcomeModelTest {
    private fun batch(id: String, a: Long, d: Long, x: Long) = BatchOutcome(id, "google", "u", "completed", a, d, x)

    @Test
    fun aggregateSumsTheBatches() {
        // Accepted is 10 + 2 = 12, duplicate 0 + 3 = 3 and dropped 1 + 0 = 1, over 2 batches; the
        // time passed in becomes completedAtMs.
        assertEquals(
            RunOutcome(accepted = 12, duplicate = 3, dropped = 1, batches = 2, completedAtMs = 99),
            OutcomeModel.aggregate(listOf(batch("a", 10, 0, 1), batch("b", 2, 3, 0)), 99),
        )
        assertFalse(OutcomeModel.aggregate(emptyList(), 1).hasRecordContent)
    }

    @Test
    fun quotaWordingAndFinality() {
        // Upper-case QUOTA and a 429 status text both count; null does not.
        assertTrue(OutcomeModel.mentionsQuota("User record QUOTA exceeded"))
        assertTrue(OutcomeModel.mentionsQuota("429 Too Many Requests"))
        assertFalse(OutcomeModel.mentionsQuota("validation failed"))
        assertFalse(OutcomeModel.mentionsQuota(null))
        assertFalse(OutcomeModel.isFinal(OutcomeResult.StillProcessing))
        assertTrue(OutcomeModel.isFinal(OutcomeResult.QuotaLimited))
    }

    @Test
    fun pollingBacksOffToEightSeconds() {
        // Attempts -1 and 0 wait 2 s, then 4 s and 8 s, and attempt 9 is still capped at 8 s.
        assertEquals(listOf(2_000L, 2_000L, 4_000L, 8_000L, 8_000L), listOf(-1, 0, 1, 2, 9).map(OutcomePolling::delayFor))
    }
}
