/*
 * Gives the backoff delay for each outcome poll attempt: attempt 0 or below waits 2000 ms, attempt
 * 1 waits 4000 ms, and later attempts wait 8000 ms.
 */
package com.torrarex.wearables.connect

object OutcomePolling {
    val BACKOFF_MS = listOf(2_000L, 4_000L, 8_000L)
    const val MAX_TOTAL_MS = 60_000L
    fun delayFor(attempt: Int): Long =
        if (attempt <= 0) BACKOFF_MS[0] else BACKOFF_MS.getOrElse(attempt) { BACKOFF_MS.last() }
}
