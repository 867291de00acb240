/*
 * Holds the result of one outcome poll: a finished batch outcome, still processing, or one of four
 * failure kinds, all of which OutcomeModel.isFinal treats as final.
 */
package com.torrarex.wearables.connect

sealed interface OutcomeResult {
    data class Terminal(val outcome: BatchOutcome) : OutcomeResult
    data object StillProcessing : OutcomeResult
    data object QuotaLimited : OutcomeResult
    data object AuthFailed : OutcomeResult
    data object ServerError : OutcomeResult
    data object Malformed : OutcomeResult
}
